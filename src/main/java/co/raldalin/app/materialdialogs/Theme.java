/*
 * Light and dark appearance options for the dialogs.
 */
package co.raldalin.app.materialdialogs;

public enum Theme {
    LIGHT, DARK
}

/*
 * Left, center and right alignment values for dialog content.
 */
package co.raldalin.app.materialdialogs;

public enum Alignment {
    LEFT, CENTER, RIGHT
}

/*
 * Positive, neutral and negative choices a dialog button can represent.
 */
package co.raldalin.app.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}

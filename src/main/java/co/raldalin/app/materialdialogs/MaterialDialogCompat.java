/*
 * Builder declares nothing beyond its constructor, so create() and show() return a plain
 * AlertDialog rather than a MaterialDialog.
 */
package co.raldalin.app.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

// AlertDialog.Builder-style API (setMessage, setPositiveButton, create) for plain message dialogs.
public class MaterialDialogCompat {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}

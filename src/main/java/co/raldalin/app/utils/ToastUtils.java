/*
 * Shows the app's fixed short "No internet connection" toast through the context given at
 * construction.
 */
package co.raldalin.app.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private Context context;

    public ToastUtils(Context context) {
        this.context = context;
    }

    public void showNoInternetToast() {
        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
    }
}

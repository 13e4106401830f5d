/*
 * Wraps a plain Dialog that shows the custom_dialog layout over a transparent, undimmed window,
 * and offers show and dismiss calls that never throw.
 */
package com.peltetor.android.sso.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.peltetor.android.sso.R;

public class CustomDialog {

    private final Dialog dialog;

    public CustomDialog(Context context) {

        dialog = new Dialog(context);

        dialog.setContentView(R.layout.custom_dialog);

        Window window = this.dialog.getWindow();

        if (window != null) {

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clearing the dim flag leaves the screen behind the dialog at full brightness.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void show() {
        // Any exception from show or dismiss is only logged, so it never reaches the caller.
        try {
            this.dialog.show();
        }catch (Exception e){
            Log.d("CustomDialog","show()");
        }
    }
    public void dismiss() {
        try {
            this.dialog.dismiss();
        }catch (Exception e){
            Log.d("CustomDialog","dismiss()");
        }
    }
}

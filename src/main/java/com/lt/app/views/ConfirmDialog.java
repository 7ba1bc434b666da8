/*
 * Shows an OK/Cancel message dialog and reports the choice through ResultListener.
 */
package com.lt.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog {
    private final Context context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void show(String msg, final ResultListener listener) {
        // One handler serves both buttons: ok is true only for the positive button, and data is
        // always null. Closing the dialog without pressing a button calls nothing.
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm(which == DialogInterface.BUTTON_POSITIVE, null);
            }
        };
        new AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click).show();
    }

    public interface ResultListener {
        void onConfirm(boolean ok, String data);
    }
}

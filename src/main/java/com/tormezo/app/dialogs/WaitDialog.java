/*
 * Shows and hides one progress message for a context, callable from any thread: show and dismiss
 * both post their work to the main thread through AsyncJob, and show first dismisses any dialog
 * this instance still holds, so repeated shows leave only the newest on screen.
 */
package com.tormezo.app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import com.arasthel.asyncjob.AsyncJob;

public class WaitDialog {
    ProgressDialog progressDialog;
    Context context;

    public WaitDialog(Context context) {
        this.context = context;
    }

    public void show() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Работаю. Подождите...");
                // Cancelable lets the user close it with back; the field then keeps the closed
                // dialog until the next show or dismiss clears it.
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        });
    }

    public void dismiss() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

}

package com.tormezo.app.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

/**
 * Builds and shows the app's confirmation dialogs.
 */
public class EADialogManager {

    Context context;

    public interface EADialogTwoButtonsClickListener {
        void onPositiveButtonClick(DialogInterface dialog);
        void onNegativeButtonClick(DialogInterface dialog);
    }

    public EADialogManager(Context context) {
        this.context = context;
    }

    /**
     * Shows a dialog with two buttons and returns it. Either button closes the dialog after its
     * listener method has run, so a listener need not dismiss it. A null title shows none. When
     * the dialog is cancelable, back (or, if allowed, a touch outside) closes it without calling
     * the listener.
     */
    public AlertDialog showEADialogWithTwoButtons(Context context, boolean cancelable, boolean cancelOnTouchOutside, String text, @Nullable String title, String positiveButtonText, String negativeButtonText, final EADialogTwoButtonsClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        if (title != null) builder.setTitle(title);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveButtonClick(dialog);
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeButtonClick(dialog);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside);
        dialog.show();
        return dialog;
    }
}

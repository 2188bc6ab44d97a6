/*
 * Requests read and write access to external storage as a pair and reports the outcome through
 * PermissionGrantListener. getReadWriteStoragePermissions first checks both grants with
 * hasReadWriteStoragePermissions. If both are already granted it calls onSuccess at once, with no
 * prompt. Otherwise it either shows an explanatory two-button dialog first or goes straight to a
 * Dexter request, and both routes build the same listener. The Context drives the grant check and
 * the dialog, while the Activity is what Dexter needs to show the system prompt.
 */
package com.tormezo.app.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

public class PermissionsHelper {

    /**
     * Both checks must pass: if only READ is granted, the result is false and the caller goes on
     * to request the pair again.
     */
    private static boolean hasReadWriteStoragePermissions(Context context) {
        return
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The listener may be null; the prompt or request still runs, but the outcome is then dropped.
     * Results arrive later from the dialog or Dexter callbacks, except on the already-granted
     * path, where onSuccess runs before this method returns.
     */
    public static void getReadWriteStoragePermissions(Context context, final Activity activity, boolean needToShowDialog, @Nullable String dialogTitle, @Nullable String dialogText, @Nullable final PermissionGrantListener listener) {
        if (hasReadWriteStoragePermissions(context)) { //разрешения уже были получены ранее
            if (listener != null) listener.onSuccess();
        } else {
            if (needToShowDialog) { //не было получено ранее и нужно показать диалог с информацией, зачем приложению нужно разрешение
                // Null title or text falls back to built-in Russian defaults, so a caller can pass
                // null for either and still get a filled dialog.
                if (dialogTitle == null) dialogTitle = "Требуется получить разрешения";
                if (dialogText == null) dialogText = "Для корректного функционирования приложения, приложению необходимо получить у Вас разрешения на чтение/запись данных на карту памяти.";

                EADialogManager dialogManager = new EADialogManager(context);
                // The system prompt is only requested from the positive button. Cancelling skips
                // Dexter entirely.
                dialogManager.showEADialogWithTwoButtons(context, true, false, dialogText, dialogTitle, "OK", "Отмена", new EADialogManager.EADialogTwoButtonsClickListener() {
                    @Override
                    public void onPositiveButtonClick(DialogInterface dialog) {
                        Dexter.withActivity(activity)
                                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .withListener(new MultiplePermissionsListener() {
                                    // Success needs every requested permission granted. If one is
                                    // denied and the other granted, the caller gets onDeny.
                                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                        if (listener != null) {
                                            if(report.areAllPermissionsGranted()) {
                                                listener.onSuccess();
                                            } else {
                                                listener.onDeny();
                                            }
                                        }
                                    }
                                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                        // Continuing without a custom rationale lets the system
                                        // prompt go ahead even after an earlier refusal.
                                        token.continuePermissionRequest();
                                    }
                                }).check();
                    }

                    @Override
                    public void onNegativeButtonClick(DialogInterface dialog) {
                        // Declining the explanatory dialog counts as a denial, so callers handle
                        // it the same way as a refusal in the system prompt.
                        if (listener != null) listener.onDeny();
                    }
                });
            } else { //не было получено ранее, но не нужно показывать диалог, вызываем метод получения разрешений
                Dexter.withActivity(activity)
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (listener != null) {
                                    if(report.areAllPermissionsGranted()) {
                                        listener.onSuccess();
                                    } else {
                                        listener.onDeny();
                                    }
                                }
                            }
                            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        }
    }

    /**
     * Exactly one of these is called per request when a listener is given: onSuccess for a full
     * grant, onDeny for a partial or full refusal.
     */
    public interface PermissionGrantListener {
        void onSuccess();
        void onDeny();
    }
}

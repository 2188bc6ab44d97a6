/*
 * Checks a surname, name and patronymic, asks the user to confirm anything unusual, and reports
 * the outcome through FioValidatorCallback. validate trims the three values into a UserDataModel
 * and runs the checks in order. Each doubtful case opens a two-button dialog and raises a shared
 * counter, each confirmation lowers it, and the confirmation that brings it to zero calls
 * onSuccess. A single cancel, a missing surname or name, or a value starting with '-' calls
 * onError. When nothing is doubtful, onSuccess fires before validate returns; all state is static,
 * so only one validation can run at a time.
 */
package com.tormezo.app.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tormezo.app.models.input.UserDataModel;

public class FIOValidator {

    /**
     * Receives the result: onSuccess gets the trimmed model, with patronymic set to "-" if an
     * empty one was confirmed, and onError carries no hint of which check failed.
     */
    public interface FioValidatorCallback {
        public void onSuccess(UserDataModel validatedResult);
        public void onError();
    }

    /**
     * One slot per confirmation dialog: dialog1 for an empty patronymic, dialog2 and dialog3 for
     * short or hyphenated values when there is no patronymic, dialog4 and dialog5 for the same
     * checks with a patronymic. Being static, the slots are shared by every caller and overwritten
     * by each new validate.
     */
    private static AlertDialog dialog1;
    private static AlertDialog dialog2;
    private static AlertDialog dialog3;
    private static AlertDialog dialog4;
    private static AlertDialog dialog5;

    /**
     * All three strings must be non-null, because trim is called on each before any check. The
     * result can arrive before this method returns or later from a dialog button.
     */
    public static void validate (Context context, String surname, String name, String patronymic, final FioValidatorCallback callback) {
        // Closing and resetting here means a new call discards the dialogs and state of an earlier
        // call whose dialogs may still be on screen.
        closeAllDialogs();
        dialogCount = 0;
        exitByCallback = false; // чтобы после возврата ошибки через диалог не вызвался ещё и onSuccess
        final UserDataModel userDataModel = new UserDataModel();
        userDataModel.setUser_surname(surname.trim());
        userDataModel.setUser_name(name.trim());
        userDataModel.setUser_patronymic(patronymic.trim());

        // 1. фамилия и имя должны быть заданы
        if (userDataModel.getUser_surname().length() >= 1 && userDataModel.getUser_name().length() >= 1) {
            // 2. пустое отчество
            if (userDataModel.getUser_patronymic().equals("")) {dialogCount++;
                // Patronymic still reads empty after this dialog opens, since "-" is written only
                // on confirmation, so the checks below take the no-patronymic branch.
                dialog1 = (new EADialogManager(context))
                        .showEADialogWithTwoButtons(context, false, false, "Действительно отсутствует отчество?", null, "Подтверждаю", "Отмена", new EADialogManager.EADialogTwoButtonsClickListener() {
                            // Success fires only from the confirmation that brings dialogCount to
                            // zero, in whatever order the user answers the open dialogs.
                            public void onPositiveButtonClick(DialogInterface dialog) {
                                userDataModel.setUser_patronymic("-"); // ! пока заменил так...
                                dialogCount--;
                                if (dialogCount <= 0) {
                                    callback.onSuccess(userDataModel);
                                    exitByCallback = true;
                                }
                            }
                            // One cancel rejects the whole input: the other open dialogs are
                            // closed with closeAllDialogs and onError is reported.
                            public void onNegativeButtonClick(DialogInterface dialog) {
                                dialog.dismiss();
                                closeAllDialogs();
                                callback.onError();
                                exitByCallback = true;
                            }
                        });
            } // закончили с отчеством

            // отчество задано и не равно "-"
            if (!userDataModel.getUser_patronymic().equals("") && !(userDataModel.getUser_patronymic().equals("-"))) {
                // 3. фамилия, имя или отчество короче трёх символов
                if (   ((userDataModel.getUser_surname().length() > 0) && (userDataModel.getUser_surname().length() <= 2))
                        || ((userDataModel.getUser_name().length() > 0) && (userDataModel.getUser_name().length() <= 2))
                        || ((userDataModel.getUser_patronymic().length() > 0) && (userDataModel.getUser_patronymic().length() <= 2))
                        ) {dialogCount++;
                    // Example: surname "Li", name "Anna", patronymic "Ivanovna": the surname has
                    // length 2, so this dialog opens and dialogCount becomes 1.
                    dialog4 = (new EADialogManager(context))
                            .showEADialogWithTwoButtons(context, false, false, "Либо фамилия, либо имя, либо отчество имеют короткую длину. Всё ли введено правильно?", null, "Подтверждаю", "Отмена", new EADialogManager.EADialogTwoButtonsClickListener() {
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    dialogCount--;
                                    if (dialogCount <= 0) {
                                        callback.onSuccess(userDataModel);
                                        exitByCallback = true;
                                    }
                                }
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    dialog.dismiss();
                                    closeAllDialogs();
                                    callback.onError();
                                    exitByCallback = true;
                                }
                            });
                } // закончили с  #3

                // 4. фамилия, имя или отчество содержат пробел или дефис
                if (((userDataModel.getUser_surname().contains(" ")) || (userDataModel.getUser_surname().contains("-")))
                        || ((userDataModel.getUser_name().contains(" ")) || (userDataModel.getUser_name().contains("-")))
                        || ((userDataModel.getUser_patronymic().contains(" ")) || (userDataModel.getUser_patronymic().contains("-")))
                        ) {dialogCount++;
                    // Checked independently of the length check, so one input can open both
                    // dialog4 and this dialog; a name "Anna-Maria" with a short surname makes
                    // dialogCount 2.
                    dialog5 = (new EADialogManager(context))
                            .showEADialogWithTwoButtons(context, false, false, "Либо фамилия, либо имя, либо отчество содержат пробел или дефис. Всё ли введено правильно?", null, "Подтверждаю", "Отмена", new EADialogManager.EADialogTwoButtonsClickListener() {
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    dialogCount--;
                                    if (dialogCount <= 0) {
                                        callback.onSuccess(userDataModel);
                                        exitByCallback = true;
                                    }
                                }
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    dialog.dismiss();
                                    closeAllDialogs();
                                    callback.onError();
                                    exitByCallback = true;
                                }
                            });
                } // закончили с  #4

                // 5. фамилия, имя или отчество начинаются с "-"
                if (
                        (userDataModel.getUser_surname().charAt(0) == '-') ||
                        (userDataModel.getUser_name().charAt(0) == '-')   ||
                        (userDataModel.getUser_patronymic().charAt(0) == '-')
                        ) {
                    // charAt(0) is in range because surname and name passed the length check above
                    // and patronymic is non-empty in this branch. Any value starting with '-' also
                    // contains '-', so dialog5 was just opened, and closeAllDialogs takes it down
                    // before the error is reported.
                    closeAllDialogs();
                    callback.onError();
                    exitByCallback = true;
                }
            }

            else // отчество пустое или равно "-"
            {
                // 3. фамилия или имя короче трёх символов
                if (   ((userDataModel.getUser_surname().length() > 0) && (userDataModel.getUser_surname().length() <= 2))
                        || ((userDataModel.getUser_name().length() > 0) && (userDataModel.getUser_name().length() <= 2))) {dialogCount++;
                    // Example: surname "Li", name "Anna-Maria", patronymic "": dialog1 has already
                    // raised the count to 1, this short-surname dialog makes 2 and the hyphen
                    // dialog below makes 3, so onSuccess needs all three confirmations.
                    dialog2 = (new EADialogManager(context))
                            .showEADialogWithTwoButtons(context, false, false, "Либо фамилия, либо имя имеют короткую длину. Всё ли введено правильно?", null, "Подтверждаю", "Отмена", new EADialogManager.EADialogTwoButtonsClickListener() {
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    dialogCount--;
                                    if (dialogCount <= 0) {
                                        callback.onSuccess(userDataModel);
                                        exitByCallback = true;
                                    }
                                }
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    dialog.dismiss();
                                    closeAllDialogs();
                                    callback.onError();
                                    exitByCallback = true;
                                }
                            });
                } // закончили с  #3

                // 4. фамилия или имя содержат пробел или дефис
                if (((userDataModel.getUser_surname().contains(" ")) || (userDataModel.getUser_surname().contains("-")))
                        || ((userDataModel.getUser_name().contains(" ")) || (userDataModel.getUser_name().contains("-")))
                        ) {dialogCount++;
                    // Only surname and name are looked at here, so a patronymic of "-" never opens
                    // the hyphen dialog.
                    dialog3 = (new EADialogManager(context))
                            .showEADialogWithTwoButtons(context, false, false, "Либо фамилия, либо имя содержат пробел или дефис. Всё ли введено правильно?", null, "Подтверждаю", "Отмена", new EADialogManager.EADialogTwoButtonsClickListener() {
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    dialogCount--;
                                    if (dialogCount <= 0) {
                                        callback.onSuccess(userDataModel);
                                        exitByCallback = true;
                                    }
                                }
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    dialog.dismiss();
                                    closeAllDialogs();
                                    callback.onError();
                                    exitByCallback = true;
                                }
                            });
                }
                // закончили с  #4

                // 5. фамилия или имя начинаются с "-"
                if (
                        (userDataModel.getUser_surname().charAt(0) == '-') ||
                        (userDataModel.getUser_name().charAt(0) == '-')
                        ) {
                    // As in the other branch, a leading '-' means the hyphen check has just opened
                    // dialog3, which is closed before onError.
                    closeAllDialogs();
                    callback.onError();
                    exitByCallback = true;
                }
            }
        } else {
            // Reached when surname or name is empty after trimming, so input of only whitespace
            // fails at once without any dialog.
            closeAllDialogs();
            callback.onError();
            exitByCallback = true;
        }

        // Если ничего не случилось, то
        if (dialogCount <= 0 && !exitByCallback) {
            // With dialogCount at zero no dialog was opened in this call, so this only dismisses
            // leftovers from earlier calls before success is reported synchronously.
            closeAllDialogs();
            callback.onSuccess(userDataModel);
        }
    }

    /**
     * Confirmations still awaited in the current call: raised as each dialog opens, lowered on
     * each positive answer, reset only by the next validate.
     */
    private static int dialogCount = 0;
    /**
     * Set whenever a result has been reported; the final check in validate reads it so that an
     * immediate onError is not followed by onSuccess.
     */
    private static boolean exitByCallback;

    /**
     * Dismisses every non-null slot but leaves the references in place, so dialogs from earlier
     * calls are dismissed again on later calls.
     */
    private static void closeAllDialogs () {
        if (dialog1 != null) dialog1.dismiss();
        if (dialog2 != null) dialog2.dismiss();
        if (dialog3 != null) dialog3.dismiss();
        if (dialog4 != null) dialog4.dismiss();
        if (dialog5 != null) dialog5.dismiss();
    }

}

/*
 * Calls PermissionsHelper.getReadWriteStoragePermissions directly and records in the told list
 * what its listener reports. Four paths are checked: the explanation dialog followed by a system
 * grant, Cancel in the dialog, a partial refusal without the dialog, and permissions granted
 * beforehand. Each test calls start() first, so that activity exists before the request.
 * answerTheSystem plays the system's part whenever Dexter asks for the permissions. Outcomes are
 * appended to told, so comparing it with a one-element list also shows that the listener reported
 * exactly once.
 */
package com.tormezo.app;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.tormezo.app.managers.PermissionsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 28: the storage permission request, a public call nothing in the app makes (called directly). */
public class StoragePermissionTest extends ShopTest {

    /**
     * The order matters: answerTheSystem compares the request against this array element by
     * element and treats STORAGE[0] as read and STORAGE[1] as write.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * JUnit creates a new test instance for each method, so every test starts with an empty list.
     */
    private final List<String> told = new ArrayList<>();
    private final PermissionsHelper.PermissionGrantListener listener = new PermissionsHelper.PermissionGrantListener() {
        @Override
        public void onSuccess() {
            told.add("success");
        }

        @Override
        public void onDeny() {
            told.add("deny");
        }
    };

    /** Job 28: storage permission request. */
    @Test
    public void dialogFirstThenTheSystemRequestGrantsBoth() {
        start();
        PermissionsHelper.getReadWriteStoragePermissions(activity, activity, true, null, null, listener);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a null title and message the helper shows its own text, and only the start of that
        // text is compared.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Для корректного функционирования"));
        // Nothing is reported while the dialog is still waiting for an answer.
        assertTrue(told.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerTheSystem(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // The result reaches the listener after Dexter's callback rather than inside it, so the
        // test waits for it.
        waitFor("the listener", () -> !told.isEmpty());
        assertEquals(Arrays.asList("success"), told);
    }

    @Test
    public void cancelInTheDialogDeniesWithoutAskingTheSystem() {
        start();
        // A message passed in replaces the default text of the dialog.
        PermissionsHelper.getReadWriteStoragePermissions(activity, activity, true, "Доступ к памяти", "Нужен доступ.", listener);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Нужен доступ.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets any posted work run, so the following checks show that the deny was final
        // and that no Dexter activity was started.
        idle(100);
        assertEquals(Arrays.asList("deny"), told);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutDialogOneRefusalDenies() {
        start();
        PermissionsHelper.getReadWriteStoragePermissions(activity, activity, false, null, null, listener);
        // Read is granted but write is refused; a single refusal is enough for deny.
        answerTheSystem(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        waitFor("the listener", () -> !told.isEmpty());
        assertEquals(Arrays.asList("deny"), told);
    }

    @Test
    public void grantedBeforeSucceedsAtOnce() {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The latest dialog is kept so that an unchanged value afterwards shows that no new dialog
        // appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        PermissionsHelper.getReadWriteStoragePermissions(activity, activity, true, null, null, listener);
        // No wait is needed here: when both permissions are already held, success is reported
        // during the call itself.
        assertEquals(Arrays.asList("success"), told);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /**
     * Robolectric records the start of Dexter's own activity and the permission request without acting on them: the
     * host launches that activity and answers its request as the system's prompt would.
     */
    private void answerTheSystem(int read, int write) {
        // Idling lets the request get as far as starting Dexter's activity.
        idle(100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity's lifecycle, in which Dexter makes the permission request that
        // the shadow then records.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        // The grants are made in the shadow application before the result is delivered, so the
        // app's permission state matches the results handed over.
        if (read == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE[0]);
        if (write == PackageManager.PERMISSION_GRANTED) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE[1]);
        // The results array follows the order of STORAGE, read first and write second.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{read, write});
    }
}

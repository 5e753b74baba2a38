/*
 * Tests the permission and enable flows by answering, in the shadowed activity, the dialogs the
 * plugin opens. answerRequest waits for the Bluetooth permission request and delivers a result.
 * answerDialog waits for the enable-Bluetooth activity and returns a result code. Each test posts
 * a call, answers the dialogs in the order the plugin raises them, then reads the call's answer.
 */
package com.sellevex.saas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Set;

/** requestPerms and ensureReady (isEnabled is StartTest's). */
public class PermissionsTest extends BridgeTest {
    /** Waits for the plugin's permission request and answers it. */
    private void answerRequest(int result) throws Exception {
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Comparing as sets accepts either order, but both permissions must be requested together.
        assertEquals(Set.of(BLUETOOTH), Set.of(request.requestedPermissions));
        // Granting before delivering the result keeps the app's held permissions in line with the
        // result array.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
    }

    @Test
    public void requestPermsResolvesWhenHeldAndAsksForBluetoothOtherwise() throws Exception {
        String id = post("requestPerms", "{}");
        answerRequest(PackageManager.PERMISSION_GRANTED);
        assertTrue(answer(id).getJSONObject("data").getBoolean("granted"));
        // Permissions are now held, so this call resolves without another request being answered.
        assertTrue(call("requestPerms", "{}").getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void requestPermsRejectsWhenDenied() throws Exception {
        String id = post("requestPerms", "{}");
        answerRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(error(answer(id)).startsWith("蓝牙权限被拒绝"));
    }

    /** Waits for the enable dialog and answers it with the given result code. */
    private void answerDialog(int resultCode) throws Exception {
        // The started activity is only peeked here, so the next line can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, dialog.getAction());
        // The adapter is switched on before the result arrives, so the plugin sees it on when it
        // handles the dialog's answer.
        if (resultCode == Activity.RESULT_OK) shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(dialog, resultCode, null);
    }

    @Test
    public void ensureReadyAsksForPermissionsThenSwitchesBluetoothOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        String id = post("ensureReady", "{}");
        answerRequest(PackageManager.PERMISSION_GRANTED);
        answerDialog(Activity.RESULT_OK);
        assertTrue(answer(id).getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void ensureReadyRejectsCancelStillOffDenialAndMissingAdapter() throws Exception {
        shadowOf(adapter).setEnabled(false);
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        String id = post("ensureReady", "{}");
        answerDialog(Activity.RESULT_CANCELED);
        assertTrue(error(answer(id)).startsWith("你取消了开启蓝牙"));

        id = post("ensureReady", "{}");
        // A code that is neither OK nor canceled, with the adapter still off, should yield the
        // still-off rejection rather than the cancel one.
        answerDialog(Activity.RESULT_FIRST_USER);
        assertTrue(error(answer(id)).startsWith("蓝牙未开启"));

        // Once permissions are revoked, ensureReady must ask for them again, and a denial rejects
        // before any enable dialog.
        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH);
        id = post("ensureReady", "{}");
        answerRequest(PackageManager.PERMISSION_DENIED);
        assertTrue(error(answer(id)).startsWith("蓝牙权限被拒绝"));

        // With Bluetooth reported as unsupported, the call rejects at once without raising any
        // dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("本机不支持蓝牙，无法使用蓝牙打印机", error(call("ensureReady", "{}")));
    }
}

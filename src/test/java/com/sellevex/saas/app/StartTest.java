/*
 * Checks that the launched bridge has registered BtPrinter, and that isEnabled resolves with the
 * adapter's state: supported, permitted, switched off, and the running SDK level.
 */
package com.sellevex.saas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

/** The launched bridge registers BtPrinter and answers its isEnabled state. */
public class StartTest extends BridgeTest {
    @Test
    public void bridgeRegistersBtPrinterAndAnswersIsEnabled() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        shadowOf(adapter).setEnabled(false);
        JSONObject answer = call("isEnabled", "{}");
        assertTrue(answer.getBoolean("success"));
        JSONObject state = answer.getJSONObject("data");
        assertTrue(state.getBoolean("supported") && state.getBoolean("permissions"));
        assertFalse(state.getBoolean("enabled"));
        // The reported level is the API level Robolectric runs this test at.
        assertEquals(Build.VERSION_CODES.VANILLA_ICE_CREAM, state.getInt("sdkInt"));
    }
}

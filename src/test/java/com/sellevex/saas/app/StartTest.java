package com.sellevex.saas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends BridgeTest {
    @Test
    public void bridgeRegistersBtPrinterAndAnswersIsEnabled() throws Exception {
        JSONObject answer = call("isEnabled", "{}");
        assertTrue(answer.getBoolean("success"));
        JSONObject state = answer.getJSONObject("data");
        assertTrue(state.getBoolean("supported"));
        assertEquals(35, state.getInt("sdkInt"));
        assertTrue(state.has("enabled") && state.has("permissions"));
    }
}

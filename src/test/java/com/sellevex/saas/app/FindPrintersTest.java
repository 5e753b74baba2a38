/*
 * Tests the device-listing calls through the bridge. Setup grants both Bluetooth permissions,
 * turns the shadow adapter on and bonds two devices, one named and one nameless. listPaired should
 * report the bonded devices, and nothing when the adapter is off. scanDevices should collect
 * devices announced by ACTION_FOUND broadcasts, reject an overlapping scan, and answer only after
 * the main looper's clock moves on.
 */
package com.sellevex.saas.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Set;

/** listPaired and scanDevices. */
public class FindPrintersTest extends BridgeTest {
    private final BluetoothDevice named = device("00:11:22:33:44:55", "XP-58", BluetoothDevice.BOND_BONDED);
    /**
     * A bonded device with a null name; the listing is expected to put its address in the name
     * slot.
     */
    private final BluetoothDevice nameless = device("00:11:22:33:44:66", null, BluetoothDevice.BOND_BONDED);

    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bondState);
        return d;
    }

    @Before
    public void ready() {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(named, nameless));
    }

    /** The devices of an answer as "name/address/paired" strings. */
    private static String devices(JSONObject answer) throws Exception {
        JSONArray list = answer.getJSONObject("data").getJSONArray("devices");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            out.append(d.getString("name")).append('/').append(d.getString("address")).append('/').append(d.getBoolean("paired")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void listPairedAnswersBondedDevicesAndNothingWhenOff() throws Exception {
        String list = devices(call("listPaired", "{}"));
        assertTrue(list, list.contains("XP-58/00:11:22:33:44:55/true"));
        assertTrue(list, list.contains("00:11:22:33:44:66/00:11:22:33:44:66/true"));
        shadowOf(adapter).setEnabled(false);
        // With the adapter off the call still resolves, and its empty device array makes devices
        // return an empty string after the trim.
        assertEquals("", devices(call("listPaired", "{}")));
    }

    @Test
    public void scanDevicesAddsFoundDevicesOnceAndRejectsASecondScan() throws Exception {
        shadowOf(adapter).setBondedDevices(Set.of(named));
        String id = post("scanDevices", "{}");
        // Broadcasts are sent only once the adapter reports discovery, which the plugin starts on
        // its own thread.
        waitFor(adapter::isDiscovering);
        for (BluetoothDevice found : new BluetoothDevice[] { named, device("00:11:22:33:44:77", "PT-210", BluetoothDevice.BOND_NONE) }) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        assertEquals("正在搜索中，请稍候", error(call("scanDevices", "{}")));
        // Advancing the main looper by 12 seconds lets the first scan's pending work run, so its
        // answer becomes available.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
        assertEquals("XP-58/00:11:22:33:44:55/true PT-210/00:11:22:33:44:77/false", devices(answer(id)));
    }

    @Test
    public void scanDevicesRejectsWhenOff() throws Exception {
        shadowOf(adapter).setEnabled(false);
        assertEquals("蓝牙未开启，请先调用 ensureReady", error(call("scanDevices", "{}")));
    }
}

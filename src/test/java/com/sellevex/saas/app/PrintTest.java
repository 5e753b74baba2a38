/*
 * Tests connecting, printing, disconnecting and opening settings. Setup grants permissions,
 * switches the adapter on and keeps the one shadow socket the plugin will get. That lets each test
 * inspect what the plugin wrote to the printer, or check that the socket was closed. Print is
 * expected to send the base64-decoded payload unchanged, and to reject once disconnected.
 */
package com.sellevex.saas.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.UUID;

/** connect, print, disconnect and openSettings. */
public class PrintTest extends BridgeTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private static final String CONNECT = "{\"address\":\"" + PRINTER + "\"}";
    private static final String DATA = "{\"data\":\"G0BIaQo=\"}";
    private BluetoothSocket socket;

    @Before
    public void ready() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        shadowOf(adapter).setEnabled(true);
        // The shadow hands out one socket, so this is the one the plugin opens.
        socket = ShadowBluetoothDevice.newInstance(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void printWritesTheDecodedBytesToTheConnectedPrinter() throws Exception {
        assertTrue(call("connect", CONNECT).getBoolean("success"));
        assertTrue(call("print", DATA).getBoolean("success"));
        // The sink yields exactly the bytes the plugin wrote to the socket's output stream.
        InputStream printer = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[5];
        assertEquals(5, printer.read(received));
        assertArrayEquals(new byte[] { 0x1b, 0x40, 'H', 'i', '\n' }, received);
        // Nothing beyond the five decoded bytes may have been written.
        assertEquals(0, printer.available());

        assertTrue(call("disconnect", "{}").getBoolean("success"));
        assertEquals("打印机未连接，请重新选择打印机", error(call("print", DATA)));
    }

    @Test
    public void connectFallsBackToChannelOneWhenTheServiceRecordFails() throws Exception {
        // Closing the only shadow socket makes the service-record connection fail, so success
        // depends on the channel-one fallback.
        socket.close();
        assertTrue(call("connect", CONNECT).getBoolean("success"));
        assertTrue(call("print", DATA).getBoolean("success"));
    }

    @Test
    public void connectToAnotherPrinterClosesTheFirst() throws Exception {
        assertTrue(call("connect", CONNECT).getBoolean("success"));
        assertTrue(call("connect", "{\"address\":\"66:77:88:99:AA:BB\"}").getBoolean("success"));
        // The kept socket belongs to the first printer, so the second connect must have closed it.
        assertFalse(socket.isConnected());
        assertTrue(call("print", DATA).getBoolean("success"));
    }

    @Test
    public void connectAndPrintRejectMissingInput() throws Exception {
        // Both calls reject on a missing field before any socket is touched.
        assertEquals("缺少蓝牙地址", error(call("connect", "{}")));
        assertEquals("缺少打印数据", error(call("print", "{}")));
    }

    @Test
    public void openSettingsStartsBluetoothSettings() throws Exception {
        assertTrue(call("openSettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }
}

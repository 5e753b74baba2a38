/*
 * Exposes Bluetooth Classic printing to the Capacitor web layer. A caller usually runs ensureReady
 * first, which requests permissions and then the enable dialog. It then picks a printer with
 * listPaired or scanDevices, opens an RFCOMM socket with connect, sends base64-encoded bytes with
 * print, and closes with disconnect. The socket, its output stream and the connected address are
 * shared connection state, read and changed under the plugin's monitor by connect, disconnect and
 * print. scanCall, discoveryReceiver and foundDevices hold the single scan that may run at a time.
 * Permission state is re-read through permsNeeded on every call rather than cached.
 */
package com.sellevex.saas.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The alias passed to requestPermissionForAlias comes from permAliasFor: "bluetooth" on Android 12
 * (API 31) and later, "location" below that.
 */
@CapacitorPlugin(
    name = "BtPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN }),
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
    }
)
public class BtPrinterPlugin extends Plugin {

    // The well-known Bluetooth Serial Port Profile service UUID, used for the first, standard
    // RFCOMM connection attempt in connect.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // socket and output are set together under the lock in connect and cleared together by
    // closeConnection. connectedAddress is not cleared on close; connect only trusts it while
    // socket is non-null and connected.
    private BluetoothSocket socket;
    private OutputStream output;
    private String connectedAddress;
    // Non-null while a scan is running; scanDevices rejects new scans until finishScan takes and
    // clears it.
    private PluginCall scanCall;
    private BroadcastReceiver discoveryReceiver;
    // Keyed by device address so repeated ACTION_FOUND broadcasts replace an entry rather than
    // duplicate it; insertion order keeps the first-seen position, so paired devices stay at the
    // front.
    private final Map<String, JSObject> foundDevices = new LinkedHashMap<>();

    // Returns only the permissions still missing, so an empty array means ready. For example, on
    // API 31+ with CONNECT granted but SCAN denied it returns [BLUETOOTH_SCAN]. Below API 31 only
    // fine location is checked, although the "location" alias also requests coarse location.
    private String[] permsNeeded() {
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) list.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) list.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return list.toArray(new String[0]);
    }

    // Must stay in step with the branch in permsNeeded, or a granted prompt would leave the
    // checked permissions still missing.
    private String permAliasFor() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "bluetooth" : "location";
    }

    @PluginMethod
    public void requestPerms(PluginCall call) {
        // Resolves at once without showing a prompt when nothing is missing.
        if (permsNeeded().length == 0) {
            JSObject r = new JSObject(); r.put("granted", true); call.resolve(r); return;
        }
        // Capacitor routes the result to the callback by this method name string, so renaming
        // handlePermsResult breaks the flow.
        requestPermissionForAlias(permAliasFor(), call, "handlePermsResult");
    }

    @PermissionCallback
    private void handlePermsResult(PluginCall call) {
        // Re-checks the real grants instead of the dialog result; a partial grant, such as CONNECT
        // without SCAN, still rejects.
        if (permsNeeded().length == 0) {
            JSObject r = new JSObject(); r.put("granted", true); call.resolve(r);
        } else {
            call.reject("蓝牙权限被拒绝，请在系统设置 → 应用 → 本应用 → 权限 中允许「附近的设备」后重试");
        }
    }

    // Snapshot of adapter and permission state returned by several methods; "permissions" is true
    // only when permsNeeded is empty.
    private JSObject stateOf() {
        JSObject r = new JSObject();
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        r.put("supported", a != null);
        r.put("enabled", a != null && a.isEnabled());
        r.put("permissions", permsNeeded().length == 0);
        r.put("sdkInt", Build.VERSION.SDK_INT);
        return r;
    }

    @PluginMethod public void isEnabled(PluginCall call) { call.resolve(stateOf()); }

    /** 一条龙：检查支持 → 申请权限 → 申请打开蓝牙 */
    @PluginMethod
    public void ensureReady(PluginCall call) {
        // Each step that needs user action stops here and continues asynchronously, either in
        // afterPermissionThenEnable or in handleEnableResult, which settle the call.
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) { call.reject("本机不支持蓝牙，无法使用蓝牙打印机"); return; }
        if (permsNeeded().length > 0) {
            requestPermissionForAlias(permAliasFor(), call, "afterPermissionThenEnable");
            return;
        }
        if (!a.isEnabled()) { requestEnableBluetooth(call); return; }
        call.resolve(stateOf());
    }

    // The adapter is fetched again after the prompt, and the enable step runs only once
    // permissions are complete.
    @PermissionCallback
    private void afterPermissionThenEnable(PluginCall call) {
        if (permsNeeded().length > 0) { call.reject("蓝牙权限被拒绝，请在系统设置中允许「附近的设备」后重试"); return; }
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) { call.reject("本机不支持蓝牙"); return; }
        if (!a.isEnabled()) { requestEnableBluetooth(call); return; }
        call.resolve(stateOf());
    }

    // Any exception thrown while launching the dialog is turned into a rejection, so the call is
    // never left pending.
    private void requestEnableBluetooth(PluginCall call) {
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(call, intent, "handleEnableResult");
        } catch (Exception e) {
            call.reject("无法打开蓝牙开关对话框：" + e.getMessage());
        }
    }

    @ActivityCallback
    private void handleEnableResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject.
        if (call == null) return;
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = a != null && a.isEnabled();
        // Resolves if the adapter is on, even when the result code is not OK, for example when
        // Bluetooth was switched on elsewhere while the dialog was showing.
        if (result.getResultCode() == Activity.RESULT_OK || enabled) {
            call.resolve(stateOf());
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            call.reject("你取消了开启蓝牙，无法使用蓝牙打印机");
        } else {
            call.reject("蓝牙未开启，请在系统设置中打开蓝牙后重试");
        }
    }

    @PluginMethod
    public void listPaired(PluginCall call) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        JSArray arr = new JSArray();
        // When not ready, it still resolves with an empty list plus the state flags, so the caller
        // can tell why no devices were returned.
        if (a != null && a.isEnabled() && permsNeeded().length == 0) {
            try {
                for (BluetoothDevice d : a.getBondedDevices()) {
                    JSObject o = new JSObject();
                    o.put("name", safeName(d)); o.put("address", d.getAddress()); o.put("paired", true);
                    arr.put(o);
                }
            } catch (SecurityException e) { call.reject("缺少蓝牙权限，请先调用 ensureReady"); return; }
        }
        JSObject ret = stateOf();
        ret.put("devices", arr);
        call.resolve(ret);
    }

    @PluginMethod
    public void scanDevices(PluginCall call) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) { call.reject("本机不支持蓝牙"); return; }
        if (!a.isEnabled()) { call.reject("蓝牙未开启，请先调用 ensureReady"); return; }
        if (permsNeeded().length > 0) { call.reject("缺少蓝牙/定位权限，请先调用 ensureReady"); return; }
        // Only one scan may run at a time because scanCall, the receiver and the result map are
        // single fields.
        if (this.scanCall != null) { call.reject("正在搜索中，请稍候"); return; }
        this.scanCall = call;
        // Results from a previous scan are dropped.
        foundDevices.clear();

        try {
            // Bonded devices are seeded first so they are listed even when they are not
            // discoverable; a SecurityException leaves them out but the scan continues.
            for (BluetoothDevice d : a.getBondedDevices()) {
                JSObject o = new JSObject();
                o.put("name", safeName(d)); o.put("address", d.getAddress()); o.put("paired", true);
                foundDevices.put(d.getAddress(), o);
            }
        } catch (SecurityException e) { /* ignore */ }

        // Fills foundDevices from ACTION_FOUND broadcasts. The paired flag comes from the device's
        // current bond state, and an entry overwrites the seeded paired entry for the same
        // address.
        discoveryReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    // Android 13 (TIRAMISU) has the typed getParcelableExtra; older versions only
                    // have the untyped form.
                    BluetoothDevice d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class)
                        : intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d != null) {
                        try {
                            JSObject o = new JSObject();
                            o.put("name", safeName(d)); o.put("address", d.getAddress());
                            o.put("paired", d.getBondState() == BluetoothDevice.BOND_BONDED);
                            foundDevices.put(d.getAddress(), o);
                        } catch (SecurityException ignored) {}
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before startDiscovery so no early ACTION_FOUND broadcast is missed.
        getContext().registerReceiver(discoveryReceiver, filter);
        try {
            a.startDiscovery();
            // The call settles only from this timer or an error path. Results are returned after
            // 12000 ms (12 s), whatever state discovery is in by then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> finishScan(null), 12000);
        } catch (SecurityException e) { finishScan("缺少扫描权限"); }
    }

    // Stops discovery, unregisters the receiver, and settles the scan call exactly once. If the
    // error path runs first and the 12 s timer fires later, the timer finds scanCall null and
    // returns.
    private void finishScan(String err) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        try { if (a != null && a.isDiscovering()) a.cancelDiscovery(); } catch (Exception ignored) {}
        try { if (discoveryReceiver != null) getContext().unregisterReceiver(discoveryReceiver); } catch (Exception ignored) {}
        discoveryReceiver = null;
        // scanCall is cleared before settling, so a new scanDevices is accepted as soon as this
        // one ends.
        PluginCall c = scanCall; scanCall = null;
        if (c == null) return;
        if (err != null) { c.reject(err); return; }
        JSArray arr = new JSArray();
        for (JSObject o : foundDevices.values()) arr.put(o);
        JSObject ret = new JSObject(); ret.put("devices", arr);
        c.resolve(ret);
    }

    // Falls back to the MAC address when the name is null, empty, or unreadable for lack of
    // permission, so every list entry has a non-empty label.
    public String safeName(BluetoothDevice d) {
        try { String n = d.getName(); return (n == null || n.isEmpty()) ? d.getAddress() : n; }
        catch (SecurityException e) { return d.getAddress(); }
    }

    @PluginMethod
    public synchronized void connect(PluginCall call) {
        String address = call.getString("address");
        if (address == null || address.isEmpty()) { call.reject("缺少蓝牙地址"); return; }
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) { call.reject("本机不支持蓝牙"); return; }
        if (!a.isEnabled()) { call.reject("蓝牙未开启，请先调用 ensureReady"); return; }
        if (permsNeeded().length > 0) { call.reject("缺少蓝牙权限，请先调用 ensureReady"); return; }
        // An open socket is reused only for the same device. Any other socket, open or dropped, is
        // closed before a new one replaces it.
        if (socket != null && socket.isConnected() && address.equals(connectedAddress)) { call.resolve(); return; }
        closeConnection();

        // Discovery is cancelled first because an ongoing inquiry slows RFCOMM connection setup.
        try { if (a.isDiscovering()) a.cancelDiscovery(); } catch (Exception ignored) {}

        try {
            // getRemoteDevice throws for a malformed address, which the outer catch turns into a
            // rejection.
            final BluetoothDevice device = a.getRemoteDevice(address);
            // The blocking connect runs on a worker thread. Every path settles the call on the UI
            // thread, either rejecting or resolving once.
            new Thread(() -> {
                BluetoothSocket s = null;
                String lastErr = null;
                try {
                    // First attempt: SDP lookup of the service by SPP_UUID.
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                } catch (Exception e1) {
                    lastErr = e1.getMessage();
                    // The failed socket is closed before the fallback attempt opens another one.
                    if (s != null) {
                        try {
                            s.close();
                        } catch (Exception e3) {
                            final String msg = "连接失败：" + e3.getMessage() + "（请确认打印机已开机、未被其他手机占用）";
                            getActivity().runOnUiThread(() -> call.reject(msg));
                            try { s.close(); } catch (Exception ignored) {}
                            return;
                        }
                    }
                    // 标准方式失败时，改用反射在通道 1 上建立 RFCOMM 连接
                    try {
                        // Second attempt through a method not in the public API, found by
                        // reflection; any lookup or connect failure lands in the catch below.
                        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                        s = (BluetoothSocket) m.invoke(device, 1);
                        s.connect();
                    } catch (Exception e2) {
                        final String msg = "连接失败：" + e2.getMessage() + "（请确认打印机已开机、未被其他手机占用）";
                        getActivity().runOnUiThread(() -> call.reject(msg));
                        try { if (s != null) s.close(); } catch (Exception ignored) {}
                        return;
                    }
                }
                try {
                    // Set from the worker thread under the plugin's lock, so print sees socket and
                    // output set together. A socket that an overlapping connect set is closed first.
                    synchronized (BtPrinterPlugin.this) {
                        closeConnection();
                        socket = s;
                        output = socket.getOutputStream();
                        connectedAddress = address;
                    }
                    // Resolves with no data; the address is remembered in connectedAddress for
                    // reuse.
                    getActivity().runOnUiThread(call::resolve);
                } catch (Exception e) {
                    // Falls back to the first attempt's message when this exception has none.
                    final String msg = "连接失败：" + (e.getMessage() != null ? e.getMessage() : lastErr);
                    getActivity().runOnUiThread(() -> call.reject(msg));
                }
            }).start();
        } catch (Exception e) { call.reject("连接失败：" + e.getMessage()); }
    }

    @PluginMethod
    public synchronized void disconnect(PluginCall call) {
        // Safe to call when nothing is connected, since closeConnection skips null fields.
        closeConnection();
        call.resolve();
    }

    // Fields are cleared even when close fails, so print rejects afterwards.
    private void closeConnection() {
        // Closing the stream before the socket releases the writer used by print.
        try {
            if (output != null) output.close();
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        socket = null; output = null;
    }

    @PluginMethod
    public synchronized void print(PluginCall call) {
        String base64 = call.getString("data");
        if (base64 == null || base64.isEmpty()) { call.reject("缺少打印数据"); return; }
        // A dropped link reports isConnected false, so print rejects and the caller must
        // reconnect.
        if (output == null || socket == null || !socket.isConnected()) {
            call.reject("打印机未连接，请重新选择打印机");
            return;
        }
        try {
            // A malformed base64 string makes decode throw IllegalArgumentException, which is
            // rejected as a print failure.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            // The write blocks while the plugin lock is held, so connect and disconnect wait until
            // the bytes are flushed.
            output.write(data);
            output.flush();
            call.resolve();
        } catch (Exception e) { call.reject("打印失败：" + e.getMessage()); }
    }

    /** 打开系统蓝牙设置 */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // NEW_TASK is needed because the plugin context may not be an Activity. The call
            // resolves as soon as Settings opens, not when the user returns.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("无法打开蓝牙设置：" + e.getMessage());
        }
    }
}

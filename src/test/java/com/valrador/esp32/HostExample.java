/*
 * Runs a script of plugin calls and phone settings under Robolectric and prints every result line.
 * main passes the script path through a system property and runs runScript as a JUnit test, so the
 * Robolectric runner sets up Android first; the exit code is 0 only if the run passed. Host owns
 * one activity and plugin handle. run handles each line, then drains the main looper so posted
 * work settles before the next line. CapacitorESP32PluginTest drives the same Host with its own
 * output list.
 */
package com.valrador.esp32;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import board.Esp32Board;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: a host example that does Capacitor's part under Robolectric. It creates the plugin on
 * an activity and runs a script of the web app's calls and the phone's settings, printing every
 * resolve, reject and event. Run by main, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static void main(String[] args) {
        // The test runner gives runScript no arguments, so the path travels in a property; without
        // args[0] this throws before any test runs.
        System.setProperty("host.script", args[0]);
        Result result = JUnitCore.runClasses(HostExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure, so a script run can be checked from a shell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runScript() throws Exception {
        Host host = new Host(System.out::println);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
            host.run(line);
        }
    }

    public static class Host {

        private final Consumer<String> mOut;
        private final Activity mActivity;
        /**
         * Package-private so tests can reach the plugin instance.
         */
        final PluginHandle mHandle;

        public Host(Consumer<String> out) throws ReflectiveOperationException {
            mOut = out;
            // An activity taken through its launch lifecycle; its application also receives the
            // permission grants.
            mActivity = Robolectric.setupActivity(Activity.class);
            mHandle = new PluginHandle(mActivity, CapacitorESP32Plugin.class);
        }

        public void run(String... lines) throws Exception {
            for (String line : lines) {
                line(line.trim());
                // Runs after each line, so the main-thread callbacks and broadcasts it caused are
                // printed before the next line runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        private void line(String line) throws Exception {
            // Blank lines and # comments are skipped, so scripts can be annotated.
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            }
            // The first word picks the action; the rest, possibly empty, is its argument.
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            // Only the exact word on means on; any other word means off.
            boolean on = rest.equals("on");
            switch (words[0]) {
                case "grant":
                    for (String permission : rest.split("\\s+")) {
                        shadowOf(mActivity.getApplication()).grantPermissions(
                            permission.contains(".") ? permission : "android.permission." + permission);
                    }
                    break;
                case "bluetooth":
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    // Only a real change sets the adapter and sends the state broadcast, so
                    // repeating bluetooth on prints no second event.
                    if (adapter.isEnabled() != on) {
                        shadowOf(adapter).setEnabled(on);
                        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                    }
                    break;
                case "location":
                    LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
                    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
                    break;
                case "wifi":
                    String[] wifi = rest.split("\\s+");
                    WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Takes an SSID and a frequency, as in wifi home 2437; Wi-Fi is switched on
                    // and this becomes the connection info.
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(wifi[0]);
                    shadowOf(info).setFrequency(Integer.parseInt(wifi[1]));
                    wifiManager.setWifiEnabled(true);
                    shadowOf(wifiManager).setConnectionInfo(info);
                    break;
                case "device":
                    // device <address> <name> <rssi> <ssid>=<password>:<rssi> ...
                    String[] device = rest.split("\\s+");
                    Esp32Board board = new Esp32Board(device[0], device[1], Integer.parseInt(device[2]));
                    for (int i = 3; i < device.length; i++) {
                        // The SSID ends at the first = and the RSSI starts after the last :, so a
                        // password may contain either; home=secret-password:-40 gives home,
                        // secret-password and -40.
                        String[] network = device[i].split("=", 2);
                        int colon = network[1].lastIndexOf(':');
                        board.addNetwork(network[0], network[1].substring(0, colon), Integer.parseInt(network[1].substring(colon + 1)));
                    }
                    break;
                case "wait":
                    // Time passes: background threads run, and the main looper runs what falls due.
                    for (long ms = 0; ms < Double.parseDouble(rest) * 1000; ms += 100) {
                        Thread.sleep(100);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    }
                    break;
                default:
                    String method = words[0];
                    // Any other word is a plugin method; the rest is its arguments as a JSON
                    // object, {} when empty, and settle prints each result.
                    mHandle.invoke(method, new PluginCall(method, new JSObject(rest.isEmpty() ? "{}" : rest), this::settle));
                    break;
            }
        }

        /**
         * A listener call can settle many times, once per event; other calls print one resolve or
         * reject.
         */
        private void settle(PluginCall call, JSObject data, String error) {
            if (error != null) {
                mOut.accept("reject " + call.getMethodName() + " " + error);
            } else if (call.getMethodName().equals("addListener")) {
                mOut.accept("event " + call.getString("eventName") + " " + data);
            } else {
                mOut.accept("resolve " + call.getMethodName() + " " + data);
            }
        }
    }
}

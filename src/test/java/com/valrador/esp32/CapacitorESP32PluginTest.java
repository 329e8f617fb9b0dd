package com.valrador.esp32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Each job called as Capacitor calls it, through the host example.
 */
@RunWith(RobolectricTestRunner.class)
public class CapacitorESP32PluginTest {

    static final String GRANT = "grant ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION BLUETOOTH_SCAN BLUETOOTH_CONNECT";
    static final String LISTEN = "addListener {eventName: onStateChange}";

    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private HostExample.Host host;

    @Before
    public void setUp() throws Exception {
        host = new HostExample.Host(out::add);
    }

    @Test
    public void echoResolvesItsValue() throws Exception {
        host.run("echo {value: hello}");

        assertEquals(List.of("resolve echo {\"value\":\"hello\"}"), out);
    }

    @Test
    public void isBluetoothAvailableReportsTheAdapterAndRejectsWithoutOne() throws Exception {
        host.run("bluetooth on", "isBluetoothAvailable");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.run("isBluetoothAvailable");

        assertEquals("resolve isBluetoothAvailable {\"result\":true}", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("reject isBluetoothAvailable "));
    }

    @Test
    public void isLocationEnableReportsTheGpsProviderOnly() throws Exception {
        host.run("location on", "isLocationEnable");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.run("isLocationEnable");

        assertEquals(List.of("resolve isLocationEnable {\"result\":true}", "resolve isLocationEnable {\"result\":false}"), out);
    }

    @Test
    public void startAuthorizesThenReportsTheAdapter() throws Exception {
        host.run(LISTEN, GRANT, "start", "bluetooth on", "bluetooth off");

        assertEquals(List.of(
            "event onStateChange {\"result\":\"BleStateAuthorized\"}",
            "resolve start {}",
            "event onStateChange {\"result\":\"BleStatePowerOn\"}",
            "event onStateChange {\"result\":\"BleStatePowerOff\"}"), out);
    }

    @Test
    public void startRejectsWithoutPermissions() throws Exception {
        host.run(LISTEN, "start");

        assertEquals(List.of("event onStateChange {\"result\":\"BleStateUnauthorized\"}", "reject start Permission is denied"), out);
    }

    @Test
    public void checkBluetoothPermissionAsksAndResolves() throws Exception {
        host.run(LISTEN, GRANT, "checkBluetoothPermission");

        assertEquals(List.of("resolve checkBluetoothPermission {}", "event onStateChange {\"result\":\"BleStateAuthorized\"}"), out);
    }
}

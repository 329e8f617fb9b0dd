/*
 * Drives the plugin through HostExample.Host with script lines and checks the exact resolve,
 * reject and event lines it prints. Every test starts from setUp, which registers three listeners
 * and describes two boards. Permissions, adapter and provider settings carry from one run call to
 * the next within a test. SCAN brings the phone to a scanning state, and connectGatt goes on to a
 * live link and then clears the output, so the asserts see only the step under test.
 */
package com.valrador.esp32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.location.LocationManager;

import java.lang.reflect.Field;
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
 * Each plugin method called as Capacitor calls it, through the host example.
 */
@RunWith(RobolectricTestRunner.class)
public class CapacitorESP32PluginTest {

    /**
     * The host expands each name to android.permission.<name>; BLUETOOTH and BLUETOOTH_ADMIN are
     * left out, which checkPermissionsResolvesEachAlias relies on.
     */
    static final String GRANT = "grant ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION BLUETOOTH_SCAN BLUETOOTH_CONNECT";
    /**
     * Only tests that run this see the state events.
     */
    static final String LISTEN = "addListener {eventName: onStateChange}";

    /**
     * Device lines give address, name, advertised RSSI, then ssid=password:rssi networks. Board
     * 01's networks are what the Wi-Fi scan and configure tests expect back, and only board 01's
     * name starts with BOx.
     */
    static final String[] BOARDS = {
        "addListener {eventName: scanDiscover}",
        "addListener {eventName: scanWifiList}",
        "addListener {eventName: onDeviceStatusResponse}",
        "device 24:0A:C4:00:00:01 BOx+kitchen -50 home=secret-password:-40 cafe=latte:-70",
        "device 24:0A:C4:00:00:02 BLUFI_garage -60 home=secret-password:-65",
    };

    /**
     * Synchronized because wait lets background threads run, and those can add output.
     */
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    private HostExample.Host host;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh activity and plugin that print into out.
        host = new HostExample.Host(out::add);
        host.run(BOARDS);
    }

    // The phone ready and scanBle run, while both boards advertise.
    static final String[] SCAN = {LISTEN, GRANT, "bluetooth on", "start", "scanBle", "wait 0.3"};

    /**
     * Connects to the BOx board found by SCAN and clears the output, leaving the link up with the
     * setUp listeners and onStateChange registered.
     */
    private void connectGatt() throws Exception {
        host.run(SCAN);
        host.run("connectGatt {uuid: '24:0A:C4:00:00:01'}");
        out.clear();
    }

    @Test
    public void echoResolvesItsValue() throws Exception {
        host.run("echo {value: hello}");

        // The argument comes back as the resolve data, a JSON object with the same key.
        assertEquals(List.of("resolve echo {\"value\":\"hello\"}"), out);
    }

    @Test
    public void isBluetoothAvailableReportsTheAdapterAndRejectsWithoutOne() throws Exception {
        // bluetooth on enables the adapter first. After support is switched off, the second call
        // must reject, and only the prefix is checked, so the message may change.
        host.run("bluetooth on", "isBluetoothAvailable");
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.run("isBluetoothAvailable");

        assertEquals("resolve isBluetoothAvailable {\"result\":true}", out.get(0));
        assertTrue(out.get(1), out.get(1).startsWith("reject isBluetoothAvailable "));
    }

    @Test
    public void isLocationEnableReportsTheGpsProviderOnly() throws Exception {
        // location on enables both the GPS and network providers; turning off only GPS then gives
        // false, so the network provider doesn't count.
        host.run("location on", "isLocationEnable");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.run("isLocationEnable");

        assertEquals(List.of("resolve isLocationEnable {\"result\":true}", "resolve isLocationEnable {\"result\":false}"), out);
    }

    @Test
    public void startAuthorizesThenReportsTheAdapter() throws Exception {
        // Permissions are granted before start, so start emits Authorized before it resolves; each
        // adapter change then arrives as a state event through the host's broadcast.
        host.run(LISTEN, GRANT, "start", "bluetooth on", "bluetooth off");

        assertEquals(List.of(
            "event onStateChange {\"result\":\"BleStateAuthorized\"}",
            "resolve start {}",
            "event onStateChange {\"result\":\"BleStatePowerOn\"}",
            "event onStateChange {\"result\":\"BleStatePowerOff\"}"), out);
    }

    @Test
    public void startRejectsWithoutPermissions() throws Exception {
        // Without a grant line, start emits Unauthorized and also rejects.
        host.run(LISTEN, "start");

        assertEquals(List.of("event onStateChange {\"result\":\"BleStateUnauthorized\"}", "reject start Permission is denied"), out);
    }

    @Test
    public void checkBluetoothPermissionSettlesOnceTheUserAnswers() throws Exception {
        // The first check fails with nothing granted; the grant lets the second resolve, and each
        // outcome is paired with its state event.
        host.run(LISTEN, "checkBluetoothPermission", GRANT, "checkBluetoothPermission");

        assertEquals(List.of(
            "event onStateChange {\"result\":\"BleStateUnauthorized\"}",
            "reject checkBluetoothPermission Permission is denied",
            "event onStateChange {\"result\":\"BleStateAuthorized\"}",
            "resolve checkBluetoothPermission {}"), out);
    }

    @Test
    public void scanBleDiscoversTheBoxBoardsAloneForFiveSeconds() throws Exception {
        host.run(SCAN);

        // Of the two advertising boards, only BOx+kitchen may be reported, and garage must never
        // appear.
        assertTrue(out.contains("event scanDiscover {\"result\":{\"name\":\"BOx+kitchen\",\"uuid\":\"24:0A:C4:00:00:01\"}}"));
        assertTrue(out.stream().noneMatch(line -> line.contains("garage")));
        // At 0.3 + 2 = 2.3 s the output is cleared, and by 2.8 s discoveries must still arrive, so
        // the scan hasn't stopped by then.
        host.run("wait 2");
        out.clear();
        host.run("wait 0.5");
        assertTrue("still scanning", out.stream().anyMatch(line -> line.startsWith("event scanDiscover")));
    }

    @Test
    public void scanBleDoesNothingWithoutPermissionsBluetoothOrLocation() throws Exception {
        // Three refusals in turn: no permissions, then permissions with the adapter off, then the
        // adapter on with location off. Grants persist, so each run changes one thing.
        host.run("bluetooth on", "start", "scanBle", "wait 0.3");
        host.run(GRANT, "start", "bluetooth off", "scanBle", "wait 0.3");
        host.run("bluetooth on", "location off", "scanBle", "wait 0.3");

        assertTrue(out.toString(), out.stream().noneMatch(line -> line.startsWith("event scanDiscover")));
    }

    @Test
    public void connectGattConnectsAFoundBoardAndRejectsAnUnknownOne() throws Exception {
        host.run(SCAN);
        out.clear();
        // An address the scan never found rejects; the found one resolves true and then reports
        // Connected, in that order.
        host.run("connectGatt {uuid: '24:0A:C4:00:00:09'}", "connectGatt {uuid: '24:0A:C4:00:00:01'}");

        assertEquals(List.of(
            "reject connectGatt connect gatt failed",
            "resolve connectGatt {\"result\":true}",
            "event onStateChange {\"result\":\"BleStateConnected\"}"), out);
    }

    @Test
    public void requestDeviceWifiScanListsTheBoardsNetworks() throws Exception {
        // Without a connection, the call doesn't reject: it emits the listener event with a null
        // result.
        host.run("requestDeviceWifiScan");
        assertEquals(List.of("event scanWifiList {\"result\":null}"), out);
        connectGatt();
        // Board 01's networks come back in the order its device line gave them, each with type 1,
        // the value of BlufiScanResult.TYPE_WIFI.
        host.run("requestDeviceWifiScan");

        assertEquals(List.of("event scanWifiList {\"result\":"
            + "[{\"ssid\":\"home\",\"rssi\":-40,\"type\":1},{\"ssid\":\"cafe\",\"rssi\":-70,\"type\":1}]}"), out);
    }

    @Test
    public void configureWifiReportsTheBoardsConnection() throws Exception {
        // Without a connection, configureWifi rejects, and the message isn't fixed.
        host.run("configureWifi {ssid: home, password: secret-password}");
        assertTrue(out.toString(), out.stream().anyMatch(line -> line.startsWith("reject configureWifi ")));
        connectGatt();
        // Once connected, the calls print nothing of their own; the board answers with
        // onDeviceStatusResponse events, ok for the matching password and failed for the wrong
        // one.
        host.run("configureWifi {ssid: home, password: secret-password}", "configureWifi {ssid: home, password: wrong}");

        assertEquals(List.of(
            "event onDeviceStatusResponse {\"result\":\"status_ok\"}",
            "event onDeviceStatusResponse {\"result\":\"status_failed\"}"), out);
    }

    @Test
    public void disconnectGattClosesTheLink() throws Exception {
        connectGatt();
        // The close shows only as a Disconnected state event, with no resolve.
        host.run("disconnectGatt");

        assertEquals(List.of("event onStateChange {\"result\":\"BleStateDisconnected\"}"), out);
    }

    @Test
    public void setupStaWifiResolvesTheBoardWhetherOrNotThePhoneIsOnThatNetwork() throws Exception {
        connectGatt();
        // wifi home 2437 puts the phone on home at 2437 MHz; setupStaWifi must resolve with the
        // connected board's address both for that network and for cafe, which the phone isn't on.
        host.run("wifi home 2437", "setupStaWifi {ssid: home, password: secret-password}", "setupStaWifi {ssid: cafe, password: latte}");

        assertEquals(List.of(
            "resolve setupStaWifi {\"result\":\"24:0A:C4:00:00:01\"}",
            "resolve setupStaWifi {\"result\":\"24:0A:C4:00:00:01\"}"), out);
    }

    @Test
    public void scanCollectsBoardsStrongestFirstThenConnectsOne() throws Exception {
        // A third, stronger board named BLUFI_attic at -30 joins for this test only.
        host.run("device 24:0A:C4:00:00:03 BLUFI_attic -30");
        // With timeOut 1 and 1.5 s of waiting, the scan has ended and its list is complete by the
        // time it is read.
        host.run(LISTEN, GRANT, "bluetooth on", "start", "scan {timeOut: 1}", "wait 1.5");
        List<String> names = new ArrayList<>();
        // Reads the plugin's private mBTList, and each entry's private device field, by
        // reflection, so renaming either breaks this test.
        for (Object device : (List<?>) field(host.mHandle.getInstance(), "mBTList")) {
            names.add(((BluetoothDevice) field(device, "device")).getName());
        }
        host.run("connect {mac: '24:0A:C4:00:00:02'}");

        // Ordered by advertised RSSI, -30, -50, -60; unlike scanBle, this scan keeps the BLUFI_
        // boards too.
        assertEquals(List.of("BLUFI_attic", "BOx+kitchen", "BLUFI_garage"), names);
        // The scan ends with CancelScan after its timeout; scan and connect print no resolve of
        // their own, only the Connected event.
        assertEquals(List.of(
            "event onStateChange {\"result\":\"BleStateAuthorized\"}",
            "resolve start {}",
            "event onStateChange {\"result\":\"BleStateCancelScan\"}",
            "event onStateChange {\"result\":\"BleStateConnected\"}"), out);
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * field must be declared there.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void checkPermissionsResolvesEachAlias() throws Exception {
        // The whole JSON string is compared, so the six keys must come in this order; the two not
        // in GRANT read denied.
        host.run(GRANT, "checkPermissions");

        assertEquals(List.of("resolve checkPermissions {\"ACCESS_FINE_LOCATION\":\"granted\",\"ACCESS_COARSE_LOCATION\":\"granted\","
            + "\"BLUETOOTH_ADMIN\":\"denied\",\"BLUETOOTH\":\"denied\",\"BLUETOOTH_SCAN\":\"granted\",\"BLUETOOTH_CONNECT\":\"granted\"}"), out);
    }

    @Test
    public void requestPermissionsResolvesOnceFineLocationIsGranted() throws Exception {
        // With nothing granted, the call prints nothing at all; after fine location alone is
        // granted, a second call resolves, and the first still never settles.
        host.run("requestPermissions");
        assertEquals(List.of(), out);
        host.run("grant ACCESS_FINE_LOCATION", "requestPermissions");

        assertEquals(List.of("resolve requestPermissions {}"), out);
    }
}

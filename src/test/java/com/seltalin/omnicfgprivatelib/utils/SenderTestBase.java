/*
 * Base for the sender tests: each test begins by resetting the static OmniSetting and threshold
 * values and giving Robolectric's WifiManager a loopback connection. It then builds an
 * OmniCfgSender with a Recorder and an Air that holds deviceA and deviceB. Tests advance through
 * await, which alternates Air scan rounds with main-looper idling until a condition or a recorded
 * callback appears, failing after 30 seconds. The teardown stops the sender's threads and servers
 * and closes every device.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.standin.Air;
import com.seltalin.omnicfgprivatelib.standin.AirWifiManagerShadow;
import com.seltalin.omnicfgprivatelib.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** An app's OmniCfgSender against two stand-in devices, with short thresholds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AirWifiManagerShadow.class)
public abstract class SenderTestBase {
    static final String VID = "1234";
    static final String PID = "abcd";

    Activity activity;
    WifiManager wifiManager;
    final Recorder callback = new Recorder();
    OmniCfgSender sender;
    final StandInDevice deviceA = new StandInDevice("a0b1c2d3e4f5", VID, PID);
    final StandInDevice deviceB = new StandInDevice("0a1b2c3d4e5f", VID, PID);
    Air air;
    private final ArrayList<StandInDevice> extraDevices = new ArrayList<>();

    @Before
    public void setUpSender() throws Exception {
        // These values are static and some tests change them, so each test restarts from the
        // standard, encrypted, non-direct, pure-STA setup.
        OmniSetting.IS_NEED_LEAVE_SNIFFER = false;
        OmniSetting.setIsDataEncrypt(true);
        OmniSetting.setDirectModeStatus(false);
        OmniSetting.setSelectedSolution(OmniSetting.STANDARD_SOLUTION);
        OmniSetting.setDeviceMode(OmniSetting.PURE_STA_MODE);
        // Short periods keep probing and service discovery well inside the await timeout.
        Constants.Threshold.setProbeDevicePeriod(300);
        Constants.Threshold.setServiceDiscoverPeriod(100);
        Constants.Threshold.SEARCH_LEAVE_SNIFFER_DEVICE_TIME = 300;
        Constants.Threshold.setHybridDelayTime(2);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The sender reads the phone's address from the connection info; loopback is where the
        // devices send their broadcasts.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifiManager).setConnectionInfo(info);
        sender = new OmniCfgSender(activity, callback);
        // The Air holds the devices by reference, so a test may still change their fields or
        // remove them from air.devices.
        air = new Air(activity, deviceA, deviceB);
    }

    @After
    public void tearDownSender() throws Exception {
        // Stops the sender's threads, its UDP server, JmDNS and the shared SmrtCfgSender, so none
        // of them runs into the next test.
        sender.stopThread();
        sender.stopUdpServer();
        sender.stopJmDNS();
        SmrtCfgSender.getInstance().stopSender();
        deviceA.close();
        deviceB.close();
        for (StandInDevice device : extraDevices)
            device.close();
    }

    /** Lets the air and the main looper run until the condition holds. */
    void await(BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Answers any scan requested since the last round; the looper idle then delivers the
            // scan broadcast and runs 50 ms of posted work, and the sleep gives the sender's own
            // threads real time.
            air.scan();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    void await(String event) throws Exception {
        await(() -> callback.has(event));
    }

    @SuppressWarnings("unchecked")
    ArrayList<OmniCfgReceiver> receivers(String event) {
        Object[] args = callback.last(event);
        // An event never recorded gives an empty list, so size checks read 0.
        return args == null ? new ArrayList<>() : (ArrayList<OmniCfgReceiver>) args[0];
    }

    /** Probes until the air's devices all answered, ends the probe, and selects the given device. */
    ArrayList<OmniCfgReceiver> probeAndSelect(StandInDevice device) throws Exception {
        sender.probeDevice(VID, PID, false);
        // Waits until an update lists as many receivers as the Air has devices, which is 2 with
        // deviceA and deviceB.
        await(() -> receivers("onUpdateProbeInfo").size() == air.devices.size());
        sender.stopProbing(true);
        select(device);
        return receivers("onGetProbeInfoSuccess");
    }

    /** A configured device beyond the two, closed after the test. */
    StandInDevice extraDevice(String mac, String vid) {
        StandInDevice device = new StandInDevice(mac, vid, PID);
        device.configured = true;
        extraDevices.add(device);
        return device;
    }

    static ArrayList<String> macs(ArrayList<OmniCfgReceiver> receivers) {
        ArrayList<String> macs = new ArrayList<>();
        for (OmniCfgReceiver receiver : receivers)
            macs.add(receiver.getSsidMac());
        return macs;
    }

    void select(StandInDevice device) {
        ArrayList<OmniCfgReceiver> found = receivers("onGetProbeInfoSuccess");
        // The index is a position in the latest success list; with no matching MAC nothing is set,
        // and if the MAC occurs twice the later match wins.
        for (int i = 0; i < found.size(); i++)
            if (found.get(i).getSsidMac().equals(device.mac)) {
                sender.setItemIndex(i);
                sender.setTargetMac(device.mac);
            }
    }
}

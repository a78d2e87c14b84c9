/*
 * Checks that devices found by UDP broadcast or Bonjour during a probe are reported alongside the
 * other results, that unRegister stops scans, the UDP server and Bonjour, and that debug lines
 * reach both an on-screen view and the saved report. Tests that start the UDP server or Bonjour
 * wait at the end until the port is free or no multicast lock is held, so the next test starts
 * clean.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.os.Environment;

import com.seltalin.omnicfgprivatelib.standin.StandInDevice;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Discovery by UDP broadcast and Bonjour, the debug log, and unRegister. */
public class DiscoveryTest extends SenderTestBase {
    private static final int UDP_PORT = 8864;

    /** Whether the UDP server's port is free; a closed socket lets it go once its receive ends. */
    private static boolean udpPortFree() {
        try {
            // Binds without address reuse, so the bind fails while the UdpServer socket still
            // holds the port.
            new DatagramSocket(UDP_PORT).close();
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    @Test
    public void udpBroadcastAddsMatchingDevicesDuringProbe() throws Exception {
        StandInDevice broadcaster = extraDevice("112233445566", VID);
        // Two broadcasts must be ignored: one with vendor id 9999, which does not match VID, and
        // one sent without a version.
        StandInDevice otherVendor = extraDevice("223344556677", "9999");
        StandInDevice noVersion = extraDevice("334455667788", VID);
        air.devices.remove(deviceB);
        sender.startUdpServer();
        sender.startThread();
        sender.probeDevice(VID, PID, false);
        otherVendor.broadcast("1");
        noVersion.broadcast(null);
        broadcaster.broadcast("1");
        await(() -> macs(receivers("onUpdateProbeInfo")).contains(broadcaster.mac)
                && macs(receivers("onUpdateProbeInfo")).contains(deviceA.mac));
        sender.stopProbing(true);
        ArrayList<OmniCfgReceiver> found = receivers("onGetProbeInfoSuccess");
        // Only the broadcaster and deviceA are reported, and the broadcaster's address is the
        // source of its packet.
        assertEquals(2, found.size());
        assertEquals("127.0.0.1", found.get(macs(found).indexOf(broadcaster.mac)).getAddress());

        sender.stopUdpServer();
        await(DiscoveryTest::udpPortFree);
    }

    @Test
    public void bonjourAddsServicesDuringProbe() throws Exception {
        StandInDevice early = extraDevice("112233445566", VID);
        early.registerService("1");
        air.devices.remove(deviceB);
        sender.probeDevice(VID, PID, false);
        // A service registered before probing began is still found.
        await(() -> macs(receivers("onUpdateProbeInfo")).contains(early.mac));

        // The rebuilt jmdns instance gets the same listeners, so a service registered afterwards
        // is found too; the 3 below counts early, later and deviceA.
        sender.changeJmDnsLocalHost();
        StandInDevice later = extraDevice("223344556677", VID);
        later.registerService("1");
        await(() -> macs(receivers("onUpdateProbeInfo")).contains(later.mac));
        sender.stopProbing(true);
        assertEquals(3, receivers("onGetProbeInfoSuccess").size());

        sender.stopJmDNS();
        await(() -> shadowOf(wifiManager).getActiveLockCount() == 0);
    }

    @Test
    public void unRegisterEndsScansUdpAndBonjour() throws Exception {
        sender.startUdpServer();
        sender.probeDevice(VID, PID, false);
        sender.unRegister(activity);
        int[] scans = {0};
        // scans[0]++ >= 5 keeps the condition false for its first five checks, so time passes for
        // any late scan result before the lock and port checks can end the wait.
        await(() -> scans[0]++ >= 5 && shadowOf(wifiManager).getActiveLockCount() == 0 && udpPortFree());
        assertFalse(callback.has("onUpdateProbeInfo"));
    }

    @Test
    public void debugLinesShowAndGoToTheReport() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        TextView text = new TextView(activity);
        DebugMessage.getInstance().setShowingText(layout, text);
        try {
            sender.clearNetworkId();
            // Debug lines reach the TextView through the main looper, so its queued work is run
            // before the text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(text.getText().toString().contains("clearNetworkId() finished"));

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            DebugMessage.getInstance().saveReportInExternalStorage();
            String report = new String(Files.readAllBytes(Paths.get(DebugMessage.getInstance().getFilePath())));
            assertTrue(report.contains("clearNetworkId()\n"));
            assertTrue(report.contains("clearNetworkId() finished"));
        } finally {
            // Detaches the view so that later debug lines do not go to this test's TextView.
            DebugMessage.getInstance().removeShowingText();
        }
    }
}

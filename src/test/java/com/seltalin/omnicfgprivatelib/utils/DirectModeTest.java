/*
 * Checks directModeConfiguration, which configures deviceA through its CGI at the gateway address
 * taken from the Wi-Fi DHCP info: a success, a restored device, a failed join reported with its
 * code and the device MAC, and a run with no probed device.
 */
package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;

import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

import org.junit.Before;
import org.junit.Test;

public class DirectModeTest extends SenderTestBase {
    @Before
    public void serveCgiAtTheGateway() throws Exception {
        OmniSetting.setLoginName("admin");
        deviceA.serveCgi();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the address with its first octet in the lowest byte, so 127 is the last
        // byte of the hex literal.
        dhcp.gateway = 0x0100007f; // 127.0.0.1, where the stand-in serves
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    @Test
    public void directModeAppliesThroughTheDevicesCgi() throws Exception {
        // With deviceB gone the probe finds only deviceA, so index 0 selects it.
        air.devices.remove(deviceB);
        sender.probeDevice("", "", true);
        await("onGetProbeInfoSuccess");
        sender.setItemIndex(0);

        sender.directModeConfiguration("HomeNet-5G", "pa55word!");
        await("onConfigInDirectModeSuccess");
        assertEquals("HomeNet-5G", deviceA.ssid);
        assertEquals("pa55word!", deviceA.pass);
        assertEquals(OmniSetting.PURE_STA_MODE, deviceA.appliedMode);

        deviceA.restored = true;
        sender.directModeConfiguration("HomeNet-5G", "pa55word!");
        await("onConfigInDirectModeFailed");
        assertEquals("The device has restored", callback.last("onConfigInDirectModeFailed")[0]);

        deviceA.restored = false;
        deviceA.joinResult = OmniCfgSender.GET_STATUS_PASS_ERROR;
        sender.directModeConfiguration("HomeNet-5G", "wrong");
        await(() -> callback.count("onConfigInDirectModeFailed") == 2);
        assertEquals("Apply Failed, error code = 4", callback.last("onConfigInDirectModeFailed")[0]);
        // The failure text and onShowApplyFailMessage carry the same join code, together with the
        // selected device's MAC.
        assertArrayEquals(new Object[]{4, "A0:B1:C2:D3:E4:F5"}, callback.last("onShowApplyFailMessage"));
    }

    @Test
    public void directModeWithoutAProbeReportsAFailedJoin() throws Exception {
        deviceA.joinResult = OmniCfgSender.GET_STATUS_AP_NOT_FOUND;
        sender.directModeConfiguration("HomeNet-5G", "pa55word!");
        await("onConfigInDirectModeFailed");
        // With no probe no device is selected, so the failure message carries an empty MAC.
        assertArrayEquals(new Object[]{OmniCfgSender.GET_STATUS_AP_NOT_FOUND, ""}, callback.last("onShowApplyFailMessage"));
    }
}

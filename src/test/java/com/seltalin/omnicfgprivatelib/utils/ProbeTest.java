package com.seltalin.omnicfgprivatelib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;

public class ProbeTest extends SenderTestBase {
    @Test
    public void probeFindsBothDevicesWithVendorAndProduct() throws Exception {
        ArrayList<OmniCfgReceiver> receivers = probeAndSelect(0);
        assertEquals(2, receivers.size());
        for (OmniCfgReceiver receiver : receivers) {
            assertEquals(VID, receiver.getStrVid());
            assertEquals(PID, receiver.getStrPid());
        }
        assertTrue(receivers.get(0).getSsidMac().equals(deviceA.mac) || receivers.get(1).getSsidMac().equals(deviceA.mac));
        assertTrue(deviceA.commands.get(0).endsWith(VID + PID));
    }
}

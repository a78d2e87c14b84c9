/*
 * Implements IWifiSenderCallback by storing each call as an array: the method name first, then its
 * arguments, in call order. The queries has, last and count all search that one list. Every access
 * holds the object's lock, because callbacks arrive on the sender's threads while the test thread
 * polls.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records each callback with its arguments, from any thread. */
class Recorder implements IWifiSenderCallback {
    /**
     * Read and written only inside synchronized methods.
     */
    private final List<Object[]> events = new ArrayList<>();

    private synchronized void add(String name, Object... args) {
        // The name goes first so queries can match on element 0 and strip it with copyOfRange.
        Object[] event = new Object[args.length + 1];
        event[0] = name;
        System.arraycopy(args, 0, event, 1, args.length);
        events.add(event);
    }

    synchronized boolean has(String name) {
        // A call without arguments still yields an empty array rather than null, so it counts as
        // present.
        return last(name) != null;
    }

    /** The arguments of the latest call of name, or null. */
    synchronized Object[] last(String name) {
        // Walks from the end so that the newest matching call wins.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i)[0].equals(name))
                return Arrays.copyOfRange(events.get(i), 1, events.get(i).length);
        return null;
    }

    synchronized int count(String name) {
        int count = 0;
        for (Object[] event : events)
            if (event[0].equals(name))
                count++;
        return count;
    }

    /**
     * Copies the list, so later changes to the sender's list do not alter the recorded one; tests
     * compare its size while probing goes on.
     */
    public void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> receivers) { add("onUpdateProbeInfo", new ArrayList<>(receivers)); }
    public void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> receivers) { add("onGetProbeInfoSuccess", new ArrayList<>(receivers)); }
    public void onGetProbeInfoFailed() { add("onGetProbeInfoFailed"); }
    /**
     * Primitive arguments are stored boxed, as Integer and Boolean.
     */
    public void onSetNonceSuccess(int seq, boolean bNeedChangePass) { add("onSetNonceSuccess", seq, bNeedChangePass); }
    public void onSetDevicePassSuccess() { add("onSetDevicePassSuccess"); }
    public void onAuthDevicePassSuccess() { add("onAuthDevicePassSuccess"); }
    public void onAuthDevicePassFailed(boolean needChangePass) { add("onAuthDevicePassFailed", needChangePass); }
    public void onSetChangePassSuccess() { add("onSetChangePassSuccess"); }
    public void onChangeDevicePassSuccess() { add("onChangeDevicePassSuccess"); }
    public void onChangeDevicePassFailed() { add("onChangeDevicePassFailed"); }
    public void onSetWifiInfoSuccess() { add("onSetWifiInfoSuccess"); }
    public void onApplyWifiConfigSuccess() { add("onApplyWifiConfigSuccess"); }
    public void onApplyWifiConfigFailed() { add("onApplyWifiConfigFailed"); }
    public void onShowApplyFailMessage(int applyIndex, String errorString) { add("onShowApplyFailMessage", applyIndex, errorString); }
    public void onGetDeviceStatusSuccess(String mac) { add("onGetDeviceStatusSuccess", mac); }
    public void onGetDeviceStatusFailed() { add("onGetDeviceStatusFailed"); }
    public void onGetDeviceAddressSuccess(String mac) { add("onGetDeviceAddressSuccess", mac); }
    public void onGetDeviceAddressFailed() { add("onGetDeviceAddressFailed"); }
    public void onConfigDeviceSuccess(OmniCfgReceiver receiver) { add("onConfigDeviceSuccess", receiver); }
    public void onConfigAllDevicesSuccess() { add("onConfigAllDevicesSuccess"); }
    public void onConfigAllDevicesFailed(String errorMessage) { add("onConfigAllDevicesFailed", errorMessage); }
    public void onConfigInDirectModeSuccess() { add("onConfigInDirectModeSuccess"); }
    public void onConfigInDirectModeFailed(String errorMessage) { add("onConfigInDirectModeFailed", errorMessage); }
}

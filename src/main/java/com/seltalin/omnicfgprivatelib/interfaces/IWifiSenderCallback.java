/*
 * Declares the callbacks that report configuration progress: probe updates and results, nonce and
 * password steps, Wi-Fi info and apply outcomes, device status and address lookups, and
 * per-device, all-device and direct-mode results. Many steps come as success and failure pairs, so
 * an implementer needs to handle both sides.
 */
package com.seltalin.omnicfgprivatelib.interfaces;

import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;

import java.util.ArrayList;

public interface IWifiSenderCallback {
    public void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> receivers);
    public void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> receivers);
    public void onGetProbeInfoFailed();
    /**
     * Carries a sequence number together with a flag that says whether a password change is
     * needed.
     */
    public void onSetNonceSuccess(int seq, boolean bNeedChangePass);
    public void onSetDevicePassSuccess();
    public void onAuthDevicePassSuccess();
    public void onAuthDevicePassFailed(boolean needChangePass);

    public void onSetChangePassSuccess();
    public void onChangeDevicePassSuccess();
    public void onChangeDevicePassFailed();
    public void onSetWifiInfoSuccess();
    public void onApplyWifiConfigSuccess();
    public void onApplyWifiConfigFailed();
    //when apply failed ,record error
    public void onShowApplyFailMessage(int applyIndex, String errorString);
    public void onGetDeviceStatusSuccess(String mac);
    public void onGetDeviceStatusFailed();
    public void onGetDeviceAddressSuccess(String mac);
    public void onGetDeviceAddressFailed();
    public void onConfigDeviceSuccess(OmniCfgReceiver receiver);
    public void onConfigAllDevicesSuccess();
    /**
     * Failure is reported with a message string, unlike most other failure callbacks, which take
     * no arguments.
     */
    public void onConfigAllDevicesFailed(String errorMessage);

    public void onConfigInDirectModeSuccess();
    public void onConfigInDirectModeFailed(String errorMessage);

}

/*
 * Discovers and provisions devices by writing each command into the SSID of a hidden open network
 * added to the Wi-Fi supplicant, starting a scan, and reading the device's reply from scan results
 * whose SSID starts with "OMNI". The public operations (probe, nonce exchange, password, Wi-Fi
 * info, apply, status, address) each claim the shared busy flag, set opState and call sendCommand.
 * The scan broadcast receiver then dispatches on opState to send the next chunk, retry, or fire an
 * IWifiSenderCallback method. Devices are also found through UDP broadcasts and mDNS service
 * events, merged by MAC into receiverList, and posted through BonjourHandler. A polling thread
 * alternates status requests and service discovery every two seconds. Separate paths configure
 * every device at once ("one-key" mode) or configure the gateway device over an HTTP CGI (direct
 * mode).
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;
import com.seltalin.omnicfgprivatelib.library.jmdns.JmDNS;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceEvent;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceInfo;
import com.seltalin.omnicfgprivatelib.library.jmdns.ServiceListener;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implement the details about OmniConfig operations
 */
public class OmniCfgSender implements UdpServer.IUdpServerCallback, Runnable
{

    // The definition of all kind of operation state
    private static final int OP_NONE = -1;
    /**
     * Values of opState. handleScanResults picks the success or failure step by this value, and
     * sendCommand appends targetMac to the data only for some of them.
     */
    private static final int OP_PROBE = 0;
    private static final int OP_SET_NONCE = 1;
    private static final int OP_SET_WIFI_INFO = 2;
    private static final int OP_APPLY_WIFI = 3;
    private static final int OP_GET_STATUS = 4;
    private static final int OP_GET_ADDRESS = 5;
    private static final int OP_SET_PASS = 6;
    private static final int OP_AUTH_PASS = 7;
    private static final int OP_SET_CHANGE_PASS = 8;
    private static final int OP_CHANGE_PASS = 9;

    // The definition of all kind of current device Wifi status
    public static final int GET_STATUS_NOT_AVAILABLE = 0;
    /**
     * Values 3 through 7 are all treated as connection failures by applyDeviceStatus and
     * handleCgiResponse; in direct mode, 0 and 1 make the state query repeat.
     */
    public static final int GET_STATUS_CONNECTING = 1;
    public static final int GET_STATUS_CONNECT_SUCCESS = 2;
    public static final int GET_STATUS_AP_NOT_FOUND = 3;
    public static final int GET_STATUS_PASS_ERROR = 4;
    public static final int GET_STATUS_NO_IP_GOT = 5;
    public static final int GET_STATUS_IP_CONNECT_FAIL = 6;
    public static final int GET_STATUS_DEVICE_TIMEOUT = 7;
    public static final int GET_STATUS_PRE_NOT_AP = 8;

    //Char code of command string header
    protected static final String CMD_START_STR = "OMNI";

    //Nonce type
    public static final int SET_NONCE_AUTH = 0;
    /**
     * Stored in nonceType; when a nonce exchange fails, this value selects which failure callback
     * fires (auth, change-password, or apply).
     */
    public static final int SET_NONCE_CHANGE = 1;
    public static final int SET_NONCE_APPLY_WIFI = 2;

    // Callback functions for interface IWifiSenderCallback
    private IWifiSenderCallback callback;
    // Global sequence number for probe
    private int seqNum = 1;
    /**
     * Supplies configured networks and scan results for every SSID command round trip, plus the
     * local and gateway IPs.
     */
    private WifiManager wifiManager;

    // Local address used by JmDNS
    private InetAddress jmDnsAddress;
    /**
     * Created by initJmDNS and closed and nulled by stopJmDNS on its own thread;
     * AsynchronousExecutor creates it if it is still null when discovery starts.
     */
    private JmDNS jmDns;
    /**
     * Acquired once in initJmDNS and released in stopJmDNS; it is reference counted, so each
     * acquire here is matched by the single release there.
     */
    private WifiManager.MulticastLock multicastLock;
    private ServiceListener serviceListener = null;
    // Is the bonjour service listener registered
    private boolean bonjourListenerAdded = false;

    /**
     * Hands this sender to the shared UdpServer as its callback, so received broadcasts arrive in
     * onReceiveBroadcastInfo.
     */
    public void startUdpServer() {
        UdpServer.getInstance(this).reset(this);
    }
    public void stopUdpServer() {
        UdpServer.getInstance(this).stopUdpServer();
    }

    /**
     * Constructor of class OmniCfgSender
     *
     * @param context  Main activity of module
     * @param callback Callback functions for class OmniCfgSender
     */
    public OmniCfgSender(Activity context, IWifiSenderCallback callback)
    {
        // Stored before anything else, because every completion path reports through it.
        this.callback = callback;

        // Only warns on API levels below 16; construction continues either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            showOldSdkWarning(context);
        }
        // wifiManager must be assigned before getDeviceIpAddress below reads the connection info.
        // The scan receiver registered next drives every SSID command round trip until unRegister
        // removes it.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Register a receiver and listener for WIFI scan result
        context.registerReceiver(scanResultReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        //Create a new instance of OmniCfgReceiver
        latestReceiver = new OmniCfgReceiver();

        // Computed once here; changeJmDnsLocalHost recomputes it and moves an existing JmDNS
        // instance to the new address.
        jmDnsAddress = getDeviceIpAddress();
        // The listener is only built here; AsynchronousExecutor adds it to JmDNS when service
        // discovery runs.
        initServiceListener();
    }

    /**
     * The dialog cannot be cancelled by back or outside touches, so the Confirm button is the only
     * way out.
     */
    private void showOldSdkWarning(Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Warning");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm", null);
        builder.setMessage("Current build sdk version is under " +
                "VERSION_CODES.JELLY_BEAN(api level 16)." +
                "\nException may occur during execution of OmniConfig library.");

        // getButton returns the button only after show(), so the click listener is attached after
        // the dialog is shown; it dismisses the dialog only if it is still showing.
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    /**
     * Converts the integer IP from WifiInfo, whose lowest byte is the first octet, into an
     * InetAddress. For example, 0x0201A8C0 gives the bytes C0 A8 01 02, which is 192.168.1.2.
     */
    private InetAddress getDeviceIpAddress() {
        InetAddress result = null;

        try
        {
            // result first holds a fixed literal address, so that address is returned if the byte
            // conversion below throws; if this lookup itself throws, null is returned.
            result = InetAddress.getByName("10.0.0.2");

            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            int intaddr = wifiinfo.getIpAddress();
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};
            result = InetAddress.getByAddress(byteaddr);

        }
        catch (UnknownHostException ex)
        {
            DebugMessage.getInstance().debug(String.format("getDeviceIpAddress Error: %s",
                    ex.getMessage()), DebugMessage.DEBUG_NORMAL);
        }

        return result;
    }

    /**
     * Opens a discovery window. AsynchronousExecutor attaches the mDNS listener (or first creates
     * JmDNS), and advanceProbeStep runs either at once or when the window timer ends.
     */
    private void startServiceDiscovery() {
        DebugMessage.getInstance().debug("startServiceDiscovery()", DebugMessage.DEBUG_NORMAL);

        // Clears the gate so the service listener may post the next resolved device.
        bonjourFound = false;
        new AsynchronousExecutor().execute(jmDns);

        // While applying Wi-Fi settings, the target must be seen again during this window before
        // advanceProbeStep treats the apply as done.
        if (opState == OP_APPLY_WIFI) {
            deviceReappeared = false;
        }

        if (!OmniSetting.getBonjourSearch()) {
            advanceProbeStep();
        } else {
            // Cancelling the previous timer keeps a second onFinish from running advanceProbeStep
            // twice.
            if (bonjourSearchTimer != null) {
                bonjourSearchTimer.cancel();
            }
            // Interval equals the duration, so onTick does nothing useful and only onFinish
            // matters.
            bonjourSearchTimer = new CountDownTimer(Constants.Threshold.SERVICE_DISCOVER_PERIOD,
                    Constants.Threshold.SERVICE_DISCOVER_PERIOD) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    advanceProbeStep();
                }
            };
            bonjourSearchTimer.start();
        }
    }

    /**
     * Runs when a discovery window closes, and also from stopProbing, unRegister and
     * stopUpdateDeviceStatus. It publishes changed device info, detaches the mDNS listener, and
     * then continues whichever operation opState names.
     */
    private void advanceProbeStep() {
        // In one-key mode the list is always republished; otherwise only when
        // updateBroadcastReceiver has marked a change.
        if (OmniSetting.IS_NEED_LEAVE_SNIFFER || probeInfoChanged) {
            notifyProbeUpdate();
            probeInfoChanged = false;
        }

        // Stop the bonjour search
        if (bonjourListenerAdded && jmDns != null && serviceListener != null) {
            jmDns.removeServiceListener(SERVICE_TYPE, serviceListener);
            bonjourListenerAdded = false;
        }

        // One-key configuration restarts its retry budget and re-sends every device's pending
        // command.
        if (opState == OP_ONE_KEY_CONFIG_ALL) {
            retryCount = NO_RETRIES;
            sendAllDeviceCommands();
        } else if (busy && opState == OP_PROBE) {
            skipDataAppend = true;
            sendCommand(lastCmdId, lastCmdData);
        } else if (busy && opState == OP_APPLY_WIFI) {
            // While applying, the device is expected to leave and return; until
            // updateBroadcastReceiver sets deviceReappeared, the apply command is re-sent with a
            // fresh retry budget.
            if (!deviceReappeared)// 等待设备离线重新上线
            {
                retryCount = NO_RETRIES;
                skipDataAppend = true;
                sendCommand(lastCmdId, lastCmdData);
            } else
                completeApplyWifiConfig();
        } else if (opState == OP_GET_STATUS) {
            // Returning to the idle phase makes the polling thread issue the next status request.
            updatePhase = PROBE_PHASE_IDLE;
        }
    }

    @Override
    public void onReceiveBroadcastInfo(String data, InetAddress address){
        DebugMessage.getInstance().debug("onReceiveBroadcastInfo()", DebugMessage.DEBUG_NORMAL);

        OmniCfgReceiver receiver = null;
        try {
            JSONObject jsonData = new JSONObject(data);
            receiver = new OmniCfgReceiver(jsonData, address);
        } catch (Exception e) {
            DebugMessage.getInstance().debug("Got exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            return;
        }

        if (!receiver.isValidBroadcast()) {
            DebugMessage.getInstance().debug("Invalid \"ver\" data", DebugMessage.DEBUG_NORMAL);
            return ;
        }

        // A device already in receiverList is merged and goes no further; new devices are added
        // only in OP_PROBE outside one-key mode.
        if (findAndMergeReceiver(receiver, false, true) ||
                opState != OP_PROBE||
                OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            return;
        }

        // The device must match both the vendor and product ids, unless both targets are empty, in
        // which case every device passes.
        boolean bCheckVidPid = receiver.getStrVid().equals(targetVid)
                && receiver.getStrPid().equals(targetPid);
        // No vid and pid given, accept every device
        if(targetVid.equals("") && targetPid.equals(""))
            bCheckVidPid = true;

        if (!bCheckVidPid) {
            DebugMessage.getInstance().debug("Invalid \"vid or pid\" data", DebugMessage.DEBUG_NORMAL);
        }
        // Posting to the handler makes addNewReceiver run on the handler's thread; nothing is
        // posted unless the polling thread is running.
        if (receiver.isConnect() && bCheckVidPid && threadRunning) {
            Message message = Message.obtain();
            message.obj = receiver;
            message.what = 2; // Update info by UDP broadcast
            if(!bonjourHandler.sendMessage(message)) {
                DebugMessage.getInstance().debug("Send UPDATE_BROADCAST_INFO message failed", DebugMessage.DEBUG_NORMAL);
            }
        }
    }


    /**
     * mDNS service type passed to addServiceListener and removeServiceListener; both calls must
     * use the same string.
     */
    private static final String SERVICE_TYPE = "_omnicfg._tcp.local.";

    /**
     * Replaces any existing JmDNS instance with a new one bound to jmDnsAddress. On IOException
     * only a debug line is written.
     */
    public void initJmDNS() {
        try {
            DebugMessage.getInstance().debug("initJmDNS()", DebugMessage.DEBUG_NORMAL);

            if (multicastLock == null) {
                // Created only when none is held, so repeated calls do not stack further
                // acquisitions.
                multicastLock = wifiManager.createMulticastLock(this.getClass().getName());
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            }
            if (jmDns != null) {
                jmDns.close();
            }
            jmDns = JmDNS.create(jmDnsAddress, "OMNI");
        } catch (IOException e) {
            DebugMessage.getInstance().debug("IOException - jmdns not created", DebugMessage.DEBUG_NORMAL);
        }
    }

    /**
     * Closes JmDNS and releases the multicast lock on a new thread, so the caller returns before
     * both fields are nulled.
     */
    public void stopJmDNS() {
        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DebugMessage.getInstance().debug("stopJmDNS()", DebugMessage.DEBUG_NORMAL);

                    if (jmDns != null) {
                        jmDns.close();
                        jmDns = null;
                    }
                    if (multicastLock != null) {
                        multicastLock.release();
                        multicastLock = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        stopThread.start();
    }

    /**
     * Re-reads the device IP and, if JmDNS exists, rebinds it; otherwise the address is used by
     * the next initJmDNS.
     */
    public void changeJmDnsLocalHost()
    {
        jmDnsAddress = getDeviceIpAddress();
        if(jmDns != null)
            jmDns.changeLocalHost(jmDnsAddress);
    }

    /**
     * Resolution runs in two stages: serviceAdded asks JmDNS to resolve the service, and
     * serviceResolved turns the ServiceInfo into a receiver. That receiver is merged by MAC or,
     * when new during a probe and passing the vid/pid filter, posted to the handler.
     */
    private void initServiceListener() {
        serviceListener = new ServiceListener() {
            @Override
            public void serviceResolved(ServiceEvent ev) {
                DebugMessage.getInstance().debug("Service resolved: "
                        + ev.getInfo().getQualifiedName() + ", address: " + ev.getInfo().getHostAddresses()[0], DebugMessage.DEBUG_NORMAL);

                ServiceInfo info = ev.getInfo();
                OmniCfgReceiver receiver = new OmniCfgReceiver(info);

                // In test-device mode, only services whose SSID MAC contains the configured test
                // string are handled.
                if (OmniSetting.IS_TEST_DEVICE) {//过滤
                    if (!receiver.getSsidMac().contains(OmniSetting.TEST_DEVICE)) {
                        return;
                    }
                }

                if (!mergeReceiver(receiver, false) && opState == OP_PROBE) {
                    boolean bCheckVidPid = receiver.getStrVid().equals(targetVid)
                            && receiver.getStrPid().equals(targetPid);
                    // No vid and pid given, accept every device
                    if(targetVid.equals("") && targetPid.equals(""))
                        bCheckVidPid = true;

                    // bonjourFound allows one pending post at a time; the handler clears it after
                    // adding the device, so later resolutions wait for that.
                    if (receiver.isConnect() && !bonjourFound && bCheckVidPid) {
                        bonjourFound = true;
                        Message message = Message.obtain();
                        message.obj = receiver;
                        message.what = 0; // Update info by bonjour
                        bonjourHandler.sendMessage(message);
                    }
                }
            }

            @Override
            public void serviceRemoved(ServiceEvent ev) {
                DebugMessage.getInstance().debug("Service removed: " + ev.getName(), DebugMessage.DEBUG_NORMAL);
            }

            @Override
            public void serviceAdded(ServiceEvent ev) {
                // The final argument is the resolve timeout passed to JmDNS; the answer arrives
                // later in serviceResolved.
                jmDns.requestServiceInfo(ev.getType(), ev.getName(), 1);
            }
        };
    }

    /**
     * Removes the scan receiver first so no scan result arrives during teardown. It then closes
     * the discovery window, stops JmDNS on its thread, and stops the UDP server.
     */
    public void unRegister(Activity context)
    {
        context.unregisterReceiver(scanResultReceiver);

        advanceProbeStep();
        stopJmDNS();
        UdpServer.getInstance(this).stopUdpServer();
    }

    public void setTargetMac(String mac) {
        targetMac = mac;
    }

    public String getTargetMac() {
        return targetMac;
    }

    public void setItemIndex(int index) {
        itemIndex = index;
    }

    /**
     * busy is true from the start of any public operation until its success or failure path clears
     * it, not only during probing.
     */
    public boolean isProbing() {
        return busy;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * sender, so its messages are handled there.
     */
    private BonjourHandler bonjourHandler = new BonjourHandler(this);

    /**
     * Holds the sender through a WeakReference, so messages still queued after the sender is
     * collected are simply dropped.
     */
    private static class BonjourHandler extends Handler {
        private final WeakReference<OmniCfgSender> targetRef;

        BonjourHandler(OmniCfgSender target) {
            targetRef = new WeakReference<OmniCfgSender>(target);
        }

        public void handleMessage(Message msg) {
            OmniCfgSender target = targetRef.get();
            if (target == null) {
                return;
            }

            // what 0 is a device resolved by mDNS, 1 starts a discovery window, and 2 is a device
            // from a UDP broadcast or smart config.
            switch (msg.what) {
                case 0: { // Update info by bonjour
                    OmniCfgReceiver receiver = (OmniCfgReceiver) msg.obj;
                    target.addNewReceiver(receiver);
                    // Re-opens the gate that serviceResolved checks before posting another device.
                    target.bonjourFound = false;
                    DebugMessage.getInstance().debug("Find new device by Bonjour, " +
                            "MAC = " + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                }
                break;
                case 1: // Start service discovery
                    target.startServiceDiscovery();
                    break;
                case 2: { // Update info by UDP broadcast
                    OmniCfgReceiver receiver = (OmniCfgReceiver) msg.obj;
                    target.addNewReceiver(receiver);
                    DebugMessage.getInstance().debug("Find new device by UDP broadcast, " +
                            "MAC = " + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Only adds and notifies when contains, which relies on OmniCfgReceiver.equals, finds no equal
     * entry.
     */
    private void addNewReceiver(OmniCfgReceiver receiver) {
        if (!receiverList.contains(receiver)) {
            receiverList.add(receiver);
            notifyProbeUpdate();
        }
    }
    /**
     * Async task to probe devices via bonjour
     */
    class AsynchronousExecutor extends AsyncTask<JmDNS, Void, JmDNS> {
        @Override
        protected JmDNS doInBackground(JmDNS... params) {
            // With no instance yet, one is created and the listener is not added; it is added in
            // the next discovery window.
            if (jmDns == null) {
                initJmDNS();
                return null;
            }

            if (OmniSetting.isBonjourSearch()) {
                jmDns.addServiceListener(SERVICE_TYPE, serviceListener);
                bonjourListenerAdded = true;
            }

            return jmDns;
        }

        @Override
        protected void onPostExecute(JmDNS result) {
        }
    }

    /**
     * Starting value of retryCount, which retryProbe and the one-key path compare with
     * APPLY_RETRY_COUNT.
     */
    private static final int NO_RETRIES = 0;
    // The operation type
    private int opState = OP_NONE;
    // The device MAC under config/update/apply
    private String targetMac;
    // The receiver index under config/update/apply
    private int itemIndex;
    // The time recorder of start probe device
    private long probeStartTime;
    // The time recorder of start scan AP list
    private long scanStartTime;
    // Is under probing
    private boolean busy = false;
    // Is waiting for scan result
    private boolean scanPending = false;
    // Is no need to add data to probe SSID
    private boolean skipDataAppend = false;
    // Retry count of current operation
    private int retryCount = NO_RETRIES;
    // The latest operation command ID, for retry in some operations
    private int lastCmdId;
    // The latest operation command data, for retry in some operations
    private String lastCmdData;
    // Target device MAC address
    private String targetDeviceMac;
    // Is device re-appear
    private boolean deviceReappeared = false;
    // Is configuring in direct mode
    private boolean directModeActive = false;
    //Nonce type
    private int nonceType = SET_NONCE_AUTH;
    //status of threadRunning
    private boolean threadRunning = false;
    /**
     * statusUpdating sends scan broadcasts to handleStatusScanResults. scanNeedsProcessing marks a
     * scan started by probeKnownReceivers, and statusScanPending marks a status request from the
     * polling thread; at least one of the two must be set for the scan to be handled.
     */
    private boolean statusUpdating = false;
    private boolean scanNeedsProcessing = false;
    private boolean statusScanPending = false;

    /**
     * The polling thread requests status in IDLE and starts service discovery in ACTIVE. Handled
     * status scans set ACTIVE, and advanceProbeStep in OP_GET_STATUS sets IDLE again, so the two
     * alternate.
     */
    private static final int PROBE_PHASE_IDLE = 0;
    private static final int PROBE_PHASE_ACTIVE = 1;
    private int updatePhase = PROBE_PHASE_IDLE;

    /**
     * A broadcast receiver to receive scan result
     */
    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // One-key mode takes precedence over status polling and direct mode.
            if(OmniSetting.IS_NEED_LEAVE_SNIFFER) //离网版本
            {
                onScanResultLeaveVersion();
            }
            else
            {
                if(!statusUpdating) {
                    if (!OmniSetting.isInDirectMode())
                        handleScanResults();
                    else
                        handleDirectModeScanResults();
                }
                else
                    handleStatusScanResults();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void handleScanResults() {
        // Only scans started by sendCommand while an operation is active are processed;
        // scanPending is cleared so a second broadcast for the same scan is ignored.
        if (!scanPending || !busy) return;

        scanPending = false;
        // Removing the temporary command networks before reading results keeps them from
        // accumulating in the supplicant.
        clearNetworkId();

        // No results
        List<ScanResult> results = wifiManager.getScanResults();
        if (hasNoScanResults(results)) return;

        try {
            OmniCfgReceiver localReceiver;
            boolean bFind = false;

            for (int i = results.size() - 1; i >= 0; i--) {
                ScanResult result = results.get(i);

                String wifiName = result.SSID;
                // Only SSIDs carrying the command prefix are device replies; every other network
                // is skipped.
                if (!wifiName.startsWith(CMD_START_STR))
                    continue;//不是设备

                if (OmniSetting.IS_TEST_DEVICE)
                    if (!wifiName.contains(OmniSetting.TEST_DEVICE))
                        continue;

                //Get OmniCfgReceiver for current scan object
                localReceiver = new OmniCfgReceiver(wifiName, result.BSSID);
                //Get current receiver in list by MAC
                OmniCfgReceiver receiver = null;
                // Looks up the existing entry by MAC; the first match wins.
                for (OmniCfgReceiver r : receiverList) {
                    if (r.getDeviceMac().equals(localReceiver.getDeviceMac())) {
                        receiver = r;
                        break;
                    }
                }

                // During a probe, only successful replies that echo the current global seqNum
                // count, so replies to earlier rounds are ignored.
                if (opState == OP_PROBE && localReceiver.isCmdSuccess()
                        && localReceiver.getSeqNum() == seqNum) {//只关注seqNum相同的设备
                    bFind = true;
                    // The reply's command selects the action: 0 reports a device, 1 its Wi-Fi
                    // status, 2 its nonce.
                    switch (localReceiver.getResponseCmd()) {
                        case 0: // Probe
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                localReceiver.setTimeStamp(result.timestamp);
                            }

                            localReceiver.checkIsConfiged();
                            // A device not in the list and not merged by mergeReceiver is new, so
                            // its vendor and product are initialised and it is appended.
                            if (receiver == null && !mergeReceiver(localReceiver, true)) {
                                localReceiver.initVendorAndProduct();
                                receiverList.add(localReceiver);
                                latestReceiver.resetCmdSuccess();
                                DebugMessage.getInstance().debug("Find new device by probe, " +
                                        "MAC = " + localReceiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                            }
                            break;

                        case 1: // Wifi status
                            if (receiver != null) {
                                if (localReceiver.getWifiStatus() == 0)
                                    applyDeviceStatus(receiver, localReceiver.getDetailWifiStatus());
                                receiver.setHaveWifiStatus(true);
                                // The BSSID bytes of the status reply are passed on so the stored
                                // receiver can record its config-timeout support.
                                receiver.checkIsSupportConfigTimeout(localReceiver.getArrayBssid());
                            }
                            break;

                        case 2: // Device nonce
                            // Caching the nonce here lets setNonce skip the nonce exchange later.
                            if (receiver != null)
                                receiver.setScanNonce(localReceiver.getDeviceNonce());
                            break;

                        default:
                            continue;
                    }
                } else if (receiverList.size() > itemIndex
                        && wifiName.substring(CMD_START_STR.length()).equals(targetMac)
                        && localReceiver.getSeqNum() == receiverList.get(itemIndex).getSeqNum()
                        && receiver != null
                        && localReceiver.getResponseCmd() == 0) {

                    // A scan entry with a timestamp not newer than the last one used is stale, so
                    // the search ends without a match.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        if (receiver.getTimeStamp() >= result.timestamp)
                            break;
                        else
                            receiver.setTimeStamp(result.timestamp);
                    bFind = true;
                    latestReceiver = localReceiver;
                    break;
                }
            }

            // A successful reply moves the sequence forward. During a probe the global seqNum is
            // rolled straight back (5 becomes 6, then 5 again), so the probe keeps one number, and
            // the probe is repeated until its period ends.
            if (bFind && latestReceiver.isCmdSuccess()) {
                advanceSeqNum();
                switch (opState) {
                    case OP_PROBE:
                        rollBackSeqNum();
                        notifyProbeUpdate();
                        retryProbe();
                        break;
                    // For other operations the selected receiver's seqNum has just advanced, so
                    // the next chunk or command is sent with the new number.
                    case OP_SET_NONCE:
                        onNonceReady();
                        break;
                    case OP_SET_WIFI_INFO:
                        sendNextWifiInfoChunk();
                        break;
                    case OP_APPLY_WIFI:
                        completeApplyWifiConfig();
                        break;
                    case OP_GET_STATUS:
                        completeGetStatus(latestReceiver.getWifiStatus());
                        break;
                    case OP_GET_ADDRESS:
                        completeGetAddress(latestReceiver.getAddress());
                        break;
                    case OP_SET_PASS:
                        sendNextPassChunk();
                        break;
                    case OP_AUTH_PASS:
                        completeAuthDevicePass();
                        break;
                    case OP_SET_CHANGE_PASS:
                        sendNextChangePassChunk();
                        break;
                    case OP_CHANGE_PASS:
                        completeChangeDevicePass();
                        break;
                }
            } else if (!bFind) {
                retryProbe();
            } else {
                DebugMessage.getInstance().debug("COMMAND ERROR!!!, BSSID = "
                        + latestReceiver.getWifiData(), DebugMessage.DEBUG_NORMAL);
                advanceSeqNum();
                busy = false;
                switch (opState) {
                    case OP_PROBE:
                        retryProbe();
                        break;
                    case OP_SET_NONCE:
                        // The nonce type records which flow the failed exchange belonged to.
                        if (nonceType == SET_NONCE_AUTH)
                            callback.onAuthDevicePassFailed(true);
                        else if (nonceType == SET_NONCE_CHANGE)
                            callback.onChangeDevicePassFailed();
                        else
                            callback.onApplyWifiConfigFailed();
                        break;
                    case OP_SET_WIFI_INFO:
                    case OP_APPLY_WIFI:
                        callback.onApplyWifiConfigFailed();
                        break;
                    case OP_GET_STATUS:
                        callback.onGetDeviceStatusFailed();
                        break;
                    case OP_GET_ADDRESS:
                        callback.onGetDeviceAddressFailed();
                        break;
                    case OP_SET_PASS:
                    case OP_AUTH_PASS:
                        callback.onAuthDevicePassFailed(false);
                        break;
                    case OP_SET_CHANGE_PASS:
                    case OP_CHANGE_PASS:
                        callback.onChangeDevicePassFailed();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns every scan result, without the prefix filter, into a receiver marked as configured,
     * connected and with status. The probe then ends with a success callback if any were added and
     * a failure callback otherwise.
     */
    private void handleDirectModeScanResults() {
        if (!scanPending || !busy) return;

        scanPending = false;
        clearNetworkId();

        // No results
        List<ScanResult> results = wifiManager.getScanResults();
        if (hasNoScanResults(results)) return;

        for (ScanResult result : wifiManager.getScanResults()) {
            OmniCfgReceiver localReceiver = new OmniCfgReceiver(result.SSID, result.BSSID);
            localReceiver.setDeviceApInfo(result.SSID, result.BSSID, result.capabilities);
            localReceiver.setHaveWifiStatus(true);
            localReceiver.setConfig(true);
            localReceiver.setConnect(true);
            receiverList.add(localReceiver);
        }

        busy = false;
        if (receiverList.size() != 0)
            callback.onGetProbeInfoSuccess(receiverList);
        else
            callback.onGetProbeInfoFailed();
    }

    /**
     * Remove the surrounding double quotes of a string
     */
    private String stripQuotes(String str) {
        if (str.startsWith("\"") && str.endsWith("\""))
            str = str.substring(1, str.length() - 1);
        return str;
    }

    /**
     * Reads status replies for all known devices from one scan, matching each by MAC and its own
     * seqNum. The finally block always switches the poll phase to ACTIVE, even when no results
     * arrived or an exception was thrown.
     */
    private void handleStatusScanResults() {
        if (!statusUpdating|| (!scanNeedsProcessing && !statusScanPending)) return;

        scanNeedsProcessing = false;

        clearNetworkId();

        // No results
        List<ScanResult> results = wifiManager.getScanResults();
        if (hasNoScanResults(results)) return;

        try {
            for (ScanResult result : results) {
                String wifiName = result.SSID;
                if (!wifiName.startsWith(CMD_START_STR))
                    continue;

                if (OmniSetting.IS_TEST_DEVICE)
                    if (!wifiName.contains(OmniSetting.TEST_DEVICE))
                        continue;

                OmniCfgReceiver localReceiver = new OmniCfgReceiver(wifiName, result.BSSID);

                int recIndex = -1;
                String mac = localReceiver.getDeviceMac();
                for (OmniCfgReceiver receiver : receiverList) {
                    if (receiver.getDeviceMac().equals(mac)) {
                        recIndex = receiverList.indexOf(receiver);
                        break;
                    }
                }
                // if receiverList contains this device
                if (recIndex != -1) {
                    OmniCfgReceiver receiver = receiverList.get(recIndex);

                    // A reply carrying another sequence number answers an older request and is
                    // ignored.
                    if (localReceiver.getSeqNum() != receiver.getSeqNum())
                        continue;

                    // A device that is not configured and has no status yet is only marked as
                    // having status; its seqNum is not advanced.
                    if (!receiver.isConfig() && !receiver.isHaveWifiStatus()) {
                        receiver.setHaveWifiStatus(true);
                        receiver.checkIsSupportConfigTimeout(localReceiver.getArrayBssid());
                        continue;
                    }

                    // A failed reply advances this device's seqNum, so the next status request
                    // goes out as a new round.
                    if (!localReceiver.isCmdSuccess()) {
                        receiver.plusSeqNum();
                        continue;
                    }

                    DebugMessage.getInstance().debug("Device = " + localReceiver.getSsidMac(), DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("BSSID of Status = " + localReceiver.getWifiData(), DebugMessage.DEBUG_NORMAL);
                    receiver.setHaveWifiStatus(true);
                    receiver.plusSeqNum();

                    // Status 0 for a device that is configured but not connected restores the
                    // configured and connected flags it had before apply, then applies the
                    // detailed status.
                    if (localReceiver.getWifiStatus() == 0
                            && receiver.isConfig() && !receiver.isConnect()) {
                        receiver.setConfig(receiver.isConnectBeforeApply());
                        receiver.setConnect(receiver.isConnectBeforeApply());
                        receiver.setPureStaMode(false);
                        applyDeviceStatus(receiver, localReceiver.getDetailWifiStatus());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            statusScanPending = false;
            updatePhase = PROBE_PHASE_ACTIVE;
        }
    }

    /**
     * Handle action after set Device Wifi status
     *
     * @param receiver Device info
     * @param status   Device Wifi status
     */
    private void applyDeviceStatus(OmniCfgReceiver receiver, int status) {
        switch (status) {
            case GET_STATUS_CONNECT_SUCCESS:
                DebugMessage.getInstance().debug(receiver.getDeviceMac() + " had connected to Wifi", DebugMessage.DEBUG_NORMAL);
                receiver.setConfig(true);
                receiver.setConnect(true);
                break;

            case GET_STATUS_AP_NOT_FOUND:
            case GET_STATUS_PASS_ERROR:
            case GET_STATUS_NO_IP_GOT:
            case GET_STATUS_IP_CONNECT_FAIL:
            case GET_STATUS_DEVICE_TIMEOUT:

                receiver.setStartGetStatusTime(-1);
                receiver.setHaveWifiStatus(false);
                if (receiver.isHaveApply()) {
                    receiver.setHaveApply(false);
                    callback.onShowApplyFailMessage(status, receiver.getDeviceMac()); // Show fail message
                    DebugMessage.getInstance().debug("Apply Failed, error code = " + status, DebugMessage.DEBUG_NORMAL);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Retry the last command, or start service discovery when probe period is over
     */
    private void retryProbe() {
        if (opState == OP_PROBE && System.currentTimeMillis() - probeStartTime > Constants.Threshold.PROBE_DEVICE_PERIOD) {
            startServiceDiscovery();
        }
        else {
            if (opState == OP_APPLY_WIFI && OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE) {
                retryCount++;
                if (retryCount > Constants.Threshold.APPLY_RETRY_COUNT) {
                    receiverList.get(itemIndex).setConfig(true);
                    targetDeviceMac = receiverList.get(itemIndex).getDeviceMac();
                    startServiceDiscovery();
                    return;
                }

            }

            // The command is re-sent verbatim, because lastCmdData already contains any appended
            // MAC and mode.
            skipDataAppend = true;
            sendCommand(lastCmdId, lastCmdData);
        }
    }

    /**
     * Advance sequence number, increase for probe, increase for specific receiver when config
     */
    private void advanceSeqNum() {
        if (opState == OP_PROBE) {
            seqNum++;
            if (seqNum > Constants.MAX_SEQ_NUM)
                seqNum = 1;
        } else if (itemIndex < receiverList.size())
            receiverList.get(itemIndex).plusSeqNum();
    }

    /**
     * Inverse of the probe branch of advanceSeqNum: 1 steps back to MAX_SEQ_NUM. It does nothing
     * outside a probe.
     */
    private void rollBackSeqNum()
    {
        if (opState == OP_PROBE)
        {
            seqNum--;
            if (seqNum == 0)
                seqNum = Constants.MAX_SEQ_NUM;
        }
    }

    public int getSeqNum()
    {
        return seqNum;
    }

    public void setSeqNum(int seqNum)
    {
        this.seqNum = seqNum;
    }

    /**
     * Merge receiver to cover the new info come out
     *
     * @param curReceiver Scanned/Broadcast receiver info
     * @return True if receiver for input MAC address is existed
     */
    private boolean mergeReceiver(OmniCfgReceiver curReceiver, boolean bFindByProbe) {
        return findAndMergeReceiver(curReceiver, bFindByProbe, false);
    }

    /**
     * Merges into the first receiver with the same MAC. During smart config an unknown device is
     * posted to the handler (what 2) to be added there, but the result is still false.
     */
    private boolean findAndMergeReceiver(OmniCfgReceiver curReceiver, boolean bFindByProbe, boolean bUdpBroadcast) {
        boolean bFind = false;

        for (OmniCfgReceiver rec : receiverList) {
            if (!rec.getDeviceMac().equals(curReceiver.getDeviceMac()))
                continue;

            bFind = true;
            if (bFindByProbe)
                updateProbeReceiver(curReceiver, rec);
            else
                // Update the exist receiver
                updateBroadcastReceiver(curReceiver, rec, bUdpBroadcast);

            break;
        }

        if (!bFind && opState == OP_SMART_CONFIG) {
            Message message = Message.obtain();
            message.obj = curReceiver;
            message.what = 2; // Update info by UDP broadcast
            bonjourHandler.sendMessage(message);
        }
        return bFind;
    }

    /**
     * Set when broadcast or mDNS data changed a receiver; advanceProbeStep publishes the list and
     * clears it.
     */
    private boolean probeInfoChanged = false;
    /**
     * Update receiver info which got by wifi probe from ScanResult
     *
     * @param newRec The receiver collected from ScanResult by probe
     * @param oldRec Exist receiver has the same MAC
     */
    private void updateProbeReceiver(OmniCfgReceiver newRec, OmniCfgReceiver oldRec) {
        if (!oldRec.isFindByProbe() || oldRec.isConfig() != newRec.isConfig()) {
            oldRec.parseProbeInfo(newRec);

            if (!newRec.isConfig()) {
                oldRec.setConfig(false);
                oldRec.setConnect(false);
                oldRec.setHaveWifiStatus(false);
            }
        }
    }

    /**
     * Update receiver info which got by UDP broadcast or bonjour
     *
     * @param newRec Broadcast info got via UDP broadcast or bonjour
     * @param oldRec Exist receiver has the same MAC
     */
    private void updateBroadcastReceiver(OmniCfgReceiver newRec, OmniCfgReceiver oldRec, boolean bUdpBroadcast) {
        if (oldRec.isFindByProbe() && !oldRec.isConfig())
            return;

        if (!bUdpBroadcast) {
            // Same version means no new info
            String oldVer = oldRec.getVersion();
            if (oldVer != null && oldVer.equals(newRec.getVersion()))
                return;
        }

        // bonjour or broadcast
        if (newRec.getServiceInfo() != null) {
            // mDNS receivers carry a ServiceInfo; UDP receivers carry JSON and a source address
            // instead.
            oldRec.parseServiceInfo(newRec.getServiceInfo());
        } else {//broadcast
            try {
                boolean bPreConfig = oldRec.isCurrentConfig();

                oldRec.parseBroadcastInfo(newRec.getJsonUdpData(), newRec.getUdpAddress());

                // A device that has just become configured on the current network is dropped from
                // connectedReceivers, so notifyProbeUpdate adds it again and reports its success.
                if (!bPreConfig && oldRec.isCurrentConfig())
                    connectedReceivers.remove(oldRec);
            } catch (JSONException e) {
                e.printStackTrace();
                DebugMessage.getInstance().debug("Oh shit, error: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            }
        }

        // The target device appeared again while applying wifi config
        if (targetDeviceMac != null && oldRec.getDeviceMac().equals(targetDeviceMac) && opState == OP_APPLY_WIFI)
            deviceReappeared = true;

        if (oldRec.isFindByProbe())
            oldRec.setPureStaMode(false);

        probeInfoChanged = true;
    }

    /**
     * Stop probing and finish the current operation
     */
    public void stopProbing(boolean bTimeOut)
    {
        busy = false;
        advanceSeqNum();

        if (OmniSetting.isInDirectMode()) {
            finishDirectModeProbe(bTimeOut);
        } else {
            if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
                finishOneKeyProbe(bTimeOut);
            } else {
                finishNormalProbe(bTimeOut);
            }
        }
    }

    private void finishDirectModeProbe(boolean bTimeOut) {
        directModeActive = false;
        if (bTimeOut) {
            callback.onConfigInDirectModeFailed("Configure Timeout !!");
        }
    }

    /**
     * Stops one-key configuration and switches to status polling. On timeout the first device's
     * step becomes the error code: -1 when none was found, 1 to 3 when it stopped mid-exchange, 21
     * when it finished but did not join Wi-Fi. For example, step 2 gives "Device unresponsive,
     * error code = 2".
     */
    private void finishOneKeyProbe(boolean bTimeOut) {
        opState = OP_NONE;
        startUpdateDeviceStatus();
        stopSmartConfig();

        if (bTimeOut) {
            int errorCode = -1;
            if (deviceStepList.size() > 0)
                errorCode = deviceStepList.get(0);

            String msg;
            switch (errorCode) {
                case -1:
                    msg = "No device found";
                    break;

                case 1:
                case 2:
                case 3:
                    msg = "Device unresponsive";
                    break;

                case OP_ONE_KEY_FINISH:
                    msg = "Device connect to Wi-Fi failed";
                    break;

                default:
                    msg = "Unknown error";
                    break;
            }

            msg += ", error code = " + errorCode;
            callback.onConfigAllDevicesFailed(msg);
        }
    }

    /**
     * A probe closes its discovery window and reports success if any device was found. A timeout
     * in any other operation marks the selected receiver as unresponsive, and probeKnownReceivers
     * then skips it.
     */
    private void finishNormalProbe(boolean bTimeOut) {
        if (opState == OP_PROBE) {
            advanceProbeStep();

            if (receiverList.size() > 0)
                finishProbeSuccess();
            else
                finishProbeFailure();
        } else if (bTimeOut) {
            // Probe timeout
            if (receiverList.get(itemIndex) != null)
                receiverList.get(itemIndex).setNoResponse(true);
        }
    }

    /**
     * Vid/pid filter set by probeDevice; when both are empty, every device is accepted.
     */
    private String targetVid = "";
    private String targetPid = "";
    private boolean bonjourFound = false;

    /**
     * Probe devices with the given vendor and product id
     */
    public boolean probeDevice(String vid, String pid, boolean bDirectMode) {
        if (busy) return false;
        busy = true;

        OmniSetting.setDirectModeStatus(bDirectMode);
        targetVid = vid;
        targetPid = pid;

        OmniSetting.IS_NEED_LEAVE_SNIFFER = false;
        opState = OP_PROBE;
        initJmDNS();
        setSeqNumForAllDevice();
        receiverList.clear();

        // This runs with opState already set to OP_PROBE, so its advanceSeqNum moves the global
        // seqNum one step past the value chosen above.
        stopUpdateDeviceStatus();

        probeStartTime = System.currentTimeMillis();
        sendCommand(0, vid + pid);
        return true;
    }

    // Connected devices in one-key configuration mode
    private ArrayList<OmniCfgReceiver> connectedReceivers = new ArrayList<OmniCfgReceiver>();
    /**
     * In one-key mode listeners get only connected devices; otherwise they get every discovered
     * device.
     */
    private void notifyProbeUpdate()
    {
        if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            if (opState != OP_SMART_CONFIG)
                collectConnectedAndFinish();
            else
                collectConnectedOnly();
            callback.onUpdateProbeInfo(connectedReceivers);
        } else {
            callback.onUpdateProbeInfo(receiverList);
        }
    }

    /**
     * Reports each newly connected device on the current network. When every device in a non-empty
     * list is connected, it sets OP_NONE and reports overall success once.
     */
    private void collectConnectedAndFinish() {
        boolean bSuccess = true;

        for (OmniCfgReceiver receiver : receiverList) {
            if (receiver.isConnect() && !connectedReceivers.contains(receiver)) {
                connectedReceivers.add(receiver);
                if (receiver.isCurrentConfig())
                    callback.onConfigDeviceSuccess(receiver); //如果不是当前网络的，不回调信息
            }

            if (!receiver.isConnect())
                bSuccess = false;
        }

        if (bSuccess && receiverList.size() != 0 && opState != OP_NONE) {
            opState = OP_NONE;
            callback.onConfigAllDevicesSuccess();
        }
    }

    /**
     * Same collection as collectConnectedAndFinish, but it never declares the whole run finished,
     * because smart config keeps looking for devices.
     */
    private void collectConnectedOnly() {
        for (OmniCfgReceiver receiver : receiverList) {
            if (receiver.isConnect() && !connectedReceivers.contains(receiver)) {
                connectedReceivers.add(receiver);

                if (receiver.isCurrentConfig()) {
                    callback.onConfigDeviceSuccess(receiver);
                }
            }
        }
    }

    private void finishProbeSuccess() {
        busy = false;
        // Every device starts the next operation with the sequence number the probe ended on.
        syncSeqNumToReceivers(); //probe完成后，设备的seqnum都要一致
        if (!OmniSetting.IS_NEED_LEAVE_SNIFFER)
        {
            callback.onGetProbeInfoSuccess(receiverList);
        }
    }

    private void finishProbeFailure() {
        busy = false;
        // Clearing the target means no stale MAC is appended to a later command.
        targetMac = "";

        if (!OmniSetting.IS_NEED_LEAVE_SNIFFER) {
            callback.onGetProbeInfoFailed();
        }
    }

    /**
     * Exchange nonce with the device.
     *
     * @param nonceType Three type of Nonce : SET_NONCE_AUTH SET_NONCE_CHANGE SET_NONCE_APPLY_WIFI
     */
    public boolean setNonce(int nonceType) {
        if (busy) return false;
        busy = true;

        KeyExchange.getInstance().resetRandnum();
        this.nonceType = nonceType;
        opState = OP_SET_NONCE;
        stopUpdateDeviceStatus();

        if (receiverList.get(itemIndex).getScanNonce() == 0)
            sendCommand(3, KeyExchange.getInstance().createNonce());
        else
            onNonceReady();

        return true;
    }
    private byte[] sessionKey;

    /**
     * Releases busy and, when encryption is on, derives sessionKey from the device nonce. The
     * scan-cached nonce is preferred, and the reply in latestReceiver is used when none was
     * cached.
     */
    private void onNonceReady() {
        busy = false;

        if (OmniSetting.isDataEncrypt()) {
            int deviceNonce = receiverList.get(itemIndex).getScanNonce();
            if (deviceNonce == 0)
                deviceNonce = latestReceiver.getDeviceNonce();

            DebugMessage.getInstance().debug("Device Nonce = " + String.format("%x", deviceNonce), DebugMessage.DEBUG_NORMAL);
            sessionKey = KeyExchange.getInstance().generateKey(deviceNonce);
        }

        callback.onSetNonceSuccess(nonceType, latestReceiver.isNeedAuthPass());
    }

    /**
     * Chunk state shared by setDevicePass and setChangePass; at most one of them runs at a time
     * because both require busy to be clear.
     */
    private int chunkCount = 0;
    private int chunkIndex = 0;
    private String chunkPayload;

    /**
     * Set Device Pass
     *
     * @param pass Device Pass
     */
    public void setDevicePass(String pass) {
        if (busy) return;
        busy = true;

        opState = OP_SET_PASS;
        chunkIndex = 0;

        chunkPayload = String.format("%02x", pass.length()) + pass;
        chunkPayload = OmniCrypt.getInstance().getCipherText(chunkPayload.getBytes(), sessionKey);
        chunkCount = chunkPayload.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if (chunkPayload.length() % Constants.Threshold.CMD_DATA_LENGTH != 0)
            chunkCount++;

        String subData = chunkCount == 1 ? chunkPayload :
                chunkPayload.substring(0, Constants.Threshold.CMD_DATA_LENGTH);

        sendCommand(6, subData);
    }

    /**
     * Runs after each acknowledged chunk. Continuing the 40-character example, index 1 sends
     * characters 16 to 31, and index 2 sends characters 32 to the end because 3 × 16 = 48 exceeds
     * 40. When the count reaches 0 the operation succeeds.
     */
    private void sendNextPassChunk() {
        chunkCount--;
        chunkIndex++;

        if (chunkCount != 0) {
            String subData = (chunkIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > chunkPayload.length() ?
                    chunkPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH) :
                    chunkPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH, Constants.Threshold.CMD_DATA_LENGTH * (chunkIndex + 1));
            sendCommand(6, subData);
        } else {
            busy = false;
            callback.onSetDevicePassSuccess();
        }
    }

    /**
     * Authentication of device pass.
     */
    public void authDevicePass() {
        // Command 23 carries no data of its own; sendCommand appends targetMac because opState is
        // OP_AUTH_PASS.
        if (busy) return;
        busy = true;

        opState = OP_AUTH_PASS;
        sendCommand(23, "");
    }

    /**
     * busy is cleared before the callback, so the callback may start the next operation.
     */
    private void completeAuthDevicePass() {
        busy = false;
        callback.onAuthDevicePassSuccess();
    }

    /**
     * Set Change Pass Info.
     *
     * @param pass Set new device pass.
     */
    public void setChangePass(String pass) {
        if (busy) return;
        busy = true;

        opState = OP_SET_CHANGE_PASS;
        chunkIndex = 0;

        chunkPayload = String.format("%02x", pass.length()) + pass;
        chunkPayload = OmniCrypt.getInstance().getCipherText(chunkPayload.getBytes(), sessionKey);
        chunkCount = chunkPayload.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if ((chunkPayload.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0)
            chunkCount++;

        String subData = chunkCount == 1 ? chunkPayload :
                chunkPayload.substring(0, Constants.Threshold.CMD_DATA_LENGTH);

        sendCommand(6, subData);
    }

    private void sendNextChangePassChunk() {
        chunkCount--;
        chunkIndex++;

        if (chunkCount != 0) {
            String subData = (chunkIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > chunkPayload.length() ?
                    chunkPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH) :
                    chunkPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH, Constants.Threshold.CMD_DATA_LENGTH * (chunkIndex + 1));

            sendCommand(6, subData);
        } else {
            busy = false;
            callback.onSetChangePassSuccess();
        }
    }

    /**
     * Change Device Pass
     */
    public void changeDevicePass() {
        if (busy) return;
        busy = true;

        opState = OP_CHANGE_PASS;
        sendCommand(24, "");
    }

    private void completeChangeDevicePass() {
        busy = false;
        callback.onChangeDevicePassSuccess();
    }

    private int wifiInfoChunkCount = 0;
    private int wifiInfoChunkIndex = 0;
    private String wifiInfoData;
    private static final int PART_HEADER = 0;
    private static final int PART_SSID = 1;
    private static final int PART_PASS = 2;

    /**
     * Set Wifi Info of target device
     *
     * @param ssid     SSID of target AP
     * @param password Password of target AP
     */
    public void setWifiInfo(String ssid, String password) {
        if (busy) return;
        busy = true;

        opState = OP_SET_WIFI_INFO;
        wifiInfoChunkIndex = 0;

        String sendData = String.format("%02x", ssid.getBytes().length) +
                String.format("%02x", password.getBytes().length);

        wifiInfoData = sendData + ssid + password;
        if (OmniSetting.isDataEncrypt() && sessionKey != null)
            wifiInfoData = OmniCrypt.getInstance().getCipherText(wifiInfoData.getBytes(), sessionKey);

        wifiInfoChunkCount = wifiInfoData.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if ((wifiInfoData.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0)
            wifiInfoChunkCount++;

        String subData = wifiInfoChunkCount == 1 ? wifiInfoData :
                wifiInfoData.substring(0, Constants.Threshold.CMD_DATA_LENGTH);

        sendCommand(1, subData);
    }

    /**
     * Same slicing as sendNextPassChunk, applied to wifiInfoData; the final acknowledgement clears
     * busy and reports success.
     */
    private void sendNextWifiInfoChunk() {
        wifiInfoChunkCount--;
        wifiInfoChunkIndex++;

        if (wifiInfoChunkCount != 0) {
            String subData = (wifiInfoChunkIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > wifiInfoData.length() ?
                    wifiInfoData.substring(wifiInfoChunkIndex * Constants.Threshold.CMD_DATA_LENGTH) :
                    wifiInfoData.substring(wifiInfoChunkIndex * Constants.Threshold.CMD_DATA_LENGTH, Constants.Threshold.CMD_DATA_LENGTH * (wifiInfoChunkIndex + 1));

            sendCommand(1, subData);
        } else {
            busy = false;
            callback.onSetWifiInfoSuccess();
        }
    }

    /**
     * Apply Set info to target device
     */
    public void applyWifiConfig() {
        if (busy) return;
        busy = true;
        retryCount = NO_RETRIES;
        opState = OP_APPLY_WIFI;

        if (OmniSetting.isDataEncrypt()) {
            sendCommand(20, "");
        }else{
            sendCommand(4, "");
        }
    }

    /**
     * Clears JmDNS's cached service info and releases busy before reporting success.
     */
    private void completeApplyWifiConfig() {
        busy = false;
        if (jmDns != null)
            jmDns.clearAllInfo();
        callback.onApplyWifiConfigSuccess();
    }

    /**
     * Request the status of all known devices while updating status
     */
    private void requestDeviceStatus() {
        if (opState == OP_GET_STATUS)
            probeKnownReceivers();
    }

    /**
     * Maps reply codes 0, 1, 2 and 4 to text; any other code yields null.
     */
    private void completeGetStatus(int status) {
        busy = false;
        callback.onGetDeviceStatusSuccess(statusTextMap.get(status));
    }

    /**
     * Returns false if busy; otherwise it pauses status polling and sends command 5 with targetMac
     * appended.
     */
    public boolean getDeviceStatus() {
        if (busy) return false;
        busy = true;

        opState = OP_GET_STATUS;
        stopUpdateDeviceStatus();
        sendCommand(5, "");
        return true;
    }

    /**
     * Returns false if busy; otherwise it sends command 2, and the matching reply's address goes
     * to completeGetAddress.
     */
    public boolean getDeviceAddress() {
        if (busy) return false;
        busy = true;

        opState = OP_GET_ADDRESS;
        stopUpdateDeviceStatus();
        sendCommand(2, "");
        return true;
    }

    private void completeGetAddress(String address) {
        busy = false;
        callback.onGetDeviceAddressSuccess(address);
    }

    /**
     * Probe known receivers, use for update operation
     */
    private void probeKnownReceivers() {
        clearNetworkId();
        long curTime = System.currentTimeMillis();
        ArrayList<Integer> listNetId = new ArrayList<>();

        for (int i = 0; i < receiverList.size(); i++) {
            OmniCfgReceiver receiver = receiverList.get(i);
            StringBuilder networkSSID;

            if ((receiver.isConfig() && !receiver.isConnect())//已配置但没连接
                    || !receiver.isHaveWifiStatus()) {
                if (!receiver.isNoResponse())
                {
                    networkSSID = new StringBuilder(CMD_START_STR);

                    // Device timeout if no status response comes back in time
                    if (receiver.getStartGetStatusTime() == -1)
                        receiver.setStartGetStatusTime(curTime);

                    long time = curTime - receiver.getStartGetStatusTime();
                    if (time > Constants.Threshold.WAIT_DEVICE_RESPONSE) {
                        DebugMessage.getInstance().debug("The device doesn't respond within the time(Threshold.WAIT_DEVICE_RESPONSE), MAC = "
                                + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                        receiver.setNoResponse(true);
                        continue;
                    }

                    // seqNum * 4 + cmd_id
                    networkSSID.append(String.format("%02x", receiver.getSeqNum() * 4));
                    networkSSID.append(String.format("%02x", 5)); // cmd_id
                    String data = receiver.getSsidMac();
                    networkSSID.append(String.format("%02x", data.length()));
                    networkSSID.append(data);
                    DebugMessage.getInstance().debug("Probe SSID = " + networkSSID.toString(), DebugMessage.DEBUG_NORMAL);
                    WifiConfiguration conf = new WifiConfiguration();
                    conf.SSID = "\"" + networkSSID.toString() + "\"";
                    conf.hiddenSSID = true;
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    WifiConfiguration tempConfig = findConfiguredNetwork(networkSSID.toString());

                    // An identical SSID already saved is removed first, so addNetwork creates one
                    // fresh entry.
                    if (tempConfig != null)
                        wifiManager.removeNetwork(tempConfig.networkId);

                    int netId = wifiManager.addNetwork(conf); // Add it to the supplicant
                    if (netId == -1) continue;

                    wifiManager.enableNetwork(netId, false); // Connect to it
                    listNetId.add(netId);
                }
            }
        }

        // The scan starts only if some network was added and the operation is still status
        // polling. Otherwise the phase moves straight to ACTIVE, so the polling thread does not
        // wait for a scan that never started.
        if (listNetId.size() != 0 && opState == OP_GET_STATUS) {
            scanNeedsProcessing = true;
            wifiManager.startScan();
        } else {
            scanNeedsProcessing = false;
            statusScanPending = false;
            updatePhase = PROBE_PHASE_ACTIVE;
        }
    }

    /**
     * Remove all OmniConfig probe networks from the configured networks
     */
    public void clearNetworkId() {
        DebugMessage.getInstance().debug("clearNetworkId()", DebugMessage.DEBUG_NORMAL);

        List<WifiConfiguration> listConfig = wifiManager.getConfiguredNetworks();
        String scanSsid;
        if(listConfig != null)
            for (WifiConfiguration config : listConfig) {
                scanSsid = config.SSID.replace("\"", "");

                if (scanSsid.startsWith(CMD_START_STR))
                    wifiManager.removeNetwork(config.networkId);
            }

        DebugMessage.getInstance().debug("clearNetworkId() finished", DebugMessage.DEBUG_NORMAL);
    }

    /**
     * Saved SSIDs carry surrounding quotes, so the argument is quoted before comparing; null is
     * returned when no match exists or the list is unavailable.
     */
    private WifiConfiguration findConfiguredNetwork(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null) return null;
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Reply from the most recent matched non-probe command; the completion steps read the nonce,
     * status, address and auth flag from it.
     */
    private OmniCfgReceiver latestReceiver;
    private ArrayList<OmniCfgReceiver> receiverList = new ArrayList<>();

    /**
     * Get gateway address from Wifi Manager
     *
     * @return gateway
     */
    private String getGatewayAddress() {
        String sRet = "";

        try {
            int ip = wifiManager.getDhcpInfo().gateway;

            byte[] byteaddr = new byte[]{(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff),
                    (byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff)};
            sRet = InetAddress.getByAddress(byteaddr).getHostAddress();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }

        return sRet;
    }

    /**
     * Encodes a command as an SSID: the prefix, then seqNum × 4, the command id and the data
     * length, each as two hex digits, then the data. For example, a probe with seqNum 3, id 0 and
     * data "ab" becomes "OMNI0c0002ab". It adds that as a hidden open network and starts a scan to
     * collect the reply.
     */
    private void sendCommand(int cmdId, String data) {
        if (data == null) return;

        clearNetworkId();
        StringBuilder networkSSID = new StringBuilder(CMD_START_STR);

        // seqNum * 4 + cmd_id
        if (opState == OP_PROBE)
            networkSSID.append(String.format("%02x", seqNum * 4));
        else
            networkSSID.append(String.format("%02x", receiverList.get(itemIndex).getSeqNum() * 4));

        networkSSID.append(String.format("%02x", cmdId)); // cmd_id

        // Operations aimed at one device append its MAC, and apply also appends the device mode. A
        // retry sets skipDataAppend because lastCmdData already holds both.
        if ((opState == OP_SET_NONCE
                || opState == OP_GET_STATUS
                || opState == OP_GET_ADDRESS
                || opState == OP_APPLY_WIFI
                || opState == OP_AUTH_PASS
                || opState == OP_CHANGE_PASS)
                && !skipDataAppend)
            data += targetMac;

        if (opState == OP_APPLY_WIFI && !skipDataAppend)
            data += String.format("%02x", OmniSetting.getDeviceMode());

        // The flag covers only this one send; the next fresh command appends again.
        skipDataAppend = false;
        networkSSID.append(String.format("%02x", data.length()));
        networkSSID.append(data);
        // Saved for every retry path, which re-sends these values verbatim.
        lastCmdId = cmdId;
        lastCmdData = data;
        DebugMessage.getInstance().debug("Probe SSID = " + networkSSID.toString(), DebugMessage.DEBUG_NORMAL);
        try {
            WifiConfiguration conf = new WifiConfiguration();
            // Starting from empty bitsets leaves KeyMgmt.NONE as the only security setting, so the
            // network is open.
            conf.allowedAuthAlgorithms.clear();
            conf.allowedGroupCiphers.clear();
            conf.allowedKeyManagement.clear();
            conf.allowedPairwiseCiphers.clear();
            conf.allowedProtocols.clear();

            conf.SSID = "\"" + networkSSID.toString() + "\"";
            conf.hiddenSSID = true;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            WifiConfiguration tempConfig = findConfiguredNetwork(networkSSID.toString());

            if (tempConfig != null)
                wifiManager.removeNetwork(tempConfig.networkId);

            int netId = wifiManager.addNetwork(conf); // Add it to the supplicant

            // If the supplicant rejects the network, the sequence advances and the command is
            // retried.
            if (netId == -1) {
                advanceSeqNum();
                retryProbe();
                return;
            }

            // Set before startScan, so the scan broadcast is accepted by the handlers that require
            // it.
            scanPending = true;
            wifiManager.enableNetwork(netId, false); // Connect to it
            wifiManager.startScan();
            scanStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Thread pollThread;

    /**
     * Thread to keep on getting device status
     */
    public void startThread() {
        threadRunning = true;
        pollThread = new Thread(this);
        pollThread.start();
    }

    /**
     * interrupt wakes the two-second sleep; the exception is caught and the loop ends because
     * threadRunning is now false.
     */
    public void stopThread() {
        threadRunning = false;
        stopUpdateDeviceStatus();
        if (pollThread != null) {
            pollThread.interrupt();
        }
    }

    /**
     * Start update receivers status, called after probe completely
     */
    public void startUpdateDeviceStatus() {
        DebugMessage.getInstance().debug("Is One-Key Configuration Mode = "
                + OmniSetting.IS_NEED_LEAVE_SNIFFER + "\nCall startUpdateDeviceStatus()", DebugMessage.DEBUG_NORMAL);

        if (!OmniSetting.IS_NEED_LEAVE_SNIFFER)
            opState = OP_GET_STATUS;

        statusUpdating = true;
        scanNeedsProcessing = false;
        scanPending = false;

        bonjourHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stop update devices status
     */
    public void stopUpdateDeviceStatus() {
        DebugMessage.getInstance().debug("Call stopUpdateDeviceStatus()", DebugMessage.DEBUG_NORMAL);

        advanceProbeStep();
        advanceSeqNum();

        statusUpdating = false;
        scanNeedsProcessing = false;
        scanPending = false;
    }

    /**
     * After probe, sync the seqNum in all receivers, the seqNum is got from probe phase .
     */
    private void syncSeqNumToReceivers()
    {
        for (int i = 0, iEnd = receiverList.size(); i < iEnd; i++)// Sync seqNum for all item
        {
            OmniCfgReceiver receiver = receiverList.get(i);
            receiver.setSeqNum(seqNum);
        }
    }

    /**
     * Pick a probe sequence number not used by any known device,
     * starting from the biggest one in the list.
     */
    public void setSeqNumForAllDevice() {
        if (receiverList.size() == 0) //No need set seqNum at all.
            return;

        int maxNum = 1;
        ArrayList<Integer> listSeq = new ArrayList<>();
        for (OmniCfgReceiver receiver : receiverList) {
            if (receiver.getSeqNum() > maxNum)
                maxNum = receiver.getSeqNum();

            listSeq.add(receiver.getSeqNum());
        }

        seqNum = maxNum;
        while (listSeq.contains(seqNum)) {
            seqNum++;
            if (seqNum > Constants.MAX_SEQ_NUM)
                seqNum = 1;

            if (seqNum == maxNum) {
                seqNum = 1;
                break;
            }
        }
    }

    /**
     * run a thread for keeping updating devices info
     */
    @Override
    public void run() {
        while (threadRunning) {
            try {
                Thread.sleep(2000L);

                if (statusUpdating && !OmniSetting.isInDirectMode()) {
                    if (OmniSetting.IS_NEED_LEAVE_SNIFFER) {
                        DebugMessage.getInstance().debug("Send service discovery message", DebugMessage.DEBUG_NORMAL);

                        Message message = Message.obtain();
                        message.what = 1; // Start service discovery
                        bonjourHandler.sendMessage(message);
                        continue;
                    }

                    if (updatePhase == PROBE_PHASE_IDLE) {
                        statusScanPending = true;

                        requestDeviceStatus();
                    }

                    if (updatePhase == PROBE_PHASE_ACTIVE) {
                        Message message = Message.obtain();
                        message.what = 1; // Start service discovery
                        bonjourHandler.sendMessage(message);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Status text of Wifi module
    private static final HashMap<Integer, String> statusTextMap = new HashMap<>();
    private CountDownTimer bonjourSearchTimer;

    static {
        statusTextMap.put(0, "COMPLETED");
        statusTextMap.put(1, "SCANNING");
        statusTextMap.put(2, "DISCONNECTED");
        statusTextMap.put(4, "UNKNOWN");
    }


    // OmniConfig one-key setting part
    private ArrayList<Integer> deviceStepList = new ArrayList<>();
    /**
     * These lists run parallel to receiverList, one entry per device, and removeDeviceAt keeps
     * them aligned. A step is 1 for nonce, 2 for Wi-Fi info, 3 for apply, or OP_ONE_KEY_FINISH
     * when done.
     */
    private ArrayList<byte[]> deviceKeyList = new ArrayList<>();
    private ArrayList<Integer> deviceChunkCountList = new ArrayList<>();
    private ArrayList<Integer> deviceChunkIndexList = new ArrayList<>();
    private ArrayList<String> deviceDataList = new ArrayList<>();
    // the configed SSID in Gate
    private String configSsid = "";

    // the configed PASS in Gate
    private String configPass = "";
    private String gatewayAddress;

    /**
     * One-key opState values, kept apart from the single-device values 0 to 9.
     */
    private static final int OP_ONE_KEY_CONFIG_ALL = 20;
    private static final int OP_ONE_KEY_FINISH = 21;
    private static final int OP_SMART_CONFIG = 22;

    // Command types of the direct mode CGI
    private static final int CGI_CMD_APPLY = 0;
    /**
     * Select the request body built by sendCgiCommand and the branch taken in handleCgiResponse.
     */
    private static final int CGI_CMD_STATE = 1;
    private static final int CGI_CMD_ZERO_COUNTER = 2;
    private static final String PHASE_NAME = "VENDOR";

    /**
     * Starts one-key configuration and always returns true. The standard solution probes with
     * command 81, and onScanResultLeaveVersion handles its results; the hybrid solution runs smart
     * config. Sequence numbers are chosen before the old list is cleared.
     */
    public boolean oneKeyConfiguration(String applySsid, String applyPass) {
        OmniSetting.setDirectModeStatus(false); //关闭直连模式

        configSsid = applySsid;
        configPass = applyPass;
        OmniSetting.IS_NEED_LEAVE_SNIFFER = true;
        //clear old device info list
        setSeqNumForAllDevice();
        receiverList.clear();
        connectedReceivers.clear();
        deviceStepList.clear();
        stopUpdateDeviceStatus();
        probeStartTime = System.currentTimeMillis();

        switch (OmniSetting.getSelectedSolution()) {
            case OmniSetting.STANDARD_SOLUTION: // Probe by sniffer
                opState = OP_PROBE;
                sendCommand(81, "");
                break;

            case OmniSetting.HYBRID_SOLUTION: { // Smart config
                startSmartConfig();
                break;
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Repeats the discovery command until SEARCH_LEAVE_SNIFFER_DEVICE_TIME has passed. It then
     * drops devices already configured or connected. With none left, it restarts the timer and
     * tries again at once; otherwise it advances and syncs the sequence and starts configuring
     * every remaining device.
     */
    private void retryOneKeyDiscovery() {
        if (System.currentTimeMillis() - probeStartTime < Constants.Threshold.SEARCH_LEAVE_SNIFFER_DEVICE_TIME) {
            DebugMessage.getInstance().debug("Finding device in one-key config mode,..", DebugMessage.DEBUG_NORMAL);
            skipDataAppend = true;
            sendCommand(lastCmdId, lastCmdData);
        } else {
            for (int i = receiverList.size() - 1; i >= 0; i--) {
                OmniCfgReceiver receiver = receiverList.get(i);
                if (receiver.isConfig() || receiver.isConnect())
                    receiverList.remove(i);
            }

            if (receiverList.size() == 0) {
                probeStartTime = System.currentTimeMillis();
                retryOneKeyDiscovery();
            } else {
                advanceSeqNum();
                syncSeqNumToReceivers();
                opState = OP_ONE_KEY_CONFIG_ALL;
                startConfigAllDevices();
            }
        }
    }

    /**
     * Gives each device step 1, a four-byte placeholder key, and a chunk count of -1, which tells
     * buildWifiInfoCommand to build its data on first use. It then sends all commands.
     */
    private void startConfigAllDevices() {
        DebugMessage.getInstance().debug("start config all devices, device num = "
                + receiverList.size(), DebugMessage.DEBUG_NORMAL);

        if (receiverList.size() == 0)
            return;

        deviceKeyList.clear();
        deviceChunkCountList.clear();
        deviceChunkIndexList.clear();
        deviceDataList.clear();

        for (int i = 0; i < receiverList.size(); i++) {
            deviceStepList.add(1);
            deviceKeyList.add(new byte[4]);
            deviceChunkCountList.add(-1);
            deviceChunkIndexList.add(-1);
            deviceDataList.add("");
        }

        KeyExchange.getInstance().resetRandnum();
        retryCount = NO_RETRIES;
        sendAllDeviceCommands();
    }

    /**
     * Command 3 whose data is a fresh local nonce, the device's SSID MAC, and its one-based list
     * position as two hex digits (index 0 gives "01").
     */
    private String buildNonceCommand(int index) {
        StringBuilder cmd = new StringBuilder(CMD_START_STR);

        cmd.append(String.format("%02x", receiverList.get(index).getSeqNum() * 4));
        cmd.append(String.format("%02x", 3));
        String data = KeyExchange.getInstance().createNonce()
                + receiverList.get(index).getSsidMac()
                + String.format("%02x", index + 1);
        cmd.append(String.format("%02x", data.length()));
        cmd.append(data);

        return cmd.toString();
    }

    /**
     * On first use, builds and encrypts the Wi-Fi data with this device's own key and stores its
     * chunks. Each call then sends the chunk at the current index plus the two-hex-digit position.
     * At a count of 0 only the prefix, seq and id are returned.
     */
    private String buildWifiInfoCommand(int index) {
        StringBuilder cmd = new StringBuilder(CMD_START_STR);

        cmd.append(String.format("%02x", receiverList.get(index).getSeqNum() * 4));
        cmd.append(String.format("%02x", 1));

        if (deviceChunkCountList.get(index) == -1) {
            // = Set wifi info =
            String sendData = String.format("%02x", configSsid.getBytes().length) +
                    String.format("%02x", configPass.getBytes().length);

            String wifiInfoData = sendData + configSsid + configPass;
            byte[] key = deviceKeyList.get(index);

            if (OmniSetting.isDataEncrypt() && key != null)
                wifiInfoData = OmniCrypt.getInstance().getCipherText(wifiInfoData.getBytes(), key);

            int wifiInfoCount = wifiInfoData.length() / Constants.Threshold.CMD_DATA_LENGTH;
            if ((wifiInfoData.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0)
                wifiInfoCount++;

            deviceChunkIndexList.set(index, 0);
            deviceChunkCountList.set(index, wifiInfoCount);
            deviceDataList.set(index, wifiInfoData);
        }

        if (deviceChunkCountList.get(index) != 0) {
            String infoData = deviceDataList.get(index);
            int infoIndex = deviceChunkIndexList.get(index);
            String subData = (infoIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > infoData.length() ?
                    infoData.substring(infoIndex * Constants.Threshold.CMD_DATA_LENGTH) :
                    infoData.substring(infoIndex * Constants.Threshold.CMD_DATA_LENGTH, Constants.Threshold.CMD_DATA_LENGTH * (infoIndex + 1));

            subData += String.format("%02x", index + 1);
            cmd.append(String.format("%02x", subData.length()));
            cmd.append(subData);
        }

        return cmd.toString();
    }

    /**
     * Command 20 carrying the device's SSID MAC and the device mode as two hex digits.
     */
    private String buildDeviceModeCommand(int index) {
        StringBuilder cmd = new StringBuilder(CMD_START_STR);

        // seqNum * 4 + cmd_id
        cmd.append(String.format("%02x", receiverList.get(index).getSeqNum() * 4));
        cmd.append(String.format("%02x", 20));
        String data = receiverList.get(index).getSsidMac();
        data += String.format("%02x", OmniSetting.getDeviceMode());
        cmd.append(String.format("%02x", data.length()));
        cmd.append(data);
        return cmd.toString();
    }

    /**
     * Adds one command network for every device still in steps 1 to 3 and starts a single scan for
     * all replies. Finished devices are skipped.
     */
    private void sendAllDeviceCommands() {
        clearNetworkId();

        String networkSSID;
        ArrayList<Integer> listNetId = new ArrayList<>();

        for (int index = 0; index < deviceStepList.size(); index++) {
            switch (deviceStepList.get(index)) {
                case 1: // Key exchange
                    networkSSID = buildNonceCommand(index);
                    break;

                case 2: // Send wifi info
                    networkSSID = buildWifiInfoCommand(index);
                    break;

                case 3: // Apply
                    networkSSID = buildDeviceModeCommand(index);
                    break;

                default:
                    continue;
            }

            DebugMessage.getInstance().debug("Probe SSID = " + networkSSID, DebugMessage.DEBUG_NORMAL);
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + networkSSID + "\"";
            conf.hiddenSSID = true;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int netId = wifiManager.addNetwork(conf); // Add it to the supplicant
            if (netId == -1) continue;

            wifiManager.enableNetwork(netId, false); // Connect to it
            listNetId.add(netId);
        }

        if (listNetId.size() != 0) {
            scanPending = true;

            wifiManager.startScan();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void onScanResultLeaveVersion() {
        DebugMessage.getInstance().debug("onReceiveScanInfoLeaveVersion()", DebugMessage.DEBUG_NORMAL);
        if (!scanPending) return;

        scanPending = false;
        clearNetworkId();
        // No results
        List<ScanResult> results = wifiManager.getScanResults();
        if (hasNoScanResults(results)) return;

        try {
            for (int i = results.size() - 1; i >= 0; i--) {
                ScanResult result = results.get(i);
                String wifiName = result.SSID;

                if (!wifiName.startsWith(CMD_START_STR))
                    continue;

                if (OmniSetting.IS_TEST_DEVICE)
                    if (!wifiName.contains(OmniSetting.TEST_DEVICE))
                        continue;

                OmniCfgReceiver localReceiver = new OmniCfgReceiver(wifiName, result.BSSID);
                OmniCfgReceiver receiver = null;
                // Local index of the matched device in receiverList; this shadows the field of the
                // same name.
                int itemIndex = -1;
                for (OmniCfgReceiver rec : receiverList) {
                    if (rec.getDeviceMac().equals(localReceiver.getDeviceMac())) {
                        receiver = rec;
                        itemIndex = receiverList.indexOf(rec);
                        break;
                    }
                }

                if (opState == OP_PROBE) {
                    if (!localReceiver.isCmdSuccess()) {
                        // A failed reply from a device at the apply step removes the device; any
                        // other failure advances the probe sequence.
                        if (itemIndex < 0 || itemIndex >= deviceStepList.size() || deviceStepList.get(itemIndex) != 3) {
                            advanceSeqNum();
                            continue;
                        } else {
                            removeDeviceAt(itemIndex);
                            continue;
                        }
                    }

                    if (localReceiver.getSeqNum() != seqNum)
                        continue;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        localReceiver.setTimeStamp(result.timestamp);
                    }

                    localReceiver.checkIsConfiged();

                    // Same new-device rule as the normal probe, without posting an update.
                    if (receiver == null && !mergeReceiver(localReceiver, true)) {
                        localReceiver.initVendorAndProduct();
                        receiverList.add(localReceiver);
                    }

                } else if (receiver != null && localReceiver.getSeqNum() == receiver.getSeqNum()){
                    // Entries no newer than the last used timestamp are stale and skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (receiver.getTimeStamp() >= result.timestamp)
                            continue;
                        else
                            receiver.setTimeStamp(result.timestamp);
                    }

                    if (!localReceiver.isCmdSuccess()) {
                        receiver.plusSeqNum();
                        continue;
                    }

                    DebugMessage.getInstance().debug("Device = " + localReceiver.getSsidMac(), DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("BSSID of Status = " + localReceiver.getWifiData(), DebugMessage.DEBUG_NORMAL);
                    receiver.setHaveWifiStatus(true);
                    receiver.plusSeqNum();

                    // Step 1 stores the key derived from the device nonce, step 2 counts down
                    // acknowledged chunks, and step 3 marks the device finished.
                    switch (deviceStepList.get(itemIndex)) {
                        case 1: {
                            int deviceNonce = localReceiver.getDeviceNonce();
                            DebugMessage.getInstance().debug("Device Nonce = " +
                                    String.format("%x", deviceNonce), DebugMessage.DEBUG_NORMAL);
                            byte[] key = KeyExchange.getInstance().generateKey(deviceNonce);
                            deviceKeyList.set(itemIndex, key);
                            deviceStepList.set(itemIndex, 2);
                        }
                        break;

                        case 2: {
                            int count = deviceChunkCountList.get(itemIndex);
                            count--;
                            deviceChunkCountList.set(itemIndex, count);

                            // After the last chunk, the device is flagged as applied and
                            // configured but not connected, its status timer restarts, and it
                            // moves to the apply step.
                            if (count == 0) {
                                receiver.setHaveWifiStatus(true);
                                receiver.setHaveApply(true);
                                receiver.setIsConnectBeforeApply();
                                receiver.setConfig(true);
                                receiver.setConnect(false);
                                receiver.setStartGetStatusTime(-1);
                                receiver.stopTimer();

                                if (OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE) {
                                    receiver.setFindByProbe(false);
                                    receiver.setPureStaMode(true);
                                }

                                deviceStepList.set(itemIndex, 3);
                            } else {
                                int infoIndex = deviceChunkIndexList.get(itemIndex);
                                infoIndex++;
                                deviceChunkIndexList.set(itemIndex, infoIndex);
                            }
                        }
                        break;

                        case 3: {
                            deviceStepList.set(itemIndex, OP_ONE_KEY_FINISH);
                        }
                        break;

                        default:
                            break;
                    }
                }
            }

            // While any device is unfinished, all commands are re-sent, up to APPLY_RETRY_COUNT
            // rounds, then discovery takes over. When all are finished, status polling starts,
            // unless the run was already set to OP_NONE.
            if (opState != OP_PROBE) {
                boolean bContinue = false;
                for (int status : deviceStepList) {
                    if (status != OP_ONE_KEY_FINISH) {
                        bContinue = true;
                        break;
                    }
                }

                if (bContinue) {
                    retryCount++;
                    if (retryCount > Constants.Threshold.APPLY_RETRY_COUNT) {
                        // Too many retries, look for the devices by bonjour
                        initJmDNS();
                        startServiceDiscovery();
                    } else {
                        sendAllDeviceCommands();
                    }
                } else {
                    if (opState != OP_NONE) {
                        opState = OP_ONE_KEY_FINISH;
                        initJmDNS();
                        startUpdateDeviceStatus();
                    }
                }
            } else
                retryOneKeyDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the same index from every parallel list, so later indexes still line up with
     * receiverList.
     */
    private void removeDeviceAt(int index) {
        try {
            receiverList.remove(index);
            deviceStepList.remove(index);
            deviceKeyList.remove(index);
            deviceChunkCountList.remove(index);
            deviceChunkIndexList.remove(index);
            deviceDataList.remove(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for a null or empty scan list; the last debug line is written in every case.
     */
    private boolean hasNoScanResults(List<ScanResult> results) {
        boolean bRet = false;

        if (results == null) {
            DebugMessage.getInstance().debug("wifiManager.getScanResults() == null", DebugMessage.DEBUG_NORMAL);
            bRet = true;
        } else if (results.size() == 0) {
            DebugMessage.getInstance().debug("wifiManager.getScanResults().size() == 0", DebugMessage.DEBUG_NORMAL);
            bRet = true;
        }

        DebugMessage.getInstance().debug("wifiManager.getScanResults().size() != NULL", DebugMessage.DEBUG_NORMAL);
        return bRet;
    }

    /**
     * Clears both lists, starts mDNS and status polling so devices are picked up as they join,
     * then starts the smart config sender with the stored SSID and password.
     */
    private void startSmartConfig() {
        receiverList.clear();
        connectedReceivers.clear();
        opState = OP_SMART_CONFIG;
        initJmDNS();
        startUpdateDeviceStatus(); //start bonjour discover, then start update status
        SmrtCfgSender.getInstance().init(wifiManager, configSsid, configPass);
        SmrtCfgSender.getInstance().startSender();
    }

    private void stopSmartConfig() {
        SmrtCfgSender.getInstance().stopSender();
    }

    /**
     * Configure the device through its CGI on the gateway address
     */
    public boolean directModeConfiguration(String applySsid, String applyPass) {
        configSsid = applySsid;
        configPass = applyPass;
        gatewayAddress = getGatewayAddress();
        if (gatewayAddress.isEmpty()) {
            callback.onConfigInDirectModeFailed("Get gateway address failed");
            return false;
        }

        directModeActive = true;
        sendDirectApply();
        return true;
    }

    private void sendDirectApply() {
        sendCgiCommand(gatewayAddress, CGI_CMD_APPLY);
    }

    private void queryDirectState() {
        sendCgiCommand(gatewayAddress, CGI_CMD_STATE);
    }

    private void resetDirectCounter() {
        sendCgiCommand(gatewayAddress, CGI_CMD_ZERO_COUNTER);
    }

    /**
     * POSTs one command to /cli.cgi on the gateway from a new thread, using basic authentication
     * with the configured login. An apply body looks like "cmd=omnicfg_apply base64 01 " followed
     * by the Base64 of the ssid, pass and phase lines. Any IOException or non-200 status leaves
     * bSuccess false. The outcome is handled on the same thread.
     */
    private void sendCgiCommand(final String address, final int cmdType) {
        // Once directModeActive is cleared, every retry loop below stops here.
        if (!directModeActive) return;

        Thread cgiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bSuccess = false;
                HttpURLConnection urlConnection = null;
                String response = "";
                try {
                    String cmd = "http://" + address + "/cli.cgi";
                    URL url = new URL(cmd);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setConnectTimeout(15000);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    String sAuth = OmniSetting.getLoginName() + ":" + OmniSetting.getDefaultPass();
                    urlConnection.setRequestProperty("Authorization",
                            "Basic " + Base64.encodeToString(sAuth.getBytes(), Base64.NO_WRAP));

                    StringBuilder builder = new StringBuilder("cmd=");
                    switch (cmdType) {
                        case CGI_CMD_APPLY: {
                            builder.append("omnicfg_apply base64 ");
                            builder.append(String.format("%02x ", OmniSetting.getDeviceMode()));
                            String info = String.format("ssid=%s\npass=%s\nphase=%s", configSsid,
                                    configPass, PHASE_NAME);
                            builder.append(Base64.encodeToString(info.getBytes(), Base64.NO_WRAP));
                            break;
                        }
                        case CGI_CMD_STATE:
                            builder.append("omnicfg state");
                            break;
                        case CGI_CMD_ZERO_COUNTER:
                            builder.append("omnicfg zero_counter");
                            break;
                        default:
                            break;
                    }

                    urlConnection.setFixedLengthStreamingMode(builder.toString().getBytes().length);
                    DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
                    os.writeBytes(builder.toString());
                    os.flush();
                    os.close();
                    urlConnection.connect();

                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        StringBuilder sb = new StringBuilder();
                        InputStream is = urlConnection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String inputLine;
                        while ((inputLine = br.readLine()) != null) {
                            sb.append(inputLine);
                        }
                        response = sb.toString();
                        bSuccess = true;
                    }
                } catch (IOException e) {
                    DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_NORMAL);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                Log.d("1212", "response = " + response);
                handleCgiResponse(cmdType, bSuccess, response);
            }
        });
        cgiThread.start();
    }

    /**
     * Drives the request chain: apply repeats until the reply contains "OK", then state queries
     * repeat while the device reports 0 or 1 or returns unreadable JSON. Status 2 succeeds unless
     * omi_restore_apply is non-zero, and statuses 3 to 7 report failure.
     */
    private void handleCgiResponse(int cmdType, boolean bSuccess, String response) {
        switch (cmdType) {
            case CGI_CMD_APPLY:
                if (bSuccess && response.contains("OK"))
                    queryDirectState();
                else
                    sendDirectApply();
                break;

            case CGI_CMD_STATE:
                if (bSuccess) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        int wifiState = jObject.getInt("WifiState");
                        int omiRestore = jObject.getInt("omi_restore_apply");

                        switch (wifiState) {
                            case GET_STATUS_NOT_AVAILABLE:
                            case GET_STATUS_CONNECTING:
                                queryDirectState();
                                break;

                            case GET_STATUS_CONNECT_SUCCESS:
                                if (omiRestore == 0)
                                    callback.onConfigInDirectModeSuccess();
                                else
                                    callback.onConfigInDirectModeFailed("The device has restored");
                                break;

                            case GET_STATUS_AP_NOT_FOUND:
                            case GET_STATUS_PASS_ERROR:
                            case GET_STATUS_NO_IP_GOT:
                            case GET_STATUS_IP_CONNECT_FAIL:
                            case GET_STATUS_DEVICE_TIMEOUT:
                                callback.onShowApplyFailMessage(wifiState, itemIndex < receiverList.size() ? receiverList.get(itemIndex).getDeviceMac() : "");
                                callback.onConfigInDirectModeFailed("Apply Failed, error code = " + wifiState);
                                DebugMessage.getInstance().debug("Apply Failed, error code = " + wifiState, DebugMessage.DEBUG_NORMAL);
                                break;

                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        DebugMessage.getInstance().debug("Wrong JSON format in direct mode", DebugMessage.DEBUG_NORMAL);
                        queryDirectState();
                    }
                } else {
                    queryDirectState();
                }
                break;

            case CGI_CMD_ZERO_COUNTER:
                if (bSuccess && response.contains("OK"))
                    callback.onConfigInDirectModeSuccess();
                else
                    resetDirectCounter();
                break;

            default:
                break;
        }
    }
}

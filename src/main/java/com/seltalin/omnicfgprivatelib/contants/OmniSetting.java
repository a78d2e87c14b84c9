/*
 * Keeps the library's global runtime settings as static state: device mode, solution choice,
 * Bonjour discovery, vendor id, login name and default password, and flags for encryption, direct
 * mode, auto login, authentication, password change, screen wake and debug output. Each private
 * field is read and written only through its static accessor pair, so the last setter call wins
 * for every reader in the process. A few flags are public non-final fields changed by direct
 * assignment. APP_VERSION and IS_PROBE_NEW_VERSION are compile-time constants.
 */
package com.seltalin.omnicfgprivatelib.contants;

public class OmniSetting {
    public static final int APP_VERSION = 2;
    public static final boolean IS_PROBE_NEW_VERSION = false;
    /**
     * Public non-final fields with no setters; they change only by direct assignment and start as
     * false or as the shown string.
     */
    public static boolean IS_NEED_LEAVE_SNIFFER = false;
    public static boolean IS_TEST_DEVICE = false;
    public static String TEST_DEVICE = "aabbccdd";

    /**
     * These are the mode values defined here, but setDeviceMode stores any int without checking it
     * against them.
     */
    public final static int WISP_MODE = 3;
    public final static int BRIDGE_MODE = 4;
    public final static int PURE_STA_MODE = 9;
    /**
     * Starts as PURE_STA_MODE (9) until setDeviceMode is called.
     */
    private static int deviceMode =PURE_STA_MODE;

    //The device supports the Solution
    public final static int STANDARD_SOLUTION = 0;
    /**
     * selectedSolution starts at STANDARD_SOLUTION (0); setSelectedSolution accepts any int, not
     * only 0 or 1.
     */
    public final static int HYBRID_SOLUTION = 1;
    private static int selectedSolution = STANDARD_SOLUTION;

    /**
     * Defaults to true; isBonjourSearch and getBonjourSearch both read this same field.
     */
    private static boolean bonjourSearch = true;
    private static int vendorId = 0;

    /**
     * Starts with a non-null built-in value, so getDefaultPass never needs a prior setter call.
     */
    private static String defaultPass = "admin";

    /**
     * Starts as null, so getLoginName returns null until setLoginName is called, and callers must
     * handle that case.
     */
    private static String loginName = null;

    private static boolean keepScreenOn = false;//Set true to stay awake

    private static boolean permitChangeSetting = true;

    /**
     * Encryption is on by default; setIsDataEncrypt(false) turns it off for every later reader.
     */
    private static boolean dataEncrypt = true;//Set false for unencrypted data.

    private static boolean inDirectMode = false;

    private static boolean autoLogin = true;

    private static boolean deviceNeedAuth = false;
    private static boolean supportPassChange = false;
    private static boolean wispCanApply = true;
    private static boolean showDebugInfo = false;
    public static int getVendorId(){ return vendorId; }
    public static void setVendorId(int id){ vendorId = id; }

    public static boolean isKeepScreenOn(){return keepScreenOn;}
    /**
     * Several boolean setters use a setb prefix while their getters use is, so the two names of a
     * pair do not match.
     */
    public static void setbKeepScreenOn(boolean bSet){keepScreenOn = bSet;}

    public static boolean isPermitChangeSetting(){return permitChangeSetting;}
    public static void setbPermitChangeSetting(boolean bSet){permitChangeSetting = bSet;}

    public static boolean isDataEncrypt(){return dataEncrypt;}
    public static void setIsDataEncrypt(boolean isSet){dataEncrypt = isSet;}

    public static boolean isInDirectMode(){return inDirectMode;}
    public static void setDirectModeStatus(boolean status){inDirectMode = status;}

    public static void setIsAutoLogin(boolean status) {
        autoLogin = status;
    }
    public static boolean isAutoLogin() {
        return autoLogin;
    }
    public static boolean isDeviceNeedAuth() {
        return deviceNeedAuth;
    }
    public static void setbDeviceNeedAuth(boolean newValue) {
        deviceNeedAuth = newValue;
    }

    public static boolean isSupportPassChange() {
        return supportPassChange;
    }
    public static void setbSupportPassChange(boolean newValue) {
        supportPassChange = newValue;
    }

    public static boolean isShowDebugInfo() {
        return showDebugInfo;
    }
    public static void setbShowDebugInfo(boolean newValue) {
        showDebugInfo = newValue;
    }
    public static int getDeviceMode() {
        return deviceMode;
    }
    public static void setDeviceMode(int mode) {
        deviceMode = mode;
    }

    public static int getSelectedSolution() {
        return selectedSolution;
    }
    public static void setSelectedSolution(int selected) {
        selectedSolution = selected;
    }

    public static boolean isBonjourSearch(){return bonjourSearch;}
    public static void setBonjourSearch(boolean bSet){
        bonjourSearch = bSet;
    }

    public static boolean getBonjourSearch(){return bonjourSearch;}

    public static void setDefaultPass(String pass){
        defaultPass = pass;
    }
    public static String getDefaultPass(){
        return defaultPass;
    }

    public static void setLoginName(String name){
        loginName = name;
    }
    public static String getLoginName(){
        return loginName;
    }

    public static void setbWispCanApply(boolean bMode) {
        wispCanApply = bMode;
    }

    public static boolean isWispCanApply() {
        return wispCanApply;
    }
}

/*
 * Holds process-wide tuning values: one fixed sequence-number limit and, inside Threshold, timing,
 * retry and length values that start at defaults. Every Threshold value is a mutable static field,
 * so a change made through a setter or by direct assignment is seen by every later reader in the
 * process.
 */
package com.seltalin.omnicfgprivatelib.contants;

public class Constants {
    /**
     * Final, so unlike the Threshold values it cannot be changed at runtime.
     */
    public final static int MAX_SEQ_NUM = 63;
    /**
     * Setters store any int without range checks, so zero or negative values are kept as given;
     * the fields are also public and can be assigned directly.
     */
    public static class Threshold{
        public static int SEARCH_DEVICE_TIME = 20000;
        public static void setSearchDeviceTime(int time){
            SEARCH_DEVICE_TIME = time;
        }
        public static int GET_DEVICE_IP_TIME = 30000;
        public static void setGetDeviceIpTime(int time){GET_DEVICE_IP_TIME = time;}
        public static int TOTAL_APPLY_TIME = 120000;
        public static void setTotalApplyTime(int time){
            TOTAL_APPLY_TIME = time;
        }
        /**
         * Apart from getHybridDelayTime, this is the only getter here; the other values are read
         * straight from their public fields.
         */
        public static int getTotalApplyTime(){
            return TOTAL_APPLY_TIME;
        }

        public static int SCREEN_OFF_TIMEOUT = 180000;
        public static void setScreenOffTimeout(int time){
            SCREEN_OFF_TIMEOUT = time;
        }

        /**
         * A length rather than a time, although it sits among the time thresholds.
         */
        public static int CMD_DATA_LENGTH = 18;
        public static void setCmdDataLength(int length){
            CMD_DATA_LENGTH = length;
        }
        public static int APPLY_RETRY_COUNT = 2;
        public static void setApplyRetryCount(int count){
            APPLY_RETRY_COUNT = count;
        }

        public static int PROBE_MIN_INTERVAL_TIME = 1000;
        public static void setProbeMinIntervalTime(int time){
            PROBE_MIN_INTERVAL_TIME = time;
        }
        public static int APPLY_MIN_INTERVAL_TIME = 10000;
        public static void setApplyMinIntervalTime(int time){
            APPLY_MIN_INTERVAL_TIME = time;
        }
        public static int PROBE_DEVICE_PERIOD = 2000;
        public static void setProbeDevicePeriod(int time){
            PROBE_DEVICE_PERIOD = time;
        }
        public static int SERVICE_DISCOVER_PERIOD = 1000;
        public static void setServiceDiscoverPeriod(int time){
            SERVICE_DISCOVER_PERIOD = time;
        }
        public static int UPDATE_TIMEOUT_PERIOD = 1000;
        public static void setUpdateTimeoutPeriod(int time){
            UPDATE_TIMEOUT_PERIOD = time;
        }
        public static int WAIT_DEVICE_RESPONSE = 120000;
        public static void setWaitDeviceResponse(int time){
            WAIT_DEVICE_RESPONSE = time;
        }
        public static int CONNECT_ONLY_AP_MODE_TIME = 40000;
        public static void setConnectOnlyApModeTime(int time){
            CONNECT_ONLY_AP_MODE_TIME = time;
        }
        public static int OBTAIN_IP_WAIT_TIME = 12000;
        public static void setObtainIpWaitTime(int time){
            OBTAIN_IP_WAIT_TIME = time;
        }
        /**
         * Has no setter, so only direct assignment to the field changes it.
         */
        public static int SEARCH_LEAVE_SNIFFER_DEVICE_TIME = 5000;

        //in hybrid solution, delay time for sending command
        private static int hybridDelayTime = 50;
        /**
         * The field behind this getter is private, so this getter and its setter are the only way
         * to reach it.
         */
        public static int getHybridDelayTime() {return hybridDelayTime;}
        public static void setHybridDelayTime(int time){
            hybridDelayTime = time;
        }
    }
}

/*
 * Builds the Wi-Fi settings payload in init, then startSender runs a background thread that makes
 * one DataPacketSender per pair of payload bytes and sends them all in rounds, pausing
 * Constants.Threshold.getHybridDelayTime() between packets while holding a Wi-Fi multicast lock.
 * init must run before startSender, because run reads the payload and WifiManager from fields.
 * stopSender interrupts the thread, which then stops its senders and releases the lock.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.net.wifi.WifiManager;

import com.seltalin.omnicfgprivatelib.contants.Constants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * SmartConfig: sends the Wi-Fi settings in the addresses of multicast packets.
 * The payload is [ssid length] ssid [password length] password; packet i goes to
 * 224.i.payload[2i].payload[2i+1] and is as long as the whole payload.
 */
class SmrtCfgSender implements Runnable {
    private static SmrtCfgSender instance = null;

    private WifiManager wifiManager;
    private byte[] payload = new byte[0];
    private Thread senderThread;

    public static synchronized SmrtCfgSender getInstance() {
        if ( instance == null )
            instance = new SmrtCfgSender();
        return instance;
    }

    public void init( WifiManager wifiManager, String ssid, String pass ) {
        this.wifiManager = wifiManager;
        byte[] ssidBytes = ssid.getBytes( StandardCharsets.UTF_8 );
        byte[] passBytes = pass.getBytes( StandardCharsets.UTF_8 );
        payload = new byte[ ssidBytes.length + passBytes.length + 2 ];
        // Each length takes one byte, so only its low eight bits are kept: a 300-byte SSID would
        // be recorded as 44.
        payload[ 0 ] = (byte) ssidBytes.length;
        System.arraycopy( ssidBytes, 0, payload, 1, ssidBytes.length );
        payload[ ssidBytes.length + 1 ] = (byte) passBytes.length;
        System.arraycopy( passBytes, 0, payload, ssidBytes.length + 2, passBytes.length );
    }

    public synchronized void startSender() {
        // The earlier thread is interrupted rather than joined, so it may still be finishing its
        // current packet when the new thread starts.
        stopSender();
        senderThread = new Thread( this, "SmrtCfgSender" );
        senderThread.start();
    }

    public synchronized void stopSender() {
        if ( senderThread != null )
            senderThread.interrupt();
        senderThread = null;
    }

    @Override
    public void run() {
        ArrayList<DataPacketSender> senders = new ArrayList<>();
        // One packet per two bytes, rounding up: SSID ab and password xyz give the 7-byte payload
        // 2 a b 3 x y z and packets 0 to 3, the last with 0 in its high byte.
        for ( int i = 0; i * 2 < payload.length; ++i ) {
            int high = i * 2 + 1 < payload.length ? payload[ i * 2 + 1 ] & 0xff : 0;
            DataPacketSender sender = new DataPacketSender();
            sender.setDataLength( payload.length );
            // DataPacketSender takes the address with its first octet in the lowest byte
            sender.initWithAddress( DataPacketSender.MULTICAST_FIRST_OCTET | i << 8
                    | (payload[ i * 2 ] & 0xff) << 16 | high << 24, DataPacketSender.DEFAULT_TOS );
            senders.add( sender );
        }

        WifiManager.MulticastLock lock = wifiManager.createMulticastLock( getClass().getName() );
        lock.acquire();
        try {
            // The flag check catches an interrupt that arrives during send; one that arrives
            // during sleep throws and leaves the loop through the catch.
            while ( !Thread.currentThread().isInterrupted() ) {
                for ( DataPacketSender sender : senders ) {
                    sender.send();
                    Thread.sleep( Constants.Threshold.getHybridDelayTime() );
                }
            }
        } catch ( InterruptedException e ) {
            // stopSender ends the rounds
        } finally {
            for ( DataPacketSender sender : senders )
                sender.stop();
            lock.release();
        }
    }
}

/*
 * Keeps one listening socket per process: reset binds a fresh socket on port 8864 and starts a
 * thread that passes each datagram, decoded as UTF-8, with its sender's address to the current
 * callback, and stopUdpServer closes that socket. The callback given to getInstance is used only
 * when the instance is first created; reset replaces it.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens for the JSON broadcast info that devices send to UDP port 8864.
 */
public class UdpServer {
    public interface IUdpServerCallback {
        void onReceiveBroadcastInfo(String data, InetAddress address);
    }

    private static final int UDP_PORT = 8864;
    private static final int BUFFER_SIZE = 1024;

    private static UdpServer instance = null;
    private IUdpServerCallback callback;
    private DatagramSocket socket;

    public static synchronized UdpServer getInstance( IUdpServerCallback callback ) {
        if ( instance == null )
            instance = new UdpServer( callback );
        return instance;
    }

    private UdpServer( IUdpServerCallback callback ) {
        this.callback = callback;
    }

    /**
     * Take the callback and (re)start listening on a thread of its own.
     */
    public synchronized void reset( IUdpServerCallback callback ) {
        this.callback = callback;
        stopUdpServer();
        try {
            // Created unbound so that address reuse is already in force when the port is bound.
            socket = new DatagramSocket( null );
            socket.setReuseAddress( true );
            socket.bind( new InetSocketAddress( UDP_PORT ) );
            // Each thread keeps its own socket, so after a reset the old thread sees its own
            // closed socket and ends instead of reading from the new one.
            final DatagramSocket listening = socket;
            new Thread( new Runnable() {
                @Override
                public void run() {
                    listen( listening );
                }
            }, "UdpServer" ).start();
        } catch ( IOException e ) {
            DebugMessage.getInstance().debug( "UDP server not started: " + e.toString(), DebugMessage.DEBUG_NORMAL );
        }
    }

    public synchronized void stopUdpServer() {
        if ( socket != null )
            socket.close();
        socket = null;
    }

    private void listen( DatagramSocket listening ) {
        byte[] buffer = new byte[ BUFFER_SIZE ];
        while ( !listening.isClosed() ) {
            DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
            try {
                // Closing the socket makes receive throw, which ends the loop; datagrams longer
                // than 1024 bytes are cut to the buffer.
                listening.receive( packet );
            } catch ( IOException e ) {
                break;
            }
            callback.onReceiveBroadcastInfo( new String( packet.getData(), 0, packet.getLength(),
                    StandardCharsets.UTF_8 ), packet.getAddress() );
        }
    }
}

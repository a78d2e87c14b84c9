/*
 * Sends UDP multicast datagrams to port 9 whose payload is a run of ASCII '1' bytes of a set
 * length, so only the packet's size and destination vary. Callers set the length and an IPv4 or
 * IPv6 address with a traffic class, then call send or sendIPv6 repeatedly. The first send builds
 * the socket and packet; later sends reuse them and only reapply the traffic class. The IPv4 and
 * IPv6 paths share one socket and one packet field, so whichever sends first fixes the packet for
 * both.
 */
package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

/**
 * This class is used to send a data packet of the specified length.
 */
class DataPacketSender {
    public enum Result {
        Success,
        SocketCreateFailed,
        SendFailed,
    }

    public static final int DEFAULT_TOS = 0x0;
    /**
     * int2Bytes puts the int's lowest byte first, so an int whose low byte is 224 yields an
     * address starting with 224.
     */
    public static final int MULTICAST_FIRST_OCTET = 224;
    private static final int MULTICAST_PORT = 9;

    /**
     * Created by the first send and never reset to null, so after stop, later sends reach the
     * closed socket and return SendFailed.
     */
    private MulticastSocket socket;
    private DatagramPacket packet;
    private int dataLength;
    private int trafficClass;
    private InetAddress address;

    /**
     * Initialize.
     */
    DataPacketSender() {
    }

    /**
     * Put the data length what you want to send.
     *
     * @param length Data length.
     */
    public void setDataLength( int length ) {
        // Takes effect only if set before the first send, because the packet is built once, when
        // the socket is created.
        dataLength = length;
    }

    /**
     * Initialize IPv4 address and tos.
     *
     * @param multicastAddr Multicast address.
     * @param tos           TOS.
     */
    public void initWithAddress( int multicastAddr, int tos ) {
        trafficClass = tos;
        try {
            // If getByAddress throws, address keeps its earlier value.
            address = Inet4Address.getByAddress( int2Bytes( multicastAddr ) );
        } catch ( UnknownHostException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Convert an int to its 4 bytes in reversed (little-endian) order.
     */
    private byte[] int2Bytes(int value) {
        // ByteBuffer writes big-endian, and the swap loop reverses it. Example: 0x010000E0 becomes
        // E0 00 00 01, the address 224.0.0.1.
        byte[] ret = ByteBuffer.allocate( 4 ).putInt( value ).array();
        for( int i=0; i<ret.length / 2; ++i ) {
            byte tmp = ret[ i ];
            ret[ i ] = ret[ ret.length - i - 1 ];
            ret[ ret.length - i - 1 ] = tmp;
        }
        return ret;
    }

    /**
     * Initialize IPv6 address and tos.
     *
     * @param multicastAddr Multicast address.
     * @param tos           TOS.
     */
    public void initWithIPv6Address( String multicastAddr, int tos ) {
        trafficClass = tos;
        try {
            // getByName accepts a literal IPv6 address or a host name; on failure, address keeps
            // its earlier value.
            address = Inet6Address.getByName( multicastAddr );
        } catch ( UnknownHostException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Send data.
     */
    public Result send() {
        return sendSpecifiedDataLength();
    }

    /**
     * Send IPv4 specified length data.
     */
    private Result sendSpecifiedDataLength() {
        // An existing socket is reused even if the IPv6 path created it.
        if ( socket == null ) {
            if ( !createSocket() ) {
                DebugMessage.getInstance().debug( "Create IPv4 socket failed", DebugMessage.DEBUG_NORMAL );
                return Result.SocketCreateFailed;
            }
        }

        try {
            // Applied on every send, so a tos passed to a later init call takes effect on the
            // existing socket.
            socket.setTrafficClass( trafficClass );
            if ( packet != null )
                socket.send( packet );
        } catch ( IOException e ) {
            DebugMessage.getInstance().debug( "Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL );
            e.printStackTrace();
            return Result.SendFailed;
        }

        return Result.Success;
    }

    /**
     * Create socket.
     *
     * @return Success or not.
     */
    private boolean createSocket() {
        try {
            socket = new MulticastSocket();
            // The payload is dataLength copies of '1', one byte each in ASCII, so the datagram's
            // length equals dataLength; a length of zero gives an empty datagram.
            StringBuilder builder = new StringBuilder( dataLength );
            for ( int i = 0; i< dataLength; ++i ) {
                builder.append( "1" );
            }
            packet = new DatagramPacket( builder.toString().getBytes(), dataLength, address, MULTICAST_PORT );
            return true;
        } catch ( IOException e ) {
            DebugMessage.getInstance().debug( "Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL );
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Send IPv6 specified length data.
     */
    public Result sendIPv6() {
        return sendSpecifiedDataLengthIPv6();
    }

    /**
     * Send IPv6 specified length data.
     */
    private Result sendSpecifiedDataLengthIPv6() {
        if ( socket == null ) {
            if ( !createIPv6Socket() ) {
                DebugMessage.getInstance().debug( "Create IPv6 socket failed", DebugMessage.DEBUG_NORMAL );
                return Result.SocketCreateFailed;
            }
        }

        try {
            socket.setTrafficClass( trafficClass );

            if ( packet != null )
                socket.send( packet );
        } catch ( IOException e ) {
            DebugMessage.getInstance().debug( "Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL );
            e.printStackTrace();
            return Result.SendFailed;
        }

        return Result.Success;
    }

    /**
     * Create IPv6 socket.
     *
     * @return Success or not.
     */
    private boolean createIPv6Socket() {
        try {
            socket = new MulticastSocket();
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ( interfaces.hasMoreElements() ) {
                NetworkInterface ni = interfaces.nextElement();
                // Binds to the interface whose display name is wlan0 when one exists; otherwise
                // the socket keeps the system's default multicast interface.
                if ( ni.getDisplayName().equals( "wlan0" ) ) {
                    socket.setNetworkInterface( ni );
                    break;
                }
            }

            StringBuilder builder = new StringBuilder( dataLength );
            for ( int i = 0; i< dataLength; ++i ) {
                builder.append( "1" );
            }
            packet = new DatagramPacket( builder.toString().getBytes(), dataLength, address, MULTICAST_PORT );
            return true;
        } catch ( IOException e ) {
            DebugMessage.getInstance().debug( "Exception: " + e.toString(), DebugMessage.DEBUG_NORMAL );
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stop send data and close socket.
     */
    public void stop() {
        // Does nothing when no socket has been created yet or it is already closed.
        if ( socket != null && !socket.isClosed() )
            socket.close();
    }
}

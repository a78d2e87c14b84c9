package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Create the key between APP and device.
 */
class KeyExchange {
    private static final int GENERATOR = 1684204733;
    private static final int PRIME_MODULUS = 1958946343;

    private static KeyExchange instance = null;
    private int randomNumber;

    /**
     * Enforce this class to create only one instance.
     * @return DH data creator class instance.
     */
    public static KeyExchange getInstance() {
        if ( instance == null )
            instance = new KeyExchange();
        return instance;
    }

    public KeyExchange() {
    }

    /**
     * Create a random number.
     */
    public void resetRandnum() {
        Random ran = new SecureRandom();
        randomNumber = ran.nextInt( 1958946341 ) + 1;
    }

    /**
     * This method is used to solve the specific equation.
     * x = (base^power) mod PRIME_MODULUS
     * @param base (int)
     * @param power (int)
     * @return The equation result.
     */
    private int powAndMod( int base, int power ) {
        if ( power == 1 )
            return base % PRIME_MODULUS;
        else if ( (0 == (power & 1)) ) {
            long tmp = powAndMod( base, power / 2 );
            return (int)((tmp * tmp) % PRIME_MODULUS);
        } else {
            long tmp = powAndMod( base, (power - 1) / 2 );
            tmp = tmp * tmp % PRIME_MODULUS;
            tmp = tmp * base % PRIME_MODULUS;
            return (int)tmp;
        }
    }

    /**
     * Create a nonce and return as a string. Need to transfer this string to the device.
     * @return Nonce string.
     */
    public String createNonce() {
        int nonce = powAndMod( GENERATOR, randomNumber );
        return String.format( "%08x", nonce );
    }

    /**
     * Generate byte array of the key.
     * @param devNonce Device nonce.
     * @return Byte array of symmetrical key.
     */
    public byte[] generateKey( int devNonce ) {
		int key = powAndMod( devNonce, randomNumber );
		DebugMessage.getInstance().debug( "key = " + String.format( "%08x", key ), DebugMessage.DEBUG_NORMAL );
        return hexStringToByteArray( String.format( "%08x", key ) );
    }

    /**
     * Transfer the hex string to byte array.
     * @param str Hex string.
     * @return Byte array of the hex string.
     */
    private byte[] hexStringToByteArray(String str) {
        byte[] ret = new byte[str.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(str.substring(i * 2, 2 + i * 2), 16);
        }
        return ret;
    }
}

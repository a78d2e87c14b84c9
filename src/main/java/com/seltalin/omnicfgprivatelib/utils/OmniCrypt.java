package com.seltalin.omnicfgprivatelib.utils;

/**
 * Encrypts the data sent to a device with the key made by KeyExchange.
 */
class OmniCrypt {
    private static OmniCrypt instance = null;

    public static synchronized OmniCrypt getInstance() {
        if ( instance == null )
            instance = new OmniCrypt();
        return instance;
    }

    /**
     * XOR each byte of the text with the key, the key repeated over the text.
     * @param plain Plain text.
     * @param key Symmetrical key.
     * @return The cipher text as a lowercase hex string.
     */
    public String getCipherText( byte[] plain, byte[] key ) {
        StringBuilder builder = new StringBuilder( plain.length * 2 );
        for ( int i = 0; i < plain.length; ++i )
            builder.append( String.format( "%02x", (plain[ i ] ^ key[ i % key.length ]) & 0xff ) );
        return builder.toString();
    }
}

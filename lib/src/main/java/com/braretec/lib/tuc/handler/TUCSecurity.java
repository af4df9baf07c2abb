package com.braretec.lib.tuc.handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 checksums for the password hashes of the UDP and TCP commands.
 */
public class TUCSecurity {

    /**
     * Returns the SHA-1 checksum of the data.
     *
     * @param data
     *            the bytes to hash
     * @return the 20 bytes of the checksum
     * @throws NoSuchAlgorithmException
     *             if SHA-1 is not available
     */
    public static byte[] getSHA1sum(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /**
     * Returns the SHA-1 checksum of the UTF-8 bytes of the text as lowercase hex.
     *
     * @param text
     *            the text to hash
     * @return 40 lowercase hex digits
     * @throws NoSuchAlgorithmException
     *             if SHA-1 is not available
     */
    public static String getSHA1sum(String text) throws NoSuchAlgorithmException {
        byte[] hash = getSHA1sum(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder strbuf = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            strbuf.append(String.format("%02x", hash[i] & 0xff));
        }
        return strbuf.toString();
    }

}

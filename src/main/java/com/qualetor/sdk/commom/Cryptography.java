/*
 * Computes MD5 and SHA-256 digests of text and returns them as lowercase hex strings. The static
 * md5 and sha256 methods forward to one shared private Hash instance. That instance encodes the
 * text as UTF-8, digests it with a MessageDigest created on each call, and converts the bytes with
 * bytesToHex, so calls share no digest state.
 */
package com.qualetor.sdk.commom;

import com.qualetor.sdk.statistics.interf.QualetorIHash;

import java.security.MessageDigest;

public class Cryptography {

 
    private static Cryptography.Hash hash = new Cryptography.Hash();

 
    public static String md5(String clearText) {

        return hash.md5(clearText);

    }

  
    public static String sha256(String clearText) {

        return hash.sha256(clearText);

    }

    private static class Hash implements QualetorIHash {

        private static final char[] hexArray = "0123456789abcdef".toCharArray();

        /**
         * Returns null instead of throwing when hashing fails, for example when text is null;
         * otherwise it returns a 32-character hex string.
         */
        @Override
        public String md5(final String text) {

            String result = null;

            try {

                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

                // Reset the digest

                messageDigest.reset();

                // Update digest state with the new data

                messageDigest.update(text.getBytes("UTF-8"));

                result = bytesToHex(messageDigest.digest());

            } catch (Throwable e) {

            }

            return result;

        }

        /**
         * Follows the same steps as md5 but with SHA-256, giving 64 hex characters, or null on any
         * failure.
         */
        @Override
        public String sha256(final String text) {

            String result = null;

            try {

                final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

                // Reset the digest

                messageDigest.reset();

                // Update digest state with the new data

                messageDigest.update(text.getBytes("UTF-8"));

                result = bytesToHex(messageDigest.digest());

            } catch (Throwable e) {

            }

            return result;

        }

        /**
         * Writes each byte as two hex digits, high nibble first; masking with 0xFF treats the byte
         * as unsigned, so byte -1 becomes 255 and yields "ff".
         */
        public static String bytesToHex(final byte[] bytes) {

            final char[] hexChars = new char[bytes.length << 1];

            for (int i = 0; i < bytes.length; i++) {

                final int v = bytes[i] & 0xFF;

                hexChars[i << 1] = hexArray[v >>> 4];

                hexChars[(i << 1) + 1] = hexArray[v & 0x0F];

            }

            return new String(hexChars);

        }

    }

}

/*
 * Implements the RC4 stream cipher over byte arrays and wraps it in string helpers. Text becomes
 * bytes, runs through RC4Base with a key string, and the output travels either as Base64
 * (encodeRC4 and decodeRC4) or as hex (encry_RC4_string and decry_RC4(String)). RC4 XORs the data
 * with a keystream that depends only on the key, so the same RC4Base call both encrypts and
 * decrypts. Each call restarts the keystream from a fresh state built by initKey.
 */
package com.qualetor.sdk.commom;

import android.util.Base64;

public class RC4 {

    /**
     * Returns the empty string instead of throwing when encryption fails, for example when an
     * empty key makes initKey return null.
     */
    public static String encodeRC4(String str, String key) {
        String result = "";
        try {
            result = Base64.encodeToString(encry_RC4_byte(str, key), Base64.NO_WRAP);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Base64.DEFAULT decoding accepts the NO_WRAP output of encodeRC4, and the plaintext is read
     * back as UTF-8.
     */
    public static String decodeRC4(String base64msg, String key) {
        return decry_RC4(Base64.decode(base64msg, Base64.DEFAULT), key);
    }

    public static String decry_RC4(byte[] data, String key) {

        if (data == null || key == null) {
            return null;
        }

        String s = "";
        try {
            // Any failure, including a null state from an empty key, ends in the empty string
            // rather than an exception.
            s = new String(RC4Base(data, key), "UTF-8");
        } catch (Throwable ignored) {
        }

        return s;
    }

    public static String decry_RC4(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        // Expects the hex text produced by encry_RC4_string, and the resulting bytes are read with
        // the platform default charset.
        return new String(RC4Base(HexString2Bytes(data), key));
    }

    public static byte[] encry_RC4_byte(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        // getBytes() encodes with the platform default charset.
        byte b_data[] = data.getBytes();
        return RC4Base(b_data, key);
    }

    public static String encry_RC4_string(String data, String key) {
        if (data == null || key == null) {
            return null;
        }

        return toHexString(asString(encry_RC4_byte(data, key)));
    }

    private static String asString(byte[] data) {
        StringBuffer strBuf = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            // The cast sign-extends, so byte -1 becomes char 0xFFFF; toHexString masks it back to
            // 0xFF.
            strBuf.append((char) data[i]);
        }
        return strBuf.toString();
    }

    private static byte[] initKey(String aKey) {
        byte[] b_key = aKey.getBytes();
        byte state[] = new byte[256];

        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        int index1 = 0;
        int index2 = 0;
        // An empty key yields null, which RC4Base dereferences as soon as the input has a byte.
        if (b_key == null || b_key.length == 0) {
            return null;
        }
        // Key scheduling: state starts as the identity permutation 0..255, and each slot i is
        // swapped with a slot chosen from the running sum of the current key byte, state[i] and
        // the previous index, with the key bytes repeating cyclically.
        for (int i = 0; i < 256; i++) {
            index2 = ((b_key[index1] & 0xff) + (state[i] & 0xff) + index2) & 0xff;
            byte tmp = state[i];
            state[i] = state[index2];
            state[index2] = tmp;
            index1 = (index1 + 1) % b_key.length;
        }
        return state;
    }

    private static String toHexString(String aInput) {
        String strHex = "";
        StringBuilder sb = new StringBuilder(strHex);
        for (int i = 0; i < aInput.length(); i++) {
            // Masking keeps the low 8 bits, so each char gives two hex digits; a value of 5 gives
            // "5", which is padded to "05".
            String hex = Integer.toHexString(aInput.charAt(i) & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        strHex = sb.toString();
        return strHex;
    }

    /**
     * convert a hex string to bytes
     *
     * @param src
     * @return
     */
    private static byte[] HexString2Bytes(String src) {
        // An odd-length string drops its last character, and a non-hex character makes Byte.decode
        // throw.
        byte[] ret = new byte[src.length() / 2];
        byte[] tmp = src.getBytes();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }

    /**
     * combine two hex digit characters into one byte
     *
     * @param src0
     * @param src1
     * @return byte
     */
    private static byte uniteBytes(byte src0, byte src1) {
        // For the pair 'a','3', b0 is 10 shifted to 0xA0 and b1 is 3, so the XOR gives 0xA3; the
        // shift puts the two digits in separate nibbles.
        Byte b0 = Byte.decode("0x" + new String(new byte[]{src0}));
        b0 = (byte) (b0.byteValue() << 4);
        Byte b1 = Byte.decode("0x" + new String(new byte[]{src1}));
        return (byte) (b0 ^ b1);
    }

    public static byte[] RC4Base(byte[] input, String mKkey) {
        int x = 0;
        int y = 0;
        // A new state is built per call, so the swaps below never carry over into later calls.
        byte key[] = initKey(mKkey);
        int xorIndex;
        byte[] result = new byte[input.length];

        // Keystream generation: x steps through the state, y accumulates state[x], the two slots
        // are swapped, and the byte at their summed index is XORed into the input, with every
        // index wrapping at 256. The output has the same length as the input, and running it again
        // with the same key restores the input.
        for (int i = 0; i < input.length; i++) {
            x = (x + 1) & 0xff;
            y = ((key[x] & 0xff) + y) & 0xff;
            byte tmp = key[x];
            key[x] = key[y];
            key[y] = tmp;
            xorIndex = ((key[x] & 0xff) + (key[y] & 0xff)) & 0xff;
            result[i] = (byte) (input[i] ^ key[xorIndex]);
        }
        return result;
    }
}

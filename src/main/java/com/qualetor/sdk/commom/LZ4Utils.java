/*
 * Compresses strings into raw LZ4 blocks and decompresses such blocks back to UTF-8 text, using
 * the pure-Java safe factory. A block stores no original size, so the byte-array decompressor
 * guesses an output limit and retries with a larger one. getInstance must run before
 * decompressing, because it sets the shared factory.
 */
package com.qualetor.sdk.commom;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FrameInputStream;
import net.jpountz.lz4.LZ4SafeDecompressor;

public class LZ4Utils {
    private static LZ4Utils instance = new LZ4Utils();
    private static LZ4Factory lz4Factory = null;
    private static String TAG = "[FlowLZ4Utils]";


    public static LZ4Utils getInstance() {
        if (lz4Factory == null) {
            lz4Factory = LZ4Factory.safeInstance();
        }
        return instance;
    }

    /**
     * Sizes the output for the worst case, compresses, then trims to the real length; any failure,
     * such as a null input, gives an empty array.
     */
    public byte[] lz4CompressorData(String postData) {
        try {

            byte[] postdataBytes = postData.getBytes(StandardCharsets.UTF_8);
            lz4Factory = LZ4Factory.safeInstance();
            LZ4Compressor compressor = lz4Factory.fastCompressor();
            int maxCompressedLength = compressor.maxCompressedLength(postdataBytes.length);
            byte[] compressed = new byte[maxCompressedLength];
            int compressedLength = compressor.compress(postdataBytes, 0, postdataBytes.length, compressed, 0, maxCompressedLength);
            return Arrays.copyOf(compressed, compressedLength);
        } catch (Throwable ignored) {
        }

        return new byte[0];
    }

    public String lz4Decompressor(byte[] data) {
        try {
            LZ4SafeDecompressor decompressor = lz4Factory.safeDecompressor();
            // Allows output up to 16 times the input size first. 100 compressed bytes permit 1600
            // bytes of text; larger content is tried again with the most an LZ4 block expands to,
            // 255 times the input size.
            byte[] restored = new byte[data.length << 4];
            try {
                // decompress returns only the restored bytes, so the resulting string carries no
                // trailing zeros from the oversized limit.
                restored = decompressor.decompress(Arrays.copyOf(data, data.length), restored.length);
            } catch (LZ4Exception e) {
                restored = decompressor.decompress(Arrays.copyOf(data, data.length), data.length * 255);
            }
            return new String(restored, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            LogUtil.e("lz4Decompressor解压异常", e);
        }
        return "";
    }

    /**
     * Treats data as a file path and reads an LZ4 frame stream from it into a destLen-byte buffer
     * with a single read call; errors are logged through LogUtil.
     */
    public String lz4Decompressor(String data, int destLen) {
        try {
            byte[] dest = new byte[destLen];
            File file = new File(data);
            try (FileInputStream in = new FileInputStream(file);
                 LZ4FrameInputStream lz4In = new LZ4FrameInputStream(in)) {
                lz4In.read(dest);
            }
        } catch (Throwable e) {
            LogUtil.e("lz4Decompressor解压异常", e);
        }
        return "";
    }

}

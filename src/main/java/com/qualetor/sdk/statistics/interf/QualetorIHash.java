package com.qualetor.sdk.statistics.interf;

/**
 * 哈希算法接口
 */

public interface QualetorIHash {
    /**
     * MD5签名
     *
     * @param content 加密字符串
     * @return 加密后的字符串
     */
    String md5(String content);

    /**
     * SHA256签名
     *
     * @param content 加密字符串
     * @return 加密后的字符串
     */
    String sha256(String content);
}

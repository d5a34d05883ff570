/*
 * Produces MD5 hex digests of text and random UUID strings without dashes.
 */
package com.sellelor.base.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 加密及唯一标识工具类
 */
public class SecurityUtil {

	/**
	 * 生成MD5摘要(32位小写十六进制)
	 */
	public static String generateMD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Hashes the UTF-8 bytes and hex-encodes them through StrUtil; either checked
			// exception yields null.
			return StrUtil.bytesToHexString(digest.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			return null;
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * 生成随机UUID，不含分隔符
	 */
	public static String generateRandomUUID() {
		// Removing the dashes leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}

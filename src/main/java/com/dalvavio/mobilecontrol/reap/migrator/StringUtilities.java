package com.dalvavio.mobilecontrol.reap.migrator;

public class StringUtilities {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the bytes as upper-case hex digits without separators, e.g. {0x0a, 0xff} gives "0AFF"
	 */
	public static String byteToHexStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}

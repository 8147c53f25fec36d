/*
 * Formats byte arrays as upper-case hex strings through java.util.HexFormat.
 */
package com.dalvavio.mobilecontrol.reap.migrator;

import java.util.HexFormat;

public class StringUtilities {

	/**
	 * @return the bytes as upper-case hex digits without separators, e.g. {0x0a, 0xff} gives "0AFF"
	 */
	public static String byteToHexStr(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}
}

/*
 * Implements the RC4 stream cipher: setKey builds a 256-entry permutation from the key, and
 * encrypt XORs each byte with the next keystream byte while advancing the shared x and y state.
 * Successive calls continue one stream, so byte and array calls can be mixed, and setKey must come
 * first.
 */
package de.selbenor.easproxy.util;

public final class RC4 {

	private int m_x = 0;
	private int m_y = 0;
	private int[] m_Bucket = new int[256];

	public RC4() {
	}

	public RC4(byte[] key) {
		this();
		setKey(key);
	}

	public void setKey(byte[] key) {
		int[] keydata = new int[key.length];

		for (int i = 0; i < key.length; i++) {
			// Converts signed bytes to the range 0..255, so -1 becomes 255.
			if (key[i] < 0) {
				keydata[i] = key[i] + 256;
			} else {
				keydata[i] = key[i];
			}
		}

		this.m_x = 0;
		this.m_y = 0;

		for (int i = 0; i < 256; i++) {
			this.m_Bucket[i] = i;
		}

		int j = 0;
		int k = 0;
		for (int i = 0; i < 256; i++) {
			int swapValue = this.m_Bucket[i];
			j = (j + swapValue + keydata[k]) % 256;
			this.m_Bucket[i] = this.m_Bucket[j];
			this.m_Bucket[j] = swapValue;
			k++;
			// The key repeats in a cycle; an empty key throws ArrayIndexOutOfBoundsException at
			// keydata[0].
			if (k >= keydata.length) {
				k = 0;
			}
		}
	}

	public byte encrypt(byte bt) {
		int x = this.m_x;
		int y = this.m_y;
		x = (x + 1) % 256;
		int valueX = this.m_Bucket[x];
		y = (y + valueX) % 256;

		int valueY;
		this.m_Bucket[x] = valueY = this.m_Bucket[y];

		this.m_Bucket[y] = valueX;

		bt ^= this.m_Bucket[(valueX + valueY) % 256];

		this.m_x = x;
		this.m_y = y;

		return bt;
	}

	public void encrypt(byte[] buf) {
		int x = this.m_x;
		int y = this.m_y;

		for (int i = 0; i < buf.length; i++) {
			x = (x + 1) % 256;
			int valueX = this.m_Bucket[x];
			y = (y + valueX) % 256;

			int valueY;
			this.m_Bucket[x] = valueY = this.m_Bucket[y];

			this.m_Bucket[y] = valueX;

			buf[i] ^= this.m_Bucket[(valueX + valueY) % 256];
		}

		this.m_x = x;
		this.m_y = y;
	}

	public void decrypt(byte[] buf) {
		// XOR with the same keystream restores the bytes, provided the cipher has the same key and
		// stands at the same stream position.
		this.encrypt(buf); // Decryption is the same as encryption
	}

}

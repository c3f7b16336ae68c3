/*
 * Encodes bytes as Base64 text with '=' padding, using a 64-entry character table built once in
 * the static block. Each full 3-byte group becomes 4 characters, and a trailing 1 or 2 bytes are
 * padded.
 */
package com.dalneno.android.common.util;

/**
 * Utility class to base 64 encode a byte array, using a look up table.
 */

public final class Base64Encoder {

	private static final byte decodeTable[] = new byte[128];
	private static final char encodeTable[] = new char[64];

	static {
		// Entries left at -1 mark ASCII characters outside the Base64 alphabet.
		for (int i = 0; i < 128; i++) {
			decodeTable[i] = -1;
		}

		for (int i = 'Z'; i >= 'A'; i--) {
			decodeTable[i] = (byte) (i - 'A');
		}

		for (int i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) ((i - 'a') + 26);
		}

		for (int i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) ((i - '0') + 52);
		}

		decodeTable['+'] = (byte) 62;
		decodeTable['/'] = (byte) 63;

		for (int i = 0; i <= 25; i++) {
			encodeTable[i] = (char) ('A' + i);
		}

		for (int i = 26, j = 0; i <= 51; i++, j++) {
			encodeTable[i] = (char) ('a' + j);
		}

		for (int i = 52, j = 0; i <= 61; i++, j++) {
			encodeTable[i] = (char) ('0' + j);
		}

		encodeTable[62] = '+';
		encodeTable[63] = '/';

	}

	public static String encode(byte[] octetString) {

		if (octetString == null) {
			return null;
		}

		int bits24 = octetString.length * 8;

		if (bits24 == 0) {
			return "";
		}

		int bits6;

		// The output holds four characters per started 3-byte group: 4 bytes are 32 bits, 32 % 24
		// = 8, so 1*4+4 = 8 characters.
		char[] out = new char[((bits24 % 24) == 0) ? (bits24 / 24) * 4
				: (bits24 / 24) * 4 + 4];

		int c1, c2, c3;

		int i = 0, j = 0;

		int group = 0;

		while (group < bits24 / 24) {

			byte b1 = octetString[i++];

			byte b2 = octetString[i++];

			byte b3 = octetString[i++];

			bits6 = b1 & (byte) 0x03;
			c1 = b1 >> 2;
			// Java bytes are signed, so >> copies the sign bit into the high bits. XOR with the
			// sign-extended mask clears them and leaves a 6-bit index: 0xFF >> 2 gives -1, and -1
			// ^ 0xFFFFFFC0 = 63.
			if ((b1 & (byte) 0x80) != 0) {
				c1 ^= (byte) 0xc0;
			}

			c2 = b2 >> 4;
			if ((b2 & (byte) 0x80) != 0) {
				c2 ^= (byte) 0xf0;
			}

			c3 = b3 >> 6;
			if ((b3 & (byte) 0x80) != 0) {
				c3 ^= (byte) 0xfc;
			}

			c2 |= bits6 << 4;

			bits6 = b2 & (byte) 0xf;

			// Tracing "Man" (0x4D 0x61 0x6E): c1 = 19, c2 = 6 | 1<<4 = 22, third = 1 | 1<<2 = 5,
			// fourth = 0x2E = 46, giving "TWFu".
			out[j++] = encodeTable[c1];
			out[j++] = encodeTable[c2];
			out[j++] = encodeTable[c3 | (bits6 << 2)];
			out[j++] = encodeTable[b3 & (byte) 0x3f];
			group++;
		}

		byte b1, b2;

		switch (bits24 % 24) {

		case 8:
			b1 = octetString[i++];
			bits6 = b1 & (byte) 0x03;
			c1 = b1 >> 2;
			if ((b1 & (byte) 0x80) != 0) {
				c1 ^= (byte) 0xc0;
			}

			out[j++] = encodeTable[c1];
			out[j++] = encodeTable[bits6 << 4];
			out[j++] = '=';
			out[j++] = '=';
			break;

		case 16:
			b1 = octetString[i++];
			b2 = octetString[i++];
			bits6 = b2 & (byte) 0x0f;
			c1 = b1 & (byte) 0x03;
			c2 = b1 >> 2;
			if ((b1 & (byte) 0x80) != 0) {
				c2 ^= (byte) 0xc0;
			}

			c3 = b2 >> 4;
			if ((b2 & (byte) 0x80) != 0) {
				c3 ^= (byte) 0xf0;
			}

			out[j++] = encodeTable[c2];
			out[j++] = encodeTable[c3 | (c1 << 4)];
			out[j++] = encodeTable[bits6 << 2];
			out[j++] = '=';
			break;

		}

		return new String(out);
	}

}

/*
 * Encodes bytes as padded Base64 text on one line, with a URL-safe variant that swaps two
 * characters of the output. encode handles the full 3-byte groups first and then pads a final
 * partial group.
 */
package com.ralsalor.util;

import java.io.UnsupportedEncodingException;

public class Base642 {

	/**
	 * Lookup table of the 64 output bytes, indexed by a 6-bit value from 0 to 63.
	 */
	private static final byte[] ALPHABET = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
		83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112,
		113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

	/**
	 * Encodes binary data as Base64 without line breaks.
	 *
	 * @param binaryData
	 *            Array containing binary data to encode.
	 * @param enc
	 *            the name of the charset used to build the result string.
	 * @return base64 encoded data
	 */
	public static String encode(byte[] binaryData, String enc) throws UnsupportedEncodingException {
		// The output has four bytes for each started 3-byte group: 5 input bytes are 40 bits, one
		// full triplet plus 16 leftover bits, so 8 output bytes.
		int lengthDataBits = binaryData.length * 8;
		int fewerThan24bits = lengthDataBits % 24;
		int numberTriplets = lengthDataBits / 24;
		
		byte encodedData[] = null;
		int encodedDataLength = 0;

		if (fewerThan24bits != 0) {
			// data not divisible by 24 bit
			encodedDataLength = (numberTriplets + 1) * 4;
		} else {
			// data divisible by 24 bit
			encodedDataLength = numberTriplets * 4;
		}

		encodedData = new byte[encodedDataLength];

		byte k, l, b1, b2, b3;

		int encodedIndex = 0;
		int dataIndex = 0;
		int i = 0;

		for (i = 0; i < numberTriplets; i++) {
			dataIndex = i * 3;
			b1 = binaryData[dataIndex];
			b2 = binaryData[dataIndex + 1];
			b3 = binaryData[dataIndex + 2];

			l = (byte) (b2 & 0x0f);
			k = (byte) (b1 & 0x03);

			// Java's >> keeps the sign, so for a negative byte the XOR clears the copied high
			// bits: for b1 = (byte) 0xFF, -1 >> 2 is still -1, and -1 ^ 0xc0 narrowed to a byte is
			// 63.
			byte val1 = ((b1 & 0xffffff80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = ((b2 & 0xffffff80) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);
			byte val3 = ((b3 & 0xffffff80) == 0) ? (byte) (b3 >> 6) : (byte) ((b3) >> 6 ^ 0xfc);

			encodedData[encodedIndex++] = ALPHABET[val1];
			// The second index joins the low two bits of b1, moved to bits 4 and 5, with the top
			// four bits of b2; the third joins the low four bits of b2 with the top two bits of
			// b3.
			encodedData[encodedIndex++] = ALPHABET[val2 | (k << 4)];
			encodedData[encodedIndex++] = ALPHABET[(l << 2) | val3];
			encodedData[encodedIndex++] = ALPHABET[b3 & 0x3f];
			
			if (encodedIndex % 76 == 0 && encodedIndex != 0) {
				// no line separator is inserted
			}
		}

		// form integral number of 6-bit groups
		dataIndex = i * 3;

		// One leftover byte gives two encoded bytes and two padding bytes; two leftover bytes give
		// three encoded bytes and one padding byte.
		if (fewerThan24bits == 8) {
			b1 = binaryData[dataIndex];
			k = (byte) (b1 & 0x03);
			byte val1 = ((b1 & 0xffffff80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			encodedData[encodedIndex++] = ALPHABET[val1];
			encodedData[encodedIndex++] = ALPHABET[k << 4];
			encodedData[encodedIndex++] = (byte) 61;
			encodedData[encodedIndex++] = (byte) 61;
		} else if (fewerThan24bits == 16) {
			b1 = binaryData[dataIndex];
			b2 = binaryData[dataIndex + 1];
			l = (byte) (b2 & 0x0f);
			k = (byte) (b1 & 0x03);

			byte val1 = ((b1 & 0xffffff80) == 0) ? (byte) (b1 >> 2) : (byte) ((b1) >> 2 ^ 0xc0);
			byte val2 = ((b2 & 0xffffff80) == 0) ? (byte) (b2 >> 4) : (byte) ((b2) >> 4 ^ 0xf0);

			encodedData[encodedIndex++] = ALPHABET[val1];
			encodedData[encodedIndex++] = ALPHABET[val2 | (k << 4)];
			encodedData[encodedIndex++] = ALPHABET[l << 2];
			encodedData[encodedIndex++] = (byte) 61;
		}
		
		// The charset name decides how the table bytes become characters; an unknown name throws
		// UnsupportedEncodingException.
		return new String(encodedData, 0, encodedIndex, enc);
	}

	public static String encodeUrlSafe(byte[] byteArray, String enc) throws UnsupportedEncodingException {
		String encoded = encode(byteArray, enc);
		encoded = encoded.replace('+', '-');
		encoded = encoded.replace('/', '_');
		return encoded;
	}
	
}

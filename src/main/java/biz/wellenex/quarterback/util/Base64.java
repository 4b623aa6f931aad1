/*
 * Encodes bytes as Base64 text with '=' padding, decodes such text back, and formats bytes as hex.
 * Encoding turns each group of three bytes into four characters; decoding reads four characters at
 * a time and reports how many of the three bytes it produced are real.
 */
package biz.wellenex.quarterback.util;

public final class Base64 {

	private Base64() {
	}

	private static final String base64 =
	 "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"+
		 									 "0123456789+/";

	private static final byte pad = (byte)'=';

	private static final String hex16 =
		"0123456789ABCDEF";

	/**
	 * Uses the first len bytes (1 to 3), six bits per character, masked with 0x3f; one byte gives
	 * two characters plus "==", two bytes three characters plus "=".
	 */
	private static final byte[] encodeChunk(byte[] input, int len) {
				return new byte[] {
									// character 1
									(byte)base64.charAt((input[0] >>> 2) & (0xff >>> 2)),
									// character 2
									(byte)base64.charAt(((input[0] << 4) | 
																			 (len < 2 ? 0 : (input[1] >>> 4) & (0xff >>> 4))) &
																		  (0xff >>> 2)),
									// character 3
									len < 2 ? pad :
									(byte)base64.charAt(((input[1] << 2) |
																			 (len < 3 ? 0 : (input[2] >>> 6) & (0xff >>> 6))) &
																			(0xff >>> 2) ),
									// character 4
									len < 3 ? pad :
									(byte)base64.charAt(input[2] & (0xff >>> 2))
									};
				}



	private static final int decodeChunk(byte[] input, byte[] output) {
									// '=' in third place means one real byte, '=' only in fourth
									// place means two, otherwise three.
									int len = input[2] == pad ? 1 : input[3] == pad ? 2 : 3;
									// Packs four six-bit values into 24 bits, padding counted as
									// zero, then splits them into bytes from the low end.
									int out = base64.indexOf((char)input[0]) << 18 |
														base64.indexOf((char)input[1]) << 12 |
														(len < 2 ? 0 : base64.indexOf((char)input[2]) << 6) |
														(len < 3 ? 0 : base64.indexOf((char)input[3]));
									// byte 3
									output[2] = (byte)(out & 0xff);
									out >>>= 8;
									// byte 2
									output[1] = (byte)(out & 0xff);
									out >>>= 8;
									// byte 1
									output[0] = (byte)(out & 0xff);
									return len;
									}


	public static final String toBase64(byte[] bin) {
		StringBuffer sb = new StringBuffer();

		int lengthy = 3;
		byte[] toconv = new byte[lengthy];

		for (int startidx = 0; startidx < bin.length; startidx += lengthy) {
			// Only the last group can be short; leftover bytes in toconv are ignored because
			// encodeChunk checks len. Four input bytes give eight characters.
			if (startidx + lengthy > bin.length)
				lengthy = bin.length - startidx;
			System.arraycopy(bin, startidx, toconv, 0, lengthy);
			byte[] convd = encodeChunk(toconv, lengthy);
			for (int i = 0; i < convd.length; i++)
				sb.append((char)convd[i]);
		}
		return sb.toString();
	}


	public static final String toHex16(byte[] bin) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < bin.length; i++) {
			// High nibble first, uppercase digits.
			sb.append(hex16.charAt((bin[i] & 0xF0) >> 4));
			sb.append(hex16.charAt(bin[i] & 0x0F));
		}
		return sb.toString();
	}

	public static final int toBinary(String toconv, byte[] target) {
		byte[] c4 = new byte[4];
		byte[] c3 = new byte[3];
		
		int startidx = 0;
		int toidx = 0;

		// Reads four characters per step, so the text length must be a multiple of four and target
		// must have room for three bytes per four characters.
		while (startidx < toconv.length()) {
			for (int i = 0; i < 4; i++)
				c4[i] = (byte)toconv.charAt(startidx + i);
			startidx += 4;
			int chunksize = decodeChunk(c4, c3);
			System.arraycopy(c3, 0, target, toidx, chunksize);
			toidx += chunksize;
		}

		return toidx;
	}


	public static final byte[] toBinary(String toconv) {
		// Text length always covers the decoded size, as four characters yield at most three
		// bytes; the result is then trimmed.
		byte[] interim = new byte[toconv.length()];
		int bytecount = toBinary(toconv, interim);
		byte[] retval = new byte[bytecount];
		System.arraycopy(interim, 0, retval, 0, bytecount);
		return retval;
	}

}

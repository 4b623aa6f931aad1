/*
 * Turns each byte into two upper-case hex digits and back; the decoder emits exactly two
 * characters per byte and the encoder consumes characters in pairs.
 */
package biz.wellenex.quarterback.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Each byte as two hexadecimal digits: decoding the byte 0x4f gives "4F",
 * encoding "4F" (or "4f") gives the byte 0x4f.
 */
public class HexNibbleCharset extends Charset {

	private static final String DIGITS = "0123456789ABCDEF";

	public HexNibbleCharset() {
		super("X-HexNibble", new String[] {"HexNibble"});
	}

	public boolean contains(Charset cs) {
		return cs instanceof HexNibbleCharset;
	}

	public CharsetDecoder newDecoder() {
		return new CharsetDecoder(this, 2f, 2f) {
			protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
				while (in.hasRemaining()) {
					if (out.remaining() < 2) return CoderResult.OVERFLOW;
					int b = in.get() & 0xff;
					// High nibble first: 0x4f gives b >> 4 = 4 and b & 15 = 15, so '4' then 'F'.
					out.put(DIGITS.charAt(b >> 4)).put(DIGITS.charAt(b & 15));
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}

	public CharsetEncoder newEncoder() {
		return new CharsetEncoder(this, 0.5f, 1f, new byte[] {0}) {
			protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
				// Peeks at both digits before moving the position, so a bad pair or a full output
				// leaves the input untouched. "4G" reports malformed for length 2, and an odd
				// trailing digit stays in the buffer for CharsetEncoder to report as malformed at
				// end of input.
				while (in.remaining() >= 2) {
					int hi = Character.digit(in.get(in.position()), 16);
					int lo = Character.digit(in.get(in.position() + 1), 16);
					if (hi < 0 || lo < 0) return CoderResult.malformedForLength(hi < 0 ? 1 : 2);
					if (!out.hasRemaining()) return CoderResult.OVERFLOW;
					out.put((byte) (hi * 16 + lo));
					in.position(in.position() + 2);
				}
				return CoderResult.UNDERFLOW;
			}

			public boolean isLegalReplacement(byte[] repl) {
				return true;
			}
		};
	}
}

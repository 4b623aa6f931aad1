/*
 * Converts between Java characters and GSM 03.38 septets stored one per byte. The decoder masks
 * each byte to seven bits and looks it up by position in BASIC. The escape is the exception: its
 * following byte is looked up in EXTCODES and mapped to the character at the same position of
 * EXTCHARS. The encoder runs the same tables backwards.
 */
package biz.wellenex.quarterback.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * The GSM 03.38 default alphabet: one septet per byte,
 * the characters of the extension table behind the escape 0x1B.
 */
public class GSMCharset extends Charset {

	/**
	 * Indexed by septet value: the character at position n is what byte n decodes to.
	 */
	private static final String BASIC =
		"@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
		+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
		+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
		+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
		+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final int ESC = 0x1b;
	// the extension table: codes behind the escape and their characters
	private static final String EXTCODES = "\n\u0014()/<=>@e";
	/**
	 * Paired by position with EXTCODES: '{' sits at index 2 here and '(' at index 2 there, so '{'
	 * encodes as 0x1B 0x28.
	 */
	private static final String EXTCHARS = "\f^{}\\[~]|\u20ac";

	public GSMCharset() {
		super("X-GSM-03.38", new String[] {"GSM"});
	}

	public boolean contains(Charset cs) {
		return cs instanceof GSMCharset;
	}

	public CharsetDecoder newDecoder() {
		return new CharsetDecoder(this, 1f, 1f) {
			protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
				while (in.hasRemaining()) {
					int pos = in.position();
					int b = in.get() & 0x7f;
					char c;
					if (b == ESC) {
						// An escape at the end of the buffer is put back and UNDERFLOW returned,
						// so the next call sees it together with its second byte.
						if (!in.hasRemaining()) {
							in.position(pos);
							return CoderResult.UNDERFLOW;
						}
						int idx = EXTCODES.indexOf(in.get() & 0x7f);
						if (idx < 0) {
							in.position(pos);
							return CoderResult.malformedForLength(2);
						}
						c = EXTCHARS.charAt(idx);
					} else c = BASIC.charAt(b);
					if (!out.hasRemaining()) {
						in.position(pos);
						return CoderResult.OVERFLOW;
					}
					out.put(c);
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}

	public CharsetEncoder newEncoder() {
		return new CharsetEncoder(this, 1.1f, 2f) {
			protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
				while (in.hasRemaining()) {
					char c = in.get();
					// The escape character is never written as a lone byte, and EXTCHARS does not
					// hold it either, so encoding it reports unmappable.
					int code = c == ESC ? -1 : BASIC.indexOf(c);
					int ext = EXTCHARS.indexOf(c);
					if (code < 0 && ext < 0) {
						in.position(in.position() - 1);
						return CoderResult.unmappableForLength(1);
					}
					if (out.remaining() < (code < 0 ? 2 : 1)) {
						in.position(in.position() - 1);
						return CoderResult.OVERFLOW;
					}
					if (code >= 0) out.put((byte) code);
					else out.put((byte) ESC).put((byte) EXTCODES.charAt(ext));
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}
}

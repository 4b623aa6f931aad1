/*
 * Formats bytes as two-digit lowercase hex separated by single spaces, e.g. {10, -1} gives "0a
 * ff"; an empty array gives "".
 */
package biz.wellenex.quarterback.util;

public final class ByteArrayFormatter {

	private ByteArrayFormatter() {
	}


	private static String formatByte(byte b) {
		// A negative byte sign-extends to eight digits, "ffffff80" for -128, so only the last two
		// are kept.
		String s = Integer.toHexString(b);
			switch (s.length())
			{
				case 0 :
				case 1 : return "0" + s;
				case 2    : return s;
				default   : return s.substring(s.length() - 2, s.length());
			}
		
	}

	public static String format(byte[] ba) {
		StringBuffer sb = new StringBuffer();
		if (ba.length > 0)
			sb.append(formatByte(ba[0]));
		for (int i = 1; i < ba.length; i++)
			sb.append(" " + formatByte(ba[i]));

		return sb.toString();
	}


	/**
	 * Only the low eight bits of each int are shown.
	 */
	public static String format(int[] ba) {
		StringBuffer sb = new StringBuffer();
		if (ba.length > 0)
			sb.append(formatByte((byte)(ba[0] & 0xff)));
		for (int i = 1; i < ba.length; i++)
			sb.append(" " + formatByte((byte)(ba[i] & 0xff)));

		return sb.toString();
	}
}

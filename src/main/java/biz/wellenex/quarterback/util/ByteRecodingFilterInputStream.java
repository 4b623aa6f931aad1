/*
 * Wraps an input stream and passes each byte read through Recode.FromDos when the coding is
 * Recode.DOS, the default.
 */
package biz.wellenex.quarterback.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filters the output of an InputSteam recoding bytes, which are above 127
 *
 */
public class ByteRecodingFilterInputStream extends FilterInputStream {

		protected int recoding;


		public ByteRecodingFilterInputStream(InputStream in) {
			super(in);
			recoding = Recode.DOS;
		}


		public ByteRecodingFilterInputStream(int rxx, InputStream in) {
			super(in);
			recoding = rxx;
		}


		@Override
		public int read() throws IOException {
			int retval = super.read();
			// End of stream (-1) is returned before recoding, so it never turns into a byte value.
			if (retval < 0)
				return retval;
			// Any other coding value returns bytes unchanged.
			switch (recoding) {
				case Recode.DOS :
					retval = (int)Recode.FromDos((char)(retval & 0xFF));
					break;
			}
			return retval;
		}


		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int retval = super.read(b, off, len);
			// Only the bytes actually read, from off onward, are recoded; at end of stream the
			// buffer stays untouched.
			if (recoding == Recode.DOS && retval >= 0)
				for (int i = off; i < off + retval; i++)
					b[i] = (byte)Recode.FromDos((char)(b[i] & 0xFF));
			return retval;
		}
}

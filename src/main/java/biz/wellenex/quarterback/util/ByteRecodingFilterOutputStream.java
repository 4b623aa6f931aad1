package biz.wellenex.quarterback.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Filters the input of an OutputStream recoding bytes, which are above 127
 *
 */
public class ByteRecodingFilterOutputStream extends FilterOutputStream {

		protected int recoding;


		public ByteRecodingFilterOutputStream(OutputStream in) {
			super(in);
			recoding = Recode.DOS;
		}


		public ByteRecodingFilterOutputStream(int rxx, OutputStream in) {
			super(in);
			recoding = rxx;
		}


		@Override
		public void write(int retval) throws IOException {
			switch (recoding) {
				case Recode.DOS :
					retval = (int)Recode.ToDos((char)(retval & 0xFF));
			}
			super.write(retval);
		}


		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The caller's array is recoded in place, so after the call it holds the recoded
			// bytes.
			if (recoding == Recode.DOS && b != null)
				for (int i = off; i < off + len; i++)
					b[i] = (byte)Recode.ToDos((char)(b[i] & 0xFF));
			super.write(b, off, len);
		}
}

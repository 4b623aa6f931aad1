/*
 * Lazily builds the PNG bytes of a 1x1 fully transparent image once, then hands each caller a
 * copy.
 */
package biz.wellenex.quarterback.swing;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Image helpers. */
public final class ImageMixer {

	private static byte[] onepixel;

	private ImageMixer() {
	}

	/** @return a PNG image of one transparent pixel */
	public static synchronized byte[] getOnePixelTransparentPNGImageData() {
		if (onepixel == null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// A new TYPE_INT_ARGB image starts with all pixels at zero, so alpha is 0.
				ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", bos);
			} catch (IOException ioe) {
				throw new IllegalStateException(ioe.toString());
			}
			onepixel = bos.toByteArray();
		}
		// A copy is returned, so a caller that changes its array cannot alter the cached bytes.
		return onepixel.clone();
	}
}

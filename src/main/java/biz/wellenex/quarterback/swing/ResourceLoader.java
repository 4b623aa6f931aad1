/*
 * Finds class path resources through either a configured class loader or the system class loader.
 * Image lookups try each registered icon prefix in insertion order and return the first match,
 * getResourceURL does the same over a separate prefix list, and getURL uses the name unchanged.
 * Prefixes and the class loader are static shared state, so they should be set before the first
 * lookup.
 */
package biz.wellenex.quarterback.swing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A class for accessing embedded resource files. There are separate prefix
 * lists for icons and other resources.<br>
 * We define the System default classloader per default. However, an other
 * classloader can be set 
 * with {@link #setClassLoader(ClassLoader cl)}.<br>
 * 
 */
public final class ResourceLoader {

	/**
	 * Prefixes are joined to the file name by plain concatenation, so "icons/" plus "open.png"
	 * gives "icons/open.png"; any separator must be part of the prefix.
	 */
	private static List iconprefixes = new ArrayList();

	private static List resourceprefixes = new ArrayList();

	private static ClassLoader cl = null;

	private ResourceLoader() {
	}

	public final static URL getURL(String resourcefile) {
		return cl != null ? cl.getResource(resourcefile) : ClassLoader
				.getSystemResource(resourcefile);
	}

	private final static URL getImageURL(String resourcefile) {
		URL purl = null;
		Iterator it;
		// Only one branch of the conditional runs, so each pass uses exactly one prefix. The loop
		// stops at the first non-null URL and returns null when no prefix matches or none is
		// registered.
		for (it = iconprefixes.iterator(); it.hasNext() && purl == null;) {
			purl = (cl != null) ? cl.getResource((String) it.next()
					+ resourcefile) : ClassLoader
					.getSystemResource((String) it.next() + resourcefile);
		}
		return purl;
	}

	public final static URL getResourceURL(String resourcefile) {
		URL purl = null;
		Iterator it;
		for (it = resourceprefixes.iterator(); it.hasNext() && purl == null;) {
			purl = cl != null ? cl.getResource((String) it.next()
					+ resourcefile) : ClassLoader
					.getSystemResource((String) it.next() + resourcefile);
		}
		return purl;
	}

	public final static BufferedImage getBufferedImage(String resourcefile) {
		try {
			URL purl = getImageURL(resourcefile);
			if (purl == null)
				return null;
			// An IOException while reading is mapped to null, so callers cannot tell a missing
			// image from an unreadable one.
			return ImageIO.read(purl);
		} catch (NullPointerException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public final static ImageIcon getImageIconOrNull(String resourcefile,
			String icondescription) {
		try {
			URL purl = getImageURL(resourcefile);
			if (purl == null)
				return null;
			return (icondescription != null) ? new ImageIcon(purl,
					icondescription) : new ImageIcon(purl);
		} catch (NullPointerException e) {
			return null;
		}
	}

	public final static ImageIcon getImageIcon(String resourcefile,
			String icondescription) {
		ImageIcon retval = getImageIconOrNull(resourcefile, icondescription);
		// The fallback icon is built from the bytes of
		// ImageMixer.getOnePixelTransparentPNGImageData(), so this method never returns null.
		return retval == null ? new ImageIcon(ImageMixer
				.getOnePixelTransparentPNGImageData()) : retval;
	}

	public static ImageIcon getImageIconOrNull(String resourcefile) {
		return getImageIconOrNull(resourcefile, null);
	}

	public static ImageIcon getImageIcon(String resourcefile) {
		return getImageIcon(resourcefile, null);
	}

	public static Icon getIcon(String resourcefile, String icondescription) {
		return getImageIcon(resourcefile, icondescription);
	}

	public static Icon getIcon(String resourcefile) {
		return getImageIcon(resourcefile);
	}

	public static void addIconPath(String prefix) {
		// Duplicates are ignored, so each prefix is probed once and keeps its first position in
		// the search order.
		if (!iconprefixes.contains(prefix))
			iconprefixes.add(prefix);
	}

	public static void addResourcePath(String prefix) {
		if (!resourceprefixes.contains(prefix))
			resourceprefixes.add(prefix);
	}

	public static void setClassLoader(ClassLoader classLoader) {
		// Passing null sends all later lookups back to the system class loader.
		cl = classLoader;
	}

}

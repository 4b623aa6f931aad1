/*
 * Exposes two custom charsets through the java.nio charset provider interface, so Charset.forName
 * can resolve them once this provider is registered. Lookup compares the requested name exactly,
 * case included, with each charset's canonical name and aliases, and returns null when none
 * matches.
 */
package biz.wellenex.quarterback.util;

import biz.wellenex.quarterback.charset.GSMCharset;
import biz.wellenex.quarterback.charset.HexNibbleCharset;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Custom Charsets
 * 
 */
public class CharsetProvider extends java.nio.charset.spi.CharsetProvider {
    private List mycharsets;

    public CharsetProvider() {
        mycharsets = Arrays.asList(new Charset[]{ 
            new GSMCharset(), new HexNibbleCharset()});
    }

    public Iterator charsets() {
        return mycharsets.iterator();
    }

    public Charset charsetForName(String charsetName) {
        Iterator it = charsets();
        while (it.hasNext()) {
            Charset charset = (Charset)it.next();
            if (charset.name().equals(charsetName)
                    || charset.aliases().contains(charsetName))
                return charset;
        }
        return null;
    }
}

package biz.wellenex.quarterback.swing;

import javax.swing.plaf.metal.DefaultMetalTheme;

/** The Metal theme of the demos. */
public class MyMetalTheme extends DefaultMetalTheme {

	public String getName() {
		return "Quarterback";
	}
}

package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

import biz.wellenex.quarterback.util.RB;

/** Builds combo boxes for choosing a locale. */
public final class LocaleSelector {

	private LocaleSelector() {
	}

	/**
	 * @param locales locale codes such as "de_DE" or Locale objects; null or empty for all available locales
	 * @return a combo box whose items are the locale codes, showing the locales' names; the first is selected
	 */
	public static JComboBox getComboBox(List locales) {
		if (locales == null || locales.isEmpty()) locales = Arrays.asList(Locale.getAvailableLocales());
		JComboBox retval = new JComboBox();
		for (Iterator it = locales.iterator(); it.hasNext();)
			retval.addItem(it.next().toString().trim());
		retval.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				String name = value == null ? "" : RB.getLocale(value.toString()).getDisplayName();
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});
		return retval;
	}
}

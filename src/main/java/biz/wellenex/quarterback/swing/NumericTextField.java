package biz.wellenex.quarterback.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text field that takes an integer: digits with an optional leading minus. */
public class NumericTextField extends JTextField {

	public NumericTextField(int columns) {
		super(columns);
		setDocument(new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null) return;
				String text = getText(0, getLength());
				String result = text.substring(0, offs) + str + text.substring(offs);
				if (result.matches("-?[0-9]*")) super.insertString(offs, str, a);
			}
		});
	}

	/** @return the value, 0 if the field is empty or holds no number */
	public int getInt() {
		try {
			return Integer.parseInt(getText());
		} catch (NumberFormatException nfe) {
			return 0;
		}
	}

	public void setInt(int i) {
		setText(Integer.toString(i));
	}

	/** Sets the value; null clears the field. */
	public void setInteger(Integer i) {
		setText(i == null ? "" : i.toString());
	}
}

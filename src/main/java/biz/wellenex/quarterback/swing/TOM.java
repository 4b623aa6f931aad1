/*
 * Builds and labels Swing actions, buttons, menus, labels, frames and tabs from a ResourceBundle,
 * keyed by a resource name plus fixed suffixes. Each builder first calls getStringAndIcon for the
 * text and icon. It then reads the optional ".tip" and ".mnem" entries, plus ".pressediconfile"
 * for buttons, and skips any entry whose MissingResourceException it catches. The class keeps no
 * state, so its methods can be called in any order.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.Component;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

/**
 * This class creates the Swing elements using ResourceBundles.
 */
public class TOM {
	/**
	 * Only static methods are offered, so the private constructor blocks instances.
	 */
	private	TOM() {}
						
						
						
	/**
	 * Returns {text, icon}. When "<resname>.iconfile" is absent, the icon stays null and the text
	 * comes from RB.getString. When it is present, the text is read straight from the bundle and
	 * stays null if that key is absent, which allows an icon-only entry.
	 */
	private static	Object[] getStringAndIcon( ResourceBundle rb, String resname ) {
		Object	retval[] = new Object[2];
		try 	{ retval[1] = ResourceLoader.getIcon( rb.getString( resname + ".iconfile" ) ); }
		catch ( MissingResourceException mre )
			{ retval[0] = RB.getString( rb, resname ); return retval; }
		try 	{ retval[0] = rb.getString( resname ); }
		catch( MissingResourceException mre ) {}
		return retval;
	}
						
						
						
						
	public static Action makeAction( ResourceBundle rb, String resname, Action action ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		// Null parts are skipped, so a NAME or SMALL_ICON the caller already put on the action
		// survives.
		if ( parts[0] != null ) action.putValue( Action.NAME, parts[0] );
		if ( parts[1] != null ) action.putValue( Action.SMALL_ICON, parts[1] );

		try { 	action.putValue( Action.SHORT_DESCRIPTION, rb.getString( resname + ".tip" ) ); }
		catch( MissingResourceException mre )	{}
		try { String strw = rb.getString( resname + ".mnem" );
			// Only the first character counts, and it is upper-cased into a key code: "x" gives
			// 'X', stored as 88. Catching Exception also skips an empty ".mnem" value, whose
			// charAt(0) would throw.
			action.putValue( Action.MNEMONIC_KEY, new Integer( Character.toUpperCase( strw.charAt(0 ) ) ) );
		} catch( Exception mre )	{}
		return action;
	}

							

	public static JButton makeJButton( ResourceBundle rb, String resname ) {
		// The cast holds because makeAnyButton returns the same object it was given.
		return (JButton ) makeAnyButton( rb, resname, new JButton() );
	}
	public static JButton makeJButton( ResourceBundle rb, String resname, JButton b ) {
		return (JButton ) makeAnyButton( rb, resname, b );
	}

	public static AbstractButton makeAnyButton( ResourceBundle rb, String resname, AbstractButton b ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		// Unlike makeAction, a null text or icon is set as it is, clearing whatever the passed
		// button already had.
		b.setText( (String ) parts[0] );
		b.setIcon( (Icon ) parts[1] );
		try { 	b.setPressedIcon(
			ResourceLoader.getIcon( rb.getString( resname + ".pressediconfile" ) ) );
		} catch( MissingResourceException mre )	{}
		try { 	b.setToolTipText( rb.getString( resname + ".tip" ) ); }
		catch( MissingResourceException mre )	{}
		try { String strw = rb.getString( resname + ".mnem" );
			b.setMnemonic( strw.charAt(0 ) );
		} catch( Exception mre )	{}
		// The resource name becomes the action command, so one listener can tell buttons apart by
		// their key.
		b.setActionCommand( resname );
		return b;
	}
	
	
	public static JMenu makeJMenu( ResourceBundle rb, String resname ) {
		return (JMenu ) makeAnyButton( rb, resname, new JMenu() );
	}


	public static JRadioButton makeJRadioButton( ResourceBundle rb, String resname ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		// Picks the constructor by which parts exist: no text gives an icon-only button, and that
		// icon may be null too. No icon gives text only, and otherwise both are used.
		JRadioButton	b = parts[0] == null ? new JRadioButton( (Icon ) parts[1] )
			: parts[1] == null ? new JRadioButton( (String ) parts[0] )
			: new JRadioButton( (String ) parts[0], (Icon ) parts[1] );
		try { 	b.setToolTipText( rb.getString( resname + ".tip" ) ); }
		catch( MissingResourceException mre )	{}
		try { String strw = rb.getString( resname + ".mnem" );
			b.setMnemonic( strw.charAt(0 ) );
		} catch( Exception mre )	{}
		return b;
	}
	
	public static JCheckBox makeJCheckBox( ResourceBundle rb, String resname ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		// Same constructor choice as makeJRadioButton.
		JCheckBox	b = parts[0] == null ? new JCheckBox( (Icon ) parts[1] )
			: parts[1] == null ? new JCheckBox( (String ) parts[0] )
			: new JCheckBox( (String ) parts[0], (Icon ) parts[1] );
		try { 	b.setToolTipText( rb.getString( resname + ".tip" ) ); }
		catch( MissingResourceException mre )	{}
		try { String strw = rb.getString( resname + ".mnem" );
			b.setMnemonic( strw.charAt(0 ) );
		} catch( Exception mre )	{}
		return b;
	}


	public static JLabel makeLinkedJLabel( ResourceBundle rb, String resname, Component lc ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		// JLabel.CENTER alignment applies only when both text and icon exist.
		JLabel	l = parts[0] == null ? new JLabel( (Icon ) parts[1] )
			: parts[1] == null ? new JLabel( (String ) parts[0] )
			: new JLabel( (String ) parts[0], (Icon ) parts[1], JLabel.CENTER );
		try { 	l.setToolTipText( rb.getString( resname + ".tip" ) ); }
		catch( MissingResourceException mre )	{}
		// The mnemonic is read only when a target component is given. setLabelFor runs first, so a
		// missing or empty ".mnem" still leaves the label linked.
		try { 	if ( lc != null ) {
			l.setLabelFor( lc );
			l.setDisplayedMnemonic( rb.getString( resname + ".mnem" ).charAt(0 ) );
			}
		} catch( Exception mre )	{}
		return l;
	}
	
	public static JLabel makeJLabel( ResourceBundle rb, String resname ) {
		return makeLinkedJLabel( rb, resname, null );
	}


	public static	JInternalFrame makeJInternalFrame( ResourceBundle rb
					, String resname, JInternalFrame theframe ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		// Missing parts leave the frame's existing title or icon in place.
		if ( parts[0] != null ) theframe.setTitle( (String ) parts[0] );
		if ( parts[1] != null ) theframe.setFrameIcon(  (Icon ) parts[1] );
		return theframe;
	}
	
	public static JInternalFrame makeJInternalFrame(ResourceBundle rb, String resname){
		return makeJInternalFrame(rb, resname, new JInternalFrame());
	}


	public static	JFrame makeJFrame( ResourceBundle rb, String resname, JFrame theframe ) {
		Object[]	parts = getStringAndIcon( rb, resname );
		if ( parts[0] != null ) theframe.setTitle( (String ) parts[0] );
		// The icon must be an ImageIcon, since its Image becomes the frame icon; any other Icon
		// type fails the cast.
		if ( parts[1] != null ) theframe.setIconImage(
					(( ImageIcon ) parts[1] ).getImage() );
		return theframe;
	}
	public static JFrame makeJFrame(ResourceBundle rb, String resname){
		return makeJFrame(rb, resname, new JFrame());
	}

	
	public static JTabbedPane addTabbedPane (ResourceBundle rb, JTabbedPane jtp, Component co, String name) {
		String	tip = null;
		Object[]	parts = getStringAndIcon( rb, name );
		try { tip = rb.getString( name + ".tip" ); }
		 catch( MissingResourceException mre ) {}
		// A missing title, icon or tip goes through as null, and a null tip gives the tab no
		// tooltip.
		jtp.addTab( (String ) parts[0], (Icon ) parts[1], co, tip );
		return jtp;
	}

}

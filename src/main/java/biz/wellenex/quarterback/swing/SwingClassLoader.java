/*
 * Registers extra look and feel entries by class name with UIManager and maps two library UI class
 * IDs to their basic delegate classes. loadClasses should run before those components are created
 * so that UIManager can find their delegates.
 */
package biz.wellenex.quarterback.swing;

import javax.swing.UIManager;

/**
 * Class for initializing all elements of Quarterback Swing library.
 */
public class SwingClassLoader {

	/**
	 * Load all elements of Quarterback Swing library available.<br>
	 * Add PLAF{@link UIManager.LookAndFeelInfo} for 
	 * Kunststoff LAF, Swing Look and Feel supplement (Slaf LAF) and GTK LAF to
	 * the {@link UIManager}.<br>
	 * Set UIManager default UI classes.
	 */
	public static void loadClasses() {
		// install PLAF
		UIManager.installLookAndFeel("Kunststoff",
				"com.incors.plaf.kunststoff.KunststoffLookAndFeel");
		// installLookAndFeel records only the name and the class name. The class is resolved only
		// when that look and feel is chosen.
		UIManager.installLookAndFeel("Versatile",
				"com.memoire.slaf.SlafLookAndFeel");
		UIManager.installLookAndFeel("GTK+",
				"com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
		
		// Set Quarterback Swing default UI classes
		UIManager.put("biz.wellenex.quarterback.swing.MultiColorLabelUI",
				"biz.wellenex.quarterback.swing.BasicMultiColorLabelUI");
		UIManager.put("biz.wellenex.quarterback.swing.TitleLabelUI",
				"biz.wellenex.quarterback.swing.BasicTitleLabelUI");
	}

}

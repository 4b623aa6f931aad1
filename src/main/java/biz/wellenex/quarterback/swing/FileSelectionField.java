/*
 * Pairs a text field holding a path with a "..." button that opens a JFileChooser, filtered either
 * to directories only or to a semicolon-separated extension list. The chooser starts from the path
 * in the field, and an approved choice writes its absolute path back into the field. Each document
 * change fires a "FILENAME" property change carrying the previously reported text and the current
 * text.
 */
package biz.wellenex.quarterback.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class FileSelectionField extends JPanel {
    private JTextField namefield;
    private JButton selboxbutton;
    private JFileChooser jfc;

    private String filterdesc;

    private String lastsentfilename = "";

    
    public FileSelectionField(int fieldsize, boolean filterdironly,
                                String filterexts, String fd){
	// A size below 1 falls back to 50 columns, so 0 or -3 gives a 50-column field.
	namefield=new JTextField(fieldsize<1? 50 : fieldsize);
	selboxbutton=new JButton("...");
	// A null description becomes "", and this string is both the filter description and the
	// chooser's approve-button text.
	filterdesc = fd == null ? "" : fd;

	setLayout(new BorderLayout());
	add("Center", namefield);
	add("East", selboxbutton);
	
	jfc = new JFileChooser();
	FileFilter ff = filterdironly ?
	    new MyFileFilter(true, filterdesc)
	    : new MyFileFilter(filterexts, filterdesc);
	
	jfc.setFileFilter(ff);
	// Directories stay selectable in extension mode; in directory-only mode the filter hides plain
	// files, leaving only directories to pick.
	jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	selboxbutton.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e) {
	    jfc.setCurrentDirectory(new File(namefield.getText()));
	    if (jfc.showDialog(FileSelectionField.this, filterdesc)
	                         == JFileChooser.APPROVE_OPTION) {
		// Reached only on approval, so cancel leaves the text unchanged; the new text reaches
		// listeners through the document listener below.
		namefield.setText(jfc.getSelectedFile().getAbsolutePath());
	    }
	}});

	namefield.getDocument().addDocumentListener(new DocumentListener() {
	    public void changedUpdate(DocumentEvent e) {
		doUpdate();
	    }
	    public void insertUpdate(DocumentEvent e) {
		doUpdate();
	    }
	    public void removeUpdate(DocumentEvent e) {
		doUpdate();
	    }
	    // The old value is the last text reported, not the text before this edit. setText on a
	    // non-empty field can arrive as a remove then an insert, so listeners may see an
	    // intermediate empty value.
	    private void doUpdate() {
		String old = lastsentfilename;
		lastsentfilename = namefield.getText();
		firePropertyChange("FILENAME", old, lastsentfilename);
	    }
	});
    }


    public void setFilename(String filename) {
	namefield.setText(filename);
    }

    public String getFilename() {
	return namefield.getText();
    }

    /**
     * The children are switched explicitly because disabling the panel alone does not disable
     * them.
     */
    public void setEnabled(boolean e) {
	namefield.setEnabled(e);
	selboxbutton.setEnabled(e);
	super.setEnabled(e);
    }

    private static class MyFileFilter extends FileFilter {
        private Set allowedexts = null;
	private String description = null;
	private boolean dironly = false;

        public MyFileFilter() {
        }
	public MyFileFilter(boolean don) {
	    dironly = don;
	}
	public MyFileFilter(boolean don, String descr) {
	    dironly = don;
	    description = descr;
	}
        public MyFileFilter(String exts, String descr){
            setExtensions(exts);
	    description = descr;
        }

        /**
         * Directories are accepted even in directory-only mode so the user can still navigate.
         */
        public boolean accept(File f) {
            if (f != null)  {
                if (f.isDirectory())
                    return true;
		// A null set means any extension. A file without one yields null from getExtension, which
		// no set built from tokens contains, so such files are hidden once extensions are given.
		if (f.isFile() && !dironly &&
		      (allowedexts == null ||
		         allowedexts.contains(getExtension(f)))) {
		    return true;
		}
            }
            return false;
        }

        private String getExtension(File f) {
            if (f != null) {
                String filename = f.getName();
                // "a.tar.gz" gives "gz", while ".bashrc" (dot at 0) and "file." (trailing dot)
                // both give null.
                int i = filename.lastIndexOf('.');
                if(i>0 && i<filename.length()-1)
                    return filename.substring(i+1).toLowerCase();
            }
            return null;
        }

        public void setExtensions(String exts) {
            // Null, empty and "*" all lift the restriction.
            if (exts == null || exts.length() == 0 || "*".equals(exts)) {
		allowedexts = null;
	    } else {
		allowedexts = new HashSet();
		// "TXT;Csv" gives {txt, csv}, and empty tokens from ";;" are skipped, but spaces are kept,
		// so " csv" never matches.
		StringTokenizer tokenizer = new StringTokenizer(exts, ";");
		while (tokenizer.hasMoreTokens()) {
		    String token = tokenizer.nextToken().toLowerCase();
		    allowedexts.add(token);
		}
	    }
	}

        public String getDescription() {
	    return description == null ? "" : description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}

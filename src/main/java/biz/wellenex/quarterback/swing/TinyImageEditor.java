/*
 * Shows one image, given as encoded bytes, in a Swing panel and lets the user crop a selected
 * rectangle, rescale it to new pixel sizes, switch between PNG and JPEG output with a chosen JPEG
 * quality, and undo everything back to the given bytes. setImage stores the bytes and restoreImage
 * decodes them into a working BufferedImage. Crop and rescale replace that working image, and
 * createResultBytes encodes it into new bytes and, for JPEG, decodes them again as a preview.
 * showImage passes the right image to the ScalingImagePane and updates the size label. The edited
 * flag decides whether getImage returns the new or the original bytes, and each change of that
 * flag fires an "EDITED" property change. The public entry points re-post themselves to the event
 * dispatch thread, so all state is touched there.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
* TinyImageEditor is a compact (small) editor which allows to crop or
* scale the image contained - or, if nothing arrived yet, simply leaves
* some blank space.
* <p>
* The TinyImageEditor should be wrapped in a wrapper component.
* The wrapper component can be notified of an edit by the
* property change kind "EDITED".
* Additionally "isEdited()" returns true when the image
* has been edited.
*/
public class TinyImageEditor extends JPanel {

    /**
     * Shared by all instances; the rescale dialog registers it under the "scaledlg" key.
     */
    private static Hotkeys hotkeys = new Hotkeys();

    /**
     * Shared by all instances and used only by the rescale dialog to show the scale factor; the
     * static block fixes it to two decimals, so a factor of 1.5f is shown as 150.00 percent in the
     * locale's form.
     */
    private static final NumberFormat percentformatter =
            NumberFormat.getPercentInstance();

    /**
     * Bundle looked up for this instance; it supplies every button label, dialog title and the
     * info label template.
     */
    private ResourceBundle rb = RB.getBundle( this);

    /**
     * Displays the current image and provides the rectangle selection that processCrop cuts out.
     */
    private ScalingImagePane sip;

    private JButton rescalebutton, cropbutton, jqbutton, undobutton;
    private JRadioButton lossybutton, losslessbutton;
    private JLabel imageinfolabel;
    private Box buttonbox;

    /**
    * Contains the original image data as passed to setImage().
    */
    private byte[] originalbytes;

    /**
     * Working image that crop and rescale replace; restoreImage decodes it from originalbytes and
     * sets it to null when decoding fails.
     */
    private BufferedImage losslessimage;
    /**
     * What the encoded result looks like once decoded again; for PNG output it is the working
     * image itself. It is shown only while edited and lossy are both true.
     */
    private BufferedImage lossyimage;
    /**
     * Encoded form of the working image written by createResultBytes; restoreImage resets it to
     * null.
     */
    private byte[] resultbytes;

    /**
     * originallossy is the caller's flag from setImage; lossy is the output format currently
     * chosen, and undo resets it to originallossy.
     */
    private boolean originallossy, lossy;

    /**
     * The constructor leaves this true, so the first setEdited(false) from clear or restoreImage
     * is not swallowed by the equality check and really fires "EDITED" and disables undo.
     */
    private boolean edited;

    /**
     * Pixel size of the working image as last shown; the rescale dialog fills its fields from
     * these and computes factors against them.
     */
    private int xsize, ysize;
    /**
     * Current scale factor in the rescale dialog; a negative value tells the dialog's document
     * listener to ignore field changes.
     */
    private float resizefactor;

    /**
     * JPEG quality in the 0 to 1 range that ImageWriteParam expects; the quality slider shows it
     * times 100.
     */
    private float lossyquality;

    static {
        percentformatter.setMinimumFractionDigits( 2);
        percentformatter.setMaximumFractionDigits( 2);
    }

    /**
     * Builds the layout: info label on top, image pane in the centre, button row at the bottom;
     * everything stays hidden until an image arrives.
     */
    public TinyImageEditor() {
        setLayout( new BorderLayout());
        add( "North", imageinfolabel = new JLabel( " "));
        imageinfolabel.setHorizontalAlignment( JLabel.CENTER);
        imageinfolabel.setBorder( new CompoundBorder(
                BorderFactory.createEmptyBorder( 3, 3, 3, 3),
                new CompoundBorder(
                        BorderFactory.createBevelBorder( BevelBorder.LOWERED),
                        BorderFactory.createEmptyBorder( 3, 3, 3, 3))));
        add( "Center", sip = new ScalingImagePane());
        buttonbox = Box.createHorizontalBox();
        buttonbox.add( Box.createHorizontalGlue());
        buttonbox.add( cropbutton = TOM.makeJButton( rb, "button.crop"));
        buttonbox.add( rescalebutton = TOM.makeJButton( rb, "button.rescale"));
        buttonbox.add( Box.createHorizontalStrut( 15));
        buttonbox.add( losslessbutton = TOM.makeJRadioButton( rb, "button.lossless"));
        buttonbox.add( lossybutton = TOM.makeJRadioButton( rb, "button.lossy"));
        // Grouping makes the lossless and lossy radio buttons mutually exclusive.
        ButtonGroup bgr = new ButtonGroup();
        bgr.add( losslessbutton);
        bgr.add( lossybutton);
        buttonbox.add( jqbutton = TOM.makeJButton( rb, "button.jpegquality"));
        buttonbox.add( Box.createHorizontalStrut( 15));
        buttonbox.add( undobutton = TOM.makeJButton( rb, "button.undo"));
        buttonbox.add( Box.createHorizontalGlue());
        buttonbox.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5));
        add( "South", buttonbox);

        cropbutton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    processCrop();
                }
            });

        rescalebutton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    showRescaleDialog();
                }
            });

        jqbutton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    showJpegQualityDialog();
                }
            });

        undobutton.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    restoreImage();
                }
            });

        // Default JPEG quality used until the quality dialog changes it.
        lossyquality = 0.7f;
        // Shared by both radio buttons; the equality check ignores a click on the choice that is
        // already active, so it neither marks the image edited nor encodes it again.
        ActionListener lossyal = new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    boolean newlossy = lossybutton.isSelected();
                    if( newlossy == lossy) {
                        return;
                    }
                    lossy = newlossy;
                    // The quality button only makes sense for JPEG output.
                    jqbutton.setEnabled( lossy);
                    setEdited( true);
                    createAndShowResultBytes();
                }
            };
        losslessbutton.addActionListener( lossyal);
        lossybutton.addActionListener( lossyal);

        sip.setRectangleSelectable( true);

        // Any property change of the pane re-checks the selection, so crop is enabled exactly
        // while a rectangle is selected.
        sip.addPropertyChangeListener( new PropertyChangeListener() {
                public void propertyChange( PropertyChangeEvent evt) {
                    cropbutton.setEnabled( sip.isRectangleSelected());
                }
            });

        originalbytes = null;
        imageinfolabel.setVisible( false);
        sip.setVisible( false);
        buttonbox.setVisible( false);
        edited = true;
    } // ctor

    /**
    * Clears the image.
    * The clear method can be called from any thread.
    */
    public void clear() {
        // Called off the event thread, it posts itself to that thread and returns, so the work
        // runs once and only there.
        if( !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        clear();
                    }
                });
            return;
        }
        // With no original bytes, restoreImage, showImage and createResultBytes return early, and
        // with edited false getImage returns null.
        originalbytes = null;
        imageinfolabel.setVisible( false);
        sip.setVisible( false);
        buttonbox.setVisible( false);
        setEdited( false);
    } // clear

    /**
    * Sets a new image. byte[] versus Image is a decision about
    * data memory management which is delegated to the parent.
    *
    * @param imagedata The image contained in a W3C conformable format.
    *      At this point, the format is not checked but instead it is
    *      tried to display it immediately.
    * @param lossyflag Set to true if the image is either JPEG or another
    *      lossy format.
    * <p>
    * The setImage method can be called from any thread.
    */
    public void setImage( final byte[] imagedata,
            final boolean lossyflag) {
        // Same re-posting as in clear: the real work runs only on the event dispatch thread.
        if( !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        setImage( imagedata, lossyflag);
                    }
                });
            return;
        }
        // The caller's array is stored as is and is what getImage returns until an edit happens.
        originalbytes = imagedata;
        originallossy = lossyflag;
        imageinfolabel.setVisible( true);
        sip.setVisible( true);
        buttonbox.setVisible( true);
        // Decodes the new bytes, resets all edit state and shows the result.
        restoreImage();
    } // setImage

    /**
    * Returns the current image bytes. If the image was edited,
    * returns the new bytes, otherwise the original bytes from
    * setImage().
    * <p>
    * Returns null if nothing arrived yet.
    */
    public byte[] getImage() {
        // Edited state yields the re-encoded bytes; otherwise the bytes given to setImage, or null
        // before any image.
        return edited ? resultbytes : originalbytes;
    } // getImage

    /**
    * Returns if the current image is a lossy format (most probably JPEG).
    */
    public boolean isLossy() {
        return lossy;
    } // isLossy

    /**
    * Returns if the image editor is 'dirty'.
    */
    public boolean isEdited() {
        return edited;
    } // isEdited

    private void setEdited( boolean newval) {
        // Setting the current value again does nothing, so no duplicate events reach the wrapper.
        if( newval == edited) return;
        boolean oldval = edited;
        edited = newval;
        undobutton.setEnabled( edited);
        // Tells the wrapper component that the dirty state changed.
        firePropertyChange( "EDITED", oldval, edited);
    } // setEdited

    private void restoreImage() {
        if( originalbytes == null) return;
        lossy = originallossy;
        // Result bytes are dropped and edited cleared before showImage, so the label reports the
        // original byte count and the working image is shown.
        resultbytes = null;
        setEdited( false);
        try {
            // ImageIO.read returns null for a format it cannot read; that case is turned into an
            // exception so both failures share the catch that disables crop and rescale.
            losslessimage = ImageIO.read(
                    new ByteArrayInputStream( originalbytes));
            if( losslessimage == null) throw new IOException( "unknown image format");
            cropbutton.setEnabled( true);
            rescalebutton.setEnabled( true);
        }
        catch( Exception e) {
            losslessimage = null;
            cropbutton.setEnabled( false);
            rescalebutton.setEnabled( false);
        }
        // setSelected fires no ActionEvent, so the shared radio listener does not run here and the
        // image is not marked edited.
        if( lossy) {
            lossybutton.setSelected( true);
        }
        else {
            losslessbutton.setSelected( true);
        }
        jqbutton.setEnabled( lossy);
        showImage();
    } // restoreImage

    private void showImage() {
        if( originalbytes == null) return;
        // The JPEG round-trip preview is shown only after an edit with lossy output; otherwise the
        // working image, which is null if decoding failed.
        sip.setImage( edited && lossy ? lossyimage : losslessimage);
        // With an undecodable image the label keeps its previous text and sizes are not updated.
        if( losslessimage == null) return;
        xsize = losslessimage.getWidth();
        ysize = losslessimage.getHeight();
        // Byte count of whichever array getImage would return.
        int resultlength = edited ? resultbytes.length : originalbytes.length;
        // Kilobytes rounded to three decimals: 1000 bytes give 0.9765625, times 1000 is 976.5625,
        // rounded to 977, divided back to 0.977.
        float kilobytes = Math.round( resultlength/ 1024.0f * 1000.0f)/ 1000.0f;
        imageinfolabel.setText( MF.format( RB.getString( rb, "imageinfo.tmpl"),
                new Double( kilobytes),
                new Integer( xsize), new Integer( ysize)));
        // Each refresh clears the crop button; it comes back when the pane reports a selected
        // rectangle through a property change.
        cropbutton.setEnabled( false);
    } // showImage

    /**
     * Encodes the working image as JPEG or PNG into resultbytes and refreshes lossyimage to match.
     */
    private void createResultBytes() {
        if( originalbytes == null) return;
        // The first writer registered for the format name is used.
        Iterator iter = ImageIO.getImageWritersByFormatName(
                lossy ? "JPG" : "PNG");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Without any writer the stream stays empty and resultbytes becomes a zero-length array.
        if( iter.hasNext()) {
            ImageWriter writer = (ImageWriter)iter.next();
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            if( lossy) {
                // ImageWriteParam accepts a compression quality only after explicit compression
                // mode is set.
                iwp.setCompressionMode( ImageWriteParam.MODE_EXPLICIT);
                iwp.setCompressionQuality( lossyquality);
            }
            MemoryCacheImageOutputStream memstream = 
                    new  MemoryCacheImageOutputStream( baos);
            writer.setOutput( memstream);
            BufferedImage image = losslessimage;
            // The working image is copied onto an opaque RGB image for JPEG; transparent pixels
            // end up over the black of the freshly created image.
            if( lossy && image.getColorModel().hasAlpha()) { // JPEG has no alpha channel
                image = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                image.getGraphics().drawImage( losslessimage, 0, 0, null);
            }
            IIOImage iioimage = new IIOImage( image, null, null);
            try {
                writer.write( null, iioimage, iwp);
                // Closing flushes the cached stream into the byte array before toByteArray reads
                // it.
                memstream.close();
            } catch( IOException e) {
                // Write failures leave as an unchecked exception, carrying only the message text.
                throw new IllegalStateException( e.toString());
            }
        }
        resultbytes = baos.toByteArray();
        // The JPEG bytes are decoded again so the pane shows the real compression artifacts.
        if( lossy) {
            try {
                lossyimage = ImageIO.read(
                        new ByteArrayInputStream( resultbytes));
            } catch( IOException e) {
                lossyimage = null;
            }
        }
        else {
            lossyimage = losslessimage;
        }
    } // createResultBytes

    private void createAndShowResultBytes() {
        createResultBytes();
        showImage();
    } // createAndShowResultBytes

    /**
     * Modal dialog with a 0 to 100 slider that previews JPEG quality live and restores the earlier
     * quality and edited state on cancel.
     */
    private void showJpegQualityDialog() {
        final JDialog jd = new JDialog( QSwingUtilities.getOutermostFrameOf( this),
                                  RB.getString( rb, "jpeg.frametitle"), true); // modal
        jd.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
        JPanel controller = ( JPanel)jd.getContentPane();

        final JLabel explainlabel = TOM.makeJLabel( rb, "jpeg.explain");

        // Captured so cancel can put quality and dirty state back.
        final float oldlossyquality = lossyquality;
        final boolean oldedited = edited;

        // Slider starts at the current quality, for example 0.7 gives 70.
        final JSlider slider = new JSlider( 0, 100, (int)(lossyquality * 100.0f));
        slider.setMajorTickSpacing( 10);
        slider.setPaintTicks( true);
        slider.setPaintTrack( true);
        slider.setPaintLabels( true);
        slider.setBorder( BorderFactory.createEmptyBorder( 5, 10, 5, 10));

        final JButton okbutt = TOM.makeJButton( rb, "dlg.okbutton");
        final JButton cancelbutt = TOM.makeJButton( rb, "dlg.cancelbutton");

        Box buttonbox = Box.createHorizontalBox();
        buttonbox.add( Box.createHorizontalGlue());
        buttonbox.add( okbutt);
        buttonbox.add( cancelbutt);
        buttonbox.add( Box.createHorizontalGlue());

        controller.add( "North", explainlabel);
        controller.add( "Center", slider);
        controller.add( "South", buttonbox);

        jd.pack();
        // Keeps the dialog at least 400 pixels wide so the slider labels have room.
        if( jd.getSize().width < 400) {
            jd.setSize( new Dimension( 400, jd.getSize().height));
        }
        jd.setResizable( false);

        // Disables the controls and shows the compute text first, then defers encoding with
        // invokeLater so the label can repaint before the event thread is busy; a further post
        // re-enables the controls afterwards.
        final ActionListener slideral = new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    okbutt.setEnabled( false);
                    cancelbutt.setEnabled( false);
                    slider.setEnabled( false);
                    explainlabel.setText( RB.getString( rb, "dlg.compute"));
                    SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                // Only recompute if the quality actually changed.
                                float newquality = slider.getValue()/ 100.0f;
                                // A null resultbytes forces encoding even when the quality is
                                // unchanged, as on the first preview after an undo.
                                if( newquality != lossyquality || resultbytes == null) {
                                    lossyquality = newquality;
                                    createAndShowResultBytes();
                                }
                                SwingUtilities.invokeLater( new Runnable() {
                                        public void run() {
                                            okbutt.setEnabled( true);
                                            cancelbutt.setEnabled( true);
                                            slider.setEnabled( true);
                                            explainlabel.setText( RB.getString( rb, "jpeg.explain"));
                                        }
                                    });
                            }
                        });
                }
            };

        // Cancel restores the old quality and dirty flag and encodes again, so bytes and preview
        // match the state before the dialog.
        cancelbutt.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    lossyquality = oldlossyquality;
                    setEdited( oldedited);
                    createAndShowResultBytes();
                    jd.dispose();
                }
            });

        // Applies the slider's current value through the same path as the timer, then marks the
        // image edited and closes.
        okbutt.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    slideral.actionPerformed( null);
                    setEdited( true);
                    jd.dispose();
                }
            });

        // One-shot 500 ms timer restarted on each settled slider change, so encoding runs once
        // after the user stops moving it.
        final Timer slidertimer = new Timer( 500, slideral);
        slidertimer.setCoalesce( true);
        slidertimer.setRepeats( false);
        slider.addChangeListener( new ChangeListener() {
                public void stateChanged( ChangeEvent e) {
                    // Intermediate values while dragging are skipped; only the released value
                    // starts the timer.
                    if( slider.getValueIsAdjusting()) return;
                    slidertimer.restart();
                }
            });

        // When the dialog appears, the image is marked edited and a preview is computed, so the
        // JPEG result at the current quality is visible at once.
        jd.addComponentListener( new ComponentAdapter() {
    
                @Override
                public void componentShown( ComponentEvent e) {
                    SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                setEdited( true);
                                slideral.actionPerformed( null);
                            }
                        });
                }
            });

        QSwingUtilities.showWindow( jd);
    } // showJpegQualityDialog

    /**
     * Modal dialog with width and height fields that keep the aspect ratio and show the resulting
     * scale factor.
     */
    private void showRescaleDialog() {
        final JDialog jd = new JDialog( QSwingUtilities.getOutermostFrameOf( this),
                                  RB.getString( rb, "resize.frametitle"), true); // modal
        jd.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
        JPanel p = ( JPanel)jd.getContentPane();
        p.setLayout( GBC.gbl);

        final JLabel explainlabel = TOM.makeJLabel( rb, "resize.explain");
        p.add( explainlabel, GBC.relemC);

        NumericTextField xfield = new NumericTextField( 6);
        NumericTextField yfield = new NumericTextField( 6);
        final JTextField factorfield = new JTextField( 6);
        xfield.setMinimumSize( xfield.getPreferredSize());
        yfield.setMinimumSize( yfield.getPreferredSize());
        factorfield.setMinimumSize( factorfield.getPreferredSize());
        // The factor field only displays the computed percentage.
        factorfield.setEditable( false);
        factorfield.setFocusable( false);
        QSwingUtilities.addLabelAndElementToPanel( p, rb, "resize.xlabel", xfield,
                GBC.elemC, GBC.relemC);
        QSwingUtilities.addLabelAndElementToPanel( p, rb, "resize.ylabel", yfield,
                GBC.elemC, GBC.relemC);
        QSwingUtilities.addLabelAndElementToPanel( p, rb, "resize.factorlabel", factorfield,
                GBC.elemC, GBC.relemC);

        final JButton okbutt = TOM.makeJButton( rb, "dlg.okbutton");
        final JButton cancelbutt = TOM.makeJButton( rb, "dlg.cancelbutton");

        Box buttonbox = Box.createHorizontalBox();
        buttonbox.add( Box.createHorizontalGlue());
        buttonbox.add( okbutt);
        buttonbox.add( cancelbutt);
        buttonbox.add( Box.createHorizontalGlue());
        p.add( buttonbox, GBC.rhorizelemC);
        jd.pack();
        jd.setResizable( false);
        cancelbutt.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    jd.dispose();
                }
            });

        // Locks the dialog, then rescales in a later event so the compute text can be painted
        // first.
        okbutt.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    explainlabel.setText( RB.getString( rb, "dlg.compute"));
                    okbutt.setEnabled( false);
                    cancelbutt.setEnabled( false);
                    xfield.setEditable( false);
                    yfield.setEditable( false);
                    SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                processRescale( xfield.getInt(), yfield.getInt());
                                jd.dispose();
                            }
                        });
                }
            });

        // The field being typed in drives the other one through a factor against the current size.
        // With an 800 by 600 image, typing 400 as width gives 0.5, height 300 and 50.00 percent.
        DocumentListener docListener = new DocumentListener() {
                public void changedUpdate( DocumentEvent e) { doUpdate( e); }
                public void insertUpdate( DocumentEvent e) { doUpdate( e); }
                public void removeUpdate( DocumentEvent e) { doUpdate( e); }

                private void doUpdate( DocumentEvent e) {
                    // A negative factor marks the seeding of the fields, which must not change
                    // anything.
                    if( resizefactor < 0) return;
                    int newsize = 0;
                    if( e.getDocument().equals( xfield.getDocument())) {
                        // The field updated by setInt has no focus, so its own document event
                        // returns here and the two fields cannot feed each other.
                        if( !xfield.hasFocus()) {
                            return;
                        }
                        newsize = xfield.getInt();
                        float newresizefactor = ( float)newsize/ xsize;
                        resizefactor = newresizefactor;
                        // The cast truncates: width 333 of 800 gives 0.41625, times 600 is 249.75,
                        // so height 249.
                        yfield.setInt( ( int)( ysize * resizefactor));
                    }
                    else {
                        if( !yfield.hasFocus()) {
                            return;
                        }
                        newsize = yfield.getInt();
                        float newresizefactor = ( float)newsize/ ysize;
                        resizefactor = newresizefactor;
                        xfield.setInt( ( int)( xsize * resizefactor));
                    }
                    factorfield.setText( percentformatter.format( resizefactor));
                    // A size of zero or less disables OK.
                    okbutt.setEnabled( newsize > 0);
                }
            };

        xfield.getDocument().addDocumentListener( docListener);
        yfield.getDocument().addDocumentListener( docListener);

        // Pressing Enter in either size field acts like OK.
        ActionListener fieldal = new ActionListener() {
                public void actionPerformed( ActionEvent e) {
                    okbutt.doClick();
                }
            };
        xfield.addActionListener( fieldal);
        yfield.addActionListener( fieldal);

        // Factor is held negative while the fields are filled with the current size, then set to
        // 1.0, shown as 100.00 percent.
        resizefactor = -1.0f;
        xfield.setInt( xsize);
        yfield.setInt( ysize);
        resizefactor = 1.0f;
        factorfield.setText( percentformatter.format( resizefactor));

        HotkeyMaker.forContainer( p, hotkeys, "scaledlg", null, null);
        QSwingUtilities.showWindow( jd);
    } // showRescaleDialog

    /**
     * Scales smoothly and draws the result into a new RGB image, which replaces the working image
     * and has no alpha channel.
     */
    private void processRescale( int newx, int newy) {
        Image img = losslessimage.getScaledInstance( newx, newy,
                Image.SCALE_SMOOTH);
        losslessimage = new BufferedImage( newx, newy, BufferedImage.TYPE_INT_RGB);
        losslessimage.getGraphics().drawImage( img, 0, 0, null);
        setEdited( true);
        createAndShowResultBytes();
    } // processRescale

    private void processCrop() {
        Rectangle croprect = sip.getSelectedRectangle();
        // Nothing is selected, so there is nothing to crop.
        if( croprect == null) return;
        Image img = losslessimage.getSubimage( croprect.x, croprect.y,
                croprect.width, croprect.height);
        // getSubimage shares the source raster, so the region is copied into a new RGB image that
        // becomes the working image.
        losslessimage = new BufferedImage( croprect.width, croprect.height,
                BufferedImage.TYPE_INT_RGB);
        losslessimage.getGraphics().drawImage( img, 0, 0, null);
        setEdited( true);
        createAndShowResultBytes();
    } // processCrop

} // TinyImageEditor

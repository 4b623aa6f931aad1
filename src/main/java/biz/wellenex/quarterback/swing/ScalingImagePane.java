/*
 * Draws one image scaled to fit the area inside the insets, never enlarged past the maximum scale,
 * and placed by horizontal and vertical alignment. Every resize calls rescale, which keeps the
 * previous scale while the ratio of new to old scale stays within the two thresholds. When
 * rectangle selection is on, mouse press, drag and release build a rectangle in component pixels.
 * That rectangle is converted to image pixels, clipped to the image and announced through property
 * changes.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ScalingImagePane extends JComponent implements
        SwingConstants {

    private Image baseimage;

    /**
     * Zero means no scale has been computed yet, which forces rescale to adopt the fitted scale.
     * setImage resets it for every new image.
     */
    private double currentscale;

    private int imagewidth, imageheight;

    private int scaledx, scaledy;

    private int scaledwidth, scaledheight;

    private int horizalign, vertalign;

    private double maximumscale;

    /**
     * Bounds on the ratio of the newly fitted scale to the current one; a ratio outside them
     * adopts the new scale. With the default of 1 for both, any change in fit rescales.
     */
    private double minthreshold;

    private double maxthreshold;

    private boolean isrectangleselectable;

    /**
     * phyrect holds the selection in component pixels and may have a negative size while dragging.
     * logrect holds it in image pixels, and drawrect is scratch space for painting.
     */
    private Rectangle phyrect, drawrect, logrect;

    private boolean isrectangleselected;

    public ScalingImagePane(int horizontalAlignment, int verticalAlignment,
            double maximumScale, double minimumThreshold, double maximumThreshold,
            Image image) {
        super();
        setHorizontalAlignment(horizontalAlignment);
        setVerticalAlignment(verticalAlignment);
        setMaximumScale(maximumScale);
        setMinimumThreshold(minimumThreshold);
        setMaximumThreshold(maximumThreshold);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                rescale();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isrectangleselectable)
                    startRectangle(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isrectangleselectable)
                    endRectangle();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (isrectangleselectable)
                    followRectangle(e);
            }
        });
        drawrect = new Rectangle();
        logrect = new Rectangle();
        phyrect = new Rectangle();
        isrectangleselected = false;
        isrectangleselectable = false;
        setImage(image);
    }

    public ScalingImagePane(int horizontalAlignment, int verticalAlignment,
            double maximumScale, double minimumThreshold, double maximumThreshold) {
        this(horizontalAlignment, verticalAlignment, maximumScale,
                minimumThreshold, maximumThreshold, null);
    }

    public ScalingImagePane(int horizontalAlignment, int verticalAlignment,
            double maximumScale) {
        this(horizontalAlignment, verticalAlignment, maximumScale, 1, 1, null);
    }

    public ScalingImagePane(int horizontalAlignment, int verticalAlignment) {
        this(horizontalAlignment, verticalAlignment, 1, 1, 1, null);
    }

    public ScalingImagePane() {
        this(CENTER, CENTER, 1, 1, 1, null);
    }

    public void setHorizontalAlignment(int alignment) {
        horizalign = alignment;
    }

    public int getHorizontalAlignment() {
        return horizalign;
    }

    public void setVerticalAlignment(int alignment) {
        vertalign = alignment;
    }

    public int getVerticalAlignment() {
        return vertalign;
    }

    public void setMaximumScale(double newmaxscale) {
        maximumscale = newmaxscale;
    }

    public double getMaximumScale() {
        return maximumscale;
    }

    public void setMinimumThreshold(double threshold) {
        minthreshold = threshold;
    }

    public double getMinimumThreshold() {
        return minthreshold;
    }

    public void setMaximumThreshold(double threshold) {
        maxthreshold = threshold;
    }

    public double getMaximumThreshold() {
        return maxthreshold;
    }

    public void setRectangleSelectable(boolean selectable) {
        isrectangleselectable = selectable;
    }

    public boolean isRectangleSelectable() {
        return isrectangleselectable;
    }

    public boolean isRectangleSelected() {
        return isrectangleselected;
    }

    /**
     * The {@link Rectangle} passed by this call (if any) is in logical
     * coordinates, i.e. start at (0,0) and its width and height are not
     * zoomed on the displayed image.
     * 
     * @return the selected {@link Rectangle}
     */
    public Rectangle getSelectedRectangle() {
        return isrectangleselected ? logrect : null;
    }

    public void setImage(Image image) {
        if (image == baseimage)
            return;
        baseimage = image;
        currentscale = 0;
        if (baseimage != null) {
            imagewidth = baseimage.getWidth(this);
            imageheight = baseimage.getHeight(this);
        }
        // A selection belongs to the previous image, so it is dropped here without any property
        // change being fired.
        isrectangleselected = false;
        rescale();
    }

    public Image getImage() {
        return baseimage;
    }

    /**
     * Recomputes the position and size of the displayed image. The scale is
     * only changed if the ratio of the new to the current scale leaves the
     * thresholds or the scaled image does not fit anymore.
     */
    public void rescale() {
        if (baseimage == null) {
            repaint(); // an image that was shown goes
            return;
        }
        Dimension d = getSize();
        Insets insets = getInsets();
        // All-zero insets are treated as none, which also skips the overflow test and the inset
        // offsets below.
        if (insets.bottom == 0 && insets.top == 0 && insets.left == 0
                && insets.right == 0)
            insets = null;
        int panelwidth = (int) d.getWidth();
        int panelheight = (int) d.getHeight();
        if (insets != null) {
            panelwidth -= insets.left + insets.right;
            panelheight -= insets.top + insets.bottom;
        }
        // Example: a 400 by 300 area and an 800 by 400 image give 0.75 and 0.5. The smaller value,
        // 0.5, wins unless the maximum scale is lower, giving a 400 by 200 image.
        double heightscale = (double) panelheight / imageheight;
        double widthscale = (double) panelwidth / imagewidth;
        double newscale = Math.min(Math.min(heightscale, widthscale),
                maximumscale);
        double scaleratio = (currentscale == 0) ? 0 : newscale / currentscale;
        // Example with thresholds 0.9 and 1.1: widening the area from 400 to 420 fits at 0.525, a
        // ratio of 1.05, so the 0.5 scale and its size are kept. The first layout always adopts
        // the new scale.
        if (currentscale <= 0
                || (insets != null && (scaledheight > panelheight || scaledwidth > panelwidth))
                || scaleratio > maxthreshold || scaleratio < minthreshold) {
            scaledwidth = (int) (imagewidth * newscale);
            scaledheight = (int) (imageheight * newscale);
            currentscale = newscale;
        }

        // Any value other than LEFT or RIGHT centres the image horizontally, and likewise any
        // value other than TOP or BOTTOM centres it vertically.
        scaledx = (horizalign == LEFT) ? 0
                : ((horizalign == RIGHT) ? panelwidth - scaledwidth
                        : (panelwidth - scaledwidth) / 2);
        scaledx += (insets != null) ? insets.left : 0;
        // In the example, a centred 200-pixel-high image in a 300-pixel area starts at (300 - 200)
        // / 2 = 50.
        scaledy = (vertalign == TOP) ? 0
                : ((vertalign == BOTTOM) ? panelheight - scaledheight
                        : (panelheight - scaledheight) / 2);
        scaledy += (insets != null) ? insets.top : 0;
        // The selection is stored in image pixels, so its on-screen rectangle is rebuilt from the
        // new offset and scale.
        if (isrectangleselected)
            refreshPhyRect();
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (baseimage != null) {
            g.drawImage(baseimage, scaledx, scaledy, scaledwidth, scaledheight,
                    this);
        }
        if (isrectangleselected) {
            // Normalises a possibly negative drag size into drawrect while leaving phyrect
            // unchanged, because the drag still extends from the original anchor.
            drawrect.x = Math.min(phyrect.x, phyrect.x + phyrect.width);
            drawrect.width = Math.abs(phyrect.width);
            drawrect.y = Math.min(phyrect.y, phyrect.y + phyrect.height);
            drawrect.height = Math.abs(phyrect.height);
            g.setPaintMode();
            g.setColor(Color.BLACK);
            g.drawRect(drawrect.x, drawrect.y, drawrect.width, drawrect.height);
            g.setColor(Color.WHITE);
            g.drawRect(drawrect.x - 1, drawrect.y - 1, drawrect.width + 2,
                    drawrect.height + 2);
        }
    }

    private void startRectangle(MouseEvent e) {
        int phyx = e.getX();
        int phyy = e.getY();
        // The press point becomes the fixed anchor, and the size stays zero until the mouse is
        // dragged.
        phyrect.setBounds(phyx, phyy, 0, 0);
        // Starting a new drag withdraws any previous selection before announcing that a new one is
        // being created.
        if (isrectangleselected)
            firePropertyChange("ISRECTANGLEAVAILABLE", true, false);
        isrectangleselected = true;
        repaint();
        firePropertyChange("ISRECTANGLECREATING", false, true);
    }

    private void followRectangle(MouseEvent e) {
        int phyx = e.getX();
        int phyy = e.getY();
        // The size is measured from the anchor and turns negative when dragging left or up.
        phyrect.setSize(phyx - phyrect.x, phyy - phyrect.y);
        repaint();
    }

    private void endRectangle() {
        // A click without a drag cancels the selection and announces only that creation has ended.
        if (phyrect.width == 0 || phyrect.height == 0) {
            isrectangleselected = false;
            firePropertyChange("ISRECTANGLECREATING", true, false);
            repaint();
            return;
        }
        phyrect.x = Math.min(phyrect.x, phyrect.x + phyrect.width);
        phyrect.width = Math.abs(phyrect.width);
        phyrect.y = Math.min(phyrect.y, phyrect.y + phyrect.height);
        phyrect.height = Math.abs(phyrect.height);
        refreshLogRect();
        // clip the logical rectangle to the image bounds
        boolean logtainted = false;
        // Example: with an 800-pixel-wide image, x = -10 and width 50 become x = 0 and width 40.
        if (logrect.x < 0) {
            logrect.width += logrect.x;
            logrect.x = 0;
            logtainted = true;
        }
        if (logrect.x + logrect.width > imagewidth) {
            logrect.width = imagewidth - logrect.x;
            logtainted = true;
        }
        if (logrect.y < 0) {
            logrect.height += logrect.y;
            logrect.y = 0;
            logtainted = true;
        }
        if (logrect.y + logrect.height > imageheight) {
            logrect.height = imageheight - logrect.y;
            logtainted = true;
        }
        // A rectangle lying wholly outside the image ends up with a non-positive size or an origin
        // past the edge, and is discarded.
        if (logrect.width < 1 || logrect.height < 1 || logrect.x >= imagewidth
                || logrect.y >= imageheight) {
            isrectangleselected = false;
            logtainted = true;
        }
        // After clipping or discarding, the drawn frame is rebuilt from logrect so the screen
        // matches what is reported.
        if (logtainted) {
            if (isrectangleselected)
                refreshPhyRect();
            repaint();
        }
        firePropertyChange("ISRECTANGLECREATING", true, false);
        if (isrectangleselected) {
            firePropertyChange("ISRECTANGLEAVAILABLE", false, true);
            // The old value is null, so this event is always delivered. Listeners receive the same
            // logrect instance that getSelectedRectangle returns, and later selections overwrite
            // it in place.
            firePropertyChange("RECTANGLE", null, logrect);
        }
    }

    private void refreshLogRect() {
        logrect.setBounds(phyrect);
        // Subtracts the image offset and divides by the scale, truncating. At scale 0.5 with the
        // image at x = 20, a physical x of 120 becomes 200.
        logrect.setLocation((int) ((logrect.x - scaledx) / currentscale),
                (int) ((logrect.y - scaledy) / currentscale));
        logrect.setSize((int) (logrect.width / currentscale), (int) (logrect.height
                / currentscale));
    }

    private void refreshPhyRect() {
        phyrect.setBounds(logrect);
        // Does the reverse mapping: multiplies by the scale and adds the offset, so 200 at scale
        // 0.5 and offset 20 returns to 120.
        phyrect.setLocation(scaledx + (int) (phyrect.x * currentscale), scaledy
                + (int) (phyrect.y * currentscale));
        phyrect.setSize((int) (phyrect.width * currentscale), (int) (phyrect.height
                * currentscale));
    }
}

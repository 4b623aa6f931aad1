package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/** A collection of prepared GridBagConstraints objects.
 * These are used in methods for the layout managers to
 * include place elements on the places where one wants. */
public class GBC extends GridBagConstraints {
    public static final GridBagLayout gbl = new GridBagLayout();
    public static final GridBagConstraints c = new GridBagConstraints();
    public static final Insets myinsets = new Insets(1,2,1,2);
    
    public static final GridBagConstraints
            elemC = makeGBC(1,1,GridBagConstraints.NONE,myinsets,
                            GridBagConstraints.WEST, 0,0),
            elemcenteredC = makeGBC(1,1,GridBagConstraints.NONE,myinsets,
                            GridBagConstraints.CENTER, 0,0),
			
            horizelemC = makeGBC(1,1,GridBagConstraints.HORIZONTAL,myinsets,
                            GridBagConstraints.WEST, 1,0),

            horizelemcenteredC = makeGBC(1,1,GridBagConstraints.HORIZONTAL,
	                             myinsets, GridBagConstraints.CENTER, 1,0),
			    
            relemC = makeGBC(GridBagConstraints.REMAINDER,1,
                            GridBagConstraints.NONE,myinsets,
                            GridBagConstraints.WEST, 0,0),
            relemcenteredC = makeGBC(GridBagConstraints.REMAINDER,1,
             GridBagConstraints.NONE, myinsets,GridBagConstraints.CENTER, 0,0),
			
            fillC = makeGBC(1,1,
			    GridBagConstraints.BOTH,
                            myinsets, GridBagConstraints.CENTER, 0,0),
            rfillC = makeGBC(GridBagConstraints.REMAINDER,1,
			    GridBagConstraints.BOTH,
                            myinsets, GridBagConstraints.CENTER, 0,0),
            rnorthwestfillC = makeGBC(GridBagConstraints.REMAINDER,1,
			    GridBagConstraints.BOTH,
                            myinsets, GridBagConstraints.CENTER, 0,0),
			 
            rhorizelemC = makeGBC(GridBagConstraints.REMAINDER,1,
                                  GridBagConstraints.HORIZONTAL,
                                  myinsets, GridBagConstraints.WEST, 1,0),
            rhorizelemcenteredC = makeGBC(GridBagConstraints.REMAINDER, 1,
                     GridBagConstraints.HORIZONTAL, myinsets,
                     GridBagConstraints.WEST, 1,0),

            expandingtableC = makeGBC(GridBagConstraints.REMAINDER, 1,
                                      GridBagConstraints.BOTH, myinsets,
                                      GridBagConstraints.CENTER, 1,1),

	    spacefillingC = makeGBC(GridBagConstraints.REMAINDER, 1,
                                      GridBagConstraints.BOTH, null,
                                      GridBagConstraints.CENTER, 1,1),
	    
            nonlastexpandingtableC = makeGBC(1, 1,
                                      GridBagConstraints.BOTH, myinsets,
                                      GridBagConstraints.CENTER, 1,1),

            expandingverticalC = makeGBC(GridBagConstraints.REMAINDER, 1,
                                      GridBagConstraints.VERTICAL, myinsets,
                                      GridBagConstraints.CENTER, 0,1),
            expandingverticalupperC = makeGBC(GridBagConstraints.REMAINDER, 1,
                                      GridBagConstraints.VERTICAL, myinsets,
                                      GridBagConstraints.NORTH, 0,1),

            separatorHC = makeGBC(GridBagConstraints.REMAINDER, 1,
                                  GridBagConstraints.BOTH, 
				  new Insets(3,5,3,5),
                                  GridBagConstraints.CENTER, 0,0),

            singlecenterC = makeGBC(GridBagConstraints.REMAINDER, 1,
                                    GridBagConstraints.BOTH, null,
                                    GridBagConstraints.CENTER, 0,0);
    

    private GBC() {
    }

    /** Factory for GridBagConstraints.
     * insets == null will cause the default insets to be kept.
     * <br><strong>Hint</strong>:
     * Use the class value {@link #gbl} for the gridbag layout.
     * @see Insets#Insets
     * @see GridBagLayout
     * @return a GridBagContraints object with the given values
     * @see #makeGBC(int, int, int, Insets, int, int, int)
     */
    public static final GridBagConstraints makeGBC(int gridx, int gridy,
                                            int gridwidth, int gridheight,
                                            int fill, int ipadx, int ipady,
	                                    Insets insets,
	                                    int anchor, int weightx, int weighty){
	GridBagConstraints c=new GridBagConstraints();
	c.gridx= gridx;
	c.gridy= gridy;
	c.gridwidth= gridwidth;
	c.gridheight= gridheight;
	c.fill= fill;
	c.ipadx= ipadx;
	c.ipady= ipady;
	if (insets != null)
	    c.insets= insets;
	c.anchor= anchor;
	c.weightx= weightx;
	c.weighty= weighty;
	return c;
    }
    
    /** relative position with gridx, gridy == -1
     * @return a GridBagContraints object with the given values
     * @see #makeGBC(int, int, int, int, int, int, int, Insets, int, int, int)
     */
    public static final GridBagConstraints makeGBC(int gridwidth, int gridheight,
                                            int fill,
	                                    Insets insets,
	                                    int anchor, int weightx, int weighty){
	return makeGBC(-1,-1,gridwidth,gridheight,fill,0,0,
	                                 insets, anchor, weightx, weighty);
    }

    /** Returns a copy of {@code orig}.
     * @param orig a GridBagConstraints object to make a copy of
     * @return a copy of orig
     */
    public static final GridBagConstraints copy(GridBagConstraints orig) {
        return (GridBagConstraints)(orig.clone());
    }

    /** Returns a JPanel containing only the component,
     * centered and without excess space.
     */
    public static final JPanel packedPanel(Component c) {
	JPanel p = new JPanel(gbl);
	p.add(c, singlecenterC);
	return p;
    }
}

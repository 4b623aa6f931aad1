package biz.wellenex.quarterback.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
* UnwantWantModel manages three ChangeableListModels for unwanted,
* don't-care and wanted elements and reports changes as property changes.
*/
public class UnwantWantModel {

    public static final int UNWANT   = 0;
    public static final int DONTCARE = 1;
    public static final int WANT     = 2;

    private PropertyChangeSupport pcs = new PropertyChangeSupport( this);

    private ChangeableListModel unwantmodel, dontcaremodel, wantmodel;

    private boolean[] listchanged = new boolean[ 3];

    private boolean unwantand, wantand;

    private boolean andselectable;

    private class LDL implements ListDataListener {
    
        int idx;

        public LDL( int index) {
            idx = index;
        } // ctor

        public void intervalAdded( ListDataEvent e) {
            listchanged[ idx] = true;
        } // intervalAdded

        public void intervalRemoved( ListDataEvent e) {
            listchanged[ idx] = true;
        } // intervalRemoved

        public void contentsChanged( ListDataEvent e) {
            listchanged[ idx] = true;
        } // contentsChanged
        
    } // LDL

    /**
    * Creates the UnwantWantModel without list models.
    */
    public UnwantWantModel() {
        listchanged[ UNWANT] = false;
        listchanged[ DONTCARE] = false;
        listchanged[ WANT] = false;
        unwantand = true;
        wantand = true;
        andselectable = false;
    } // ctor

    /**
    * Creates the UnwantWantModel and directly assigns the three
    * ListModels. They can have any number of elements.
    * @param unwantmodel Contains elements undesired.
    * @param dontcaremodel Contains elements neither desired or undesired.
    * @param wantmodel Contains elements desired.
    */
    public UnwantWantModel( final ChangeableListModel unwantmodel,
            final ChangeableListModel dontcaremodel,
            final ChangeableListModel wantmodel) {
        this();
        setListModels( unwantmodel, dontcaremodel, wantmodel);
    } // ctor

    public void addPropertyChangeListener( PropertyChangeListener listener) {
        pcs.addPropertyChangeListener( listener);
    } // addPropertyChangeListener

    public void removePropertyChangeListener( PropertyChangeListener listener) {
        pcs.removePropertyChangeListener( listener);
    } // removePropertyChangeListener

    private void fireListChanged() {
        String propname = listchanged[ UNWANT] ?
            listchanged[ WANT] ? "BOTH" : "UNWANT" :
            listchanged[ WANT] ? "WANT" : "";
        if( !"".equals( propname)) {
            listchanged[ UNWANT] = false;
            listchanged[ WANT] = false;
            pcs.firePropertyChange( propname, null,
                    new Object[]{ getUnwantedElements(), getWantedElements()});
        }
    } // fireListChanged

    /**
    * Sets the ListModels to use.
    * @param unwantmodel Contains elements undesired.
    * @param dontcaremodel Contains elements neither desired or undesired.
    * @param wantmodel Contains elements desired.
    */
    public void setListModels( final ChangeableListModel unwantmodel,
            final ChangeableListModel dontcaremodel,
            final ChangeableListModel wantmodel) {
        this.unwantmodel = unwantmodel;
        this.dontcaremodel = dontcaremodel;
        this.wantmodel = wantmodel;
        unwantmodel.addListDataListener( new LDL( UNWANT));
        wantmodel.addListDataListener( new LDL( WANT));
    } // setListModels

    /**
    * Directly assigns the three JLists to use.
    * @param unwantlist Contains elements undesired.
    * @param dontcarelist Contains elements neither desired or undesired.
    * @param wantlist Contains elements desired.
    */
    public void setLists( final JList unwantlist, final JList dontcarelist,
                final JList wantlist) {
        if( unwantmodel != null) {
            unwantmodel.setList( unwantlist);
        }
        if( dontcaremodel != null) {
            dontcaremodel.setList( dontcarelist);
        }
        if( wantmodel != null) {
            wantmodel.setList( wantlist);
        }
    } // setLists

    public ChangeableListModel[] getListModels() {
        ChangeableListModel[] retval = new ChangeableListModel[ 3];
        retval[ UNWANT] = unwantmodel;
        retval[ DONTCARE] = dontcaremodel;
        retval[ WANT] = wantmodel;
        return retval;
    } // getListModels

    public List getUnwantedElements() {
        List retval = new ArrayList();
        if( unwantmodel != null) {
            int i, maxi = unwantmodel.getSize();
            for( i = 0; i < maxi; i++) {
                retval.add( unwantmodel.getElementAt( i));
            }
            return retval;
        }
        return retval;
    } // getUnwantedElements

    public List getWantedElements() {
        List retval = new ArrayList();
        if( wantmodel != null) {
            int i, maxi = wantmodel.getSize();
            for( i = 0; i < maxi; i++) {
                retval.add( wantmodel.getElementAt( i));
            }
            return retval;
        }
        return retval;
    } // getWantedElements

    /**
    * Sets if a combined unwanted and desired elements search criterion
    * is available at all.
    */
    public void setAndSelectable( boolean selectable) {
        andselectable = selectable;
    } // setAndSelectable

    public boolean isAndSelectable() {
        return andselectable;
    }

    /**
    * Sets if a combined unwanted elements search criterion
    * is active.
    */
    public void setUnwantAnd( boolean value) {
        boolean oldvalue = unwantand;
        unwantand = value;
        pcs.firePropertyChange( "UNWANTAND", oldvalue, unwantand);
    } // setUnwantAnd

    public boolean isUnwantAnd() {
        return unwantand;
    } // isUnwantAnd

    /**
    * Sets if a combined desired elements search criterion
    * is active.
    */
    public void setWantAnd( boolean value) {
        boolean oldvalue = wantand;
        wantand = value;
        pcs.firePropertyChange( "WANTAND", oldvalue, wantand);
    } // setWantAnd

    public boolean isWantAnd() {
        return wantand;
    } // isWantAnd

    /**
    * It is assumed that the indices are sorted ascending. They are
    * processed from the last to the first, so that removing an element
    * does not shift the indices still to be processed.
    * @param fromindex UNWANT, WANT, DONTCARE
    * @param toindex UNWANT, WANT, DONTCARE
    */
    protected void moveElements( final int[] fromindices, int fromindex, int toindex) {
        ChangeableListModel fromlist = fromindex == UNWANT ? unwantmodel :
                fromindex == DONTCARE ? dontcaremodel : wantmodel;
        ChangeableListModel tolist = toindex == UNWANT ? unwantmodel :
            toindex == DONTCARE ? dontcaremodel : wantmodel;
        for( int i = fromindices.length- 1; i >= 0; i--) {
            tolist.add( fromlist.remove( fromindices[ i]));
        }
        fireListChanged();
    } // moveElements

    /**
    * Trims all three list models to the given list, then adds the
    * given list to the don't-care model.
    */
    public void trimContent( List keep) {
        unwantmodel.trimToExternalList( keep);
        wantmodel. trimToExternalList( keep);
        dontcaremodel.trimToExternalList( keep);
        dontcaremodel.addAll( keep);
        fireListChanged();
    } // trimContent

    /**
    * Clears all list models.
    */
    public void clear() {
        unwantmodel.clear();
        wantmodel.clear();
        dontcaremodel.clear();
        listchanged[ UNWANT] = false;
        listchanged[ WANT] = false;
        pcs.firePropertyChange( "CLEARED", null, null);
    } // clear

} // UnwantWantModel

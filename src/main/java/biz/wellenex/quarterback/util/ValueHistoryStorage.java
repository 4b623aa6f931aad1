package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/** A storage for values depending on dates.
 * It distinguishes absolute and relative values.
 */
public class ValueHistoryStorage implements Serializable {

    /** the data as a map from <code>EDate</code>s to <code>ValueMark</code>s 
     */
    private TreeMap data;

    /** the start of the registered data interval 
     */
    private EDate mindate;

    /** the end of the registered data interval
     */
    private EDate maxdate;

    /** specifies the quantifier stored dates are normed to
     */

    private EDate quantifier;

    /** specifies whether there are any absolute values in the inside map
     */
    private boolean hasabsvalues;

    /** specifies whether there are any relative values in the inside map
     */
    private boolean hasrelvalues;

    /** specifies the latest absolutified date in the map
     */
    private EDate maxabsolutified;
    /** specifies the earliest relativified date in the map
     */
    private EDate minrelativified;

    public Object[] getGJSAData(){
        return new Object[]{ mindate, maxdate, quantifier,
            new boolean[]{ hasabsvalues, hasrelvalues}, maxabsolutified,
            minrelativified, data};
    }

    public static ValueHistoryStorage createInstanceGJSA( Object[] o){
        return new ValueHistoryStorage( (EDate) o[0], (EDate) o[1], 
            (EDate) o[2], ((boolean []) o[3])[0],
            ((boolean []) o[3])[1], (EDate) o[4], (EDate) o[5], 
            (TreeMap) o[6]);
    }

    public ValueHistoryStorage(){
        this( (EDate) null, (EDate) null);
    }

    public ValueHistoryStorage( EDate mind, EDate maxd){
        this( mind, maxd, (EDate) null);
    }

    public ValueHistoryStorage ( EDate mind, EDate maxd, EDate qx){
        this( mind, maxd, qx, false, false, null, null, new TreeMap());

    }

    private ValueHistoryStorage( EDate mind, EDate maxd, EDate qx, 
                boolean hasabsx, boolean hasrelx, EDate maxabsx, 
                EDate minrelx, TreeMap dx){
        mindate = mind;
        maxdate = maxd;
        quantifier = qx;
        hasabsvalues = hasabsx;
        hasrelvalues = hasrelx;
        maxabsolutified = maxabsx;
        minrelativified = minrelx;
        data = dx;
        if ( mindate != null){
            // make minimum data available
            ensureAvailability( mindate);
        }
    }


    public void setMinDate( EDate mdx){
        mindate = mdx;
    }

    public EDate getMinDate(){
        return mindate;
    }


    public void setMaxDate( EDate mdx){
        maxdate = mdx;
    }

    public EDate getMaxDate(){
        return maxdate;
    }

    /** sets the quantifier.
     * Once it is set, dates given to <code>setAbsolute()</code> and
     * <code>cumulateRelative()</code> are normed to the quantifier.
     * @param qx the quantifier
     */
    public void setQuantifier( EDate qx){
        quantifier = qx;
    }

    /** prepares the given date.
     * If the date has to be modified, a new EDate is created.
     * @param thedate the EDate to be modified if needed
     * @param dropoutranged if <code>true</code>, return <code>null</code>
     * for out-of-range dates
     * @return the possibly modified <code>EDate</code>; may be <code>null</code>
     */
    private EDate prepareDate( EDate thedate, boolean dropoutranged){
        if ( dropoutranged){
            if ( ( mindate != null && mindate.laterThan( thedate))
                || ( maxdate != null && thedate.laterThan( maxdate))){
                return null;
            }
        }
        if ( mindate != null && mindate.laterThan( thedate)){
            thedate = new EDate( mindate);
        } else if ( maxdate != null && thedate.laterThan( maxdate)){
            thedate = new EDate( maxdate);
        }
        if ( quantifier != null && ! thedate.isNormedTo( quantifier)){
            thedate = new EDate( thedate);
            thedate.normTo( quantifier);
        }
        return thedate;
    }

    /** marks a value in the series as absolute.
     * If there is already an absolute value at the date,
     * it's overwritten.
     * Dates outside of mindate and maxdate are ignored.
     * @param thedate the date to mark an absolute value at
     * @param absval the absolute value to store
     */
    public void setAbsolute( EDate thedate, int absval){
        thedate = prepareDate( thedate, true);
        if ( thedate == null){
            return;
        }
        
        ValueMark vm = (ValueMark) data.get( thedate);
        if ( vm == null){
            data.put( thedate, new ValueMark( absval, true));
        } else {
            vm.setAbsolute( absval);
        }
        hasabsvalues = true;
    }

    /** adds a relative value to the series at a date.
     * The new relative value is added to that already existing
     * at the date.
     * If the date is less than mindate, mindate is taken instead;
     * if it is later than maxdate, maxdate is taken instead.
     * @param thedate the date to append to
     * @param relval the relative value to set
     */
    public void cumulateRelative( EDate thedate, int relval){
        thedate = prepareDate( thedate, false);
        if ( thedate == null){
            return;
        }
        
        ValueMark vm = (ValueMark) data.get( thedate);
        if ( vm == null){
            data.put( thedate, new ValueMark( relval, false));
        } else {
            vm.cumulateRelative( relval);
        }
        if ( minrelativified == null || minrelativified.laterThan( thedate)){
            minrelativified = thedate;
        }
        hasrelvalues = true;
    }


    /** gets an absolute value.
     * Dates may be normedTo() the quantifier before.
     * @param d the date to get the value for 
     * @return the absolute value for the date; <code>Integer.MIN_VALUE</code> 
     * if it's not specified
     */
    public int get( EDate d){
        ValueMark vm = (ValueMark) data.get( d);
        if ( vm != null){
            return vm.getAbsolute();
        }
        return Integer.MIN_VALUE;
    }


    /** cleans up the series.
     * Subsequent records of same absolute value and no relative value
     * are removed. A record at mindate is always kept.
     */
    public void canonify(){
        if ( data.size() == 0){
            return;
        }
        int oldaps = Integer.MIN_VALUE;
        Iterator it = data.values().iterator();
        if ( mindate != null){
            // don't canonify mindate
            EDate firstdate = (EDate) data.firstKey();
            if ( firstdate.equals( mindate)){
                if ( it.hasNext()){
                    it.next();
                }
            }
        }

        while ( it.hasNext()){
            ValueMark vm = (ValueMark) it.next();
            if ( ( vm.getAbsolute() == oldaps ) && ( vm.getRelative() == 0)){
                it.remove();
                continue;
            }
            oldaps = vm.getAbsolute();
        }
    }


    /** absolutifies everything in the data records.
     * Does nothing if the inside map is empty or has no relative values.
     */
    public void absolutify(){
        if ( ( data.size() == 0) ||  (! hasrelvalues)){
            return;
        }
        if ( hasabsvalues){
            // ensure that no other absolute dates occur than the ones
            // that are no longer absolute
            relativify();
        }
        int absval = 0;

        Iterator it = data.values().iterator();
        while ( it.hasNext()){
            absval = ((ValueMark) it.next()).absolutify( absval);
        }
        hasabsvalues = true;
        hasrelvalues = false;

        maxabsolutified = (EDate) data.lastKey();
        minrelativified = null;
    }


    /** absolutifies the series until a given date.
     * Does nothing if there are no relative values in the series or
     * if everything before or at <code>lastabsolute</code> is already
     * absolute.
     * @param lastabsolute the last date to be absolutified
     */
    public void absolutify( EDate lastabsolute){
        if ( ( data.size() == 0)
                    ||  (! hasrelvalues)
                    || ( ( maxabsolutified != null)
                        && maxabsolutified.equalsOrLaterThan( lastabsolute)
                        && ( ( minrelativified == null) 
                            || minrelativified.laterThan( lastabsolute)))){
            return;
        }

        relativify( lastabsolute);
        int absval = 0;
        Iterator it = data.keySet().iterator();
        EDate latestchanged = null;

        while ( it.hasNext()){
            EDate currdate = (EDate) it.next();
            if ( currdate.laterThan( lastabsolute)){
                break;
            }
            absval = ((ValueMark) data.get(currdate)).absolutify( absval);
            latestchanged =  currdate;
        }
        if ( latestchanged != null){
            hasabsvalues = true;
            maxabsolutified = latestchanged;
        }

        if ( ( minrelativified != null) && lastabsolute.laterThan( minrelativified)){
             minrelativified = lastabsolute;
        }
    }

    /** relativifies everything in the series.
     * Does nothing if the inside map is empty or has no absolute values.
     */
    public void relativify(){
        if ( ( data.size() == 0) ||  (! hasabsvalues)){
            return;
        }
        int absval = 0;

        Iterator it = data.values().iterator();
        while ( it.hasNext()){
            absval = ((ValueMark) it.next()).relativify( absval);
        }
        hasabsvalues = false;
        hasrelvalues = true;

        maxabsolutified = null;
        minrelativified = (EDate) data.firstKey();
    }


    /** relativifies everything in the series up to <code>lastrelative</code>.
     * Does nothing if the series is empty or has no absolute values.
     */
    public void relativify( EDate lastrelative){
        if ( ( data.size() == 0) ||  (! hasabsvalues)){
            return;
        }
        int absval = 0;

        Iterator it = data.keySet().iterator();
        while ( it.hasNext()){
            EDate currdate = (EDate) it.next();
            if ( currdate.laterThan( lastrelative)){
                break;
            }
            absval = ((ValueMark) data.get(currdate)).relativify( absval);
        }
        hasrelvalues = true;

        minrelativified = (EDate) data.firstKey();
    }

    
    /** ensures that an absolute value is available at a certain date.
     * Those data responsible will possibly be inserted
     * @param adate the date at which data is needed to be available
     */
    public void ensureAvailability( EDate adate){
        if ( ! data.containsKey( adate)){
            try {
                EDate previousdate = (EDate) data.headMap( adate).lastKey();
                ValueMark vm = (ValueMark) data.get( previousdate);
                data.put( new EDate( adate), new ValueMark( vm.getAbsolute(), 0));
            } catch ( NoSuchElementException nsee){
                // no head map; we have to insert
                hasabsvalues = true;
                data.put( new EDate( adate), new ValueMark(0, true));
            }
        }
        
    }

    public ValueHistoryStorage splitAt( EDate split){
        // ensure availability at split
        ensureAvailability( split);
        // changes min-/maxabsolutified
        absolutify( split);


        ValueHistoryStorage retval = new ValueHistoryStorage( 
            mindate,
            new EDate( split),
            quantifier,
            true,
            false,
            new EDate( split),
            null,
            new TreeMap( data.headMap( split)));
        data = new TreeMap( data.tailMap( split));
        
        mindate = new EDate( split);

        if ( minrelativified != null && mindate.laterThan( minrelativified)){
            minrelativified = new EDate( split);
        }
        if ( maxabsolutified != null && mindate.laterThan(maxabsolutified)){
            maxabsolutified = null;
            hasabsvalues = false;
        }


        return retval;
    }

    
    /** merges with another <code>ValueHistoryStorage</code>.
     * Both are absolutified before.
     * Records of the other storage overwrite those at the same dates.
     * maxdate(s) or mindate(s) of <code>null</code> are ignored.
     * @param other the <code>ValueHistoryStorage</code> to merge with
     */
    public void mergeWith( ValueHistoryStorage other){
        absolutify();
        other.absolutify();

        data.putAll( other.data);
        hasabsvalues = hasabsvalues || other.hasabsvalues;
        if ( mindate != null && other.mindate != null){
            mindate = new EDate( ( other.mindate.laterThan( mindate))
                ? mindate : other.mindate);
        }
        if ( maxdate != null && other.maxdate != null){
            maxdate = new EDate( ( maxdate.laterThan( other.maxdate))
                ? maxdate : other.maxdate);
        }

    }


    private boolean dateEquals( EDate d1, EDate d2){
        if ( ( ( d1 == null) && ( d2 == null)) 
                || ( ( d1 != null) && d1.equals(d2))){
            return true;
        }
        return false;
    }

    /** compares all fields and the data.
     */
    @Override
    public boolean equals( Object o){
        if ( o instanceof ValueHistoryStorage){
            ValueHistoryStorage other = (ValueHistoryStorage) o;
            if ( dateEquals( mindate, other.mindate)
                    && dateEquals( maxdate, other.maxdate)
                    && dateEquals( quantifier, other.quantifier)
                    && ( hasabsvalues == other.hasabsvalues)
                    && ( hasrelvalues == other.hasrelvalues)
                    && dateEquals( maxabsolutified, other.maxabsolutified)
                    && dateEquals( minrelativified, other.minrelativified)
                    && data.equals( other.data)){
                return true;
            }
            return false;
        }
        return false;
    }
    

    /** gets a <code>QuantifiedIterator</code> to the registered values.
     * @param from the start of the interval to be quantified from
     * @param until the end of the interval to be quantified until
     * @param distance the distance of the intervals of which the quantified
     * data representation is
     * @return the requested <code>Iterator</code>
     */ 
    public Iterator getQuantifiedIterator( EDate from, EDate until, 
            EDate distance){
        if ( from.isrange() || until.isrange() || distance.isdate()){
            throw new IllegalArgumentException( "range/date clash");
        }
        if ( mindate != null && mindate.laterThan(from)){
            throw new IllegalArgumentException( "quantifrom " + from 
                + " must not be earlier than mindate " + mindate);
        }
        if ( maxdate != null && until.laterThan(maxdate)){
            throw new IllegalArgumentException( "quantiuntil " + until 
                + " must not be later than maxdate " + maxdate);
        }
        if ( distance.laterThan( until.distance( from)) 
                || ! until.laterThan( from)){
            throw new IllegalArgumentException( "distance from " 
                + from + " until " + until + " must be at least " + distance);
        }
        absolutify( until);
        return new QuantifiedIterator( from, until, distance);
    }

    /** gets a <code>QuantifiedIterator</code> to the registered values.
     * Starting at the given <code>Iterator</code>'s initial partial interval, 
     * it ends with <code>until</code>.
     * @param it the <code>Iterator</code> to use as start; it is used
     * as if it was fresh (initialized)
     * @param until the end of the interval to be quantified until
     * @return the requested <code>Iterator</code>
     */ 
    public Iterator getQuantifiedIterator( Iterator it, EDate until){
        if ( maxdate != null && until.laterThan(maxdate)){
            throw new IllegalArgumentException( "quantiuntil " + until 
                + " must not be later than maxdate " + maxdate);
        }
        absolutify( until);
        return new QuantifiedIterator( it, until);
    }

    /** gets a <code>QuantifiedIterator</code> to the registered values.
     * it works like <code>getQuantifiedIterator( EDate, EDate, EDate)</code>
     * but from mindate until maxdate. It's an error to call it when either
     * is not specified
     * @param distance the distance of the intervals of which the quantified
     * data representation is
     * @return the requested <code>Iterator</code>
     */
    public Iterator getQuantifiedIterator(  EDate distance){
        return getQuantifiedIterator( mindate, maxdate, distance);
    }


    /** gets a <code>QuantifiedIterator</code> to the registered values.
     * Starting at the given <code>Iterator</code>'s initial partial interval, 
     * it ends with maxdate.
     * @param it the <code>Iterator</code> to use as start; it is used
     * as if it was fresh (initialized)
     * @return the requested <code>Iterator</code>
     */ 
    public Iterator getQuantifiedIterator( Iterator it){
        return getQuantifiedIterator( it, maxdate);
    }

    /** gets a quantified <code>SortedMap</code> representation
     * @param from the start of the interval to be quantified from
     * @param until the end of the interval to be quantified until
     * @param distance the distance of the intervals of which the quantified
     * data representation is
     * @return the requested quantified <code>SortedMap</code> 
     */
    public SortedMap getQuantifiedMap( EDate from, EDate until, 
            EDate distance){
        SortedMap retval = new TreeMap();
        Iterator it = getQuantifiedIterator( from, until, distance);
        while ( it.hasNext()){
            Map.Entry me = (Map.Entry) it.next();
            retval.put( me.getKey(), me.getValue());
        }
        return retval;
    }

    /** gets a quantified <code>SortedMap</code> representation
     * Data is from mindate to maxdate.
     * @param distance the distance of the intervals of which the quantified
     * data representation is
     * @return the requested quantified <code>SortedMap</code> 
     */
    public SortedMap getQuantifiedMap( EDate distance){
        return getQuantifiedMap( mindate, maxdate, distance);
    }

    @Override
    public String toString(){
        return "[VHS, "  + mindate + ", " + maxdate + ", " + quantifier + ", "
            + hasabsvalues + ", " + hasrelvalues + ", " + maxabsolutified
            + ", " + minrelativified + ", " 
            + data + "]";
    }

    /** stores and gives access to the value data
     * (that is, an absolute value <code>absvalue</code> and
     * a relative modifier <code>relvalue</code>). The first is 
     * <code>Integer.MIN_VALUE</code> for ValueMarks with relative values.
     */
    public static class ValueMark implements Serializable {

        /** the absolute value.
         * <code>Integer.MIN_VALUE</code> if there is none.
         */
        private int absvalue;

        /** the relative value modifier.
         */
        private int relvalue;

        /** constructs a <code>ValueMark</code> with undefined absolute
         * and no relative value
         */
        public ValueMark(){
            this( Integer.MIN_VALUE, 0);
        }

        /** constructs a <code>ValueMark</code> with the given values
         * @param av the absolute value
         * @param rv the relative value
         */
        public ValueMark( int av, int rv){
            absvalue = av;
            relvalue = rv;
        }


        /** constructs an absolute or a relative <code>ValueMark</code>
         * @param value the value
         * @param isabsolute <code>true</code> for an absolute value,
         * <code>false</code> for a relative one
         */
        public ValueMark( int value, boolean isabsolute){
            absvalue = isabsolute ? value : Integer.MIN_VALUE;
            relvalue = isabsolute ? 0 : value;
        }

        public void setAbsolute( int av){
            absvalue = av;
        }

        public void cumulateRelative( int cv){
            relvalue += cv;
        }
        
        public int getAbsolute (){
            return absvalue;
        }

        public int getRelative(){
            return relvalue;
        }

        /** makes the value absolute.
         * If it's already absolute, throws an IllegalStateException.
         * Otherwise the relative value is added to the previous
         * absolute value and the relative value is cleared.
         * @param prevrel the previous absolute value,
         * 0 if there is none
         * @return the new absolute value
         */
        public int absolutify( int prevrel){
            if ( absvalue != Integer.MIN_VALUE){
                throw new IllegalStateException( "error.absnotzero");
            }
            absvalue = prevrel + relvalue;
            relvalue = 0;
            return absvalue;
        }

        /** makes the value relative.
         * If it's already relative, it does nothing.
         * Otherwise the difference of its absolute value to the previous
         * absolute value is added to the relative value.
         * @param prevabs the previous absolute value
         * @return the absolute value <em>before</em> the call, or
         * <code>prevabs</code> if there was none
         */
        public int relativify( int prevabs){
            if ( absvalue == Integer.MIN_VALUE){
                return prevabs;
            }
            relvalue +=  absvalue - prevabs;
            int retval = absvalue;
            absvalue = Integer.MIN_VALUE;
            return retval;
        }


        /** compares for equality.
         * @return <code>true</code> if the values are equal
         */
        @Override
        public boolean equals( Object o){
            if ( o instanceof ValueMark){
                ValueMark other = (ValueMark) o;
                if ( ( this.absvalue == other.absvalue)
                        && ( this.relvalue == other.relvalue)){
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public String toString(){
            return "(VM" + ( absvalue != Integer.MIN_VALUE ? "~a:" + absvalue :
                "") + ( relvalue != 0 ? "~r:" + relvalue : "") + ")";
        }

    }


    /** An <code>Iterator</code> to a quantified representation.
     */
    private class QuantifiedIterator implements Iterator {

        /** the <code>Iterator</code> providing the partial intervals
         */
        private Iterator quantiterator;

        /** the <code>Iterator</code> providing the data to quantify
         */
        private Iterator dataiterator;

        /** the current partial interval start
         */
        private EDate ivpartstart;
        
        /** the end of the last interval
         */
        private EDate ivend;

        /** next date in the VHS data
         */
        private EDate nextdate;

        /** current value in the quantified representation
         */
        private long  currentvalue;
        /** value at nextdate
         */
        private long  nextvalue;

        public QuantifiedIterator( EDate start, EDate end, EDate ivpartsizex){
            this( EDateUtilities.getIntervalIterator( start, end, ivpartsizex), 
                end);
        }

        public QuantifiedIterator( Iterator quantiteratorx, EDate end) {
                
            ivend = end;

            quantiterator = quantiteratorx;
            ivpartstart = (EDate) quantiterator.next();
            dataiterator = data.tailMap( ivpartstart).entrySet().iterator();
            readNextFromDataIterator();
            if ( nextdate.laterThan( ivpartstart)){
                // first interval starts in the middle of a
                // continuous VHS part
                SortedMap helpmap = data.headMap( ivpartstart);
                if ( helpmap.size() > 0){
                    currentvalue = ((ValueMark) data.get( helpmap.lastKey()))
                        .getAbsolute();
                } else {
                    currentvalue = 0;
                }
            } else {
                currentvalue = nextvalue;
                readNextFromDataIterator();
            }

        }

        private void readNextFromDataIterator(){
            if ( dataiterator.hasNext()){
                Map.Entry mes = (Map.Entry) dataiterator.next();
                nextdate = (EDate) mes.getKey();
                nextvalue = ((ValueMark) mes.getValue()).getAbsolute();
            } else {
                nextdate = ivend;
                nextvalue = 0;
            }
        }

        public boolean hasNext(){
            return ivend.laterThan( ivpartstart);
        }

        public Object next(){
            if ( ! hasNext()){
                throw new NoSuchElementException( "part start is " + ivpartstart 
                    + " but end is " + ivend);

            }
            EDate retvaldate = new EDate( ivpartstart);
            EDate nextivpartstart = ( quantiterator.hasNext()) 
                ? (EDate) quantiterator.next() : ivend;

            // count up the nextivpartstart.distance( ivpartstart) intervals;
            // nextdate is the date after ivpartstart

            long resultcumulator = 0;
            
            while ( nextivpartstart.laterThan( nextdate)){
                // add the part from part start to the next date
                resultcumulator += nextdate.distance( ivpartstart).asSeconds()
                    * currentvalue;

                ivpartstart = nextdate;
                currentvalue = nextvalue;
                readNextFromDataIterator();
            }
            if ( nextivpartstart.laterThan( ivpartstart)){
                resultcumulator += ivpartstart.distance( nextivpartstart)
                    .asSeconds()
                    * currentvalue;
            }
            Map.Entry retval = new QuantiEntry( 
                retvaldate, new Double( ( (double) resultcumulator) 
                    / retvaldate.distance( nextivpartstart).asSeconds()));

            if (  nextdate.equals( nextivpartstart)){
                ivpartstart = nextdate;
                currentvalue = nextvalue;
                readNextFromDataIterator();
            } else {
                ivpartstart =  new EDate( nextivpartstart);
            }
                
            return retval;
        }

        public void remove(){
            throw new UnsupportedOperationException();
        }
    }

    private static class QuantiEntry implements Map.Entry {

        EDate date;
        Double value;

        public QuantiEntry( EDate datex){
            date = datex;
            value = null;
        }

        public QuantiEntry( EDate datex, Double valuex){
            date = datex;
            value = valuex;
        }

        @Override
        public boolean equals( Object o){
            return false;
        }

        public Object getKey(){
            return date;
        }

        public Object getValue(){
            return value;
        }

        @Override
        public int hashCode(){
            return date.hashCode() ^ value.hashCode();
        }

        public Object setValue( Object valuex){
            Object retval = value;
            value = (Double) valuex;
            return retval;
        }

        @Override
        public String toString(){
            return date + ": " + ( value == null ? "null" 
                        : doubleformatter.format( value.doubleValue()));
        }
    }
    
    private static NumberFormat doubleformatter;

    static {
        doubleformatter = NumberFormat.getNumberInstance();
        doubleformatter.setMinimumFractionDigits(2);
        doubleformatter.setMaximumFractionDigits(2);
    }

}

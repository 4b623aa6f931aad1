package biz.wellenex.quarterback.util;

import java.util.HashMap;
import java.util.Map;

/** A Logger utility with updateable 
 * <code>LoggingReceiver</code>s.
 *
 */


public class UpdateableLogger  extends Logger {

    /** maps <code>LoggingReceiver</code>s to the
     * <code>LoggingReceiverUpdater</code>s currently updating them.
     */
    protected Map updaters = new HashMap();

    /** the LoggingReceiverUpdaterFactory, to be used; may be 
     * <code>null</code> for no updates
     */
    protected LoggingReceiverUpdaterFactory lruf = null;

    /** constructs an unconfigured data-less  <code>UpdateableLogger</code>.
     * <code>addReceiver()</code> may be used
     * later to add <code>LoggingReceiver</code>s.
     * To enable updates, <code>setLoggingReceiverUpdaterFactory()</code>
     * must be called.
     */
    public UpdateableLogger(){
    }

    /** constructs a data-less  <code>UpdateableLogger</code>.
     * The supplied <code>LoggingReceiverUpdaterFactory</code>s is used
     * to create <code>LoggingReveiverUpdater</code>s tracking changes.
     * @param  lrufx the <code>LoggingReceiverUpdaterFactory</code> to 
     * use; may be <code>null</code> for no updates
     */
    public UpdateableLogger(LoggingReceiverUpdaterFactory lrufx){
	this();
        setLoggingReceiverUpdaterFactory( lrufx);
    }

    /** sets the to-be-used <code>LoggingReceiverUpdaterFactory</code>.
     * Existing <code>LoggingReceiverUpdaters</code> won't be affected.
     * @param lrufx the new <code>LoggingReceiverUpdaterFactory</code>;
     * may be <code>null</code> for no updates
     */
    public void setLoggingReceiverUpdaterFactory( 
                LoggingReceiverUpdaterFactory lrufx){
	lruf = lrufx;
    }

    @Override
    public void removeReceiver( LoggingReceiver lr){
        cancelUpdate( lr);
        updaters.remove( lr);
        super.removeReceiver( lr);
    }

    /** sends directly, or stores for delayed sending if the receiver
     * has an updater.
     */
    @Override
    protected void doSendInHandleLoop( Object o, LoggingReceiver receiver, 
                                       long ts, int seqnr){
        synchronized( updaters){
            LoggingReceiverUpdater lru =  (LoggingReceiverUpdater)
                updaters.get( receiver);

            if (  lru == null){
                doSendToReceiver( o, receiver, ts, seqnr);
            } else {
                lru.storeForDelayedSending( o, ts, seqnr);
            }
        }
    }


    /** finishes any variant of update.
     * The last update (if any) is sent and the not needed updater is removed.
     */
    public void finishUpdateDelayedSending( LoggingReceiver lr){
        LoggingReceiverUpdater lru = 
            (LoggingReceiverUpdater) updaters.get( lr);
        if ( lru != null){
            // send out remaining delayed stuff
            lru.sendDelayed();
            synchronized( updaters){
                lru.sendDelayed(); // just to make sure, too
                updaters.remove( lr);
            }
        }
    }

    /** starts an update involving a <code>LoggingReceiver</code>
     * (if a <code>LoggingReceiverUpdaterFactory</code> has previously
     * been supplied).
     * @param lr the <code>LoggingReceiver</code> to update
     */
    public void updateReceiver( LoggingReceiver lr){
        if ( ! receivers.contains( lr)){
            return;
        }

        LoggingReceiverUpdaterFactory lruf2;

        if ( ( lruf2 = lruf) != null){
            LoggingReceiverUpdater lru = 
                lruf2.getLoggingReceiverUpdater( this, lr);
            synchronized( updaters){
                updaters.put( lr, lru);
                lru.startUpdate();
            }
        }

    }

    /** if not already done, stops updating
     * @param lr the <code>LoggingReceiver</code> not to be updated
     */
    public void stopUpdate( LoggingReceiver lr){
        LoggingReceiverUpdater lru =
            (LoggingReceiverUpdater) updaters.get( lr);
        if ( lru != null){
            lru.stopUpdate();
        }
    }


    /** if not already done, cancels updates.
     * @param lr the <code>LoggingReceiver</code> not to be updated
     */
    public void cancelUpdate( LoggingReceiver lr){
        LoggingReceiverUpdater lru = 
            (LoggingReceiverUpdater) updaters.get( lr);
        if ( lru != null){
            lru.cancelUpdate();
        }
    }


}

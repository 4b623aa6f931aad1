package biz.wellenex.quarterback.gjsa;

import java.io.IOException;
import java.util.List;

/** <B>public class SyncBurstReceiver</B>
 * 
 * implements a Runnable receiving burst messages from the server and returning them to
 * the handle() Functions of your Handler.
 * 
 * the messaging model for GJSA bursts is: client orders burst, server starts loop,
 * client gets replies, if it wants more, ask loops again...
 */
public abstract class SyncBurstReceiver implements Runnable {

   private boolean waitinloop = true;
   private boolean dolooprunning = false;
   private Object doloopfinishwaiter = new Object ();

   protected ServerConnector sc;

   protected volatile boolean doserverloop = true, doclientloop = false;

   public SyncBurstReceiver () {

   }

   public SyncBurstReceiver (final ServerConnector scx) {
      setServerConnector (scx);
   }

   /** this should call sc.sbcall. Return value should be a serverReply. In case the
    * server wants more, it should be a 20 or 140 or 150-replytype; else it might be a
    * -10ish
    */
   public abstract ServerReply initBurst () throws IOException;

   /** called inside the run() after each new part... */
   public abstract void handleBurstPart (List l);

   /** set the internal flag after which the loop checks and returns */
   public void stopHandleBurstPart () {
      doclientloop = false;
   }

   public void stopHandleBurstPartAndWait () {
      synchronized ( doloopfinishwaiter ) {
         while ( dolooprunning ) {
            doclientloop = false;
            try {
               doloopfinishwaiter.wait ();
            } catch (final InterruptedException f) {
            }
         }
      }
   }

   public void setServerConnector (final ServerConnector scx) {
      sc = scx;
   }

   // these handler functions get called from the receiver thread
   // when a burst is finished, has generated an error or threw an exception.

   public void finishedCorrectly () {

   }

   public void finishedByInterrupt () {

   }

   public void finishedWithError (final ServerReply sr) {

   }

   public void finishedWithThrowable (final Throwable t) {

   }

   public final synchronized void run () {
      try {
         // we set the internal status and wait, until we can shutdown the loop...
         synchronized ( doloopfinishwaiter ) {
            dolooprunning = true;
            doclientloop = true;
         }

         ServerReply sr;
         sr = initBurst ();
         doserverloop = true;

         if ( doclientloop ) {
            do {
               if ( sr.getReplyType () == BasicReplySymbols.OK
                     || sr.getReplyType () == BasicReplySymbols.BURSTPART
                     || sr.getReplyType () == BasicReplySymbols.BURSTEND ) {
               } else { // not good, blame it
                  finishedWithError (sr);
                  synchronized ( doloopfinishwaiter ) {
                     dolooprunning = false;
                     doloopfinishwaiter.notify ();
                     return;
                  }
               }
               doserverloop = (sr.getReplyType () == BasicReplySymbols.BURSTPART);

               if ( doclientloop ) {
                  handleBurstPart ((List) sr.getResult ());
                  if ( doserverloop ) { // check is here twice, because inter-called
                     // functions might shutdown me!
                     if ( waitinloop ) {
                        // sleep a bit...
                        try {
                           wait (10);
                        } catch (final InterruptedException f) {
                        }
                     }
                     if ( doclientloop ) {
                        sr = sc.query (BasicRequestSymbols.CONTINUEBURST);
                     }
                  }
               }
            } while (doserverloop && doclientloop);
         }
         if ( doclientloop ) {
            finishedCorrectly ();
         } else {
            finishedByInterrupt ();
         }
         synchronized ( doloopfinishwaiter ) {
            dolooprunning = false;
            doloopfinishwaiter.notify ();
         }
      } catch (final Throwable t) {
         finishedWithThrowable (t);
         synchronized ( doloopfinishwaiter ) {
            dolooprunning = false;
            doloopfinishwaiter.notify ();
         }
      }
   }

   public static void runSynchronously (final ServerConnector sc,
         final SyncBurstReceiver sbr) {
      sbr.setServerConnector (sc);
      // no pause between the parts when running in the caller's thread
      sbr.waitinloop = false;
      sbr.run ();
   }

}

package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.util.EventObject;

/** This class wrapps a queue and thread,
 * to which {@link biz.wellenex.quarterback.util.AsyncEvent}s can be distpatched in order to be handled asynchronously.
 * Once started, the thread handles incoming events.
 * If not closed, the thread waits forever for new events
 * and handles them on incoming.
 */
public class AsyncEventThread extends Thread {

		private ThreadInterface ti = new ThreadInterface();


		public AsyncEventThread() {
			setPriority(7);
		}


		public void close() {
								ti.close();
							}
							


		public boolean isMyThread() {
									if (Thread.currentThread() == this)
											return true;
									return false;
								}


		public boolean isIdle() {
								 return ti.consumerSleeping();
							 }

		/** Send the specified event to its event target.
		 * This is done asynchronously and therefore gives control back to the sender
		 * without waiting for the event to be handled.
		 * Changes made to the <i>ae</i> parameter are not propagated back to the sender
		 * @param ae the event to handle
		 */
		public void sendEvent(AsyncEvent ae) {
			try {
				ti.produce(ae);
			} catch (IOException ioe){
			}
		}


		public void invokeLater(AsyncEventHandler target) {
			sendEvent(new AsyncEvent(target));
		}


		public void invokeLater(EventObject e, AsyncEventHandler target) {
			sendEvent(new AsyncEvent(target, e));
		}


		public void invokeIfSleeping(AsyncEventHandler target) {
			if (ti.consumerSleeping()) sendEvent(new AsyncEvent(target));
		}


		public void invokeIfSleeping(EventObject e, AsyncEventHandler target) {
			if (ti.consumerSleeping()) sendEvent(new AsyncEvent(target, e));
		}


		public void invokeLater(Runnable target) {
			sendEvent(new AsyncEvent(target));
		}


		public void invokeIfSleeping(Runnable target) {
			if (ti.consumerSleeping()) sendEvent(new AsyncEvent(target));
		}


		public void invokeIfSleeping(Runnable target, Runnable alternative) {
			if (ti.consumerSleeping()) sendEvent(new AsyncEvent(target));
			else alternative.run();
		}


		@Override
		public void run() {
			while(true) {
				// wait for new job
				AsyncEvent ae = null;
				try {
					ae = (AsyncEvent) ti.consume();
				} catch (IOException ioe) {
					return;
				}
				// do the job
				try {
          if (ae.target != null)
					ae.target.handleAsyncEvent(ae.e);
          else
					 ae.r.run();
				} catch (Throwable tx) {
					tx.printStackTrace();
				}
			}
		}
}

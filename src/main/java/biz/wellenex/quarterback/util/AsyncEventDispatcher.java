package biz.wellenex.quarterback.util;

import java.util.EventObject;

/** This class wrapps a queue and thread,
 * to which events can be distpatched in order to be handled asynchronously.
 * The class initializer starts a thread which handles incoming events.
 * If not closed, the thread waits forever for new events
 * and handles them on incoming.
 */
public class AsyncEventDispatcher extends Thread {

		private static AsyncEventThread aet;

		
		static {
		  aet = new AsyncEventThread();
			aet.start();
		}


		public static boolean isAsyncDispatchThread() {
									return aet.isMyThread();
								}


		public static void assertAsyncDispatchingThread() {
			if (!isAsyncDispatchThread()) {
				System.out.println("*********************************************************************");
				System.out.println("**ERROR** Not in asynchronous dispatching thread where I should be!!!");
				new Throwable().printStackTrace(System.out);
				System.out.println("*********************************************************************");
			}
		}

		/** Send the specified event to its event target.
		 * This is done asynchronously and therefore gives control back to the sender
		 * without waiting for the event to be handled.
		 * Changes made to the <i>ae</i> parameter are not propagated back to the sender
		 * @param ae the event to handle
		 */
		public static void sendEvent(AsyncEvent ae) {
			aet.sendEvent(ae);
		}


		public static void sendEvent(AsyncEventHandler target) {
		  aet.invokeLater(target);
		}


		public static void sendEvent(EventObject e, AsyncEventHandler target) {
		  aet.invokeLater(e, target);
		}


		public static void invoke(AsyncEventHandler target) {
		  aet.invokeLater(target);
		}


		public static void invoke(EventObject e, AsyncEventHandler target) {
		  aet.invokeLater(e, target);
		}


		public static void invokeIfSleeping(AsyncEventHandler target) {
		  aet.invokeIfSleeping(target);
		}


		public static void invokeIfSleeping(EventObject e, AsyncEventHandler target) {
		  aet.invokeIfSleeping(e, target);
		}


		public static void invoke(Runnable target) {
		  aet.invokeLater(target);
		}


		public static void invokeLater(Runnable target) {
		  aet.invokeLater(target);
		}


		public static void invokeIfSleeping(Runnable target) {
		  aet.invokeIfSleeping(target);
		}


		public static void invokeIfSleeping(Runnable target, Runnable alternative) {
		  aet.invokeIfSleeping(target, alternative);
		}
}

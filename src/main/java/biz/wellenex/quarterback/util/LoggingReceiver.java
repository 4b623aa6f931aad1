package biz.wellenex.quarterback.util;

/** Receives the objects a {@link Logger} logs.
 * Throwing an IllegalStateException unregisters the receiver.
 */
public interface LoggingReceiver {

	public void handleLogObject(Logger source, Object o);
}

package biz.wellenex.quarterback.util;

/** A LoggingReceiver that also gets the sequence number of each logged object. */
public interface TransactionLoggingReceiver extends LoggingReceiver {

	public void handleLogObject(Logger source, int seqnr, Object o);
}

package biz.wellenex.quarterback.util;

/** Creates the thread that brings a new receiver of an {@link UpdateableLogger} up to date. */
public interface LoggingReceiverUpdaterFactory {

	public LoggingReceiverUpdater getLoggingReceiverUpdater(UpdateableLogger logger, LoggingReceiver receiver);
}

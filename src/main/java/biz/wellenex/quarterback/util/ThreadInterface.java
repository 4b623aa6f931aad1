package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

/** A blocking FIFO queue that hands objects from producing threads to a consuming thread.
 * After {@link #close()} producing fails, consuming first drains the queue and then fails.
 */
public class ThreadInterface {

	private LinkedList queue = new LinkedList();
	private boolean closing = false;
	private int sleeping = 0;

	public ThreadInterface() {
	}

	public synchronized void produce(Object o) throws IOException {
		if (closing) throw new IOException("ThreadInterface closed");
		queue.add(o);
		notifyAll();
	}

	public synchronized Object consume() throws IOException {
		while (queue.isEmpty()) {
			if (closing) throw new IOException("ThreadInterface closed");
			sleeping++;
			try {
				wait();
			} catch (InterruptedException ie) {
				throw new InterruptedIOException();
			} finally {
				sleeping--;
			}
		}
		return queue.removeFirst();
	}

	public synchronized void close() {
		closing = true;
		notifyAll();
	}

	public synchronized boolean isClosing() {
		return closing;
	}

	/** @return true if a consumer waits on the empty queue */
	public synchronized boolean consumerSleeping() {
		return sleeping > 0 && queue.isEmpty();
	}

	/** @return true if a consumer would have to wait now */
	public synchronized boolean consumerWouldIdle() {
		return queue.isEmpty();
	}
}

package biz.wellenex.quarterback.util;

/** A Thread that can be asked to stop: its loop checks {@link #shouldBeStopped()}. */
public class StoppableThread extends Thread {

	protected volatile boolean shouldbestopped = false;

	public StoppableThread() {
		super();
	}

	public StoppableThread(String name) {
		super(name);
	}

	/** Asks the thread to stop and wakes it if it waits on itself. */
	public void stopGracefully() {
		shouldbestopped = true;
		synchronized (this) {
			notifyAll();
		}
	}

	public boolean shouldBeStopped() {
		return shouldbestopped;
	}
}

package biz.wellenex.quarterback.util;

import java.util.EventObject;

/** A job for the {@link AsyncEventThread}: a handler with its event, or a Runnable. */
public class AsyncEvent {

	AsyncEventHandler target;
	EventObject e;
	Runnable r;

	public AsyncEvent(AsyncEventHandler target) {
		this.target = target;
	}

	public AsyncEvent(AsyncEventHandler target, EventObject e) {
		this.target = target;
		this.e = e;
	}

	public AsyncEvent(Runnable r) {
		this.r = r;
	}
}

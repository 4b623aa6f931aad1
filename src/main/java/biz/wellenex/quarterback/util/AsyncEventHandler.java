package biz.wellenex.quarterback.util;

import java.util.EventObject;

/** Handles events dispatched by the {@link AsyncEventDispatcher}. */
public interface AsyncEventHandler {

	public void handleAsyncEvent(EventObject e);
}

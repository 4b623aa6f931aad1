package biz.wellenex.quarterback.gjsa;

/** Receives the free-floating replies of one type. */
public interface FreeFloatingReceiver {

	public void handleFreeFloatingMessage (int message, Object data);

}

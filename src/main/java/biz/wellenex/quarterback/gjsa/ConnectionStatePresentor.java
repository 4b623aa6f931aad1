package biz.wellenex.quarterback.gjsa;

/** Shows the state of a connection. */
public interface ConnectionStatePresentor {

	public void connectionIdle ();

	public void connectionBusy ();

	public void connectionBroken ();

}

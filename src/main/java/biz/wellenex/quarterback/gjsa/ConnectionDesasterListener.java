package biz.wellenex.quarterback.gjsa;

/** Is told when a connection breaks unexpectedly. */
public interface ConnectionDesasterListener {

	public void connectionDesaster ();

}

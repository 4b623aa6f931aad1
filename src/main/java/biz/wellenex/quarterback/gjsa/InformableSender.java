package biz.wellenex.quarterback.gjsa;

/** Is told when an envelope it sent has been written. */
public interface InformableSender {

	public void informSent (ServerEnvelope se);

}

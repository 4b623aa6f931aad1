package biz.wellenex.quarterback.gjsa;

/** Shows whether a connection is encrypted. */
public interface ConnectionEncryptionPresentor {

	public void connectionEncrypted ();

	public void connectionUnencrypted ();

}

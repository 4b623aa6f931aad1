package biz.wellenex.quarterback.gjsa.server;

/** Is told when the server's properties change. */
public interface ChangeListener {
}

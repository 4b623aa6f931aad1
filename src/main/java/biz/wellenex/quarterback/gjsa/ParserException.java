package biz.wellenex.quarterback.gjsa;

/** Thrown when a GJSA text cannot be parsed. */
public class ParserException extends RuntimeException {

	public ParserException (String message) {
		super (message);
	}

}

package biz.wellenex.quarterback.gjsa;

/** Thrown when a command cannot be executed; the message becomes the reply text. */
public class CommandException extends RuntimeException {

	public CommandException (String message) {
		super (message);
	}

}

package vallador.oxfstudio;

/**
 * Checked exception of the studio; carries a message and, optionally, its cause.
 */
public class OXFStudioException extends Exception {

	public OXFStudioException(String msg) {
		super(msg);
	}

	public OXFStudioException(String msg, Throwable cause) {
		super(msg, cause);
	}
}

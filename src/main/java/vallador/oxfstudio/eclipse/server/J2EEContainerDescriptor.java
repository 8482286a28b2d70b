package vallador.oxfstudio.eclipse.server;

/**
 * Names a known container: the id it is stored under and the label users see.
 */
public final class J2EEContainerDescriptor {

	private final String id;
	private final String label;

	public J2EEContainerDescriptor(String id, String lbl) {
		this.id = id;
		this.label = lbl;
	}

	public String getID() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}

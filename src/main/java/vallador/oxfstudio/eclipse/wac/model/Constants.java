/*
 * Holds the controller file name and the builder id; the class cannot be instantiated.
 */
package vallador.oxfstudio.eclipse.wac.model;

public class Constants {

	public static final String PFC_NAME = "page-flow.xml";
	public static final String BUILDER_ID = "vallador.oxfstudio.eclipse.xmlbuilder";

	private Constants() { }

	
}

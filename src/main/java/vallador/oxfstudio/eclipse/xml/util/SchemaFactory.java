package vallador.oxfstudio.eclipse.xml.util;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;

/**
 * Serves the compiled types of a set of schemas to the XML documents typed by them.
 */
public interface SchemaFactory {

	/**
	 * The global types and every anonymous element type nested in the schemas.
	 */
	public SchemaType[] getSchemaTypes();

	/**
	 * The document types, one for each global element.
	 */
	public SchemaType[] getDocTypes();

	public SchemaTypeSystem getTypeSystem();

	/**
	 * The content types of the partitions typed by the schemas.
	 */
	public String[] getTypes();
}

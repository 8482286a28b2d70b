package vallador.oxfstudio.eclipse.xml.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.xmlbeans.SchemaField;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

/**
 * Reads schema documents and lists the types of a compiled schema type system.
 */
public class SchemaUtil {

	private SchemaUtil() { }

	/**
	 * Parses each stream as a schema document, in order.
	 */
	public static XmlObject[] readSchemaDocs( InputStream[] in ) throws IOException, XmlException {
		XmlObject[] ret = new XmlObject[ in.length ];
		for( int i = 0; i < in.length; i++ ) {
			ret[i] = SchemaDocument.Factory.parse( in[i] );
		}
		return ret;
	}

	/**
	 * Adds the document types to docTypes, and the global types and all anonymous element types
	 * nested in them and in the documents to schemaTypes; each of these names, by its string, one
	 * partition type.
	 */
	public static void getTypes( SchemaTypeSystem ts, List docTypes, List schemaTypes, List partitionTypes ) {
		SchemaType[] docs = ts.documentTypes();
		docTypes.addAll( Arrays.asList( docs ) );
		addTypes( ts.globalTypes(), schemaTypes, partitionTypes );
		for( int i = 0; i < docs.length; i++ ) {
			addTypes( docs[i].getAnonymousTypes(), schemaTypes, partitionTypes );
		}
	}

	/**
	 * Anonymous types of attributes are skipped, but not what is nested in them.
	 */
	private static void addTypes( SchemaType[] types, List schemaTypes, List partitionTypes ) {
		for( int i = 0; i < types.length; i++ ) {
			SchemaField f = types[i].getContainerField();
			if( f == null || !f.isAttribute() ) {
				schemaTypes.add( types[i] );
				partitionTypes.add( types[i].toString() );
			}
			addTypes( types[i].getAnonymousTypes(), schemaTypes, partitionTypes );
		}
	}
}

/*
 * Compiles two bundled XSD resources, the page-flow controller schema and the XUpdate schema, into
 * one XmlBeans type system. This happens once, in the static initializer, and the result is shared
 * through a single instance. SchemaUtil fills the document-type list, the schema-type list and the
 * partition type names from the compiled loader. The config, page, action and result element types
 * are then picked out by name. The finally block publishes whatever was found even if reading or
 * compiling failed, so the loader and the type fields can be null afterwards.
 */
package vallador.oxfstudio.eclipse.wac.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

public class ConfigDocSchemaFactory implements SchemaFactory {

	/**
	 * Both lists are filled once by SchemaUtil.getTypes in the initializer, and the getters return
	 * a fresh array copy of them on each call.
	 */
	static private final  ArrayList schemaTypes = new ArrayList();
	static private final  ArrayList docTypes = new ArrayList();
	static private SchemaTypeSystem loader;
	static private List partitionTypes;
	
	public static SchemaType configType;
	public static SchemaType pageType;
	public static SchemaType actionType;
	public static SchemaType resultType;

	public static ConfigDocSchemaFactory instance;

	static {
		SchemaType localResultType			= null;
		SchemaType localActionType			= null;
		SchemaType localPageType			= null;
		SchemaType localConfigType			= null;
		SchemaTypeSystem localLoader 		= null;
		ArrayList localPartitionTypes 		= new ArrayList();
		
		// The streams are opened and handed to readSchemaDocs in this order.
		String[] schemaNames = new String[] {
			"/schema/src/page-flow-controller.xsd",
			"/schema/src/xupdate.xsd",
		};
		
		InputStream[] streamArray = new InputStream[ schemaNames.length ];
		
		try {
			try {
				for( int i = 0; i < schemaNames.length; i++ ) {
					streamArray[i] =
						ConfigDocSchemaFactory.class.getResourceAsStream( schemaNames[i] );  
				}
				
				XmlObject[] schemaXObjs = SchemaUtil.readSchemaDocs( streamArray );

				// The schemas are compiled against the builtin XmlBeans type system only, with no
				// options.
				localLoader = XmlBeans.compileXsd( schemaXObjs, XmlBeans.getBuiltinTypeSystem(), null );
				
				SchemaUtil.getTypes( localLoader, docTypes, schemaTypes, localPartitionTypes );
				
		        final int numSchemaTypes = schemaTypes.size();

		        for( int i=0; i < numSchemaTypes; i++ ) {
		            SchemaType t = ((SchemaType)schemaTypes.get(i));
	                final String nameStr = t.toString();
		            
	                // The four names differ only in how many enclosing elements sit above the
	                // config document, so each type matches at most one branch. A type that
	                // matches none is ignored, and a name that never appears leaves its field
	                // null.
	                if( "E=result|E=action|E=page|E=config|D=config@http://www.vallador.com/oxf/controller".equals(nameStr) ) {
		            	localResultType = t;
	                } else if( "E=action|E=page|E=config|D=config@http://www.vallador.com/oxf/controller".equals(nameStr) ) {
		            	localActionType = t;
	                } else if( "E=page|E=config|D=config@http://www.vallador.com/oxf/controller".equals(nameStr) ) {
		            	localPageType = t;
	                } else if( "E=config|D=config@http://www.vallador.com/oxf/controller".equals(nameStr) ) {
		            	localConfigType = t;
		            }
		        }
		        
			} catch (IOException e) {
				OXFAppPlugin.log(e, null);
	        } catch (XmlException e) {
				OXFAppPlugin.log(e, null);
	        }
		} finally {
			// Results are kept in locals and assigned here, so each static field is set exactly
			// once whether or not compiling succeeded.
			resultType = localResultType;
			actionType = localActionType;
			pageType = localPageType;
			configType = localConfigType;
			
			loader = localLoader;
			instance = new ConfigDocSchemaFactory();
			partitionTypes = Collections.unmodifiableList( localPartitionTypes );
			
			// Every stream is closed here, even those opened before a failure.
			for( int i = 0; i < streamArray.length; i++ ) {
				OXFAppPlugin.silentClose( streamArray[i] );
			}
		}

	} // init static portion

    /**
     * The array is presized so that Collection.toArray fills it and returns it directly.
     */
    private static SchemaType[] toArray(Collection c) {
        SchemaType[] result= new SchemaType[c.size()];
        c.toArray(result);
        return result;
    }
    
    private ConfigDocSchemaFactory() { }
    
    public SchemaType[] getSchemaTypes() {
        return toArray(schemaTypes);
    }
    
    public SchemaType[] getDocTypes() {
        return toArray(docTypes);
    }

    public SchemaTypeSystem getTypeSystem() {
        return loader;
    }
    
    public String[] getTypes() {
        String[] result= new String[partitionTypes.size()];
        partitionTypes.toArray(result);
        return result;
    }
    
}

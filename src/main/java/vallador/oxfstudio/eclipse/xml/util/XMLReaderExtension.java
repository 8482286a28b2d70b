package vallador.oxfstudio.eclipse.xml.util;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A namespace-aware SAX reader of the JDK, for XmlBeans to load documents with. One instance
 * parses one document at a time.
 */
public class XMLReaderExtension extends XMLFilterImpl {

	public XMLReaderExtension() {
		super( newReader() );
	}

	private static XMLReader newReader() {
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware( true );
		try {
			return f.newSAXParser().getXMLReader();
		} catch( ParserConfigurationException e ) {
			throw new IllegalStateException( e.toString() );
		} catch( SAXException e ) {
			throw new IllegalStateException( e.toString() );
		}
	}
}

package vallador.oxfstudio.eclipse.xml.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TypedRegion;

/**
 * Partitions an XML document into its tags, comments and processing instructions, each an
 * XmlDocObject; the text between them is of the default content type. Tags are typed by the
 * schemas of the factory, and a tag's content type is its type's string. The whole document is
 * parsed again on each change.
 */
public class XMLPartitioner implements IDocumentPartitioner {

	private static final int START = 0;
	private static final int EMPTY = 1;
	private static final int END = 2;
	private static final int COMMENT = 3;
	private static final int OTHER = 4;
	private static final int TEXT = 5;

	private static final Pattern ATTRIB = Pattern.compile( "([^\\s=/>]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')" );

	/**
	 * A tag, comment or processing instruction of the document. A start tag (or empty element
	 * tag) holds the objects up to and including its end tag as its children.
	 */
	public class XmlDocObject implements ITypedRegion {
		private int offset;
		private int length;
		private int kind;
		private String tag;
		private SchemaType type;
		private XmlDocObject parent;
		private ArrayList children;
		private final HashMap attribs = new HashMap();

		/**
		 * The start tag of the enclosing element; null for the root element.
		 */
		public XmlDocObject getStartTag() {
			return parent;
		}

		public IDocument getDoc() {
			return doc;
		}

		public IFile getFile() {
			return file;
		}

		public Iterator elementIterator() {
			return children.iterator();
		}

		/**
		 * True for a start tag and for an empty element tag.
		 */
		public boolean isStart() {
			return kind == START || kind == EMPTY;
		}

		public boolean typeEquals( SchemaType t ) {
			return t != null && t.equals( type );
		}

		/**
		 * The value of the attribute written without a prefix, or null.
		 */
		public String getAttribVal( QName q ) {
			return (String)attribs.get( q.getLocalPart() );
		}

		/**
		 * The same object across parses: same document, offset and kind of tag.
		 */
		public boolean equals( Object o ) {
			boolean ret = o instanceof XmlDocObject;
			if( ret ) {
				XmlDocObject x = (XmlDocObject)o;
				ret = x.getDoc() == getDoc() && x.offset == offset && x.isStart() == isStart();
			}
			return ret;
		}

		public int hashCode() {
			return offset;
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}

		public String getType() {
			return type == null ? IDocument.DEFAULT_CONTENT_TYPE : type.toString();
		}

		/**
		 * The namespace bound to the prefix here, or "" when none is.
		 */
		private String uri( String prefix ) {
			String key = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;
			for( XmlDocObject o = this; o != null; o = o.parent ) {
				String v = (String)o.attribs.get( key );
				if( v != null ) return v;
			}
			return "";
		}
	}

	private final IFile file;
	private final SchemaFactory schemaFactory;
	private IDocument doc;
	private ArrayList objects = new ArrayList();
	private XmlDocObject root;
	private String signature = "";

	public XMLPartitioner( IFile f, SchemaFactory sf ) {
		file = f;
		schemaFactory = sf;
	}

	/**
	 * The start tag of the document element; the same object for as long as the document has one.
	 */
	public XmlDocObject getRootStart() {
		return root;
	}

	public void connect( IDocument d ) {
		doc = d;
		parse();
	}

	public void disconnect() {
		objects = new ArrayList();
		root = null;
	}

	public void documentAboutToBeChanged( DocumentEvent e ) { }

	/**
	 * True when any object moved, changed its text, or came or went.
	 */
	public boolean documentChanged( DocumentEvent e ) {
		String old = signature;
		parse();
		return !old.equals( signature );
	}

	public String[] getLegalContentTypes() {
		String[] types = schemaFactory.getTypes();
		String[] ret = new String[ types.length + 1 ];
		ret[0] = IDocument.DEFAULT_CONTENT_TYPE;
		System.arraycopy( types, 0, ret, 1, types.length );
		return ret;
	}

	public String getContentType( int offset ) {
		return getPartition( offset ).getType();
	}

	public ITypedRegion[] computePartitioning( int offset, int length ) {
		ArrayList ret = new ArrayList();
		int pos = offset;
		while( pos < offset + length ) {
			ITypedRegion r = getPartition( pos );
			ret.add( r );
			pos = r.getOffset() + r.getLength();
		}
		return (ITypedRegion[])ret.toArray( new ITypedRegion[ ret.size() ] );
	}

	/**
	 * The object at offset, else the text between the objects around it.
	 */
	public ITypedRegion getPartition( int offset ) {
		int start = 0;
		int end = doc.getLength();
		for( int i = 0; i < objects.size(); i++ ) {
			XmlDocObject o = (XmlDocObject)objects.get( i );
			if( o.offset > offset ) {
				end = o.offset;
				break;
			}
			if( offset < o.offset + o.length ) return o;
			start = o.offset + o.length;
		}
		return new TypedRegion( start, end - start, IDocument.DEFAULT_CONTENT_TYPE );
	}

	/**
	 * Builds the objects and their tree anew. An end tag closes the nearest open element of its
	 * name (a stray one is kept as a child); a tag missing its '>' is text, and so is CDATA.
	 */
	private void parse() {
		String s = doc.get();
		ArrayList list = new ArrayList();
		StringBuffer sig = new StringBuffer();
		XmlDocObject top = null;
		XmlDocObject newRoot = null;
		int i = s.indexOf( '<' );
		while( i >= 0 ) {
			int end;
			int kind = OTHER;
			String tag = null;
			if( s.startsWith( "<!--", i ) ) {
				end = close( s, "-->", i + 4 );
				kind = COMMENT;
			} else if( s.startsWith( "<![CDATA[", i ) ) {
				end = close( s, "]]>", i + 9 );
				kind = TEXT;
			} else if( s.startsWith( "<?", i ) ) {
				end = close( s, "?>", i + 2 );
			} else {
				end = tagEnd( s, i );
				if( end > 0 && s.charAt( i + 1 ) != '!' ) {
					tag = tagName( s, i );
					kind = s.charAt( i + 1 ) == '/' ? END : s.charAt( end - 2 ) == '/' ? EMPTY : START;
				}
			}
			if( end < 0 || kind == TEXT || "".equals( tag ) ) {
				i = s.indexOf( '<', end < 0 ? i + 1 : end );
				continue;
			}
			boolean isRoot = top == null && newRoot == null && ( kind == START || kind == EMPTY );
			XmlDocObject o = isRoot && root != null ? root : new XmlDocObject();
			o.offset = i;
			o.length = end - i;
			o.kind = kind;
			o.tag = tag;
			o.type = null;
			o.parent = top;
			o.children = new ArrayList();
			o.attribs.clear();
			if( kind == END ) {
				XmlDocObject open = top;
				while( open != null && !tag.equals( open.tag ) ) {
					open = open.parent;
				}
				if( open != null ) {
					o.parent = open;
					o.type = open.type;
					top = open.parent;
				}
			} else if( tag != null ) {
				Matcher m = ATTRIB.matcher( s.substring( i, end ) );
				while( m.find() ) {
					String v = m.group( 2 );
					o.attribs.put( m.group( 1 ), decode( v.substring( 1, v.length() - 1 ) ) );
				}
				int colon = tag.indexOf( ':' );
				String uri = o.uri( colon < 0 ? "" : tag.substring( 0, colon ) );
				o.type = typeOf( top, new QName( uri, tag.substring( colon + 1 ) ) );
				if( isRoot ) newRoot = o;
				if( kind == START ) top = o;
			}
			if( o.parent != null ) o.parent.children.add( o );
			list.add( o );
			sig.append( i ).append( s.substring( i, end ) );
			i = s.indexOf( '<', end );
		}
		objects = list;
		root = newRoot;
		signature = sig.toString();
	}

	/**
	 * The type of an element named q in parent: for the root, that of the global element of the
	 * document types; else that of parent's element property.
	 */
	private SchemaType typeOf( XmlDocObject parent, QName q ) {
		SchemaType[] types;
		if( parent == null ) {
			types = schemaFactory.getDocTypes();
		} else {
			types = parent.type == null ? new SchemaType[0] : new SchemaType[] { parent.type };
		}
		for( int i = 0; i < types.length; i++ ) {
			SchemaProperty p = types[i].getElementProperty( q );
			if( p != null ) return p.getType();
		}
		return null;
	}

	private static String decode( String v ) {
		return v.replaceAll( "&lt;", "<" ).replaceAll( "&gt;", ">" ).replaceAll( "&quot;", "\"" )
				.replaceAll( "&apos;", "'" ).replaceAll( "&amp;", "&" );
	}

	/**
	 * The end of the token from, or the end of s when it is missing.
	 */
	private static int close( String s, String token, int from ) {
		int i = s.indexOf( token, from );
		return i < 0 ? s.length() : i + token.length();
	}

	/**
	 * The end of the tag at i: past its '>' outside quotes, or -1 when another '<' or the end of s
	 * comes first.
	 */
	private static int tagEnd( String s, int i ) {
		char quote = 0;
		for( int j = i + 1; j < s.length(); j++ ) {
			char c = s.charAt( j );
			if( c == '<' ) return -1;
			if( quote != 0 ) {
				if( c == quote ) quote = 0;
			} else if( c == '"' || c == '\'' ) {
				quote = c;
			} else if( c == '>' ) {
				return j + 1;
			}
		}
		return -1;
	}

	private static String tagName( String s, int i ) {
		int j = s.charAt( i + 1 ) == '/' ? i + 2 : i + 1;
		int k = j;
		while( k < s.length() && " \t\r\n/>".indexOf( s.charAt( k ) ) < 0 ) k++;
		return s.substring( j, k );
	}
}

/*
 * Feeds page-flow text to the partitioner and checks the element tree it builds. The tests cover
 * nested and empty elements, comments that contain tags, attribute values in either quote style
 * with entities and stray '>' characters, and tags that never close. Two helpers walk the tree:
 * children joins one attribute of the child start tags of a given schema type, and child takes the
 * nth child. The last test also checks that the typed regions cover the whole text without gaps.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Iterator;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;

import org.apache.xmlbeans.SchemaType;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ITypedRegion;
import org.junit.Test;

/**
 * The partitioner finds the elements of a page-flow document, typed by the schema, whatever
 * comments, quotes and broken tags surround them.
 */
public class XMLPartitionerTest {

	private static final String CFG = "<config xmlns=\"http://www.vallador.com/oxf/controller\">";
	private static final QName PATH = new QName("path-info");
	private static final QName ID = new QName("id");

	private static XMLPartitioner partition(String text) {
		Document doc = new Document(text);
		XMLPartitioner p = new XMLPartitioner(null, ConfigDocSchemaFactory.instance);
		// The tests read getRootStart and computePartitioning straight after connect, with no
		// document edits in between.
		p.connect(doc);
		return p;
	}

	/**
	 * The values of the attribute on the start tags of the type among the children of o.
	 */
	private static String children(XmlDocObject o, SchemaType t, QName attr) {
		StringBuffer ret = new StringBuffer();
		for (Iterator i = o.elementIterator(); i.hasNext();) {
			XmlDocObject c = (XmlDocObject) i.next();
			// Only start objects of the requested schema type count; other child objects are
			// skipped.
			if (c.isStart() && c.typeEquals(t)) {
				ret.append(ret.length() == 0 ? "" : ",").append(c.getAttribVal(attr));
			}
		}
		return ret.toString();
	}

	private static XmlDocObject child(XmlDocObject o, int n) {
		Iterator i = o.elementIterator();
		// Skips n children; fewer than n + 1 children make next() throw NoSuchElementException.
		for (int k = 0; k < n; k++) i.next();
		return (XmlDocObject) i.next();
	}

	@Test
	public void nestedAndEmptyElements() {
		XmlDocObject root = partition(CFG + "<page path-info=\"/a\"><action id=\"e\"/>"
				+ "<action id=\"n\"><result page=\"r\"></result></action></page><page path-info=\"/b\"/></config>").getRootStart();
		// getStartTag gives the enclosing element's start, so the root has none, and the result
		// inside n gives n.
		assertNull(root.getStartTag());
		assertEquals("/a,/b", children(root, ConfigDocSchemaFactory.pageType, PATH));
		XmlDocObject a = child(root, 0);
		assertEquals("e,n", children(a, ConfigDocSchemaFactory.actionType, ID));
		// A self-closed action like <action id="e"/> yields no children.
		assertFalse(child(a, 0).elementIterator().hasNext());
		XmlDocObject n = child(a, 1);
		assertEquals("r", children(n, ConfigDocSchemaFactory.resultType, new QName("page")));
		assertSame(n, child(n, 0).getStartTag());
	}

	@Test
	public void commentsHoldNoElements() {
		// The first comment holds a <config> tag and the second holds a page tag and a bare '>'.
		// Only /a may be found, and the real config must still be the root.
		XmlDocObject root = partition("<!-- <config> -->" + CFG + "<!-- <page path-info=\"/x\"/> a > b -->"
				+ "<page path-info=\"/a\"/></config>").getRootStart();
		assertEquals("/a", children(root, ConfigDocSchemaFactory.pageType, PATH));
		// The root's type matches configType, so the config tag inside the leading comment was not
		// taken as the root.
		assertEquals(ConfigDocSchemaFactory.configType.toString(), root.getType());
	}

	@Test
	public void attributesInEitherQuote() {
		// The values test a '>' inside double quotes, double quotes inside single quotes, and an
		// apostrophe with an entity inside double quotes.
		XmlDocObject page = child(partition(CFG + "<page path-info='/a' view=\"v>1\" model='say \"m\"'"
				+ " xforms=\"it's &amp; x\"/></config>").getRootStart(), 0);
		assertEquals("/a", page.getAttribVal(PATH));
		assertEquals("v>1", page.getAttribVal(new QName("view")));
		assertEquals("say \"m\"", page.getAttribVal(new QName("model")));
		// The &amp; entity comes back decoded as "&".
		assertEquals("it's & x", page.getAttribVal(new QName("xforms")));
		// An attribute the tag does not carry gives null, not an empty string.
		assertNull(page.getAttribVal(ID));
	}

	/**
	 * A tag without its '>' is text; the partitions still cover the document.
	 */
	@Test
	public void unclosedTag() {
		// The first page tag has no '>' before the next '<', and the trailing "<page" is never
		// closed; only /b forms an element.
		String text = CFG + "<page path-info=\"/a\" <page path-info='/b'/></config><page";
		XMLPartitioner p = partition(text);
		assertEquals("/b", children(p.getRootStart(), ConfigDocSchemaFactory.pageType, PATH));
		ITypedRegion[] r = p.computePartitioning(0, text.length());
		int pos = 0;
		// Each region must start where the previous one ended, and the final total must equal the
		// text length, so there are no gaps or overlaps.
		for (int i = 0; i < r.length; i++) {
			assertEquals(pos, r[i].getOffset());
			pos += r[i].getLength();
		}
		assertEquals(text.length(), pos);
	}
}

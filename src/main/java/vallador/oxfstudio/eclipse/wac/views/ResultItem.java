/*
 * Wraps one result start element of the configuration document for display. It exposes id, page
 * and 'when', with 'when' falling back to the schema default. Equality follows the wrapped object,
 * and the label is built from the first attribute present.
 */
package vallador.oxfstudio.eclipse.wac.views;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.apache.xmlbeans.SchemaProperty;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class ResultItem implements WACItem {
    /**
     * Set once in the static initializer from the schema default of 'when' on the result type; may
     * be null if the schema gives no default.
     */
    static String defaultWhen = null;

    static final QName idName = new QName("id");
    static final QName whenName = new QName("when");
    static final QName pageName = new QName("page");
    
    private final XMLPartitioner.XmlDocObject resultDocObj;
    
    static {
        // Default for 'when' taken from the schema
        SchemaProperty sp = ConfigDocSchemaFactory.resultType.getAttributeProperty(whenName);
        defaultWhen = sp.getDefaultText();
    }
    
    static String getId(XMLPartitioner.XmlDocObject o) {
        String ret = o.getAttribVal(idName);
        return ret;
    }
    
    static String getPage(XMLPartitioner.XmlDocObject o) {
        String ret = o.getAttribVal(pageName);
        return ret;
    }
    
    static String getWhen(XMLPartitioner.XmlDocObject o) {
        String ret = o.getAttribVal(whenName);
        // Fall back to the schema default
        if (ret==null) {
            ret = defaultWhen;
        }
        return ret;
    }

    /**
     * The field is assigned before the assertion, which is checked only with assertions enabled.
     */
    public ResultItem(XMLPartitioner.XmlDocObject r) {
        resultDocObj = r;
        assert r.isStart();
    }

    /**
     * The label falls back from id to 'when' to page to an identity hash. With a schema default
     * for 'when', a result without an id is labelled by that default even if a page is set.
     */
    public String toString() {
        String ret = getId();
        if (ret==null) {
            ret = getWhen();
            if (ret==null) {
                ret = getPage();
                if (ret==null) {
                    ret = new StringBuffer().append(System.identityHashCode(resultDocObj)).toString();
                }
            }
        }
        return ret;
    }

    public String getLabel() {
        String ret = toString();
        return ret;
    }

    /**
     * Every result uses the same shared workbench element image.
     */
    public Image getImage() {
        IWorkbench wb = PlatformUI.getWorkbench();
        ISharedImages ism = wb.getSharedImages();
        Image ret = ism.getImage(ISharedImages.IMG_OBJ_ELEMENT);
        return ret;
    }

    public String getId() {
        return getId(resultDocObj);
    }

    public String getWhen() {
        return getWhen(resultDocObj);
    }

    public String getPage() {
        return getPage(resultDocObj);
    }

    public XMLPartitioner.XmlDocObject getResultObject() {
        return resultDocObj;
    }

    /**
     * Equal when both wrap equal document objects, so fresh wrappers for the same element match.
     */
    public boolean equals(Object rhs) {
        boolean ret = this == rhs;
        if (!ret) {
            ret = rhs instanceof ResultItem;
            if (ret) {
                ResultItem rhsResultItem = (ResultItem)rhs;
                XMLPartitioner.XmlDocObject rhsObj = rhsResultItem.getResultObject();
                ret = resultDocObj.equals(rhsObj);
            }
        }
        return ret;
    }

    /**
     * Hashes the effective 'when' value, including the default; null gives 0.
     */
    public int hashCode() {
        String when = getWhen();
        int ret = when==null ? 0 : when.hashCode();
        return ret;
    }

    public IDocument getDocument() {
        IDocument ret = resultDocObj.getDoc();
        return ret;
    }
}

/*
 * Wraps one page start element of the configuration document for the pages view. It derives the
 * label from path-info and picks an icon from which of the view, model and xforms attributes are
 * present. getActionArray scans the page's elements for action start tags and wraps each one in an
 * ActionItem. Equality follows the wrapped object.
 */
package vallador.oxfstudio.eclipse.wac.views;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;

public class PageItem implements WACItem {

    // Attribute names of the page element
    static final QName idName = new QName("id");
    /**
     * Attribute names read from the page element.
     */
    static final QName pathInfoName = new QName("path-info");
    static final QName viewName = new QName("view");
    static final QName modelName = new QName("model");
    static final QName xformsName = new QName("xforms");
    
    private final XMLPartitioner.XmlDocObject pageDocObj;

    public PageItem(XMLPartitioner.XmlDocObject p) {
        // Both asserts are checked only when assertions are enabled; otherwise any object is
        // accepted.
        assert p.isStart();
        assert p.typeEquals(ConfigDocSchemaFactory.pageType);
        pageDocObj = p;
    }

    /**
     * The label is path-info, or the wrapped object's identity hash when path-info is absent.
     */
    public String toString() {
        String ret = getPathInfo();
        if (ret==null) {
            ret = new StringBuffer().append(System.identityHashCode(pageDocObj)).toString();
        }
        return ret;
    }

    public String getLabel() {
        String ret = toString();
        return ret;
    }
    
    /**
     * Chooses the icon from which of view, model and xforms are set. A page without path-info
     * always gets the unknown icon. For example, view and xforms set with model absent gives
     * xforms-view. Combinations with no listed branch, such as xforms alone or none of the three,
     * fall through to unknown.
     */
    public Image getImage() {
        String path = getPathInfo();
        String xforms = pageDocObj.getAttribVal(xformsName);
        String model = pageDocObj.getAttribVal(modelName);
        String view = pageDocObj.getAttribVal(viewName);
        Image ret;
        if (path==null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/unknown.gif");
        }
        else if (view!=null && model==null && xforms==null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/view-only.gif");
        }
        else if (model!=null && view==null && xforms==null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/model-only.gif");
        }
        else if (xforms!=null && view!=null && model==null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/xforms-view.gif");
        }
        else if (xforms!=null && model!=null && view==null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/xforms-model.gif");
        }
        else if (model!=null && view!=null && xforms==null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/model-view.gif");
        }
        else if (xforms!=null && model!=null && view!=null) {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/xforms-model-view.gif");
        }
        else {
            ret = OXFAppPlugin.getImage("vallador/oxfstudio/ui/unknown.gif");
        }
        return ret;
    }
    
    public String getPathInfo() {
        String ret = pageDocObj.getAttribVal(pathInfoName);
        return ret;
    }

    public XMLPartitioner.XmlDocObject getPageObject() {
        return pageDocObj;
    }
    
    /**
     * Collects start elements of the action type among those elementIterator yields, wrapping each
     * in a new ActionItem in iteration order; returns an empty array when there are none.
     */
    public ActionItem[] getActionArray() {
        ArrayList actions = new ArrayList();
        Iterator iter = pageDocObj.elementIterator();
        while (iter.hasNext()) {
            XMLPartitioner.XmlDocObject obj = (XMLPartitioner.XmlDocObject)iter.next();
            if (obj.isStart() &&
                obj.typeEquals(ConfigDocSchemaFactory.actionType)) {
                ActionItem ai = new ActionItem(obj);
                actions.add(ai);
            }
        }

        ActionItem[] ret = new ActionItem[actions.size()];
        actions.toArray(ret);
        return ret;
    }

    /**
     * Equal when both wrap equal document objects; selection restore after a refresh depends on
     * this.
     */
    public boolean equals(Object rhs) {
        boolean ret = this == rhs;
        if (!ret) {
            ret = rhs instanceof PageItem;
            if (ret) {
                PageItem rhsPageItem = (PageItem)rhs;
                XMLPartitioner.XmlDocObject rhsObj = rhsPageItem.getPageObject();
                ret = pageDocObj.equals(rhsObj);
            }
        }
        return ret;
    }

    /**
     * Hashes the path-info value; a missing path-info gives 0.
     */
    public int hashCode() {
        String path = getPathInfo();
        int ret = path==null ? 0 : path.hashCode();
        return ret;
    }
    
    public IDocument getDocument() {
        IDocument ret = pageDocObj.getDoc();
        return ret;
    }
}

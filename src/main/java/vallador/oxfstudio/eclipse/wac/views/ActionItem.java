/*
 * Wraps one start element of an action from the parsed configuration document for display in the
 * actions view. Attribute getters read the wrapped XmlDocObject on every call, so they reflect the
 * document as it is then. getResultArray scans the element for result children and wraps them.
 * Equality follows the wrapped object, which lets the view reselect an action after a refresh
 * creates new wrappers.
 */
package vallador.oxfstudio.eclipse.wac.views;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.wac.model.ConfigDocSchemaFactory;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.apache.xmlbeans.SchemaProperty;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class ActionItem implements WACItem {
    /**
     * Filled once in the static initializer from the schema property of 'when' on the result type.
     */
    static String defaultWhen = null;

    static final QName idName = new QName("id");
    static final QName whenName = new QName("when");
    static final QName actionName = new QName("action");

    private final XMLPartitioner.XmlDocObject actionDocObj;

    static {
        // Default for 'when' taken from the schema
        SchemaProperty sp = ConfigDocSchemaFactory.resultType.getAttributeProperty(whenName);
        // If the schema gives no default text, getWhen can still return null.
        defaultWhen = sp.getDefaultText();
    }

    static String getId(XMLPartitioner.XmlDocObject o) {
        String ret = o.getAttribVal(idName);
        return ret;
    }
    
    static String getAction(XMLPartitioner.XmlDocObject o) {
        String ret = o.getAttribVal(actionName);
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
    
    public ActionItem(XMLPartitioner.XmlDocObject actionObj) {
        actionDocObj = actionObj;
    }

    /**
     * The label falls back from id to 'when' to 'action' to an identity hash. For example, an
     * element with no id and when="x" is labelled "x". Because 'when' falls back to the schema
     * default, 'action' is only reached when that default is also absent.
     */
    public String toString() {
        String ret = getId();
        if (ret==null) {
            ret = getWhen();
            if (ret==null) {
                ret = getAction();
                if (ret==null) {
                    // Identity hash of the wrapped document object, not of this wrapper, written
                    // as a decimal string.
                    ret = new StringBuffer().append(System.identityHashCode(actionDocObj)).toString();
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
     * Every action uses the same shared workbench element image.
     */
    public Image getImage() {
        IWorkbench wb = PlatformUI.getWorkbench();
        ISharedImages ism = wb.getSharedImages();
        Image ret = ism.getImage(ISharedImages.IMG_OBJ_ELEMENT);
        return ret;
    }
    
    public String getId() {
        String ret = getId(actionDocObj);
        return ret;
    }

    public String getWhen() {
        String ret = getWhen(actionDocObj);
        return ret;
    }

    public String getAction() {
        String ret = getAction(actionDocObj);
        return ret;
    }
    
    public XMLPartitioner.XmlDocObject getActionObject() {
        return actionDocObj;
    }

    /**
     * Only start elements of the result type among those elementIterator yields become items. New
     * ResultItem wrappers are built on every call, in iteration order.
     */
    public ResultItem[] getResultArray() {
        ArrayList results = new ArrayList();
        Iterator iter = actionDocObj.elementIterator();
        while (iter.hasNext()) {
            XMLPartitioner.XmlDocObject obj = (XMLPartitioner.XmlDocObject)iter.next();
            if (obj.isStart() &&
                obj.typeEquals(ConfigDocSchemaFactory.resultType)) {
                ResultItem ri = new ResultItem(obj);
                results.add(ri);
            }
        }

        ResultItem[] ret = new ResultItem[results.size()];
        results.toArray(ret);
        return ret;
    }
    
    /**
     * Equal when both wrap equal document objects, so a fresh wrapper for the same element matches
     * an older one.
     */
    public boolean equals(Object rhs) {
        boolean ret = this == rhs;
        if (!ret) {
            ret = rhs instanceof ActionItem;
            if (ret) {
                ActionItem rhsActionItem = (ActionItem)rhs;
                XMLPartitioner.XmlDocObject rhsObj = rhsActionItem.getActionObject();
                ret = actionDocObj.equals(rhsObj);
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
        IDocument ret = actionDocObj.getDoc();
        return ret;
    }
}

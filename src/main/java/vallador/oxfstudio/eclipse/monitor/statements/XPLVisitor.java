/*
 * Scans workspace pipeline files with the xpl extension for debug attributes and keeps a list of
 * DebugStatement objects for each file in the sorted set returned by
 * DebugStatementContentProvider.getDebugStatements. The FileVisitor base class routes proxy visits
 * and resource deltas to the file callbacks here. Each add, change or visit first purges the
 * file's old list and then parses the file again, while a removal only purges. Callbacks set
 * haveChanges, and processChanges then rebuilds the provider's element array and asks every
 * registered viewer to refresh on its display thread.
 */
package vallador.oxfstudio.eclipse.monitor.statements;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.resources.FileVisitor;
import vallador.oxfstudio.eclipse.xml.util.XMLReaderExtension;

import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlLineNumber;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

class XPLVisitor extends FileVisitor {

    private static final String PIPELINE_EXT = "xpl"; //$NON-NLS-1$

    /**
     * Query that selects, in the pipeline namespace and at any depth, the debug attribute on
     * param, input, output and choose elements, and the input-debug and output-debug attributes on
     * for-each elements.
     */
    private static final String xpath;

    static {
        String path = "declare namespace p='http://www.vallador.com/oxf/pipeline' .//p:param/@debug|.//p:input/@debug|.//p:output/@debug|.//p:choose/@debug|" + //$NON-NLS-1$
                ".//p:for-each/@input-debug|.//p:for-each/@output-debug"; //$NON-NLS-1$
        try{
            path = XmlBeans.compilePath(path);
        }catch(XmlException e){
            OXFAppPlugin.log(e, null); // log and fall back to uncompiled version, performance degrades, but feature works
        }
        xpath = path;
    }

    /**
     * A single reader, static and therefore shared, configured into every parse by every
     * XPLVisitor instance.
     */
    private static final XMLReaderExtension xmlReader = new XMLReaderExtension();

    private void purgeStatements(IFile file) {
        // Each member of the set is a list of statements for one file, so its first element
        // identifies the file. The loop stops after the first match and so removes at most one
        // list.
        SortedSet set = DebugStatementContentProvider.getDebugStatements();
        for (Iterator iter = set.iterator(); iter.hasNext();) {
            List lst = (List) iter.next();
            DebugStatement dbgStmnt = (DebugStatement) lst.get(0);
            if (dbgStmnt.file.equals(file)){
                iter.remove();
                haveChanges = true;
                break;
            }
        }           
    }

    private void handleFile(IFile file) {

        InputStream in = null;
        try {
            ArrayList statements = new ArrayList();
            XmlOptions opts = new XmlOptions();
            opts.setLoadUseXMLReader(xmlReader);
            opts.setLoadLineNumbers();
            // Also bookmarks the end of each element, where the end position is read.
            opts.setLoadLineNumbersEndElement();
            in = file.getContents();
            XmlObject xobj = XmlObject.Factory.parse(in, opts);
            XmlCursor curs = xobj.newCursor();            
            curs.selectPath(xpath);
            
            while(curs.toNextSelection()){
                // The cursor sits on a selected attribute, so its text value is the debug message.
                String msg = curs.getTextValue();
                
                curs.push();
                // Moves from the attribute to the element that carries it; that element's start
                // bookmark gives the statement's start position.
                curs.toParent();
                XmlLineNumber xlStart = (XmlLineNumber) curs
                .getBookmark(XmlLineNumber.class);
                int sline = xlStart.getLine();
                int scol = xlStart.getColumn();
                
                // The end bookmark exists here only because end-element line numbers were
                // requested when loading.
                curs.toEndToken();
                XmlLineNumber xlEnd = (XmlLineNumber) curs
                .getBookmark(XmlLineNumber.class);
                int eline = xlEnd.getLine();
                int ecol = xlEnd.getColumn();
                
                // fix the line numbers - they start as 1 and they should start as 0
                DebugStatement statement = new DebugStatement(file, msg, sline > 0 ? sline - 1 : sline, scol > 0 ? scol - 1 : scol, eline > 0 ? eline - 1: eline, ecol > 0 ? ecol - 1 : ecol);
                statements.add(statement);
            }
            
            // A file with no debug attributes adds no list, so after the purge in fileChanged its
            // statements simply leave the view.
            if (statements.size() > 0){
                SortedSet set = DebugStatementContentProvider.getDebugStatements();
                set.remove(statements);
                // doing a remove + an add replaces the old list without touching the other lists
                set.add(statements);
                haveChanges = true;
            }
            
        } catch (CoreException e) {
            // Read and parse failures are logged with the file name. Because the caller has
            // already purged the file, its earlier statements are not restored.
            String msg = file.toString();
            OXFAppPlugin.log(e,msg);
        } catch (IOException e) {
            String msg = file.toString();
            OXFAppPlugin.log(e,msg);
        } catch (XmlException e) {
            String msg = file.toString();
            OXFAppPlugin.log(e,msg);
        } finally {
            OXFAppPlugin.silentClose(in);
        }
    }
    
    protected IFile resToFile(IResource res) {
        IFile ret;
        if (res.getType() == IResource.FILE) {
            String ext = res.getFileExtension();
            // Accepts only files whose extension is xpl in any letter case, for example Main.XPL.
            // A file without an extension has a null extension, which never matches, and folders
            // or projects give null.
            ret = PIPELINE_EXT.equalsIgnoreCase(ext) ? (IFile) res : null;
        } else
            ret = null;
        return ret;
    }
    protected IFile resToFile(IResourceProxy res) {
        IFile ret;
        if (res.getType() == IResource.FILE) {
            // The proxy carries only summary data, so the resource handle is requested in order to
            // read the extension.
            IFile f = (IFile) res.requestResource();
            String ext = f.getFileExtension();
            ret = PIPELINE_EXT.equalsIgnoreCase(ext) ? f : null;
        } else
            ret = null;
        return ret;
    }

    protected void fileAdded(IFile file) {
        fileChanged(file);
    }
    protected void fileChanged(IFile file) {
        purgeStatements(file);
        handleFile(file);
    }
    protected void fileRemoved(IFile file) {
        purgeStatements(file);
    }
    protected void visitFile(IFile file) {        
        purgeStatements(file);
        handleFile(file);
    }
    protected void processChanges() {
        SortedSet statements = DebugStatementContentProvider.getDebugStatements();
        // The array is rebuilt from the whole set, so viewers see every file's statements, not
        // only those touched by this event.
        DebugStatementContentProvider.elements = DebugStatementContentProvider
                .toArray(statements);
        for (Iterator iter = DebugStatementContentProvider.viewers.iterator(); iter.hasNext();) {
            final Viewer view = (Viewer) iter.next();
            Control c = view.getControl();
            Display d = c.getDisplay();
            // Resource events can arrive outside the UI thread, so the refresh is posted to each
            // viewer's display with asyncExec rather than done on the widget here. The notifying
            // thread does not wait for the refresh.
            Runnable r = new Runnable(){
                public void run() {
                    view.refresh();
                }
            };
            d.asyncExec(r);
        }           
    }

}

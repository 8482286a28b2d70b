/*
 * Holds one shared selection for the listening parts of a workbench page: a controller file, and
 * within it a page, an action and a result. getSelectionModel returns one model per workbench
 * page, with editors and other parts kept in separate lists, and registers the caller as a
 * listener. The model is disposed once its last listener leaves. Navigator selections and document
 * repartitioning re-derive page, action and result from the top down. The public setters instead
 * derive the parents from the bottom up, then notify the other listeners.
 */
package vallador.oxfstudio.eclipse.wac.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import vallador.oxfstudio.eclipse.wac.views.ActionItem;
import vallador.oxfstudio.eclipse.wac.views.PageItem;
import vallador.oxfstudio.eclipse.wac.views.ResultItem;
import vallador.oxfstudio.eclipse.wac.views.WACItem;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioningListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.views.navigator.IResourceNavigator;

public class WACSelectionModel {

    /**
     * Wraps the start tag enclosing the action's element in a new PageItem on each call.
     */
    private static PageItem getParentPageItem( ActionItem a ) {
    	XmlDocObject o = a.getActionObject();
        XmlDocObject p = o.getStartTag();
        PageItem ret = new PageItem( p );
        
        return ret;
    }

    private static ActionItem getParentActionItem( ResultItem r ) {
    	XmlDocObject o = r.getResultObject();
        XmlDocObject p = o.getStartTag();
        ActionItem ret = new ActionItem( p );

        return ret;
    }

    /**
     * Each list holds at most one model per workbench page. The list is handed to every model it
     * holds, so that dispose can remove the model from it.
     */
    private final static ArrayList wacNonEditorSelectionModels = new ArrayList( 1 );
    private final static ArrayList wacEditorSelectionModels = new ArrayList( 1 );
    
    public static WACSelectionModel getSelectionModel( WACSelectionModelListener l, boolean isEditor ) {
    	WACSelectionModel ret = null;
    	IWorkbenchPage p = null;
    	// The listener is cast to a workbench part to reach its site. When the site is null the
    	// page stays null, and all such callers share the model whose page is null.
    	IWorkbenchPartSite s = ( (IWorkbenchPart) l ).getSite();
    	
    	if( s != null ) p = s.getPage();
        Collection models =
    		isEditor ? 
    				wacEditorSelectionModels :
    				wacNonEditorSelectionModels;

    	// The loop does not stop at a match. Pages are compared with equals, and a null page
    	// matches only a null page.
    	Iterator i = models.iterator();
        while( i.hasNext() ) {
        	WACSelectionModel m = (WACSelectionModel)i.next();
        	if( m.eclipsePage == null ? p == null : m.eclipsePage.equals(p) ) {
        		ret = m;
        	}
        }
        
        // We are the first guy in the bucket
        if( ret == null ) {
        	ret = new WACSelectionModel( p, models );
        	models.add( ret );
        }
        ret.addListener( l );
        
        return ret;
    }
    
    /**
     * One object serves as the part, post-selection and partitioning listener, so the same
     * reference can be used to unregister all three.
     */
    private class ListenerAdaptor implements
    				ISelectionListener,
    				IPartListener2,
    				IDocumentPartitioningListener {

        ListenerAdaptor() {
            super();
        } // ctor

        public void selectionChanged( IWorkbenchPart p, ISelection s ) {
        	// Only a single IFile selected in a navigator counts. Any other selection passes null,
        	// which clears the selected controller file.
        	if( p instanceof IResourceNavigator ) {
	    		IFile newFile = null;
	    		if( s instanceof IStructuredSelection ) {
	    			IStructuredSelection ss = (IStructuredSelection)s;
	
	    			if( ss.size() == 1 ) {
	    				Object o = ss.getFirstElement();
	    				if( o instanceof IFile ) {
	    					newFile = (IFile)o;
	    				}
	    			}
	    		}
	    		setSelectedFile( newFile );
    		} else if( p instanceof WACSelectionModelListener ) {
    			// updateSource marks the part that is pushing its own selection, so the setters do
    			// not notify it back. The finally block clears it even if updateSelection throws.
    			updateSource = (WACSelectionModelListener)p;

    			try {
    				// Linked or unlinked, the source view updates the selection
    				updateSource.updateSelection( WACSelectionModel.this );
    			} finally {
    				updateSource = null;
    			}
    		}
        } // selectionChanged

        public void partDeactivated( IWorkbenchPartReference r ) { }
        public void partActivated( IWorkbenchPartReference r ) { }
        public void partBroughtToTop( IWorkbenchPartReference r ) { }
        public void partHidden( IWorkbenchPartReference r ) { }
        /**
         * Removes the first listener whose site id equals the closed part's id. The break matters,
         * because after the removal the iterator is stale, and removeListener may even dispose the
         * model.
         */
        public void partClosed( IWorkbenchPartReference r ) {
        	String idSample = r.getId();
        	Iterator i = listeners.iterator();
        	while( i.hasNext() ) {
        		WACSelectionModelListener l = (WACSelectionModelListener)i.next();
        		IWorkbenchPartSite s = l.getSite();
        		String idTest = s.getId();
        		if( idTest.equals(idSample) ) {
        			removeListener( l );
        			break;
        		}
        	}
        } // partClosed
        public void partInputChanged( IWorkbenchPartReference r ) { }
        public void partOpened( IWorkbenchPartReference r ) { }
        public void partVisible( IWorkbenchPartReference r ) { }

        /**
         * The controller document was repartitioned, so the page, action and result are re-derived
         * against its new structure.
         */
        public void documentPartitioningChanged( IDocument d ) {
        	handleConfigChange();
        }
    } // ListenerAdaptor

    private final    		ArrayList listeners = new ArrayList();
    private final 			Collection modelList;
    /**
     * This is non-null only while selectionChanged runs updateSelection.
     */
    private WACSelectionModelListener updateSource;
    private XmlDocObject 	selectedConfig;
    private PageItem 		selectedPage;
    private ActionItem 		selectedAction;
    private ResultItem 		selectedResult;	
	private final 			IWorkbenchPage eclipsePage;
	private final 			ListenerAdaptor listenerAdaptor = new ListenerAdaptor();
	
	final QualifiedName wacSessionKey = new QualifiedName( "vallador.oxfstudio.eclipse", ".wacData" );

    /**
     * Takes the initial file from a navigator view that already exists, since getView(false) does
     * not create views. The search stops at the first navigator whose selection is not exactly one
     * element. No WACSelectionModelListener is registered yet, so the closing setSelectedFile
     * notifies nobody.
     */
    WACSelectionModel( IWorkbenchPage p, Collection ml ) {
        super();

        eclipsePage = p;
        modelList = ml;
        IViewReference[] viewrefs = p.getViewReferences();
        IFile newFile = null;
        for( int i = 0;
        	 i < viewrefs.length && newFile == null;
        	 i++ ) {
        	IViewPart view = viewrefs[i].getView(false);
        	if( view instanceof IResourceNavigator ) {
            	IViewSite site = view.getViewSite();
            	ISelectionProvider isp = site.getSelectionProvider();
            	
            	// Go get the initial selection...
    			ISelection sel = isp.getSelection();
        		if( !( sel instanceof IStructuredSelection ) ) break;
        		
    			IStructuredSelection ssel = (IStructuredSelection)sel;
    			if( ssel.size() != 1 ) break;
    			
    			Object o = ssel.getFirstElement();
    			if( o instanceof IFile ) {
    				newFile = (IFile)o;
    			}
        	}
        }
        
        eclipsePage.addPartListener( listenerAdaptor );
        eclipsePage.addPostSelectionListener( listenerAdaptor );
    	setSelectedFile( newFile );
    } // ctor

    /**
     * Undoes the listener registrations made by the constructor and setSelectedFile, and drops the
     * model from its list, so the next getSelectionModel call for this page builds a new model.
     */
    private void dispose() {
        eclipsePage.removePartListener( listenerAdaptor );
        eclipsePage.removePostSelectionListener( listenerAdaptor );
        if( selectedConfig != null ) {
            IDocument doc = selectedConfig.getDoc();
            doc.removeDocumentPartitioningListener( listenerAdaptor );
            WACDocumentProvider.instance().releaseDocument( doc );
        }

        modelList.remove( this );
    }

    /**
     * Re-derives the selection, then tells every listener except the current update source which
     * controller file is selected, or null if none is.
     */
    private void handleConfigChange() {
    	adjustSelectedPageFromFile();

    	IFile selectedFile = selectedConfig == null ? null : selectedConfig.getFile();
    	Iterator i = listeners.iterator();
    	while( i.hasNext() ) {
    		WACSelectionModelListener l = (WACSelectionModelListener)i.next();
    		if( !l.equals( updateSource ) ) {
        		l.fileSelected( selectedFile );
    		}
    	}
    }

    /**
     * Collects the page start tags under the config. The current page is kept if its object still
     * equals one of them; otherwise the first page is taken. For example, with pages [A, B] and B
     * selected the result is B, and if B has gone the result is A. With no pages, or no config,
     * the page becomes null, and the cascade continues down to the action.
     */
    private void adjustSelectedPageFromFile() {
        PageItem newPage = null;
        
        if( selectedConfig != null ) {
			ArrayList pages = new ArrayList();
			Iterator iter = selectedConfig.elementIterator();
			while( iter.hasNext() ) {
				XmlDocObject obj = (XmlDocObject)iter.next();
				if( obj.isStart() && obj.typeEquals( ConfigDocSchemaFactory.pageType ) ) {
					pages.add( obj );
				}
			}
			
			if( pages.size() != 0 ) {
				XmlDocObject firstObj = (XmlDocObject)pages.get(0);
				newPage = selectedPage == null ? new PageItem( firstObj ) : null;
				XmlDocObject selPagObj = selectedPage == null ? null : selectedPage.getPageObject();
				for( int i = 0;
					 i < pages.size() && newPage == null;
					 i++ ) {
					XmlDocObject obj = (XmlDocObject)pages.get(i);
					if( obj.equals( selPagObj ) ) {
						newPage = new PageItem( obj );
					}
				} 
				
				if( newPage == null ) {
					newPage = new PageItem( firstObj );
				}
			}
        }
    	selectedPage = newPage;
    	adjustSelectedActionFromPage();
    }

    /**
     * Uses the same rule for the page's actions: the selected action is kept if it equals one of
     * them, otherwise actions[0] is taken, and the action becomes null if the page has no actions.
     */
    private void adjustSelectedActionFromPage() {
        ActionItem newAction = null;
        
        if( selectedPage != null ) {
        	ActionItem[] actions = selectedPage.getActionArray();
        	if( actions.length != 0 ) {
				newAction = selectedAction == null ? actions[0] : null;
				for( int i = 0;
					 i < actions.length && newAction == null;
					 i++ ) {
					if( actions[i].equals( selectedAction ) ) {
						newAction = actions[i];
					}
				} 
				
				if( newAction == null ) {
					newAction = actions[0];
				}
        	}
        }
        
        selectedAction = newAction;
        adjustSelectedResultFromAction();
    }

    /**
     * Uses the same rule for the action's results, which ends the cascade.
     */
    private void adjustSelectedResultFromAction() {
         ResultItem newResult = null;
         
         if( selectedAction != null ) {
         	ResultItem[] results = selectedAction.getResultArray();
         	if( results.length != 0 ) {
				newResult = selectedResult == null ? results[0] : null;
				for( int i = 0;
					 i < results.length && newResult == null;
					 i++ ) {
					if( results[i].equals( selectedResult ) ) {
						newResult = results[i];
					}
				} 
				
				if( newResult == null ) {
					newResult = results[0];
				}
         	}
         }
         
         selectedResult = newResult;
    }
    
    /**
     * Documents are switched only when the two items differ and so do their documents. A null side
     * is passed through, and the provider ignores it.
     */
    private void switchDocs( WACItem oldItem, WACItem newItem ) {
    	if( oldItem != newItem ) {
            IDocument oldDoc = oldItem == null ? null : oldItem.getDocument();
            IDocument newDoc = newItem == null ? null : newItem.getDocument();
            
            if( oldDoc != newDoc ) {
            	WACDocumentProvider wprov = WACDocumentProvider.instance();
            	wprov.releaseDocument( oldDoc );
            	wprov.obtainDocument( newDoc );
            }
    	}
    }

    public void addListener( WACSelectionModelListener l ) {
    	listeners.add( l );
    }

    /**
     * Removing the last listener disposes the model.
     */
    public void removeListener( WACSelectionModelListener l ) {
    	listeners.remove( l );
    	if( listeners.size() == 0 ) {
    		dispose();
    	}
    }

    /**
     * Only a file named exactly PFC_NAME becomes the selected config; any other file, or null,
     * clears it. If the controller file is unchanged, nothing happens. Otherwise the old document
     * is unhooked and released, and the new one is loaded and rooted at its partitioner's root
     * start tag.
     */
    public void setSelectedFile( IFile f ) {
    	String n = f == null ? null : f.getName();
    	IFile cntrlrFile = Constants.PFC_NAME.equals(n) ? f : null;
    	
    	IFile selFile = selectedConfig == null ? null : selectedConfig.getFile();

        if( selFile == null ? cntrlrFile != null : !selFile.equals( cntrlrFile ) ) {
	    	IDocument doc;
	        
	        WACDocumentProvider wprov = WACDocumentProvider.instance();
	        if( selectedConfig != null ) {
	        	doc = selectedConfig.getDoc();
	        	doc.removeDocumentPartitioningListener( listenerAdaptor );

	        	wprov.releaseDocument( doc );
	        	selectedConfig = null;
	        }
	        
	        if( cntrlrFile == null ) {
	        	selectedConfig = null;
	        } else {
	        	doc = wprov.getDocument( cntrlrFile );
	        	// The document must support IDocumentExtension3 and carry an XMLPartitioner under
	        	// the ".xmlObjPosition" partitioning, otherwise a cast fails here.
	        	IDocumentExtension3 doc3 = (IDocumentExtension3)doc;
	        	XMLPartitioner wpart =
	        		(XMLPartitioner)doc3.getDocumentPartitioner( ".xmlObjPosition" );
	        	selectedConfig = wpart.getRootStart();
	        	doc.addDocumentPartitioningListener( listenerAdaptor );
	        }
	        
	        // Clearing the selection first makes the cascade pick the first page, action and
	        // result of the new file, rather than trying to match items from the old one.
	        selectedPage = null;
	        selectedAction = null;
	        selectedResult = null;
	        handleConfigChange();
        }
    } // setSelectedFile
    
    public IFile getSelectedFile() { return selectedConfig == null ? null : selectedConfig.getFile(); }
    public XmlDocObject getConfigForSelectedFile() { return selectedConfig; }
    
    /**
     * Switches documents, then takes the config from the page's enclosing start tag and re-derives
     * the action and result beneath the new page.
     */
    public void setSelectedPage( PageItem p ) {
    	switchDocs( selectedPage, p );
    	selectedPage = p;
    	if( selectedPage != null ) {
    		XmlDocObject o = p.getPageObject();
			selectedConfig = o.getStartTag();
    	} else {
    		selectedConfig = null;
    	}
    	adjustSelectedActionFromPage();
        // If the update source is one of this model's listeners, every other listener is notified.
        // If it is not, a listener is skipped only when the source and that listener are both
        // unlinked.
        boolean srcInList = listeners.contains( updateSource );
        
    	Iterator i = listeners.iterator();
    	while( i.hasNext() ) {
    		WACSelectionModelListener l = (WACSelectionModelListener)i.next();
    		if( !l.equals( updateSource ) && 
    				(srcInList || !updateSource.isUnlinked() || !l.isUnlinked()) ) {
    			l.pageSelected( p );
    		}
    	}
    } // setSelectedPage
    
    public PageItem getSelectedPage() { return selectedPage; }

    /**
     * Rebuilds the page from the action's enclosing tag and the config from the page's enclosing
     * tag. Only the result is re-derived; the action is taken as given.
     */
    public void setSelectedAction( ActionItem a ) {
    	switchDocs( selectedAction, a );
    	selectedAction = a;
    	if( selectedAction != null ) {
    		XmlDocObject actionObj = selectedAction.getActionObject();
			XmlDocObject pageObj = actionObj.getStartTag();
	    	selectedPage = new PageItem( pageObj );

	    	selectedConfig = pageObj.getStartTag();
    	} else {
    		selectedConfig = null;
    		selectedPage = null;
    	}

    	adjustSelectedResultFromAction();
        boolean srcInList = listeners.contains( updateSource );
        
    	Iterator i = listeners.iterator();
    	while( i.hasNext() ) {
    		WACSelectionModelListener l = (WACSelectionModelListener)i.next();
    		if( !l.equals( updateSource ) && 
    				(srcInList || !updateSource.isUnlinked() || !l.isUnlinked()) ) {
        		l.actionSelected( a );
    		}
    	}
    } // setSelectedAction
    
    public ActionItem getSelectedAction() { return selectedAction; }

    /**
     * Derives the action and page upward from the result, with nothing re-derived below it, then
     * notifies listeners using the same linked and unlinked rule as the other setters.
     */
    public void setSelectedResult( ResultItem r ) {
    	switchDocs( selectedResult, r );
    	selectedResult = r;
    	if( selectedResult != null ) {
			selectedAction  = getParentActionItem( selectedResult );
			selectedPage = getParentPageItem( selectedAction );
			XmlDocObject p = selectedPage.getPageObject();
			selectedConfig = p.getStartTag();
    	} else {
    		selectedConfig = null;
    		selectedPage = null;
    		selectedAction = null;
    	}
        boolean srcInList = listeners.contains( updateSource );
        
    	Iterator i = listeners.iterator();
    	while( i.hasNext() ) {
    		WACSelectionModelListener l = (WACSelectionModelListener)i.next();
    		if( !l.equals( updateSource ) && 
    				(srcInList || !updateSource.isUnlinked() || !l.isUnlinked()) ) {
        		l.resultSelected( r );
    		}
    	}
    } // setSelectedResult
    
    public ResultItem getSelectedResult() { return selectedResult; }
}

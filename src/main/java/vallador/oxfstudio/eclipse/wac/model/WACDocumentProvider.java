/*
 * Document provider for controller files, kept as one instance that can be reached statically.
 * instance() asks the workbench registry for the provider registered under the extension id, and
 * that lookup constructs the provider, which records itself. obtainDocument connects the file
 * behind a document and releaseDocument disconnects it. WACSelectionModel calls these two methods
 * when its selection moves between documents.
 */
package vallador.oxfstudio.eclipse.wac.model;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.AbstractXMLDocumentProvider;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.DocumentProviderRegistry;

public class WACDocumentProvider extends AbstractXMLDocumentProvider {

	private static WACDocumentProvider theInstance;
	static public final String WAC_DOCUMENT_EXTENSION_ID = ".oxfPFC";

    /**
     * This returns null if the registry did not construct the provider and assertions are
     * disabled.
     */
    public static WACDocumentProvider instance() {
    	if( theInstance == null ) {
    		DocumentProviderRegistry dr = DocumentProviderRegistry.getDefault();
    		// Looking up the provider makes the registry create the instance
    		dr.getDocumentProvider( WAC_DOCUMENT_EXTENSION_ID );
    		
    	    assert theInstance != null;
    	}
    	return theInstance;
    }

    public WACDocumentProvider() {
    	// There may be only one instance of me
        assert theInstance == null;
        theInstance = this;
    }
	
    public void releaseDocument( IDocument doc ) {
		if( doc != null ) {
	    	// A document that has no backing file is skipped.
	    	IFile file = getFile( doc );
	    	if( file != null ) {
	        	FileEditorInput fei = new FileEditorInput( file );
	        	disconnect( fei );
	    	}
		}
    }
    
    public void obtainDocument( IDocument doc ) {
		if( doc != null ) {
	    	IFile file = getFile( doc );
	    	if( file != null ) {
	        	FileEditorInput fei = new FileEditorInput( file );
	        	try{
					 connect( fei );
	        	} catch( CoreException e ){
					// A connect failure is logged, not thrown, so the caller carries on with the
					// document unconnected.
					OXFAppPlugin.log(e, null);
	        	} 
	    	}
		}
    }

	public SchemaFactory getSchemaFactory(){
		return ConfigDocSchemaFactory.instance;
	}

}

package vallador.oxfstudio.eclipse.xml.util;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Provides the shared file buffer documents of XML files, each carrying an XMLPartitioner under
 * the partitioning ".xmlObjPosition", so edits made in any text editor on the file reach it.
 */
public abstract class AbstractXMLDocumentProvider extends TextFileDocumentProvider {

	private static final String PARTITIONING = ".xmlObjPosition";

	public abstract SchemaFactory getSchemaFactory();

	/**
	 * Connects the file and returns its document, or null when connecting fails; a disconnect of
	 * the file's editor input undoes it.
	 */
	public IDocument getDocument( IFile file ) {
		FileEditorInput fei = new FileEditorInput( file );
		try {
			connect( fei );
		} catch( CoreException e ) {
			OXFAppPlugin.log( e, null );
		}
		return getDocument( fei );
	}

	/**
	 * The workspace file of a connected file buffer document, else null.
	 */
	public IFile getFile( IDocument doc ) {
		ITextFileBuffer b = FileBuffers.getTextFileBufferManager().getTextFileBuffer( doc );
		return b == null ? null : ResourcesPlugin.getWorkspace().getRoot().getFile( b.getLocation() );
	}

	/**
	 * Installs the partitioner when the document has none yet.
	 */
	protected FileInfo createFileInfo( Object element ) throws CoreException {
		FileInfo info = super.createFileInfo( element );
		if( info != null && element instanceof IFileEditorInput ) {
			IDocument doc = info.fTextFileBuffer.getDocument();
			IDocumentExtension3 doc3 = (IDocumentExtension3)doc;
			if( doc3.getDocumentPartitioner( PARTITIONING ) == null ) {
				IFile file = ( (IFileEditorInput)element ).getFile();
				XMLPartitioner p = new XMLPartitioner( file, getSchemaFactory() );
				p.connect( doc );
				doc3.setDocumentPartitioner( PARTITIONING, p );
			}
		}
		return info;
	}
}

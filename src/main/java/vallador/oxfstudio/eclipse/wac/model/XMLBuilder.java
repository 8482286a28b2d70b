package vallador.oxfstudio.eclipse.wac.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks the page-flow files of a project against the page-flow schema; each error becomes a
 * problem marker on the file at its line. A full build checks every such file, other builds the
 * added and changed ones.
 */
public class XMLBuilder extends IncrementalProjectBuilder {

	protected IProject[] build( int kind, Map args, IProgressMonitor monitor ) throws CoreException {
		IResourceDelta delta = kind == FULL_BUILD ? null : getDelta( getProject() );
		if( delta == null ) {
			getProject().accept( new IResourceVisitor() {
				public boolean visit( IResource r ) throws CoreException {
					check( r );
					return true;
				}
			} );
		} else {
			delta.accept( new IResourceDeltaVisitor() {
				public boolean visit( IResourceDelta d ) throws CoreException {
					if( d.getKind() == IResourceDelta.ADDED
							|| ( d.getFlags() & IResourceDelta.CONTENT ) != 0 ) {
						check( d.getResource() );
					}
					return true;
				}
			} );
		}
		return null;
	}

	/**
	 * Replaces the problem markers of a page-flow file by those of its errors now.
	 */
	private void check( IResource r ) throws CoreException {
		if( r.getType() != IResource.FILE || !Constants.PFC_NAME.equals( r.getName() ) ) return;
		IFile file = (IFile)r;
		file.deleteMarkers( IMarker.PROBLEM, true, IResource.DEPTH_ZERO );
		Collection errors = new ArrayList();
		XmlOptions opts = new XmlOptions();
		opts.setLoadLineNumbers();
		opts.setErrorListener( errors );
		// The document type of config: a file with another root is an error too.
		SchemaType docType = ConfigDocSchemaFactory.configType.getOuterType();
		InputStream in = file.getContents();
		try {
			XmlObject x = ConfigDocSchemaFactory.instance.getTypeSystem().parse( in, docType, opts );
			x.validate( opts );
		} catch( XmlException e ) {
			// Parse errors also reach the listener; only the exception's are kept.
			errors = e.getErrors();
		} catch( IOException e ) {
			OXFAppPlugin.log( e, file.toString() );
		} finally {
			OXFAppPlugin.silentClose( in );
		}
		for( Iterator i = errors.iterator(); i.hasNext(); ) {
			XmlError err = (XmlError)i.next();
			IMarker m = file.createMarker( IMarker.PROBLEM );
			m.setAttribute( IMarker.SEVERITY, err.getSeverity() == XmlError.SEVERITY_ERROR ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING );
			m.setAttribute( IMarker.MESSAGE, err.getMessage() );
			m.setAttribute( IMarker.LINE_NUMBER, err.getLine() );
		}
	}
}

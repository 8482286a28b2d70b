/*
 * Callbacks through which a workbench part follows a WACSelectionModel. There is one callback per
 * kind of selection change, plus updateSelection, which lets the part push its own selection, and
 * isUnlinked, which the setters use to filter notifications.
 */
package vallador.oxfstudio.eclipse.wac.model;

import vallador.oxfstudio.eclipse.wac.views.ActionItem;
import vallador.oxfstudio.eclipse.wac.views.PageItem;
import vallador.oxfstudio.eclipse.wac.views.ResultItem;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPart;

public interface WACSelectionModelListener extends IWorkbenchPart {

	public void fileSelected( IFile f );
	public void pageSelected( PageItem p );
	public void actionSelected( ActionItem a );
	public void resultSelected( ResultItem r );
	public void updateSelection( WACSelectionModel m );
	public boolean isUnlinked();
	
}

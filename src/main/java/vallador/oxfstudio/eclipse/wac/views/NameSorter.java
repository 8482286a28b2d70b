package vallador.oxfstudio.eclipse.wac.views;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the table elements by label.
 */

class NameSorter extends ViewerSorter {
}

package vallador.oxfstudio.eclipse.monitor.statements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * The comparator we use to sort the statements.
 */
class DebugStatementSorter extends ViewerSorter {

    /**
     * Dialog settings key for the priority order, stored as column indexes.
     */
    private static final String PRIORITY_KEY = "priorities"; //$NON-NLS-1$
    private static final String DIRECTION_KEY = "direction"; //$NON-NLS-1$

    /**
     * Every column in DebugColumn index order. indexOf on this list turns a column into its index,
     * and that index is also the position in directions.
     */
    private static final List DEFAULT_PRIORITIES;
    private static final List DEFAULT_DIRECTIONS;

    /**
     * Multipliers applied to a column's comparison result. +1 keeps the result and -1 reverses it.
     */
    static final Integer ASCENDING = new Integer(+1);
    static final Integer DESCENDING = new Integer(-1);

    static {
        int size = DebugColumn.getColumnCount();
        ArrayList priorityList = new ArrayList(size);
        ArrayList directionList = new ArrayList(size);

        for (int i = 0; i < size; i++) {
            DebugColumn dc = DebugColumn.getColumn(i);
            priorityList.add(dc);
            directionList.add(ASCENDING);
        }

        DEFAULT_PRIORITIES = Collections.unmodifiableList(priorityList);
        DEFAULT_DIRECTIONS = Collections.unmodifiableList(directionList);
    }

    /**
     * priorities[0] is the primary sort column. directions is indexed by column index, not by
     * priority position, so a column keeps its direction when it moves.
     */
    private DebugColumn[] priorities;
    private int[] directions;

    public DebugStatementSorter() {
        super();
        resetState();
    }

    /**
     * Compares the statements using the columns at the given priority index.
     */
    private int compare(DebugStatement lhs, DebugStatement rhs, int depth) {
        // If every column compares equal, the two statements are treated as equal.
        if (depth >= priorities.length) {
            return 0;
        }

        DebugColumn dc = priorities[depth];
        int columnIndex = DEFAULT_PRIORITIES.indexOf(dc);
        int result = dc.compare(lhs, rhs);
        if (result == 0) {
            // this column does not differ, try again.
            return compare(lhs, rhs, depth + 1);
        }

        // Example: a raw result of -3 from a descending column becomes 3.
        return result * directions[columnIndex];
    }


    /**
     * Sets the direction of the current top priority to ascending.
     */
    void setTopPriorityAscending() {
        int index = DEFAULT_PRIORITIES.indexOf(priorities[0]);
        directions[index] = ASCENDING;
    }

    /**
     * Sets the direction of the current top priority to descending.
     */
    void setTopPriorityDescending() {
        int index = DEFAULT_PRIORITIES.indexOf(priorities[0]);
        directions[index] = DESCENDING;
    }

    /**
     * Make the given column the new primary sort column. Resets the direction to ascending.
     */
    void setTopPriority(DebugColumn priority) {
        // Each column appears once, so at most one position matches.
        int index = -1;
        for (int i = 0; i < priorities.length; i++) {
            if (priorities[i] == priority) {
                index = i;
            }
        }

        // An unknown column restores the default order and directions instead of reordering.
        if (index == -1) {
            resetState();
            return;
        }

        // shift the values down by one.
        for (int i = index; i > 0; i--) {
            // Moves positions 0 to index-1 down by one. Example: making C primary in [A,B,C,D]
            // gives [C,A,B,D].
            priorities[i] = priorities[i - 1];
        }
        priorities[0] = priority;

        // The new primary column starts with its default direction, ascending.
        int colIndex = DEFAULT_PRIORITIES.indexOf(priority);
        Integer dir = (Integer) DEFAULT_DIRECTIONS.get(colIndex);
        directions[colIndex] = dir;
    }

    /**
     * If the current top priority is ascending, make it descending instead and vice versa.
     */
    void reverseTopPriorityDirection() {
        int index = DEFAULT_PRIORITIES.indexOf(priorities[0]);
        // Any value other than ascending flips to ascending.
        if (directions[index] == ASCENDING.intValue()) {
            directions[index] = DESCENDING;
        } else {
            directions[index] = ASCENDING;
        }
    }

    /**
     * Returns the top priority's direction.
     */
    int getTopPriorityDirection() {
        int colIndex = DEFAULT_PRIORITIES.indexOf(priorities[0]);
        return directions[colIndex];
    }

    /**
     * Returns the column with the current top priority.
     */
    DebugColumn getTopPriority() {
        return priorities[0];
    }

    /**
     * Resets the columns' priorities to their default values.
     */
    void resetState() {
        // New arrays are built each time, so earlier contents are discarded.
        priorities = new DebugColumn[DEFAULT_PRIORITIES.size()];
        DEFAULT_PRIORITIES.toArray(priorities);

        directions = new int[DEFAULT_DIRECTIONS.size()];
        for (int i = 0; i < directions.length; i++) {
            directions[i] = ((Integer) DEFAULT_DIRECTIONS.get(i)).intValue();
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
    */
    public int compare(Viewer viewer, Object lhs, Object rhs) {
        DebugStatement lhsItem = (DebugStatement) lhs;
        DebugStatement rhsItem = (DebugStatement) rhs;

        return compare(lhsItem, rhsItem, 0);
    }

    /**
     * Saves the sort priorities and directions into the given dialog settings,
     * or does nothing if the settings are null.
     *
     * @param settings dialog settings object or null
     */
    public void saveState(IDialogSettings settings) {
        if (settings == null)
            return;

        // Priority order is stored as column indexes. Example: "2","0","1","3" makes column 2
        // primary.
        String[] strPriorities = new String[priorities.length];
        for (int i = 0; i < priorities.length; i++) {
            int colIndex = DEFAULT_PRIORITIES.indexOf(priorities[i]);
            strPriorities[i] = Integer.toString(colIndex);
        }
        settings.put(PRIORITY_KEY, strPriorities);

        // Directions are stored per column index as "1" or "-1".
        String[] strDirections = new String[directions.length];
        for (int i = 0; i < directions.length; i++) {
            strDirections[i] = Integer.toString(directions[i]);
        }
        settings.put(DIRECTION_KEY, strDirections);
    }

    /**
     * Restores the sort priorities and directions using the given settings,
     * or does nothing if the settings are null.
     *
     * @param settings dialog settings object or null
     */
    public void restoreState(IDialogSettings settings) {
        if (settings == null)
            return;

        String[] strPriorities = settings.getArray(PRIORITY_KEY);
        if (strPriorities != null) {
            // Saved entries beyond the column count are ignored. If fewer are saved, the remaining
            // positions keep their current values. A non-numeric entry makes parseInt throw
            // NumberFormatException.
            for (int i = 0; i < strPriorities.length && i < priorities.length; i++) {
                int colIndex = Integer.parseInt(strPriorities[i]);
                // Indexes at or above the column count are skipped.
                if (colIndex < priorities.length) {
                    priorities[i] = (DebugColumn) DEFAULT_PRIORITIES.get(colIndex);
                }
            }
        }

        String[] strDirection = settings.getArray(DIRECTION_KEY);
        if (strDirection != null) {
            for (int i = 0; i < strDirection.length && i < directions.length; i++) {
                int dir = Integer.parseInt(strDirection[i]);
                // Any stored value other than -1 is read as ascending.
                directions[i] = dir == DESCENDING.intValue() ? DESCENDING.intValue() : ASCENDING.intValue();
            }
        }
    }
}

package vallador.oxfstudio.eclipse.monitor.statements;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;

/**
 * The columns of the debug statement table, in index order: header, width and comparison.
 */
abstract class DebugColumn {

    static final DebugColumn MESSAGE = new DebugColumn("DebugStatements.column.message", 50) {
        String getText(DebugStatement s) {
            return s.message;
        }
    };

    static final DebugColumn RESOURCE = new DebugColumn("DebugStatements.column.resource", 20) {
        String getText(DebugStatement s) {
            return s.file.getName();
        }
    };

    static final DebugColumn FOLDER = new DebugColumn("DebugStatements.column.folder", 20) {
        String getText(DebugStatement s) {
            return s.file.getParent().getFullPath().toString();
        }
    };

    /**
     * Shows the 1-based line and orders by line number, not by text.
     */
    static final DebugColumn LINE = new DebugColumn("DebugStatements.column.location", 10) {
        String getText(DebugStatement s) {
            return String.valueOf(s.startLine + 1);
        }

        int compare(DebugStatement lhs, DebugStatement rhs) {
            return lhs.startLine - rhs.startLine;
        }
    };

    private static final DebugColumn[] columns = { MESSAGE, RESOURCE, FOLDER, LINE };

    final String header;
    final ColumnLayoutData layout;

    private DebugColumn(String headerKey, int weight) {
        this.header = OXFAppPlugin.getResourceString(headerKey);
        this.layout = new ColumnWeightData(weight, true);
    }

    static DebugColumn getColumn(int i) {
        return columns[i];
    }

    static int getColumnCount() {
        return columns.length;
    }

    /**
     * The text the table shows for the statement in this column.
     */
    abstract String getText(DebugStatement s);

    /**
     * Ascending order of the statements by this column.
     */
    int compare(DebugStatement lhs, DebugStatement rhs) {
        return getText(lhs).compareTo(getText(rhs));
    }
}

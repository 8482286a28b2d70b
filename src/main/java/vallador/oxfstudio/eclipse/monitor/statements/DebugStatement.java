package vallador.oxfstudio.eclipse.monitor.statements;

import org.eclipse.core.resources.IFile;

/**
 * One debug attribute of a pipeline: its value and the position of its element (0-based lines).
 */
class DebugStatement {

    final IFile file;
    final String message;
    final int startLine;
    final int startColumn;
    final int endLine;
    final int endColumn;

    DebugStatement(IFile file, String message, int startLine, int startColumn, int endLine, int endColumn) {
        this.file = file;
        this.message = message;
        this.startLine = startLine;
        this.startColumn = startColumn;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /**
     * Equal when every field is equal, so a statement rebuilt from a memento matches the listed one.
     */
    public boolean equals(Object o) {
        if (!(o instanceof DebugStatement))
            return false;
        DebugStatement s = (DebugStatement) o;
        return file.equals(s.file) && message.equals(s.message) && startLine == s.startLine
                && startColumn == s.startColumn && endLine == s.endLine && endColumn == s.endColumn;
    }

    public int hashCode() {
        return file.hashCode() ^ message.hashCode() ^ (startLine << 16) ^ startColumn;
    }
}

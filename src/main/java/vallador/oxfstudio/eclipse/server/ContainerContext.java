/*
 * Immutable record of one web context, holding its path, its document base and its work directory,
 * as getContexts reads them from Context elements.
 */
package vallador.oxfstudio.eclipse.server;

public final class ContainerContext {

	public final String name;
	public final String docBase;
	public final String workDir;

	public ContainerContext(String nm, String dBase, String wrkDir) {
		this.name = nm;
		this.docBase = dBase;
		this.workDir = wrkDir;
	}
	
	
	public String toString() {
		StringBuffer ret = new StringBuffer(String.valueOf(name));
		ret.append(" ");
		ret.append(docBase);
		ret.append(" ");
		ret.append(workDir);
		return ret.toString();
	}
	
	
}

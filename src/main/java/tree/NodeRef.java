/*
 * Holds a name and an OwnerAction target, as built by NamedNode.toRef.
 */
package tree;

import model.OwnerAction;

public final class NodeRef {

	public final String name;
	public final OwnerAction target;

	public NodeRef(String name, OwnerAction target) {
		this.name = name;
		this.target = target;
	}
}

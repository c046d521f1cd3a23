/*
 * An OwnerAction carrying a name, a target action and a LoadedState; it reports the name as both
 * its name and text form, and converts to a NodeRef holding name and target.
 */
package tree;

import model.LoadedState;
import model.OwnerAction;

public final class NamedNode implements OwnerAction {

    public final String name;
	public final OwnerAction target;
    public final LoadedState type;

	public NamedNode(String name, OwnerAction target, LoadedState type) {
		this.name = name;
		this.target = target;
        this.type = type;
	}

	@Override
	public final String getName() {
        return name;
    }
    @Override
	public final Object toRef() {
		// Builds a new NodeRef on each call; type is not carried over.
		return new NodeRef(name, target);
	}
    
	@Override
	public final String toString() {
        return name;
    }

}

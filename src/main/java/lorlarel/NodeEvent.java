/*
 * Base for events that carry an anchor. describe returns "anchor=" plus the anchor, or
 * "anchor=null", and subclasses append their own fields.
 */
package lorlarel;

import marks.Mark;

public abstract class NodeEvent extends ParseEvent {
	public final String anchor;

	public NodeEvent(String anchor, Mark start, Mark end) {
		super(start, end);
		this.anchor = anchor;
	}

	@Override
	public String describe() {
		return "anchor=" + anchor;
	}
}

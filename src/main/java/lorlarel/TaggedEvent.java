/*
 * Base for node events that carry a tag, an implicit flag and a FlowStyle.
 */
package lorlarel;

import yaml.FlowStyle;

import marks.Mark;

public abstract class TaggedEvent extends NodeEvent {
	final public String tag;
	final public boolean implicit;
	final public FlowStyle extra;

	public TaggedEvent(String anchor, String tag, boolean implicit, Mark start, Mark end, FlowStyle extra) {
		super(anchor, start, end);
		this.tag = tag;
		this.implicit = implicit;
		this.extra = extra;
	}

	/**
	 * describe is final here, so ScalarEvent and FlowScalarEvent share this text. The extra style
	 * is not included in it.
	 */
	@Override
	public final String describe() {
		return "" + super.describe() + ", tag="
				+ tag + ", implicit="
				+ implicit;
	}
}

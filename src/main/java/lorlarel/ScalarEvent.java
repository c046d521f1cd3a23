/*
 * Tagged node event identical in shape to FlowScalarEvent, but reporting id 6.
 */
package lorlarel;

import yaml.FlowStyle;

import marks.Mark;

public final class ScalarEvent extends TaggedEvent {

	@Override
	public final int eventId() {
		return 6;
	}

	public ScalarEvent(String anchor, String tag, boolean implicit, Mark start, Mark end, FlowStyle extra) {
		super(anchor, tag, implicit, start, end, extra);
	}
}

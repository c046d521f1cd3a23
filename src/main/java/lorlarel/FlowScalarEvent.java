/*
 * Tagged node event that reports id 9 and passes all of its arguments to TaggedEvent.
 */
package lorlarel;

import yaml.FlowStyle;

import marks.Mark;

public final class FlowScalarEvent extends TaggedEvent {

	@Override
	public final int eventId() {
		return 9;
	}

	public FlowScalarEvent(String anchor, String tag, boolean implicit, Mark start, Mark end, FlowStyle extra) {
		super(anchor, tag, implicit, start, end, extra);
	}
}

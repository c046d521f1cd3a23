/*
 * Event for an anchor reference, reporting event id 1.
 */
package lorlarel;

import marks.Mark;

public final class AliasEvent extends NodeEvent {
	@Override
	public final int eventId() {
		return 1;
	}

	public AliasEvent(String anchor, Mark start, Mark end) {
		super(anchor, start, end);
	}
}

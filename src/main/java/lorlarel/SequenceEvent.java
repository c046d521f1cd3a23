/*
 * Structural event whose id depends on kind: 0 gives 5, and any other kind gives 8.
 */
package lorlarel;

import marks.Mark;

public final class SequenceEvent extends ParseEvent {
	final public int kind;

	public SequenceEvent(Mark start, Mark end, int kind) {
		super(start, end);
		this.kind = kind;
	}

	@Override
	public final int eventId() {

		switch (kind) {
		case 0:
			return 5;
		default:
			return 8;
		}
	}
}

/*
 * Structural event whose id depends on kind: 0 gives 3, 1 gives 4, 2 gives 10, and any other kind
 * gives 11.
 */
package lorlarel;

import marks.Mark;

public final class CollectionEvent extends ParseEvent {
	final public int kind;

	public CollectionEvent(Mark start, Mark end, int kind) {
		super(start, end);
		this.kind = kind;
	}

	@Override
	public final int eventId() {

		switch (kind) {
		case 0:
			return 3;
		case 1:
			return 4;
		case 2:
			return 10;
		default:
			return 11;
		}
	}
}

/*
 * Event with an int type and a required string value, reporting id 2.
 */
package lorlarel;

import text.TextJoinKt;

import marks.Mark;

public final class TypedValueEvent extends ParseEvent {
	final public int type;
	final public String value;

	public TypedValueEvent(int type, String value, Mark start, Mark end) {
		super(start, end);
		// A type of 0 counts as missing and throws NullPointerException.
		if (type == 0)
			throw new NullPointerException("Event Type must be provided.");
		this.type = type;
		if (value == null)
			throw new NullPointerException("Value must be provided.");
		this.value = value;
	}

	@Override
	public final String describe() {
		// The type is rendered through TextJoinKt.typeName rather than as a raw number.
		return "type=" + TextJoinKt.typeName(type) + ", value=" + value;
	}

	@Override
	public final int eventId() {
		return 2;
	}
}

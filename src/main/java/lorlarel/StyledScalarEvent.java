/*
 * Scalar node event with a tag, implicit flags, a required value and a required style, reporting
 * id 7.
 */
package lorlarel;

import yaml.ScalarStyle;

import marks.Mark;

public final class StyledScalarEvent extends NodeEvent {
	final public String tag;
	final public ImplicitFlags style;
	final public String value;
	final public ScalarStyle styleType;

	public StyledScalarEvent(String anchor, String tag, ImplicitFlags style, String value, Mark start, Mark end,
			ScalarStyle styleType) {
		super(anchor, start, end);
		this.tag = tag;
		this.style = style;
		// A null value or style is rejected up front with NullPointerException, so describe and
		// callers can rely on both being set.
		if (value == null)
			throw new NullPointerException("Value must be provided.");
		this.value = value;
		if (styleType == null)
			throw new NullPointerException("Style must be provided.");
		this.styleType = styleType;
	}

	@Override
	public final String describe() {
		// For example, this might give "anchor=a, tag=t, style=PLAIN,implicit=[...], value=x".
		// There is no space after the comma before the flags text.
		return "" + super.describe() + ", tag=" + tag + ", style="
				+ styleType + "," + style + ", value=" + value;
	}

	@Override
	public final int eventId() {
		return 7;
	}
}

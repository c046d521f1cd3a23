/*
 * Signals a break carrying a label. Its message is always "break", and its JSON value is an object
 * whose "__jq" field is set to 0.
 */
package errors;

import json.Request;
import json.RequestFactory;

import jsonnode.JsonValue;
import jsonnode.ObjectRequest;

public final class BreakException extends FormattedException {

	public static final RequestFactory BUILDER = new RequestFactory();
	public final String label;
	public BreakException(String label) {
		super("break");
		this.label = label;
	}
	@Override
	public final Request toValue() {
		// BUILDER is static, so all instances share one factory.
		ObjectRequest value = BUILDER.create();
		value.put("__jq", JsonValue.of(0));
		return value;
	}
}

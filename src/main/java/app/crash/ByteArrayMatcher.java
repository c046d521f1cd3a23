/*
 * Tests values against a fixed byte array with Arrays.equals. Mode 0 compares the value itself as
 * a byte array, and any other mode compares a SessionEntry's auxBytes.
 */
package app.crash;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Byte array equality predicate.
 */
public final class ByteArrayMatcher implements Predicate {
	public final byte[] expected;
	public final int mode;
	public ByteArrayMatcher(byte[] expected, int mode) {
		this.mode = mode;
		this.expected = expected;
	}

	@Override
	public final boolean test(Object value) {
		switch (this.mode) {

			case 0: {
				return Arrays.equals((byte[]) value, this.expected);
			}

			// A null auxBytes matches only when expected is also null, because Arrays.equals
			// treats two nulls as equal.
			default: {
				return Arrays.equals(((SessionEntry) value).auxBytes, this.expected);
			}

		}
	}
}

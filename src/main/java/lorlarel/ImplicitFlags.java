/*
 * Holds two boolean flags and a kind. For kind 0, toString passes "implicit=[" plus the implicit
 * flag and a separator, together with "]" and quoted, to f2_2.n. Other kinds fall back to
 * Object.toString.
 */
package lorlarel;

import com.google.android.gms.internal.measurement.f2_2;

public final class ImplicitFlags {
	final public int kind;
	final public boolean implicit;
	final public boolean quoted;

	public ImplicitFlags(int kind, boolean implicit, boolean quoted) {
		this.kind = kind;
		this.implicit = implicit;
		this.quoted = quoted;
	}

	@Override
	public String toString() {

		switch (kind) {

		case 0:
			return f2_2.n("]", new StringBuilder("implicit=[").append(implicit).append(", "), quoted);

		default:
			return super.toString();

		}
	}
}

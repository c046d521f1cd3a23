/*
 * Holds an entry's id, key bytes, mutable counter and optional auxiliary bytes.
 */
package app.crash;

public final class SessionEntry {
	public final int id;
	public final byte[] bytes;
	public int counter;

	public final byte[] auxBytes;

	public SessionEntry(int id, byte[] bytes, int counter) {
		this.id = id;
		this.bytes = bytes;
		this.counter = counter;
		// The three-argument form leaves auxBytes null, so a mode-1 ByteArrayMatcher matches this
		// entry only against null.
		this.auxBytes = null;
	}

	public SessionEntry(int id, int counter, byte[] bytes, byte[] auxBytes) {
		this.id = id;
		this.bytes = bytes;
		this.counter = counter;
		this.auxBytes = auxBytes;
	}
}

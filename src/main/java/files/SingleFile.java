/*
 * A node that yields its file once and then null, so a plain-file root is returned a single time.
 */
package files;

import java.io.File;

public final class SingleFile extends FileNode {
	public boolean consumed;

	@Override
	public final File nextFile() {
		if (consumed)
			return null;
		consumed = true;
		return file;
	}

	public SingleFile(File file) {
		super(file);
	}
}

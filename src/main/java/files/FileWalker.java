/*
 * Walks a file tree depth-first with an explicit stack of nodes, yielding one file per computeNext
 * call. A directory root is pushed as a node built from the walk mode, and a plain-file root is
 * pushed as a SingleFile. Any other root ends the iteration at once. Each step pulls the next file
 * from the top node, pops nodes that are exhausted, and either yields the file or descends into it
 * as a new node.
 */
package files;

import collections.AbstractIterator;

import json.ComposerException;

import java.io.File;
import java.util.ArrayDeque;

/** File tree walk - iterative depth-first traversal with explicit stack. */
public final class FileWalker extends AbstractIterator<File> {
	public final FileWalkOptions options;
	public final ArrayDeque<FileNode> stack;

	public FileWalker(FileWalkOptions options) {
		this.options = options;
		this.stack = new ArrayDeque<>();
		File root = (File) options.root;
		if (root.isDirectory()) {
			stack.push(newNode(root));
		} else if (root.isFile()) {
			stack.push(new SingleFile(root));
		} else {
			// State 2 marks the iteration as finished, the same value computeNext sets when
			// nothing is left.
			state = 2;
		}
	}

	@Override
	public final void computeNext() {
		File result = null;
		while (true) {
			FileNode top = stack.peek();
			if (top == null)
				break;
			File next = top.nextFile();
			if (next == null) {
				// An exhausted node is dropped, and the loop goes on with its parent.
				stack.pop();
			} else if (next.equals(top.file) || !next.isDirectory()
					|| stack.size() >= options.maxDepth) {
				result = next;
				break;
			} else {
				stack.push(newNode(next));
			}
		}
		if (result != null) {
			nextValue = result;
			state = 1;
		} else
			state = 2;
	}

	public final WalkNode newNode(File file) {
		// Ordinal 0 builds a FlatNode and ordinal 1 a RecursiveNode. Any other mode throws
		// ComposerException.
		int ordinal = ((WalkDirection) options.mode).ordinal();
		if (ordinal != 0) {
			if (ordinal != 1)
				throw new ComposerException(false, 10);
			return new RecursiveNode(file);
		}
		return new FlatNode(file);
	}
}

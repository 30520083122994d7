package com.github.valdevel;

import java.io.File;

/**
 * Walks every folder below a root and hands each file that the filter accepts to the handler.
 */
public class DirExplorer {
	public interface Filter {
		boolean interested(int level, String path, File file);
	}

	public interface FileHandler {
		void handle(int level, String path, File file);
	}

	private final Filter filter;
	private final FileHandler fileHandler;

	public DirExplorer(Filter filter, FileHandler fileHandler) {
		this.filter = filter;
		this.fileHandler = fileHandler;
	}

	public void explore(File root) {
		explore(0, "", root);
	}

	// path is the file's path below the root, such as "/com/a/E.smali".
	private void explore(int level, String path, File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					explore(level + 1, path + "/" + child.getName(), child);
				}
			}
		} else if (filter.interested(level, path, file)) {
			fileHandler.handle(level, path, file);
		}
	}
}

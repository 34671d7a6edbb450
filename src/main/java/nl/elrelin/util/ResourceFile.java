package nl.elrelin.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file that is shipped with the program and read from the class path, for example
 * "resources/gui.properties".
 */
public final class ResourceFile {

	private final String path;

	public ResourceFile(String path) {
		this.path = path;
	}

	/**
	 * Opens the resource for reading. The caller closes the stream.
	 */
	public InputStream openStream() throws IOException {
		// The path is resolved from the class path root, without a leading '/', by the loader of
		// this class.
		InputStream stream = ResourceFile.class.getClassLoader().getResourceAsStream(path);
		if (stream == null) {
			// A missing resource throws instead of returning null, so callers handle one error
			// path.
			throw new FileNotFoundException("Resource not found: " + path);
		}
		return stream;
	}

	@Override
	public String toString() {
		return path;
	}
}

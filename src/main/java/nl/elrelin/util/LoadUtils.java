package nl.elrelin.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reading, loading and deleting files.
 */
public final class LoadUtils {

	private LoadUtils() {
	}

	/**
	 * Reads all lines, without their line separators. The reader is not closed.
	 */
	public static List<String> readLines(Reader reader) throws IOException {
		// Reads to the end of the stream, so the reader is used up afterwards even though it stays
		// open.
		BufferedReader lineReader = new BufferedReader(reader);
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = lineReader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}

	/**
	 * The stream opened here is closed by the shared overload, also when loading fails.
	 */
	public static Properties loadProperties(File file, Charset charset) throws IOException {
		return loadProperties(new FileInputStream(file), charset);
	}

	public static Properties loadProperties(ResourceFile file, Charset charset) throws IOException {
		return loadProperties(file.openStream(), charset);
	}

	private static Properties loadProperties(InputStream stream, Charset charset) throws IOException {
		// Closing the reader also closes the stream it wraps, so each overload hands its stream
		// over.
		try (Reader reader = new InputStreamReader(stream, charset)) {
			Properties properties = new Properties();
			// Reading through a Reader applies the given charset instead of the ISO 8859-1 that
			// Properties uses for byte streams.
			properties.load(reader);
			return properties;
		}
	}

	public static void delete(File file) throws IOException {
		// Unlike File.delete, a failure throws an IOException giving the reason, such as
		// NoSuchFileException.
		Files.delete(file.toPath());
	}

	/**
	 * Closes the stream, if any, and ignores errors while closing.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Nothing useful can be done about a failed close.
			}
		}
	}
}

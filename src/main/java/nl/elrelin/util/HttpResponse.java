package nl.elrelin.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The response to a request sent by {@link URLLoader}: its headers and its body.
 */
public final class HttpResponse {

	private Map<String, String> headers;
	private InputStream body;
	private Charset charset;

	/**
	 * The body stream is not read here; this response holds it from now on.
	 */
	HttpResponse(Map<String, List<String>> headerFields, InputStream body, Charset charset) {
		this.headers = new LinkedHashMap<String, String>();
		this.body = body;
		this.charset = charset;

		for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
			// The status line is stored under a null name and is not a header. A repeated header
			// keeps its last value.
			if (header.getKey() != null && !header.getValue().isEmpty()) {
				String value = header.getValue().get(header.getValue().size() - 1);
				// A null value is stored as an empty string, so a present name never maps to null.
				headers.put(toCanonicalName(header.getKey()), value == null ? "" : value);
			}
		}
	}

	/**
	 * Header names are case-insensitive, so they are given in one form: each word capitalized, as
	 * in "Content-Type" and "Set-Cookie", whatever the server sent.
	 */
	private static String toCanonicalName(String name) {
		StringBuilder canonical = new StringBuilder(name.length());
		boolean startOfWord = true;
		for (char c : name.toCharArray()) {
			canonical.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// A character after '-' starts a new word: "content-TYPE" becomes "Content-Type".
			startOfWord = (c == '-');
		}
		return canonical.toString();
	}

	/**
	 * Returns the response headers by name, without the status line.
	 */
	public Map<String, String> getHeaders() {
		// The map itself is returned, so changes by a caller show up here.
		return headers;
	}

	/**
	 * Returns the body as a stream, which can be read once.
	 */
	public InputStream openStream() {
		return body;
	}

	/**
	 * Reads the whole body as text, in the charset of the request.
	 */
	public String getBodyText() throws IOException {
		// The stream is closed afterwards, so neither openStream nor another call can read the
		// body again.
		try (InputStream stream = body) {
			return new String(stream.readAllBytes(), charset);
		}
	}
}

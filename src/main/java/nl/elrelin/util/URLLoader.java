package nl.elrelin.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends a GET or POST request to a URL. Parameters go into the query string for GET and into the
 * form-encoded body for POST, encoded in the loader's charset.
 * <p>
 * Redirects are followed; a redirect loop ends in a {@link java.net.ProtocolException}. An HTTP
 * error status ends in an {@link IOException} whose message holds "HTTP status [code]", which is
 * a {@link FileNotFoundException} when the server answers that the page does not exist (404 or
 * 410).
 */
public final class URLLoader {

	public static enum Method {
		GET,
		POST;
	}

	private URL url;
	private Method method;
	private Charset charset;
	private ListMultimap<String, String> params;
	private Map<String, String> requestHeaders;

	/**
	 * Request headers keep the order they were added in; parameters start empty.
	 */
	public URLLoader(URL url, Method method, Charset charset) {
		this.url = url;
		this.method = method;
		this.charset = charset;
		// A name may have several values; each one is sent as its own pair.
		this.params = ArrayListMultimap.create();
		this.requestHeaders = new LinkedHashMap<String, String>();
	}

	public URLLoader(String url, Method method, Charset charset) {
		this(toURL(url), method, charset);
	}

	private static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			// The checked exception becomes an unchecked one, so a bad URL fails when the loader
			// is created.
			throw new IllegalArgumentException("Malformed URL: " + url, e);
		}
	}

	/**
	 * Sets a request header. Cookies add up: each call with "Cookie" adds one more cookie to the
	 * header, while other headers replace the earlier value.
	 */
	public void setRequestHeader(String name, String value) {
		// The lookup uses the exact name, so only calls with the same spelling are joined, as in
		// "a=1; b=2".
		String previous = requestHeaders.get(name);
		if (previous != null && name.equalsIgnoreCase("Cookie")) {
			value = previous + "; " + value;
		}
		requestHeaders.put(name, value);
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Sends the request and returns the response, whose body is still to be read.
	 */
	public HttpResponse sendRequest() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) createConnection();

		if (method == Method.POST) {
			// The body and its headers are prepared before the output stream is opened, which
			// starts the request.
			byte[] body = encodeParams().getBytes(charset);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + charset.name());
			// Writing and closing the output before getResponseCode sends the whole body.
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body);
			}
		}

		// getResponseCode connects and follows redirects first, so the status is that of the final
		// page.
		int status = connection.getResponseCode();
		if (status >= 400) {
			// The connection is released here, as no response will take it over.
			connection.disconnect();
			// getURL gives the URL after any redirects.
			String message = "HTTP status " + status + " for " + connection.getURL();
			if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
				throw new FileNotFoundException(message);
			}
			throw new IOException(message);
		}

		// The body stream passes to the response, which closes it when it is read as text.
		return new HttpResponse(connection.getHeaderFields(), connection.getInputStream(), charset);
	}

	/**
	 * Opens a connection for a GET request, with the request headers applied, and connects it.
	 */
	public URLConnection openConnection() throws IOException {
		URLConnection connection = createConnection();
		connection.connect();
		return connection;
	}

	private URLConnection createConnection() throws IOException {
		// Only GET puts the parameters in the URL; POST uses the bare URL and sends them in the
		// body.
		URLConnection connection = (method == Method.GET ? toURL() : url).openConnection();
		for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		return connection;
	}

	/**
	 * Returns the full URL of the request; for a GET request it includes the parameters.
	 */
	public URL toURL() {
		if (method != Method.GET || params.isEmpty()) {
			return url;
		}
		// A URL that already has a query gets the parameters after '&', as in "?a=1&b=2".
		String separator = (url.getQuery() == null) ? "?" : "&";
		return toURL(url.toString() + separator + encodeParams());
	}

	private String encodeParams() {
		StringBuilder encoded = new StringBuilder();
		for (Map.Entry<String, String> param : params.entries()) {
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			// URLEncoder form-encodes, so a space becomes '+' and '&' becomes "%26".
			encoded.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		return encoded.toString();
	}

	private String encode(String value) {
		// This overload taking a Charset needs Java 10 or later.
		return URLEncoder.encode(value, charset);
	}

	/**
	 * Returns a loader for a GET request to the URL.
	 */
	public static URLLoader get(String url, Charset charset) {
		return new URLLoader(url, Method.GET, charset);
	}
}

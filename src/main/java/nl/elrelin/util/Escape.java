package nl.elrelin.util;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Escaping and encoding of text.
 */
public final class Escape {

	private Escape() {
	}

	/**
	 * Escapes a value for use inside a quoted CSV cell by doubling its quotes. No quotes are
	 * added around the value.
	 */
	public static String escapeCSV(String value) {
		// Example: say "hi" becomes say ""hi"". A null value throws NullPointerException.
		return value.replace("\"", "\"\"");
	}

	/**
	 * Encodes the text in the charset as Base64; the URL-safe alphabet uses '-' and '_' instead of
	 * '+' and '/'.
	 */
	public static String base64Encode(String text, Charset charset, boolean urlSafe) {
		Base64.Encoder encoder = urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder();
		// Both alphabets keep the '=' padding at the end.
		return encoder.encodeToString(text.getBytes(charset));
	}

	/**
	 * The inverse of {@link #base64Encode(String, Charset, boolean)}.
	 */
	public static String base64Decode(String encoded, Charset charset, boolean urlSafe) {
		Base64.Decoder decoder = urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder();
		// Surrounding whitespace, such as a trailing newline, is trimmed first because the decoder
		// rejects it.
		return new String(decoder.decode(encoded.trim()), charset);
	}
}

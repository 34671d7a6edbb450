package nl.elrelin.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Texts read from a properties file in a given charset. Texts with parameters use the
 * {@link String#format(String, Object...)} placeholders, for example "Checking %s".
 */
public final class DynamicResourceBundle {

	private Properties texts;

	private static final Logger LOGGER = Logger.getLogger(DynamicResourceBundle.class.getName());

	public DynamicResourceBundle(ResourceFile file, Charset charset) {
		try {
			texts = LoadUtils.loadProperties(file, charset);
		} catch (IOException e) {
			// A missing or unreadable file leaves an empty bundle, so every getString call falls
			// back to its key instead of failing.
			LOGGER.log(Level.WARNING, "Cannot load resource bundle " + file, e);
			texts = new Properties();
		}
	}

	/**
	 * Returns the text for the key with the parameters filled in. A missing key is logged and the
	 * key itself is returned, so a missing text never stops the program.
	 */
	public String getString(String key, Object... params) {
		String text = texts.getProperty(key);
		if (text == null) {
			LOGGER.warning("Missing text for key " + key);
			return key;
		}
		// Without parameters the text is returned as it is, so a literal '%' in it needs no
		// escaping.
		if (params.length == 0) {
			return text;
		}
		return String.format(text, params);
	}
}

package nl.elrelin.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Creates loggers and log handlers.
 */
public final class LogHelper {

	private LogHelper() {
	}

	public static Logger getLogger(Class<?> type) {
		// Loggers are named by the fully qualified class name, so both overloads reach the same
		// logger for one class.
		return Logger.getLogger(type.getName());
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public static Handler createConsoleHandler() {
		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new SimpleFormatter());
		return handler;
	}

	/**
	 * Returns a handler that appends the log records to the file.
	 */
	public static Handler createFileHandler(File file) {
		try {
			// The second argument appends to an existing file instead of overwriting it.
			FileHandler handler = new FileHandler(file.getAbsolutePath(), true);
			handler.setFormatter(new SimpleFormatter());
			return handler;
		} catch (IOException e) {
			// The checked exception is wrapped so callers need no try block; the message names the
			// file.
			throw new UncheckedIOException("Cannot write log file " + file, e);
		}
	}

	/**
	 * Returns a handler that passes the exception of each SEVERE record to the callback. Records
	 * without an exception, and less severe records, are ignored.
	 */
	public static Handler createCallbackHandler(final Callback<Throwable> callback) {
		return new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only SEVERE and above with an exception attached reach the callback, which runs
				// on the thread that logged.
				if (record.getLevel().intValue() >= Level.SEVERE.intValue() &&
						record.getThrown() != null) {
					callback.call(record.getThrown());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
	}

	public static String getStackTrace(Throwable e) {
		StringWriter buffer = new StringWriter();
		// Prints causes and suppressed exceptions too, as printStackTrace does.
		e.printStackTrace(new PrintWriter(buffer));
		return buffer.toString();
	}
}

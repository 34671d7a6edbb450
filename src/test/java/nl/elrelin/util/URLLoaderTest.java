/*
 * Checks URLLoader against a local TestSite that serves registered responses and records the
 * requests it receives. One test expects error statuses and an endless redirect to surface as
 * exceptions. The other expects query parameters and request headers to be encoded or merged as
 * shown, and the response headers and body to be read back.
 */
package nl.elrelin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Charsets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ProtocolException;

import nl.elrelin.checksite.TestSite;

import org.junit.jupiter.api.Test;

class URLLoaderTest {

	@Test
	void turnsErrorStatusesIntoExceptions() throws IOException {
		try (TestSite site = new TestSite()) {
			// The /loop response redirects to its own URL, so following it never ends.
			site.add("/error", "500", "text/plain", "failed")
					.add("/loop", "302", "text/plain", "", "Location", site.url("/loop"));

			// A path that was never registered answers 404, which is expected as
			// FileNotFoundException, while 500 gives a plain IOException; both messages carry the
			// status.
			IOException notFound = assertThrows(FileNotFoundException.class,
					() -> URLLoader.get(site.url("/missing"), Charsets.UTF_8).sendRequest());
			assertTrue(notFound.getMessage().contains("HTTP status 404"));
			IOException error = assertThrows(IOException.class,
					() -> URLLoader.get(site.url("/error"), Charsets.UTF_8).sendRequest());
			assertFalse(error instanceof FileNotFoundException);
			assertTrue(error.getMessage().contains("HTTP status 500"));
			assertThrows(ProtocolException.class, () -> URLLoader.get(site.url("/loop"), Charsets.UTF_8).sendRequest());
		}
	}

	@Test
	void sendsParametersHeadersAndCookies() throws IOException {
		try (TestSite site = new TestSite()) {
			site.add("/page", "200", "text/plain; charset=utf-8", "héllo", "Set-Cookie", "a=1");
			URLLoader loader = URLLoader.get(site.url("/page"), Charsets.UTF_8);
			// Both values of q are kept, form-encoded as UTF-8: the space becomes +, the & becomes
			// %26 and é becomes %C3%A9.
			loader.addParam("q", "a b&c");
			loader.addParam("q", "é");
			// Repeated Cookie headers are expected to be joined as "a=1; b=2", while a repeated
			// DNT keeps only its last value.
			loader.setRequestHeader("Cookie", "a=1");
			loader.setRequestHeader("Cookie", "b=2");
			loader.setRequestHeader("DNT", "0");
			loader.setRequestHeader("DNT", "1");

			HttpResponse response = loader.sendRequest();

			assertEquals(site.url("/page?q=a+b%26c&q=%C3%A9"), loader.toURL().toString());
			assertEquals("a=1; b=2", site.requests.get(0).getFirst("Cookie"));
			assertEquals("1", site.requests.get(0).getFirst("DNT"));
			assertEquals("a=1", response.getHeaders().get("Set-Cookie"));
			// The response header map is expected to hold no null key.
			assertFalse(response.getHeaders().containsKey(null));
			assertEquals("héllo", response.getBodyText());
		}
	}
}

/*
 * Static helpers that call a REST service under the dashboard base URL. Each public method builds
 * a path under /application/CheckSite and sends it through callRestAPI, which adds the parameters
 * to a UTF-8 URLLoader request. Reports and license activation are POSTs whose responses are not
 * read. Update and changelog checks are GETs whose XML body is parsed and searched with an XPath
 * expression. Both transport failures and malformed XML reach callers as IOException.
 */
package nl.elrelin.checksite.gui;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.elrelin.util.Escape;
import nl.elrelin.util.HttpResponse;
import nl.elrelin.util.Platform;
import nl.elrelin.util.URLLoader;
import nl.elrelin.util.Version;
import nl.elrelin.util.swing.SwingUtils;
import nl.elrelin.util.xml.XMLHelper;
import nl.elrelin.util.xml.XPath;

import org.jdom2.Document;
import org.jdom2.JDOMException;

public final class DashboardCommunicator {

    public static final String DOWNLOAD_PAGE_URL = "http://www.product-site.example/";
    public static final String LICENSE_PAGE_URL = "http://www.product-site.example/";
    // The system property checksite.dashboard points the program at another dashboard, such as
    // the stand-in on this machine.
    private static final String DASHBOARD_URL = System.getProperty("checksite.dashboard",
            "https://www.reports-service.example");
    /**
     * Every request path is appended to this entry point.
     */
    private static final String REST_API_ENTRY_POINT = DASHBOARD_URL + "/rest";
    private static final String APP_ID = "CheckSite";

    /**
     * The class holds only static methods, so the private constructor blocks instances.
     */
    private DashboardCommunicator(){
        // Do not instantiate
    }

    private static HttpResponse callRestAPI(String method, String path, Map<String, String> params) throws IOException {
        String url = REST_API_ENTRY_POINT + path;

        // method must be the exact name of a URLLoader.Method constant, otherwise Enum.valueOf
        // throws IllegalArgumentException.
        URLLoader urlLoader = new URLLoader(url, URLLoader.Method.valueOf(method), Charsets.UTF_8);
        // Parameters are added in the map's iteration order, which sendReport fixes by using a
        // LinkedHashMap.
        for(Map.Entry<String, String> param : params.entrySet()){
            urlLoader.addParam(param.getKey(), param.getValue());
        }

        return urlLoader.sendRequest();
    }

    /**
     * This overload is for requests with no parameters.
     */
    private static HttpResponse callRestAPI(String method, String path) throws IOException {
        Map<String, String> params = Collections.emptyMap();
        return callRestAPI(method, path, params);
    }

    private static Document parseResponse(HttpResponse response) throws IOException {
        try {
            // JDOMException is wrapped so callers handle a single IOException type.
            return XMLHelper.parse(response.getBodyText());
        } catch(JDOMException e){
            throw new IOException("Malformed XML response", e);
        }
    }

    public static void sendReport(String stacktrace, String message) throws IOException {
        // Besides the stack trace and the user's message, the report carries the app version,
        // platform, Java version and screen size.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app", APP_ID);
        params.put("appVersion", Preferences.getInstance().getVersion().toString());
        params.put("platform", Platform.getPlatformName());
        params.put("javaVersion", Platform.getJavaVersion().toString());
        params.put("screenSize", SwingUtils.getScreenSizeDescription());
        params.put("stacktrace", stacktrace);
        params.put("message", message);

        callRestAPI("POST", "/application/" + APP_ID + "/report", params);
    }

    public static void activateLicenseKey(String licenseKey) throws IOException {
        // The key is Base64-encoded from its UTF-8 bytes before it is sent.
        String encodedKey = Escape.base64Encode(licenseKey, Charsets.UTF_8, true);
        Map<String, String> params = Collections.singletonMap("licenseKey", encodedKey);

        callRestAPI("POST", "/application/" + APP_ID + "/licensekey/activate", params);
    }

    public static Version checkForUpdates() throws IOException {
        HttpResponse response = callRestAPI("GET", "/application/" + APP_ID + "/updates");
        Document xml = parseResponse(response);

        // This takes the text of the first version element anywhere in the response.
        String version = XPath.parse("//version").findText(xml);
        return new Version(version);
    }

    public static String getChangelog() throws IOException {
        HttpResponse response = callRestAPI("GET", "/application/" + APP_ID + "/changelog");
        Document xml = parseResponse(response);

        // This returns the text of the changelog element found anywhere in the response.
        return XPath.parse("//changelog").findText(xml);
    }
}

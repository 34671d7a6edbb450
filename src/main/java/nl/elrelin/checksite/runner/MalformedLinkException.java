/*
 * Unchecked exception for text that cannot be parsed as a supported link; it carries the offending
 * URL, which getURL returns.
 */
package nl.elrelin.checksite.runner;

public class MalformedLinkException extends RuntimeException {
    
    private final String url;
    
    public MalformedLinkException(String message, String url) {
        super(message);
        this.url = url;
    }
    
    public MalformedLinkException(String message, String url, Throwable cause) {
        super(message, cause);
        this.url = url;
    }
    
    public String getURL() {
        return url;
    }
}

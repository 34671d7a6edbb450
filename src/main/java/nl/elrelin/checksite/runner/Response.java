package nl.elrelin.checksite.runner;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.elrelin.util.HttpResponse;
import nl.elrelin.util.LoadUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * Parses and gives access to the contents of a HTTP response. After parsing
 * input from an {@link InputStream}, a {@code Response} object contains both
 * the response text and the DOM tree (for HTML documents).
 */
public class Response {
    
    private List<String> lines;
    private Document dom;
    private Map<String,String> headers;
    
    protected Response(List<String> lines, Document dom, Map<String,String> headers){
        // Lines are copied immutably so the list returned by getLines cannot be changed by
        // callers.
        this.lines = ImmutableList.copyOf(lines);
        this.dom = dom;
        this.headers = new HashMap<String,String>(headers);
    }
    
    /**
     * Returns the response's contents, as a single string.
     */
    public String getText(){
        // Lines are joined with '\n' regardless of the original line endings, so getText may
        // differ from the raw bytes.
        return RESPONSE_JOINER.join(lines);
    }
    
    /**
     * Returns the response's contents, as separate lines.
     */
    public List<String> getLines(){
        return lines;
    }

    /**
     * Returns {@code true} if this response represents a HTML document.
     */
    public boolean isHtmlResponse(){
        return isHtmlMimeType(getMimeType());
    }
    
    /**
     * Returns the document object model of this HTML response. The value
     * {@code null} is returned if this response is not HTML.
     */
    public Document getHtmlDOM(){
        return dom;
    }
    
    /**
     * Returns the document type declaration contained in the first 50 lines
     * of this response, or {@code null} if it doesn't contain a doctype.
     */
    public String getDocType(){
        // Only the first 50 lines are scanned, bounding the cost for large documents.
        for(int i=0; i<Math.min(50, lines.size()); i++){
            if(lines.get(i).toLowerCase().contains("<!doctype html")){
                return lines.get(i).trim();
            }
        }
        
        return null;
    }
    
    /**
     * Returns the HTTP headers from this response.
     */
    public Map<String,String> getResponseHeaders(){
        return headers;
    }
    
    /**
     * Returns the MIME type of this response, as derived from the
     * <code>Content-Type</code> response header.
     */
    public String getMimeType(){
        String contentType = getHeader("Content-Type");
        
        if(contentType == null){
            return "";
        }
        
        contentType = contentType.toLowerCase();
        
        if(contentType.indexOf(';') == -1){
            return contentType;
        } else {
            // For "Text/HTML; charset=UTF-8" this yields "text/html"; whitespace before the
            // semicolon is not trimmed.
            return contentType.substring(0, contentType.indexOf(';'));
        }
    }
    
    public String getCharset(){
        String contentType = getHeader("Content-Type");
        
        if(contentType == null || contentType.indexOf(';') == -1){
            return null;
        }
        
        // For "text/html; charset=UTF-8" this yields "UTF-8"; any other parameter after the
        // semicolon is returned as is, and the value keeps its original case.
        String charset = contentType.substring(contentType.indexOf(';') + 1).trim();
        
        if(charset.startsWith("charset=")){
            charset = charset.replace("charset=", "").trim();
        }
        
        return charset;
    }
    
    /**
     * Returns the size of this response, in bytes. If this value is not
     * explicitly present in the response headers as <code>Content-Length</code>,
     * the size is estimated from the length of the response lines.
     */
    public long getSize(){
        String contentLength = getHeader("Content-Length");
        
        if(contentLength != null && contentLength.length() > 0){
            // A non-numeric Content-Length throws NumberFormatException.
            return Long.parseLong(contentLength);
        } else {
            long estimatedSize = 0l;
            
            for(String line : lines){
                // The estimate excludes line separators and assumes UTF-8, so it can differ from
                // the real byte count.
                estimatedSize += line.getBytes(Charsets.UTF_8).length;
            }
            
            return estimatedSize;
        }
    }
    
    private String getHeader(String name){
        // Tries the exact name first, then the all-lowercase form; other casings are not found.
        String value = headers.get(name);
        
        if(value == null){
            value = headers.get(name.toLowerCase());
        }
        
        return value;
    }
    
    private static final Joiner RESPONSE_JOINER = Joiner.on('\n');
    
    /**
     * Reads and parses the response written to the specified stream, which
     * is read as UTF-8. If the response contains HTML, a document object model
     * for the response is built from the response source, leaving out the
     * doctype declaration and any lines between it and the <code>&lt;html&gt;</code>
     * tag.
     */
    public static Response parse(InputStream stream, Map<String,String> headers)
            throws IOException {
        Charset charset = Charsets.UTF_8;
        List<String> lines = LoadUtils.readLines(new InputStreamReader(stream, charset));
        
        Document dom = null;
        
        // A temporary Response is built only to reuse the MIME type logic on the headers.
        if(new Response(lines, null, headers).isHtmlResponse()){
            dom = Jsoup.parse(convertToDomSource(lines));
            dom.outputSettings().indentAmount(4);
            dom.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        }
        
        return new Response(lines, dom, headers);
    }
    
    /**
     * Removes the DOCTYPE declaration line from the response source, together
     * with any lines following it up to the line containing the
     * <code>&lt;html</code> tag.
     */
    private static String convertToDomSource(List<String> lines){
        StringBuilder source = new StringBuilder(lines.size() * 100);
        boolean reading = true;
        
        for(String line : lines){
            // Lines from a doctype up to the line containing "<html" are skipped; the <html line
            // itself is kept, also when the doctype stands on it. If no such line follows,
            // everything after the doctype is dropped.
            if(line.toLowerCase().contains("<!doctype html")){
                reading = false;
            }
            if(!reading && line.toLowerCase().contains("<html")){
                reading = true;
            }
            
            if(reading){
                source.append(line);
                source.append('\n');
            }
        }
        
        return source.toString();
    }
    
    public static Response parse(HttpResponse urlResponse) throws IOException {
        return parse(urlResponse.openStream(), urlResponse.getHeaders());
    }
    
    public static Response parse(String source, String mimeType) throws IOException {
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Content-Type", mimeType);
        
        // An empty source skips parsing, so no DOM is built even for an HTML MIME type.
        if(source.isEmpty()){
            return new Response(Collections.<String> emptyList(), null, headers);
        } else {
            return parse(new ByteArrayInputStream(source.getBytes(Charsets.UTF_8)), headers);
        }
    }
    
    public static boolean isHtmlMimeType(String mimeType){
        // A substring test, so "application/xhtml+xml" also counts as HTML; an empty MIME type
        // does not.
        return mimeType.contains("html");
    }
}

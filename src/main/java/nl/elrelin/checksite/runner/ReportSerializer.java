package nl.elrelin.checksite.runner;

import com.google.common.base.Charsets;
import com.google.common.io.Closeables;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.DynamicResourceBundle;
import nl.elrelin.util.Escape;
import nl.elrelin.util.Version;
import nl.elrelin.util.xml.XMLHelper;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Provides support for converting Checksite <code>SiteReport</code> instances
 * to other data formats. This is typically used to present the summary to
 * the user in another format, like JSON or XML. The following formats are
 * supported:
 * <ul>
 * <li><code>xml()</code> - data in XML format</li>
 * <li><code>json()</code> - data in JSON format</li>
 * <li><code>excel()</code> - tabular data in CSV format</li>
 * <li><code>sitemap()</code> - sitemap according to the format defined
 *     by <a href="www.sitemaps.org">www.sitemaps.org</a></li>
 * </ul>
 */
public abstract class ReportSerializer {
    
    private DynamicResourceBundle bundle;
    private Version version;
    
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    protected ReportSerializer(DynamicResourceBundle bundle, Version version){
        this.bundle = bundle;
        this.version = version;
    }
    
    /**
     * Converts and writes a site report to the specified output stream.
     * Implementations close the stream once the report has been written.
     */
    public abstract void serialize(SiteReport report, OutputStream dest) throws IOException;
    
    /**
     * Convenience method for serializing a site report to a file. The
     * destination file must not already exist.
     */
    public final void serialize(SiteReport report, File dest) throws IOException {
        // Checked before opening the stream, so an existing file is never truncated by the
        // FileOutputStream constructor.
        if(dest.exists()){
            throw new IllegalArgumentException("Destination file already exists");
        }
        
        // The stream is handed to the subclass, which closes it; if the destination cannot be
        // opened, FileOutputStream throws before any serializer code runs.
        serialize(report, new FileOutputStream(dest));
    }
    
    /**
     * Convenience method for serializing a site report to a {@code String}
     * object.
     */
    public final String serializeToString(SiteReport report){
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            serialize(report, buffer);
            // Decoding as UTF-8 matches the XML and JSON serializers; the CSV serializer writes
            // ISO-8859-1, so non-ASCII characters from it will not round-trip through this string.
            return new String(buffer.toByteArray(), Charsets.UTF_8);
        } catch(IOException e){
            // An in-memory buffer cannot fail with an I/O error, so an IOException here indicates
            // a broken invariant rather than a recoverable condition.
            throw new AssertionError(e);
        }
    }
    
    /**
     * Reads and parses the site report from the data provided through the
     * specified input stream.
     * @throws UnsupportedOperationException if this format does not support
     *         de-serialization
     */
    public SiteReport deserialize(InputStream source) throws IOException {
        throw new UnsupportedOperationException("Deserialization not supported");
    }
    
    /**
     * Convenience method for de-serializing a site report from a file.
     */
    public final SiteReport deserialize(File source) throws IOException {
        // The stream is closed here also when the implementation throws.
        try (InputStream input = new FileInputStream(source)) {
            return deserialize(input);
        }
    }
    
    /**
     * Convenience method for de-serializing a site report from a {@code String}
     * object.
     */
    public final SiteReport deserialize(String source) {
        try {
            return deserialize(new ByteArrayInputStream(source.getBytes(Charsets.UTF_8)));
        } catch(IOException e){
            // Reading from a byte array does not produce I/O errors, so this is treated as an
            // impossible state.
            throw new AssertionError(e);
        }
    }
    
    public String getLabel(Check check){
        return bundle.getString(check.getName());
    }
    
    public String getLabel(Check.Severity severity){
        return bundle.getString("Severity." + severity);
    }
    
    public String getLabel(Verdict verdict){
        return bundle.getString("Verdict." + verdict);
    }
    
    /**
     * Checks and verdicts get their localized label; any other value must be a String used
     * directly as a bundle key, otherwise the cast throws ClassCastException.
     */
    String toText(Object data){
        if(data instanceof Check){
            return getLabel((Check)data);
        } else if(data instanceof Verdict){
            return getLabel((Verdict)data);
        }
        
        return bundle.getString((String)data);
    }
    
    Version getVersion(){
        return version;
    }
    
    String formatDate(Date date){
        // A new SimpleDateFormat is created per call because that class is not thread-safe; output
        // looks like "2014-03-09 17:05:42" in the default time zone.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }
    
    /**
     * Returns the default file extension of files created using this serializer.
     */
    public abstract String getFileExtension();
    
    /**
     * Creates a XML report serializer. This serializer only supports
     * {@link ReportSerializer#serialize(SiteReport, File) serialization}.
     */
    public static ReportSerializer xml(DynamicResourceBundle bundle, Version version){
        return new XMLReportSerializer(bundle, version);
    }
    
    /**
     * Creates a JSON report serializer. This serializer only supports
     * {@link ReportSerializer#serialize(SiteReport, File) serialization}.
     */
    public static ReportSerializer json(DynamicResourceBundle bundle, Version version){
        return new JSONReportSerializer(bundle, version);
    }
    
    /**
     * Creates a report serializer which works with Excel. This serializer
     * only supports {@link ReportSerializer#serialize(SiteReport, File) serialization}.
     */
    public static ReportSerializer excel(DynamicResourceBundle bundle, Version version){
        return new ExcelReportSerializer(bundle, version);
    }
    
    /**
     * Creates a report serializer which supports XML based
     * <a href="http://www.sitemaps.org">www.sitemaps.org</a> serialization.
     * This serializer only supports {@link ReportSerializer#serialize(SiteReport, File) serialization}.
     */
    public static ReportSerializer sitemap(DynamicResourceBundle bundle, Version version){
        return new SitemapSerializer(bundle, version);
    }
    
    /**
     * Creates an XML encoded Checksite summary file.
     */
    private static class XMLReportSerializer extends ReportSerializer {
        
        public XMLReportSerializer(DynamicResourceBundle bundle, Version version){
            super(bundle, version);
        }
        
        @Override
        public void serialize(SiteReport report, OutputStream dest) throws IOException {
            // Closing with swallowIOException set to true means a failure during close is ignored,
            // also when writing the document failed.
            try {
                XMLHelper.write(toXML(report), dest);
            } finally {
                Closeables.close(dest, true);
            }
        }
        
        private Document toXML(SiteReport report){
            Element visitedPagesElement = new Element("visitedPages");
            
            // Page order follows getPageReports(), which is the order in which reports were added.
            for(PageReport pageReport : report.getPageReports()){
                visitedPagesElement.addContent(createPageElement(pageReport));
            }
            
            Element siteReportElement = new Element("siteReport");
            siteReportElement.setAttribute("base", report.getBase().toString());
            siteReportElement.setAttribute("checkDate", formatDate(report.getCheckDate()));
            siteReportElement.setAttribute("version", getVersion().toString());
            siteReportElement.addContent(visitedPagesElement);
            
            return new Document(siteReportElement);
        }
        
        private Element createPageElement(PageReport pageReport){
            Element pageElement = new Element("page");
            pageElement.setAttribute("url", pageReport.getPage().toString());
            
            // The title attribute is omitted for null or empty titles so that readers do not see
            // an empty value.
            if(pageReport.getTitle() != null && !pageReport.getTitle().isEmpty()){
                pageElement.setAttribute("title", pageReport.getTitle());
            }
            
            for(Check found : pageReport.getFound()){
                pageElement.addContent(createCheckElement(found));
            }
            
            // The verdict element is added after all found elements, so it is always the last
            // child of a page.
            pageElement.addContent(createVerdictElement(pageReport.getVerdict()));
            
            return pageElement;
        }
        
        private Element createCheckElement(Check found){
            Element checkElement = new Element("found");
            XMLHelper.addPropertyElement(checkElement, "check", found.getName());
            XMLHelper.addPropertyElement(checkElement, "description", toText(found));
            XMLHelper.addPropertyElement(checkElement, "type", found.getTechnology());
            XMLHelper.addPropertyElement(checkElement, "severity", found.getSeverity().toString());
            return checkElement;
        }
        
        private Element createVerdictElement(Verdict verdict){
            Element verdictElement = new Element("verdict");
            verdictElement.setAttribute("name", verdict.toString());
            verdictElement.setText(getLabel(verdict));
            return verdictElement;
        }
        
        @Override
        public SiteReport deserialize(InputStream source) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getFileExtension() {
            return "xml";
        }
    }
    
    /**
     * Serializes a Checksite summary into a file with the JSON (JavaScript Object
     * Notation) file format. Keep in mind that this serializer uses the Gson library
     * to generate the JSON data.
     */
    private static class JSONReportSerializer extends ReportSerializer
            implements JsonSerializer<SiteReport> {
        
        public JSONReportSerializer(DynamicResourceBundle bundle, Version version){
            super(bundle, version);
        }
        
        @Override
        public void serialize(SiteReport report, OutputStream dest) throws IOException {
            String json = toJSON(report);
            // Encoded explicitly as UTF-8 so the bytes match what serializeToString decodes.
            try {
                dest.write(json.getBytes(Charsets.UTF_8));
                dest.flush();
            } finally {
                Closeables.close(dest, true);
            }
        }
        
        public String toJSON(SiteReport report){
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.serializeNulls();
            // This date format only applies to Date values Gson serializes itself; checkDate is
            // formatted as a string by formatDate, so it keeps the full timestamp.
            gsonBuilder.setDateFormat("yyyy-MM-dd");
            // Registering this object as the adapter routes the SiteReport through the
            // serialize(SiteReport, Type, context) method below instead of reflective field
            // serialization.
            gsonBuilder.registerTypeAdapter(SiteReport.class, this);
            Gson gson = gsonBuilder.create();
            return gson.toJson(report);
        }

        @Override
        public JsonElement serialize(SiteReport report, Type type,
                JsonSerializationContext context) {
            JsonArray visitedPages = new JsonArray();
            
            for(PageReport pageReport : report.getPageReports()){
                // Resolves to the private PageReport overload, not the Gson callback, because of
                // the argument type.
                visitedPages.add(serialize(pageReport));
            }
            
            JsonObject rootObject = new JsonObject();
            rootObject.addProperty("base", report.getBase().toString());
            rootObject.addProperty("checkDate", formatDate(report.getCheckDate()));
            rootObject.addProperty("version", getVersion().toString());
            rootObject.add("visitedPages", visitedPages);
            
            return rootObject;
        }
        
        private JsonElement serialize(PageReport pageReport){
            JsonArray checksArray = new JsonArray();
            
            for(Check found : pageReport.getFound()){
                checksArray.add(serialize(found));
            }
            
            JsonObject pageObject = new JsonObject();
            pageObject.addProperty("url", pageReport.getPage().toString());
            
            if(pageReport.getTitle() != null && !pageReport.getTitle().isEmpty()){
                pageObject.addProperty("title", pageReport.getTitle());
            }
            
            pageObject.add("found", checksArray);
            pageObject.add("verdict", serialize(pageReport.getVerdict()));
            return pageObject;
        }
        
        private JsonElement serialize(Check found){
            JsonObject checkObject = new JsonObject();
            checkObject.addProperty("check", found.getName());
            checkObject.addProperty("description", toText(found));
            checkObject.addProperty("type", found.getTechnology());
            checkObject.addProperty("severity", found.getSeverity().toString());
            return checkObject;
        }
        
        private JsonElement serialize(Verdict verdict){
            JsonObject verdictObject = new JsonObject();
            verdictObject.addProperty("name", verdict.toString());
            verdictObject.addProperty("description", getLabel(verdict));
            return verdictObject;
        }
        
        @Override
        public SiteReport deserialize(InputStream source) throws IOException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public String getFileExtension() {
            return "json";
        }
    }
    
    /**
     * Serializes the summary data to a file in a format that can be easily
     * imported into a spreadsheet application like Microsoft Excel or OpenOffice
     * Calc.
     */
    private static class ExcelReportSerializer extends ReportSerializer {
        
        /**
         * ISO-8859-1 is used for spreadsheet import; characters outside that charset are written
         * as replacement characters by the encoder.
         */
        private static final Charset EXCEL_CHARSET = Charsets.ISO_8859_1;
        
        public ExcelReportSerializer(DynamicResourceBundle bundle, Version version){
            super(bundle, version);
        }
        
        @Override
        public void serialize(SiteReport report, OutputStream dest) throws IOException {
            PrintWriter csvWriter = new PrintWriter(new OutputStreamWriter(dest, EXCEL_CHARSET));
            
            csvWriter.println("url,date,found,description,type,severity");
            
            // Pages without any found checks produce no rows, so an all-clean report yields only
            // the header line.
            for(PageReport pageReport : report.getPageReports()){
                for(Check found : pageReport.getFound()){
                    // Only the URL and description are escaped; the description is looked up
                    // through toCell and additionally wrapped in quotes by the format string. Name,
                    // technology and severity are written as they are, so a comma in them shifts
                    // the columns.
                    String row = String.format("%s,%s,%s,\"%s\",%s,%s",
                            Escape.escapeCSV(pageReport.getPage().toString()),
                            formatDate(report.getCheckDate()),
                            found.getName(),
                            toCell(found),
                            found.getTechnology(),
                            found.getSeverity());
                    csvWriter.println(row);
                }
            }
            
            // Closing the writer flushes the encoder and also closes the destination stream.
            csvWriter.close();
        }
        
        private String toCell(Object data){
            // The data passes through toText, so a String argument is looked up as a bundle key
            // rather than written verbatim.
            return Escape.escapeCSV(toText(data));
        }
        
        @Override
        public String getFileExtension() {
            return "csv";
        }
    }
    
    /**
     * Converts the summary to an XML-based sitemap listing the visited pages.
     * See: http://www.sitemaps.org
     */
    private static class SitemapSerializer extends ReportSerializer {
        
        private static final String NAMESPACE = "http://www.sitemaps.org/schemas/sitemap/0.9";
        
        public SitemapSerializer(DynamicResourceBundle bundle, Version version){
            super(bundle, version);
        }
        
        @Override
        public void serialize(SiteReport report, OutputStream dest) throws IOException {
            try {
                XMLHelper.write(createSitemap(report), dest);
            } finally {
                Closeables.close(dest, true);
            }
        }

        private Document createSitemap(SiteReport report){
            // Every element carries the sitemap namespace so that it serializes as the default
            // namespace rather than an unqualified name.
            Element urlSetElement = new Element("urlset", NAMESPACE);
            
            List<Href> pages = getPagesForSitemap(report);
            
            for(Href page : pages){
                Element urlElement = new Element("url", NAMESPACE);
                urlSetElement.addContent(urlElement);
                
                Element locElement = new Element("loc", NAMESPACE);
                locElement.setText(page.toString());
                urlElement.addContent(locElement);
            }
            
            return new Document(urlSetElement);
        }
        
        private List<Href> getPagesForSitemap(SiteReport report){
            // Copied into a mutable list because getVisitedPages returns an immutable list that
            // cannot be sorted in place.
            List<Href> pages = new ArrayList<>(report.getVisitedPages());
            // Sorted using Href's natural ordering, which makes the sitemap independent of crawl
            // order.
            Collections.sort(pages);
            return pages;
        }

        @Override
        public String getFileExtension() {
            return "xml";
        }
    }
}

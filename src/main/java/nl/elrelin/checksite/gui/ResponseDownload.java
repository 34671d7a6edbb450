/*
 * Lets the user fetch a URL with GET or POST and view the response body, or fetch only its
 * response headers, in popups. doGet and doPost collect a URL (doPost also collects name/value
 * rows), build a URLLoader with the instance charset and hand it to downloadResponse, which
 * streams the body through a progress panel whose callback decodes the bytes and calls
 * showResponse. downloadHeaders opens a connection directly, flattens multi-valued headers into
 * single strings and passes them to showHeaders. Both static show methods offer close, save and
 * copy buttons; copying reopens the same popup, while saving writes the text as UTF-8.
 */
package nl.elrelin.checksite.gui;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.Hrefs;
import nl.elrelin.util.Callback;
import nl.elrelin.util.Platform;
import nl.elrelin.util.URLLoader;
import nl.elrelin.util.swing.ComboFileDialog;
import nl.elrelin.util.swing.DownloadProgressPanel;
import nl.elrelin.util.swing.FormPanel;
import nl.elrelin.util.swing.Popups;
import nl.elrelin.util.swing.SimpleTable;
import nl.elrelin.util.swing.SwingUtils;

/**
 * Provides the UI for downloading URLs and showing the contents or headers.
 */
public class ResponseDownload {
    
    /**
     * Used both to build each URLLoader and to decode downloaded bytes into text, so requests and
     * responses share one encoding; the constructor fixes it to UTF-8.
     */
    private Charset charset;
    private Preferences prefs;
    
    /**
     * Joins a header's values with single spaces and turns null entries into empty strings, so the
     * values a, null, b become "a  b" with two spaces.
     */
    private static final Joiner HEADER_JOINER = Joiner.on(' ').useForNull("");
    private static final Logger LOGGER = Logger.getLogger(ResponseDownload.class.getName());
    
    public ResponseDownload() {
        this.charset = Charsets.UTF_8;
        this.prefs = Preferences.getInstance();
    }
    
    /**
     * Nothing is sent when the input is cancelled or invalid; otherwise the callback receives the
     * whole body and decodes it with the same charset used for the request.
     */
    public void doGet() {
        Href url = requestUrlInput();
        if(url != null){
            URLLoader loader = new URLLoader(url.toURL(), URLLoader.Method.GET, charset);
            downloadResponse(loader, new Callback<byte[]>(){
                public void call(byte[] value){
                    String response = new String(value, charset);
                    showResponse(url, response);
                }
            });
        }
    }
    
    /**
     * Returns null both when the user cancels the dialog and when the text cannot be parsed; only
     * the second case shows an error, which names the rejected text.
     */
    private Href requestUrlInput(){
        String url = Popups.inputMessage(null, prefs.getString("gui.download.dialogTitle"),
            prefs.getString("gui.download.enter"), "");
        if(url == null) return null;
            
        Href parsedURL = Hrefs.attemptParse(url);
        if(parsedURL != null){
            return parsedURL;
        } else {
            Popups.message(null, prefs.getString("message.invalidURL", url));
            return null;
        }
    }
    
    /**
     * The dialog starts with one empty parameter row and the request is only sent after the dialog
     * is confirmed and the URL parses.
     */
    public void doPost() {
        JTextField urlField = new JTextField();
        // Final because the add button's listener keeps adding rows while the dialog is open; the
        // linked map keeps the rows in on-screen order, so parameters are added to the request in
        // that order.
        final Map<JTextField, JTextField> paramFields = new LinkedHashMap<JTextField, JTextField>();
        
        JPanel urlPanel = new JPanel(new BorderLayout(0, 5));
        urlPanel.add(new JLabel(prefs.getString("gui.download.enter")), BorderLayout.NORTH);
        urlPanel.add(urlField, BorderLayout.CENTER);
        
        final FormPanel paramPanel = new FormPanel();
        SwingUtils.setPreferredHeight(paramPanel, 200);        
        addPostParameterField(paramFields, paramPanel);
        
        if(Popups.confirmMessage(null, "", createMessagePanel(urlPanel, paramPanel, paramFields))){
            Href parsedURL = Hrefs.attemptParse(urlField.getText());
            if(parsedURL != null){
                sendPostRequest(parsedURL, paramFields);
            } else {
                Popups.message(null, prefs.getString("message.invalidURL", urlField.getText()));
            }
        }
    }
    
    /**
     * Stacks the URL input on top, the parameter label with its add button in the middle and the
     * parameter rows at the bottom.
     */
    private JPanel createMessagePanel(JPanel urlPanel, FormPanel paramPanel,
                                      Map<JTextField, JTextField> paramFields){
        JPanel labelPanel = createLabelPanel(paramPanel, paramFields);
        
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.add(urlPanel, BorderLayout.NORTH);
        panel.add(labelPanel, BorderLayout.CENTER);
        panel.add(paramPanel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    private JPanel createLabelPanel(final FormPanel paramPanel,
                                    final Map<JTextField, JTextField> paramFields){
        JButton addButton = new JButton("  +  ");
        // A client property read by the macOS Aqua look and feel; look and feels that don't know
        // the key ignore it.
        addButton.putClientProperty("JButton.buttonType", "square");
        addButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                addPostParameterField(paramFields, paramPanel);
            }
        });
        
        JPanel labelPanel = new JPanel(new BorderLayout(10, 0));
        labelPanel.add(new JLabel(prefs.getString("gui.download.enterParams")), BorderLayout.CENTER);
        labelPanel.add(addButton, BorderLayout.EAST);
        
        return labelPanel;
    }
    
    /**
     * Puts the pair into the map and the form together so both hold the same rows; revalidate lets
     * an already visible dialog lay out the new row.
     */
    private void addPostParameterField(Map<JTextField, JTextField> paramFields, FormPanel panel){
        JTextField nameField = new JTextField();
        JTextField valueField = new JTextField();
        paramFields.put(nameField, valueField);
        panel.addRow(nameField, valueField);
        panel.revalidate();
    }
    
    private void sendPostRequest(final Href url, Map<JTextField, JTextField> paramFields){
        final URLLoader loader = new URLLoader(url.toURL(), URLLoader.Method.POST, charset);
        
        for(Map.Entry<JTextField, JTextField> param : paramFields.entrySet()){
            // Rows with a blank name are skipped, so the initial empty row and unused added rows
            // send nothing; the name itself is sent untrimmed and the value may be empty.
            if(param.getKey().getText().trim().length() > 0){
                loader.addParam(param.getKey().getText(), param.getValue().getText());
            }
        }
        
        downloadResponse(loader, new Callback<byte[]>(){
            public void call(final byte[] value){
                String response = new String(value, charset);
                showResponse(url, response);
            }
        });
    }
    
    /**
     * Reads only the header fields of a GET connection instead of streaming the body through the
     * progress panel. An IOException here shows the generic download error but, unlike
     * downloadResponse, is not logged.
     */
    public void downloadHeaders(){
        Href url = requestUrlInput();       
        if(url == null){
            return;
        }
        
        try {
            URLLoader loader = new URLLoader(url.toURL(), URLLoader.Method.GET, charset);
            URLConnection connection = loader.openConnection();
            Map<String, String> headers = flattenHeaders(connection.getHeaderFields());
            // Only the headers are needed, so the connection is closed before they are shown.
            if(connection instanceof HttpURLConnection){
                ((HttpURLConnection) connection).disconnect();
            }
            showHeaders(url, headers);
        } catch(IOException e){
            Popups.message(null, prefs.getString("gui.download.error"));
        }
    }
    
    /**
     * For example a header with values a=1 and b=2 becomes "a=1 b=2". The result is a HashMap, so
     * header order is not kept, and the null key HttpURLConnection uses for the status line is
     * carried over.
     */
    private Map<String, String> flattenHeaders(Map<String, List<String>> headers){
        Map<String, String> flatHeaders = new HashMap<String, String>();
        for(String header : headers.keySet()){
            flatHeaders.put(header, HEADER_JOINER.join(headers.get(header)));
        }
        return flatHeaders;
    }
    
    /**
     * The request is sent and its stream opened before the progress panel is shown, and the panel
     * is given the callback for the downloaded bytes. An IOException from sending or opening is
     * logged and reported, and the callback then never runs.
     */
    private void downloadResponse(URLLoader loader, final Callback<byte[]> callback){
        try {
            DownloadProgressPanel progressPanel = new DownloadProgressPanel();
            progressPanel.setCallback(callback);
            
            progressPanel.startDownload(loader.sendRequest().openStream());        
            progressPanel.showInDialogWindow(null, prefs.getString("gui.download.windowTitle"));
        } catch(IOException e){
            LOGGER.log(Level.WARNING, "Exception while downloading URL response", e);
            Popups.message(null, prefs.getString("gui.download.error"));
        }
    }
    
    /**
     * Button indexes follow the list order: 1 saves and 2 copies, while 0 or any other result just
     * returns. After copying, the method calls itself so the same popup comes back and the user
     * can still save or close.
     */
    public static void showResponse(Href url, String response){
        JTextArea preview = new JTextArea(response);
        preview.setFont(Preferences.getInstance().getCodeFont());
        
        JScrollPane previewPane = new JScrollPane(preview);
        previewPane.setPreferredSize(new Dimension(700, 500));
        
        Preferences prefs = Preferences.getInstance();
        String title = prefs.getString("gui.download.responseOf", url);
        
        List<String> buttons = Arrays.asList(prefs.getString("gui.close"),
            prefs.getString("gui.download.saveBtn"), prefs.getString("gui.download.toClipboard"));
        
        int selected = Popups.message(null, title, previewPane, buttons);        
        if(selected == 1){
            showResponseSaveDialog(response);            
        } else if(selected == 2){
            SwingUtils.copyToClipboard(response);
            showResponse(url, response);
        }
    }
    
    /**
     * Always writes UTF-8, whatever charset the download used. A cancelled dialog yields null and
     * writes nothing, and a failed write shows an error instead of throwing.
     */
    private static void showResponseSaveDialog(String response){
        Preferences prefs = Preferences.getInstance();
        
        ComboFileDialog dialog = new ComboFileDialog();
        dialog.setTitle(prefs.getString("gui.download.save"));
        
        File dest = dialog.showSaveDialog(null, "txt");
        if(dest != null){
            try {
                Files.write(response, dest, Charsets.UTF_8);
            } catch(IOException e){
                Popups.message(null, prefs.getString("message.writeError"));
            }
        }
    }
    
    /**
     * Same button scheme as showResponse, but save and copy use the text built by formatHeaders
     * rather than the table shown.
     */
    public static void showHeaders(Href url, Map<String, String> headers){
        Preferences prefs = Preferences.getInstance();
        String title = prefs.getString("gui.download.headersOf", url);
        
        List<String> buttons = Arrays.asList(prefs.getString("gui.close"),
            prefs.getString("gui.download.saveBtn"), prefs.getString("gui.download.toClipboard"));
        
        int selected = Popups.message(null, title, createHeadersTable(headers), buttons);                
        if(selected == 1){
            showResponseSaveDialog(formatHeaders(headers));            
        } else if(selected == 2){
            SwingUtils.copyToClipboard(formatHeaders(headers));
            showHeaders(url, headers);
        }
    }
    
    /**
     * One row per header in the map's iteration order, each given a new distinct Object as its
     * first argument; the first column is fixed at 200 px.
     */
    private static SimpleTable<?> createHeadersTable(Map<String, String> headers){
        Preferences prefs = Preferences.getInstance();
        
        SimpleTable<Object> headersTable = new SimpleTable<Object>(prefs.getString("gui.download.headerName"),
            prefs.getString("gui.download.headerValue"));
        headersTable.setPreferredSize(new Dimension(600, 300));
        headersTable.setColumnWidth(0, 200);        
        for(String header : headers.keySet()){
            headersTable.addRow(new Object(), header, headers.get(header));
        }
        
        return headersTable;
    }
    
    /**
     * Writes one line per header as "Name: value" using the platform line separator; a null or
     * blank name writes the value alone, so a status line comes out as e.g. "HTTP/1.1 200 OK".
     * With a HashMap input that line is not necessarily first.
     */
    private static String formatHeaders(Map<String, ?> headers){
        StringBuilder sb = new StringBuilder();
        for(String header : headers.keySet()){
            // The status line is stored under a null header name
            if(header != null && header.trim().length() > 0){
                sb.append(header);
                sb.append(": ");
            }
            
            sb.append(headers.get(header));          
            sb.append(Platform.getLineSeparator());
        }
        return sb.toString();
    }
}

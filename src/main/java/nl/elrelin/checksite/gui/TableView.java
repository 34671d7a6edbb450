/*
 * Shows each problem found on each page of a site report as one table row, keyed by the page and
 * check so that a selected row can be passed to SelectionListeners. The constructor fills
 * severityMap from localized severity labels back to Severity values. The severity column holds
 * those labels as text, and both its renderer and its sorter turn them back into a Severity
 * through that map. display clears and refills the rows, and a selection change reaches
 * listSelectionChanged, which forwards the row key.
 */
package nl.elrelin.checksite.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import nl.elrelin.checksite.runner.Href;
import nl.elrelin.checksite.runner.PageReport;
import nl.elrelin.checksite.runner.SiteReport;
import nl.elrelin.checksite.runner.check.Check;
import nl.elrelin.util.Tuple;
import nl.elrelin.util.swing.Action;
import nl.elrelin.util.swing.ActionDelegate;
import nl.elrelin.util.swing.SimpleTable;

/**
 * View which displays the report in a spreadsheet-like table.
 */
public class TableView implements View {
    
    private SimpleTable<Tuple<Href, Check>> table;
    private List<SelectionListener> listeners;
    /**
     * Reverse lookup from localized label to Severity. If two severities share a label, the one
     * later in values() wins, and the renderer and sorter then treat them as one.
     */
    private Map<String, Check.Severity> severityMap;

    public TableView() {
        this.listeners = new ArrayList<SelectionListener>();
        severityMap = new HashMap<String, Check.Severity>();
        
        for (Check.Severity severity : Check.Severity.values()) {
            // Keys must equal the strings display writes into the severity column, which come from
            // the same Preferences.getString(Severity) call.
            severityMap.put(Preferences.getInstance().getString(severity), severity);
        }

        createTable();
    }

    private void createTable() {
        table = new SimpleTable<Tuple<Href, Check>>(getTableColumnLabels());
        // Widths apply to the URL, technology and severity columns; the problem column keeps its
        // default width.
        table.setColumnWidth(0, 240);
        table.setColumnWidth(1, 80);
        table.setColumnWidth(2, 70);
        // Binds listSelectionChanged by its name, so renaming that method means changing this
        // string too.
        table.addActionListener(new ActionDelegate(this, "listSelectionChanged"));
        table.setTableCellRenderer(2, new SeverityIconTableCellRenderer(severityMap));
        // Sorts severity labels in Severity declaration order rather than alphabetically. If
        // either label is not in severityMap, the pair counts as equal and gets no defined order.
        table.setColumnSorter(2, new Comparator<String>() {
            public int compare(String a, String b) {
                if (severityMap.containsKey(a) && severityMap.containsKey(b)) {
                    return severityMap.get(a).compareTo(severityMap.get(b));
                } else {
                    return 0;
                }
            }
        });
    }
    
    private List<String> getTableColumnLabels() {
        Preferences prefs = Preferences.getInstance();
        return Arrays.asList(prefs.getString("gui.table.url"),
                prefs.getString("checksTable.type"),
                prefs.getString("gui.table.severity"),
                prefs.getString("gui.table.problem"));
    }

    @Action
    public void listSelectionChanged() {
        // This is the Tuple built in display; it is null when no row is selected, and then no
        // listener is called.
        Tuple<Href, Check> selected = table.getSelectedRowKey();
        if (selected != null) {
            for (SelectionListener sl : listeners) {
                sl.onSelectionChange(selected.getLeft(), selected.getRight());
            }
        }
    }

    public void display(Href base, SiteReport report) {
        // Rows are cleared first, so a null report leaves an empty table.
        table.removeAllRows();

        if (report != null) {
            Preferences prefs = Preferences.getInstance();

            for (PageReport pageReport : report.getPageReports()) {
                for (Check found : pageReport.getFound()) {
                    Tuple<Href, Check> rowKey = Tuple.of(pageReport.getPage(), found);
                    // The third cell stores the localized severity label, not the enum, and the
                    // renderer maps it back; the URL is shown relative to the report's base.
                    table.addRow(rowKey, new String[]{
                        pageReport.getPage().toRelative(report.getBase()),
                        found.getTechnology(),
                        prefs.getString(found.getSeverity()),
                        prefs.getString(found)
                    });
                }
            }
        }
    }

    public JComponent getComponent() {
        return table;
    }

    public void addSelectionListener(SelectionListener sl) {
        // There is no duplicate check here, so a listener added twice is notified twice per
        // selection.
        listeners.add(sl);
    }

    public void removeSelectionListener(SelectionListener sl) {
        listeners.remove(sl);
    }
    
    public DefaultTableCellRenderer getSeverityIconRenderer() {
        // Each call makes a new renderer that shares this view's severityMap.
        return new SeverityIconTableCellRenderer(severityMap);
    }
    
    /**
     * Table cell renderer which displays the intensity of severity in
     * the table.
     */
    private static class SeverityIconTableCellRenderer extends DefaultTableCellRenderer {
        
        private Map<String, Check.Severity> severityMap;

        public SeverityIconTableCellRenderer(Map<String, Check.Severity> severityMap) {
            this.severityMap = severityMap;
        }
        
        public JLabel getTableCellRendererComponent(JTable table, Object value,
                boolean selected, boolean focus, int row, int column) {

            JLabel cell = (JLabel) super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            // The value is the severity label text; a label missing from severityMap gives a null
            // severity and so no arrow text.
            cell.setText(SEVERITY_ARROWS.get(severityMap.get(value)));
            // Only unselected cells get the severity color, so the table's selection colors are
            // left in place.
            if (!selected) {
                cell.setForeground(SEVERITY_COLORS.get(severityMap.get(value)));
            }
            return cell;
        }
    }
}

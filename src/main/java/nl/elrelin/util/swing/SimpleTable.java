package nl.elrelin.util.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * A read-only table of text cells that scrolls and sorts by a click on a column header. Each row
 * belongs to a key, which is what the selection gives back.
 */
@SuppressWarnings("serial")
public class SimpleTable<K> extends JComponent {

	private JTable table;
	private DefaultTableModel model;
	private TableRowSorter<DefaultTableModel> sorter;
	/**
	 * One key per model row, in the order added. Sorting changes only the view, so an index in
	 * keys is a model row.
	 */
	private List<K> keys;
	private List<ActionListener> listeners;

	public SimpleTable(String... columns) {
		this(Arrays.asList(columns));
	}

	public SimpleTable(List<String> columns) {
		keys = new ArrayList<K>();
		listeners = new ArrayList<ActionListener>();

		model = new DefaultTableModel(columns.toArray(), 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// No cell can be edited, so a double click never starts an editor.
				return false;
			}
		};
		sorter = new TableRowSorter<DefaultTableModel>(model);
		table = new JTable(model);
		table.setRowSorter(sorter);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			// Listeners hear of a finished change only, not every step of a drag. Clearing the
			// rows also reports a change when a row was selected.
			if (!e.getValueIsAdjusting()) {
				fireSelectionChanged();
			}
		});

		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public void addRow(K key, String... cells) {
		keys.add(key);
		// Cells fill the columns in order. Fewer cells than columns leave the rest empty.
		model.addRow(cells);
	}

	public void removeAllRows() {
		keys.clear();
		model.setRowCount(0);
	}

	/**
	 * Returns the key of the selected row, or null when no row is selected.
	 */
	public K getSelectedRowKey() {
		int row = table.getSelectedRow();
		if (row == -1) {
			return null;
		}
		// The selection is a view index. Converting it gives the model row that matches keys, also
		// while sorted.
		return keys.get(table.convertRowIndexToModel(row));
	}

	/**
	 * Adds a listener that hears of each change of the selected row.
	 */
	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	private void fireSelectionChanged() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectionChanged");
		for (ActionListener listener : listeners) {
			listener.actionPerformed(event);
		}
	}

	/**
	 * Gives the column a width of its own; the columns without one share the rest.
	 */
	public void setColumnWidth(int column, int width) {
		table.getColumnModel().getColumn(column).setPreferredWidth(width);
		// A maximum equal to the preferred width keeps the column from growing, so the extra width
		// goes to the other columns.
		table.getColumnModel().getColumn(column).setMaxWidth(width);
	}

	public void setTableCellRenderer(int column, TableCellRenderer renderer) {
		table.getColumnModel().getColumn(column).setCellRenderer(renderer);
	}

	/**
	 * Sorts the column by the comparator instead of alphabetically.
	 */
	public void setColumnSorter(int column, Comparator<String> comparator) {
		// The comparator receives the cell texts as they were added.
		sorter.setComparator(column, comparator);
	}
}

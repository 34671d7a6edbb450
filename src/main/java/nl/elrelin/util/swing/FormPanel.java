package nl.elrelin.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridBagLayoutInfo;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form of rows from top to bottom. A row holds a label and one or more fields, two cells, or
 * one component over the full width. A component added without constraints gets a row of its
 * own.
 */
@SuppressWarnings("serial")
public class FormPanel extends JPanel {

	private int hgap;
	private int vgap;
	private int rows;
	private boolean verticalAlignLabels;

	/**
	 * Takes up the space below the last row, so the rows stay at the top.
	 */
	private JPanel filler;

	public FormPanel() {
		this(5, 5);
	}

	public FormPanel(int hgap, int vgap) {
		super(new GridBagLayout() {
			// Rows keep their preferred heights when the form is smaller than they ask for: the
			// fields then shrink in width, and the bottom rows are cut off.
			@Override
			protected GridBagLayoutInfo getLayoutInfo(Container parent, int sizeflag) {
				return super.getLayoutInfo(parent, PREFERREDSIZE);
			}
		});
		this.hgap = hgap;
		this.vgap = vgap;
		this.rows = 0;
		this.filler = new JPanel();
		filler.setOpaque(false);
	}

	/**
	 * Sets whether labels line up with the top of their fields rather than their middle, which
	 * suits rows with several fields.
	 */
	public void setVerticalAlignLabels(boolean verticalAlignLabels) {
		this.verticalAlignLabels = verticalAlignLabels;
	}

	public void addRow(Component component) {
		addCell(component, 0, 2);
		endRow();
	}

	/**
	 * Adds a component over the full width, with the given height.
	 */
	public void addRow(Component component, int height) {
		// Only the height is fixed. The width is the preferred width at this moment, and the
		// horizontal fill stretches it anyway.
		component.setPreferredSize(new Dimension(component.getPreferredSize().width, height));
		addRow(component);
	}

	public void addRow(Component left, Component right) {
		addCell(left, 0, 1);
		addCell(right, 1, 1);
		endRow();
	}

	/**
	 * Adds a label with its fields; several fields are stacked below each other.
	 */
	public void addRow(String label, Component... fields) {
		// At least one field is required; an empty array throws.
		Component field = fields[0];
		if (fields.length > 1) {
			JPanel stack = new JPanel(new GridLayout(fields.length, 1, 0, 0));
			stack.setOpaque(false);
			for (Component f : fields) {
				stack.add(f);
			}
			field = stack;
		}
		addRow(new JLabel(label), field);
	}

	private void addCell(Component component, int column, int width) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = column;
		constraints.gridy = rows;
		constraints.gridwidth = width;
		// A label keeps its own width; fields share the rest.
		constraints.weightx = (component instanceof JLabel && width == 1) ? 0.0 : 1.0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Only a label in the first of two cells is moved to the top. Full-width rows and right
		// cells keep the middle.
		constraints.anchor = (verticalAlignLabels && column == 0 && width == 1) ?
				GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
		// The first row has no top gap and the first column no left gap, so gaps appear only
		// between cells. With the default gap of 5, the second row starts 5 pixels below the
		// first.
		constraints.insets = new Insets(rows == 0 ? 0 : vgap, column == 0 ? 0 : hgap, 0, 0);
		super.addImpl(component, constraints, -1);
	}

	private void endRow() {
		rows++;
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = rows;
		constraints.gridwidth = 2;
		constraints.weighty = 1.0;
		// The filler moves below the new last row each time and takes all the spare height with
		// weighty 1. Removing it does nothing when it was not added yet.
		remove(filler);
		super.addImpl(filler, constraints, -1);
	}

	@Override
	protected void addImpl(Component component, Object constraints, int index) {
		// Any add without constraints becomes a full-width row. addCell and endRow call
		// super.addImpl directly, so they never come back here.
		if (constraints == null) {
			addRow(component);
		} else {
			super.addImpl(component, constraints, index);
		}
	}
}

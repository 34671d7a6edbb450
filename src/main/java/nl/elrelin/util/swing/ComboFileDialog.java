package nl.elrelin.util.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A dialog that asks where to save a file, optionally showing only the files of one type.
 */
public final class ComboFileDialog {

	private JFileChooser chooser;

	public ComboFileDialog() {
		chooser = new JFileChooser();
	}

	public void setTitle(String title) {
		chooser.setDialogTitle(title);
	}

	/**
	 * Opens the dialog in the folder; an empty or missing folder leaves the user's default.
	 */
	public void setStartDirectory(String directory) {
		// isDirectory is false for a missing path or a plain file, which leaves the chooser at its
		// default.
		if (directory != null && new File(directory).isDirectory()) {
			chooser.setCurrentDirectory(new File(directory));
		}
	}

	public void setFilter(String description, String extension) {
		chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
	}

	/**
	 * Shows the dialog and returns the chosen file, with the extension added when the user left
	 * it out. Returns null when the dialog was cancelled.
	 */
	public File showSaveDialog(Component parent, String extension) {
		// Cancel, closing the dialog and an error all return null.
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File file = chooser.getSelectedFile();
		// Compared case-insensitively, so "Report.CSV" keeps its name while "report" becomes
		// "report.csv".
		if (!file.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
			// For a bare name the parent is null, and the new file is then relative.
			file = new File(file.getParentFile(), file.getName() + "." + extension);
		}
		return file;
	}
}

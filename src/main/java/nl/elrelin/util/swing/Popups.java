package nl.elrelin.util.swing;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Modal dialogs: messages, questions with buttons of one's own, confirmations and text input. Each
 * call waits until the user has closed the dialog.
 */
public final class Popups {

	/**
	 * Longer lines of text are wrapped.
	 */
	private static final int MAX_LINE_LENGTH = 70;

	private Popups() {
	}

	public static void message(Component parent, String message) {
		show(parent, "", message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
	}

	public static void message(Component parent, String title, JComponent content) {
		show(parent, title, content, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
	}

	/**
	 * Shows the content, a component or a text, with the buttons. Returns the index of the chosen
	 * button, or -1 when the dialog was closed without one.
	 */
	public static int message(Component parent, String title, Object content, List<String> buttons) {
		Object chosen = show(parent, title, content, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION, buttons.toArray());
		// The pane's value is the text of the chosen button, or something outside the list when
		// the dialog was closed, which gives -1. With duplicate texts, the first index wins.
		return buttons.indexOf(chosen);
	}

	/**
	 * Shows the content with OK and Cancel buttons, and returns whether OK was chosen.
	 */
	public static boolean confirmMessage(Component parent, String title, JComponent content) {
		Object chosen = show(parent, title, content, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null);
		// Standard buttons give an Integer value. Closing the dialog gives something else, which
		// counts as not OK.
		return Integer.valueOf(JOptionPane.OK_OPTION).equals(chosen);
	}

	/**
	 * Asks for a line of text. Returns null when the dialog was cancelled.
	 */
	public static String inputMessage(Component parent, String title, String message, String initialValue) {
		return (String) JOptionPane.showInputDialog(parent, message, title,
				JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
	}

	private static Object show(Component parent, String title, Object content, int messageType,
			int optionType, Object[] options) {
		JOptionPane pane = new JOptionPane(content, messageType, optionType, null, options,
				options == null ? null : options[0]) {
			@Override
			public int getMaxCharactersPerLineCount() {
				// JOptionPane wraps text lines longer than this many characters.
				return MAX_LINE_LENGTH;
			}
		};
		JDialog dialog = pane.createDialog(parent, title);
		// Only component content can be resized. Text keeps its packed size.
		dialog.setResizable(content instanceof JComponent);
		dialog.setVisible(true);
		// A modal dialog returns from setVisible only once closed. Disposing then releases the
		// window.
		dialog.dispose();
		return pane.getValue();
	}
}

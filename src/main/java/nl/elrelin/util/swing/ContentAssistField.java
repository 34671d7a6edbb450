package nl.elrelin.util.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * A text field that, while the user types, offers the suggestions that contain the typed text.
 * Picking one puts it into the field. Suggestions are shown once the user has typed the minimal
 * match, in characters.
 */
@SuppressWarnings("serial")
public class ContentAssistField extends JTextField {

	private boolean contentAssistEnabled;
	private List<?> suggestions;
	private int minimalMatch;
	private JPopupMenu popup;

	public ContentAssistField() {
		contentAssistEnabled = true;
		suggestions = new ArrayList<Object>();
		minimalMatch = 1;
		popup = new JPopupMenu();
		popup.setFocusable(false);

		// Only typing shows suggestions; text set by the program does not.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					popup.setVisible(false);
				} else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					showSuggestions();
				}
			}
		});
		addActionListener(e -> popup.setVisible(false));
	}

	public void setContentAssistEnabled(boolean enabled) {
		this.contentAssistEnabled = enabled;
	}

	/**
	 * Sets the suggestions, which are shown by their text.
	 */
	public void setContentAssistSuggestions(List<?> suggestions) {
		this.suggestions = new ArrayList<Object>(suggestions);
	}

	public void setMinimalMatch(int minimalMatch) {
		this.minimalMatch = minimalMatch;
	}

	private void showSuggestions() {
		// Hide and empty the popup before any check, so a disabled assist, too little text or no
		// match never leaves old suggestions on screen.
		popup.setVisible(false);
		popup.removeAll();

		// Matching ignores case and the spaces around the typed text.
		String typed = getText().trim().toLowerCase();
		if (!contentAssistEnabled || typed.length() < minimalMatch) {
			return;
		}

		for (Object suggestion : suggestions) {
			final String text = suggestion.toString();
			// A suggestion equal to the typed text is left out, because picking it would change
			// nothing.
			if (text.toLowerCase().contains(typed) && !text.equalsIgnoreCase(typed)) {
				JMenuItem item = new JMenuItem(text);
				item.addActionListener(e -> {
					setText(text);
					requestFocusInWindow();
				});
				popup.add(item);
			}
		}

		if (popup.getComponentCount() > 0) {
			popup.show(this, 0, getHeight());
			// Focus goes back to the field so the user can keep typing while the popup is open.
			requestFocusInWindow();
		}
	}
}

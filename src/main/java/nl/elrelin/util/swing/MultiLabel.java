package nl.elrelin.util.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A label whose text is wrapped over several lines. Its preferred size fits the text wrapped to
 * the given width; once laid out, the text is wrapped to the width it was given.
 */
@SuppressWarnings("serial")
public class MultiLabel extends JComponent {

	private String text;
	private int textWidth;
	private int padding;

	public MultiLabel(String text, int width) {
		this(text, width, 0, UIManager.getFont("Label.font"));
	}

	/**
	 * Creates a label with the given padding, in pixels, around its text.
	 */
	public MultiLabel(String text, int width, int padding, Font font) {
		this.text = text;
		// The text wraps to the width minus the padding on both sides. A width of 300 with padding
		// 10 wraps to 280 pixels.
		this.textWidth = width - 2 * padding;
		this.padding = padding;
		setFont(font);
		setForeground(UIManager.getColor("Label.foreground"));
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		FontMetrics metrics = getFontMetrics(getFont());
		List<String> lines = Utils2D.wrapLines(metrics, text, textWidth);
		// Height is lines times line height plus the padding. Three lines of 16 pixels with
		// padding 10 give 68.
		return new Dimension(textWidth + 2 * padding, lines.size() * metrics.getHeight() + 2 * padding);
	}


	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = Utils2D.createGraphics(g, true, false);
		if (isOpaque()) {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		g2.setFont(getFont());
		g2.setColor(getForeground());
		// The first baseline is one ascent below the top padding. Wrapping uses the real width, so
		// the line count can differ from the preferred size.
		Utils2D.drawMultiLineString(g2, text, padding, padding + g2.getFontMetrics().getAscent(),
				getWidth() - 2 * padding);
	}
}

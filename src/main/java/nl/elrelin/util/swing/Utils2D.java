package nl.elrelin.util.swing;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Helpers for 2D drawing: colours, rendering hints, images and text.
 */
public final class Utils2D {

	private Utils2D() {
	}

	/**
	 * Parses a colour written as "#RRGGBB", in upper or lower case.
	 */
	public static Color fromHexColor(String hex) {
		// Color.decode also accepts "0x" and plain decimal numbers.
		return Color.decode(hex);
	}

	public static String toHexColor(Color color) {
		// Always lower case with six digits; alpha is dropped. Color(255, 128, 0) gives "#ff8000".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Returns the graphics as a Graphics2D, with antialiasing and with high quality rendering if
	 * asked for.
	 */
	public static Graphics2D createGraphics(Graphics g, boolean antialias, boolean highQuality) {
		// The same object comes back. The hints stay set on it for the rest of its painting.
		Graphics2D g2 = (Graphics2D) g;
		if (antialias) {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
		if (highQuality) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		}
		return g2;
	}

	public static Graphics2D createGraphics(BufferedImage image, boolean antialias, boolean highQuality) {
		return createGraphics(image.createGraphics(), antialias, highQuality);
	}

	/**
	 * Creates an image of at least 1 by 1 pixels, with an alpha channel if it is translucent.
	 */
	public static BufferedImage createImage(int width, int height, boolean translucent) {
		// Sizes of zero or less become 1, since BufferedImage rejects them.
		return new BufferedImage(Math.max(1, width), Math.max(1, height),
				translucent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Returns a filter that blurs an image with a Gaussian kernel of the given radius. Filtering
	 * into a null destination returns a new image.
	 */
	public static BufferedImageOp createGaussianBlurFilter(int radius) {
		int size = 2 * radius + 1;
		// Sigma is half the radius and at least 0.5. Radius 4 gives sigma 2 and a 9 by 9 kernel.
		// Radius 0 gives one weight of 1, which leaves the image unchanged.
		float sigma = Math.max(radius / 2f, 0.5f);
		float[] weights = new float[size * size];
		float total = 0f;

		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int dx = x - radius;
				int dy = y - radius;
				weights[y * size + x] = (float) Math.exp(-(dx * dx + dy * dy) / (2 * sigma * sigma));
				total += weights[y * size + x];
			}
		}
		for (int i = 0; i < weights.length; i++) {
			// Scaling the weights to sum to 1 keeps the image's brightness.
			weights[i] /= total;
		}

		// EDGE_NO_OP leaves a border as wide as the radius unblurred.
		return new ConvolveOp(new Kernel(size, size, weights), ConvolveOp.EDGE_NO_OP, null);
	}

	/**
	 * Draws the text centred on x, with its baseline at y.
	 */
	public static void drawStringCentered(Graphics2D g2, String text, int x, int y) {
		// Integer division puts an odd width half a pixel to the left.
		g2.drawString(text, x - g2.getFontMetrics().stringWidth(text) / 2, y);
	}

	/**
	 * Draws the text so that it ends at x, with its baseline at y.
	 */
	public static void drawStringRight(Graphics2D g2, String text, int x, int y) {
		g2.drawString(text, x - g2.getFontMetrics().stringWidth(text), y);
	}

	/**
	 * Draws the text wrapped to the width, with the first baseline at y.
	 */
	public static void drawMultiLineString(Graphics2D g2, String text, int x, int y, int maxWidth) {
		FontMetrics metrics = g2.getFontMetrics();
		for (String line : wrapLines(metrics, text, maxWidth)) {
			g2.drawString(line, x, y);
			// Each baseline moves down one full line height.
			y += metrics.getHeight();
		}
	}

	/**
	 * Splits the text into lines no wider than the width, breaking between words and at line
	 * breaks. A single word wider than the width gets a line of its own.
	 */
	static List<String> wrapLines(FontMetrics metrics, String text, int maxWidth) {
		List<String> lines = new ArrayList<String>();
		// Limit -1 keeps empty trailing paragraphs, so a final newline gives a blank last line.
		// Empty text gives one empty line.
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			// Runs of spaces give empty words, which stay as extra spaces in the line.
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				// The first word of a line is never moved on, so a word wider than the width stays
				// alone.
				if (line.length() > 0 && metrics.stringWidth(candidate) > maxWidth) {
					lines.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		return lines;
	}

	public static void savePNG(BufferedImage image, OutputStream output) throws IOException {
		ImageIO.write(image, "png", output);
	}
}

package nl.elrelin.util.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * Draws the frames of a spinning loading indicator: an open circle that turns a little further
 * with each frame.
 */
public final class CircularLoader {

	private static final int FRAMES = 12;
	private static final int ARC_ANGLE = 270;

	private CircularLoader() {
	}

	/**
	 * Returns the frames, each a square image of the given size.
	 */
	public static Image[] createAnimation(int size, Color color, Stroke stroke) {
		Image[] frames = new Image[FRAMES];
		// A tenth of the size on each side keeps the stroke inside the image: 40 px gives a 32 px
		// circle.
		int margin = size / 10;

		for (int i = 0; i < FRAMES; i++) {
			BufferedImage frame = Utils2D.createImage(size, size, true);
			Graphics2D g2 = Utils2D.createGraphics(frame, true, true);
			g2.setColor(color);
			g2.setStroke(stroke);
			// Each frame starts 30 degrees further clockwise, as negative angles turn clockwise in
			// Java2D; 12 frames make a full turn.
			g2.drawArc(margin, margin, size - 2 * margin, size - 2 * margin,
					-i * 360 / FRAMES, ARC_ANGLE);
			g2.dispose();
			frames[i] = frame;
		}

		return frames;
	}
}

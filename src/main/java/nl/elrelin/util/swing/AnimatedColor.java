package nl.elrelin.util.swing;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import nl.elrelin.util.animation.Animatable;
import nl.elrelin.util.animation.Interpolation;
import nl.elrelin.util.animation.Timeline;

/**
 * A colour that changes over time, from key frame to key frame. Wherever it is used, it shows
 * the colour at its current time.
 */
@SuppressWarnings("serial")
public class AnimatedColor extends Color implements Animatable {

	/**
	 * The timeline's value is a position in the list of colours: 1.5 lies halfway between the
	 * second and the third colour.
	 */
	private Timeline timeline;
	private List<Color> colors;

	/**
	 * Creates a colour that starts at the given colour; more colours follow through
	 * {@link #addKeyFrame(float, Color)}.
	 */
	public AnimatedColor(Color start, Interpolation interpolation) {
		// Color's getRed, getGreen, getBlue and getAlpha read getRGB, so they follow the animation
		// too.
		super(start.getRed(), start.getGreen(), start.getBlue(), start.getAlpha());
		timeline = new Timeline(interpolation);
		colors = new ArrayList<Color>();
		addKeyFrame(0f, start);
	}

	/**
	 * Creates a colour that fades from one colour to another in the given milliseconds.
	 */
	public AnimatedColor(Color from, Color to, int durationMs) {
		this(from, Interpolation.LINEAR);
		// Milliseconds become the timeline's seconds: 500 gives 0.5.
		addKeyFrame(durationMs / 1000f, to);
	}

	public void addKeyFrame(float time, Color color) {
		colors.add(color);
		// A frame's timeline value is its colour's index, so the start colour is 0 and the next
		// one added 1.
		timeline.addKeyFrame(time, colors.size() - 1);
	}

	@Override
	public int getRGB() {
		float position = timeline.getValue();
		// The index is clamped to the list, so past the last colour both ends of the mix are that
		// colour.
		int index = Math.min((int) position, colors.size() - 1);
		Color from = colors.get(index);
		Color to = colors.get(Math.min(index + 1, colors.size() - 1));
		// Example: position 1.25 mixes colours 1 and 2 a quarter of the way.
		float fraction = position - index;

		// Packs the channels as 0xAARRGGBB, the layout Color uses.
		return (mix(from.getAlpha(), to.getAlpha(), fraction) << 24) |
				(mix(from.getRed(), to.getRed(), fraction) << 16) |
				(mix(from.getGreen(), to.getGreen(), fraction) << 8) |
				mix(from.getBlue(), to.getBlue(), fraction);
	}

	private static int mix(int from, int to, float fraction) {
		// Rounds to the nearest channel value; the mask keeps it within one byte.
		return Math.round(from + (to - from) * fraction) & 0xFF;
	}

	@Override
	public void onFrame(float deltaTime) {
		timeline.movePlayhead(deltaTime);
	}

	/**
	 * Goes back to the first colour.
	 */
	public void reset() {
		timeline.reset();
	}

	/**
	 * Goes to the last colour.
	 */
	public void end() {
		timeline.end();
	}
}

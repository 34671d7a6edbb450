package nl.elrelin.util.animation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A value that changes over time, from key frame to key frame. The playhead starts at 0 seconds
 * and is moved forward by {@link #movePlayhead(float)}; the value between two key frames is
 * interpolated. A looping timeline starts over when it passes its last key frame and is never
 * completed.
 */
public final class Timeline {

	private Interpolation interpolation;
	private boolean loop;
	private List<KeyFrame> keyFrames;
	private float playhead;

	public Timeline(Interpolation interpolation) {
		this(interpolation, false);
	}

	public Timeline(Interpolation interpolation, boolean loop) {
		this.interpolation = interpolation;
		this.loop = loop;
		this.keyFrames = new ArrayList<KeyFrame>();
		this.playhead = 0f;
	}

	public Timeline addKeyFrame(KeyFrame keyFrame) {
		keyFrames.add(keyFrame);
		// getValue and getDuration rely on time order; List.sort is stable, so frames with equal
		// times stay in the order they were added.
		keyFrames.sort(Comparator.comparingDouble(KeyFrame::getTime));
		return this;
	}

	public Timeline addKeyFrame(float time, float value) {
		return addKeyFrame(new KeyFrame(time, value));
	}

	/**
	 * Returns the value at the playhead: the first key frame's value before it, the last one's
	 * after it, and an interpolated value in between.
	 */
	public float getValue() {
		if (keyFrames.isEmpty()) {
			// Without key frames the value is 0.
			return 0f;
		}

		KeyFrame previous = keyFrames.get(0);
		if (playhead <= previous.getTime()) {
			return previous.getValue();
		}
		for (KeyFrame next : keyFrames) {
			if (playhead < next.getTime()) {
				// previous is earlier than the playhead and next is later, so the divisor is never
				// 0. Example: frames 0 s = 10 and 2 s = 30 with LINEAR at 0.5 s give fraction 0.25
				// and value 15.
				float fraction = (playhead - previous.getTime()) / (next.getTime() - previous.getTime());
				return previous.getValue() +
						interpolation.interpolate(fraction) * (next.getValue() - previous.getValue());
			}
			previous = next;
		}
		return previous.getValue();
	}

	public void movePlayhead(float deltaTime) {
		playhead += deltaTime;
		if (loop && getDuration() > 0f) {
			// Wraps past the end: with a duration of 2 s, a playhead of 2.5 becomes 0.5 and one of
			// exactly 2 becomes 0.
			playhead %= getDuration();
		}
	}

	/**
	 * Returns whether the playhead has reached the last key frame.
	 */
	public boolean isCompleted() {
		// Without key frames the duration is 0, so a non-looping timeline counts as completed at
		// once.
		return !loop && playhead >= getDuration();
	}

	/**
	 * Moves the playhead back to the start.
	 */
	public void reset() {
		playhead = 0f;
	}

	/**
	 * Moves the playhead to the last key frame.
	 */
	public void end() {
		playhead = getDuration();
	}

	private float getDuration() {
		// The duration is the time of the last key frame, counted from 0 rather than from the
		// first frame.
		return keyFrames.isEmpty() ? 0f : keyFrames.get(keyFrames.size() - 1).getTime();
	}
}

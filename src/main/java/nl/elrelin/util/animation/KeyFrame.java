package nl.elrelin.util.animation;

/**
 * A value that a {@link Timeline} passes through at a given time, in seconds.
 */
public final class KeyFrame {

	private final float time;
	private final float value;

	/**
	 * Several frames may share a time; the timeline keeps them sorted by time.
	 */
	public KeyFrame(float time, float value) {
		this.time = time;
		this.value = value;
	}

	public float getTime() {
		return time;
	}

	public float getValue() {
		return value;
	}
}

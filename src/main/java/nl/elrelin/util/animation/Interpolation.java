package nl.elrelin.util.animation;

/**
 * How a value moves from one key frame to the next.
 */
public enum Interpolation {

	/**
	 * At a constant speed.
	 */
	LINEAR {
		@Override
		public float interpolate(float fraction) {
			return fraction;
		}
	},

	/**
	 * Starting slowly, speeding up, and slowing down again towards the next key frame.
	 */
	EASE {
		@Override
		public float interpolate(float fraction) {
			// Smoothstep: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with zero speed at both ends;
			// 0.25 gives 0.15625.
			return fraction * fraction * (3f - 2f * fraction);
		}
	};

	/**
	 * Maps the fraction of time passed between two key frames (0 to 1) to the fraction of the
	 * distance covered between their values.
	 */
	public abstract float interpolate(float fraction);
}

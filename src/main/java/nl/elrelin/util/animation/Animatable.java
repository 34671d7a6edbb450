package nl.elrelin.util.animation;

/**
 * Something that changes over time, moved forward frame by frame.
 */
public interface Animatable {

	/**
	 * Called for each frame, with the seconds that passed since the previous frame.
	 */
	public void onFrame(float deltaTime);
}

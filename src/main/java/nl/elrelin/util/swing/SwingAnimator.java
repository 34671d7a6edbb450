package nl.elrelin.util.swing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

import nl.elrelin.util.animation.Animatable;

/**
 * Moves animations forward at a fixed frame rate. Frames are delivered on the Swing event thread,
 * with the seconds passed since the previous frame.
 */
public final class SwingAnimator {

	private List<Animatable> animations;
	private Timer timer;
	private long lastFrame;

	private static final int DEFAULT_FRAMERATE = 30;

	public SwingAnimator() {
		this(DEFAULT_FRAMERATE);
	}

	public SwingAnimator(int framerate) {
		// A copy-on-write list lets animations be added from any thread, even during a frame,
		// without disturbing the loop.
		animations = new CopyOnWriteArrayList<Animatable>();
		// The delay is whole milliseconds: 30 frames per second gives 33 ms. A frame rate of 0
		// throws.
		timer = new Timer(1000 / framerate, e -> nextFrame());
	}

	public void animate(Animatable animation) {
		animations.add(animation);
	}

	public void start() {
		// Starting resets the clock, so the first frame measures from now.
		lastFrame = System.nanoTime();
		timer.start();
	}

	private void nextFrame() {
		long now = System.nanoTime();
		// The delta comes from measured time, not the timer delay, so a late frame moves
		// animations further. 50 ms gives 0.05.
		float deltaTime = (now - lastFrame) / 1000000000f;
		lastFrame = now;

		for (Animatable animation : animations) {
			animation.onFrame(deltaTime);
		}
	}
}

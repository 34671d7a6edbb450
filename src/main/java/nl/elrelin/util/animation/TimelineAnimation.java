package nl.elrelin.util.animation;

/**
 * An animation driven by one {@link Timeline}, which each frame moves forward.
 */
public abstract class TimelineAnimation implements Animatable {

	protected Timeline timeline;

	public TimelineAnimation(Timeline timeline) {
		this.timeline = timeline;
	}

	public Timeline getTimeline() {
		return timeline;
	}

	@Override
	public void onFrame(float deltaTime) {
		// Only moves the playhead; subclasses read the timeline's value to draw.
		timeline.movePlayhead(deltaTime);
	}
}

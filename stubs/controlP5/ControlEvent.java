/* Stand-in for ControlP5's ControlEvent: which control sent it. */
package controlP5;

public class ControlEvent {

	final Controller source;

	ControlEvent(Controller source) {
		this.source = source;
	}

	public boolean isGroup() {
		return source instanceof ControlGroup;
	}

	public String name() {
		return source.name;
	}

	public ControlGroup group() {
		return (ControlGroup) source;
	}
}

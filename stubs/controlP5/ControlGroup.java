/*
 * Stand-in for ControlP5: what its ListBox and RadioButton share, a list of items of which a pick
 * becomes the group's value and is told to the sketch's controlEvent.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

public abstract class ControlGroup extends Controller {

	final List<String> items = new ArrayList<String>();
	final List<Float> values = new ArrayList<Float>();
	int selected = -1;

	ControlGroup(ControlP5 cp5, String name, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
	}

	public void addItem(String item, float value) {
		items.add(item);
		values.add(value);
	}

	public float value() {
		return value;
	}

	void select(int item) {
		selected = item;
		value = item < 0 ? -1 : values.get(item);
		cp5.call("controlEvent", new ControlEvent(this));
	}
}

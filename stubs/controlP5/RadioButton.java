/*
 * Stand-in for ControlP5's RadioButton: a column of items, one of them selected; a click or
 * activate(i) selects an item and tells the sketch.
 */
package controlP5;

import processing.core.PApplet;

public class RadioButton extends ControlGroup {

	static final int ROW = 14;
	boolean noneSelectedAllowed = true;

	RadioButton(ControlP5 cp5, String name, int x, int y) {
		super(cp5, name, x, y, 40, 0);
	}

	public void setNoneSelectedAllowed(boolean allowed) {
		noneSelectedAllowed = allowed;
	}

	public void activate(int item) {
		select(item);
	}

	boolean inside(int mx, int my) {
		return mx >= x && mx < x + w && my >= y && my < y + ROW * items.size();
	}

	void draw(PApplet app) {
		app.noStroke();
		for (int i = 0; i < items.size(); i++) {
			app.fill(i == selected ? cp5.colorActive : colorBackground);
			app.rect(x, y + ROW * i, 10, 10);
			app.fill(cp5.colorLabel);
			app.text(items.get(i), x + 13, y + ROW * i + 10);
		}
	}

	void press(int mx, int my, boolean hit) {
		if (hit) {
			int item = (my - y) / ROW;
			if (item != selected) {
				select(item);
			}
			else if (noneSelectedAllowed) {
				select(-1);
			}
		}
	}
}

/*
 * Stand-in for ControlP5's ListBox: a caption bar over rows of items; a click on a row picks it,
 * the mouse wheel scrolls rows that don't fit.
 */
package controlP5;

import processing.core.PApplet;

public class ListBox extends ControlGroup {

	static final int ROW = 15;
	final Label caption;
	int first;

	ListBox(ControlP5 cp5, String name, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
		caption = new Label(name);
	}

	public Label captionLabel() {
		return caption;
	}

	int rows() {
		return h / ROW - 1;
	}

	void draw(PApplet app) {
		app.noStroke();
		app.fill(cp5.colorActive);
		app.rect(x, y, w, ROW);
		app.fill(cp5.colorLabel);
		app.text(caption.toString(), x + 4, y + ROW - 3);
		for (int row = 0; row < rows() && first + row < items.size(); row++) {
			int top = y + ROW * (row + 1);
			boolean over = app.mouseX >= x && app.mouseX < x + w && app.mouseY >= top && app.mouseY < top + ROW;
			app.fill(first + row == selected ? cp5.colorActive : over ? cp5.colorForeground : colorBackground);
			app.rect(x, top + 1, w, ROW - 1);
			app.fill(cp5.colorLabel);
			app.text(items.get(first + row), x + 4, top + ROW - 3);
		}
	}

	void press(int mx, int my, boolean hit) {
		int item = first + (my - y) / ROW - 1;
		if (hit && my >= y + ROW && item < items.size()) {
			select(item);
		}
	}

	void wheel(int count) {
		first = Math.max(0, Math.min(first + count, items.size() - rows()));
	}
}

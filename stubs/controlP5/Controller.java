/*
 * Stand-in for ControlP5: what its controls share, a named box with its colours, shown or
 * hidden.
 */
package controlP5;

import processing.core.PApplet;

public abstract class Controller {

	final ControlP5 cp5;
	final String name;
	final int x, y, w, h;
	boolean visible = true;
	float value;
	int colorBackground, colorValue;

	Controller(ControlP5 cp5, String name, int x, int y, int w, int h) {
		this.cp5 = cp5;
		this.name = name;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		colorBackground = cp5.colorBackground;
		colorValue = cp5.colorLabel;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setColorBackground(int color) {
		colorBackground = color;
	}

	public void setColorValueLabel(int color) {
		colorValue = color;
	}

	boolean inside(int mx, int my) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	abstract void draw(PApplet app);

	void press(int mx, int my, boolean hit) {
	}

	void wheel(int count) {
	}

	void key(char key) {
	}
}

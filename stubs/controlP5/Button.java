/* Stand-in for ControlP5's Button: a click calls the sketch's method of its name with its value. */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller {

	Button(ControlP5 cp5, String name, float value, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
		this.value = value;
	}

	void draw(PApplet app) {
		app.noStroke();
		if (!inside(app.mouseX, app.mouseY)) {
			app.fill(colorBackground);
		}
		else {
			app.fill(app.mousePressed ? cp5.colorActive : cp5.colorForeground);
		}
		app.rect(x, y, w, h);
		app.fill(cp5.colorLabel);
		// The name is drawn exactly as given, while ControlP5 shows a button's caption in upper
		// case by default.
		app.text(name, x + 4, y + h / 2 + 5);
	}

	void press(int mx, int my, boolean hit) {
		if (hit) {
			cp5.call(name, value);
		}
	}
}

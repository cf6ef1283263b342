/*
 * Stand-in for ControlP5's Textfield: while it has focus it takes typed characters, Backspace
 * deletes, and Enter calls the sketch's method of its name with the text and empties the field.
 */
package controlP5;

import processing.core.PApplet;

public class Textfield extends Controller {

	String text = "";
	boolean keep, focus;

	Textfield(ControlP5 cp5, String name, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
	}

	public void keepFocus(boolean keep) {
		this.keep = keep;
		focus = keep;
	}

	void draw(PApplet app) {
		app.stroke(focus ? cp5.colorActive : colorBackground);
		app.fill(colorBackground);
		app.rect(x, y, w, h);
		app.fill(colorValue);
		app.text(text + (focus && app.frameCount / 15 % 2 == 0 ? "|" : ""), x + 4, y + h / 2 + 5);
		app.fill(cp5.colorLabel);
		// The caption is the name as given, while ControlP5 shows a text field's caption label in
		// upper case by default.
		app.text(name, x, y + h + 12);
	}

	void press(int mx, int my, boolean hit) {
		focus = hit || keep;
	}

	void key(char key) {
		if (!focus) {
			return;
		}
		if (key == '\n' || key == '\r') {
			String sent = text;
			text = "";
			cp5.call(name, sent);
		}
		else if (key == '\b') {
			text = text.substring(0, Math.max(0, text.length() - 1));
		}
		else if (key >= ' ' && key != 127 && key != PApplet.CODED) {
			text += key;
		}
	}
}

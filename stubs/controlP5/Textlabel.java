/* Stand-in for ControlP5's Textlabel: a line of text. */
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller {

	String text;

	Textlabel(ControlP5 cp5, String name, String text, int x, int y) {
		super(cp5, name, x, y, 0, 0);
		this.text = text;
	}

	public void setValue(String text) {
		this.text = text;
	}

	void draw(PApplet app) {
		app.fill(colorValue);
		app.text(text, x, y + app.textAscent());
	}
}

/*
 * Stand-in for ControlP5's Textarea: text wrapped inside its box, scrolled to a position between
 * its first lines (0) and its newest (1), with a scrollbar when asked for.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class Textarea extends Controller {

	String text;
	float scroll;
	boolean scrollbar;
	String wrapped;
	List<String> lines;

	Textarea(ControlP5 cp5, String name, String text, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String text() {
		return text;
	}

	public void scroll(float position) {
		scroll = position;
	}

	public void showScrollbar() {
		scrollbar = true;
	}

	public void setColor(int color) {
		colorValue = color;
	}

	List<String> wrap(PApplet app, String text) {
		List<String> wrappedLines = new ArrayList<String>();
		for (String paragraph : text.replace("\r", "").split("\n", -1)) {
			int start = 0;
			float width = 0;
			for (int i = 0; i < paragraph.length(); i++) {
				width += app.textWidth(paragraph.charAt(i));
				if (width > w - 12 && i > start) {
					wrappedLines.add(paragraph.substring(start, i));
					start = i;
					width = app.textWidth(paragraph.charAt(i));
				}
			}
			wrappedLines.add(paragraph.substring(start));
		}
		return wrappedLines;
	}

	void draw(PApplet app) {
		String shown = text;
		if (!shown.equals(wrapped)) {
			lines = wrap(app, shown);
			wrapped = shown;
		}
		int leading = (int) (app.textAscent() + app.textDescent()) + 2;
		int rows = (h - 4) / leading;
		int hidden = Math.max(0, lines.size() - rows);
		int first = Math.round(scroll * hidden);
		app.noStroke();
		app.fill(colorBackground);
		app.rect(x, y, w, h);
		app.fill(colorValue);
		for (int i = 0; i < rows && first + i < lines.size(); i++) {
			app.text(lines.get(first + i), x + 4, y + 2 + leading * i + app.textAscent());
		}
		if (scrollbar && hidden > 0) {
			float thumb = (float) h * rows / lines.size();
			app.fill(cp5.colorActive);
			app.rect(x + w - 5, y + (h - thumb) * first / hidden, 5, thumb);
		}
	}
}

/* Stand-in for ControlP5's ControlFont: it holds the font it is given. */
package controlP5;

import processing.core.PFont;

public class ControlFont {

	final PFont font;

	public ControlFont(PFont font) {
		this.font = font;
	}
}

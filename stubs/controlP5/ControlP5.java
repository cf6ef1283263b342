/*
 * Stand-in for the ControlP5 GUI library, which no registry here serves: a small working
 * replacement written from the sketch's calls. It keeps the controls, draws the visible ones after
 * the sketch's draw() and hands them the sketch's mouse and key events.
 */
package controlP5;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {

	final PApplet app;
	final List<Controller> controllers = new ArrayList<Controller>();
	int colorBackground, colorForeground, colorActive, colorLabel;

	public ControlP5(PApplet app) {
		this.app = app;
		app.registerMethod("draw", this);
		app.registerMethod("mouseEvent", this);
		app.registerMethod("keyEvent", this);
	}

	public void setColorBackground(int color) {
		colorBackground = color;
	}

	public void setColorForeground(int color) {
		colorForeground = color;
	}

	public void setColorActive(int color) {
		colorActive = color;
	}

	public void setColorLabel(int color) {
		colorLabel = color;
	}

	public Button addButton(String name, float value, int x, int y, int w, int h) {
		return add(new Button(this, name, value, x, y, w, h));
	}

	public Textlabel addTextlabel(String name, String text, int x, int y) {
		return add(new Textlabel(this, name, text, x, y));
	}

	public Textarea addTextarea(String name, String text, int x, int y, int w, int h) {
		return add(new Textarea(this, name, text, x, y, w, h));
	}

	public RadioButton addRadioButton(String name, int x, int y) {
		return add(new RadioButton(this, name, x, y));
	}

	public Textfield addTextfield(String name, int x, int y, int w, int h) {
		return add(new Textfield(this, name, x, y, w, h));
	}

	public ListBox addListBox(String name, int x, int y, int w, int h) {
		return add(new ListBox(this, name, x, y, w, h));
	}

	<T extends Controller> T add(T controller) {
		controllers.add(controller);
		return controller;
	}

	List<Controller> visible() {
		List<Controller> shown = new ArrayList<Controller>();
		for (Controller c : controllers) {
			if (c.visible) {
				shown.add(c);
			}
		}
		return shown;
	}

	public void draw() {
		app.pushStyle();
		// Every control draws at size 10 in whatever font the sketch has current, while ControlP5
		// draws its controls in its own built-in font unless a ControlFont is set.
		app.textSize(10);
		for (Controller c : visible()) {
			c.draw(app);
		}
		app.popStyle();
	}

	// A press or a wheel goes to the topmost visible control under the mouse; every other one
	// hears of the press too, so that a text field can lose its focus.
	public void mouseEvent(MouseEvent event) {
		List<Controller> shown = visible();
		Controller hit = null;
		for (Controller c : shown) {
			if (c.inside(event.getX(), event.getY())) {
				hit = c;
			}
		}
		if (event.getAction() == MouseEvent.PRESS) {
			for (Controller c : shown) {
				c.press(event.getX(), event.getY(), c == hit);
			}
		}
		else if (event.getAction() == MouseEvent.WHEEL && hit != null) {
			hit.wheel(event.getCount());
		}
	}

	public void keyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.TYPE) {
			for (Controller c : visible()) {
				c.key(event.getKey());
			}
		}
	}

	// Calls the sketch's public method of that name with one argument, an int where it takes an
	// int; what the method throws is printed and the window goes on.
	void call(String name, Object argument) {
		for (Method m : app.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				try {
					m.invoke(app, m.getParameterTypes()[0] == int.class ? (int) (float) (Float) argument : argument);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}
}

/* Stand-in for ControlP5's caption label: its text, shown upper-case unless told not to. */
package controlP5;

public class Label {

	String text;
	boolean upperCase = true;

	Label(String text) {
		this.text = text;
	}

	public void set(String text) {
		this.text = text;
	}

	public void toUpperCase(boolean upperCase) {
		this.upperCase = upperCase;
	}

	public String toString() {
		return upperCase ? text.toUpperCase() : text;
	}
}

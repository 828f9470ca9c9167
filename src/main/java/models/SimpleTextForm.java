/*
 * Holds two public text values; the constructors set neither, the first only, or both, and leave
 * the rest null.
 */
package models;

public class SimpleTextForm
{
	public String text;
    public String text2;

	public SimpleTextForm() {
	}
	
	public SimpleTextForm(String text) {
		this.text = text;
		this.text2 = null;
	}

	public SimpleTextForm(String text, String text2) {
		this.text = text;
		this.text2 = text2;
	}

}

package de.garvovio.ebics.schema.request;

import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Locale;

/**
 * The client product that sends a request, with its language and the institute that issued it.
 */
public class Product extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	@Xml(value = "Language", attribute = true)
	private String language;
	@Xml(value = "InstituteID", attribute = true)
	private String instituteID;

	protected Product() {
	}

	public Product(String name, Locale locale, String instituteID) {
		super(name);
		this.language = locale == null ? null : locale.getLanguage();
		this.instituteID = instituteID;
	}

	public String getLanguage() {
		return language;
	}

	public String getInstituteID() {
		return instituteID;
	}
}

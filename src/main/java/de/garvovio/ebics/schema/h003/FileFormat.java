package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.SimpleStringElement;

/**
 * The format of the order data of the order types FUL and FDL (e.g. pain.001.001.03.sct), with the
 * country it applies to.
 */
public class FileFormat extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	@Xml(value = "CountryCode", attribute = true)
	private String countryCode;

	protected FileFormat() {
	}

	public FileFormat(String value) {
		super(value);
	}

	/**
	 * The type the order is known by: the file format, or the order type where there is none.
	 */
	public String getFullOrderType(String orderType) {
		String value = getValue();
		return value == null || value.isEmpty() ? orderType : value;
	}
}

package de.garvovio.validation;

import java.util.regex.Pattern;

/**
 * The patterns the input of the forms, files and bank parameters is checked against. matches
 * tests the whole text.
 */
public enum RegularExpressions {

	/** Business identifier code (ISO 9362), 8 or 11 characters. */
	BIC("[A-Z]{6}[A-Z2-9][A-Z0-9]([A-Z0-9]{3})?"),
	/** EBICS 3.0 business transaction format as text: SERVICE[:SCOPE[:OPTION]]_message[:variant[:version[:format]]][/CONTAINER], e.g. SCT:GLB_pain.001. */
	BTF_SERVICE_PATTERN("[A-Z0-9]{3}(:[A-Za-z0-9]{0,10}){0,2}_[A-Za-z0-9][A-Za-z0-9._-]*(:[A-Za-z0-9]{0,4}){0,3}(/[A-Z0-9]{3})?"),
	/** Structured creditor reference (ISO 11649), without the check digit test. */
	CREDITOR_REFERENCE_ISO11649("RF[0-9]{2}[A-Za-z0-9]{1,21}"),
	DIGITS("[0-9]+"),
	/** Character set of German domestic payments entered in the GUI. */
	DTAUS_GUI("[A-Za-z0-9 .,&\\-/+*$%\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df]*"),
	/** Character set of German foreign payments (DTAZV) entered in the GUI. */
	DTAZV_GUI("[A-Za-z0-9 .,&\\-/+*$%\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df]*"),
	EBICS_V24_HOST_ID("[A-Za-z][A-Za-z0-9]{0,34}"),
	EBICS_V24_PARTNER_ID("[A-Za-z0-9,=]{1,35}"),
	EBICS_V24_USER_ID("[A-Za-z0-9,=]{1,35}"),
	/** File format names of the French EBICS variant, e.g. pain.001.001.03 or cfonb120. */
	FRENCH_FILE_TYPE("[A-Za-z][A-Za-z0-9]*(\\.[A-Za-z0-9]+){0,6}"),
	GERMAN_ACCOUNT_NUMBER("[0-9]{1,10}"),
	GERMAN_BANK_CODE("[0-9]{8}"),
	HEX_STRING("[0-9A-Fa-f]+"),
	/** Format of an IBAN, without the check digit test. */
	IBAN("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"),
	/** Text a spreadsheet would take for a formula. */
	INJECTION_CSV("[=+\\-@\\t\\r].*", Pattern.DOTALL),
	NUMBER_OR_DECIMALS("[+-]?[0-9]+([.,][0-9]+)*"),
	ORDER_TYPE("[A-Z0-9]{3}"),
	/** SEPA character set with the German extension, as entered in the GUI. */
	SEPA_GUI("[A-Za-z0-9/\\-?:().,'+ \u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df&*$%]*"),
	/** SEPA_GUI and the brackets and signs that mark placeholders. */
	SEPA_GUI_WITH_PLACEHOLDER("[A-Za-z0-9/\\-?:().,'+ \u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df&*$%{}\\[\\]<>#_]*"),
	/** Legal entity identifier (ISO 17442). */
	SEPA_LEI("[A-Z0-9]{18}[0-9]{2}"),
	/** SEPA restricted identification (e.g. mandate ids); the length is checked by the callers. */
	SEPA_RESTRICTED_IDENTIFICATION_1("[A-Za-z0-9+?/\\-:().,']+"),
	/** SWIFT character set (MT messages). */
	SWIFT("[A-Za-z0-9/\\-?:().,'+ \\r\\n]*");

	private final Pattern pattern;

	RegularExpressions(String regex) {
		this(regex, 0);
	}

	RegularExpressions(String regex, int flags) {
		this.pattern = Pattern.compile(regex, flags);
	}

	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * @return true if the whole text matches; false for null
	 */
	public boolean matches(String s) {
		return s != null && pattern.matcher(s).matches();
	}
}

package de.garvovio.util;

import java.util.Locale;

/**
 * An object that can describe itself in the language of a given locale.
 */
public interface LocalizableString {

	String toString(Locale locale);
}

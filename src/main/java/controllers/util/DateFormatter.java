/*
 * Converts between Date values and text for form binding. Parsing first tries the date-picker
 * locale when it differs from the given one, then the given locale's SHORT, MEDIUM, LONG and FULL
 * styles in turn. Printing always uses the date-picker format.
 */
package controllers.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import play.data.format.Formatters;

import views.Utils;

public final class DateFormatter extends Formatters.SimpleFormatter<Date> {

  @Override
  public Date parse(String string, Locale locale) throws ParseException {
    Locale userLocale = Utils.getLocaleForDatePicker(locale);
    // if specified Locale is not what we expect (like en-US) also try with user specified Locale
    if (!userLocale.equals(locale)) {
      try {
        // A failure in the picker locale is swallowed so that parsing falls back to the caller's
        // locale below.
        return parse(string, userLocale);
      } catch (ParseException ignore) {
      }
    }
    int[] formats = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
    ParseException pe = null;
    for (int format : formats) {

      try {
        DateFormat sdf = DateFormat.getDateInstance(format, locale);
        return sdf.parse(string.trim());
      } catch (ParseException e) {
        if (pe == null) {
          pe = e;
        }
      }
    }
    // Only the first exception is kept, so the SHORT style's failure is the one rethrown.
    throw pe;
  }

  @Override
  public String print(Date date, Locale locale) {
    return Utils.getJavaDatePickerFormat(locale).format(date);
  }
}

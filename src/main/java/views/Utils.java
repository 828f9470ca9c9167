package views;

import controllers.Setup;
import controllers.branding.Branding;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.CsvColumnSeparator;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Filter;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBookingFilter;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.EclipseFreeHelper;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.sepa.PreferenceConstants;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.Currency;
import de.garvovio.util.PaymentUtils;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import play.api.data.Field;
import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Scala;
import play.mvc.Call;
import play.mvc.Http;
import play.mvc.Security;
import play.twirl.api.Html;
import play.twirl.api.HtmlFormat;

import scala.Option;
import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.html.forms.defaultFormFieldConstructor;
import views.html.forms.modalFormFieldConstructor;
import views.html.helper.FieldConstructor;

/**
 * Helper class to provide utility methods to Twirl templates
 * 
 */
public final class Utils {

	/**
	 * Maximum number of characters of an IBAN, used for field lengths etc.
	 */
	public static final int IBAN_CHAR_LIMIT = 42;
	
	/**
	 * Maximum number of characters of an BIC, used for field lengths etc.
	 */
	public static final int BIC_CHAR_LIMIT = 11;
	
	
	
    /**
     * Only strictly negative amounts get the class. Zero and null render without it.
     */
    public static String amountColor(BigDecimal amount) {
        if (amount != null && amount.signum() == -1)
            return "negativeAmount";
        return "";
    }
    
    /**
     * Map of SimpleDateFormats for the date pickers. Contains an entry for each
     * locale for which might be rendered in a separate thread. That entry will
     * only be created when it is really needed for a locale, and only for the 
     * current thread. Otherwise, theoretically, each thread would have a map
     * with SimpleDateFormats for all available Locales.
     */
    private static final ThreadLocal<Map<Locale, SimpleDateFormat>> datePickerFormats = 
    		// Initial map is empty, only created when needed
    		ThreadLocal.<Map<Locale, SimpleDateFormat>>withInitial(HashMap::new);
    
    /**
     * Returns the date format used for input fields of Date Pickers. Translates
     * the format based on the Java runtime's Locale to a correct Java {@link DateFormat}.
     * 
     * @param locale The locale for which the format is needed
     * @return A Java {@link SimpleDateFormat} with the date format that is needed for Date Pickers.
     */
    public static SimpleDateFormat getJavaDatePickerFormat(Locale locale) {
    	// Date Pickers currently only support a few Locales, check for those first
    	locale = getLocaleForDatePicker(locale);
    	
    	// Look if we already have a date format for the current Java Locale
    	
    	Map<Locale, SimpleDateFormat> map = datePickerFormats.get();

    	// Each thread keeps its own map because SimpleDateFormat is not thread-safe. A returned
    	// instance must stay on the calling thread and must not be reconfigured, since later calls
    	// on that thread get the same object. Keys are the normalized locale including its
    	// country, so de_DE and de_AT get separate entries.
    	SimpleDateFormat dateFormat = map.get(locale);
    	// The locale's short pattern is widened to four-digit years and two-digit days and months,
    	// e.g. "M/d/yy" becomes "MM/dd/yyyy". The cast assumes DateFormat.getDateInstance returns
    	// a SimpleDateFormat for the locale.
    	if (dateFormat == null) {
    		// Didn't find a date pattern for the Locale, translate it
    		dateFormat = new SimpleDateFormat(
    				((SimpleDateFormat) DateFormat.getDateInstance(
    						DateFormat.SHORT, locale)).toPattern()
    						.replaceAll("y{1,4}", "yyyy")
    						.replaceAll("d{1,2}", "dd")
    						.replaceAll("M{1,2}", "MM"));
        	map.put(locale, dateFormat);
    	}
		return dateFormat;    	
    }
	
    /**
     * Returns the format pattern to use for Date Picker inputs based on the given locale.
     *
     * @param requestLocale The current Java {@link Locale}.
     * @return The lower case date pattern for the given locale (derived from the date format). 
     */
    public static String getBootstrapDatePickerFormat(Locale requestLocale) {
    	// Date Pickers currently only support a few Locales, check for those first
    	Locale locale = getLocaleForDatePicker(requestLocale);
    	// The client-side pattern is the Java one lowercased, e.g. "dd.MM.yyyy" becomes
    	// "dd.mm.yyyy". Normalizing the locale a second time inside getJavaDatePickerFormat
    	// changes nothing, since a supported locale passes through unchanged.
    	return getJavaDatePickerFormat(locale)
    			.toPattern()
    			.toLowerCase();
    }
	
	/**
	 * Returns a date string in the default Java format used by the Date Pickers.
	 * 
	 * @param requestLocale The locale to use to format the date.
	 * @param date The date to format
	 * @return A String with the date string in the default Java format used by the 
	 * Date Pickers, or null if the given date was null.
	 */
	public static String getDatePickerFormattedDate(Locale requestLocale, Date date) {
		if (date == null) {
			return null;
		}
		return getJavaDatePickerFormat(requestLocale).format(date);
	}
	
	/**
	 * Reverts {@link #getDatePickerFormattedDate(Locale, Date)} by parsing a date in the 
	 * default Java format used by the Date Pickers.
	 * 
	 * @param requestLocale The locale to use to parse the date.
	 * @param formattedDate A date String in the date format used by the Date Pickers
	 * @return A Java {@link Date} object for the given String, or null if a null String was given
	 * @throws ParseException If the String doesn't contain a valid date (in the given Locale's
	 * format). 
	 */
	public static Date getDateFromDatePickerFormattedDate(Locale requestLocale, String formattedDate) 
			throws ParseException {
		if (formattedDate == null) {
			return null;
		}
		// Parsing uses the same cached per-locale format as getDatePickerFormattedDate, so strings
		// produced there parse back to the same day.
		return getJavaDatePickerFormat(requestLocale).parse(formattedDate);
	}
	
	/**
	 * The Date Pickers currently only support some Locales. Check if the actual Locale is one of them, 
	 * and return English if not.
	 * 
	 * @param locale A Locale.
	 * @return The passed Java {@link Locale} if it is supported by the Date Pickers, otherwise
	 * {@link Locale#ENGLISH}. 
	 */
	public static Locale getLocaleForDatePicker(Locale locale) {
		// Date Pickers currently only support a few Locales
		if (locale != null 
				&& (Locale.GERMAN.getLanguage().equals(locale.getLanguage())
						|| Locale.ENGLISH.getLanguage().equals(locale.getLanguage())
						|| Locale.FRENCH.getLanguage().equals(locale.getLanguage())
						|| "es".equals(locale.getLanguage())
						|| "pt".equals(locale.getLanguage())
						|| "nl".equals(locale.getLanguage()))) {
			// Format date using the actual Java Locale's format
		} else {
			// Format date using English as fallback
			locale = Locale.ENGLISH;
		}
		// Null and unsupported languages both map to Locale.ENGLISH. A supported locale is
		// returned together with its country, so regional short formats still apply.
		return locale;
	}
    
    /**
     * Returns the page indices to show in a pagination bar. A value of -1 marks a gap
     * between non-adjacent pages.
     * 
     * @param pageCount The total number of pages
     * @param pageNumber The current page number (zero-based)
     * @return A list of page indices, with -1 for gaps
     */
    public static List<Integer> navigationPages(int pageCount, int pageNumber) {
    	// Worked examples: 5 pages give [0,1,2,3,4]. With 20 pages, page 2 gives [0..5,-1,19],
    	// page 10 gives [0,-1,8,9,10,11,12,-1,19] and page 17 gives [0,-1,14..19]. With 9 or more
    	// pages the list always has 8 or 9 entries.
    	List<Integer> list = new ArrayList<>();
    	// Below 9 pages every page fits, so no -1 gap is needed. A pageCount of zero or less
    	// yields an empty list.
    	if (pageCount < 9) {
    		for (int i = 0; i < pageCount; i++) {
				list.add(i);
			}
    	} else if (pageNumber >= 0 && pageNumber <= 3) {
    		for (int i = 0; i <= 5; i++) {
				list.add(i);
			}
    		list.add(-1);
    		list.add(pageCount - 1);
    	} else if (pageNumber >= (pageCount - 4)) {
    		list.add(0);
    		list.add(-1);
    		for (int i = (pageCount - 6); i < pageCount; i++) {
				list.add(i);
			}
    	} else {
    		list.add(0);
    		list.add(-1);
    		// The current page is shown with two neighbours on each side. pageNumber is at least 4
    		// and at most pageCount - 5 here, so the window never includes page 0 or the last
    		// page, and both gaps are real.
    		for (int i = (pageNumber - 2); i <= (pageNumber + 2); i++) {
				list.add(i);
			}
    		list.add(-1);
    		list.add(pageCount - 1);
    	}
    	
    	return list;
    }
    
    /**
     * Returns a link to the given call, adding the parameters needed for pagination.
     * 
     * @param call The URL to link to
     * @param pageNumber The target page number
     * @param pageSize The selected page size
     * @return A String with the given URL amended with paging parameters.
     */
    public static String getPagingLink(Call call, int pageNumber, int pageSize) {
    	StringBuilder result = new StringBuilder(call.toString());
    	
    	final String QUERY_PARAM_DIVIDER_S = "?";
		int argsStart = result.indexOf(QUERY_PARAM_DIVIDER_S);

		// Map for URL parameters
		Map<String, String> args = new HashMap<String, String>();
    	
        // The query is parsed only when something follows "?". The base URL is then cut at "?" so
        // that every parameter is written back exactly once.
        if (argsStart >= 0 && argsStart < result.length() - 1) {
    		// parse query string arguments
        	final String PARAM_DIVIDER_S = "&";
        	final char KEY_VALUE_PAIR_DIVIDER = '=';
    		String[] params = result.substring(argsStart + 1, result.length()).split(PARAM_DIVIDER_S);
   		
    		for (String pair : params) {
    			int equalsPos = pair.indexOf(KEY_VALUE_PAIR_DIVIDER);
    			// A pair without "=", or one starting with "=", is kept whole as the key with an
    			// empty value, so "flag" is written back as "flag=". A repeated key keeps only its
    			// last value, and values are copied verbatim without decoding.
    			if (equalsPos > 0) {
    				args.put(pair.substring(0, equalsPos), pair.substring(equalsPos + 1));
    			} else {
    				args.put(pair, "");
    			}
    		}
    		
    		// Only base URL without parameters required
        	result.setLength(argsStart);
        }
        
        // Add paging parameters
		pageSize = Math.max(1, Math.min(1000, pageSize));
		// pageSize is clamped to 1..1000 and pageNumber to 0 or more. For example, pageSize 0
		// becomes 1, 5000 becomes 1000, and pageNumber -3 becomes 0. Any pageNumber or pageSize
		// already in the call is overwritten.
		pageNumber = Math.max(0, pageNumber);
		args.put("pageNumber", String.valueOf(pageNumber));
		args.put("pageSize", String.valueOf(pageSize));

        // build the updated query string
        result.append(QUERY_PARAM_DIVIDER_S);
        boolean appendedArg = false;
		// Parameters are written in HashMap iteration order, so the order of the incoming query
		// string is not kept and nothing may depend on parameter order.
		for (String arg : args.keySet()) {
			if (appendedArg) {
				result.append('&');
			}
			result.append(arg).append('=').append(args.get(arg));
			appendedArg = true;
		}
		
    	return result.toString();
    }
    
    /**
     * Returns a link to the given call, keeping its existing parameters and adding or
     * replacing those needed for sorting.
     * 
     * @param call The URL to link to
     * @param sort The column to sort by
     * @param ascending Whether to sort in ascending order
     * @return A String with the given URL amended with sorting parameters.
     */
    public static String getSortingLink(Call call, int sort, boolean ascending) {
    	StringBuilder result = new StringBuilder(call.toString());
    	
    	final String QUERY_PARAM_DIVIDER_S = "?";
		int argsStart = result.indexOf(QUERY_PARAM_DIVIDER_S);

		// Map for URL parameters
		Map<String, String> args = new HashMap<String, String>();
    	
        if (argsStart >= 0 && argsStart < result.length() - 1) {
    		// Parse query string arguments
        	final String PARAM_DIVIDER_S = "&";
        	final char KEY_VALUE_PAIR_DIVIDER = '=';
    		String[] params = result.substring(argsStart + 1, result.length()).split(PARAM_DIVIDER_S);
   		
    		for (String pair : params) {
    			int equalsPos = pair.indexOf(KEY_VALUE_PAIR_DIVIDER);
    			if (equalsPos > 0) {
    				args.put(pair.substring(0, equalsPos), pair.substring(equalsPos + 1));
    			} else {
    				args.put(pair, "");
    			}
    		}
    		
    		// Only base URL without parameters required
        	result.setLength(argsStart);
        }
        
        // Add sorting parameters
		args.put("sort", String.valueOf(sort));
		// Any sort and ascending parameters already in the call are overwritten, and ascending is
		// written as "true" or "false".
		args.put("ascending", String.valueOf(ascending));

        // Build the updated query string
        result.append(QUERY_PARAM_DIVIDER_S);
        boolean appendedArg = false;
		// As with paging links, parameters come out in HashMap order and duplicates keep their
		// last value.
		for (String arg : args.keySet()) {
			if (appendedArg) {
				result.append('&');
			}
			result.append(arg).append('=').append(args.get(arg));
			appendedArg = true;
		}
		
    	return result.toString();
    }
    
    /**
     * Days are added through Calendar.DAY_OF_MONTH, which carries over into following months and
     * years.
     */
    public static Date addToDate(Date start, int days) {
    	return addToDate(start, Calendar.DAY_OF_MONTH, days);
    }
    
    /**
     * Renders a bank user's state into the HTML. It will not include the category,
     * but only the username. That information must be rendered in another column.
     * 
     * @param bu The bank user to render
     * @return A {@link Html} with the rendered bank user, or a placeholder icon if no user was given
     */
    public static Html getBankUserIconAndName(BankUser bu) {
    	if (bu != null) {
    		String id = bu.getDefaultUser();
    		if (id == null) {
    			// A missing default user renders as the icon followed by a non-breaking space and
    			// no name.
    			id = "";
    		}
    		// Created is checked before the ready and locked states, so a created user always gets
    		// the half icon.
    		if (BankUtils.isCreated(bu)) {
    			// User isn't fully set up
    			return new Html("<span class=\"fa fa-circle-half-stroke\"></span>&nbsp;" + HtmlFormat.escape(id).toString());
    		} else if (!BankUtils.isReady(bu) && !BankUtils.isLocked(bu)) {
    			// Neither ready nor locked
    			return new Html("<span class=\"fa fa-circle-dot\"></span>&nbsp;" + HtmlFormat.escape(id).toString());
    		} else {
    			// Ready or locked
    			return new Html("<span class=\"fa fa-circle\"></span>&nbsp;" + HtmlFormat.escape(id).toString());
    		}
    	} else {
    		return new Html("<span class=\"fa fa-minus\"></span>");
    	}
    }
    
    /**
     * Renders a text describing a bank user's state for a tooltip.
     * This will only contain a description of the state of the user, not of the category.
     * 
     * @param bu The bank user to render
     * @param message A {@link Messages} object to translate the message
     * @return The text describing the given bank user for a tooltip
     */
    public static String getBankUserTooltip(BankUser bu, Messages message) {
    	if (bu != null) {
    		// Deactivated takes precedence over the stored state. Every other state maps to a
    		// message key built from getState().
    		if (bu.isDeactivated()) {
    			return BankingApiMessages.getString(message.lang().locale(), "GeneralMessages.bank.state.deactivated");
    		} else {
    			return BankingApiMessages.getString(message.lang().locale(), "GeneralMessages.bank.state." + bu.getState());
    		}
    	} else {
    		return "";
    	}
    }
    
    /**
     * Returns a CSS class describing the state of a bank user. This will only renders the state 
     * of the user, not the category.
     * 
     * @param bu A bank user
     * @return An empty String if the user's state is not known, otherwise returns one or several
     * CSS classes prepended with a space.
     */
    public static String getBankUserStateCSS(BankUser bu) {
    	// Deactivated and locked are checked first, so they show as failed even when the user is
    	// also ready.
    	if (bu != null && (bu.isDeactivated() || BankUtils.isLocked(bu))) {
    		return " bl-table-cell-failed";
    	}
    	if (!BankUtils.isReady(bu) && !BankUtils.isCreated(bu)) {
    		return "";
    	} else {
    		return " bl-table-cell-success";
    	}
    }
    
    /**
     * Adds the given number of units of time to a date.
     * 
     * @param start The date to modify
     * @param field The field to modify, e.g. the days or months. Use one of the fields of 
     * {@link Calendar}.
     * @param amount The number of units of time to add to the date. Negative values can be 
     * passed to subtract time.
     * @return A new Date based on the old date but the given number of units of time after
     */
    public static Date addToDate(Date start, int field, int amount) {
    	Calendar c = Calendar.getInstance();
    	c.setTime(start);
    	// Calendar uses the default time zone and rolls over month ends. Jan 31 plus 1 day gives
    	// Feb 1, and across a daylight saving switch one day can last 23 or 25 hours. start must
    	// not be null.
    	c.add(field, amount);
    	return c.getTime();
    }

    /**
     * Returns a list of comparators that can be used with {@link Filter}s for Dates. 
     * 
     * @param includeEmpty If true, a comparator for an unspecified empty comparison 
     * will be added to the list with the ID -1
     * @param locale The locale to use for the text descriptions of the comparators
     * @return A Sequence of comparators
     */
    public static Seq<Tuple2<String, String>> getDateComparators(boolean includeEmpty, Locale locale) {
    	List<Tuple2<String, String>> comparators = new ArrayList<>();
		// "-1" lies outside the ordinal range, so the empty option never clashes with a real
		// comparator.
		if (includeEmpty) {
			comparators.add(Scala.Tuple("-1", ""));
		}
    	for (FilterComparator.Date comp : FilterComparator.Date.values()) {
    		// Option values are enum ordinals, so reordering or inserting FilterComparator.Date
    		// constants changes which comparator a submitted value selects.
    		comparators.add(Scala.Tuple(String.valueOf(comp.ordinal()), Filter.getDateComparatorText(comp, locale)));
    	}
    	return Scala.toSeq(comparators);
    }
    
    /**
     * Returns a list of comparators that can be used with {@link Filter}s for amounts / BigDecimals.
     * There is no unspecified empty comparator for numbers. 
     * 
     * @param locale The locale to use for the text descriptions of the comparators
     * @return A Sequence of comparators
     */
    public static Seq<Tuple2<String, String>> getAmountComparators(Locale locale) {
    	List<Tuple2<String, String>> comparators = new ArrayList<>();
    	for (FilterComparator.Amount comp : FilterComparator.Amount.values()) {
    		// Values are ordinals, so the order of the FilterComparator.Amount constants
    		// determines what a submitted value means.
    		comparators.add(new Tuple2<String, String>(String.valueOf(comp.ordinal()), Filter.getAmountComparatorText(comp, locale)));
    	}
    	return Scala.toSeq(comparators);
    }
    
    /**
     * Returns a list of comparators that can be used with {@link Filter}s for Strings. 
     * 
     * @param locale The locale to use for the text descriptions of the comparators
     * @return A List of comparators, never null
     */
    public static List<Tuple2<String, String>> getTextComparators(Locale locale) {
    	List<Tuple2<String, String>> comparators = new ArrayList<>();
    	for (FilterComparator.Text comp : FilterComparator.Text.values()) {
    		// Values are ordinals, as for dates and amounts. Unlike its siblings, this method
    		// returns a Java List rather than a Scala Seq.
    		comparators.add(new Tuple2<String, String>(String.valueOf(comp.ordinal()), Filter.getTextComparatorText(comp, locale)));
    	}
    	return comparators;
    }
    
    /**
     * Returns a list of options for {@link CmBookingFilter.BookingType}s.
     * 
     * @param locale The locale in which the description is desired
     * @return A (new) list of options for {@link CmBookingFilter.BookingType}s
     */
    public static Seq<Tuple2<String, String>> getBookingTypes(Locale locale) {
    	List<Tuple2<String, String>> bookingTypes = new ArrayList<>();
    	for (CmBookingFilter.BookingType bookingType : CmBookingFilter.BookingType.values()) {
    		// Values are ordinals, so the order of the BookingType constants must stay stable.
    		bookingTypes.add(new Tuple2<>(String.valueOf(bookingType.ordinal()), EclipseFreeHelper.getBookingTypeText(bookingType, locale)));
    	}
    	return Scala.toSeq(bookingTypes);
    }
    
    /**
     * Returns a list of options for {@link CmBookingFilter.BookingDirection}s
     * 
     * @param locale The locale in which the description is desired
     * @return A (new) list of options for {@link CmBookingFilter.BookingDirection}s
     */
    public static Seq<Tuple2<String, String>> getBookingDirections(Locale locale) {
    	List<Tuple2<String, String>> directions = new ArrayList<>();
    	for (CmBookingFilter.BookingDirection direction : CmBookingFilter.BookingDirection.values()) {
    		// Values are ordinals, so the order of the BookingDirection constants must stay
    		// stable.
    		directions.add(new Tuple2<>(String.valueOf(direction.ordinal()), EclipseFreeHelper.getBookingDirectionText(direction, locale)));
    	}
    	return Scala.toSeq(directions);
	}
    
    /**
     * Adds a message to the flash scope. Will append the message to an existing message
     * for that key in the flash scope, separated by a newline, or create a new one if none exists.
     * The flash scope can contain at most 10 lines per message. An ellipsis (...) will be
     * added if the chain of messages would grow larger.
     * 
     * @param flash The flash scope of the current request
     * @param key The key under which the message should be stored
     * @param value The actual message to put in the flash scope
     */
    public static void addToFlash(Map<String, String> flash, String key, String value) {
    	final int maxLinesInFlash = 10;
    	// The flash map is changed in place, so it must be mutable. Messages for one key are
    	// joined with "\n" and never replaced.
    	if (flash.containsKey(key)) {
    		String previousFlashMessages = flash.get(key);
    		String flashMessages;
    		// Counting newlines: a message with fewer than 9 newlines has fewer than 10 lines, so
    		// this branch keeps at most 10 messages. Once 10 are stored, the next call adds one
    		// "\n..." line, and every later call leaves the text unchanged because it already ends
    		// with "\n...".
    		if (previousFlashMessages.chars().filter(ch -> ch == '\n').count() < maxLinesInFlash - 1) {
    			flashMessages = previousFlashMessages + "\n" + value;
    		} else {
    			if (previousFlashMessages.endsWith("\n...")) {
    				flashMessages = previousFlashMessages;
    			} else {
    				flashMessages = previousFlashMessages + "\n...";
    			}
    		}
    		flash.put(key, flashMessages);
    	} else {
    		flash.put(key, value);
    	}
    }
    
    /**
     * Converts the given Form errors, e.g. from an {@link Form.Field}, to a 
     * Map that can be given to a flash scope.
     * 
     * @param formErrors The errors to render
     * @return A Map that can be given to a flash scope, never null. 
     */
    public static Map<String, String> convertFormErrorsToFlashMap(List<ValidationError> formErrors) {
    	Map<String, String> flashMap = new HashMap<>();
    	for (ValidationError formError : formErrors) {
    		// Every error goes under the single "error" key, so more than 10 errors are cut to 10
    		// lines plus "...".
    		addToFlash(flashMap, "error", formError.message());
    	}
    	return flashMap;
    }
    
    /**
     * Returns a human-readable representation of a byte amount, for example 3 kB or 34 MB.
     * 
     * @param messages The messages to use the translation from
     * @param size The number of bytes for a file
     * @return A human-readable representation of a byte amount, or null if <b>size</b> was null
     */
    public static String getFormattedDataSize(Messages messages, Long size) {
    	if (size != null) {
    		// According to ISO/IEC 80000:
    		// kB = Kilobyte (1 kB = 10^3 Byte)
    		// KiB = Kibibyte (1 KiB = 2^10 Byte = 1024 Byte)
    		// MB = Megabyte (1 MB = 10^6 Byte)
    		// MiB = Mebibyte (1 MiB = 2^20 Byte = 1048576 Byte)
    		//
    		// Units of 1024 Byte are used here, labelled as kB, MB and GB.
    		if (size > 1024) {
    			// Each step divides by 1024 and rounds to one decimal, and the next unit is
    			// computed from the already rounded value. For example, 5,000,000 bytes give
    			// 4882.8125 kB, rounded to 4882.8, which gives 4.768 MB, shown as 4.8.
    			double sizeInKb = Math.round(size / 1024d * 10d) / 10d;
    			// The thresholds are strict, so exactly 1024 bytes stay in the byte branch.
    			// 1,048,576 bytes give a sizeInKb of 1024.0, which is still shown in kB rather
    			// than as 1 MB.
    			if (sizeInKb > 1024) {
    				double sizeInMb = Math.round(sizeInKb / 1024d * 10d) / 10d;
    				if (sizeInMb > 1024) {
    					double sizeInGb = Math.round(sizeInMb / 1024d * 10d) / 10d;
    					return messages.at("general.filesizegb", NumberFormat.getNumberInstance(messages.lang().locale()).format(sizeInGb));
    				} else {
    					return messages.at("general.filesizemb", NumberFormat.getNumberInstance(messages.lang().locale()).format(sizeInMb));
    				}
    			} else {
    				return messages.at("general.filesizekb", NumberFormat.getNumberInstance(messages.lang().locale()).format(sizeInKb));
    			}
    		} else {
    			// Sizes of 1024 bytes and below, including zero and negative values, are shown as
    			// whole bytes.
    			return messages.at("general.filesize", NumberFormat.getIntegerInstance(messages.lang().locale()).format(size));
    		}
    	} else {
    		return null;
    	}
    }

    /**
     * Formats an amount as a String. See 
     * {@link #formatAmount(BigDecimal, String, Locale, boolean)}. Line breaks within the
     * formatted amount are prevented by default.
     * 
     * @param amount The amount to format
     * @param currencyCode The currency code in ISO standard, e.g. "EUR"
     * @param locale The locale to use for number format
     * @return The formatted amount, or null if <b>amount</b> was null.
     */
    public static String formatAmount(BigDecimal amount, String currencyCode, Locale locale) {
		return formatAmount(amount, currencyCode, locale, true);
    }
    
    /**
     * Formats an amount as a String based on a number of rules.
     * <ul>
     * 	<li> If <b>currencyCode</b> is specified, the currency is passed on to the formatting,
     *  otherwise the amount is formatted without a currency.</li>
     * 	<li> If <b>locale</b> is null, the system's default locale is used. The language "de"
     *  without a country is treated as {@link Locale#GERMANY}.</li>
     * </ul>
     * <p>
     * If <b>preventLineBreak</b> is true, all whitespace in the formatted String is replaced
     * with a non-breaking space (<b>U+00A0</b>) to prevent line breaks in amounts.
     *
     * 
     * @param amount The amount to format
     * @param currencyCode The currency code in ISO standard, e.g. "EUR"
     * @param locale The locale to use for number format
     * @param preventLineBreak If true, will replace whitespace in the formatted amount
     * with a non-breakable space, therefore avoiding line breaks in these numbers.
     * @return The formatted amount, or null if <b>amount</b> was null.
     */
    public static String formatAmount(BigDecimal amount, String currencyCode, Locale locale, boolean preventLineBreak) {
		if (amount == null) {
			return null;
		} else {
			Currency currency;
			// A null code formats the amount without any currency.
			if (currencyCode == null) {
				currency = null;
			} else {
				currency = Currency.getInstance(currencyCode);
			}
			if (locale == null) {
				// Use system's default format if no Locale is given
				locale = Locale.getDefault();
			}
			// Only a bare "de" is widened to Germany. Other languages without a country are passed
			// on unchanged.
			if ("de".equals(locale.getLanguage()) && (locale.getCountry() == null || locale.getCountry().isEmpty())) {
				// Fallback if "de" is used without region as Locale
				locale = Locale.GERMANY;		
			}
			
			String result = PaymentUtils.formatAmount(amount, currency, locale);
			if (preventLineBreak) {
				// "\\s" matches only ASCII whitespace, so non-breaking or narrow spaces the
				// formatter already emits are left as they are. An ordinary space, e.g. a grouping
				// space in "1 234,00", becomes U+00A0.
				result = result.replaceAll("\\s", "\u00a0");
			}
			return result;
		}
    }

    /**
     * Returns the boolean value of a {@link DatabasePreferenceStore} preference of the
     * authenticated user for the given application, accessed in the view layer where an actual HTTP 
     * request is available.
     * 
     * @param request The actual HTTP request handled by Play. The authenticated user's username is
     * taken from the request attributes.
     * @param applicationId The ID of the application for which to retrieve the preference.
     * @param preference The preference to read
     * @return Boolean preference value
     */
    public static boolean getPreferenceBoolean(Http.Request request, Preference.ApplicationId applicationId, 
    		DatabasePreferenceConstant preference) {
		// The username comes from the request attributes set on authenticated requests, so this
		// works only behind Security authentication.
		DatabasePreferenceStore servicePreferences = 
				new DatabasePreferenceStore(applicationId, 
						User.getUser(request.attrs().get(Security.USERNAME)));
		return servicePreferences.getBoolean(preference);
    }
    
			  				
    /**
     * Returns the boolean value of a {@link DatabasePreferenceStore} preference of the
     * authenticated user for the given application and tenant, accessed in the view layer where
     * an actual HTTP request is available.
     * 
     * @param request The actual HTTP request handled by Play. The authenticated user's username is
     * taken from the request attributes.
     * @param applicationId The ID of the application for which to retrieve the preference.
     * @param tenant The tenant of the preference
     * @param preference The preference to read
     * @return Boolean preference value
     */
    public static boolean getPreferenceBoolean(Http.Request request, Preference.ApplicationId applicationId, 
    		Tenant tenant, DatabasePreferenceConstant preference) {
		DatabasePreferenceStore servicePreferences = 
				new DatabasePreferenceStore(applicationId, 
						User.getUser(request.attrs().get(Security.USERNAME)),
						tenant);
		return servicePreferences.getBoolean(preference);
    }
    
    /**
     * Returns a sequence of all {@link CsvColumnSeparator}s for a select to be rendered.
     * 
     * @param locale The locale to use to render the description for the {@link CsvColumnSeparator}s
     * @return A sequence of Tuples suitable for building a Play Select.
     */
    public static Seq<Tuple2<String, String>> getCsvColumnSeparators(Locale locale) {
    	List<Tuple2<String, String>> result = new ArrayList<>();
    	for (CsvColumnSeparator sep : CsvColumnSeparator.values()) {
    		// Option values are constant names, so renaming a CsvColumnSeparator constant changes
    		// the submitted values.
    		result.add(Scala.Tuple(sep.name(), sep.getDescription(locale)));
    	}
    	
    	return Scala.toSeq(result);
    }
		  
    /**
     * Returns a sequence of all {@link Charset}s for a select to be rendered, sorted by name.
     * 
     * @param includeEmpty If true, an empty entry will be added to the list
     * @return A sequence of Tuples suitable for building a Play Select.
     */
    public static Seq<Tuple2<String, String>> getEncodings(boolean includeEmpty) {
    	List<Tuple2<String, String>> result = new ArrayList<>();
    	
		if (includeEmpty) {
			// The empty entry stays first because "" compares lower than any charset name.
			result.add(Scala.Tuple("", ""));
		}
		for (String charset : Charset.availableCharsets().keySet()) {
			result.add(Scala.Tuple(charset, charset));
		}
    	Collections.sort(result, new Comparator<Tuple2<String, String>>() {
			@Override
			public int compare(Tuple2<String, String> o1, Tuple2<String, String> o2) {
				// Null entries or labels sort last. None are added above, so this branch only
				// keeps the comparator total.
				if (o1 == null || o1._2 == null) {
					if (o2 == null || o2._2 == null) {
						return 0;
					} else {
						// o2 has object but o1 doesn't, place o2 first
						return 1;
					}
				} else {
					if (o2 == null || o2._2 == null) {
						// o1 has object and o2 doesn't, place o1 first
						return -1;
					} else {
						// String.compareTo is case-sensitive, so names starting with an uppercase
						// letter, such as "UTF-8", come before those starting with "x-".
						// Collections.sort is stable for equal labels.
						return o1._2.compareTo(o2._2);
					}
				}
			}
		});
		
    	return Scala.toSeq(result);
    }
    
    /**
     * Returns a symbol suitable to represent the given currency. This will return the
     * currency's symbol if Java knows the currency, or the currency's ISO code otherwise.
     * 
     * @param currencyCode An ISO 4217 currency code, or a currency that is unknown to Java.
     * @param locale The locale to use for printing the symbol
     * @return A String with a symbol representing the given currency (either its symbol or its ISO code)
     */
    public static String getCurrencySymbol(String currencyCode, Locale locale) {
    	// This overload converts the library's Currency type, not java.util.Currency, and maps it
    	// by code below.
    	return getCurrencySymbol(Currency.getInstance(currencyCode), locale);
    }
    
    /**
     * Returns a symbol suitable to represent the given currency. This will return the
     * currency's symbol if Java knows the currency, or the currency's ISO code otherwise.
     * 
     * @param currency The currency to get the symbol for
     * @param locale The locale to use for printing the symbol
     * @return A String with a symbol representing the given currency (either its symbol or its ISO code)
     */
    public static String getCurrencySymbol(Currency currency, Locale locale) {
		try {
			// java.util.Currency.getInstance throws IllegalArgumentException for codes it does not
			// know, and the catch turns that into the plain code. currency must not be null.
			java.util.Currency c = java.util.Currency.getInstance(currency.getCurrencyCode());
			if (c != null) {
				// The symbol depends on the locale. Where Java has no symbol for that locale,
				// getSymbol returns the ISO code.
				return c.getSymbol(locale);
			} else {
				return currency.getCurrencyCode();
			}
		} catch (IllegalArgumentException e) {
			// Java doesn't know this currency, only return ISO code
			return currency.getCurrencyCode();
		}
    }
    
    /**
     * Returns a human readable description of a payment's creator.  The name of the payment creator 
     * will be displayed if known, otherwise an "unknown creator" text will be rendered.
     * 
     * @param paymentCreator The payment's creator, or null if that info is not available
     * @param messages The messages to use the translation from
     * @return A human readable name of the user or a "unknown creator" placeholder text for payments 
     * that don't have a named creator.
     */
    public static String getPaymentCreatorName(User paymentCreator, Messages messages) {
    	// A null creator and an empty name both fall back to the "unknown creator" text.
    	if (paymentCreator != null && paymentCreator.getName() != null && !paymentCreator.getName().isEmpty()) {
    		return paymentCreator.getName();
    	} else {
    		return messages.at("payment.creator.unknown");
    	}
    }
    
    /**
     * Checks whether automatic system exports should be shown for a given user.
     * 
     * @param user The currently authenticated user.
     * @return True if the user is an admin or hasn't chosen to hide the automatic exports, false 
     * otherwise.
     */
    public static boolean showAutomaticExports(User user) {
    	// Admins always see automatic exports, and their preference is never read. user must not
    	// be null.
    	return user.isAdmin() || !(new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
    		.getBoolean(CmPreferenceConstants.HIDE_AUTOMATIC_EXPORTS));
    }
    
    /**
     * Returns the account number of an account.  First checks if the account has an IBAN, and if that is
     * the case return it (properly formatted using {@link IbanUtil#formatIBAN(String)}).
     * If not, return German account number, French account number or national account number,
     * in that order. Empty String if none of the values are set.
     * 
     * @param account An account
     * @return A String describing the account by listing the account number (IBAN preferably).
     */
    public static String getAccountNumber(Account account) {
		// The checks test for null only and the first non-null value wins, so an IBAN is preferred
		// even when a national number is also stored. account must not be null.
		if (account.getIban() != null) {
			// Account has an IBAN, return that
			return IbanUtil.formatIBAN(account.getIban());
		} else if (account.getGermanAccountNumber() != null) {
			// Account is German and has no IBAN
			return account.getGermanAccountNumber();
		} else if (account.getFrenchAccountNumber() != null) {
			// Account is French and has no IBAN
			return account.getFrenchAccountNumber();
		} else if (account.getNationalAccountNumber() != null) {
			// Account is from another country and has no IBAN
			return account.getNationalAccountNumber();
		} else {
			// We don't have an account number in the DB
			return "";
		}
    }
    
    /**
     * Returns the bank code of an account.  First checks if the account has a BIC, and if that is the case
     * return it.  If not, return German bank code, French bank code or national bank code, in that order.
     * Empty String if none of the values are set.
     * 
     * @param account An account
     * @return A String describing the account by listing the account's bank code (BIC preferably).
     */
    public static String getBankCode(Account account) {
		// As with account numbers, the first non-null code wins and a BIC is always preferred.
		if (account.getBic() != null) {
			// Account has a BIC, return that
			return account.getBic();
		} else if (account.getGermanBankCode() != null) {
			// Account is German and has no BIC
			return account.getGermanBankCode();
		} else if (account.getFrenchBankCode() != null) {
			// Account is French and has no BIC
			StringBuilder result = new StringBuilder(account.getFrenchBankCode());
			if (account.getFrenchBranchCode() != null) {
				// French codes join bank and branch code, e.g. "30004" and "01234" give
				// "30004/01234".
				result.append('/').append(account.getFrenchBranchCode());
			}
			return result.toString();
		} else if (account.getNationalBankCode() != null) {
			// Account is from another country and has no BIC
			return account.getNationalBankCode();
		} else {
			// We don't have an bank code in the DB
			return "";
		}
    }
    
    /**
     * Returns a human readable description of an account. Includes the bank code and account number,
     * e.g. {@code 12345678/1234567890}.
     * 
     * @param account A user account
     * @return A String identifying the account by listing bank code and account number.
     */
    public static String getAccountDescription(Account account) {
    	StringBuilder result = new StringBuilder(getBankCode(account));
    	// The slash is added only when a bank code exists, so an account that has only a number
    	// yields just the number. A French code with a branch yields two slashes, e.g.
    	// "30004/01234/0001234567".
    	if (!result.isEmpty()) {
    		result.append('/');
    	}
    	return result.append(getAccountNumber(account)).toString();
    }
    
    /**
     * Checks whether the current user should use SEPA mandates or not, based on the user's SEPA preference.
     * 
     * @param user The currently authenticated user
     * @return True if the user should use mandates, false otherwise
     */
    public static boolean useSepaMandates(User user) {
    	return new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user)
    			.getBoolean(PreferenceConstants.USE_MANDATE_ADMISTRATION);
    }
    
    /**
     * Returns a WebSocket URL based on the currently used host, or on {@link Setup#WEBSOCKET_URL}
     * if that is set. 
     * 
     * @param call The call for the WebSocket action
     * @param request The current HTTP request 
     * @return A URL string for the given websocket action.
     */
    public static String webSocketUrl(Call call, Http.Request request){
    	// A configured WEBSOCKET_URL overrides the request's host, with WEBSOCKET_URL_SECURE
    	// choosing the secure or plain scheme. An empty value counts as unset.
    	if (Setup.WEBSOCKET_URL != null && !Setup.WEBSOCKET_URL.isEmpty()) {
    		return call.webSocketURL(Setup.WEBSOCKET_URL_SECURE, Setup.WEBSOCKET_URL);
    	} else {
        	return call.webSocketURL(request);
    	}
    }
    
    /**
     * Returns the URL for the help page that reflects the user's locale (German or English).
     * 
     * @param path a path below the help root, may be null or empty
     * @param locale locale of the user
     * @param request The current HTTP request
	 * @return A {@link String} containing the full URL for the given path.
	 */
	public static String helpUrl(String path, Locale locale, Http.Request request) {
		// The base URL, which the "bl.help.url" system property can override, must end with "/"
		// because the language segment is appended directly. path is appended as given, so it
		// should not begin with "/". locale must not be null, and every language other than German
		// gets the English help.
		String generalUrl = System.getProperty("bl.help.url", "https://docs.example/web/help/");
	    if (locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
	    	generalUrl += "de/";
	    } else {
	    	generalUrl += "en/";
	    }
	    if (path == null || path.isEmpty()) {
	    	return generalUrl;
	    } else {
	    	return generalUrl + path;
	    }
	}
	
	/**
	 * <p>Helper function that returns a field's string value if present and null otherwise. This should be
	 * used to avoid having to deal with Optionals in Twirl.</p>
	 * 
	 * <p>Note that { Scala.Option()} will have to be used if a Play/Scala method taking an {@link Option} has to 
	 * be used.</p>
	 * 
	 * @param form The form containing the field
	 * @param fieldName The name of a field
	 * @return Null if the field or its value wasn't present, the field's value otherwise. 
	 */
	public static String fieldValue(Form<?> form, String fieldName) {
		Form.Field field = form.field(fieldName);
		if (field == null) {
			return null;
		}
		if (field.value().isPresent()) {
			return field.value().get();
		} else {
			return null;
		}
	}
	

	/**
	 * <p>Returns a form's value if present, and null otherwise. This should be used to avoid having to
	 * deal with Optionals in Twirl.</p>
	 * 
	 * <p>Note that { Scala.Option()} will have to be used if a Play/Scala method taking an {@link Option} has to 
	 * be used.</p>
	 * 
	 * @param form A form containing an object
	 * @return Null if the form or its value wasn't present, the form's value otherwise. 
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getForm(Form<?> form) {
		// A null form, a null value and an empty Optional all give null. The callers bind the form
		// for the class they read it as, so the cast holds.
		if (form == null || form.value() == null || !form.value().isPresent()) {
			return null;
		} else {
			return (T) form.value().get();
		}
	}
	
	/**
	 * <p>Returns the value of an HTTP header if present and null otherwise. This should be used to avoid
	 * having to deal with Optionals, mainly to keep the Twirl code clean and readable.</p>
	 * 
	 * <p>Note that { Scala.Option()} will have to be used if a Play/Scala method taking an {@link Option} has to 
	 * be used.</p>
	 * 
	 * @param request The current HTTP request
	 * @param field The name of the header
	 * @return Null if the header wasn't present, the header's value otherwise. 
	 */
	public static String getHeaderValue(Http.Request request, String field) {
		if (request.header(field).isPresent()) {
			 return request.header(field).get();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the branding information for the installation.
	 * Uses {@link Branding#getBranding()}.
	 * 
	 * @return Branding for this installation
	 */
	public static Branding getBranding() {
		return Branding.getBranding();
	}
	
	/**
	 * Appends a <b>ZERO WIDTH NON JOINER</b> character to a label. This is used for
	 * rendering labels of select options in modals.
	 * 
	 * @param label A String to append the ZWNJ to
	 * @return The passed String with a ZWNJ appended to it
	 */
	public static String addZWNJ(String label) {
		// Appending this to labels is a workaround to make select dropdowns render
		// properly in Modals
		return label + "\u200C";
	}

	/**
	 * Returns a boolean saying if the given option of a select field has been selected.
	 * ZWNJ characters added by {@link #addZWNJ(String)} are ignored.
	 * 
	 * @param field The select's {@link Field} in which the options are contained
	 * @param optionValue The selectable option's value
	 * @return If the field was previously filled with an option with value <b>optionValue</b>
	 */
	public static boolean isSelectOptionSelected(Field field, String optionValue) {
		// Removing the ZWNJs (see above) allows us to do our job properly
		optionValue = optionValue.replaceAll("\u200c", "");
		Option<String> fieldValue = field.value();
		// Only optionValue is stripped of ZWNJ. The stored field value is compared as is, so a
		// field value that still carries a ZWNJ never matches.
		return fieldValue.isDefined() && optionValue.equals(fieldValue.get());
	}
	
	/**
	 * Returns the {@link FieldConstructor} to render form fields, either for modals or for
	 * regular pages.  
	 * 
	 * @param forModals Will return the {@link FieldConstructor} for modals if true
	 * @return A {@link FieldConstructor} as per the passed parameter.
	 */
	public static FieldConstructor getFormFieldConstructor(boolean forModals) {
		if (forModals) {
			// The method references adapt the Twirl templates to the FieldConstructor interface.
			return modalFormFieldConstructor::apply;
		} else {
			return defaultFormFieldConstructor::apply;
		}
	}
	
	/**
	 * Converts the given object to an {@link Html} instance. Never creates null objects, so
	 * <b>input</b> can be null without resulting in null pointer exceptions later.
	 * 
	 * @param input The object to convert to an {@link Html} instance
	 * @return In case <b>input</b> is null, will return an empty {@link Html}, otherwise
	 * the String values of <b>input</b>, escaped appropriately for {@link Html}.
	 */
	public static Html escapeNullsafe(Object input) {
		if (input == null) {
			// An empty Html instead of null lets templates use the result without null checks.
			return new Html("");
		} else {
			return HtmlFormat.escape(input.toString());
		}
	}
	
	/**
	 * Returns the localized message describing the passed exception.  If the 
	 * {@link Throwable} is an {@link EbicsException}, it will return
	 * {@link BankingApiMessages#getErrorMessageWeb(EbicsException, Locale)}.
	 * Otherwise, it will return 
	 * the {@link Throwable#getLocalizedMessage()}.
	 * 
	 * @param t An exception, must not be null
	 * @param messages The messages to use the translation from
	 * @return An exception's error message appropriate for an end user
	 */
    public static String getLocalizedMessage(Throwable t, Messages messages) {
    	// EbicsException is checked first so that bank-side errors get their own localized web
    	// text.
    	if (t instanceof EbicsException) {
    		return BankingApiMessages.getErrorMessageWeb(((EbicsException) t), messages.lang().locale());
    	} else {
    		String message = t.getLocalizedMessage();
    		// Replace certificate path errors with a translated message
    		if (message != null && message.contains("SunCertPathBuilderException")) {
    			// Any message containing the class name "SunCertPathBuilderException" is replaced
    			// entirely by the translated certificate text. All other messages, including null,
    			// are returned unchanged.
    			message = messages.at("general.error.invalidCertPath");
    		}
    		return message;
    	}
    }
    
    /**
     * Returns true if any kind of error message will be rendered to the user. Checks both the
     * escaped and unescaped versions.
     * 
     * @param flashMap The map to check for error messages
     * @return True if an error message will be rendered, false otherwise
     */
    public static boolean hasErrorFlash(Map<String, String> flashMap) {
    	// Both the plain and the "HTML"-prefixed keys are rendered, so either one counts.
    	return flashMap.containsKey("error") || flashMap.containsKey("HTMLerror");
    }
    
    /**
     * Returns true if any kind of warning message will be rendered to the user. Checks both the
     * escaped and unescaped versions.
     * 
     * @param flashMap The map to check for warning messages
     * @return True if a warning message will be rendered, false otherwise
     */
    public static boolean hasWarningFlash(Map<String, String> flashMap) {
    	return flashMap.containsKey("warning") || flashMap.containsKey("HTMLwarning");
    }
    
    /**
     * Returns true if any kind of success message will be rendered to the user. Checks both the
     * escaped and unescaped versions.
     * 
     * @param flashMap The map to check for success messages
     * @return True if a success message will be rendered, false otherwise
     */
    public static boolean hasSuccessFlash(Map<String, String> flashMap) {
    	return flashMap.containsKey("success") || flashMap.containsKey("HTMLsuccess");
    }
    
    /**
     * Checks whether the value of two values passed from HTML forms differs, for example when the user
     * updates an object in the view layer. BigDecimals and Dates are compared by value, and an empty
     * String is treated as equal to null.
     * 
     * @param oldValue The old value
     * @param newValue The new value
     * @return True if the values are not equal, false otherwise.
     */
    public static boolean fieldValueChanged(Object oldValue, Object newValue) {
    	// Compare numeric values as BigDecimal. So, 4000 has the same value as 4000.00
    	if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
    		// compareTo ignores scale, so 4000 and 4000.00 count as unchanged, whereas equals
    		// would report a change.
    		return ((BigDecimal) oldValue).compareTo(((BigDecimal) newValue)) != 0;
    	} else if (oldValue instanceof Date && newValue instanceof Date) {
    		// Dates compare by their millisecond instant, so equal instants of different Date
    		// subclasses count as unchanged.
    		return ((Date) oldValue).compareTo((Date) newValue) != 0;
    	} else if (oldValue instanceof String) {
    		// Treat empty String as equal to null
    		if (((String) oldValue).isEmpty() && newValue == null) {
        		// Only "" against null is treated as equal. "" against any other non-String value
        		// counts as changed.
        		return false;
    		}
    		return !oldValue.equals(newValue);
    	} else if (newValue instanceof String) {
    		// Treat empty String as equal to null
    		if (((String) newValue).isEmpty() && oldValue == null) {
        		return false;
    		}
    		return !newValue.equals(oldValue);
    	} else {
    		// Two nulls count as unchanged and a single null as changed. Mixed types compare
    		// through equals, so Integer 5 against Long 5 counts as changed.
    		return (oldValue != null && !oldValue.equals(newValue))
    				|| (newValue != null && !newValue.equals(oldValue));
    	}
    }
    
    /**
     * Class only containing static methods.
     */
	private Utils() {
	}
}

/*
 * Provides the shared base for notification entry forms, which subclasses complete by naming an
 * entry type and adding their own checks and stored fields. Static helpers build the select
 * options (categories per entry type, ware codes, settlement keys, month names) as Scala sequences
 * of (value, label) pairs, and a Base64 blob of JSON parameters for client script. An instance
 * holds the common fields, filled with the current month or copied from an existing entry.
 * validate checks these fields, trims the free text fields and then hands the form to the
 * subclass's internalValidate. store copies the fields, including those trimmed values, onto an
 * entry, lets internalStore add the subclass data and saves.
 */
package models;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.routes;
import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.awzel.api.WareCodeProvider;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.User;

import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

public abstract class AwvNotificationForm {
	
	/**
	 * Returns all categories that are allowed for the given type,
	 * together with their localized names.
	 */
	public static Seq<Tuple2<String, String>> getCategories(AwzelEntry.EntryType entryType, Messages messages) {
		// Each pair holds the category number as a string and the label found under the key prefix
		// plus that number, so DIKA yields values "1" to "4"; an unrecognised type gives an empty
		// sequence.
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		for (int category : getCategories(entryType)) {
			result.add(Scala.Tuple(
					String.valueOf(category),
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.awvNotificationCategory." + category)));
		}
		return Scala.toSeq(result);
	}
	
	/**
	 * Returns all categories that are allowed for the given type.
	 */
	private static int[] getCategories(AwzelEntry.EntryType entryType) {
		// These fixed sets drive the select options, the JSON labels and the category check in
		// validate alike, so editing one array changes all three; DIRINV, for example, only
		// accepts 3 and 4.
		if (entryType == AwzelEntry.EntryType.DIKA) {
			return new int[] { 1, 2, 3, 4 };
		}
		else if (entryType == AwzelEntry.EntryType.TRANSIT) {
			return new int[] { 1, 2, 5, 6 };
		}
		else if (entryType == AwzelEntry.EntryType.DIRINV) {
			return new int[] { 3, 4 };
		}
		
		// Invalid type.
		return new int[0];
	}
	
	public static Seq<Tuple2<String, String>> getWareCodes(Locale locale) {
		WareCodeProvider wcp = new WareCodeProvider(locale);
		// Every key returned for the prefix passed here becomes an option whose label is the key,
		// " - " and the provider's description.
		Map<String, String> proposals = wcp.getProposals("");
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>(3);
		for (String key : proposals.keySet()) {
			result.add(Scala.Tuple(key, key + " - " + wcp.getWareDescription(key)));
		}
		// Sort by description.
		result.sort((Tuple2<String, String> o1, Tuple2<String, String> o2) -> {
			if ((o1 == null) || (o1._2 == null)) {
				return ((o2 == null) || (o2._2 == null)) ? 0 : 1;
			}
			return o1._2.compareTo(o2._2);
		});
		return Scala.toSeq(result);
	}
	
	/**
	 * Returns the allowed settlement keys together with their localized names.
	 */
	public static Seq<Tuple2<String, String>> getSettlementKeys(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>(3);
		for (String key : getSettlementKeys()) {
			result.add(Scala.Tuple(key,
				BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.awv.settlementKey." + key)));
		}
		// Sort by localized name.
		result.sort((Tuple2<String, String> o1, Tuple2<String, String> o2) -> {
			if ((o1 == null) || (o1._2 == null)) {
				return ((o2 == null) || (o2._2 == null)) ? 0 : 1;
			}
			return o1._2.compareTo(o2._2);
		});
		return Scala.toSeq(result);
	}
	
	/**
	 * Returns a list of the allowed settlement keys.
	 */
	protected static List<String> getSettlementKeys() {
		// A fresh list is built on each call, so callers may change it without affecting later
		// calls.
		List<String> result = new ArrayList<String>(2);
		result.add("E");
		result.add("V");
		return result;
	}

	/**
	 * Returns the month names of the given locale, numbered from 1.
	 */
	public static Seq<Tuple2<String, String>> getMonths(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		// DateFormatSymbols returns thirteen entries for Gregorian calendars, the last one empty;
		// skipping empty names and numbering by list size keeps the values 1 to 12, the range
		// validate accepts.
		for (String month : new DateFormatSymbols(locale).getMonths()) {
			if (month != null && !month.isEmpty()) {
				result.add(Scala.Tuple(String.valueOf(result.size() + 1), month));
			}
		}
		return Scala.toSeq(result);
	}
	
	public static String loadJsParameters(Messages messages, AwzelEntry.EntryType entryType) {
		// The messages, category labels and link are put into one JSON object, which is serialized
		// with asciiStringify and then Base64-encoded so it can be embedded as plain ASCII text.
		ObjectNode resultJson = Json.newObject();
		
		resultJson.put("fetchingMessage", messages.at("awv.notifications.servicecode.fetching"));
		// The localized entry type name and the literal "CATEGORY" are passed as the two message
		// arguments.
		resultJson.put("unknownServiceCode", messages.at("awv.notifications.unknownservicecode", 
				BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.awv.notifications.type." + entryType.name()),
				"CATEGORY"));
		
		ObjectNode categoriesNode = resultJson.putObject("categories");
		for (int c : getCategories(entryType)) {
			categoriesNode.put("category" + c, 
					BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.awvNotificationCategory." + c));
		}
		// The "unknown" entry sits beside the "category"+number keys and carries a message built
		// only from the entry type name.
		categoriesNode.put("unknown", messages.at("awv.notifications.unknownservicecodenocategory", 
				BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.awv.notifications.type." + entryType.name())));
		
		// The reverse route receives the entry type name plus the fixed arguments 999 and "SEARCH"
		// as they stand.
		resultJson.put("serviceCodesLink", routes.Awv.serviceCodes(entryType.name(), 999, "SEARCH").toString());
		
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Besides these binding constraints, validate checks the required fields for null itself.
	 */
	@Constraints.Required
	public Integer reportMonth;
	
	@Constraints.Required
	public Integer reportYear;
	
	@Constraints.Required
	public Integer entryReporter;

	@Constraints.Required
	public Integer category;
	
	@Constraints.Required
	public String serviceCode;
	
	/**
	 * Optional; validate turns an empty value into null and cuts longer values to 35 characters.
	 */
	public String reportReference;

	public boolean cancellation;
	
	public String comment;
	
	/**
	 * Checked against the user by TenantUtils in validate and resolved to a tenant object in
	 * store.
	 */
	public Integer tenantId;

	/**
	 * Initializes the form with default values.
	 */
	protected AwvNotificationForm() {
		// Calendar.MONTH is zero-based, so in the third month it gives 2 and reportMonth becomes
		// 3.
		Calendar cal = Calendar.getInstance();
		reportMonth = cal.get(Calendar.MONTH) + 1;
		reportYear = cal.get(Calendar.YEAR);
	}
	
	/**
	 * Initializes the form with the given data. If the entry parameter
	 * is null the method does nothing.
	 * @param entry
	 */
	protected AwvNotificationForm(AwzelEntry entry) {
		if (entry == null) {
			return;
		}
		if (entry.getReportMonth() != null) {
			// The entry keeps its report month as six digits, four for the year and two for the
			// month; any other value leaves both fields null, since this constructor sets no
			// defaults.
			Matcher m = Pattern.compile("(\\d{4})(\\d{2})").matcher(entry.getReportMonth());
			if (m.matches()) {
				reportYear = Integer.valueOf(m.group(1));
				reportMonth = Integer.valueOf(m.group(2));
			}
		}
		
		if (entry.getEntryReporter() != null) {
			entryReporter = entry.getEntryReporter().getPersonId();
		}
		
		category = entry.getCategory();
		serviceCode = entry.getServiceCode();
		reportReference = entry.getReportReference();
		cancellation = entry.isCancellation();
		comment = entry.getComment();
		tenantId = entry.getTenant().getId();
	}
	
	/**
	 * withError returns a new form, so every check reassigns result to keep the errors collected
	 * so far. The method also changes this instance by normalizing reportReference and comment,
	 * then passes the accumulated form to the subclass.
	 */
	public final Form<? extends AwvNotificationForm> validate(Form<? extends AwvNotificationForm> form, Locale locale, User user) {
		Form<? extends AwvNotificationForm> result = form;
		if (reportYear == null || reportMonth == null) {
			result = result.withError("reportMonth", "error.required");
		}
		else if (reportMonth.intValue() < 1 || reportMonth.intValue() > 12) {
			result = result.withError("reportMonth", "error.invalid");
		}
		
		if (entryReporter == null) {
			result = result.withError("entryReporter", "error.required");
		}
		else if (DB.find(AwzelParticipantContactPerson.class, entryReporter) == null) {
			result = result.withError("entryReporter", "error.invalid");
		}
		
		if (category == null) {
			result = result.withError("category", "error.required");
		}
		else {
			// Check if the selected value is valid for the given
			// entry type.
			boolean found = false;
			// The allowed set comes from the subclass's entry type, so a type without a set
			// rejects every category.
			for (int c : getCategories(getEntryType())) {
				if (category.intValue() == c) {
					found = true;
					break;
				}
			}
			if (!found) {
				result = result.withError("category", "error.invalid");
			}
		}
		
		if (serviceCode == null) {
			result = result.withError("serviceCode", "error.required");
		}
		else if (! serviceCode.matches("\\d{3}")) {
			// The service code must consist of exactly three digits.
			result = result.withError("serviceCode", "error.invalid");
		}
		
		if (reportReference != null) {
			// An empty string becomes null; a value of 40 characters is cut to its first 35.
			if (reportReference.isEmpty()) {
				reportReference = null;
			}
			else if (reportReference.length() > 35) {
				reportReference = reportReference.substring(0, 35);
			}
		}
		
		if (comment != null) {
			// Same normalization as the reference, with a limit of 80 characters.
			if (comment.isEmpty()) {
				comment = null;
			}
			else if (comment.length() > 80) {
				comment = comment.substring(0, 80);
			}
		}
		
		// A non-null result is used directly as the error message key for tenantId.
		String error = TenantUtils.checkTenantId(tenantId, user);
		if (error != null) {
			result = result.withError("tenantId", error);
		}
		
		return internalValidate(result, locale);
	}
	
	public final void store(User user) {
		// A new entry gets its type from the subclass before the shared fields are copied.
		AwzelEntry entry = new AwzelEntry();
		entry.setType(getEntryType());
		store(entry, user);
	}
	
	public final void store(AwzelEntry entry, User user) {
		// Zero-pads into the same four-plus-two digit layout the entry constructor parses, so year
		// 987 and month 5 give "098705".
		entry.setReportMonth(String.format("%1$04d%2$02d", reportYear, reportMonth));
		entry.setEntryReporter(DB.find(AwzelParticipantContactPerson.class, entryReporter));
		entry.setCategory(category);
		entry.setServiceCode(serviceCode);
		entry.setReportReference(reportReference);
		entry.setCancellation(cancellation);
		entry.setComment(comment);
		
		entry.setTenant(TenantUtils.getTenantByIdAndUser(tenantId, user));
		
		// The subclass hook runs before save, so its fields are written in the same save.
		internalStore(entry);
		
		entry.save();
	}

	/**
	 * Returns the type of the AwvNotification.
	 */
	protected abstract AwzelEntry.EntryType getEntryType();
	
	/**
	 * Method for own validation. reportYear, reportMonth and category
	 * are already checked, but null values must be checked.
	 * 
	 * @param form
	 * @param locale
	 */
	protected abstract Form<? extends AwvNotificationForm> internalValidate(Form<? extends AwvNotificationForm> form, Locale locale);
	
	/**
	 * Method to store the own data.
	 * 
	 * @param entry
	 */
	protected abstract void internalStore(AwzelEntry entry);
}

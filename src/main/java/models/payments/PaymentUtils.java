package models.payments;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Accounts;
import controllers.BLSyncCache;
import controllers.branding.Branding;
import controllers.routes;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.CountriesLoader;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.PermissionsLoader;
import de.garvovio.banking.api.PermissionsLoader.AccountType;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.sepa.SepaDebitType;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.api.sepa.SepaSequenceType;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.PeriodicPayment.ExecutionInterval;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.payments.api.CurrenciesLoader;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaApiMessages;
import de.garvovio.banking.sepa.api.SepaCallbackApi;
import de.garvovio.banking.sepa.api.SepaOriginatorData;
import de.garvovio.banking.transfer.api.SendOrderHandler;
import de.garvovio.banking.transfer.api.SendUtil;
import de.garvovio.format.AddressData;
import de.garvovio.format.ClearingSystem;
import de.garvovio.format.dta.DtazvFeeType;
import de.garvovio.format.dta.DtazvInstructionCode;
import de.garvovio.format.dta.DtazvPaymentType;
import de.garvovio.format.sepa.ChequeDeliveryCode;
import de.garvovio.format.sepa.ChequeType;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAInstructionPriority;
import de.garvovio.format.sepa.SEPAPaymentCategory;
import de.garvovio.format.sepa.SEPAPurposeCode;
import de.garvovio.format.sepa.csv.Format2;
import de.garvovio.format.sepa.csv.XLSColumHandler;
import de.garvovio.util.StringUtils;

import io.ebean.Expr;
import io.ebean.Query;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import models.AustrianForeignPaymentForm;
import models.DtazvPaymentForm;
import models.Mt101PaymentForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.TaxOfficePaymentForm;

import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;
import play.mvc.Http;
import play.mvc.Security;

import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Helper methods for forms
 */
public final class PaymentUtils {

	/** Show Austrian specific payments? */
	public static final boolean SHOW_AUSTRIAN_PAYMENT_TYPES = true;

	private PaymentUtils() {
		// hide default constructor
	}

	/**
	 * The protocol decides how the single code is read. For H005 or newer it is a file format
	 * under order type BTU, for French banks a file format under FUL, otherwise a plain order type
	 * with no file format.
	 */
	public static String getPaymentTypeDescription(BankSettings bank, String orderOrFileType, boolean appendOrderOrFileType, Messages messages) {
		String orderType;
		String fileFormat;
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			orderType = "BTU";
			fileFormat = orderOrFileType;
		} else if (bank.isFrenchBank()) {
			orderType = "FUL";
			fileFormat = orderOrFileType;
		} else {
			orderType = orderOrFileType;
			fileFormat = null;
		}
		return getPaymentTypeDescription(bank, orderType, fileFormat, appendOrderOrFileType, messages);
	}

	public static String getPaymentTypeDescription(BankSettings bank, String orderType, String fileFormat, boolean appendOrderOrFileType, Messages messages) {
		String description = null;
		// Rows whose orderType or fileFormat is null act as wildcards, so several rows can match.
		// Any one of them with a non-empty description is used.
		List<OrderType> orderTypes = DB.find(OrderType.class).where().and(Expr.or(Expr.eq("orderType", null), //
				Expr.eq("orderType", orderType)), //
				Expr.or(Expr.eq("fileFormat", null), Expr.eq("fileFormat", fileFormat))).findList();
		// If rows match but none has a description, the result falls through to the raw code
		// below. The PmtType lookup is tried only when no row matched at all.
		if (!orderTypes.isEmpty()) {
			description = orderTypes.stream().filter(o -> o.getDescription() != null && !o.getDescription().isEmpty()).map(OrderType::getDescription).findAny().orElse(null);
		} else {
			// The file format takes precedence over the order type when resolving the PmtType.
			PmtType pmtType = SendParameters.getPmtType(bank, fileFormat != null ? fileFormat : orderType);
			if (pmtType != null) {
				description = PaymentTypeUtil.getUniquePaymentName(messages.lang().locale(), pmtType);
			}
		}

		if (description != null) {
			if (!appendOrderOrFileType) {
				return description;
			}

			// With description "D" and file format "F" this yields "D (F)". Without a file format
			// the order type is appended instead.
			final StringBuilder resultBuilder = new StringBuilder(description).append(" (");
			if (fileFormat != null) {
				resultBuilder.append(fileFormat);
			} else {
				resultBuilder.append(orderType);
			}

			return resultBuilder.append(')').toString();
		}

		// Without any description the raw file format is returned, or else the order type.
		if (fileFormat != null) {
			return fileFormat;
		}

		return orderType;
	}

	/**
	 * Returns the description of the specified payment type
	 * 
	 * @param pmtType
	 *            the payment type
	 * @param orderTypeToAppend
	 *            if not null, will be appended in brackets (e.g., "'SEPA credit transfer (SCT)'" vs. "'SEPA credit transfer'
	 */
	@Deprecated
	public static String getPaymentTypeDescription(PmtType pmtType, String orderTypeToAppend, Messages messages) {
		final StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append(PaymentTypeUtil.getUniquePaymentName(messages.lang().locale(), pmtType));
		if (orderTypeToAppend != null) {
			resultBuilder.append(" (");
			resultBuilder.append(orderTypeToAppend);
			resultBuilder.append(')');
		}

		return resultBuilder.toString();
	}

	/**
	 * Returns the order description of an order (order type/file type and number)
	 * 
	 * @param orderType
	 *            the order type
	 * @param fileType
	 *            the file type (can be null)
	 * @param orderNumber
	 *            the order number
	 * @return the order description
	 */
	public static String getOrderDescription(BankSettings bank, String orderType, String fileType, String orderNumber, Messages messages) {
		String description = getPaymentTypeDescription(bank, orderType, fileType, false, messages);
		// A description that only echoes the raw code is dropped. This avoids output like "F (F
		// 42)".
		if (fileType != null && fileType.equals(description)) {
			// description is file type -> set description to null
			description = null;
		} else if (fileType == null && orderType != null && orderType.equals(description)) {
			// description is order type -> set description to null
			description = null;
		}

		// File type "F", order number "42" and description "D" give "D (F 42)". Without a
		// description the result is "F 42".
		final StringBuilder result = new StringBuilder();
		if (description != null) {
			result.append(description).append(" (");
		}
		if (fileType != null) {
			result.append(fileType);
		} else {
			result.append(orderType);
		}
		result.append(' ').append(orderNumber);
		if (description != null) {
			result.append(')');
		}

		return result.toString();
	}

	/**
	 * Gets the title for the signed payment
	 * 
	 * @param messages
	 *            Current messages
	 * @param pmtType
	 *            payment type
	 * @param orderType
	 *            order type
	 * @return the title for the signed payment
	 */
	public static String getSignedTitle(Integer paymentId, Messages messages, PmtType pmtType, String orderType) {
		SignedPayment payment = DB.find(SignedPayment.class).where().eq("id", paymentId).findOne();
		// A stored signed payment supplies its own title. The generic read-only title is used only
		// when none is found.
		if (payment != null) {
			return new PaymentTypeUtil(messages.lang().toLocale()).getNameForSignedPaymentOverview(payment);
		}

		// if we have a payment type, personalize the title
		// e.g. "DTAUS file (CT): Show payment"
		return messages.at("editpayment.title.readonly", getPaymentTypeDescription(pmtType, orderType, messages));
	}

	public static String getTitlePayment(PmtType pmtType, boolean isNew, String orderType, Messages messages) {
		Locale loc = messages.lang().locale();
		// A missing locale falls back to the JVM default.
		if (loc == null) {
			loc = Locale.getDefault();
		}
		String ending = "titleModifyPayment";
		if (isNew) {
			ending = "titleNewPayment";
		}
		// These types use Play message keys. The ones below build core keys such as
		// "SEPACreditPaymentPage.titleNewPayment".
		if (pmtType == PmtType.SEPA_FOREIGN_CHEQUE) {
			return messages.at("payments.SEPA_FOREIGN_CHEQUE." + ending);
		}
		if (pmtType == PmtType.AUSTRIAN_FOREIGN) {
			return messages.at("payments.AUSTRIAN_FOREIGN." + ending);
		}
		if (pmtType == PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE) {
			return messages.at("payments.AUSTRIAN_FOREIGN_SEPA_CHEQUE." + ending);
		}
		if (pmtType == PmtType.SEPA_CORE_DIRECT_DEBIT) {
			return messages.at("payments.SEPA_CORE_DIRECT_DEBIT." + ending);
		}
		if (pmtType == PmtType.SEPA_B2B_DIRECT_DEBIT) {
			return messages.at("payments.SEPA_B2B_DIRECT_DEBIT." + ending);
		}

		String start;
		if (pmtType == PmtType.SEPA_INSTANT_TRANSFER) {
			start = "SEPAInstantCreditPaymentPage.";
		} else if (pmtType == PmtType.SEPA_URGENT_TRANSFER || pmtType == PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER) {
			start = "SEPAUrgentCreditPaymentPage.";
		} else if (pmtType == PmtType.SEPA_TRANSFER || pmtType == PmtType.SEPA_NON_SEPA_COUNTRY_TRANSFER || pmtType == PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER
				|| pmtType == PmtType.SEPA_CONFIDENTAL_TRANSFER) {
			start = "SEPACreditPaymentPage.";
		} else if (pmtType == PmtType.SEPA_FOREIGN_TRANSFER) {
			start = "SEPAForeignPaymentPage.";
		} else if (pmtType == PmtType.DTAZV_TRANSFER) {
			start = "AZVPaymentPage1.";
		} else if (pmtType == PmtType.MT101_TRANSFER) {
			start = "MT101PaymentPage1.";
		} else if (pmtType == PmtType.AUSTRIAN_POSTBAR_PAYMENT) {
			start = "PostbarPaymentPage.";
		} else if (pmtType == PmtType.AUSTRIAN_TAX_PAYMENT) {
			start = "TaxOfficePaymentPage.";
		} else {
			// Other types fall back to the generic new or read-only title with the type
			// description.
			if (isNew) {
				return messages.at("newpayment.title", getPaymentTypeDescription(pmtType, orderType, messages));
			}

			return messages.at("editpayment.title.readonly", getPaymentTypeDescription(pmtType, orderType, messages));
		}

		return de.garvovio.banking.payments.core.Messages.getString(loc, start + ending);
	}

	/**
	 * Gets the recipient title for the edit modal
	 */
	public static String getTitleRecipient(PaymentType paymentType, boolean isNew, Messages messages) {
		Locale loc = messages.lang().locale();
		if (loc == null) {
			loc = Locale.getDefault();
		}
		String ending = "titleModifyRecipient";
		if (isNew) {
			ending = "titleNewRecipient";
		}
		if (paymentType == PaymentType.CHEQUE) {
			return messages.at("recipients.type.cheque." + ending);
		}
		final String start = getTitleRecipientPrefix(paymentType);
		// Types without a prefix get an empty title.
		if (start.isEmpty()) {
			return "";
		}
		return de.garvovio.banking.payments.core.Messages.getString(loc, start + ending);
	}

	private static String getTitleRecipientPrefix(PaymentType paymentType) {
		if (paymentType == PaymentType.DTAZV) {
			return "DTAZVRecipientPage.";
		}
		if (paymentType == PaymentType.SEPA) {
			return "SEPARecipientPage.";
		}
		if (paymentType == PaymentType.MANDATE) {
			return "SEPAMandatePage.";
		}
		if (paymentType == PaymentType.MT101) {
			return "MT101RecipientPage.";
		}
		if (paymentType == PaymentType.AUSTRIAN_TAX_OFFICE) {
			return "TaxOfficeRecipientPage.";
		}
		if (paymentType == PaymentType.AUSTRIAN_POSTBAR) {
			return "PostbarRecipientPage.";
		}
		if (paymentType == PaymentType.SEPA_FOREIGN) {
			return "SEPAForeignRecipientPage.";
		}
		return "";
	}

	public static String getLeadingTextRecipient(PaymentType paymentType, boolean isNew, Messages messages) {
		final String prefix = isNew ? "recipients.new.lead." : "recipients.edit.lead.";
		// The second message is passed as the argument of the first key.
		return messages.at(prefix + paymentType.name(), messages.at("recipients.lead.add." + paymentType.name()));
	}

	/**
	 * Returns the order description of an order (order type/file type and number)
	 * 
	 * @param orderOrFileType
	 *            the order type or file type
	 * @param orderNumber
	 *            the order number
	 * @return the order description
	 */
	public static String getOrderDescription(BankSettings bank, String orderOrFileType, String orderNumber, Messages messages) {
		// check bank version
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			// get the order type by assuming that it was supplied as file type, earlier versions always had BTU
			return getOrderDescription(bank, "BTU", orderOrFileType, orderNumber, messages);
		} else if (bank.isFrenchBank()) {
			// has real file type field, get the order type by the assumption
			// that it was supplied in the old order type field
			return getOrderDescription(bank, "FUL", orderOrFileType, orderNumber, messages);
		} else {
			return getOrderDescription(bank, orderOrFileType, null, orderNumber, messages);
		}
	}

	/**
	 * Returns the order description of an order (order type/file type and number)
	 * 
	 * @param pmtType
	 *            the PmtType or null if unknown
	 * @param orderNumber
	 *            the order number
	 * @param orderType
	 *            the orderType or null if unknown
	 * @return the order description
	 */
	public static String getOrderDescription(BankSettings bank, PmtType pmtType, String orderNumber, String orderType, //
			Messages messages) {
		String description = null;
		if (pmtType != null) {
			description = PaymentUtils.getPaymentTypeDescription(pmtType, null, messages);
			// don't append if no title is available
			if (pmtType.toString().equals(description)) {
				description = null;
			}
		}

		final StringBuilder result = new StringBuilder();
		if (description != null) {
			result.append(description).append(" (");
		}

		// The explicit order type wins, then the one the bank uses for the PmtType. If neither is
		// known, only the number is printed, e.g. "D (T 42)", "T 42" or "42".
		orderType = orderType != null ? orderType : pmtType != null ? SendParameters.getTransferTypeByBank(bank, pmtType) : null;
		if (orderType != null) {
			result.append(orderType).append(' ');
		}
		result.append(orderNumber);
		if (description != null) {
			result.append(')');
		}

		return result.toString();
	}

	/**
	 * Get the payment types that can be used for records / copies of existing orders
	 * 
	 * @param messages
	 *            the current messages
	 * @param username
	 *            the current user's name
	 */
	public static Seq<Tuple2<String, String>> getPaymentTypesForSending(Messages messages, String username) {
		final List<Tuple2<String, String>> result = new ArrayList<>();

		// Each list has its own fixed exclusions, and branding exclusions are added on top.
		// Duplicates are harmless because only contains is used.
		final List<PmtType> excludedPmtTypes = new ArrayList<>();
		excludedPmtTypes.add(PmtType.AUSTRIAN_POSTBAR_PAYMENT);
		excludedPmtTypes.add(PmtType.AUSTRIAN_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CHEQUE);
		excludedPmtTypes.add(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);

		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);

		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, false)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				result.add(new Tuple2<>(tuple._1.name(), tuple._2));
			}
		}

		return Scala.toSeq(result);
	}

	/**
	 * Get the payment types that can be imported
	 * 
	 * @param messages
	 *            the current messages
	 * @param username
	 *            the current user's name
	 * @param csvImport
	 *            is this a CSV import?
	 */
	public static Seq<Tuple2<String, String>> getPaymentTypesForImport(Messages messages, String username, boolean csvImport) {
		final List<Tuple2<String, String>> result = new ArrayList<>();

		final List<PmtType> excludedPmtTypes = new ArrayList<>();
		excludedPmtTypes.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
		excludedPmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);

		// Both cheque types are excluded only for CSV import.
		if (csvImport) {
			// "Sonstiges (CH)" and "Sonstiges (AT)" can't currently be imported as CSV
			excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CHEQUE);
			excludedPmtTypes.add(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
		}

		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);

		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, true)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				result.add(new Tuple2<>(tuple._1.name(), tuple._2));
			}
		}

		return Scala.toSeq(result);
	}

	/**
	 * Checks if the given PmtType can be recorded
	 */
	public static boolean canRecordPmtType(Messages messages, String username, PmtType pmtType) {
		// The cached list is used, so the answer follows that cache rather than a fresh permission
		// lookup.
		for (Tuple2<PmtType, String> tuple : BLSyncCache.getCachedPaymentTypesForNewPayment(messages, username)) {
			if (pmtType.equals(tuple._1)) {
				return true;
			}
		}

		return false;
	}

	public static List<Tuple2<PmtType, String>> getPaymentTypesForNewPayment(Messages messages, String username) {
		final List<Tuple2<PmtType, String>> result = new ArrayList<>();

		final List<PmtType> excludedPmtTypes = new ArrayList<>();
		excludedPmtTypes.add(PmtType.SEPA_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER);
		excludedPmtTypes.add(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER);
		excludedPmtTypes.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);

		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);

		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, false)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				result.add(tuple);
			}
		}

		return result;
	}

	/**
	 * Gets the seq for the state selection field on the payment filter page
	 */
	public static Seq<Tuple2<String, String>> getStatesForFilter(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();

		// empty line for "all"
		result.add(Scala.Tuple("", ""));
		for (PaymentFilter.State s : PaymentFilter.State.values()) {
			result.add(Scala.Tuple(s.name(), SendUtil.getStateFilterText(s, locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the payment types that can be used for new orders for the filter drop down
	 */
	public static Seq<Tuple2<String, String>> getPaymentTypesForFilter(Messages messages, String username) {
		List<Tuple2<String, String>> result = new ArrayList<>();

		// empty line for "all"
		result.add(Scala.Tuple("", ""));
		List<PmtType> excludedPmtTypes = new ArrayList<>();
		Branding.getBranding().excludedPaymentTypes().ifPresent(excludedPmtTypes::addAll);

		for (Tuple2<PmtType, String> tuple : getPaymentTypes(messages, username, false)) {
			if (!excludedPmtTypes.contains(tuple._1)) {
				Tuple2<String, String> t = Scala.Tuple(tuple._1.toString(), tuple._2);
				result.add(t);
			}
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the PmtType values for new orders
	 * 
	 * @param includeOrderType
	 *            should the order type be included (can be manually resolved by callers if not)?
	 */
	private static List<Tuple2<PmtType, String>> getPaymentTypes(Messages messages, String username, boolean includeOrderType) {
		return getPaymentTypes(messages, username, includeOrderType, null);
	}

	/**
	 * Gets the PmtType values for new orders
	 * 
	 * @param includeOrderType
	 *            should the order type be included (can be manually resolved by callers if not)?
	 * @param bank
	 *            the bank if it has to be restricted to that bank or null
	 */
	private static List<Tuple2<PmtType, String>> getPaymentTypes(Messages messages, String username, boolean includeOrderType, BankSettings bank) {
		final User user = User.getUser(username);
		final Map<BankUser, Set<String>> allowedOrderTypes = new HashMap<>();
		boolean includeCor1 = false;

		List<BankUser> bankUsers = null;
		// A given bank limits the search to the user's connection to that bank. If the user has no
		// such connection, the lookup falls back to all of the user's connections.
		if (bank != null) {
			final BankUser bankUser = BankUser.findBankUser(bank, user);
			if (bankUser != null) {
				bankUsers = Collections.singletonList(bankUser);
			}
		}
		if (bankUsers == null) {
			bankUsers = BankUser.findBanksForUser(user);
		}

		for (BankUser bankUser : bankUsers) {
			boolean isH005OrNewer = BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion());
			// Permissions come from the database only when the connection has HTD info and the
			// tenant preference asks for permission checks. In every other case all send order
			// types the bank offers are granted. Turning the preference off therefore widens the
			// list rather than emptying it.
			if (BankUserHtdInfo.findForBankUser(bankUser) != null
					&& new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, bankUser.getBank().getTenant()).getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING)) {
				// Rights for this user are stored in the current database
				List<UserPermission> userPermissions = UserPermission.findSendPermissionsForBankUser(bankUser).findList();
				for (UserPermission userPermission : userPermissions) {
					if (userPermission.getOrderType() != null) {
						// depending on the protocol, order type or file format is relevant
						final String orderOrFileType = isH005OrNewer ? userPermission.getOrderType().getFileFormat() : userPermission.getOrderType().getOrderType();
						if (orderOrFileType != null) {
							// Only connections with at least one usable type get a map entry, so a
							// connection without permissions adds nothing to the result.
							if (!allowedOrderTypes.containsKey(bankUser)) {
								allowedOrderTypes.put(bankUser, new HashSet<>());
							}
							allowedOrderTypes.get(bankUser).add(orderOrFileType);
						}
					}
				}
			} else {
				// Either this is the old protocol or the bank connection is ready but the preferences define
				// that all permissions should be granted
				if (isH005OrNewer) {
					// take all H005 or newer orders from the order_types table
					for (OrderType orderType : OrderType.findSendOrderTypesForBank(bankUser.getBank())) {
						if (orderType.getFileFormat() != null) {
							if (!allowedOrderTypes.containsKey(bankUser)) {
								allowedOrderTypes.put(bankUser, new HashSet<>());
							}
							allowedOrderTypes.get(bankUser).add(orderType.getFileFormat());
						}
					}
				} else {
					// take the default order types from the order_types table (this method only supports H004 and older)
					for (OrderType orderType : OrderType.findSendOrderTypesForBank(bankUser.getBank())) {
						if (orderType.getOrderType() != null) {
							if (!allowedOrderTypes.containsKey(bankUser)) {
								allowedOrderTypes.put(bankUser, new HashSet<>());
							}
							allowedOrderTypes.get(bankUser).add(orderType.getOrderType());
						}
					}
				}
			}

			// COR1 is offered as soon as any one of the user's banks supports it.
			if (!includeCor1 && isCOR1SupportedByBank(bankUser.getBank())) {
				includeCor1 = true;
			}
		}

		final List<Tuple2<PmtType, String>> result = new ArrayList<>();
		final StringBuilder builder = new StringBuilder();
		for (PmtType pmtType : getSupportedPaymentTypes(includeCor1, !Util.hideSalariesCompletely(user), false)) {
			String orderType = null;
			// The first connection whose allowed set contains its own transfer type for this
			// PmtType supplies the order type. HashMap order is not defined, so with several
			// matching connections the chosen order type is not fixed.
			for (Entry<BankUser, Set<String>> entry : allowedOrderTypes.entrySet()) {
				final String paymentTransferType = SendParameters.getTransferTypeByBank(entry.getKey().getBank(), pmtType);
				if (entry.getValue().contains(paymentTransferType)) {
					orderType = paymentTransferType;
					break;
				}
			}

			// PmtTypes that no connection allows are left out, so the result follows
			// getSupportedPaymentTypes order minus the unmatched types.
			if (orderType != null) {
				// The builder is shared across iterations and must be reset before each entry.
				builder.setLength(0);
				final String description = includeOrderType ? PaymentUtils.getPaymentTypeDescription(pmtType, orderType, messages) : PaymentUtils.getPaymentTypeDescription(pmtType, null,
						messages);

				builder.append(description);
				// An empty description falls back to the raw order type, so the label is never
				// blank.
				if (builder.isEmpty()) {
					builder.append(orderType);
				}

				result.add(Scala.Tuple(pmtType, builder.toString()));
			}
		}

		return result;
	}

	/**
	 * Gets all supported payment types
	 * 
	 * @param includeCOR1
	 *            include COR1 if supported by the bank?
	 * @param includeSalaryPayments
	 *            Also include the payment types for special salary payments?
	 * @param includeSepaCallbackTypes
	 *            Include Payment types for SEPA Callback (C55 and C55_SDD)?
	 */
	public static List<PmtType> getSupportedPaymentTypes(boolean includeCOR1, boolean includeSalaryPayments, boolean includeSepaCallbackTypes) {
		List<PmtType> result = new ArrayList<>();
		// The order added here is the order callers show. The Austrian types depend on the
		// constant.
		Collections.addAll(result, SepaPaymentForm.getPmtTypes(includeCOR1, includeSalaryPayments));
		Collections.addAll(result, DtazvPaymentForm.PMT_TYPES);
		Collections.addAll(result, Mt101PaymentForm.getPmtTypes());
		if (includeSepaCallbackTypes) {
			result.add(PmtType.C55_CALLBACK);
			result.add(PmtType.C55_SDD_CALLBACK);
		}
		if (PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES) {
			Collections.addAll(result, AustrianForeignPaymentForm.getPmtTypes());
			Collections.addAll(result, TaxOfficePaymentForm.getPmtTypes());
			Collections.addAll(result, PostbarPaymentForm.getPmtTypes());
		}

		return result;
	}

	/**
	 * Gets all payment types that support Verification of Payee.
	 *
	 * @param includeSalaryPayments
	 *            Also include payment types for special salary payments?
	 */
	public static List<PmtType> getSupportedVopPaymentTypes(boolean includeSalaryPayments) {
		// COR1 and the callback types are never part of this list.
		return getSupportedPaymentTypes(false, includeSalaryPayments, false).stream().filter(PmtType::supportsVop).collect(Collectors.toList());
	}

	/**
	 * Check if the given BankSettings supports COR1 direct debits
	 */
	public static boolean isCOR1SupportedByBank(BankSettings bank) {
		// COR1 support follows the SEPA version the bank uses for COR1 direct debits.
		return GeneralSEPAWriter.isCOR1Supported(SepaSchemeHandler.getSepaVersion(bank, PmtType.SEPA_COR1_DIRECT_DEBIT));
	}

	/**
	 * Returns the icon class for the specified PmtType
	 */
	public static String getPmtTypeIcon(PmtType pmtType) {
		// Order matters. Foreign SEPA types are also SEPA types, so isForeignPayment must run
		// before isSepaPmtType to give them the globe icon. Unknown types get "".
		if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.DTAZV);
		} else if (SepaApi.isForeignPayment(pmtType)) {
			return getPaymentTypeIcon(PaymentType.SEPA_FOREIGN);
		} else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.MT101);
		} else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.AUSTRIAN_POSTBAR);
		} else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.AUSTRIAN_TAX_OFFICE);
		} else if (SepaPaymentForm.isSepaPmtType(pmtType)) {
			return getPaymentTypeIcon(PaymentType.SEPA);
		}

		return "";
	}

	/**
	 * Returns the icon class for the specified payment type
	 */
	public static String getPaymentTypeIcon(String paymentType) {
		// valueOf throws IllegalArgumentException for names that are not PaymentType constants.
		return getPaymentTypeIcon(PaymentType.valueOf(paymentType));
	}

	/**
	 * Returns the icon class for the specified payment type
	 */
	private static String getPaymentTypeIcon(PaymentType paymentType) {
		if (paymentType == PaymentType.DTAZV) {
			return "fa fa-globe";
		} else if (paymentType == PaymentType.SEPA_FOREIGN) {
			return "fa fa-globe";
		} else if (paymentType == PaymentType.CHEQUE) {
			return "fa fa-globe";
		} else if (paymentType == PaymentType.SEPA) {
			return "fa fa-eur";
		} else if (paymentType == PaymentType.MANDATE) {
			return "fa fa-eur";
		} else if (paymentType == PaymentType.MT101) {
			return "fa fa-globe";
		} else if (paymentType == PaymentType.AUSTRIAN_TAX_OFFICE) {
			return "fa austrian";
		} else if (paymentType == PaymentType.AUSTRIAN_POSTBAR) {
			return "fa austrian";
		}

		return "";
	}

	/**
	 * Gets the possible originator types
	 * 
	 * @param messages
	 *            current messages
	 */
	public static Seq<Tuple2<String, String>> getOriginatorTypes(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple(PaymentType.SEPA.name(), getOriginatorType(messages, PaymentType.SEPA)));
		result.add(Scala.Tuple(PaymentType.DTAZV.name(), getOriginatorType(messages, PaymentType.DTAZV)));
		result.add(Scala.Tuple(PaymentType.MT101.name(), getOriginatorType(messages, PaymentType.MT101)));

		return Scala.toSeq(result);
	}

	/**
	 * Gets the possible delivery methods for cheque payments
	 * 
	 * @param locale
	 *            current locale
	 */
	public static Seq<Tuple2<String, String>> getDeliveryMethods(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();

		// add an empty line
		result.add(Scala.Tuple("", ""));
		for (ChequeDeliveryCode method : ChequeDeliveryCode.values()) {
			result.add(Scala.Tuple(method.name(), method.getDescription(locale)));
		}

		return Scala.toSeq(result);
	}

	public static Seq<Tuple2<String, String>> getChequeTypes(Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		// add an empty line
		result.add(Scala.Tuple("", ""));
		for (ChequeType method : ChequeType.values()) {
			result.add(Scala.Tuple(method.name(), method.getDescription(locale)));
		}
		return Scala.toSeq(result);
	}

	/**
	 * Gets the print text for the specified originator type
	 * 
	 * @param messages
	 *            current messages
	 */
	public static String getOriginatorType(Messages messages, PaymentType paymentType) {
		if (paymentType == PaymentType.DTAZV) {
			return messages.at("originators.type.dtazv");
		} else if (paymentType == PaymentType.SEPA) {
			return messages.at("originators.type.sepa");
		} else if (paymentType == PaymentType.MT101) {
			return messages.at("originators.type.mt101");
		}

		return "";
	}

	/**
	 * Gets the supported recipient types
	 * 
	 * @param messages
	 *            current messages
	 */
	public static Seq<Tuple2<String, String>> getRecipientTypes(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		List<PmtType> excludePmtTypes = Branding.getBranding().excludedPaymentTypes().orElse(new ArrayList<>());
		result.add(Scala.Tuple(PaymentType.SEPA.name(), getRecipientType(messages, PaymentType.SEPA)));
		// The mandate entry stays unless both debit types are excluded. The foreign and cheque
		// entries below follow the same both-excluded rule.
		if (!excludePmtTypes.contains(PmtType.SEPA_B2B_DIRECT_DEBIT) || !excludePmtTypes.contains(PmtType.SEPA_CORE_DIRECT_DEBIT)) {
			result.add(Scala.Tuple(PaymentType.MANDATE.name(), getRecipientType(messages, PaymentType.MANDATE)));
		}
		if (!excludePmtTypes.contains(PmtType.DTAZV_TRANSFER)) {
			result.add(Scala.Tuple(PaymentType.DTAZV.name(), getRecipientType(messages, PaymentType.DTAZV)));
		}
		if (!excludePmtTypes.contains(PmtType.MT101_TRANSFER)) {
			result.add(Scala.Tuple(PaymentType.MT101.name(), getRecipientType(messages, PaymentType.MT101)));
		}
		if (!excludePmtTypes.contains(PmtType.SEPA_FOREIGN_TRANSFER) || !excludePmtTypes.contains(PmtType.AUSTRIAN_FOREIGN)) {
			result.add(Scala.Tuple(PaymentType.SEPA_FOREIGN.name(), getRecipientType(messages, PaymentType.SEPA_FOREIGN)));
		}
		if (!excludePmtTypes.contains(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE) || !excludePmtTypes.contains(PmtType.SEPA_FOREIGN_CHEQUE)) {
			result.add(Scala.Tuple(PaymentType.CHEQUE.name(), getRecipientType(messages, PaymentType.CHEQUE)));
		}
		if (!excludePmtTypes.contains(PmtType.AUSTRIAN_TAX_PAYMENT)) {
			result.add(Scala.Tuple(PaymentType.AUSTRIAN_TAX_OFFICE.name(), getRecipientType(messages, PaymentType.AUSTRIAN_TAX_OFFICE)));
		}
		if (!excludePmtTypes.contains(PmtType.AUSTRIAN_POSTBAR_PAYMENT)) {
			result.add(Scala.Tuple(PaymentType.AUSTRIAN_POSTBAR.name(), getRecipientType(messages, PaymentType.AUSTRIAN_POSTBAR)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the supported recipient types for CSV import
	 * 
	 * @param messages
	 *            current messages
	 */
	public static Seq<Tuple2<String, String>> getRecipientTypesForImport(Messages messages) {
		final List<Tuple2<String, String>> result = new ArrayList<>();

		result.add(Scala.Tuple(PaymentType.SEPA.name(), getRecipientType(messages, PaymentType.SEPA)));
		result.add(Scala.Tuple(PaymentType.MANDATE.name(), getRecipientType(messages, PaymentType.MANDATE)));
		result.add(Scala.Tuple(PaymentType.DTAZV.name(), getRecipientType(messages, PaymentType.DTAZV)));
		result.add(Scala.Tuple(PaymentType.MT101.name(), getRecipientType(messages, PaymentType.MT101)));
		result.add(Scala.Tuple(PaymentType.SEPA_FOREIGN.name(), getRecipientType(messages, PaymentType.SEPA_FOREIGN)));
		result.add(Scala.Tuple(PaymentType.CHEQUE.name(), getRecipientType(messages, PaymentType.CHEQUE)));
		result.add(Scala.Tuple(PaymentType.AUSTRIAN_TAX_OFFICE.name(), getRecipientType(messages, PaymentType.AUSTRIAN_TAX_OFFICE)));
		result.add(Scala.Tuple(PaymentType.AUSTRIAN_POSTBAR.name(), getRecipientType(messages, PaymentType.AUSTRIAN_POSTBAR)));

		return Scala.toSeq(result);
	}

	/**
	 * Gets the print text for the specified recipient type
	 * 
	 * @param messages
	 *            current messages
	 */
	public static String getRecipientType(Messages messages, PaymentType paymentType) {
		if (paymentType == PaymentType.DTAZV) {
			return messages.at("recipients.type.dtazv");
		} else if (paymentType == PaymentType.SEPA) {
			return Branding.getBranding().getSepaRecipientLabel(messages);
		} else if (paymentType == PaymentType.MANDATE) {
			return Branding.getBranding().getSepaMandateLabel(messages);
		} else if (paymentType == PaymentType.MT101) {
			return messages.at("recipients.type.mt101");
		} else if (paymentType == PaymentType.AUSTRIAN_TAX_OFFICE) {
			return messages.at("recipients.type.austrianTaxOffice");
		} else if (paymentType == PaymentType.AUSTRIAN_POSTBAR) {
			return messages.at("recipients.type.austrianPostbar");
		} else if (paymentType == PaymentType.SEPA_FOREIGN) {
			return messages.at("recipients.type.sepaforeign");
		} else if (paymentType == PaymentType.CHEQUE) {
			return messages.at("recipients.type.cheque");
		}

		return "";
	}

	public static String getPaymentTypeName(Messages messages, PaymentType paymentType) {
		if (paymentType == PaymentType.MANDATE) {
			return SepaApiMessages.getString(messages.lang().locale(), "printer.sepaMandate");
		} else if (paymentType != null) {
			return PaymentTypeUtil.getUniquePaymentTypeName(messages.lang().toLocale(), paymentType);
		}

		return "";
	}

	/**
	 * Gets the account list as {@link Seq}
	 */
	public static Seq<Tuple2<String, String>> getAccountsSeq(User user, PmtType paymentType, AccountType accountType, boolean includeEmptyLine, boolean includeDeactivatedBanks) {
		// The tenant-independent preference decides whether the IBAN is appended.
		final boolean usePrefAccountNameAndIban = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN);

		return PaymentUtils.getAccountsSeq(user.getName(), paymentType, accountType, includeEmptyLine, usePrefAccountNameAndIban, includeDeactivatedBanks);
	}

	/**
	 * Gets the account list as {@link Seq}
	 */
	public static Seq<Tuple2<String, String>> getAccountsSeq(String userName, PmtType paymentType, AccountType accountType, boolean includeEmptyLine, boolean includeDeactivatedBanks) {
		// This overload never appends the IBAN.
		return getAccountsSeq(userName, paymentType, accountType, includeEmptyLine, false, includeDeactivatedBanks);
	}

	/**
	 * Gets the account list as {@link Seq}
	 */
	public static Seq<Tuple2<String, String>> getAccountsSeq(String userName, PmtType paymentType, AccountType accountType, boolean includeEmptyLine, boolean appendIBAN,
			boolean includeDeactivatedBanks) {
		final List<Tuple2<String, String>> resultList = new ArrayList<>();
		if (includeEmptyLine) {
			resultList.add(Scala.Tuple("", ""));
		}

		final boolean isUrgent = SepaApi.isUrgent(paymentType);
		for (Account account : getAccounts(userName, paymentType, accountType, includeDeactivatedBanks)) {
			final String accountDisplayName = getAccountDisplayName(accountType, isUrgent, account, appendIBAN);
			if (accountDisplayName != null) {
				// The account id string is the option value, and the display name is passed
				// through addZWNJ.
				resultList.add(Scala.Tuple(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName)));
			}
		}

		// sort, entries without name last
		resultList.sort((o1, o2) -> {
			if ((o1 == null || o1._2 == null)) {
				if (o2 != null && o2._2 != null) {
					return 1;
				}

				return 0;
			} else if (o2 == null || o2._2 == null) {
				return -1;
			}

			return o1._2.compareTo(o2._2);
		});

		return Scala.toSeq(resultList);
	}

	/**
	 * Gets the account list as {@link Seq}
	 */
	public static Seq<Tuple3<String, String, String>> getAccountsSeq(String userName, PmtType paymentType, AccountType accountType, boolean includeEmptyLine, boolean includeDeactivatedBanks,
			Messages messages) {
		final User user = User.getUser(userName);
		final boolean usePrefAccountNameAndIban = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN);
		return getAccountsSeq(userName, paymentType, accountType, includeEmptyLine, usePrefAccountNameAndIban, includeDeactivatedBanks, messages);
	}

	/**
	 * Gets the account list as {@link Seq}
	 */
	public static Seq<Tuple3<String, String, String>> getAccountsSeq(String userName, PmtType paymentType, AccountType accountType, boolean includeEmptyLine, boolean appendIBAN,
			boolean includeDeactivatedBanks, Messages messages) {
		final List<Tuple3<String, String, String>> resultList = new ArrayList<>();
		if (includeEmptyLine) {
			Tuple3<String, String, String> empty = new Tuple3<>("", "", "");
			resultList.add(empty);
		}

		final boolean isUrgent = SepaApi.isUrgent(paymentType);
		for (Account account : getAccounts(userName, paymentType, accountType, includeDeactivatedBanks)) {
			final String accountDisplayName = getAccountDisplayName(accountType, isUrgent, account, appendIBAN);
			if (accountDisplayName != null) {
				final Tuple3<String, String, String> t = new Tuple3<>(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName), getAccountDisplayNameForTooltip(account, messages));
				resultList.add(t);
			}
		}

		// sort, entries without name last
		resultList.sort((o1, o2) -> {
			if ((o1 == null || o1._2() == null)) {
				if (o2 != null && o2._2() != null) {
					return 1;
				}

				return 0;
			} else if (o2 == null || o2._2() == null) {
				return -1;
			}

			return o1._2().compareTo(o2._2());
		});

		return Scala.toSeq(resultList);
	}

	/**
	 * Gets a single account as {@link Seq}
	 */
	public static Seq<Tuple3<String, String, String>> getSingleAccountSeq(String userName, String accountId, PmtType paymentType, AccountType accountType, Messages messages) {
		final List<Tuple3<String, String, String>> resultList = new ArrayList<>();

		final User user = User.getUser(userName);
		final boolean appendIBAN = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN);
		final boolean isUrgent = SepaApi.isUrgent(paymentType);

		// parseInt throws NumberFormatException for a null or non-numeric id. An unknown id yields
		// a single empty tuple.
		Account account = Account.findById(Integer.parseInt(accountId));

		if (account != null) {
			// An account that exists but is filtered out, for example urgent with no BIC, leaves
			// the list empty instead of holding the empty tuple.
			final String accountDisplayName = getAccountDisplayName(accountType, isUrgent, account, appendIBAN);
			if (accountDisplayName != null) {
				final Tuple3<String, String, String> t = new Tuple3<>(String.valueOf(account.getId()), Utils.addZWNJ(accountDisplayName), getAccountDisplayNameForTooltip(account, messages));
				resultList.add(t);
			}
		} else {
			Tuple3<String, String, String> empty = new Tuple3<>("", "", "");
			resultList.add(empty);
		}

		return Scala.toSeq(resultList);
	}

	private static String getAccountDisplayName(AccountType accountType, final boolean isUrgent, Account account, boolean appendIBAN) {
		String accountDisplayName;
		if (accountType == AccountType.IBAN) {

			// This preference is read with no user, so it is the same for everyone, and it is read
			// again on every call.
			boolean urgentAllowsIbanOnly = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, null)
					.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.URGENT_PAYMENT_ALLOWS_IBAN_ONLY);
			// Urgent payments need a BIC unless the SEPA-wide preference allows IBAN only.
			// Accounts without a BIC are then dropped by returning null.
			if (isUrgent && !urgentAllowsIbanOnly) {
				// BIC must be available for urgent transfer!
				if (account.getBic() == null || account.getBic().isEmpty()) {
					return null;
				}
			}

			accountDisplayName = Account.getInternationalDisplayName(account, false, false, false);
		} else if (accountType == AccountType.GERMAN || accountType == AccountType.GERMAN_EUR) {
			accountDisplayName = Account.getGermanDisplayName(account, false, false);
		} else {
			accountDisplayName = Account.getDefaultDisplayName(account);
		}

		// With appendIBAN the bank name and IBAN are added, e.g. "Name (Bank, DE00…)". The ",
		// IBAN" part is left out when the IBAN is null.
		if (appendIBAN) {
			StringBuilder sb = new StringBuilder(" (");
			sb.append(account.getBank().getDisplayName());
			if (account.getIban() != null) {
				sb.append(", ").append(account.getIban());
			}
			sb.append(")");
			accountDisplayName = accountDisplayName + sb.toString();
		} else {
			// Preference is set to show account name only, therefore we have to add some more info in brackets to make it an unique identifier
			accountDisplayName = accountDisplayName + Branding.getBranding().getAccountSuffix(account);
		}
		return accountDisplayName;
	}

	public static String getAccountDisplayNameForTooltip(Account account, Messages messages) {
		final StringBuilder sb = new StringBuilder();
		// Each part is added only when it is non-empty.
		if (!Accounts.getAccountNumber(account).isEmpty()) {
			sb.append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountNumberIban")).append(": ").append(Accounts.getAccountNumber(account));
		}
		if (!Accounts.getBankCode(account).isEmpty()) {
			sb.append(", ").append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.bankCodeBic")).append(": ").append(Accounts.getBankCode(account));
		}
		if (account.getCurrency() != null && !account.getCurrency().isEmpty()) {
			sb.append(", ").append(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.currency")).append(": ").append(account.getCurrency());
		}

		return sb.toString();
	}

	/**
	 * Gets the list of users to select originator in the list template page as {@link Seq}
	 */
	public static Seq<Tuple2<String, String>> getUsers(String username) {
		final List<Tuple2<String, String>> resultList = new ArrayList<>();
		resultList.add(Scala.Tuple("", ""));

		final User user = User.getUser(username);
		if (user == null) {
			return Scala.toSeq(resultList);
		}

		// Users of all of this user's tenants are listed, after an empty first entry. An unknown
		// user gets only that entry.
		for (User u : User.getAllForTenants(user.getTenants(), true)) {
			resultList.add(Scala.Tuple(String.valueOf(u.getId()), Utils.addZWNJ((u.getName()))));
		}

		return Scala.toSeq(resultList);
	}

	/**
	 * Gets the list of accounts for a user
	 * 
	 * @param accountType
	 *            the type of account that should be loaded
	 */
	public static List<Account> getAccounts(String userName, PmtType pmtType, AccountType accountType, boolean includeDeactivatedBanks) {
		final User user = User.getUser(userName);
		// includeDeactivatedBanks switches between all connections and active ones only.
		List<BankUser> bankUsers = includeDeactivatedBanks ? BankUser.findBanksForUser(user) : BankUser.findActiveBanksForUser(user);

		// Without a PmtType, accounts of all connections are loaded with no transfer type filter.
		if (pmtType == null) {
			final PermissionsLoader loader = new PermissionsLoader(user);
			return bankUsers.stream().map(u -> loader.loadAccounts(null, u, accountType)).flatMap(Collection::stream).collect(Collectors.toList());
		}

		final Map<BankUser, String> transferTypeForBanks = new HashMap<>();
		for (BankUser bankUser : bankUsers) {
			boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, bankUser.getBank().getTenant())
					.getBoolean(PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING);

			// With permission checks off the bank maps to null, which loads accounts without a
			// transfer type restriction. With checks on, a bank that has no transfer type for this
			// PmtType is left out entirely.
			if (!checkPermission) {
				transferTypeForBanks.put(bankUser, null);
			} else {
				final String transferType = SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
				if (transferType != null) {
					transferTypeForBanks.put(bankUser, transferType);
				}
			}
		}

		final List<Account> accounts = new ArrayList<>();
		final Set<Entry<BankUser, String>> entries = transferTypeForBanks.entrySet();
		final PermissionsLoader loader = new PermissionsLoader(user);
		for (Entry<BankUser, String> entry : entries) {
			final BankUser bankUser = entry.getKey();
			final String transferType = entry.getValue();
			// A null transfer type is passed as a null array, meaning no restriction. Otherwise it
			// is a one-element array.
			accounts.addAll(loader.loadAccounts(transferType == null ? null : new String[] { transferType }, bankUser, accountType));
		}

		return accounts;
	}

	public static boolean canUserCreatePayments(String userName, PmtType pmtType) {
		// payment types are valid if the user has permission for the given payment type on at least one account
		return !getAccounts(userName, pmtType, null, false).isEmpty();
	}

	public static String getAccountStatement(Messages messages, AwzelEntry entry) {
		String statementNumber = "";
		String statementDateString = "";
		if (entry == null || entry.getCmBooking() == null) {
			return "";
		} else {
			if (entry.getCmBooking() == null) {
				return "";
			}

			if (entry.getCmBooking().getStatement() != null && entry.getCmBooking().getStatement().getStatementNumberToDisplay() != null) {
				statementNumber = entry.getCmBooking().getStatement().getStatementNumberToDisplay().toString();
			}
			if (entry.getCmBooking() != null && entry.getCmBooking().getBookingDate() != null) {
				final Date statementDate = entry.getCmBooking().getBookingDate();
				// The booking date is formatted in the messages locale with SHORT style.
				statementDateString = DateFormat.getDateInstance(DateFormat.SHORT, messages.lang().locale()).format(new java.util.Date(statementDate.getTime()));
			}

			// Without a booking date the number-only text is used. With both a date and a number
			// the combined text is used.
			if (statementDateString.isEmpty()) {
				return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.awv.origin.statementNumber", statementNumber);
			} else {
				if (statementNumber.isEmpty()) {
					return BankingApiMessages.getString(messages.lang().locale(), "AccountOverviewLabelProvider.statementFromDate", statementDateString);
				} else {
					return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.statementNumberAndDate", statementNumber, statementDateString);
				}
			}
		}
	}

	/**
	 * On PaymentException this logs without the cause and returns "".
	 */
	public static String getOriginatorAccountFromPaymentData(PmtType pmtType, byte[] paymentData) {
		try {
			final PaymentHandler<?> payment = PaymentHandler.getHandler(pmtType, paymentData);
			return payment.getOriginatorAccount();
		} catch (PaymentException e) {
			BLLoggerPlay.error("Failed to load payment data!");
		}

		return "";
	}

	/**
	 * Gets the SEPA category list as {@link Seq}
	 * 
	 * @param urgent
	 *            should the urgent categories be loaded (only a few)?
	 * @return the list of categories
	 */
	public static Seq<Tuple2<String, String>> getSepaCategories(User user, Locale locale, boolean urgent) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));

		final boolean withSalaries = Util.displayOpenSalaries(user);
		final String[] categories;
		if (urgent) {
			categories = SEPAPaymentCategory.getUrgentPaymentCategories(withSalaries);
		} else {
			categories = SEPAPaymentCategory.getPaymentCategories(withSalaries);
		}

		for (String category : categories) {
			result.add(Scala.Tuple(category, SEPAPaymentCategory.getDescription(category, locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the SEPA purpose code list as {@link Seq}
	 * 
	 * @param urgent
	 *            should the urgent purpose codes be loaded (only a few)?
	 * @return the list of purpose codes
	 */
	public static Seq<Tuple2<String, String>> getSepaPurposeCodes(User user, Locale locale, boolean urgent) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));

		final boolean withSalaries = Util.displayOpenSalaries(user);
		final String[] purposeCodes;
		if (urgent) {
			purposeCodes = SEPAPurposeCode.getUrgentPaymentPurposeCodes(withSalaries);
		} else {
			purposeCodes = SEPAPurposeCode.getPurposeCodes(withSalaries);
		}

		for (String purposeCode : purposeCodes) {
			result.add(Scala.Tuple(purposeCode, SEPAPurposeCode.getDescription(purposeCode, locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the SEPA instruction list as {@link Seq}
	 * 
	 * @return the list of SEPA instruction priorities
	 */
	public static Seq<Tuple2<String, String>> getSepainstructionPriorities(Locale locale) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		result.add(Scala.Tuple("", ""));

		for (SEPAInstructionPriority instructionPriority : SEPAInstructionPriority.values()) {
			result.add(Scala.Tuple(instructionPriority.name(), instructionPriority.getDescription(locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the SEPA debit types
	 * 
	 * @return the list of debit types
	 */
	public static Seq<Tuple2<String, String>> getSepaDebitTypes(Locale locale) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		// COR1 is never offered here.
		for (SepaDebitType debitType : SepaDebitType.values()) {
			// COR1 is not offered here
			if (!debitType.equals(SepaDebitType.COR1)) {
				result.add(Scala.Tuple(debitType.name(), debitType.getDescription(locale)));
			}
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the SEPA debit sequence types
	 * 
	 * @return the list of debit types
	 */
	public static Seq<Tuple2<String, String>> getSepaSequenceTypes(Locale locale) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		for (SepaSequenceType sequenceType : SepaSequenceType.values()) {
			result.add(Scala.Tuple(sequenceType.name(), sequenceType.getDescription(locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the SEPA debit sequence types for recipients
	 * 
	 * @param includeEmptyLine
	 *            Include first empty line?
	 * @return the list of debit types
	 */
	public static Seq<Tuple2<String, String>> getRecipientSepaSequenceTypes(Messages messages, boolean includeEmptyLine) {
		final List<Tuple2<String, String>> result = new ArrayList<>();

		if (includeEmptyLine) {
			result.add(Scala.Tuple("", ""));
		}

		// Recipients only get one-off and recurring, with the recurring label taken from the
		// general messages.
		result.add(Scala.Tuple(SepaSequenceType.OOFF.name(), SepaSequenceType.OOFF.getDescription(messages.lang().locale())));
		result.add(Scala.Tuple(SepaSequenceType.RCUR.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sequenceType.repeating")));

		return Scala.toSeq(result);
	}

	/**
	 * Gets the currency list as {@link Seq}
	 */
	public static Seq<Tuple2<String, String>> getCurrencies() {
		return getCurrencies(false);
	}

	/**
	 * Gets the currency list as {@link Seq}
	 * 
	 * @param includeEmpty
	 *            Include an empty first entry?
	 */
	public static Seq<Tuple2<String, String>> getCurrencies(boolean includeEmpty) {
		try {
			final String[] currencies = CurrenciesLoader.getCurrencies();
			final List<Tuple2<String, String>> result = new ArrayList<>();

			if (includeEmpty) {
				result.add(Scala.Tuple("", ""));
			}

			// A null array yields no currencies, just the optional empty line.
			for (int i = 0; currencies != null && i < currencies.length; i++) {
				result.add(Scala.Tuple(currencies[i], currencies[i]));
			}

			return Scala.toSeq(result);
		} catch (IOException e) {
			BLLoggerPlay.warning("Failed to load currencies!", e);
		}

		// Returns null when the currency list cannot be loaded, so callers must cope with null.
		return null;
	}

	/**
	 * Gets the DTAZV payment types (foreign subsequent payment) the user can select
	 * 
	 * @return the list of payment types
	 */
	public static Seq<Tuple2<String, String>> getDtazvPaymentTypes(Locale locale) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		List<DtazvPaymentType> excludedPaymentTypes = Branding.getBranding().excludedDtazvPaymentTypes();

		for (DtazvPaymentType dtazvPaymentType : DtazvPaymentType.values()) {
			// A null exclusion list excludes nothing.
			if (excludedPaymentTypes == null || !excludedPaymentTypes.contains(dtazvPaymentType)) {
				result.add(Scala.Tuple(dtazvPaymentType.getKey(), dtazvPaymentType.getDescription(locale)));
			}
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the DTAZV fee types the user can select
	 * 
	 * @return the list of fee types
	 */
	public static Seq<Tuple2<String, String>> getDtazvFeeTypes(Locale locale) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		for (DtazvFeeType feeType : DtazvFeeType.values()) {
			result.add(Scala.Tuple(feeType.getKey(), feeType.getDescription(locale)));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the DTAZV instruction codes (foreign subsequent payment) the user can select
	 * 
	 * @param isUrgentPayment
	 *            Is it an urgent payment?
	 * @return the list of instruction codes
	 */
	public static Seq<Tuple2<String, String>> getDtazvInstructionCodes(boolean isUrgentPayment, Locale locale) {
		final List<Tuple2<String, String>> result = new ArrayList<>();

		for (DtazvInstructionCode instructionCode : DtazvInstructionCode.values()) {
			// Urgent payments only offer codes marked usable for EUE.
			if (!isUrgentPayment || instructionCode.isUsedForEue()) {
				result.add(Scala.Tuple(instructionCode.getKey(), instructionCode.getDescription(locale)));
			}
		}
		return Scala.toSeq(result);
	}

	/**
	 * Gets the DTAZV counter value instruction codes
	 * 
	 * @param messages
	 *            the current messages
	 * @return the list of instruction codes
	 */
	public static Seq<Tuple2<String, String>> getDtazvCounterValueInstructionCodes(Messages messages) {
		// Only this one code is offered.
		return Scala.toSeq(Collections.singletonList(Scala.Tuple("91", messages.at("dtazvpayment.instructioncode91"))));
	}

	/**
	 * Gets the countries seq
	 */
	public static Seq<Tuple2<String, String>> getCountries(Locale locale, boolean includeEmptyLine) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		final CountriesLoader countriesLoader = CountriesLoader.getInstance(locale);
		if (includeEmptyLine) {
			result.add(Scala.Tuple("", ""));
		}

		// Codes and names are read as parallel arrays of equal length.
		for (int i = 0; i < countriesLoader.getCountryCodes().length; i++) {
			result.add(Scala.Tuple(countriesLoader.getCountryCodes()[i], countriesLoader.getCountryNames()[i]));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets the HTD info of all active bank connections of the user
	 */
	public static List<BankUserHtdInfo> getBankAddressFromHTD(User user) {
		final List<BankUserHtdInfo> result = new ArrayList<>();
		// Active connections without HTD info are skipped.
		for (BankUser bankUser : BankUser.findActiveBanksConnection(user)) {
			BankUserHtdInfo htdinfo = BankUserHtdInfo.findForBankUser(bankUser);
			if (htdinfo != null) {
				result.add(htdinfo);
			}
		}

		return result;
	}

	public static String getCountry(Locale locale, String countryCode) {
		CountriesLoader countriesLoader = CountriesLoader.getInstance(locale);

		return countriesLoader.getCountryName(countryCode);
	}

	/**
	 * Gets a list of all available payment folders
	 * 
	 * @param messages
	 *            the current messages
	 * @param excluding
	 *            folders that should not be in the list
	 */
	public static Seq<Tuple2<String, String>> getFolders(User user, Messages messages, PaymentFolder... excluding) {
		final List<Tuple2<String, String>> resultList = new ArrayList<>();

		boolean exclude = false;
		for (PaymentFolder f : excluding) {
			if (f == null || f.getId() == null) {
				continue;
			}
			// A folder with id -2 in the exclusions suppresses the "no folder" entry, which uses
			// the same id.
			if (f.getId() == -2) {
				exclude = true;
				break;
			}
		}
		if (!exclude) {
			resultList.add(Scala.Tuple("-2", messages.at("payment.nofolder")));
		}

		for (PaymentFolder paymentFolder : PaymentFolder.findAll(user)) {
			exclude = false;
			for (PaymentFolder f : excluding) {
				// Real folders are removed when they are equal to an excluded one.
				if (paymentFolder.equals(f)) {
					exclude = true;
					break;
				}
			}
			if (!exclude) {
				// append tenant name, if there are multiple tenants
				String folderName = paymentFolder.getName();
				// The tenant name is appended only for users with more than one tenant, so folders
				// with equal names stay distinguishable.
				if (user.getTenants().size() > 1) {
					folderName += " (" + paymentFolder.getTenant().getName() + ")";
				}
				resultList.add(Scala.Tuple(String.valueOf(paymentFolder.getId()), Utils.addZWNJ(folderName)));
			}
		}

		return Scala.toSeq(resultList);
	}

	public static int countOpenPaymentsForFolder(String username, int folderId) {
		final User user = User.getUser(username);
		final PaymentFolder folder = PaymentFolder.findById(folderId, user);
		final boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);

		// The last argument hides salary payments for users not allowed to see them.
		return OpenPayment.getOpenPaymentsCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
	}

	public static int countPeriodicPaymentsForFolder(String username, int folderId) {
		final User user = User.getUser(username);
		final PaymentFolder folder = PaymentFolder.findById(folderId, user);
		final boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);

		return PeriodicPayment.getPeriodicPaymentsCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
	}

	public static int countSignedPaymentsForFolder(String username, int folderId) {
		final User user = User.getUser(username);
		final PaymentFolder folder = PaymentFolder.findById(folderId, user);
		final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		final boolean onlyPaymentsWithPermission = store.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);
		final boolean showAllPayments = store.getBoolean(PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS);

		return SignedPayment.getSignedPaymentsCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user), showAllPayments);
	}

	public static int countPaymentTemplatesForFolder(String username, int folderId) {
		final User user = User.getUser(username);
		final PaymentFolder folder = PaymentFolder.findById(folderId, user);
		final boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);

		return PaymentTemplate.getPaymentTemplatesCount(user, folder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
	}

	public static String getSendStateDescription(Send send, Messages messages) {
		return SendUtil.getExtendedState(send, messages.lang().toLocale());
	}

	public static String getSendTicket(Send send, Locale locale) {
		SendOrderHandler handler = new SendOrderHandler(send);
		String ticket = handler.getTicketFromProtocol(locale);
		// A display message is generated only when the protocol has no ticket and a data file
		// exists. Failures are logged, and "" is returned instead of null.
		if (ticket == null && handler.getDataFile() != null) {
			try {
				ticket = Util.getDisplayMessage(send, locale);
			} catch (Exception e) {
				BLLoggerPlay.error("Failed to generate accompanying ticket for send order!", e);
			}
		}
		if (ticket == null) {
			ticket = "";
		}

		return ticket;
	}

	public static Integer getSendId(int paymentId) {
		SignedPayment pay = DB.find(SignedPayment.class, paymentId);
		// Returns null when the payment or its send is missing.
		if (pay == null || pay.getSend() == null) {
			return null;
		}
		return pay.getSend().getId();
	}

	public static Integer getSignedOrCancelledOrderDetailsFromSend(int paymentId) {
		Send send = PaymentUtils.getSend(paymentId);
		String ot = send.getOrderType();
		String on = send.getOrderNumber();
		BankSettings bank = send.getBank();
		PmtType pmtType = send.getPmtType();
		Query<DsOrderDetails> q = DB.find(DsOrderDetails.class);
		q.where().add(Expr.eq("bank_id", bank.getBankId()));
		q.where().add(Expr.eq("pmt_type", pmtType.ordinal()));
		q.where().add(Expr.eq("file_type", ot));
		q.where().add(Expr.eq("order_id", on));
		DsOrderDetails dsOrderDetails = q.findOne();
		if (dsOrderDetails == null) {
			return null;
		}
		return dsOrderDetails.getId();
	}

	public static Send getSend(int sendId) {
		return DB.find(Send.class, sendId);
	}

	public static String getSignedPaymentStateDescription(SignedPayment signedPayment, Messages messages) {
		return SendUtil.getExtendedState(signedPayment, messages.lang().toLocale());
	}

	public static boolean isErrorState(Send.State state) {
		// Both a failed finish and a still-missing signature count as errors.
		return Send.State.FINISHED_ERROR.equals(state) || Send.State.SIGNATURE_STILL_MISSING.equals(state);
	}

	/**
	 * Gets a structured address data
	 * 
	 * @param dept
	 *            department
	 * @param subDept
	 *            sub department
	 * @param street
	 *            street name
	 * @param buildingNumber
	 *            building number
	 * @param buildingName
	 *            building name
	 * @param floor
	 *            floor
	 * @param town
	 *            town name
	 * @param postCode
	 *            post code
	 * @param subCountry
	 *            country sub division
	 * @param countryCode
	 *            country code
	 * @return the address data
	 */
	public static AddressData getStructuredAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName, String floor, String town, String postCode,
			String subCountry, String countryCode) {
		return getFullAddressData(dept, subDept, street, buildingNumber, buildingName, floor, town, postCode, subCountry, (String[]) null, countryCode);
	}

	/**
	 * Gets a structured address data
	 * 
	 * @param dept
	 *            department
	 * @param subDept
	 *            sub department
	 * @param street
	 *            street name
	 * @param buildingNumber
	 *            building number
	 * @param buildingName
	 *            building name
	 * @param floor
	 *            floor
	 * @param town
	 *            town name
	 * @param postCode
	 *            post code
	 * @param subCountry
	 *            country sub division
	 * @param addressLines
	 *            address lines
	 * @param countryCode
	 *            country code
	 * @return the address data
	 */
	public static AddressData getFullAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName, String floor, String town, String postCode,
			String subCountry, String addressLines, String countryCode) {
		// CRLF and LFCR become one break and a lone CR is deleted, not treated as a break.
		// "a\r\nb" gives ["a","b"], while "a\rb" gives ["ab"].
		final String[] splitAddress = addressLines != null ? addressLines.replace("\r\n", "\n").replace("\n\r", "\n").replace("\r", "").split("\n") : null;
		return getFullAddressData(dept, subDept, street, buildingNumber, buildingName, floor, town, postCode, subCountry, splitAddress, countryCode);
	}

	/**
	 * Gets a structured address data and set as many sub fields from given string address lines as possible
	 * 
	 * @param dept
	 *            department
	 * @param subDept
	 *            sub department
	 * @param street
	 *            street name
	 * @param buildingNumber
	 *            building number
	 * @param buildingName
	 *            building name
	 * @param floor
	 *            floor
	 * @param town
	 *            town name
	 * @param postCode
	 *            post code
	 * @param subCountry
	 *            country sub division
	 * @param addressLines
	 *            address lines
	 * @param countryCode
	 *            country code
	 * @return the address data
	 */
	public static AddressData getFullAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName, String floor, String town, String postCode,
			String subCountry, Collection<String> addressLines, String countryCode) {
		// The collection is copied into an array and handled like the array overload.
		return getFullAddressData(dept, subDept, street, buildingNumber, buildingName, floor, town, postCode, subCountry, addressLines.toArray(addressLines.toArray(new String[0])), countryCode);
	}

	/**
	 * Gets a structured address data and set as many sub fields from given string address lines as possible
	 * 
	 * @param dept
	 *            department
	 * @param subDept
	 *            sub department
	 * @param street
	 *            street name
	 * @param buildingNumber
	 *            building number
	 * @param buildingName
	 *            building name
	 * @param floor
	 *            floor
	 * @param town
	 *            town name
	 * @param postCode
	 *            post code
	 * @param subCountry
	 *            country sub division
	 * @param addressLines
	 *            address lines
	 * @param countryCode
	 *            country code
	 * @return the address data
	 */
	public static AddressData getFullAddressData(String dept, String subDept, String street, String buildingNumber, String buildingName, String floor, String town, String postCode,
			String subCountry, String[] addressLines, String countryCode) {
		// Only the first two address lines are parsed, and any further lines are ignored.
		final String addressLine1 = addressLines != null && addressLines.length >= 1 ? addressLines[0] : null;
		final String addressLine2 = addressLines != null && addressLines.length >= 2 ? addressLines[1] : null;

		AddressData addressData = AddressData.getStructuredAddress(addressLine1, addressLine2, countryCode);
		// If the lines cannot be parsed into a structure, an empty AddressData is filled from the
		// explicit fields alone.
		if (addressData == null) {
			addressData = new AddressData();
		}

		// Always override with explicit data
		if (dept != null) {
			addressData.setDepartment(dept);
		}
		if (subDept != null) {
			addressData.setSubDepartment(subDept);
		}
		if (street != null) {
			addressData.setStreetName(street);
		}
		if (buildingNumber != null) {
			addressData.setBuildingNumber(buildingNumber);
		}
		if (buildingName != null) {
			addressData.setBuildingName(buildingName);
		}
		if (floor != null) {
			addressData.setFloor(floor);
		}
		if (town != null) {
			addressData.setTownName(town);
		}
		if (postCode != null) {
			addressData.setPostCode(postCode);
		}
		if (subCountry != null) {
			addressData.setCountrySubDivision(subCountry);
		}
		if (countryCode != null) {
			addressData.setCountry(countryCode);
		}

		return addressData;
	}

	/**
	 * Gets a line for a DK payment with automatic conversion for structured addresses
	 * 
	 * @see AddressData#convertToDKSepaAddress(AddressData)
	 * @param address
	 *            the structured address, that may have to be converted
	 * @param addressLine1
	 *            an optionally supplied address line 1
	 * @return addressLine1 if not empty or the first automatically generated address line
	 */
	public static String getDKAddressLine1(AddressData address, String addressLine1) {
		return getDKAddressLine(address, addressLine1, 1);
	}

	/**
	 * Gets a line for a DK payment with automatic conversion for structured addresses
	 * 
	 * @see AddressData#convertToDKSepaAddress(AddressData)
	 * @param address
	 *            the structured address, that may have to be converted
	 * @param addressLine2
	 *            an optionally supplied address line 2
	 * @return addressLine2 if not empty or the second automatically generated address line
	 */
	public static String getDKAddressLine2(AddressData address, String addressLine2) {
		return getDKAddressLine(address, addressLine2, 2);
	}

	private static String getDKAddressLine(AddressData address, String addressLine, int lineNumber) {
		// A non-empty given line always wins. After that come the DK-converted structured lines,
		// then the stored address lines, then "". lineNumber is 1-based.
		if (addressLine != null && !addressLine.isEmpty()) {
			return addressLine;
		}

		if (address != null) {
			// First check structured address, then fall back to original address lines
			final List<String> convertedStructuredAddressLines = AddressData.convertToDKSepaAddress(address).getAddressLines();
			if (convertedStructuredAddressLines != null && convertedStructuredAddressLines.size() >= lineNumber) {
				return convertedStructuredAddressLines.get(lineNumber - 1);
			}
			final List<String> addressLines = address.getAddressLines();
			if (addressLines != null && addressLines.size() >= lineNumber) {
				return addressLines.get(lineNumber - 1);
			}
		}

		return "";
	}

	/**
	 * Gets the periodic payment execution intervals seq
	 */
	public static Seq<Tuple2<String, String>> getPeriodicPaymentIntervals(Messages messages) {
		final List<Tuple2<String, String>> result = new ArrayList<>();
		for (ExecutionInterval interval : PeriodicPayment.ExecutionInterval.values()) {
			result.add(new Tuple2<>(interval.name(), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.executionInterval." + interval.getCode())));
		}

		return Scala.toSeq(result);
	}

	/**
	 * Gets a list of all SEPA creditor IDs, unique without doublets
	 * 
	 * @param username
	 *            The current user's name
	 * @return A list with all SEPA creditor IDs, sorted alphabetically
	 */
	public static List<String> getCreditorIds(String username) {
		final User user = User.getUser(username);
		final List<String> result = new ArrayList<>();

		for (PaymentOriginator paymentOriginator : PaymentOriginator.findSEPAOriginators(user.getTenants())) {
			SepaOriginatorData sepaOriginator = new SepaOriginatorData();
			try {
				sepaOriginator.setPaymentOriginator(paymentOriginator);
				// Null or empty ids are skipped and duplicates are kept once. An originator
				// failing with IOException is skipped, and the rest are still returned.
				if (sepaOriginator.getCreditorId() != null && !sepaOriginator.getCreditorId().isEmpty() && !result.contains(sepaOriginator.getCreditorId())) {
					result.add(sepaOriginator.getCreditorId());
				}
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load SEPA creditor IDs!", e);
			}
		}
		Collections.sort(result);

		return result;
	}

	/**
	 * Gets a list of all SEPA creditors including creditor names, sorted by name
	 * 
	 * @param username
	 *            The current user's name
	 * @return A list with Tuple2 containing the creditor name and the creditor ID, sorted by name
	 */
	public static Seq<Tuple2<String, String>> getCreditors(String username) {
		final User user = User.getUser(username);
		final List<Tuple2<String, String>> result = new ArrayList<>();

		for (PaymentOriginator paymentOriginator : PaymentOriginator.findSEPAOriginators(user.getTenants())) {
			SepaOriginatorData sepaOriginator = new SepaOriginatorData();
			try {
				sepaOriginator.setPaymentOriginator(paymentOriginator);
				result.add(Scala.Tuple(sepaOriginator.getName(), sepaOriginator.getCreditorId()));
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to load SEPA creditor IDs!", e);
			}
		}
		// Sorted by creditor name, with null tuples last.
		result.sort((o1, o2) -> {
			if (o1 == null) {
				return o2 == null ? 0 : 1;
			} else if (o2 == null) {
				return -1;
			}

			if (o1._1 == null) {
				return o2._1 == null ? 0 : 1;
			} else if (o2._1 == null) {
				return -1;
			}
			return o1._1.compareTo(o2._1);
		});

		return Scala.toSeq(result);
	}

	/**
	 * Is a payment with the given order type / file format a credit payment? Both order type or file format (fileFormat) can be given here, but at least one must be given
	 * 
	 * @param orderType
	 *            The order type, or null
	 * @param fileFormat
	 *            The file format, or null
	 * @return true, if it is a credit payment
	 */
	public static boolean isCredit(String orderType, String fileFormat) {
		// A non-empty file format takes precedence over the order type.
		final String orderTypeOrFileFormat = fileFormat != null && !fileFormat.isEmpty() ? fileFormat : orderType;

		return !SepaApi.isDebitOrderType(orderTypeOrFileFormat);
	}

	/**
	 * Is the given send order external, i.e. its signed payment is not a manual payment (checked via source of signed payment)
	 * 
	 * @param send
	 *            The send order
	 * @return true, if the order is external
	 */
	public static boolean isSendItemExternal(Send send) {
		// Only one signed payment is looked at. When none exists, the send is treated as external.
		SignedPayment sp = DB.find(SignedPayment.class).where().eq("send", send).setMaxRows(1).findOne();
		if (sp != null) {
			return !sp.isManualPayment();
		} else {
			// No signed payment found, assume it is external
			return true;
		}
	}

	/**
	 * Is the signed payment recallable?
	 * 
	 * @param id
	 *            The signed payment id
	 * @param user
	 *            The current user
	 * @return true, if it is recallable
	 */
	public static boolean isSignedPaymentRecallable(Integer id, User user) {
		SignedPayment payment = DB.find(SignedPayment.class).where().eq("id", id).findOne();
		// A payment without a send is never recallable.
		if (payment != null && payment.getSend() != null) {
			return PaymentUtils.isSentItemRecallable(payment.getSend().getId(), user);
		}

		return false;
	}

	/**
	 * Is the send order cancellable?
	 * 
	 * @param id
	 *            The signed payment id
	 * @return true, if it is cancellable
	 */
	public static boolean isSignedPaymentCancellable(Integer id) {
		SignedPayment payment = DB.find(SignedPayment.class).where().eq("id", id).findOne();

		// A payment without a send is never cancellable.
		if (payment != null && payment.getSend() != null) {
			return SendUtil.isCancellableState(payment.getSend().getState());
		}

		return false;
	}

	/**
	 * Is the send order recallable?
	 * 
	 * @param sendId
	 *            The send order id
	 * @param user
	 *            The current user
	 * @return true, if it is recallable
	 */
	public static boolean isSentItemRecallable(Integer sendId, User user) {
		Send sentItem = DB.find(Send.class).where().eq("id", sendId).findOne();
		if (sentItem != null) {
			// Do we have the rights to recall a payment in general? There might also be an error message replied for this user when he has no rights!
			String permissionError = SepaCallbackApi.checkSepaCallbackPermission(user, sentItem, Locale.getDefault());
			if (permissionError != null) {
				return false;
			}

			// Check if it is a possible callback call or if just by the way it has the correct state
			return SepaCallbackApi.isCallbackAllowed(
					new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(de.garvovio.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES),
					sentItem);
		}

		return false;
	}

	/**
	 * Gets the webhelp URL for the edit page
	 * 
	 * @param paymentContextType
	 *            Payment context for loading
	 * @param pmtType
	 *            The payment type
	 */
	public static String getEditHelpUrl(PaymentContextType paymentContextType, PmtType pmtType) {
		// Within SEPA types, foreign is checked before debit, and cheque only among foreign types.
		// Reordering would change which page is chosen.
		if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
			if (SepaPaymentForm.isSepaPmtType(pmtType)) {
				if (SepaApi.isForeignPayment(pmtType)) {
					if (SepaApi.isChequePayment(pmtType)) {
						return "payments/xml-cheque";
					} else {
						return "payments/xml-transfer";
					}
				} else {
					if (SepaApi.isDebitPmtType(pmtType)) {
						return "payments/sepa-debit";
					} else {
						return "payments/sepa-transfer";
					}
				}
			} else if (DtazvPaymentForm.isAzvPmtType(pmtType)) {
				return "payments/foreign-transfer";
			} else if (Mt101PaymentForm.isMt101PmtType(pmtType)) {
				return "payments/mt101-transfer";
			} else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType)) {
				return "payments/tax-payment";
			} else if (PostbarPaymentForm.isPostbarPmtType(pmtType)) {
				return "payments/postbar-payment";
			}

			// Here comes all format not yet included
			return "payments/record-payment";
		} else if (paymentContextType == PaymentContextType.SIGNED_PAYMENT) {
			return "payments/signed-payments";
		} else if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT || paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT
				|| paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT) {
			return "payments/periodic-payment";
		} else if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE) {
			return "payments/payment-template";
		} else if (paymentContextType == PaymentContextType.OPEN_DES_DETAILS) {
			return "orders/payment-details";
		} else if (paymentContextType == PaymentContextType.DES_HISTORY_DETAILS) {
			return "orders/signed-order";
		}

		// Here comes all context type without payment type
		// Here comes all which are not implemented yet
		return null;
	}

	/**
	 * Creates the java script parameter for the current user name, the WebSocket URL and the payment ID
	 *
	 * @param request
	 *            The current request
	 * @param paymentId
	 *            The payment ID
	 * @param inEditMode
	 *            Are we currently in edit mode (or only in view mode)?
	 */
	public static String getEditPaymentJsParameters(Http.Request request, Integer paymentId, boolean inEditMode) {
		// Use a JSON object for transferring the values to avoid escaping problems
		ObjectNode resultJson = Json.newObject();
		if (inEditMode) {
			// The WebSocket URL is sent only in edit mode. In view mode the key is absent.
			resultJson.put("wsUrl", Utils.webSocketUrl(routes.Payments.editPaymentController(), request));
		}
		resultJson.put("user", request.attrs().get((Security.USERNAME)));
		resultJson.put("paymentId", paymentId);

		// asciiStringify escapes every non-ASCII character, so the US_ASCII bytes lose nothing.
		// Base64 then lets the value be embedded without further escaping.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Gets the clearing systems as seq
	 * 
	 * @return The Tuple2 containing the clearing system and a display name
	 */
	public static Seq<Tuple2<String, String>> getClearingSystems() {
		final List<Tuple2<String, String>> result = new ArrayList<>();

		// Prefer BIC
		result.add(new Tuple2<>("bic", "BIC"));

		// Collect country specific clearing systems
		final List<Tuple2<String, String>> clearingSystems = new ArrayList<>();
		for (ClearingSystem clearingSystem : ClearingSystem.values()) {
			clearingSystems.add(Scala.Tuple(clearingSystem.name(), clearingSystem.getDescription()));
		}
		clearingSystems.sort(Comparator.comparing(Tuple2::_2));

		// And add them all
		result.addAll(clearingSystems);

		return Scala.toSeq(result);
	}

	/**
	 * Creates a new CSV format reader or writer for the given bank and payment type
	 * 
	 * @param bank
	 *            the bank
	 * @param pmtType
	 *            the payment type
	 * @param formatString
	 *            the format string
	 * @param language
	 *            the language
	 */
	public static Format2 getCsvFormat2(BankSettings bank, PmtType pmtType, String formatString, String language) {
		final Format2 format = new Format2(formatString, language, new XLSColumHandler());
		// These flags are derived from the PmtType so the reader or writer produces instant or
		// international payments as required.
		format.setCreateInstantPayments(SepaApi.isInstantCreditPaymentType(pmtType));
		format.setCreateInternationalPayments(SepaApi.isForeignPayment(pmtType));

		GeneralSEPAWriter.Version sepaVersion = SepaSchemeHandler.getSepaVersion(bank, pmtType);
		// Without a bank-specific SEPA version a default is chosen. Debit is checked before
		// foreign, and credit is the fallback.
		if (sepaVersion == null) {
			if (SepaApi.isDebitPmtType(pmtType)) {
				sepaVersion = GeneralSEPAWriter.DEFAULT_DEBIT_VERSION;
			} else if (SepaApi.isForeignPayment(pmtType)) {
				sepaVersion = GeneralSEPAWriter.DEFAULT_FOREIGN_VERSION;
			} else {
				sepaVersion = GeneralSEPAWriter.DEFAULT_CREDIT_VERSION;
			}
		}
		format.setSepaVersion(sepaVersion);

		return format;
	}

	/**
	 * Converts the purpose into the format required for MT101
	 * 
	 * @return all 4 fields set (empty if not set before) with 35 chars per line
	 */
	public static String[] createMt101PurposeLines(String purpose) {
		if (purpose == null) {
			purpose = "";
		}
		// 4 lines of 35 chars cap the converted purpose at 140 characters.
		final int maxLineLength = 35;
		final int maxLineCount = 4;
		// Replace any illegal characters
		purpose = Mt101PaymentForm.convertToMt101StringFormat(purpose, maxLineCount * maxLineLength);
		// Only MT101 lines are also passed through addSpaceWhenLineStartsWithMinus. DTAZV lines
		// are not.
		return StringUtils.addSpaceWhenLineStartsWithMinus(createPurposeLines(purpose, maxLineCount, maxLineLength), maxLineCount, maxLineLength);
	}

	/**
	 * Converts the purpose into the format required for DTAZV
	 * 
	 * @return all 4 fields set (empty if not set before) with 35 chars per line
	 */
	public static String[] createDtazvPurposeLines(String purpose) {
		if (purpose == null) {
			purpose = "";
		}

		final int maxLineLength = 35;
		final int maxLineCount = 4;

		// Replace any illegal characters
		purpose = DtazvPaymentForm.convertToDtazvStringFormat(purpose, maxLineCount * maxLineLength);
		return createPurposeLines(purpose, maxLineCount, maxLineLength);
	}

	/**
	 * Creates purpose lines from a single purpose line string
	 * 
	 * @param purpose
	 *            The purpose string
	 * @param maxLineCount
	 *            the max numbers of purpose lines
	 * @param maxLineLength
	 *            the max length of a purpose line
	 * @return array of strings each max maxLineLength char
	 */
	public static String[] createPurposeLines(String purpose, final int maxLineCount, final int maxLineLength) {
		if (purpose == null) {
			purpose = "";
		}
		final List<String> newPurposeLines = new ArrayList<>();
		// The result always has exactly maxLineCount entries. With 4 lines of 35 a 40-char purpose
		// gives [35 chars, 5 chars, "", ""], and anything past 140 chars is dropped.
		for (int i = 0; i < maxLineCount; i++) {
			final String bySubstring;
			// This guard keeps substring from starting beyond the end once the purpose has run
			// out.
			if (purpose.length() <= i * maxLineLength) {
				bySubstring = "";
			} else {
				bySubstring = purpose.substring(i * maxLineLength, Math.min((i + 1) * maxLineLength, purpose.length()));
			}
			newPurposeLines.add(bySubstring);
		}
		return newPurposeLines.toArray(new String[0]);
	}

}

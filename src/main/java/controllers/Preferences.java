/*
 * Backs the Play settings pages for personal, installation-wide and per-tenant preferences: it
 * decides which preference constants belong on each page, loads their stored values into a dynamic
 * form, saves edited values and resets chosen ones to their defaults. Static getters filter fixed
 * lists of DatabasePreferenceConstant by Type through isOfType and cache the result per Type in
 * static maps, and getAllPreferences groups those cached lists by application id and Category. The
 * controller actions walk that grouping, keep only the preferences that showPreferenceForUser
 * allows, and read or write each one through a DatabasePreferenceStore scoped to the application,
 * user and tenant. Form field names come from getFormId, so loading, rendering and updating must
 * all build them the same way. Further actions start data cleanups, unlock open payments and
 * change the user's password.
 */
package controllers;

import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.PreferenceUtil;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.api.JdbcSettings;
import de.garvovio.banking.database.vo.ApplicationInfo;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.ds.api.DsCleanUp;
import de.garvovio.banking.mt940.api.CmCleanUp;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.transfer.api.TransferCleanUp;
import de.garvovio.persistence.DBType;
import de.garvovio.util.PaymentUtils;

import io.ebean.Transaction;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import javax.inject.Inject;

import models.ChangePasswordForm;
import models.LoadDefaultPreferencesForm;
import models.WebAuthnData;
import models.preferences.PreferenceChangedHandler;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.libs.ws.WSClient;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Option;
import scala.Symbol;
import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

import views.Utils;
import views.html.settings.adminsettings;
import views.html.settings.loadDefaultPreferences;
import views.html.settings.preferences;

/**
 * Every action here runs behind the Settings authenticator, and each one reads the logged-in user
 * name from the Security.USERNAME request attribute that this authentication sets.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public final class Preferences extends Controller {

	/**
	 * Selects which settings page is being handled. It drives the filter in isOfType, whether a
	 * tenant is passed to DatabasePreferenceStore, and which template renders the page.
	 */
	public enum Type {
		PERSONAL_SETTING,
		ADMIN_SETTING,
		TENANT_SETTING,
	}

	/**
	 * Sections of the settings pages. Constants sharing a prefix (GENERAL, TRANSFER, EDS,
	 * PAYMENTS, CM, AWV) form one area, and getLocalizedName relies on those prefixes and on the
	 * CLEANUP, DISPLAY and PRINT parts of each name, so new constants must follow the same naming.
	 */
	public enum Category {

		GENERAL,
		GENERAL_PRINT,
		GENERAL_PASSWORD,
		GENERAL_UPDATE,

		TRANSFER,
		TRANSFER_SEND_REPORT,
		TRANSFER_CLEANUP,
		TRANSFER_CLEANUP_SENT,
		TRANSFER_CLEANUP_FETCHED,
		TRANSFER_CLEANUP_NOTIFICATIONS,
		TRANSFER_CLEANUP_PROTOCOL,

		EDS,
		EDS_CLEANUP,
		EDS_CLEANUP_SIGNED,
		EDS_CLEANUP_REJECTED,

		PAYMENTS,
		PAYMENTS_SEPA,
		PAYMENTS_DISPLAY,
		PAYMENTS_PRINT,

		CM,
		CM_DISPLAY,
		CM_PRINT,

		CM_CLEANUP,
		CM_CLEANUP_STATEMENTS,
		CM_CLEANUP_ADVICES,
		CM_CLEANUP_DTI,
		CM_CLEANUP_EXPORTED_FILES,

		AWV;

		/**
		 * Builds the section heading from up to three parts joined by " - ": an area label chosen
		 * by name prefix, a generic suffix when the name contains CLEANUP, DISPLAY or PRINT, and a
		 * specific suffix for single constants. For TRANSFER_CLEANUP_SENT this gives the transfer
		 * tab text, then the cleanup text, then the label of the CLEAN_SEND_FILES constant in the
		 * messages locale. For plain GENERAL only the general label is returned.
		 */
		public String getLocalizedName(Messages messages) {
			String result = "";
			if (name().startsWith("TRANSFER")) {
				result = messages.at("preferences.tabtransfer");
			} else if (name().startsWith("EDS")) {
				result = messages.at("bankdetails.des");
			} else if (name().startsWith("PAYMENTS")) {
				result = messages.at("preferences.tabpayments");
			} else if (name().startsWith("CM")) {
				result = messages.at("preferences.tabcm");
			} else if (name().startsWith("AWV")) {
				result = messages.at("awv");
			} else {
				// GENERAL and any GENERAL_ constant fall through to here, because none of the
				// prefixes checked above match them.
				result = BankingApiMessages.getString("GeneralMessages.general", messages.lang().locale());
			}

			// No constant name contains more than one of CLEANUP, DISPLAY and PRINT, so at most
			// one generic suffix is added, and the order of the checks only decides which is
			// tested first.
			if (name().contains("CLEANUP")) {
				result += " - " + messages.at("preferences.cleanup");
			} else if (name().contains("DISPLAY")) {
				result += " - " + messages.at("preferences.displaysettings");
			} else if (name().contains("PRINT")) {
				result += " - " + messages.at("preferences.printsettings");
			}

			// This third part is separate from the generic one, so a constant such as
			// CM_CLEANUP_DTI ends up with both the cleanup suffix and its own label. Constants not
			// listed here, for example CM_DISPLAY, stop after the generic suffix.
			if (this == GENERAL_PASSWORD) {
				result += " - " + messages.at("preferences.passwordrequirements");
			} else if (this == GENERAL_UPDATE) {
				result += " - " + messages.at("preferences.loadDefaults.updatePrefs");
			} else if (this == TRANSFER_SEND_REPORT) {
				result += " - " + messages.at("preferences.sendreport");
			} else if (this == TRANSFER_CLEANUP_SENT) {
				result += " - " + de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES.getLabel(messages.lang().locale());
			} else if (this == TRANSFER_CLEANUP_FETCHED) {
				result += " - " + de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES.getLabel(messages.lang().locale());
			} else if (this == TRANSFER_CLEANUP_NOTIFICATIONS) {
				result += " - " + de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES.getLabel(messages.lang().locale());
			} else if (this == TRANSFER_CLEANUP_PROTOCOL) {
				result += " - " + de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL.getLabel(messages.lang().locale());
			} else if (this == EDS_CLEANUP_SIGNED) {
				result += " - " + PreferenceConstants.DS_CLEAN_SIGNED.getLabel(messages.lang().locale());
			} else if (this == EDS_CLEANUP_REJECTED) {
				result += " - " + PreferenceConstants.DS_CLEAN_REJECTED.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_STATEMENTS) {
				result += " - " + CmPreferenceConstants.CLEAN_STATEMENTS.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_ADVICES) {
				result += " - " + CmPreferenceConstants.CLEAN_ADVICES.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_DTI) {
				result += " - " + CmPreferenceConstants.CLEAN_DTI_FILES.getLabel(messages.lang().locale());
			} else if (this == CM_CLEANUP_EXPORTED_FILES) {
				result += " - " + CmPreferenceConstants.CLEAN_EXPORTED_FILES.getLabel(messages.lang().locale());
			} else if (this == PAYMENTS_SEPA) {
				result += " - " + messages.at("bankdetails.sepaPayments");
			}

			return result;
		}
	}

	/**
	 * Cache of form field names from getFormId, keyed by the integer derived there. Entries are
	 * added on first use and never removed.
	 */
	private static final Map<Integer, String> formIds = new HashMap<Integer, String>();

	/**
	 * Each of these static maps caches, per Type, the filtered preference list for one Category.
	 * The matching getter fills its map on first request, and every later call for that Type
	 * returns the same list object.
	 */
	private static final Map<Type, List<DatabasePreferenceConstant>> bankingPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> bankingPrintPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> passwordRequirementsPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferSendReportPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupSentPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupFetchedPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupNotificationsPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> transferCleanupProtocolPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> desPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> desCleanupPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> desCleanupSignedPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> desCleanupRejectedPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> paymentPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> paymentPrintPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> paymentDisplayPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> sepaPaymentPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmDisplayPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmPrintPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupStatementsPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupAdvicesPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupDtiPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> cmCleanupExportedFilesPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> awzelPreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();
	private static final Map<Type, List<DatabasePreferenceConstant>> updatePreferences = new HashMap<Type, List<DatabasePreferenceConstant>>();

	/**
	 * Cache of the grouping built by getAllPreferences: Type to application id to Category to the
	 * list of preferences. Its inner lists are the same objects held in the per-category caches
	 * above.
	 */
	private static final Map<Type, Map<Preference.ApplicationId, Map<Category, List<DatabasePreferenceConstant>>>> allPreferences = new HashMap<>();
	
	/**
	 * Get all preferences of the given type and category.
	 */
	public static List<DatabasePreferenceConstant> getPreferences(Type ofType, Category forCategory) {
		// A switch expression over the enum with no default branch, so the compiler requires a
		// case for every Category; adding a constant without a case here stops the build.
		return switch(forCategory) {
			case GENERAL -> getBankingPreferences(ofType);
			case GENERAL_PRINT -> getBankingPrintPreferences(ofType);
			case GENERAL_PASSWORD -> getPasswordRequirementsPreferences(ofType);
			case GENERAL_UPDATE -> getUpdatePreferences(ofType);

			case TRANSFER -> getTransferPreferences(ofType);
			case TRANSFER_SEND_REPORT -> getTransferSendReportPreferences(ofType);
			case TRANSFER_CLEANUP -> getTransferCleanupPreferences(ofType);
			case TRANSFER_CLEANUP_SENT -> getTransferCleanupSentPreferences(ofType);
			case TRANSFER_CLEANUP_FETCHED -> getTransferCleanupFetchedPreferences(ofType);
			case TRANSFER_CLEANUP_NOTIFICATIONS -> getTransferCleanupNotificationsPreferences(ofType);
			case TRANSFER_CLEANUP_PROTOCOL -> getTransferCleanupProtocolPreferences(ofType);

			case EDS -> getDesPreferences(ofType);
			case EDS_CLEANUP -> getDesCleanupPreferences(ofType);
			case EDS_CLEANUP_SIGNED -> getDesCleanupSignedPreferences(ofType);
			case EDS_CLEANUP_REJECTED -> getDesCleanupRejectedPreferences(ofType);

			case PAYMENTS -> getPaymentPreferences(ofType);
			case PAYMENTS_SEPA -> getSepaPaymentPreferences(ofType);
			case PAYMENTS_DISPLAY -> getPaymentDisplayPreferences(ofType);
			case PAYMENTS_PRINT -> getPaymentPrintPreferences(ofType);

			case CM -> getCmPreferences(ofType);
			case CM_DISPLAY -> getCmDisplayPreferences(ofType);
			case CM_PRINT -> getCmPrintPreferences(ofType);
			case CM_CLEANUP -> getCmCleanupPreferences(ofType);
			case CM_CLEANUP_STATEMENTS -> getCmCleanupStatementsPreferences(ofType);
			case CM_CLEANUP_ADVICES -> getCmCleanupAdvicesPreferences(ofType);
			case CM_CLEANUP_DTI -> getCmCleanupDtiPreferences(ofType);
			case CM_CLEANUP_EXPORTED_FILES -> getCmCleanupExportedFilesPreferences(ofType);

			case AWV -> getAwzelPreferences(ofType);
		};
	}

	/**
	 * Builds the grouping once per Type, and again only if the stored map for that Type is missing
	 * or empty. The new map is put into the cache before it is filled, and it is then filled in
	 * place. Callers iterate it to visit every preference of a page together with the application
	 * id whose store holds it.
	 */
	private static Map<Preference.ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> getAllPreferences(Type forType) {
		if(!allPreferences.containsKey(forType) || allPreferences.get(forType).isEmpty()) {
			Map<Preference.ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> allPreferencesForType = new HashMap<>();
			allPreferences.put(forType, allPreferencesForType);

			// The EDS categories are grouped under the BANKING application id rather than an id of
			// their own, so they are read and written through a BANKING store.
			Map<Category, List<DatabasePreferenceConstant>> bankingPreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			bankingPreferences.put(Category.GENERAL, getBankingPreferences(forType));
			bankingPreferences.put(Category.GENERAL_PRINT, getBankingPrintPreferences(forType));
			bankingPreferences.put(Category.GENERAL_PASSWORD, getPasswordRequirementsPreferences(forType));
			bankingPreferences.put(Category.EDS, getDesPreferences(forType));
			bankingPreferences.put(Category.EDS_CLEANUP, getDesCleanupPreferences(forType));
			bankingPreferences.put(Category.EDS_CLEANUP_SIGNED, getDesCleanupSignedPreferences(forType));
			bankingPreferences.put(Category.EDS_CLEANUP_REJECTED, getDesCleanupRejectedPreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.BANKING, bankingPreferences);

			Map<Category, List<DatabasePreferenceConstant>> transferPreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			transferPreferences.put(Category.TRANSFER, getTransferPreferences(forType));
			transferPreferences.put(Category.TRANSFER_SEND_REPORT, getTransferSendReportPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP, getTransferCleanupPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_SENT, getTransferCleanupSentPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_FETCHED, getTransferCleanupFetchedPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_NOTIFICATIONS, getTransferCleanupNotificationsPreferences(forType));
			transferPreferences.put(Category.TRANSFER_CLEANUP_PROTOCOL, getTransferCleanupProtocolPreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.TRANSFER, transferPreferences);

			Map<Category, List<DatabasePreferenceConstant>> cmPreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			cmPreferences.put(Category.CM, getCmPreferences(forType));
			cmPreferences.put(Category.CM_DISPLAY, getCmDisplayPreferences(forType));
			cmPreferences.put(Category.CM_PRINT, getCmPrintPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP, getCmCleanupPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_STATEMENTS, getCmCleanupStatementsPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_ADVICES, getCmCleanupAdvicesPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_DTI, getCmCleanupDtiPreferences(forType));
			cmPreferences.put(Category.CM_CLEANUP_EXPORTED_FILES, getCmCleanupExportedFilesPreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.CM, cmPreferences);

			// PAYMENTS_SEPA is stored under the SEPA application id, apart from the other payment
			// categories, and GENERAL_UPDATE goes under UPDATE further down, not BANKING.
			Map<Category, List<DatabasePreferenceConstant>> paymentPreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			paymentPreferences.put(Category.PAYMENTS, getPaymentPreferences(forType));
			paymentPreferences.put(Category.PAYMENTS_DISPLAY, getPaymentDisplayPreferences(forType));
			paymentPreferences.put(Category.PAYMENTS_PRINT, getPaymentPrintPreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.PAYMENTS, paymentPreferences);

			Map<Category, List<DatabasePreferenceConstant>> sepaPreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			sepaPreferences.put(Category.PAYMENTS_SEPA, getSepaPaymentPreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.SEPA, sepaPreferences);

			Map<Category, List<DatabasePreferenceConstant>> awvPreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			awvPreferences.put(Category.AWV, getAwzelPreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.AWZEL, awvPreferences);

			Map<Category, List<DatabasePreferenceConstant>> updatePreferences = new HashMap<Category, List<DatabasePreferenceConstant>>();
			updatePreferences.put(Category.GENERAL_UPDATE, getUpdatePreferences(forType));
			allPreferencesForType.put(Preference.ApplicationId.UPDATE, updatePreferences);
		}
		return allPreferences.get(forType);
	}

	/**
	 * Decides whether a constant belongs on the page of the given Type by its flags. The
	 * ADMIN_SETTING and TENANT_SETTING tests do not exclude each other, so a constant that is
	 * configurable by admin or tenant admin and also either admin-only or not user-specific passes
	 * both.
	 */
	private static boolean isOfType(DatabasePreferenceConstant preference, Type type) {
		if(Type.ADMIN_SETTING == type) {
			return preference.isOnlyConfigurableByAdmin() || !preference.isUserSpecific();
		} else if(Type.TENANT_SETTING == type) {
			return preference.isOnlyConfigurableByAdminOrTenantAdmin();
		} else {
			// A personal setting must be user-specific and carry neither admin restriction, so it
			// never appears on the admin or tenant lists through the flags that exclude it here.
			return preference.isUserSpecific() && !preference.isOnlyConfigurableByAdmin() && !preference.isOnlyConfigurableByAdminOrTenantAdmin();
		}
	}

	private static List<DatabasePreferenceConstant> filterPreferences(List<DatabasePreferenceConstant> preferences, Type byType) {
		// Keeps the order of the input list. Stream.toList returns an unmodifiable list, so
		// callers cannot add to the cached lists.
		return preferences.stream().filter(p -> isOfType(p, byType)).toList();
	}

	/**
	 * Decides per user whether a preference is shown and, since the save and reset paths call it
	 * too, whether it can be changed. Special cases are checked first and may return at once;
	 * after them come the super-admin restriction and the general role rule.
	 */
	public static boolean showPreferenceForUser(User user, DatabasePreferenceConstant preference) {
		// general
		if(preference == PreferenceConstants.PRINT_AMOUNTS_OF_SALARY_PAYMENTS) {
			// The result here depends only on this check, so the role rules further down do not
			// apply to this constant.
			return Util.displayOpenSalaries(user);
		}
		if(preference == de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION) {
			return Branding.getBranding().showAllowInvalidBankConnectionPreference();
		}
		// Hidden only when the user has no keys registered; with keys the check falls through to
		// the rules below instead of returning true.
		if(preference == PreferenceConstants.REQUIRE_2FA_FOR_LOGIN && !Yubikey.hasAnyKeys(user)) {
			return false;
		}

		// Users who are not super admins never see data encryption, user and tenant creation, or
		// any cleanup constant of the EDS, transfer or CM areas. Super admins skip this block and
		// go on to the role rule below.
		if(!GeneralUtils.isSuperAdmin(user) && (preference == PreferenceConstants.ENCRYPT_DATA
				|| preference == PreferenceConstants.DS_CLEAN_REJECTED || preference == PreferenceConstants.DS_CLEAN_REJECTED_AGE
				|| preference == PreferenceConstants.DS_CLEAN_REJECTED_UNIT || preference == PreferenceConstants.DS_CLEAN_SIGNED
				|| preference == PreferenceConstants.DS_CLEAN_SIGNED_AGE || preference == PreferenceConstants.DS_CLEAN_SIGNED_UNIT
				|| preference == PreferenceConstants.ALLOW_USER_CREATION || preference == PreferenceConstants.ALLOW_TENANT_CREATION

				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT

				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT

				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT

				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT

				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_UP

				|| preference == CmPreferenceConstants.CLEAN_ADVICES
				|| preference == CmPreferenceConstants.CLEAN_ADVICES_AGE
				|| preference == CmPreferenceConstants.CLEAN_ADVICES_UNIT

				|| preference == CmPreferenceConstants.CLEAN_AUTOMATIC

				|| preference == CmPreferenceConstants.CLEAN_DTI_FILES
				|| preference == CmPreferenceConstants.CLEAN_DTI_FILES_AGE
				|| preference == CmPreferenceConstants.CLEAN_DTI_FILES_UNIT

				|| preference == CmPreferenceConstants.CLEAN_STATEMENTS
				|| preference == CmPreferenceConstants.CLEAN_STATEMENTS_AGE
				|| preference == CmPreferenceConstants.CLEAN_STATEMENTS_UNIT

				|| preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES
				|| preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE
				|| preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT
				)) {
			return false;
		}

		// A constant is shown when it is tenant-configurable and the user is an admin or tenant
		// admin, when the user is an admin at all, or when it is a plain user-specific setting
		// open to everyone.
		return (user.isAdminOrTenantAdmin() && preference.isOnlyConfigurableByAdminOrTenantAdmin())
				|| user.isAdmin() || (!preference.isOnlyConfigurableByAdmin() && preference.isUserSpecific());
	}
	
	/**
	 * Returns a message key that replaces a constant's own label, or an empty Option when the
	 * default label applies. The cleanup switches, ages and units of every area share the same
	 * three keys, so those labels read the same in each cleanup section.
	 */
	public static Option<String> getLabelOverride(DatabasePreferenceConstant preference) {
		if(preference == CmPreferenceConstants.DISPLAY_ONLY_SINGLE_BOOKINGS) {
			return Option.apply("preferences.cm.displaySingleBookings");
		}
		
		if(preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_UP
				|| preference == PreferenceConstants.DS_CLEAN_UP
				|| preference == CmPreferenceConstants.CLEAN_AUTOMATIC) {
			return Option.apply("preferences.cleanup.automatic");
		} else if(preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE
		|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE
		|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE
		|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE
		|| preference == PreferenceConstants.DS_CLEAN_SIGNED_AGE
		|| preference == PreferenceConstants.DS_CLEAN_REJECTED_AGE
		|| preference == CmPreferenceConstants.CLEAN_STATEMENTS_AGE
		|| preference == CmPreferenceConstants.CLEAN_ADVICES_AGE
		|| preference == CmPreferenceConstants.CLEAN_DTI_FILES_AGE
		|| preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE) {
			return Option.apply("preferences.cleanup.olderthan.number");
		} else if(preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT
				|| preference == de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT
				|| preference == PreferenceConstants.DS_CLEAN_SIGNED_UNIT
				|| preference == PreferenceConstants.DS_CLEAN_REJECTED_UNIT
				|| preference == CmPreferenceConstants.CLEAN_STATEMENTS_UNIT
				|| preference == CmPreferenceConstants.CLEAN_ADVICES_UNIT
				|| preference == CmPreferenceConstants.CLEAN_DTI_FILES_UNIT
				|| preference == CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT
				) {
			return Option.apply("preferences.cleanup.olderthan.unit");
		}
		return Option.empty();
	}
	
	/**
	 * Counts how many constants in the list pass showPreferenceForUser, letting a page test
	 * whether a section would contain anything.
	 */
	public static long getNumberOfPreferencesShownForUser(User user, List<DatabasePreferenceConstant> preferences) {
		return preferences.stream().filter(p -> showPreferenceForUser(user, p)).count();
	}

	/**
	 * Returns the form field name for a preference in an application, the lowercased application
	 * name, an underscore and the preference id. With application BANKING and id "x" this is
	 * "banking_x". Loading, rendering and updating all use this name, so the three stay in step.
	 */
	public static String getFormId(Preference.ApplicationId application, DatabasePreferenceConstant pref) {
		// Multiplication binds tighter than XOR, so the key is (ordinal * 255) XOR hashCode. For
		// ordinal 1 and a hashCode of 100 it is 255 XOR 100, which is 155.
		int key = application.ordinal() * 255 ^ pref.getId().hashCode();
		String result = formIds.get(key);
		if(result == null) {
			result = application.name().toLowerCase() + "_" + pref.getId();
			formIds.put(key, result);
		}
		return result;
	}
	
	/**
	 * Turns a preference's selectable options into triples of key, label and a hidden flag. A null
	 * option array gives an empty Seq.
	 */
	public static Seq<Tuple3<String, String, Boolean>> getSelectableOptions(Locale locale, User user, DatabasePreferenceConstant pref) {
		List<Tuple3<String, String, Boolean>> result = new ArrayList<>();
		String[][] options = pref.getSelectableOptions(locale);
		if(options != null) {
			for(String[] option : options) {
				// Each option row holds the label at index 0 and the stored key at index 1, and
				// the triple puts the key first.
				String key = option[1];
				String label = option[0];
				boolean hidden = Preferences.hideSelectableOption(key, pref, user);
				result.add(new Tuple3<>(key, label, hidden));
			}
		}
		return Scala.toSeq(result);
	}

	/**
	 * Tells whether one option of a selectable preference is hidden for the user. Any option not
	 * matched below stays visible.
	 */
	public static boolean hideSelectableOption(String optionKey, DatabasePreferenceConstant pref, User user) {
		if(de.garvovio.banking.awzel.PreferenceConstants.REPORT_WITHOUT_CONVERSION.equals(pref)
				&& "prompt".equals(optionKey)) {
			return true;
		}

		if(PreferenceConstants.STARTPAGE_BUTTONS.equals(pref)) {
			// Each start-page button is hidden when the user lacks the permission behind it. Local
			// users also lose the EDS, send and fetch buttons, and the banks button is hidden as
			// well when the branding turns off the bank icon.
			if(PreferenceConstants.BUTTONS_ON_START_PAGE.EDS.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || !PreferenceUtil.doAllowVEU(user);
			} else if(PreferenceConstants.BUTTONS_ON_START_PAGE.OPEN_PAYMETS.getValueAsString().equals(optionKey)) {
				return !PreferenceUtil.doAllowPaymentRecording(user);
			} else if(PreferenceConstants.BUTTONS_ON_START_PAGE.CM.getValueAsString().equals(optionKey)) {
				return !PreferenceUtil.doAllowViewAccountStatements(user);
			} else if(PreferenceConstants.BUTTONS_ON_START_PAGE.BANKS.getValueAsString().equals(optionKey)) {
				return !PreferenceUtil.doAllowSettings(user) || Branding.getBranding().hideBankIconOnLandingPage() || !PreferenceUtil.doAllowBanksAndAccounts(user);
			} else if(PreferenceConstants.BUTTONS_ON_START_PAGE.TENANTS.getValueAsString().equals(optionKey)) {
				return !user.isAdminOrTenantAdmin() || !PreferenceUtil.doAllowSettings(user);
			} else if(PreferenceConstants.BUTTONS_ON_START_PAGE.SEND_FILE.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || !PreferenceUtil.doAllowViewSentFiles(user);
			} else if(PreferenceConstants.BUTTONS_ON_START_PAGE.FETCH_FILE.getValueAsString().equals(optionKey)) {
				return user.isLocalUser() || !PreferenceUtil.doAllowViewFetchedFiles(user);
			}
		}
		return false;
	}
	
	/**
	 * Returns attribute pairs, a 'min symbol with a value, for numeric input fields.
	 * PASSWORD_MIN_LENGTH and PASSWORD_USER_LOCKED get a minimum of 1, the listed counters and
	 * delays get 0, and any other constant gets an empty Seq with no limit.
	 */
	public static Seq<Tuple2<Symbol, String>> getLimitsForNumericPreference(DatabasePreferenceConstant pref) {
		List<Tuple2<Symbol, String>> resultList = new ArrayList<>();
		if(pref == PreferenceConstants.PASSWORD_MIN_LENGTH) {
			resultList.add(Scala.Tuple(Symbol.apply("min"), "1"));
		} else if(pref == PreferenceConstants.PASSWORD_CHANGE_IN_DAYS
				|| pref == PreferenceConstants.PASSWORD_CHECK_HISTORY
				|| pref == de.garvovio.banking.transfer.gui.PreferenceConstants.PTK_DELAY
				|| pref == de.garvovio.banking.payments.core.PreferenceConstants.PERIODIC_PREFIX_IN_WORKING_DAYS
				|| pref == de.garvovio.banking.payments.core.PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP
				|| pref == CmPreferenceConstants.TOLERANCE_DTI_MT940_MATCHING
				) {
			resultList.add(Scala.Tuple(Symbol.apply("min"), "0"));
		} else if(pref == PreferenceConstants.PASSWORD_USER_LOCKED) {
			resultList.add(Scala.Tuple(Symbol.apply("min"), "1"));
		}
		return Scala.toSeq(resultList);
	}

	/**
	 * Like the other category getters below, filters a fixed list with filterPreferences the first
	 * time a Type is asked for and returns the cached list afterwards. Any condition checked
	 * inside the block is read only on that first call.
	 */
	public static List<DatabasePreferenceConstant> getBankingPreferences(Type forType) {
		if(!bankingPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> bankingPreferencesForType;
			// When the installation-wide Setup flag already requires 2FA for login, the two
			// per-setting 2FA constants are left off the list.
			if(Setup.REQUIRE_2FA_FOR_LOGIN) {
				bankingPreferencesForType = Arrays.asList(PreferenceConstants.ENCRYPT_DATA, PreferenceConstants.SESSION_TIMEOUT,
						PreferenceConstants.REFRESH_HTD, PreferenceConstants.EBICS_TRACES, PreferenceConstants.STARTPAGE_BUTTONS);
			} else {
				bankingPreferencesForType = Arrays.asList(PreferenceConstants.ENCRYPT_DATA, PreferenceConstants.SESSION_TIMEOUT,
						PreferenceConstants.REFRESH_HTD, PreferenceConstants.EBICS_TRACES, PreferenceConstants.USE_2FA_FOR_SIGING,
						PreferenceConstants.REQUIRE_2FA_FOR_LOGIN, PreferenceConstants.STARTPAGE_BUTTONS);
			}
			bankingPreferences.put(forType, filterPreferences(bankingPreferencesForType, forType));
		}
		return bankingPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getBankingPrintPreferences(Type forType) {
		if(!bankingPrintPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> bankingPrintPreferencesForType;
			// When the branding always prints the logo, PRINT_LOGO is left out so it cannot be
			// turned off. Like the Setup flag above, the branding is consulted only when the cache
			// is first filled.
			if(Branding.getBranding().alwaysPrintLogo()) {
				bankingPrintPreferencesForType = Arrays.asList(PreferenceConstants.PRINT_PAGE_NUMBERS,
						PreferenceConstants.PRINT_DATE_TIME, PreferenceConstants.PRINT_USER_NAME, PreferenceConstants.PRINT_AMOUNTS_OF_SALARY_PAYMENTS);
			} else {
				bankingPrintPreferencesForType = Arrays.asList(PreferenceConstants.PRINT_PAGE_NUMBERS,
						PreferenceConstants.PRINT_DATE_TIME, PreferenceConstants.PRINT_USER_NAME, PreferenceConstants.PRINT_LOGO, PreferenceConstants.PRINT_AMOUNTS_OF_SALARY_PAYMENTS);
			}
			bankingPrintPreferences.put(forType, filterPreferences(bankingPrintPreferencesForType, forType));
		}
		return bankingPrintPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getPasswordRequirementsPreferences(Type forType) {
		if(!passwordRequirementsPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> passwordRequirementsPreferencesForType = Arrays.asList(PreferenceConstants.PASSWORD_MIN_LENGTH,
					PreferenceConstants.PASSWORD_NEED_LETTER, PreferenceConstants.PASSWORD_NEED_LOWER, PreferenceConstants.PASSWORD_NEED_UPPER,
					PreferenceConstants.PASSWORD_NEED_NUMBER, PreferenceConstants.PASSWORD_NEED_SPECIAL,
					PreferenceConstants.PASSWORD_CHANGE_IN_DAYS, PreferenceConstants.PASSWORD_CHECK_HISTORY, PreferenceConstants.PASSWORD_USER_LOCKED);
			passwordRequirementsPreferences.put(forType, filterPreferences(passwordRequirementsPreferencesForType, forType));
		}
		return passwordRequirementsPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getTransferPreferences(Type forType) {
		if(!transferPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferPreferencesForType = Arrays.asList(de.garvovio.banking.transfer.gui.PreferenceConstants.DO_VOP_CHECK, de.garvovio.banking.transfer.gui.PreferenceConstants.PTK_DELAY,
					de.garvovio.banking.transfer.gui.PreferenceConstants.IMPORT_UNKNOWN_SENDITEMS, de.garvovio.banking.transfer.gui.PreferenceConstants.CHECK_DOUBLE_TRANSMISSION,
					de.garvovio.banking.transfer.gui.PreferenceConstants.PRESELECT_FROM_TO_FETCH, de.garvovio.banking.transfer.gui.PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);
			transferPreferences.put(forType, filterPreferences(transferPreferencesForType, forType));
		}
		return transferPreferences.get(forType);
	}

	/**
	 * Pairs each offered database type, as its lowercased enum name, with its localized label for
	 * the database type select field.
	 */
	public static Seq<Tuple2<String, String>> getDatabaseTypes(Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		result.add(Scala.Tuple(DBType.H2.name().toLowerCase(), messages.at("setup.database.type.h2")));
		result.add(Scala.Tuple(DBType.MARIADB.name().toLowerCase(), messages.at("setup.database.type.mariadb")));
		result.add(Scala.Tuple(DBType.MYSQL.name().toLowerCase(), messages.at("setup.database.type.mysql")));
		result.add(Scala.Tuple(DBType.MSSQL.name().toLowerCase(), messages.at("setup.database.type.mssql")));
		result.add(Scala.Tuple(DBType.ORACLE.name().toLowerCase(), messages.at("setup.database.type.oracle")));
		result.add(Scala.Tuple(DBType.PSQL.name().toLowerCase(), messages.at("setup.database.type.postgres")));
		return Scala.toSeq(result);
	}
	
	/**
	 * Keys are "db_type_" plus the lowercased type name, each paired with an example JDBC URL
	 * whose placeholders in angle brackets or ${...} the user replaces.
	 */
	public static Seq<Tuple2<String, String>> getDatabaseURLTemplates() {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		result.add(Scala.Tuple("db_type_" + DBType.H2.name().toLowerCase(), "jdbc:h2:file:${workspace_loc}/bl;MVCC=true;IGNORECASE=true"));
		result.add(Scala.Tuple("db_type_" + DBType.HSQL.name().toLowerCase(), "jdbc:hsqldb:file:${workspace_loc}/bl.hsql"));
		result.add(Scala.Tuple("db_type_" + DBType.MARIADB.name().toLowerCase(), "jdbc:mariadb://<hostname>:3306/<dbname>"));
		result.add(Scala.Tuple("db_type_" + DBType.MYSQL.name().toLowerCase(), "jdbc:mysql://<hostname>:3306/<dbname>"));
		result.add(Scala.Tuple("db_type_" + DBType.MSSQL.name().toLowerCase(), "jdbc:sqlserver://<server_name>:1433;databaseName=<db_name>"));
		result.add(Scala.Tuple("db_type_" + DBType.PSQL.name().toLowerCase(), "jdbc:postgresql://<hostname>:5432/<db_name>"));
		result.add(Scala.Tuple("db_type_" + DBType.ORACLE.name().toLowerCase(), "jdbc:oracle:thin:@<server>:1521:<db_name>"));
		return Scala.toSeq(result);
	}

	/**
	 * Lists the settings pages the user may switch between. The personal page is listed first for
	 * everyone, the installation page only for admins, then each manageable tenant sorted by name
	 * with its id as key. These keys match the "settingsPage" value that loadPreferences writes
	 * into the form.
	 */
	public static Seq<Tuple2<String, String>> getSelectablePreferencePages(User forUser, Messages messages) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		
		result.add(Scala.Tuple(Type.PERSONAL_SETTING.name(), messages.at("preferences.forMePersonally")));
		
		if(forUser.isAdmin()) {
			result.add(Scala.Tuple(Type.ADMIN_SETTING.name(), messages.at("adminsettings.forEntireInstallation")));
		}
		List<Tenant> sortedManagedTenants = forUser.getManageableTenants();
		// This sorts the list returned by getManageableTenants in place.
		sortedManagedTenants.sort(Comparator.comparing(Tenant::getName));
		for(Tenant tenant : sortedManagedTenants) {
			result.add(Scala.Tuple(tenant.getId().toString(),
					messages.at("tenantsettings.forTenant", tenant.getName())));
		}
		return Scala.toSeq(result);
	}

	public static List<DatabasePreferenceConstant> getTransferSendReportPreferences(Type forType) {
		if(!transferSendReportPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferSendReportPreferencesForType = Arrays.asList(de.garvovio.banking.transfer.gui.PreferenceConstants.SEND_REPORT_WITH_TICKET,
					de.garvovio.banking.transfer.gui.PreferenceConstants.SEND_REPORT_WITH_PTK, de.garvovio.banking.transfer.gui.PreferenceConstants.SEND_REPORT_WITH_DETAILS, de.garvovio.banking.transfer.gui.PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK);
			transferSendReportPreferences.put(forType, filterPreferences(transferSendReportPreferencesForType, forType));
		}
		return transferSendReportPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getTransferCleanupPreferences(Type forType) {
		if(!transferCleanupPreferences.containsKey(forType)) {
			// Cleanup sections with one switch use List.of with that single constant, and
			// filterPreferences may still return an empty list for a Type.
			List<DatabasePreferenceConstant> transferCleanupPreferencesForType = List.of(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_UP);
			transferCleanupPreferences.put(forType, filterPreferences(transferCleanupPreferencesForType, forType));
		}
		return transferCleanupPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getTransferCleanupSentPreferences(Type forType) {
		if(!transferCleanupSentPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupSentPreferencesForType = Arrays.asList(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_FILES,
					de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_AGE, de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_SEND_UNIT);
			transferCleanupSentPreferences.put(forType, filterPreferences(transferCleanupSentPreferencesForType, forType));
		}
		return transferCleanupSentPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getTransferCleanupFetchedPreferences(Type forType) {
		if(!transferCleanupFetchedPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupFetchedPreferencesForType = Arrays.asList(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_FILES,
					de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_AGE, de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_FETCH_UNIT);
			transferCleanupFetchedPreferences.put(forType, filterPreferences(transferCleanupFetchedPreferencesForType, forType));
		}
		return transferCleanupFetchedPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getTransferCleanupNotificationsPreferences(Type forType) {
		if(!transferCleanupNotificationsPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupNotificationsPreferencesForType = Arrays.asList(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_FILES,
					de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_AGE, de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_NOTIFICATION_UNIT);
			transferCleanupNotificationsPreferences.put(forType, filterPreferences(transferCleanupNotificationsPreferencesForType, forType));
		}
		return transferCleanupNotificationsPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getTransferCleanupProtocolPreferences(Type forType) {
		if(!transferCleanupProtocolPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> transferCleanupProtocolPreferencesForType = Arrays.asList(de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL,
					de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_AGE, de.garvovio.banking.transfer.gui.PreferenceConstants.CLEAN_PROTOCOL_UNIT);
			transferCleanupProtocolPreferences.put(forType, filterPreferences(transferCleanupProtocolPreferencesForType, forType));
		}
		return transferCleanupProtocolPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getDesPreferences(Type forType) {
		if(!desPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desPreferencesForType = Arrays.asList(PreferenceConstants.DS_OVERVIEW_ON_STARTUP, PreferenceConstants.DS_DISPLAY_DETAILS, PreferenceConstants.DS_QUICK_SIGN, PreferenceConstants.DS_PRINT_DETAILS_WITH_PAGE_BREAK);
			desPreferences.put(forType, filterPreferences(desPreferencesForType, forType));
		}
		return desPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getDesCleanupPreferences(Type forType) {
		if(!desCleanupPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desCleanupPreferencesForType = List.of(PreferenceConstants.DS_CLEAN_UP);
			desCleanupPreferences.put(forType, filterPreferences(desCleanupPreferencesForType, forType));
		}
		return desCleanupPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getDesCleanupSignedPreferences(Type forType) {
		if(!desCleanupSignedPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desCleanupPreferencesForType = Arrays.asList(PreferenceConstants.DS_CLEAN_SIGNED, PreferenceConstants.DS_CLEAN_SIGNED_AGE, PreferenceConstants.DS_CLEAN_SIGNED_UNIT);
			desCleanupSignedPreferences.put(forType, filterPreferences(desCleanupPreferencesForType, forType));
		}
		return desCleanupSignedPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getDesCleanupRejectedPreferences(Type forType) {
		if(!desCleanupRejectedPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> desCleanupPreferencesForType = Arrays.asList(PreferenceConstants.DS_CLEAN_REJECTED, PreferenceConstants.DS_CLEAN_REJECTED_AGE, PreferenceConstants.DS_CLEAN_REJECTED_UNIT);
			desCleanupRejectedPreferences.put(forType, filterPreferences(desCleanupPreferencesForType, forType));
		}
		return desCleanupRejectedPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getPaymentPreferences(Type forType) {
		if(!paymentPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> paymentPreferencesForType = Arrays.asList(de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_INVALID_BANK_CONNECTION, de.garvovio.banking.payments.core.PreferenceConstants.PERIODIC_PREFIX_IN_WORKING_DAYS,
					de.garvovio.banking.payments.core.PreferenceConstants.ANOTHER_PAYMENT_DIALOG, de.garvovio.banking.payments.core.PreferenceConstants.SEND_PAYMENTS_SEPARATELY,
					de.garvovio.banking.payments.core.PreferenceConstants.CHECK_PERMISSION_FOR_PAYMENT_RECORDING, de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_ORIGINATOR_RECORDING,
					de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_UNKNOWN_ACCOUNTS, de.garvovio.banking.payments.core.PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG, de.garvovio.banking.payments.core.PreferenceConstants.ALLOW_RECIPIENT_RECORDING,
					de.garvovio.banking.payments.core.PreferenceConstants.MAX_ENTRIES_FOR_RECIPIENT_POPUP, de.garvovio.banking.payments.core.PreferenceConstants.OVERWRITE_RECIPIENT_DATA, de.garvovio.banking.payments.core.PreferenceConstants.CHECK_LIMIT);
			paymentPreferences.put(forType, filterPreferences(paymentPreferencesForType, forType));
		}
		return paymentPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getPaymentPrintPreferences(Type forType) {
		if(!paymentPrintPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> paymentPrintPreferencesForType = Arrays.asList(de.garvovio.banking.payments.core.PreferenceConstants.NEW_PAGE_ON_PRINT, de.garvovio.banking.payments.core.PreferenceConstants.GROUP_PAYMENTS_IN_OVERVIEW);
			paymentPrintPreferences.put(forType, filterPreferences(paymentPrintPreferencesForType, forType));
		}
		return paymentPrintPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getPaymentDisplayPreferences(Type forType) {
		if(!paymentDisplayPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> paymentDisplayPreferencesForType = Arrays.asList(de.garvovio.banking.payments.core.PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION, de.garvovio.banking.payments.core.PreferenceConstants.SHOW_ALL_SIGNED_PAYMENTS,
					de.garvovio.banking.payments.core.PreferenceConstants.DISPLAY_RECIPIENTS_WITH_ACCOUNT_NUMBER, de.garvovio.banking.payments.core.PreferenceConstants.SHOW_ACCOUNT_NAME_WITH_IBAN,
					de.garvovio.banking.payments.core.PreferenceConstants.SHOW_RECIPIENT_WITH_ACCOUNT_NUMBER);
			paymentDisplayPreferences.put(forType, filterPreferences(paymentDisplayPreferencesForType, forType));
		}
		return paymentDisplayPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getSepaPaymentPreferences(Type forType) {
		if(!sepaPaymentPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> sepaPaymentPreferencesForType = Arrays.asList(de.garvovio.banking.sepa.PreferenceConstants.ALLOW_INVALID_CREDITOR_ID, de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_CATEGORIES,
					de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_TYPES, de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION,
					de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_DIALOG_TO_DETERMINE_IBAN, de.garvovio.banking.sepa.PreferenceConstants.EXTENDED_FILE_CHECK, de.garvovio.banking.sepa.PreferenceConstants.SCL_CHECK, de.garvovio.banking.sepa.PreferenceConstants.ALLOW_FOREIGN_CURRENCIES,
					de.garvovio.banking.sepa.PreferenceConstants.SAVE_ACCOUNT_CURRENCY, de.garvovio.banking.sepa.PreferenceConstants.ALLOW_ONLY_ISO11649_CREDTIOR_REFERENCES, de.garvovio.banking.sepa.PreferenceConstants.ALLOW_UK_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS,
					de.garvovio.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_ORIGINATOR_ADDRESS, de.garvovio.banking.sepa.PreferenceConstants.ALLOW_CH_TRANSFER_WITHOUT_RECIPIENT_ADDRESS, de.garvovio.banking.sepa.PreferenceConstants.ALLOW_BOM);
			sepaPaymentPreferences.put(forType, filterPreferences(sepaPaymentPreferencesForType, forType));
		}
		return sepaPaymentPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmPreferences(Type forType) {
		if(!cmPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmPreferencesForType = Arrays.asList(CmPreferenceConstants.DELETE_OLD_ADVICES, CmPreferenceConstants.SPLIT_MT940_PURPOSE_INTO_SEPA_TAGS, CmPreferenceConstants.MERGE_SHEETS_IN_STATEMENT_CONVERSION,
					CmPreferenceConstants.CONVERSION_USE_POSITIVE_DEBITS, CmPreferenceConstants.ENRICH_DTI_INFORMATIONS, CmPreferenceConstants.DTI_MT940_MATCHING_WITH_AMOUNT, CmPreferenceConstants.TOLERANCE_DTI_MT940_MATCHING,
					CmPreferenceConstants.HISTORY_TIME_RANGE, CmPreferenceConstants.AUTOMATIC_EXPORT_LANGUAGE, CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS);
			cmPreferences.put(forType, filterPreferences(cmPreferencesForType, forType));
		}
		return cmPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmDisplayPreferences(Type forType) {
		if(!cmDisplayPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmDisplayPreferencesForType = Arrays.asList(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS, CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS,
					CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO, CmPreferenceConstants.DISPLAY_ONLY_SINGLE_BOOKINGS, CmPreferenceConstants.HIDE_AUTOMATIC_EXPORTS, CmPreferenceConstants.DISPLAY_FULL_PURPOSE,
					CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE);
			cmDisplayPreferences.put(forType, filterPreferences(cmDisplayPreferencesForType, forType));
		}
		return cmDisplayPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmPrintPreferences(Type forType) {
		if(!cmPrintPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmPrintPreferencesForType = Arrays.asList(CmPreferenceConstants.PRINT_ACCOUNT_OVERVIEW_GROUPING, CmPreferenceConstants.PRINT_PAGE_INFORMATIONS,	CmPreferenceConstants.REPEAT_STATEMENT_INFORMATIONS,
					CmPreferenceConstants.NEW_PAGE_ON_PRINT, CmPreferenceConstants.PRINT_ONE_BOOKING_PER_PAGE,	CmPreferenceConstants.INSERT_SEPARATOR_BETWEEN_STATEMENTS,
					CmPreferenceConstants.PRINT_ALL_BOOKING_DETAILS, CmPreferenceConstants.PRINT_SINGLE_BOOKINGS, CmPreferenceConstants.PRINT_SEPARATELY_PER_BANK, 
					CmPreferenceConstants.PRINT_TOTAL_AMOUNT_PER_STATEMENT, CmPreferenceConstants.PRINT_TOTAL_AMOUNT, CmPreferenceConstants.PRINT_ADDITIONAL_STATEMENT_INFO,
					CmPreferenceConstants.PRINT_BOOKING_SORTING, CmPreferenceConstants.PRINT_ACCOUNT_OWNER, CmPreferenceConstants.PRINT_ALTERNATING_BACKGROUND
			);
			cmPrintPreferences.put(forType, filterPreferences(cmPrintPreferencesForType, forType));
		}
		return cmPrintPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmCleanupPreferences(Type forType) {
		if(!cmCleanupPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupPreferencesForType = List.of(CmPreferenceConstants.CLEAN_AUTOMATIC);
			cmCleanupPreferences.put(forType, filterPreferences(cmCleanupPreferencesForType, forType));
		}
		return cmCleanupPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmCleanupStatementsPreferences(Type forType) {
		if(!cmCleanupStatementsPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupStatementsPreferencesForType = Arrays.asList(CmPreferenceConstants.CLEAN_STATEMENTS, CmPreferenceConstants.CLEAN_STATEMENTS_AGE, CmPreferenceConstants.CLEAN_STATEMENTS_UNIT);
			cmCleanupStatementsPreferences.put(forType, filterPreferences(cmCleanupStatementsPreferencesForType, forType));
		}
		return cmCleanupStatementsPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmCleanupAdvicesPreferences(Type forType) {
		if(!cmCleanupAdvicesPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupAdvicesPreferencesForType = Arrays.asList(CmPreferenceConstants.CLEAN_ADVICES, CmPreferenceConstants.CLEAN_ADVICES_AGE, CmPreferenceConstants.CLEAN_ADVICES_UNIT);
			cmCleanupAdvicesPreferences.put(forType, filterPreferences(cmCleanupAdvicesPreferencesForType, forType));
		}
		return cmCleanupAdvicesPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmCleanupDtiPreferences(Type forType) {
		if(!cmCleanupDtiPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupDtiPreferencesForType = Arrays.asList(CmPreferenceConstants.CLEAN_DTI_FILES, CmPreferenceConstants.CLEAN_DTI_FILES_AGE, CmPreferenceConstants.CLEAN_DTI_FILES_UNIT);
			cmCleanupDtiPreferences.put(forType, filterPreferences(cmCleanupDtiPreferencesForType, forType));
		}
		return cmCleanupDtiPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getCmCleanupExportedFilesPreferences(Type forType) {
		if(!cmCleanupExportedFilesPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> cmCleanupExportedFilesPreferencesForType = Arrays.asList(CmPreferenceConstants.CLEAN_EXPORTED_FILES, CmPreferenceConstants.CLEAN_EXPORTED_FILES_AGE, CmPreferenceConstants.CLEAN_EXPORTED_FILES_UNIT);
			cmCleanupExportedFilesPreferences.put(forType, filterPreferences(cmCleanupExportedFilesPreferencesForType, forType));
		}
		return cmCleanupExportedFilesPreferences.get(forType);
	}

	public static List<DatabasePreferenceConstant> getAwzelPreferences(Type forType) {
		if(!awzelPreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> awzelPreferencesForType = Arrays.asList(de.garvovio.banking.awzel.PreferenceConstants.COLLECT_FROM_STATEMENTS, de.garvovio.banking.awzel.PreferenceConstants.COLLECT_FROM_PAYMENTS, de.garvovio.banking.awzel.PreferenceConstants.REPORT_WITHOUT_CONVERSION, de.garvovio.banking.awzel.PreferenceConstants.EXPORT_FORMAT);
			awzelPreferences.put(forType, filterPreferences(awzelPreferencesForType, forType));
		}
		return awzelPreferences.get(forType);
	}
	
	/**
	 * GENERAL_UPDATE has one constant, and getAllPreferences files it under the UPDATE application
	 * id.
	 */
	public static List<DatabasePreferenceConstant> getUpdatePreferences(Type forType) {
		if(!updatePreferences.containsKey(forType)) {
			List<DatabasePreferenceConstant> updatePreferencesForType = List.of(de.garvovio.banking.update.PreferenceConstants.UPDATE_INFORMATION);
			updatePreferences.put(forType, filterPreferences(updatePreferencesForType, forType));
		}
		return updatePreferences.get(forType);
	}
	
	/* Controller */

	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	/**
	 * Supplies the executor for the asynchronous actions so their work runs with the application's
	 * class loader.
	 */
	private final ClassLoaderExecutionContext executionContext;
	/**
	 * Passed to PreferenceChangedHandler when update saves changed preferences.
	 */
	private final WSClient wsClient;

	/**
	 * All four dependencies are injected by the framework when it creates the controller.
	 */
	@Inject
	public Preferences(FormFactory formFactory, MessagesApi messagesApi, WSClient wsClient, ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
		this.wsClient = wsClient;
	}
	
	/**
	 * Renders the personal settings page; no tenant is involved.
	 */
	public Result showPreferences(Http.Request request) {
		return show(request, Type.PERSONAL_SETTING, null);
	}
	
	/**
	 * A null tenantId means the installation-wide page, which only admins may open. Otherwise the
	 * tenant must be found by the lookup that takes the user, and a null result is treated as no
	 * permission. Both refusals redirect to the index with an error flash.
	 */
	public Result showAdminPreferences(Http.Request request, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		boolean isAdminSettings = tenantId == null;
		if(isAdminSettings && !user.isAdmin()) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		if(!isAdminSettings && Tenant.findById(tenantId, user, true) == null) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}

		return show(request, isAdminSettings ? Type.ADMIN_SETTING : Type.TENANT_SETTING, tenantId);
	}

	/**
	 * Builds the page data in one map, the stored preference values and, for admins, the database
	 * settings, fills a DynamicForm from it, and renders the admin, tenant or personal template.
	 * The flash map carries any database settings error into the response.
	 */
	private Result show(Http.Request request, Type preferenceType, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Map<String, Object> formDataMap = new HashMap<String, Object>();
		// The tenant is looked up here without the user, as the public entry points have already
		// checked access.
		loadPreferences(formDataMap, user, tenantId == null ? null : Tenant.findById(tenantId), preferenceType);
		Map<String, String> flashMap = new HashMap<>();
		loadDatabaseSettings(request, formDataMap, user, flashMap);
		DynamicForm form = formFactory.form().fill(formDataMap);
		if(Type.ADMIN_SETTING == preferenceType) {
			return ok(adminsettings.render(form, user, null, false, request, messagesApi.preferred(request))).flashing(flashMap);
		} else if(Type.TENANT_SETTING == preferenceType) {
			return ok(adminsettings.render(form, user, tenantId, false, request, messagesApi.preferred(request))).flashing(flashMap);
		} else {
			Form<ChangePasswordForm> passwordForm = formFactory.form(ChangePasswordForm.class);
			// Only the personal page gets an empty password change form and the user's WebAuthn
			// data.
			return ok(preferences.render(form, passwordForm, user, false, WebAuthnData.build(user), request, messagesApi.preferred(request))).flashing(flashMap);
		}
	}
	
	/**
	 * Starts the reset-to-defaults flow for the user's personal settings.
	 */
	public Result loadDefaultPreferences(Http.Request request) {
		return loadDefaults(request, Type.PERSONAL_SETTING, null);
	}

	/**
	 * Applies the same permission rule as showAdminPreferences before starting the reset flow for
	 * the installation or for a tenant.
	 */
	public Result loadDefaultAdminPreferences(Http.Request request, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
		final Type type = tenantId == null ? Type.ADMIN_SETTING : Type.TENANT_SETTING;
		
		if((type == Type.ADMIN_SETTING && !user.isAdmin())
				|| (type == Type.TENANT_SETTING && Tenant.findById(tenantId, user, true) == null)) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		
		return loadDefaults(request, type, tenantId);
	}

	/**
	 * Builds the confirmation page for resetting preferences. For every application and category
	 * of the Type it collects the visible preferences whose value differs from the reference, and
	 * if none differ it redirects back with an info message instead.
	 */
	private Result loadDefaults(Http.Request request, Type preferenceType, Integer tenantId) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Tenant tenant = tenantId != null ? Tenant.findById(tenantId) : null;

		Map<Category, List<LoadDefaultPreferencesForm.PreferenceStatus>> modifiedPrefsPerCategory = new HashMap<Category, List<LoadDefaultPreferencesForm.PreferenceStatus>>();
		Map<Preference.ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> allPrefs = getAllPreferences(preferenceType);
		for(Preference.ApplicationId appId : allPrefs.keySet()) {
			Map<Category, List<DatabasePreferenceConstant>> prefsForAppId = allPrefs.get(appId);
			for(Category category : prefsForAppId.keySet()) {
				loadDefaultsInternal(preferenceType, appId, category, tenant, user, modifiedPrefsPerCategory);
			}
		}

		// HashMap key order is unspecified, so categories are sorted by their declaration order to
		// give the page a stable section order.
		final List<Category> categoriesSorted = modifiedPrefsPerCategory.keySet().stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList();
		
		if(modifiedPrefsPerCategory.isEmpty()) {
			Call redirectTo;
			if(preferenceType == Type.ADMIN_SETTING) {
				// A null argument to showAdminPreferences routes to the installation-wide page,
				// and a tenant id routes to that tenant's page.
				redirectTo = routes.Preferences.showAdminPreferences(null);
			} else if(preferenceType == Type.PERSONAL_SETTING) {
				redirectTo = routes.Preferences.showPreferences();
			} else {
				redirectTo = routes.Preferences.showAdminPreferences(tenantId);
			}
			return redirect(redirectTo).flashing("info", messages.at("preferences.loadDefaults.alreadyDefault"));
		}
		// The form carries the Type and tenant id to storeDefaultPreferences, which checks
		// permissions again because those values come back from the client.
		final LoadDefaultPreferencesForm formValues = new LoadDefaultPreferencesForm();
		formValues.tenantId = tenantId;
		formValues.type = preferenceType;
		final Form<LoadDefaultPreferencesForm> form = formFactory.form(LoadDefaultPreferencesForm.class).fill(formValues);
		return ok(loadDefaultPreferences.render(preferenceType, tenantId, categoriesSorted, modifiedPrefsPerCategory, form, request, messagesApi.preferred(request)));
	}

	/**
	 * Compares each visible preference of one category with its reference value and adds the
	 * differing ones to the shared map under that category. A category with no visible preferences
	 * opens no store, and one with no differences adds no entry.
	 */
	private void loadDefaultsInternal(Type preferenceType, Preference.ApplicationId applicationId, Category category, Tenant tenant,
			User user, Map<Category, List<LoadDefaultPreferencesForm.PreferenceStatus>> modifiedPrefsPerCategory) {
		final List<DatabasePreferenceConstant> prefsInCategory = getPreferences(preferenceType, category).stream().filter(p -> showPreferenceForUser(user, p)).toList();
		if (!prefsInCategory.isEmpty()) {
			// With a null tenant the store covers the user or installation level, and with a
			// tenant it covers that tenant's values.
			DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant);
			List<LoadDefaultPreferencesForm.PreferenceStatus> preferenceStatuses = new ArrayList<>();
			for (DatabasePreferenceConstant dbpc : prefsInCategory) {
				String currentValue = store.getString(dbpc);
				String defaultValue = dbpc.getDefaultValue();
				final boolean currentDiffersFromDefault;
				// For tenant settings the reference is the installation-wide value when one is
				// stored, read through a store with a null tenant, and the constant's default
				// otherwise. With a tenant value of "30", a global value of "60" and a default of
				// "15", the preference is listed because "30" differs from "60".
				if (preferenceType == Type.TENANT_SETTING) {
					DatabasePreferenceStore globalStore = new DatabasePreferenceStore(applicationId, user, null);
					String globalValue = globalStore.getString(dbpc);
					if (globalValue != null) {
						currentDiffersFromDefault = !globalValue.equals(currentValue);
					} else {
						currentDiffersFromDefault = !defaultValue.equals(currentValue);
					}
				} else {
					currentDiffersFromDefault = !defaultValue.equals(currentValue);
				}
				if(currentDiffersFromDefault) {
					// The status records the current value and the constant's default, even when
					// the comparison above used the global value.
					preferenceStatuses.add(new LoadDefaultPreferencesForm.PreferenceStatus(dbpc, currentValue, defaultValue));					
				}
			}
			if(!preferenceStatuses.isEmpty()) {
				modifiedPrefsPerCategory.put(category, preferenceStatuses);
			}
		}
	}

	/**
	 * Resets the preferences the user ticked on the confirmation page, then redirects to the page
	 * of that Type with a count of how many values changed.
	 */
	public Result storeDefaultPreferences(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
		final Form<LoadDefaultPreferencesForm>  form = formFactory.form(LoadDefaultPreferencesForm.class).bindFromRequest(request);
		final Type type = form.get().type;
		final Integer tenantId = form.get().tenantId;
		// The Type and tenant id come from the submitted form, so the same permission rule as the
		// entry points is applied again here.
		if((type == Type.ADMIN_SETTING && !user.isAdmin())
				|| (type == Type.TENANT_SETTING && Tenant.findById(tenantId, user, true) == null)) {
			return redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission"));
		}
		Tenant tenant = null;
		String tenantName = "";
		if(tenantId != null) {
			tenant = Tenant.findById(tenantId);	
			// The tenant found here is only used for the store scope and its name in the flash
			// message.
			tenantName = tenant.getName();
		}
		
		int nReset = 0;
		// Collects the names of the preferences whose checkbox was submitted as true; unticked or
		// missing entries are not reset.
		Set<String> prefsToReset = form.get().selectedPreferences.keySet().stream().filter(pref -> form.get().selectedPreferences.get(pref).booleanValue()).collect(Collectors.toSet());
		Map<Preference.ApplicationId, Map<Category, List<DatabasePreferenceConstant>>> allPrefs = getAllPreferences(type);
		for(Preference.ApplicationId appId : allPrefs.keySet()) {
			for(Category category : allPrefs.get(appId).keySet()) {
				// One store is created per category, scoped to the application and the user and
				// tenant from the form.
				DatabasePreferenceStore store = new DatabasePreferenceStore(appId, user, tenant);
				for(DatabasePreferenceConstant dbc : allPrefs.get(appId).get(category)) {
					if(Preferences.showPreferenceForUser(user, dbc)) {
						// Preferences are matched by toString, which has to agree with the keys
						// the confirmation page submits.
						if(prefsToReset.contains(dbc.toString())) {
							// Only resets that report a change are counted, so a value already at
							// its default adds nothing to the total.
							boolean changed = store.resetPreference(dbc);
							if(changed) {
								nReset++;
							}
						}
					}							
				}
			}
		}
		// An info flash when nothing changed, a success flash otherwise; the message template
		// differs by Type and names the tenant for tenant settings.
		String flashType = nReset == 0 ? "info" : "success";
		if(type == Type.PERSONAL_SETTING) {
			String flashMessage = messages.at("preferences.loadDefaults.resetPreferences", nReset);
			return redirect(routes.Preferences.showPreferences()).flashing(flashType, flashMessage);
		} else if(type == Type.TENANT_SETTING) {
			String flashMessage = messages.at("preferences.loadDefaults.resetTenantSettings", nReset, tenantName);
			return redirect(routes.Preferences.showAdminPreferences(tenantId)).flashing(flashType, flashMessage);
		} else {
			String flashMessage = messages.at("preferences.loadDefaults.resetAdminSettings", nReset);
			return redirect(routes.Preferences.showAdminPreferences(null)).flashing(flashType, flashMessage);
		}
	}

	/**
	 * Saves the personal settings form.
	 */
	public CompletionStage<Result> updatePreferences(Http.Request request) {
		return update(request, Type.PERSONAL_SETTING, null);
	}

	/**
	 * Applies the same permission rule as showAdminPreferences before saving the installation or
	 * tenant form.
	 */
	public CompletionStage<Result> updateAdminPreferences(Http.Request request, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
		final Type type = tenantId == null ? Type.ADMIN_SETTING : Type.TENANT_SETTING;
		
		if((type == Type.ADMIN_SETTING && !user.isAdmin())
				|| (type == Type.TENANT_SETTING && Tenant.findById(tenantId, user, true) == null)) {
			// supplyAsync with no executor runs this on the common fork-join pool, wrapping the
			// refusal in a CompletionStage to match the return type.
			return CompletableFuture.supplyAsync(
					() -> redirect(routes.Application.index()).flashing("error", messages.at("settings.nopermission")));
		}
		
		return update(request, type, tenantId);
	}

	/**
	 * Saves a submitted settings form. It compares every visible preference with its stored value,
	 * re-renders the form when a field fails to parse or the session timeout is too large, and
	 * otherwise writes all changes in one transaction, reports and logs them, and redirects with
	 * the number of changes.
	 */
	@SuppressWarnings("unchecked")
	private CompletionStage<Result> update(Http.Request request, Type preferenceType, Integer tenantId) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The form and messages are bound from the request before the asynchronous block starts,
		// and the block only uses these values.
		DynamicForm form = formFactory.form().bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);

		return CompletableFuture.supplyAsync(() -> {
			Map<Preference.ApplicationId, Map<DatabasePreferenceConstant, String[]>> modifiedPreferences = new HashMap<Preference.ApplicationId, Map<DatabasePreferenceConstant, String[]>>();
			
			// withError returns a new form, so this variable is reassigned each time an error is
			// added and the last one is rendered.
			Form<DynamicForm.Dynamic> preferencesForm = form;
			Tenant tenant = tenantId == null ? null : Tenant.findById(tenantId);
			// Visits every preference of the Type through the grouping, reading current values
			// from a store for each application.
			for (Preference.ApplicationId applicationId : getAllPreferences(preferenceType).keySet()) {
				DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant);
				for(List<DatabasePreferenceConstant> prefsInCategory : getAllPreferences(preferenceType).get(applicationId).values()) {
					for (DatabasePreferenceConstant pref : prefsInCategory) {
						if(Preferences.showPreferenceForUser(user, pref)) {
							// An absent field gives null; each type branch below decides what null
							// or an empty string means.
							String formField = preferencesForm.rawData().get(getFormId(applicationId, pref));
							final String oldValue, newValue;
							final boolean modified;
							try {
								if (pref.getType() == DatabasePreferenceConstant.DataType.BOOLEAN) {
									// An unchecked checkbox is not submitted, and
									// parseBoolean(null) returns false, so a missing field turns
									// the preference off.
									boolean b = Boolean.parseBoolean(formField);
									oldValue = String.valueOf(store.getBoolean(pref));
									newValue = String.valueOf(b);
									modified = b != store.getBoolean(pref);
								} else if (pref.getType() == DatabasePreferenceConstant.DataType.INTEGER) {
									// An empty or missing number field is saved as 0; text that is
									// not a number throws and is handled by the catch below.
									int i = formField == null || formField.isEmpty() ? 0 : Integer.parseInt(formField);
									oldValue = String.valueOf(store.getInt(pref));
									newValue = String.valueOf(i);
									modified = i != store.getInt(pref);
								} else if (pref.getType() == DatabasePreferenceConstant.DataType.LONG) {
									long l = formField == null || formField.isEmpty() ? 0 : Long.parseLong(formField);
									oldValue = String.valueOf(store.getLong(pref));
									newValue = String.valueOf(l);
									modified = l != store.getLong(pref);
								} else if (pref.getType() == DatabasePreferenceConstant.DataType.DOUBLE
										|| pref.getType() == DatabasePreferenceConstant.DataType.FLOAT) {
									// Decimal text is parsed with the user's locale by
									// parseAmount, and a missing field becomes zero. The same
									// BigDecimal is then compared as double or float, matching the
									// stored type.
									BigDecimal d = formField == null ? BigDecimal.ZERO :
											PaymentUtils.parseAmount(formField, messages.lang().locale());
									if (pref.getType() == DatabasePreferenceConstant.DataType.DOUBLE) {
										oldValue = String.valueOf(store.getDouble(pref));
										newValue = String.valueOf(d.doubleValue());
										modified = d.doubleValue() != store.getDouble(pref);
									} else {
										oldValue = String.valueOf(store.getFloat(pref));
										newValue = String.valueOf(d.floatValue());
										modified = d.floatValue() != store.getFloat(pref);
									}
								} else if (pref.getType() == DatabasePreferenceConstant.DataType.BOOLEAN_GROUP) {
									// A group of checkboxes submits one value per ticked box, read
									// directly from the form body. The values are ORed into one
									// bit mask, so ticked values "1" and "4" are stored as 5, and
									// no ticked box stores 0.
									String[] uploaded = request.body().asFormUrlEncoded().get(getFormId(applicationId, pref));
									int newInt = 0;
									if (uploaded != null) {
										for (String s : uploaded) {
											newInt |= Integer.parseInt(s);
										}
									}
									oldValue = String.valueOf(store.getInt(pref));
									newValue = String.valueOf(newInt);
									modified = newInt != store.getInt(pref);
								} else {
									// For strings and other types, an empty field clears the value
									// to null, which counts as a change only when something is
									// stored now.
									if (formField == null || formField.isEmpty()) {
										oldValue = store.getString(pref);
										newValue = null;
										modified = store.getString(pref) != null;
									} else {
										oldValue = store.getString(pref);
										newValue = formField;
										modified = !formField.equals(store.getString(pref));
									}
								}
							} catch (Exception e) {
								// A value that cannot be read is logged, marked invalid on its
								// field and skipped, and the loop goes on so every bad field is
								// flagged in one pass.
								BLLoggerPlay.warning("Failed to read parameter " + getFormId(applicationId, pref) + " from preferences form!", e);
								preferencesForm = preferencesForm.withError(getFormId(applicationId, pref), messages.at("error.invalid"));
								continue;
							}

							if(modified) {
								// Each changed preference is kept per application as the pair of
								// old and new value, both as strings, for the writes and the audit
								// log below.
								Map<DatabasePreferenceConstant, String[]> prefs = modifiedPreferences.computeIfAbsent(applicationId, k -> new HashMap<DatabasePreferenceConstant, String[]>());
								prefs.put(pref, new String[] { oldValue, newValue });
							}
						}
					}
				}
			}

			// The session timeout is entered in minutes and may not exceed the installation limit
			// in Setup, which is held in milliseconds. A limit of 1800000 ms gives 30 minutes, so
			// entering 45 adds an error to the field named banking_sessionTimeout.
			if(modifiedPreferences.containsKey(Preference.ApplicationId.BANKING)) {
				Map<DatabasePreferenceConstant, String[]> map = modifiedPreferences.get(Preference.ApplicationId.BANKING);
				if(map.containsKey(PreferenceConstants.SESSION_TIMEOUT)) {
					long newValue = Long.valueOf(map.get(PreferenceConstants.SESSION_TIMEOUT)[1]);
					long compare = Setup.SESSION_TIMEOUT / 1000 / 60;
					if(newValue > compare) {
						preferencesForm = preferencesForm.withError("banking_sessionTimeout",
								messages.at("preferences.sessionTimeout.toolarge", compare));
					}
				}
			}

			// When any error was recorded nothing is saved and the same template is rendered with
			// the submitted values and errors; the personal page also rebinds the password form
			// from the same request.
			if (preferencesForm.hasErrors()) {
				if(Type.ADMIN_SETTING == preferenceType) {
					return ok(adminsettings.render(preferencesForm, user, null, false, request, messages));
				} else if(Type.TENANT_SETTING == preferenceType) {
					return ok(adminsettings.render(preferencesForm, user, tenantId, false, request, messages));
				} else {
					Form<ChangePasswordForm> changePasswordForm = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
					return ok(preferences.render(preferencesForm, changePasswordForm, user, false, WebAuthnData.build(user), request, messages));
				}
			}

			// everything is fine here ...
			Map<String, String> flashMap = new HashMap<>();
			// All changed values are written in one transaction. If a write throws before commit,
			// closing the transaction in try-with-resources ends it without committing.
			try (Transaction t = DB.beginTransaction()) {
				int counter = 0;
				for (Preference.ApplicationId applicationId : modifiedPreferences.keySet()) {
					// This anonymous store overrides preferenceChanged so that every value it
					// changes is reported to PreferenceChangedHandler with the old and new value,
					// the messages and the WS client.
					DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant) {
						@Override
						protected void preferenceChanged(DatabasePreferenceConstant key, String oldValue, String newValue) {
							PreferenceChangedHandler.Finder.reportChangedPreference(this.applicationId, key, this.user, this.tenant, oldValue, newValue, messages, Preferences.this.wsClient);
						}
					};
					Map<DatabasePreferenceConstant, String[]> prefs = modifiedPreferences.get(applicationId);
					for (DatabasePreferenceConstant pref : prefs.keySet()) {
						String newValue = prefs.get(pref)[1];
						store.setValue(pref, newValue);
						counter++;
					}
				}
				// The audit entries below are written only after a successful commit, so a failed
				// save leaves no log of changes.
				t.commit();
				
				if (counter > 0) {
					// One summary entry with the total, then one detail entry for each changed
					// preference with its old and new value.
					AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
					logger.logPreferencesModified(user, counter);

					for (Preference.ApplicationId applicationId : modifiedPreferences.keySet()) {
						Map<DatabasePreferenceConstant, String[]> prefs = modifiedPreferences.get(applicationId);
						for (DatabasePreferenceConstant pref : prefs.keySet()) {
							String oldValue = prefs.get(pref)[0];
							String newValue = prefs.get(pref)[1];
							logger.logPreferenceModifiedDetail(user, tenant, pref, oldValue, newValue);
						}
					}
				}

				// The success message is set even when the counter is 0, that is when nothing was
				// changed.
				flashMap.put("success", messages.at("preferences.updated", counter));
			}

			// The redirect target matches the page the form came from, with a null tenant id
			// routing to the installation-wide page.
			Call redirectTo;
			if (Type.ADMIN_SETTING == preferenceType) {
				redirectTo = routes.Preferences.showAdminPreferences(null);
			} else if (Type.TENANT_SETTING == preferenceType) {
				redirectTo = routes.Preferences.showAdminPreferences(tenantId);
			} else {
				redirectTo = routes.Preferences.showPreferences();
			}
			return redirect(redirectTo).flashing(flashMap);
		}, executionContext.current());
	}

	/**
	 * Validates and applies a password change for the logged-in user. On errors it re-renders the
	 * whole personal page with the preference values loaded again; otherwise it redirects with a
	 * success or failure flash.
	 */
	public Result changePassword(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));

		Form<ChangePasswordForm> passwordForm = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
		if (!passwordForm.hasErrors()) {
			// The extra validation runs only when binding succeeded, since form.get() needs a
			// bound value; it returns the form, possibly with errors added.
			passwordForm = passwordForm.get().validate(passwordForm, user, true, messages.lang().toLocale());
		}

		Map<String, String> flashMap = new HashMap<>();
		if (passwordForm.hasErrors()) {
			Map<String, Object> preferencesFormDataMap = new HashMap<>();
			loadPreferences(preferencesFormDataMap, user, null, Type.PERSONAL_SETTING);
			loadDatabaseSettings(request, preferencesFormDataMap, user, flashMap);
			DynamicForm preferencesForm = formFactory.form().fill(preferencesFormDataMap);
			return ok(preferences.render(preferencesForm, passwordForm, user, false, WebAuthnData.build(user), request, messages)).flashing(flashMap);
		} else {
			// The update result is a boolean rather than an exception, and false gives the failure
			// message.
			if (passwordForm.get().update(user)) {
				flashMap.put("success", messages.at("preferences.changepassword.done"));
			} else {
				flashMap.put("error", messages.at("preferences.changepassword.failed"));
			}
			return redirect(routes.Preferences.showPreferences()).flashing(flashMap);
		}
	}

	/**
	 * Lets an admin start the transfer data cleanup at once. Non-admins get a redirect with an
	 * error; admins get an empty 200 response after the cleanup and its log entries are done.
	 */
	public CompletionStage<Result> cleanupTransfers(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		if(!user.isAdmin()) {
			return CompletableFuture.supplyAsync(
					() -> redirect(routes.Application.index()).flashing("error", messagesApi.preferred(request).at("settings.nopermission")));
		}
		return CompletableFuture.supplyAsync(() -> {
			TransferCleanUp cleanUp = new TransferCleanUp();
			// The store is created with a null second argument, and the dummy monitor is passed
			// because no progress is shown to the caller.
			cleanUp.doCleanup(new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null), ProgressMonitorDummy.getInstance());
			BLLoggerPlay.info("Transfer data cleanup was executed.");

			final AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			logger.logPreferencesCleanedUpTransfers(user);
			return ok();
		}, executionContext.current());
	}

	/**
	 * Works like cleanupTransfers for the EDS data, reading its settings through a BANKING store,
	 * which is where getAllPreferences keeps the EDS categories.
	 */
	public CompletionStage<Result> cleanupDes(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		if(!user.isAdmin()) {
			return CompletableFuture.supplyAsync(
					() -> redirect(routes.Application.index()).flashing("error", messagesApi.preferred(request).at("settings.nopermission")));
		}
		return CompletableFuture.supplyAsync(() -> {
			DsCleanUp cleanUp = new DsCleanUp();
			cleanUp.doCleanup(new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null), ProgressMonitorDummy.getInstance());
			BLLoggerPlay.info("Des data cleanup was executed.");

			final AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			logger.logPreferencesCleanedUpDes(user);
			return ok();
		}, executionContext.current());
	}

	/**
	 * Works like cleanupTransfers for the CM data, using a store for the CM application.
	 */
	public CompletionStage<Result> cleanupCm(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		if(!user.isAdmin()) {
			return CompletableFuture.supplyAsync(
					() -> redirect(routes.Application.index()).flashing("error", messagesApi.preferred(request).at("settings.nopermission")));
		}
		return CompletableFuture.supplyAsync(() -> {
			CmCleanUp cleanUp = new CmCleanUp();
			cleanUp.doCleanup(new DatabasePreferenceStore(Preference.ApplicationId.CM, null), ProgressMonitorDummy.getInstance());
			BLLoggerPlay.info("Cm data cleanup was executed.");

			final AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
			logger.logPreferencesCleanedUpCm(user);
			return ok();
		}, executionContext.current());
	}

	/**
	 * Unlocks open payments within the user's reach and redirects to the personal page with the
	 * count. Admins unlock all of them, tenant admins those of the banks of their managed tenants,
	 * and other users those of the banks found for them.
	 */
	public Result unlockAllPayments(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		Call redirectTo = routes.Preferences.showPreferences();
		int count;
		if(user.isAdmin()) {
			count = OpenPayment.unlockPayments();
		} else if(user.isTenantAdmin()) {
			//tenant admins are allowed to unlock only the payments to which they have access 
			List<Integer> banksOfUser = BankSettings.findBanksForTenants(user.getManagedTenants()).stream().map(bank -> bank.getBankId()).collect(Collectors.toList());
			// Tenant admins go through the same bank-limited unlock as ordinary users, but with
			// the banks of the tenants they manage.
			count = OpenPayment.unlockPaymentsForBanks(banksOfUser);
		} else {
			List<Integer> banksOfUser = BankSettings.findBanksForUser(user).stream().map(bank -> bank.getBankId()).collect(Collectors.toList());
			count = OpenPayment.unlockPaymentsForBanks(banksOfUser);
		}
		
		String flashKey;
		if (count == 0) {
			// Zero unlocked payments gives an info flash, anything more a success flash, both with
			// the same message and count.
			flashKey = "info";
		} else {
			flashKey = "success";
		}
		return redirect(redirectTo).flashing(flashKey, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.unlockedPayments", count));
	}

	/**
	 * Fills the form data map with the stored value of every visible preference under its
	 * getFormId name, plus a "settingsPage" entry that selects the current page in the page
	 * selector.
	 */
	private void loadPreferences(Map<String, Object> dataMap, User user, Tenant tenant, Type forType) {
		// For tenant settings the value is the tenant id, so the tenant must not be null in that
		// case; for the other Types it is the Type name, matching the keys from
		// getSelectablePreferencePages.
		dataMap.put("settingsPage", forType == Type.TENANT_SETTING ? tenant.getId().toString() : forType.name());

		for(Preference.ApplicationId applicationId : getAllPreferences(forType).keySet()) {
			DatabasePreferenceStore store = new DatabasePreferenceStore(applicationId, user, tenant);
			for(List<DatabasePreferenceConstant> prefsInCategory : getAllPreferences(forType).get(applicationId).values()) {
				for (DatabasePreferenceConstant pref : prefsInCategory) {
					if(Preferences.showPreferenceForUser(user, pref)) {
						String value = store.getString(pref);
						// Preferences with no stored value get no entry, so their fields start
						// empty in the filled form.
						if (value != null) {
							dataMap.put(getFormId(applicationId, pref), value);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the JDBC connection details and the database layout version to the form data, for
	 * admins only. An IOException while reading the JDBC settings is logged and turned into an
	 * HTMLerror flash instead of failing the page.
	 */
	private void loadDatabaseSettings(Http.Request request, Map<String, Object> dataMap, User user, Map<String, String> flashMap) {
		if(!user.isAdmin()) {
			return;
		}
		try {
			// The settings are read from the workspace directory; the password is not put into the
			// form data.
			JdbcSettings settings = new JdbcSettings(Util.WORKSPACEDIR);
			dataMap.put("db_type", settings.getDbType().name().toLowerCase());
			dataMap.put("db_url", settings.getJdbcUrl());
			dataMap.put("db_user", settings.getDbUser());

			// Reads at most one ApplicationInfo row with the property name "db_layout"; without
			// such a row the version is an empty string.
			ApplicationInfo appInfo = DB.find(ApplicationInfo.class).where().eq("prop_name", "db_layout").setMaxRows(1).findOne();
			String version = appInfo == null ? "" : appInfo.getPropValue();
			dataMap.put("db_version", version);
		} catch (IOException e) {
			Messages messages = messagesApi.preferred(request);
			BLLoggerPlay.error("Failed to load JDBC settings!", e);
			// The flash key HTMLerror holds the localized error text together with the exception's
			// localized message.
			flashMap.put("HTMLerror", messages.at("preferences.error.dbsettings", Utils.getLocalizedMessage(e, messages)));
		}
	}
}

/*
 * Defines the stored preferences of the transfer GUI as enum constants. Each constant carries a
 * persistence key, a default value as a string, a data type and three access flags, all read
 * through the DatabasePreferenceConstant interface. Labels come from a resource bundle named after
 * this enum, using each key as the bundle key. The radio and combo constants also offer fixed
 * lists of label and value pairs. Defaults sit in a mutable field, and each constant exists only
 * once, so a setDefaultValue call changes the default every later reader sees.
 */
package de.garvovio.banking.transfer.gui;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.api.PreferenceBundleHandler;

import java.util.Locale;
import java.util.ResourceBundle;

public enum PreferenceConstants implements DatabasePreferenceConstant {

	/**
	 * Constructor arguments in order are the key, the default as a string, the data type, the
	 * user-specific flag, the admin-only flag and the admin-or-tenant-admin flag. Booleans and
	 * numbers are stored through String.valueOf, so readers must parse them back, for example
	 * "true" here or "200" two lines below.
	 */
	DO_VOP_CHECK("doVopCheck",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	DO_LOCAL_VOP_CHECK("doLocalVopCheck",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	MAX_PAYMENTS_LOCAL_VOP_CHECK("maxPaymentsLocalVopCheck",String.valueOf(200),DataType.INTEGER, true, false, false),
	FAX_APPROVAL("faxApproval",String.valueOf(false),DataType.BOOLEAN,false, false, false),
	DISPLAY_FAX_APPROVAL("useTransportSignature",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	CREATE_DELETE_AFTER_TRANSFER_BUTTON("createDeleteAfterTransferButton",String.valueOf(true),DataType.BOOLEAN,false, false, false),
	PTK_DELAY("PtkDelay",String.valueOf(60),DataType.INTEGER,true, false, false),
	VPZ_DELAY("VpzDelay",String.valueOf(60),DataType.INTEGER,true, false, false),
	
	/**
	 * The default "prompt" must equal one of the stored values returned by getSelectableOptions
	 * ("always", "never", "prompt"). Here it matches the third row, labelled by
	 * GeneralMessages.alwaysAsk.
	 */
	PRINT_SEND_REPORT("printSendReport", "prompt", DataType.ENUM_RADIO, true, false, false),
	/**
	 * Both admin flags are set here and on the next entry, while most other entries set at most
	 * one of them.
	 */
	SEND_REPORT_WITH_DETAILS("sendReportWithDetails",String.valueOf(true),DataType.BOOLEAN,false, true, true),
	SEND_REPORT_DETAILS_WITH_PAGE_BREAK("sendReportDetailsWithPageBreak",String.valueOf(true),DataType.BOOLEAN,false, true, true),
	SEND_REPORT_WITH_PTK("sendReportWithPTK",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	SEND_REPORT_WITH_STATUS_REPORTS("sendReportWithStatusReports",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	SEND_REPORT_WITH_TICKET("sendReportWithTicket",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	SEND_REPORT_WITH_VOP_RESULTS("sendReportWithVopResults",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	MAX_PTK_INTERVAL("MaxPTKInterval",String.valueOf(90),DataType.INTEGER, false,false, false),
	
	CLEAN_UP("cleanUp",String.valueOf(false),DataType.BOOLEAN,false, true, false),
	CLEAN_SEND_FILES("cleanSend",String.valueOf(true),DataType.BOOLEAN,false, true, false),
	CLEAN_FETCH_FILES("cleanFetch",String.valueOf(true),DataType.BOOLEAN,false, true, false),
	CLEAN_NOTIFICATION_FILES("cleanNotification",String.valueOf(true),DataType.BOOLEAN,false, true, false),
	CLEAN_PROTOCOL("cleanProtocol",String.valueOf(true),DataType.BOOLEAN,false, true, false),
	CLEAN_SEND_AGE("cleanSendAge",String.valueOf(5),DataType.INTEGER,false, true, false),
	CLEAN_FETCH_AGE("cleanFetchAge",String.valueOf(5),DataType.INTEGER,false, true, false),
	CLEAN_NOTIFICATION_AGE("cleanNotificationAge",String.valueOf(5),DataType.INTEGER,false, true, false),
	CLEAN_PROTOCOL_AGE("cleanProtocolAge",String.valueOf(5),DataType.INTEGER,false, true, false),
	/**
	 * Default "3" matches the fourth row of getSelectableOptions, labelled by
	 * GeneralMessages.years. The matching age entries above default to "5".
	 */
	CLEAN_SEND_UNIT("cleanSendUnit",String.valueOf(3),DataType.ENUM_COMBO,false, true, false),
	CLEAN_FETCH_UNIT("cleanFetchUnit",String.valueOf(3),DataType.ENUM_COMBO,false, true, false),
	CLEAN_NOTIFICATION_UNIT("cleanNotificationUnit",String.valueOf(3),DataType.ENUM_COMBO,false, true, false),
	CLEAN_PROTOCOL_UNIT("cleanProtocolUnit",String.valueOf(3),DataType.ENUM_COMBO,false, true, false),
	PRESELECT_FROM_TO_FETCH("preselectFromToFetch",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	
	USE_HAA("useHAA",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	//View for accessing the notifications should be loaded or not
	SHOW_NOTIFICATION_VIEW("showNotificationView",String.valueOf(true),DataType.BOOLEAN,false, false, false),
	PRINT_NEW_NOTIFICATIONS("PrintNewNotifications", "prompt", DataType.ENUM_RADIO, true, false, false),
	IMPORT_UNKNOWN_SENDITEMS("importFromPTK",String.valueOf(false),DataType.BOOLEAN,false, false, true),
	SHOW_ADDITIONAL_INFORMATION("showAdditionalInformationFromPTK",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	CHECK_DOUBLE_TRANSMISSION("checkDoubleTransmission",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	CHECK_SEPA_VERSION("checkSepaVersion",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	VERSION_TYPE_PROVIDER("versionTypeProvider",String.valueOf(0),DataType.INTEGER,false, false, false),
	/**
	 * Only entry with a null default, so getDefaultValue returns null for it until setDefaultValue
	 * is called.
	 */
	DATABASE_MIGRATION("databaseMigration",null,DataType.BOOLEAN,false, false, false),
	PROTOCOL_DATABASE_MIGRATION_DONE("protocolDatabaseMigrationDone",String.valueOf(false),DataType.BOOLEAN,false, false, false),
	
	ALLOW_CALLBACK_FOR_ALL_STATES("allowCallbackForAllStates",String.valueOf(false),DataType.BOOLEAN,true, false, false),
	DISPLAY_EXTENDED_STATE("displayExtendedState",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	DISPLAY_COLORED_STATES("displayColoredStates",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	DO_ADDITIONAL_PAIN002_CHECK("doAdditionalPain002Check",String.valueOf(true),DataType.BOOLEAN,false, true, false),
	DISPLAY_PROTOCOL_ERROR_DIALOG("displayProtocolErrorDialog",String.valueOf(true),DataType.BOOLEAN,false, true, false),
	DISPLAY_REAL_TIME_NOTIFICATIONS("displayRealTimeNotifications",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	FETCH_PAYMENT_STATUS_REPORT_WHEN_NOTIFIED("fetchPaymentStatusReportWhenNotified", "prompt", DataType.ENUM_RADIO, true, false, false),
	/*
	 * enables and disables to automatically fetch the notifications after sending
	 */
	AUTOMATIC_NOT_FETCH("automaticNot",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	REFRESH_WITH_NOT_FETCH("refreshWithNotFetch",String.valueOf(true),DataType.BOOLEAN,true, false, false),
	;
	/**
	 * Key used both for persistence and as the resource bundle key in getLabel.
	 */
	private final String id;
	/**
	 * Not final, because setDefaultValue replaces it at run time, and the change is shared by all
	 * users of the constant.
	 */
	private String defaultValue;
	private final boolean userSpecific;
	private final DataType type;
	private final boolean onlyAdmin;
	private final boolean onlyAdminOrTenantAdmin;
	
	private PreferenceConstants(final String id, final String defaultValue,final DataType type,
			final boolean userSpecific, final boolean onlyAdmin, final boolean onlyAdminOrTenantAdmin) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.type = type;
		this.userSpecific = userSpecific;
		this.onlyAdmin = onlyAdmin;
		this.onlyAdminOrTenantAdmin = onlyAdminOrTenantAdmin;
	} 
	
	@Override
	public String getId() {
		return id;
	}
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}
	@Override
	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}
	@Override
	public boolean isUserSpecific() {
		return userSpecific;
	}

	@Override
	public DatabasePreferenceConstant.DataType getType() {
		return type;
	}
	@Override
	public boolean isOnlyConfigurableByAdmin() {
		return onlyAdmin;
	}
	
	@Override
	public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
		return onlyAdminOrTenantAdmin;
	}

	/**
	 * One handler shared by all constants. loadBundle makes it read the bundle whose base name is
	 * this enum's fully qualified name, in the requested locale.
	 */
	private static final PreferenceBundleHandler BUNDLE_HANDLER = new PreferenceBundleHandler() {
		@Override
		protected ResourceBundle loadBundle(Locale locale) {
			return ResourceBundle.getBundle("de.garvovio.banking.transfer.gui.PreferenceConstants",locale);
		}
	};
	
	@Override
	public String getLabel(Locale locale) {
		// Delegates to the handler with the key as the bundle key, so renaming an id also requires
		// renaming its bundle entry.
		return BUNDLE_HANDLER.getString(this.id, locale);
	}
 
	/**
	 * Each returned row is {localized label, stored value}. The preference holds the value, and
	 * the label is only what is shown.
	 */
	@Override
	public String[][] getSelectableOptions(Locale locale) {
		// These three are exactly the ENUM_RADIO constants.
		if (this == PRINT_SEND_REPORT || this == PRINT_NEW_NOTIFICATIONS
				|| this == FETCH_PAYMENT_STATUS_REPORT_WHEN_NOTIFIED) {
			return new String[][]{
					{BankingApiMessages.getString(locale, "GeneralMessages.yes"), "always"},
					{BankingApiMessages.getString(locale, "GeneralMessages.no"), "never"},
					{BankingApiMessages.getString(locale, "GeneralMessages.alwaysAsk"), "prompt"}
			};
		} else if (this == CLEAN_SEND_UNIT || this == CLEAN_FETCH_UNIT || this == CLEAN_PROTOCOL_UNIT
				|| this == CLEAN_NOTIFICATION_UNIT) {
			// These four are exactly the ENUM_COMBO constants. The values "0" to "3" order the
			// units from days to years.
			return new String[][]{
					{BankingApiMessages.getString(locale, "GeneralMessages.days"), "0"},
					{BankingApiMessages.getString(locale, "GeneralMessages.weeks"), "1"},
					{BankingApiMessages.getString(locale, "GeneralMessages.months"), "2"},
					{BankingApiMessages.getString(locale, "GeneralMessages.years"), "3"}
			};
		}
		// Reached for every constant whose type is neither ENUM_RADIO nor ENUM_COMBO, so callers
		// get null rather than an empty array.
		return null;
	}
	
}

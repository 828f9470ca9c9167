/*
 * Holds the customer-specific look and behaviour of the web banking front end. A configuration
 * string is mapped to a Flavor, setBranding builds the matching subclass and stores it in a static
 * field, and callers read it back through getBranding. The base class answers every question with
 * a default: feature toggles, message keys, CSS file names, icon paths and rendered Twirl
 * fragments, and subclasses override only what differs. Beyond plain defaults it builds
 * send-report PDFs by giving a SendOrderHandler a print helper that names, formats and details
 * each order and appends SEPA status reports.
 */
package controllers.branding;

import controllers.Banks;
import controllers.Sent;
import controllers.Setup;
import controllers.routes;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.PrintUtil;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.Notification;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaApiMessages;
import de.garvovio.banking.transfer.api.SendOrderHandler;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.format.dta.DtazvPaymentType;
import de.garvovio.format.sepa.GeneralSEPAReportExtractor;
import de.garvovio.format.sepa.RejectedSEPAOrder;
import de.garvovio.format.sepa.pdf.StatusReportGenerator;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFCreator;
import de.garvovio.pdf.PDFException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import models.LoginForm;
import models.payments.PaymentUtils;

import org.xml.sax.SAXException;

import play.Environment;
import play.data.Form;
import play.i18n.Messages;
import play.mvc.Call;
import play.mvc.Http;
import play.twirl.api.Html;

import scala.Option;

import views.html.branding.blbankingwebgreybox;
import views.html.branding.blbankingweblogo;

public class Branding {

	
	/**
	 * Maps the configuration value to a branding choice; DEFAULT's config is the empty string, so
	 * an empty value selects it by an exact match rather than by the fallback.
	 */
	private enum Flavor {
		DEFAULT     (""),
		GEVA_DAIMLER("geva_daimler"),
		BAWAG       ("bawag"),
		SANTANDER	("santander"),
		VWFS		("vwfs"),
		ICICI		("icici"),
		GEVA_DZ_BANK("geva_dz_bank"),
		KD_BANK		("kdbank");
		
		private final String config; 
		
		/**
		 * Compares case-sensitively against each constant's config. A null value returns DEFAULT
		 * without logging, while an unmatched non-null value logs a warning and then also returns
		 * DEFAULT, so "Bawag" yields the base branding rather than an error.
		 */
		private static Flavor fromConfig(String config) {
			if (config != null) {
				for (var flavor : values()) {
					if (config.equals(flavor.config)) {
						return flavor;
					}
				}
				BLLoggerPlay.warning("Unknown branding:" + config);
			}
			return DEFAULT;
		}
		
		private Flavor(final String config) {
			this.config = config;
		}
		
	}
	
	/**
	 * Builds a new object on every call and replaces the shared instance; references obtained
	 * earlier through getBranding keep pointing at the old object.
	 */
	public static void setBranding(String config) {
		final var flavor = Flavor.fromConfig(config);
		final Branding branding;
		switch (flavor) {
		case GEVA_DAIMLER:
			branding = new GevaDaimlerBranding();
			break;
		case BAWAG:
			branding = new BAWAGBranding();
			break;
		case SANTANDER:
			branding = new SantanderBranding();
			break;
		case VWFS:
			branding = new VwfsBranding();
			break;
		case ICICI:
			branding = new ICICIBranding();
			break;
		case GEVA_DZ_BANK:
			branding = new GevaDzBankBranding();
			break;
		case KD_BANK:
			branding = new KDBankBranding();
			break;
		// DEFAULT and every unknown value end here, giving the plain base class.
		default:
			branding = new Branding();
		}
		// Assigned only after construction finishes, so a constructor that throws leaves the
		// previous instance in place.
		INSTANCE = branding;
	}
	
	public static Branding getBranding() {
		return INSTANCE;
	}
	
	/**
	 * Null until setBranding has run, so getBranding returns null before then.
	 */
	private static Branding INSTANCE;
	
	/**
	 * Static, so one value is shared by all Branding objects and survives setBranding replacing
	 * the instance.
	 */
	protected static boolean logCmLoadTimes = false;
	
	/**
	 * Starts null and is not assigned anywhere in this class.
	 */
	public String SEPACreditorID = null;

	public String getOpenPaymentsLabel(){
		return "GeneralMessages.openPayments";
	}
	
	public boolean showSettingsMenuPref() {
		return false;
	}
	
	public boolean showOrderTypeInTitle() {
		return false;
	}
	
	public String getSignedPaymentStateLabel() {
		return "GeneralMessages.state";
	}
	
	public boolean autofillBICFromIBAN() {
		return false;
	}

	/**
	 * Returns a Scala Option rather than java.util.Optional; overrides must keep that type.
	 */
	public Option<String> getAccountAfterOriginator() {
		return Option.empty();
	}
	
	public boolean showUltimateOriginatorAndRecipient() {
		return true;
	}
	
	public boolean showUserTableForOneBankAtStartpage()
	{
		return false;
	}

	public String getUrl() {
		// Returns null here, as does getHostId; callers get a value only from subclasses that
		// override these.
		return null;
	}

	public String getHostId() {
		return null;
	}

	public String getCountryCode() {
		return "DE";
	}

	public boolean showDiscountButton() {
		return true;
	}

	public boolean doSEPAThreeLinesPurpose() {
		return false;
	}

	public boolean isPurposeMandatory() {
		return false;
	}
	
	public Optional<String> prefillEndToEndId() {
		return Optional.empty();
	}

	public boolean showBatchBookingWarning()
	{
		return false;
	}
	
	public String originatorLabelForSEPADebit()
	{
		return "GeneralMessages.payee";
	}	
	
	// alternative for {PURP} in SEPADebits:
	public Optional<String> SEPADebitPaymentCategory()
	{
		return Optional.empty();
	}
	
	// alternative for {PURP} in SEPADebits:
		public Optional<String> SEPADebitPurposeCode()
		{
			return Optional.empty();
		}
	
	
	// alternative for {PURP} in SEPACredits (depending on SEPA Product/land):
	public Optional<String> SEPACreditPaymentCategory(User aUser)
	{
		return Optional.empty();
	}
	
	// alternative for {PURP} in SEPACredits (depending on SEPA Product/land):
	public Optional<String> SEPACreditPurposeCode(User aUser)
	{
		return Optional.empty();
	}
	
	// exclude special payment types for customer (depending on Product/land):
	public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes()
	{
		// Optional.empty and a present empty list are distinct results, and an override returning
		// an empty list still yields a present value.
		return Optional.empty();
	}

	public boolean showBatchBookingCheckboxForCDD(){
		return true;
	}

	public Option<String> reorderFieldsForDebitPayments(){
		return Option.empty();
	}

	// "Hide optional line (2) for electronic payments"
	public boolean hideOneDTAZVPurposeLine(){
		return false;
	}

	public boolean hidePaymentImport(){
		return false;
	}
	
	public boolean hidePDFStatements(){
		return false;
	}
	
	public boolean hideSaveInDes(){
		return false;
	}
	
	public boolean hidePrintInDes(){
		return false;
	}
	
	public boolean hideSaveInSentFiles(){
		return false;
	}
	
	public boolean showCategoryInSendLogs(){
		return false;
	}

	/**
	 * Show a custom button in the SendLogs comment to place requests to reset the tenant admin/sysadm user password.
	 *
	 * @return true if a reset password button shall be shown
	 */
	public boolean showResetPasswordInSendLogs(){
		return false;
	}

	/**
	 * Enable the send logs menu button in the 'Settings' page dashboard
	 * 
	 * @return true to show send logs menu button
	 */
	public boolean showSendLogsButton() {
		return false;
	}
	
	public String sendLogsButtonLabel(final Messages messages) {
		// Resolved through Play Messages, so the result is already translated for the request's
		// language, unlike getters that return bare message keys.
		return messages.at("sendtraces");
	}
	
	public String sendLogsSubmitButtonLabel(final Messages messages) {
		return messages.at("sendlogs.send");
	}
	
	public boolean isSendLogsCommentMandatory() {
		return false;
	}
	
	public boolean setLocalUserAsDefault() {
		return false;
	}

	public Call doBrandingSetup(final Http.Request request) {
		// Returns null; callers get a route only from subclasses that override this.
		return null;
	}

	public boolean isSetupComplete(final Environment env) {
		return true;
	}
	
	public Call getNewUserSetup() {
		// Points at the standard user-setup route; overrides can redirect new users elsewhere.
		return routes.UserSetup.newUserSetup();
	}
	
	/**
	 * Example: an account whose bank has the display name Main Bank yields " (Main Bank)", with a
	 * leading space so it can be appended directly to the account name. A null account or a null
	 * bank throws NullPointerException.
	 */
	public String getAccountSuffix(Account account) {
		return " (" + account.getBank().getDisplayName() + ")";
	}
	
	/**
	 * Builds the callbacks SendOrderHandler uses while printing a send report. The anonymous
	 * helper captures handler, user, messages and pageBreak, so each helper belongs to one handler
	 * and its send order. It is protected so subclasses can supply a different helper while
	 * keeping printSendReport.
	 */
	protected SendOrderHandler.SendReportPrintHelper getSendReportPrintHelper(
			final SendOrderHandler handler,
			final User             user,
			final Messages         messages,
			final boolean          pageBreak) 
	{
		return new SendOrderHandler.SendReportPrintHelper() {

			public void printDetails(final BLDocument document, final Send send) throws PDFException {
				// Payment details are printed only when PrintUtil does not judge the send's size
				// too large for this document; otherwise nothing is added here.
				if (!PrintUtil.isFileTooLargeForDetails(send.getSize(), document, user, messages.lang().locale())) {
					// Payments are read from the handler's data file, not from the Send passed in;
					// pageBreak is the user preference read in printSendReport.
					Sent.printPaymentsToSendReport(
							handler.getDataFile(),
							document,
							send.getPmtType(),
							user,
							messages.lang().locale(),
							pageBreak);
				}
			}
			
			@Override
			public String generateTicket(final SendOrderHandler send, final Locale locale) throws IOException {
				// Any exception is logged and turned into null, so a failed ticket does not abort
				// the report; the declared IOException cannot escape from here.
				try {
					return Util.getDisplayMessage(send.getSend(), locale);
				} catch (Exception e) {
					BLLoggerPlay.error("Failed to generate ticket for send order!", e);
					return null;
				}
			}

			@Override
			public String getOrderName(final Send send, final Locale locale) {
				// Checks run in a fixed order: SEPA credit, then business debit by order type CDB
				// or file type, then other SEPA debits, then DTAZV, then MT101. If the generic
				// debit test came first, a CDB order with a SEPA debit payment type would get the
				// base-debit name. A send that matches none of them gets null.
				final var pmtType = send.getPmtType();
				if (pmtType != null && SepaApi.isCreditPmtType(pmtType)) {
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.transferOrder", getFormat(send));
				} 
				if ("CDB".equals(send.getOrderType()) || "pain.008.001.01.sbb".equals(send.getFileType())) {
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.businessDebitOrder", getFormat(send));
				}
				if (pmtType != null && SepaApi.isDebitPmtType(pmtType)) {
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.baseDebitOrder", getFormat(send));
				}
				// DTAZV and MT101 are decided by order type, not by payment type.
				if (DtazvApi.isDtazvOrderType(send.getOrderType())) {
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.foreignTransferOrder", getFormat(send));
					
				}
				if (MT101Api.isMt101OrderType(send.getOrderType())) {
					return BankingApiMessages.getString(locale, "GeneralMessages.orderName.transferOrder", getFormat(send));
				}
				return null;
			}
			
			// Supplies the format placeholder for the order-name messages: SEPA is decided by
			// payment type, DTAZV and MT101 by order type, and a send matching none of them yields
			// null.
			public String getFormat(final Send send) {
				final var pmtType = send.getPmtType();
				if (pmtType != null && (SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType))) {
					return "SEPA";
				} 
				if (DtazvApi.isDtazvOrderType(send.getOrderType())) {
					return "DTAZV";
				}
				if (MT101Api.isMt101OrderType(send.getOrderType())) {
					return "MT101";
				}
				return null;
			}

			public void printStatusReports(final BLDocument document, final List<Notification> statusReports) throws PDFException {
				// Set once before the loop, and each status report then starts on a new page.
				document.setPageSize(BLDocument.PageLayout.A4_LANDSCAPE);
				for (final var statusReport : statusReports) {
					document.newPage();
					// Declared outside the try so finally can close it; Util.closeStream may
					// receive null when opening the file failed.
					InputStream in = null;
					try {
						in = EncryptData.getInstance().openInputStream(WorkspaceFileSystem.getFile(statusReport.getFile()));
						
						List<RejectedSEPAOrder> rejectedSepaOrders = GeneralSEPAReportExtractor.getRejectedOrders(in);
						
						// Load data fields which were only stored in the send object 
						rejectedSepaOrders.forEach(o->{
							// Every rejected order gets the order type and number of the handler's
							// send, so all status reports printed here are attributed to that one
							// send order.
							o.setOrderType(handler.getSend().getOriginalSendType());
							o.setOrderNumber(handler.getSend().getOrderNumber());
						});
						
						// Uses the JVM default locale, not the locale of the messages given to the
						// helper.
						StatusReportGenerator statusReportGenerator = new StatusReportGenerator(rejectedSepaOrders, Locale.getDefault());
						// The report type comes from the status report's own order type, and the
						// heading from its bank's display name.
						statusReportGenerator.addToDocument(StatusReportGenerator.getReportType(statusReport.getOrderType()), statusReport.getBank().getDisplayName(), document);
					} catch (GeneralSecurityException | IOException | SAXException | PDFException e) {
						BLLoggerPlay.error("Error when printing status reports", e);
					} finally {
						Util.closeStream(in);
					}
				}
			}
			
		};
	}

	/**
	 * Reads the page-break preference for this user within the send's bank tenant, builds the
	 * helper from it and passes both to SendOrderHandler, which writes the PDF and returns the
	 * file. GeneralUtils.printLogo decides for the user whether the logo is printed.
	 */
	public File printSendReport(final Send send, final User user, final Messages messages) throws IOException, PDFException {
		final var handler = new SendOrderHandler(send);
		final Tenant tenant = send.getBank().getTenant();
		final var pageBreak = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user, tenant).getBoolean(PreferenceConstants.SEND_REPORT_DETAILS_WITH_PAGE_BREAK);
		return handler.printSendReport(messages.lang().locale(), user, getSendReportPrintHelper(handler, user, messages, pageBreak), GeneralUtils.printLogo(user));
	}

	public boolean showHTDReport() {
		return false;
	}
	
	public List<User> getUserForHTDReport(User currentUser)	{
		// Returns an immutable one-element list holding only the current user.
		return Collections.singletonList(currentUser);
	}
	
	public boolean doTenantsWithBank() {
		return false;
	}
	
	public boolean hidePreferencesLeadDescription(){
		return false;
	}


	public boolean createUserWithWebAuthn(){
		return false;
	}

	/**
	 * Does nothing in the base class; overrides may fill in the given bank settings.
	 */
	public void fillBankData(BankSettings bank) { }

	public boolean hideHashesForBankInTenant() {
		return false;
	}

	/**
	 * Adds nothing to the report in the base class.
	 */
	public void addToHTDReport(final PDFCreator creator, final BLDocument document, final Messages messages) throws PDFException { }

	/**
	 * Returns file names only. The base class returns one stylesheet each, and overrides may
	 * return a path in a subfolder.
	 */
	public List<String> getBootstrapCSS() {
		return Collections.singletonList("bootstrap.css");
	}

	public List<String> getBrandingCSS() {
		return Collections.singletonList("default.css");
	}

	public boolean hasLoginBranding() {
		return false;
	}

	/**
	 * Returns null, matching hasLoginBranding returning false; an override should change both
	 * together.
	 */
	public Html getLoginBranding(final Form<LoginForm> loginForm, final Http.Request request, final Messages messages) {
		return null;
	}

	public boolean showCreatedByBLText() {
		return true;
	}

	public Optional<Html> getLogoHtmlForNavbar(){
		// Renders the Twirl template on each call.
		return Optional.of(blbankingweblogo.render());
	}

	public boolean hideMastheadOnLoginAndLogoff() {
		return false;
	}

	public boolean hideMastheadOnIndex() {
		return false;
	}

	public boolean hideUpdateAvailableBanner() {
		return false;
	}

	public Optional<Html> getMasthead(final Messages messages) {
		return Optional.of(blbankingwebgreybox.render(messages));
	}

	/**
	 * Used only when Setup.REMOTESUPPORT_URL is null. It is protected so a subclass can change the
	 * fallback without touching the check on the configured value.
	 */
	protected Optional<String> getDefaultRemoteSupportURL() {
		return Optional.of("https://get.teamviewer.com/7qvsca3");
	}

	public Optional<String> getRemoteSupportURL() {
		// A configured URL takes priority over the branding default. In this class
		// getRemoteSupportLabel tests the same field, so the label key and the URL switch
		// together.
		if (Setup.REMOTESUPPORT_URL != null) {
			return Optional.of(Setup.REMOTESUPPORT_URL);
		}
		return getDefaultRemoteSupportURL();
	}

	public String getRemoteSupportLabel() {
		// Example: with REMOTESUPPORT_URL set this returns remotesupport2, otherwise
		// remotesupport.
		if (Setup.REMOTESUPPORT_URL != null) {
			return "remotesupport2";
		}
		return "remotesupport";
	}

	public boolean hasContactButton() {
		return false;
	}

	public String getContactButtonLabel() {
		return null;
	}

	public String getContactButtonLink() {
		return null;
	}

	public boolean showSendLogsMenu() {
		return true;
	}

	public boolean hideYubikey2FAButton() {
		return false;
	}

	/**
	 * Hide the buttons that let tenant admins and system administrators add
	 * 2FA keys for other users.
	 *
	 * @return true if adding 2FA keys for other users is not allowed
	 */
	public boolean hideAdding2FAButtons() {
		// Reads the global Setup flag on every call instead of returning a fixed value.
		return !Setup.ALLOW_ADMINS_TO_ADD_2FA;
	}

	public boolean hideAuthenticatorApp2FAButton() {
		return false;
	}

	public boolean hideUserImportButton() {
		return false;
	}

	public boolean showTenantMaxUserCount() {
		return true;
	}

	public boolean usersTable2FAColumnHasButtons() {
		return false;
	}

	public void setupBlApi(){

	}

	public boolean hideEdsOverviewImportAsOpenPaymentButton() {
		return false;
	}

	public List<DtazvPaymentType> excludedDtazvPaymentTypes()
	{
		// Returns null, not an empty list, so callers must check for null before iterating.
		return null;
	}
	
	public boolean allowTenantAdminUsernameUpdate()
	{
		return true;
	}
	
	public Optional<String> getUsernameSuffix()
	{
		return Optional.empty();
	}

	public boolean showCustomerColumnInFetchSchedulesTables() {
		return false;
	}

	public boolean useBankAdminRoles() {
		return false;
	}

	public TenantFromExcel getTenantFromExcel(){
		return null;
	}

	public String[] getPrintedStatementFooter(){
		// Returns null, not an empty array, so callers must check for null.
		return null;
	}

	public boolean alwaysPrintLogo(){
		return false;
	}

	public boolean allowOnlyCSVForSending(final User user) {
		return false;
	}

	public void setEbicsServerUrl(final String ebicsServerUrl){
		
	}

	public String getNavbarColorClass(final String navbarId) {
		// The navbarId is ignored here; overrides can style individual navbars by id.
		return "navbar-light bg-light";
	}

	public String getNavbarQuickButtonsClass() {
		return "btn-success";
	}
	
	public String getLogoffButtonClass() {
		return "btn-primary";
	}

	public String getNavbarHelpButtonClass() {
		return "btn-secondary";
	}
	
	public String getOnlineHelpLabel() {
		return "main.display.help";
	}
	
	public boolean hideBankIconOnLandingPage() {
		return false;
	}
	
	public String getFirstLoginMessage() {
		return "login.done.first";
	}
	
	public String getLoginMessage() {
		return "login.done";
	}
	
	public String getDefaultBankIcon() {
		// Delegates to Banks.defaultIcon; overrides may return a fixed icon file instead.
		return Banks.defaultIcon();
	}
	
	public String getCustomDashboardIconClass() {
		// Returns null here and in the icon getters below; a subclass supplies a CSS class here
		// and image paths in the others.
		return null;
	}
	
	public String getCustomDashboardIconEds() {
		return null;
	}
	
	public String getCustomDashboardIconPayments() {
		return null;
	}
	
	public String getCustomDashboardIconStatements() {
		return null;
	}
	
	public String getCustomDashboardIconTenants() {
		return null;
	}
	
	public String getCustomDashboardIconBanks() {
		return null;
	}
	
	public String getCustomDashboardIconSendFile() {
		return null;
	}
	
	public String getCustomDashboardIconFetchFile() {
		return null;
	}
	
	public boolean hideShareUserKeysButton() {
		return false;
	}

	/**
	 * Hide display of send directories in Execute Send screen.
	 *
	 * @return true to hide send directories
	 */
	public boolean hideSendDirectories() {
		return false;
	}

	public boolean logCmLoadTimes(){
		// Reads the static flag, so the value is the same whichever Branding object answers.
		return logCmLoadTimes;
	}

	public void setLogCmLoadTimes(final boolean aLogCmLoadTimes){
		// Writes the static field, so the change is seen through every Branding object, including
		// one created later by setBranding.
		logCmLoadTimes = aLogCmLoadTimes;
	}
	
	public String getCmNavbarLabel(final Messages messages) {
		// Looks the label up in the banking API message bundle for the request's locale rather
		// than in Play's messages, as do the new-recipient and filter labels below.
		return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.accountStatements");
	}
	
	public String getRecipientsLabel(final Messages messages) {
		return messages.at("recipients");
	}
	
	public String getNewRecipientLabel(final Messages messages) {
		return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.newRecipient");
	}
	
	public String getRecipientsFilterLabel(final Messages messages) {
		return BankingApiMessages.getString(messages.lang().locale(), "Filter.recipients.title");
	}
	
	public String getSepaRecipientLabel(final Messages messages) {
		return messages.at("recipients.type.sepa");
	}
	
	public String getSepaMandateLabel(final Messages messages) {
		// Uses the SEPA API message bundle for the request's locale.
		return SepaApiMessages.getString(messages.lang().locale(), "printer.sepaMandate");
	}
	
	public String getEditRecipientTitle(PaymentType paymentType, boolean isNew, Messages messages) {
		// Delegates to PaymentUtils, so the title depends on the payment type and on whether the
		// recipient is new.
		return PaymentUtils.getTitleRecipient(paymentType, isNew, messages);
	}
	
	public boolean showAllowInvalidBankConnectionPreference() {
		return true;
	}

	public String vopDisabledWarning(final Locale locale) {
		// Returns null; callers receive a warning text only from subclasses that override this.
		return null;
	}

}

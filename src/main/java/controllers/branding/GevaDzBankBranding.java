/*
 * Brands the application for one bank. The constructor rewrites the global Setup display name and
 * icon paths, loads a print header image into the INI and HIA letter classes and sets a system
 * property. The overrides supply its stylesheets, navbar and button CSS classes, login page,
 * message keys and dashboard icons. Because the constructor changes static and JVM-wide state,
 * creating it has effects beyond the instance, and the base Branding constructor does not undo
 * them if setBranding later picks the default.
 */
package controllers.branding;

import controllers.Setup;

import de.garvovio.bcs.appetizer.HIALetter;
import de.garvovio.bcs.appetizer.INILetter;
import de.garvovio.io.Streams;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import models.LoginForm;

import play.data.Form;
import play.i18n.Messages;
import play.mvc.Http;
import play.twirl.api.Html;

import views.html.branding.dzBankLogin;
import views.html.branding.gevadzbanklogo;

/**
 * Package-private, so only code in this package, such as Branding.setBranding, can create it.
 */
class GevaDzBankBranding extends GevaBranding {

	public GevaDzBankBranding() {
		Setup.DISPLAY_NAME = "SAMPLE BANK";
		Setup.APPLE_TOUCH_ICON = "images/dzbank-apple-touch-icon-180px.png";
		Setup.FAVICON_PNG = "images/dzbank-favicon-32px.png";
		Setup.FAVICON_ICO = "images/dzbank-favicon-48px.ico";
		Setup.MSTILE = "images/dzbank-mstile-144px.png";
		try {
			// Loads the image from the classpath. Any exception while reading becomes a
			// RuntimeException, so setBranding fails and keeps its previous instance, while the
			// Setup values assigned above stay changed.
			final var is = GevaDzBankBranding.class.getClassLoader().getResourceAsStream("public/images/dzbank-print-header-ini.png");
			final byte[] dzBankPng = Streams.readAllAndClose(is);
			// Both letter classes receive the same array reference.
			INILetter.IMAGE = dzBankPng;
			HIALetter.IMAGE = dzBankPng;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Sets a JVM-wide system property, visible to all code in the process and not just to this
		// branding.
		System.setProperty("de.garvovio.iniletter.url", "https://www.samplebank.example");
	}
	
	/**
	 * Always print logo on PDF print, even if not enabled in 
	 * preferences or if logo was not uploaded
	 * 
	 * @return true to always print logo
	 */
	public boolean alwaysPrintLogo() {
		return true;
	}
	
	@Override
	public List<String> getBootstrapCSS() {
		return Collections.singletonList("geva_dz_bank/bootstrap.css");
	}

	@Override
	public List<String> getBrandingCSS() {
		return Collections.singletonList("geva_dz_bank/geva_dz_bank.css");
	}
	
	public Optional<Html> getLogoHtmlForNavbar() {
		// Overrides GevaBranding, which returns no navbar logo, so that this bank's logo is
		// rendered.
		return Optional.of(gevadzbanklogo.render());
	}
	
	@Override
	public String getNavbarColorClass(final String navbarId) {
		// Only the navbar with id top-navbar gets the custom classes; any other id, or null, falls
		// back to the base classes.
		if ("top-navbar".equals(navbarId)) {
			return "dzbank-navbar-light dzbank-bg-light";
		} else {
			return super.getNavbarColorClass(navbarId);
		}
	}
	
	@Override
	public String getNavbarQuickButtonsClass() {
		return "dzbank-navbar-add-button";
	}
	
	@Override
	public String getLogoffButtonClass() {
		return "dzbank-logoff-button";
	}

	@Override
	public String getNavbarHelpButtonClass() {
		return "dzbank-help-button";
	}

	@Override
	public boolean hideBankIconOnLandingPage() {
		return true;
	}
	
	@Override
	public boolean hasLoginBranding() {
		return true;
	}
	
	@Override
	public Html getLoginBranding(final Form<LoginForm> loginForm, final Http.Request request, final Messages messages) {
		// Renders a custom login view from the login form, request and messages; this pairs with
		// hasLoginBranding returning true.
		return dzBankLogin.render(loginForm, request, messages);
	}
	
	@Override
	public String getFirstLoginMessage() {
		// Returns a bank-specific message key in place of the base login.done.first.
		return "dzbank.login.done.first";
	}
	
	@Override
	public String getLoginMessage() {
		return "dzbank.login.done";
	}
	
	@Override
	public String getDefaultBankIcon() {
		// Returns a fixed file name instead of delegating to Banks.defaultIcon.
		return "dz_bank.ico";
	}
	
	@Override
	public String getCustomDashboardIconClass() {
		// Supplies the class that the base class leaves null; each getter below returns a separate
		// image path.
		return "dashboard-icon";
	}
	
	@Override
	public String getCustomDashboardIconEds() {
		return "images/dzbank_dashboard_eds.png";
	}
	
	@Override
	public String getCustomDashboardIconPayments() {
		return "images/dzbank_dashboard_payments.png";
	}
	
	@Override
	public String getCustomDashboardIconStatements() {
		return "images/dzbank_dashboard_statements.png";
	}
	
	@Override
	public String getCustomDashboardIconTenants() {
		return "images/dzbank_dashboard_tenants.png";
	}
	
	@Override
	public String getCustomDashboardIconBanks() {
		return "images/dzbank_dashboard_banks.png";
	}
	
	@Override
	public String getCustomDashboardIconSendFile() {
		return "images/dzbank_dashboard_send_file.png";
	}
	
	@Override
	public String getCustomDashboardIconFetchFile() {
		return "images/dzbank_dashboard_fetch_file.png";
	}
	
	@Override
	public boolean hideShareUserKeysButton() {
		return true;
	}

	@Override
	public boolean hideUpdateAvailableBanner() {
		return true;
	}
	
	@Override
	public String sendLogsButtonLabel(final Messages messages) {
		// Uses bank-specific message keys, resolved through Play Messages for the request's
		// language.
		return messages.at("geva.sendtraces");
	}
	
	@Override
	public String sendLogsSubmitButtonLabel(final Messages messages) {
		return messages.at("geva.sendtraces.submit");
	}
	
	@Override
	public boolean isSendLogsCommentMandatory() {
		// Requires a comment when sending logs; GevaBranding turns on the send-logs button.
		return true;
	}
	
	@Override
	public boolean showAllowInvalidBankConnectionPreference() {
		// Hides the preference that the base class shows.
		return false;
	}
}

package controllers.branding;

import java.util.Optional;

import play.twirl.api.Html;

/**
 * Shared settings for the GEVA brandings: send-logs button shown, created-by text and mastheads
 * hidden, and no navbar logo by default.
 */
abstract class GevaBranding extends Branding {
	
	@Override
	public boolean showSendLogsButton() {
		return true;
	}
	
	@Override
	public boolean showCreatedByBLText() {
		return false;
	}

	/**
	 * Hide Masthead on login and logoff page
	 *
	 * @return true to hide Masthead on login and logoff page
	 */
	@Override
	public boolean hideMastheadOnLoginAndLogoff() {
		return true;
	}

	/**
	 * Hide Masthead on index page
	 *
	 * @return true to hide Masthead on index page
	 */
	@Override
	public boolean hideMastheadOnIndex() {
		return true;
	}
	
	@Override
	public Optional<Html> getLogoHtmlForNavbar() {
		return Optional.empty();
	}

}

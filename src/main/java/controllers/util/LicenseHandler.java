/*
 * Supplies the license for the web product on top of the base license handler, creating the
 * handler lazily on first access.
 */
package controllers.util;

import de.garvovio.banking.api.AbstractLicenseHandler;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.User;
import de.garvovio.util.BLLogger;

public final class LicenseHandler extends AbstractLicenseHandler {

	public static AbstractLicenseHandler getInstance() {
		if (AbstractLicenseHandler.getInstance() == null) {
			// The new instance is not kept here; the result is read back from the base class's
			// getInstance.
			new LicenseHandler(BLLoggerPlay.getLogger());
		}
		return AbstractLicenseHandler.getInstance();
	}

	private LicenseHandler(BLLogger logger) {
		super(logger);
	}

	@Override
	protected License getLicense(User user) {
		// A user without a web license falls back to the general license, which is then stored as
		// the web license and saved, so later calls read it directly.
		License result = user.getWebLicense();
		if (result == null) {
			result = user.getLicense();

			user.setWebLicense(result);
			user.save();
		}

		return result;
	}

	@Override
	protected String getLicenseProduct() {
		return "de.garvovio.banking.web";
	}

}

/*
 * Checks a target database entered in a form, rejecting a URL without the jdbc: prefix or one
 * equal to the JDBC URL currently configured in the workspace.
 */
package models;

import controllers.Setup;

import de.garvovio.banking.database.api.JdbcSettings;

import java.io.IOException;

import play.data.Form;
import play.data.validation.Constraints;

public class Database {
	@Constraints.Required
	public String url;
	@Constraints.Required
	public String username;
	public String password;

	public Form<Database> validate(final Form<Database> form) {
		JdbcSettings settings = null;
		String dbUrl = null;
		try {
			settings = new JdbcSettings(Setup.WORKSPACE_DIRECTORY);
			dbUrl = settings.getJdbcUrl();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!this.url.startsWith("jdbc:")) {
			return form.withError("url", "error.invalid");
		}

		// If reading the workspace settings failed, dbUrl stays null and only the prefix check
		// applies.
		if ((dbUrl != null) && this.url.equals(dbUrl)) {
			return form.withError("url", "databasemigration.inuse");
		}

		return form;
	}
}

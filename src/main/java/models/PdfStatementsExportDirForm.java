/*
 * Reads and writes a per-user export directory pattern stored in the CM preference store. fillForm
 * loads the stored pattern into a new form, and setPref stores or clears it.
 */
package models;

import controllers.Setup;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.CmPreferenceConstants;

public class PdfStatementsExportDirForm {

  /**
   * Names that can be used as error keys for a missing or malformed pattern.
   */
  public static final String NO_PATTERN = "noPattern";
  public static final String INCORRECT_PATTERN = "incorrectPattern";

  public String pattern;

  public static PdfStatementsExportDirForm fillForm(User user) {
    PdfStatementsExportDirForm result = new PdfStatementsExportDirForm();
    result.pattern = new DatabasePreferenceStore(Preference.ApplicationId.CM, user).getString(CmPreferenceConstants.BKA_EXPORT_DIRECTORY);
    return result;
  }

  /**
   * Stores the trimmed pattern and returns true only if it is not blank and Setup defines no
   * automatic export path; in every other case the preference is cleared and false is returned.
   */
  public boolean setPref(User user) {
    DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
    if (pattern != null && pattern.trim().length() > 0
            && (Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.length() == 0)) {
      pref.setValue(CmPreferenceConstants.BKA_EXPORT_DIRECTORY, pattern.trim());
      return true;
    } else {
      pref.setValue(CmPreferenceConstants.BKA_EXPORT_DIRECTORY, null);
      return false;
    }
  }
}

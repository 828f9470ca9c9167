/*
 * Binds the form for loading default preferences: a tenant, a type, and a map from preference name
 * to whether it is selected. getLocalizedPreferenceValue turns a stored string value into display
 * text according to the preference's data type. PreferenceStatus pairs a preference constant with
 * its current and default values.
 */
package models;

import controllers.Preferences;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceConstant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Form for loading default preferences.
 *
 */
public class LoadDefaultPreferencesForm {

    public Integer tenantId;
    public Preferences.Type type;

    /**
     * Contains the selection state of the available preferences
     */
    public Map<String, Boolean> selectedPreferences = new HashMap<>();

    /**
     * BOOLEAN values become localized yes or no. For ENUM_COMBO and ENUM_RADIO, the method
     * searches the option pairs for one whose second element equals the value and returns its
     * first element as the caption, or "" if none matches. BOOLEAN_GROUP gives "use all" when the
     * value equals the default and "use selection" otherwise. Any other type returns the value
     * unchanged.
     */
    public static String getLocalizedPreferenceValue(PreferenceStatus modifiedPreference, String value, Locale locale) {
        // Localize boolean texts
        if (modifiedPreference.preferenceConstant.getType() == DatabasePreferenceConstant.DataType.BOOLEAN) {
            // parseBoolean is true only for "true" in any case, so null or any other text shows as
            // no.
            if (Boolean.parseBoolean(value)) {
                return BankingApiMessages.getString(locale, "GeneralMessages.yes");
            } else {
                return BankingApiMessages.getString(locale, "GeneralMessages.no");
            }
        } else if ( modifiedPreference.preferenceConstant.getType() == DatabasePreferenceConstant.DataType.ENUM_COMBO ||
            modifiedPreference.preferenceConstant.getType() == DatabasePreferenceConstant.DataType.ENUM_RADIO) {
            // Well, select option with correct key and get its caption
            return Arrays.stream(modifiedPreference.preferenceConstant.getSelectableOptions(locale))
                    .filter(v -> v[1].equals(value))
                    .map(v -> v[0]).findAny().orElse("");
        } else if (modifiedPreference.preferenceConstant.getType() == DatabasePreferenceConstant.DataType.BOOLEAN_GROUP) {
            if (modifiedPreference.preferenceConstant.getDefaultValue().equals(value)) {
                return BankingApiMessages.getString(locale, "GeneralMessages.useAll");
            } else {
                return BankingApiMessages.getString(locale, "GeneralMessages.useSelection");
            }
        }

        return value;
    }


    /**
     * Immutable triple of a preference with its current and default values, such as the one passed
     * to getLocalizedPreferenceValue.
     */
    public static final class PreferenceStatus {

        public final DatabasePreferenceConstant preferenceConstant;

        public final String currentValue;

        public final String defaultValue;

        public PreferenceStatus(DatabasePreferenceConstant preferenceConstant, String currentValue, String defaultValue) {
            this.preferenceConstant = preferenceConstant;
            this.currentValue = currentValue;
            this.defaultValue = defaultValue;
        }
    }
}

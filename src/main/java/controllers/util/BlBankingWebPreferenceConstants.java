/*
 * Declares the web application's own preferences as DatabasePreferenceConstant values. All three
 * are boolean with the default "false", and they differ only in id, user scope and admin
 * restriction.
 */
package controllers.util;

import de.garvovio.banking.api.DatabasePreferenceConstant;

import java.util.Locale;

/**
 * Preference constants of the web application.
 */
public enum BlBankingWebPreferenceConstants implements DatabasePreferenceConstant {

    /**
     * Global and admin-only, unlike the two notification switches, which each user sets.
     */
    UPDATED_LAST_PASSWORD_CHANGE("updatedLastPasswordChange", String.valueOf(false), false, DataType.BOOLEAN, true),
    PUSH_NOTIFICATIONS_ACTIVE("activatePushNotifications", String.valueOf(false), true, DataType.BOOLEAN, false),
    MAIL_NOTIFICATIONS_ACTIVE("activateMailNotifications", String.valueOf(false), true, DataType.BOOLEAN, false);

    private final String id;
    private final boolean userSpecific;
    private final DataType dataType;
    private final boolean onlyAdmin;
    /**
     * Not final: setDefaultValue changes the shared enum constant, so the new default applies
     * everywhere in the running JVM.
     */
    private String defaultValue;

    BlBankingWebPreferenceConstants(final String id, final String defaultValue, final boolean userSpecific, final DataType dataType, final boolean onlyAdmin) {
        this.id = id;
        this.defaultValue = defaultValue;
        this.userSpecific = userSpecific;
        this.dataType = dataType;
        this.onlyAdmin = onlyAdmin;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean isUserSpecific() {
        return userSpecific;
    }

    @Override
    public DataType getType() {
        return dataType;
    }

    @Override
    public boolean isOnlyConfigurableByAdmin() {
        return onlyAdmin;
    }

    @Override
    public boolean isOnlyConfigurableByAdminOrTenantAdmin() {
        return false;
    }

    @Override
    public String getLabel(final Locale currentLocale) {
        // Returns a message key, not text, and ignores the locale, e.g.
        // "preferences.bl.activatePushNotifications".
        return "preferences.bl." + id;
    }

    @Override
    public String[][] getSelectableOptions(final Locale locale) {
        // Boolean preferences have no choices, so an empty array is returned.
        return new String[0][];
    }
}

/*
 * Builds a user's display name for an order: a banking preference read once at construction
 * decides whether getSpecialName is tried first; otherwise the order identification is used,
 * prefixed with a localized order label outside the overview table.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;

import java.util.Locale;

/**
 * Handles preferences for the name of a sent order for a specific user.
 */
public class SendOrderNameHandler {
    /**
     * Read once, so later preference changes need a new handler.
     */
    private final boolean displaySpecialName;
    
    public SendOrderNameHandler(User user) {
        displaySpecialName = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.DISPLAY_ORDERS_AS_TEXT);
    }
    
    public boolean displaySpecialName() {
        return displaySpecialName;
    }

    /**
     * Defaults to the overview-table form, without the order label.
     */
    public final String getName(String generalizedOrderType, String orderNumber, Locale locale) {
        return getName(generalizedOrderType, orderNumber, locale, true);
    }
    
    public final String getName(String generalizedOrderType, String orderNumber, Locale locale, boolean usedInOverviewTable) {
        if (displaySpecialName) {
            String specialName = getSpecialName(generalizedOrderType, orderNumber, locale);
            if (specialName != null)
                return specialName;
        }
        if (usedInOverviewTable)
            return PaymentTypeUtil.getOrderIdentification(generalizedOrderType, orderNumber);
        else
            return GeneralMessages.getInstance(locale).ORDER + " " + PaymentTypeUtil.getOrderIdentification(generalizedOrderType, orderNumber);
    }

    /**
     * Returning null makes getName fall back to the order identification; unlike the final getName
     * methods, this one can be overridden.
     */
    public String getSpecialName(String generalizedOrderType, String orderNumber, Locale locale) {
        return null;
    }

}

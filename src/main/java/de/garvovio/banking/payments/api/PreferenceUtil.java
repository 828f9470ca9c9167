package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;

/**
 * The payment settings that decide how recipients may be recorded.
 */
public final class PreferenceUtil {

   private PreferenceUtil() {
   }

   /**
    * @return true if payments may go to recipients that are not in the recipient list
    */
   public static boolean allowUnrestrictedRecipientRecording(User user) {
      return new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_RECIPIENT_RECORDING);
   }

   /**
    * @return true if recipients may not be recorded with a payment (only chosen from the list)
    */
   public static boolean disableRecipientRecording(User user) {
      return !allowUnrestrictedRecipientRecording(user);
   }

   /**
    * @return true if new and changed recipients must be confirmed by a second person
    */
   public static boolean useFourEyesForRecipientRecording(User user) {
      return new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user)
            .getBoolean(PreferenceConstants.FOUR_EYES_FOR_RECIPIENT_RECORDING);
   }
}

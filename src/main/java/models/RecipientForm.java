package models;

import controllers.Recipients;
import controllers.util.SortingHandler;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;

import java.io.IOException;

import play.data.Form;
import play.data.validation.Constraints;
import play.i18n.Messages;

/**
 * Every recipient form has to extend RecipientForm.
 */
public abstract class RecipientForm {

  // payment recipient database id
  public Integer id;

  // display name (how recipient is named in UI)
  @Constraints.Required
  public String displayName;

  // String Name
  @Constraints.Required
  public String name;

  public Integer tenantId;

  /**
   * A recipient without a database id is new, so all its fields are editable.
   */
  public static boolean isFieldEnabled(String fieldName, User loggedInUser, Integer recipientDatabaseId) {
    boolean isNewRecipient = recipientDatabaseId == null; // If new recipient, then form is always editable
    boolean editable = isNewRecipient || Recipients.isRecipientEditable(loggedInUser, recipientDatabaseId);
    return isFieldEnabled(fieldName, loggedInUser, editable);
  }

  /**
   * Helper method which is used to decide if we disable the country and bankCountry fields.
   */
  public static boolean isFieldEnabled(String fieldName, User loggedInUser, boolean editable) {
    // Country fields also become read-only when the user's preferences disable recipient
    // recording, even if the recipient is otherwise editable.
    if ("country".equals(fieldName) || "bankCountry".equals(fieldName)) {
      return editable && !PreferenceUtil.disableRecipientRecording(loggedInUser);
    }
    return editable;
  }

  /**
   * Validates the RecipientForm against the loggedInUser and the messages.
   * 
   * @param formToValidate
   *          The Form to validate is always the current form.
   * @param messages
   *          messages used for the error texts
   * @param loggedInUser
   *          the logged in user
   * @return Form with errors or Form without errors.
   */
  public abstract Form<? extends RecipientForm> validate(Form<? extends RecipientForm> formToValidate, Messages messages, User loggedInUser);

  public abstract void store(PaymentRecipient recipient, User loggedInUser) throws IOException;

  /**
   * Presets tenantId from the user's saved sorting filter for the recipient table.
   */
  public void loadDefaultFormSettings(User user) {
    // Read default properties for sorting
    String tenantIdString = new SortingHandler(user, Sorting.Table.PMT_RECIPIENT).getProperty("TENANT");
    if (tenantIdString != null) {
      try {
        // Text that is not a number is ignored, and tenantId keeps its previous value.
        tenantId = Integer.parseInt(tenantIdString);
      } catch (Exception e) {
      }
    }
  }
}

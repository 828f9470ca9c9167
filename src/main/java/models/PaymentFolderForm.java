/*
 * Validates a folder name and tenant taken from a bound form and, when both pass, writes them into
 * the given folder and saves it. Each failure returns the form with a field error, and nothing is
 * written in that case.
 */
package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import play.data.Form;

/**
 * Form to create or rename a payment folder.
 */
public class PaymentFolderForm {

  public String name;
  public Integer tenantId;

  public PaymentFolderForm() {
    // Required for form binder.
  }

  public PaymentFolderForm(String name, Integer tenantId) {
    this.name = name;
    this.tenantId = tenantId;
  }

  public Form<PaymentFolderForm> validateFolderChanges(Form<PaymentFolderForm> paymentFolder,
      PaymentFolder folder, User user) {
    // The tenant is checked first; a non-null message becomes a tenantId error, and the name is
    // not examined.
    String error = TenantUtils.checkTenantId(tenantId, user);
    if (error != null) {
      return paymentFolder.withError("tenantId", error);
    } else {
      // Names longer than 255 characters are cut to their first 255 before the duplicate check, so
      // the shortened name is the one tested and stored.
      if (name.length() > 255) {
        name = name.substring(0, 255);
      }
      Tenant tenant = TenantUtils.getTenantByIdAndUser(tenantId, user);
      // Only EXISTS and EMPTY are rejected; every other result reaches the default branch and
      // saves.
      switch (PaymentFolder.nameIsValid(folder, name, tenant)) {
        case EXISTS: {
          return paymentFolder.withError("name", "openpayments.folder.alreadyexists");
        }
        case EMPTY: {
          return paymentFolder.withError("name", "error.required");
        }
        default: {
          folder.setTenant(tenant);
          folder.setName(name);
          DB.save(folder);
          return paymentFolder;
        }
      }
    }
  }
}

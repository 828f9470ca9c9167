/*
 * Collects the EBICS user id, signature version and three key lengths used to re-initialize a bank
 * user. signatureVersions supplies the version choices, and fill preloads the stored values.
 * validate normalizes and checks the user id. createTemporaryBankUser turns the form into an
 * unsaved BankUser in state CREATED, carrying over counters from an existing user when one is
 * given.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.KeyUtil;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

@Constraints.Validate
public class ReIniForm extends PasswordForm implements Constraints.Validatable<List<ValidationError>> {

  @Constraints.Required
  public String userId;

  /**
   * Without a bank, the choices are fixed to A005 and A006; with a bank, they are those KeyUtil
   * allows for the bank's protocol version. The version value serves as both the option key and
   * its label.
   */
  public static Seq<Tuple2<String, String>> signatureVersions(BankSettings bank) {
    List<SignatureVersion> versions;
    if (bank == null) {
      versions = Arrays.asList(SignatureVersion.A005, SignatureVersion.A006);
    } else {
      ProtocolVersion protocolVersion = ProtocolVersion.getInstance(bank.getProtocolVersion());
      versions = new KeyUtil(protocolVersion).getAvailableSignatureVersions();
    }
    List<Tuple2<String, String>> toReturn = new ArrayList<Tuple2<String, String>>();
    for (SignatureVersion version: versions) {
      toReturn.add(new Tuple2<String, String>(version.getValue(), version.getValue()));
    }
    return Scala.toSeq(toReturn);
  }

  /**
   * A006 stays selected when fill finds no stored signature version.
   */
  @Constraints.Required
  public SignatureVersion signatureVersion = SignatureVersion.A006;

  /**
   * Each key length is limited by Play constraints to 2048 through 4096 inclusive.
   */
  @Constraints.Min(2048)
  @Constraints.Max(4096)
  @Constraints.Required
  public int sigKeyLength = 2048;

  @Constraints.Min(2048)
  @Constraints.Max(4096)
  @Constraints.Required
  public int authKeyLength = 2048;

  @Constraints.Min(2048)
  @Constraints.Max(4096)
  @Constraints.Required
  public int encKeyLength = 2048;

  /**
   * Replaces userId with its trimmed, upper-cased form before checking, so the normalized value is
   * what later steps use. A null or empty id skips the pattern check and is left to the Required
   * constraint.
   */
  @Override
  public List<ValidationError> validate() {
    userId = StringUtils.trimAndUpperCase(this.userId);
    BLLoggerPlay.info("User ID: '"+userId+"'");
    List<ValidationError> errors = new ArrayList<ValidationError>();
    // check user id
    if (userId != null && userId.length() > 0 && !StringUtils.check(userId, RegularExpressions.EBICS_V24_USER_ID)) {
      errors.add(new ValidationError("userId", "general.error.invalidCharacters"));
    }
    return errors.isEmpty() ? null : errors;
  }

  public static ReIniForm fill(BankUser bankUser) {
    ReIniForm form = new ReIniForm();
    form.userId = bankUser.getDefaultUser();

    // When the bank user has no signature version, the A006 default of the field stays.
    if (BankUtils.getSignatureVersion(bankUser) != null) {
      form.signatureVersion = BankUtils.getSignatureVersion(bankUser);
    }

    // If there's no key length set then use the default (2048)
    form.sigKeyLength = (bankUser.getSigKeyLength() != 0) ? bankUser.getSigKeyLength() : 2048;
    form.encKeyLength = (bankUser.getEncrKeyLength() != 0) ? bankUser.getEncrKeyLength() : 2048;
    form.authKeyLength = (bankUser.getAuthKeyLength() != 0) ? bankUser.getAuthKeyLength() : 2048;

    return form;
  }

  /**
   * Builds a new BankUser on each call without saving it. When the bank is null, withCerts is not
   * set here; otherwise it is true for French banks or banks on protocol H005 or newer.
   */
  public BankUser createTemporaryBankUser(User user, BankSettings bank, BankUser bankUser) {
    BankUser b = new BankUser();
    b.setBank(bank);
    b.setUser(user);
    b.setDefaultUser(userId);
    b.setAuthKeyLength(authKeyLength);
    b.setEncrKeyLength(encKeyLength);
    b.setSigKeyLength(sigKeyLength);
    b.setSignatureVersion(signatureVersion.getValue());
    b.setState(BankUser.UserState.CREATED);
    // Copying the id, order number and SEPA, DTAUS and Bundesbank counters lets the new object
    // stand for the existing record without restarting its numbering.
    if (bankUser != null) {
      b.setId(bankUser.getId());
      b.setOrderNumber(bankUser.getOrderNumber());
      b.setSepaMessageId(bankUser.getSepaMessageId());
      b.setDtausReferenceNumber(bankUser.getDtausReferenceNumber());
      b.setBundesbankFileNumber(bankUser.getBundesbankFileNumber());
    }
    if (bank != null) {
      b.setWithCerts(bank.isFrenchBank() || BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()));
    }
    return b;
  }

}

/*
 * Collects the signature version and the three key lengths for renewing a bank user's keys.
 * signatureVersions lists the versions the bank supports plus the user's current one, and fill
 * preloads the stored values. validate checks the ranges, which depend on the signature version.
 */
package models;

import com.google.common.collect.ImmutableList;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.SignatureVersionChanger;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.ebics.schema.types.SignatureVersion;

import java.util.ArrayList;
import java.util.List;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

@Constraints.Validate
public class RenewKeysForm extends PasswordForm implements Constraints.Validatable<List<ValidationError>> {

  @Constraints.Required
  private String signatureVersion;

  @Constraints.Required
  private int sigKeyLength;

  @Constraints.Required
  private int encKeyLength;

  @Constraints.Required
  private int authKeyLength;

  /**
   * The current version is appended when the bank no longer lists it, so the form can still show
   * it as selected; e.g. a bank with A005 and A006 and a user on A004 gives three options, with
   * A004 last.
   */
  public static Seq<Tuple2<String, String>> signatureVersions(BankUser bankUser) {
    List<Tuple2<String, String>> toReturn = new ArrayList<Tuple2<String, String>>();
    List<SignatureVersion> versions = SignatureVersionChanger.getSignatureVersions(bankUser.getBank());
    for (SignatureVersion version : versions) {
      toReturn.add(new Tuple2<String, String>(version.getValue(), version.getValue()));
    }
    SignatureVersion currentVersion = BankUtils.getSignatureVersion(bankUser);
    if (!versions.contains(currentVersion)) {
      toReturn.add(new Tuple2<String, String>(currentVersion.getValue(), currentVersion.getValue()));
    }
    return Scala.toSeq(toReturn);
  }

  /**
   * A null version is mapped to an empty string because a switch on a null String throws; it then
   * falls through to default and relies on the Required constraint. A004 is rejected outright,
   * A005 and A006 need a signature length of 2048 to 4096, and other versions get no
   * signature-length check. Encryption and authentication lengths may go up to 16384; e.g. 8192
   * passes there but fails as an A006 signature length, with 2048 and 4096 passed as message
   * arguments.
   */
  @Override
  public List<ValidationError> validate() {
    List<ValidationError> errors = new ArrayList<ValidationError>();

    // Signature keylength has to be between 2048 and 4096
    switch(signatureVersion == null ? "" : signatureVersion) {
    case "A004":
      errors.add(new ValidationError("signatureVersion", "bank.renewkeys.invalidVersion"));
      break;
    case "A005":
      if ( sigKeyLength < 2048 || sigKeyLength > 4096) {
        errors.add(new ValidationError("sigKeyLength", "bank.renewkeys.error.wrongLengthInt", ImmutableList.of(2048, 4096)));
      }
      break;
    case "A006":
      if ( sigKeyLength < 2048 || sigKeyLength > 4096) {
        errors.add(new ValidationError("sigKeyLength", "bank.renewkeys.error.wrongLengthInt", ImmutableList.of(2048, 4096)));
      }
      break;
    default:
      break;
    }
    if ( encKeyLength < 2048 || encKeyLength > 16384) {
      errors.add(new ValidationError("encKeyLength", "bank.renewkeys.error.wrongLengthInt", ImmutableList.of(2048, 16384)));
    }
    if ( authKeyLength < 2048 || authKeyLength > 16384) {
      errors.add(new ValidationError("authKeyLength", "bank.renewkeys.error.wrongLengthInt", ImmutableList.of(2048, 16384)));
    }
    return errors.isEmpty() ? null : errors;
  }

  /**
   * Lengths are copied as stored without a default, so a stored 0 fails validate until the user
   * enters a value.
   */
  public static RenewKeysForm fill(BankUser bankUser) {
    RenewKeysForm form = new RenewKeysForm();
    form.signatureVersion = BankUtils.getSignatureVersion(bankUser).getValue();
    form.sigKeyLength = bankUser.getSigKeyLength();
    form.encKeyLength = bankUser.getEncrKeyLength();
    form.authKeyLength = bankUser.getAuthKeyLength();
    return form;
  }


  public String getSignatureVersion() {
    return signatureVersion;
  }

  public void setSignatureVersion(String signatureVersion) {
    this.signatureVersion = signatureVersion;
  }

  public int getSigKeyLength() {
    return sigKeyLength;
  }

  public void setSigKeyLength(int sigKeyLength) {
    this.sigKeyLength = sigKeyLength;
  }

  public int getEncKeyLength() {
    return encKeyLength;
  }

  public void setEncKeyLength(int encKeyLength) {
    this.encKeyLength = encKeyLength;
  }

  public int getAuthKeyLength() {
    return authKeyLength;
  }

  public void setAuthKeyLength(int authKeyLength) {
    this.authKeyLength = authKeyLength;
  }
}

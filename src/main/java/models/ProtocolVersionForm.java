/*
 * Shows and checks the hashes of a bank's encryption and authentication keys as hex strings. fill
 * computes both hashes under protocol H003 by switching the bank's protocol version for the
 * duration of the call and restoring it afterwards. validate accepts a null or empty hash and
 * otherwise requires hex characters and an even length.
 */
package models;

import controllers.util.EbicsUtil;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.ebics.client.EbicsSession;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.security.AuthenticationHandler;
import de.garvovio.ebics.security.EncryptionHandler;
import de.garvovio.util.HexTool;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;

@Constraints.Validate
public class ProtocolVersionForm implements Constraints.Validatable<List<ValidationError>> {

  private String encHash;
  private String authHash;

  /**
   * The two checks run independently, so a value can get both errors; "ABC" is valid hex but has
   * length 3, so it gets only the odd-number error. An empty list is turned into null, which Play
   * reads as valid.
   */
  @Override
  public List<ValidationError> validate() {
    List<ValidationError> errors = new ArrayList<ValidationError>();

    if (encHash != null && encHash.length() > 0) {
      if ( isNotHexString(encHash) ) {
        errors.add( new ValidationError("encHash", "bankdetails.hash.hexValue") );
      }

      if (encHash.length() % 2 != 0 ) {
        errors.add( new ValidationError("encHash", "bankdetails.hash.oddNumber") );
      }
    }

    if (authHash != null && authHash.length() > 0) {
      if ( isNotHexString(authHash) ) {
        errors.add( new ValidationError("authHash", "bankdetails.hash.hexValue") );
      }

      if (authHash.length() % 2 != 0 ) {
        errors.add( new ValidationError("authHash", "bankdetails.hash.oddNumber") );
      }
    }

    return errors.isEmpty() ? null : errors;
  }

  public static ProtocolVersionForm fill(BankUser bankUser) throws GeneralSecurityException, IOException, EbicsException {
    ProtocolVersionForm form = new ProtocolVersionForm();
    // Get the hashes for version H003, then restore the bank's protocol version
    BankSettings bank = bankUser.getBank();
    // The bank's current version is captured before the change so the finally block can put it
    // back.
    ProtocolVersion current = ProtocolVersion.getInstance( bank.getProtocolVersion() );
    try {
      // The session is fetched only after the bank reports H003, and both handlers are created
      // explicitly for H003, so the hashes always follow the H003 rules.
      bank.setProtocolVersion(ProtocolVersion.H003.getValue());
      EbicsSession ebicsSession = EbicsUtil.getEbicsWorker(bankUser).getEbicsSession();
      EncryptionHandler  e002Handler = EncryptionHandler.getInstance(ProtocolVersion.H003);
      AuthenticationHandler x002Handler = AuthenticationHandler.getInstance(ProtocolVersion.H003);
      form.encHash  = HexTool.toHex( e002Handler.getHash( ebicsSession.getBankEncrKey() ) );
      form.authHash = HexTool.toHex( x002Handler.getHash( ebicsSession.getBankAuthKey() ) );
    } finally {
      bank.setProtocolVersion(current.getValue());
      bank.save();
    }
    return form;
  }

  public String getEncHash() {
    return encHash;
  }

  public void setEncHash(String encHash) {
    this.encHash = encHash;
  }

  public String getAuthHash() {
    return authHash;
  }

  public void setAuthHash(String authHash) {
    this.authHash = authHash;
  }

  private boolean isNotHexString(String toTest) {
    return !RegularExpressions.HEX_STRING.getPattern().matcher(toTest).matches();
  }
}

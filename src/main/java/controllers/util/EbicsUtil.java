/*
 * Builds EbicsWorker instances for a bank user and runs first-time EBICS key initialization. The
 * worker overloads all end in the four-argument form. That form combines the bank, the key token,
 * a lazily created shared Product and an optional trace directory taken from the user's
 * preferences. initializeUser creates a new token, initializes through a worker, and saves the
 * keys and entities. If that fails, it restores the previous bank user's settings and rethrows.
 */
package controllers.util;

import controllers.Setup;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.bank.PropertiesKeys;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.ebics.schema.request.Product;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.zkasecurity.SimplePasswordCallback;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

public final class EbicsUtil
{
	/** The product for the EBICS interface. */
	private static Product EBICS_PRODUCT = null;
	/**
	 * Get the <code>Product</code>. If not already defined its generated.
	 */
	private static Product getEbicsProduct() {
		// The Product is built on first use with the JVM default locale at that moment, then
		// reused for every worker.
		if(EBICS_PRODUCT == null) {
			EBICS_PRODUCT = new Product(Setup.PRODUCT_ID,
											Locale.getDefault(),
											Setup.INSTITUTE_ID);
		}
		return EBICS_PRODUCT;
	}

	/**
	 * Return an instance of EbicsWorker.
	 *
	 * @throws GeneralSecurityException - if an internal java.security.KeyStore seems to be messed up.
	 * @throws IOException - if KeyStore or TokenFile can not be opened, read or written.
	 */
  public static EbicsWorker getEbicsWorker(BankUser bankUser) throws GeneralSecurityException, IOException {
    // Unlike the password overload, this does not load the token's signature key.
    return getEbicsWorker(bankUser, DatabaseToken.getInstance(bankUser, null), null);
  }

  public static EbicsWorker silentGetEbicsWorker(BankUser bankUser){
    try {
      // Any exception is logged as a warning and turned into null, so callers must check the
      // result.
      return getEbicsWorker(bankUser);
    }catch(Exception e) {
      BLLoggerPlay.getLogger().logWarning("can not build EbicsWorker.",e);
    }
    return null;
  }


  public static EbicsWorker getEbicsWorker(BankUser bankUser, char[] password) throws GeneralSecurityException, IOException {
    DatabaseToken databaseToken = DatabaseToken.getInstance(bankUser, null);
    // A false result from loading the signature key with the given password becomes an IOException
    // naming the bank user id.
    if(!databaseToken.loadSignatureKey(bankUser, new SimplePasswordCallback(password))){
      throw new IOException("Unable to load signature keys for bank user "+bankUser.getId());
    }
    return getEbicsWorker(bankUser, databaseToken, null);
  }

  public static EbicsWorker getEbicsWorker(BankUser bankUser, DatabaseToken databaseToken) throws GeneralSecurityException,
      IOException {
    return getEbicsWorker(bankUser, databaseToken, null);
  }


  /**
	 * Return an instance of EbicsWorker.
	 *
	 * @throws GeneralSecurityException - if an internal java.security.KeyStore seems to be messed up.
	 * @throws IOException - if KeyStore or TokenFile can not be opened, read or written.
	 */
	public static EbicsWorker getEbicsWorker(BankUser bankUser, DatabaseToken databaseToken,
												 EbicsWorker.IAcceptHashes acceptHashes)
	    throws GeneralSecurityException, IOException
	{
		// The directory is null unless EBICS traces are enabled for this user.
		File logDir = getLogDir(bankUser.getUser());

		return new EbicsWorker(bankUser.getBank(),
								bankUser,
								databaseToken,
								getEbicsProduct(),
								acceptHashes,
								logDir);
	}

	public static File getLogDir(User user) {
    	DatabasePreferenceStore prefStore =
			new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		File logDir = null;
		if(prefStore.getBoolean(PreferenceConstants.EBICS_TRACES)) {
		  // Traces go into a per-user folder, e.g. user id 42 gives WORKSPACEDIR/ebicstraces/42.
		  logDir = new File(new File(Util.WORKSPACEDIR, "ebicstraces"),String.valueOf(user.getId()));
		}
		return logDir;
	}
	
	public static boolean initializeUser(BankSettings bank, User user,
			BankUser newBankUser, char[] signaturePassword,
			Locale locale) throws Exception{
    
    // The previous bank user is loaded before any change so its settings can be restored on
    // failure.
    BankUser oldBankUser = BankUser.findBankUser(bank, user);

    BankUser bankUser = newBankUser;
    // Only a bank user that already has an id is updated before initialization.
    if (bankUser.getId() != null) {
      DB.update(bankUser);
    }
    boolean worked = false;
    try {
      DatabaseToken token = DatabaseToken.createNewToken(
    		  bank.getCustomerId(),
                bankUser.getDefaultUser(),
                PropertiesKeys.SignatureVersion.valueOf(bankUser.getSignatureVersion()),
                bankUser.getSigKeyLength(),
                bankUser.getEncrKeyLength(), 
                bankUser.getAuthKeyLength(),
                bankUser.isWithCerts(),
                bank.useCertsWithoutExpirationDate(),
                 ProtocolVersion.getInstance(bank.getProtocolVersion()));
      
      // The worker uses the freshly created token and no hash-acceptance callback.
      EbicsWorker w = getEbicsWorker(bankUser, token);
      
      // A user without a key directory is marked as storing keys in the database.
      if (user.getKeyDirectory() == null) {
          user.setKeyDirectory("DATABASE");
          user.save();          
        }

      worked = w.initialize(null, locale);
      // The keys are saved right after initialize, whatever initialize returned.
      token.saveTransportKeys(bankUser, null);
      token.saveSignatureKey(bankUser, signaturePassword);
      token.saveLockUserSignature(bankUser);

      bank.save();
      bankUser.save();

      EncryptData.checkForEncryptionKeyMigration(
          user, new PasswordKeyEncryptionHandler(signaturePassword));
   return worked;
    } catch (Exception e) {
      // An EbicsException is logged with its message only; other exceptions are logged with their
      // stack trace.
      if (e instanceof EbicsException) {
        BLLoggerPlay.error("Bank initialization failed for User (" + user.getId()
                        + ") and Bank (" + bank.getBankId() + ", " + bank.getDisplayName()
                        + "): " + e.getMessage());
      } else {
        BLLoggerPlay.error("Bank initialization failed for User (" + user.getId()
                        + ") and Bank (" + bank.getBankId() + ", " + bank.getDisplayName()
                        + ")!", e);
      }
      // Rollback happens only when initialize did not report success and a previous bank user with
      // an id exists. The old values are copied field by field onto the new object before the
      // exception is rethrown.
      if (!worked && oldBankUser.getId() != null) {
        DB.update(oldBankUser);// reset bankUser to the settings before
        bankUser.setBank(oldBankUser.getBank());
        bankUser.setUser(oldBankUser.getUser());
        bankUser.setDefaultUser(oldBankUser.getDefaultUser());
        bankUser.setAuthKeyLength(oldBankUser.getAuthKeyLength());
        bankUser.setEncrKeyLength(oldBankUser.getEncrKeyLength());
        bankUser.setSigKeyLength(oldBankUser.getSigKeyLength());
        bankUser.setSignatureVersion(oldBankUser.getSignatureVersion());
        bankUser.setState(oldBankUser.getState());
        DB.update(bankUser);
      }
      throw e;
    }
	}

	// prevent instantiation in another way
	private EbicsUtil()
	{}

}

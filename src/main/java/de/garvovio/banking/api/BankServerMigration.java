/*
 * Moves stored bank connections from one hard-coded EBICS server address to another once a
 * configured date is reached. doIt checks that date and calls updateSantanderServer, which builds
 * the new server's two RSA public keys and expected key digests. updateBankServer then finds the
 * matching BankSettings rows and works through them in one transaction. For each it detaches the
 * old key rows, writes the new digests, URL and host ID, deletes the detached keys and stores the
 * new ones. Errors are logged, never thrown.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.security.jce.Provider;
import de.garvovio.util.BLLogger;

import io.ebean.Transaction;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BankServerMigration {
    /**
     * Switch-over date. It is read once at class load from a system property, with a built-in
     * default in yyyyMMdd form.
     */
    private static Date SANTANDER_MIG_DATE = null;

    static {
        String migDate = System.getProperty("santanderServerMigrationDate", "20190414");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            SANTANDER_MIG_DATE = sdf.parse(migDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the update on or after the switch-over date and does nothing before it. Every call
     * after that date repeats the lookup of old connections.
     */
    public static void doIt(BLLogger logger) {
        boolean testMode = false;
        if (testMode) {
            updateSantanderServer(logger);
        } else {
            Date today = new Date();
            if (!today.before(SANTANDER_MIG_DATE)) {
                updateSantanderServer(logger);
            }
        }
    }
    
    /**
     * Both keys use public exponent 0x010001 (65537) with the hex moduli given inline. The two
     * hashes become the expected E002 and X002 digests.
     */
    private static void updateSantanderServer(BLLogger logger) {
        try {
            String oldUrl         = "https://ebics.santanderbank.de/ebics";
            String oldHostId      = "SANEBICS";
            
            String newUrl         = "https://www.bv-corporatebanking.de/ebics/";
            String newHostId      = "SANEBICS";
            String e002Hash       = "15BEA30F593D8C0A9A3FDCAA4E8F6EADBAEA41418BE58CBDB9803DF888E24472";
            String x002Hash       = "E27E94E905C877EA380B22F8A1357CE4EDBAF83FAF0AB3FBEA90ECC5FDD6C99E";

            RSAPublicKey e002     = Provider.buildKey(new BigInteger("00bfa50e081b05bd20079d562a1267f8e51b6a20476d6e51c01cfa61d43aac87222d597d7ad049733bb917788a7b0c5b7f7f690c68363cf6361fca82c3eef8851bfe3d704c22d39615b6f5584445cd86e1bb20e4eda76d469fab09e5a903a6a2b5614e528b14c076cfcce16f0fa4ff1bb179f6a0799a574454184524f093cc68c1", 16), new BigInteger("010001", 16));
            RSAPublicKey x002     = Provider.buildKey(new BigInteger("00cd96e33ff4eef84a106a6361866902e45bf6441bef6c7d3775ad06f5e74ba0ced51156eb6ff96e1b35ac3b16f2c1515f1fa26a65e028df9a5a9fb18303b9a2c2892a8e137644e7736447ace0f1ae1ec468249ab3eeea874b368318c1396eceaf9fe7fdb8e1359be256f0e4f3f9fbc631d59ba86f98f0e9f66bda3fddbf323cdd", 16), new BigInteger("010001", 16));

            // The E001/X001 keys and digests are passed as null. So no E001/X001 key is stored,
            // and any stored E001/X001 expected digest is overwritten with null.
            updateBankServer(oldUrl, oldHostId, null, newUrl, newHostId, null, null, null, null, e002, e002Hash, x002, x002Hash, logger);
        } catch (Exception e) {
            logger.logError("Exception in updateWirecardServer()", e);
        }
    }
    
    /**
     * The old URL and host ID select the connections to change. Null keys are not stored, but null
     * digests overwrite the stored digests with null.
     */
    private static final void updateBankServer(String oldUrl, String oldHostId, String[] customerPrefixes, String newUrl, String newHostId, RSAPublicKey e001, String e001Hash, RSAPublicKey x001, String x001Hash, RSAPublicKey e002, String e002Hash, RSAPublicKey x002, String x002Hash, BLLogger logger) {
        try {
            List<BankSettings> banks = BankSettings.findByCustomerPrefixes(oldUrl, oldHostId, customerPrefixes, null);
            if (banks.size() > 0) {
                // All updated banks share one transaction, committed only after the loop. If any
                // bank throws, the commit is skipped and the catch below logs the exception.
                try (Transaction t = DB.beginTransaction()) {
                    logger.logInfo("Found " + banks.size() + " bank connections with old URL '" + oldUrl + "' and old hostID = '" + oldHostId + "'. Update them now !");
                    for (BankSettings bank : banks) {
                        // The references are cleared and the bank is saved before the old key rows
                        // are deleted, so no saved bank row still points at a deleted key.
                        List<de.garvovio.banking.database.vo.RSAPublicKey> keysToDelete = removeBankKeyReferences(bank);

                        bank.setExpectedDigestE001(e001Hash);
                        bank.setExpectedDigestX001(x001Hash);
                        bank.setExpectedDigestE002(e002Hash);
                        bank.setExpectedDigestX002(x002Hash);

                        bank.setUrl(newUrl);
                        bank.setHostId(newHostId);
                        bank.save();
                        
                        // Generally, keysToDelete should only contain keys if hashes are set
                        // but one never knows...
                        if (e001Hash != null || e002Hash != null || x001Hash != null || x002Hash != null) {
                            for (de.garvovio.banking.database.vo.RSAPublicKey key : keysToDelete) {
                                key.delete();
                            }
                        }
                        // New key rows are written only after the old ones are gone. saveBankKeys
                        // attaches them and saves the bank a second time.
                        if (e001 != null || x001 != null || e002 != null || x002 != null) {
                            saveBankKeys(bank, e001, x001, e002, x002);
                        }
                        logger.logInfo("Updated bank connection with customerId '" + bank.getCustomerId() + "'. Set new URL = '" + newUrl + " and new hostID '" + newHostId + "' and deleted " + keysToDelete.size() + " keys.");
                    }
                    t.commit();
                }
            }
        } catch (Exception e) {
            logger.logError("Exception in updateBankServer()", e);
        }
    }

    /**
     * Each non-null key becomes a key row holding its exponent and modulus as
     * BigInteger.toByteArray output. That output is big-endian two's complement, so a modulus with
     * its top bit set gains a leading zero byte. Each row is saved before it is set on the bank,
     * and the bank is saved once at the end.
     */
    private static final void saveBankKeys(BankSettings bank, RSAPublicKey e001, RSAPublicKey x001, RSAPublicKey e002, RSAPublicKey x002) {
        if (e001 != null) {
            de.garvovio.banking.database.vo.RSAPublicKey p = new de.garvovio.banking.database.vo.RSAPublicKey();
            p.setExponent(e001.getPublicExponent().toByteArray());
            p.setModulo(e001.getModulus().toByteArray());
            p.save();
            bank.setE001Key(p);
        }
        if (x001 != null) {
            de.garvovio.banking.database.vo.RSAPublicKey p = new de.garvovio.banking.database.vo.RSAPublicKey();
            p.setExponent(x001.getPublicExponent().toByteArray());
            p.setModulo(x001.getModulus().toByteArray());
            p.save();
            bank.setX001Key(p);
        }
        if (e002 != null) {
            de.garvovio.banking.database.vo.RSAPublicKey p = new de.garvovio.banking.database.vo.RSAPublicKey();
            p.setExponent(e002.getPublicExponent().toByteArray());
            p.setModulo(e002.getModulus().toByteArray());
            p.save();
            bank.setE002Key(p);
        }
        if (x002 != null) {
            de.garvovio.banking.database.vo.RSAPublicKey p = new de.garvovio.banking.database.vo.RSAPublicKey();
            p.setExponent(x002.getPublicExponent().toByteArray());
            p.setModulo(x002.getModulus().toByteArray());
            p.save();
            bank.setX002Key(p);
        }
        bank.save();
    }

    /**
     * Clears all four key references whether or not they were set. It returns only the non-null
     * former keys, so the list has zero to four entries, and its size is the count the caller logs
     * as deleted.
     */
    private static final List<de.garvovio.banking.database.vo.RSAPublicKey> removeBankKeyReferences(BankSettings bank) {
        List<de.garvovio.banking.database.vo.RSAPublicKey> keysToDelete = new ArrayList<>();
        de.garvovio.banking.database.vo.RSAPublicKey e001Key = bank.getE001Key();
        bank.setE001Key(null);
        if (e001Key != null) {
            keysToDelete.add(e001Key);
        }
        de.garvovio.banking.database.vo.RSAPublicKey x001Key = bank.getX001Key();
        bank.setX001Key(null);
        if (x001Key != null) {
            keysToDelete.add(x001Key);
        }
        de.garvovio.banking.database.vo.RSAPublicKey e002Key = bank.getE002Key();
        bank.setE002Key(null);
        if (e002Key != null) {
            keysToDelete.add(e002Key);
        }
        de.garvovio.banking.database.vo.RSAPublicKey x002Key = bank.getX002Key();
        bank.setX002Key(null);
        if (x002Key != null) {
            keysToDelete.add(x002Key);
        }
        return keysToDelete;
    }

}

/*
 * Loads the German bank-code table into the shared static CACHE and answers bank lookups against
 * it. initialize reads the date from the bundled resource's name and compares it with dated files
 * in a workspace folder. It loads the newest file that is not in the future, deletes files it
 * judges stale, and falls back to the bundled resource or an empty cache when reading fails. Every
 * lookup method dereferences CACHE, so initialize must run before any of them.
 */
package de.garvovio.banking.api;

import de.garvovio.account.AccountCheckAlgorithm;
import de.garvovio.account.BankInfo;
import de.garvovio.account.BankInfoCache;
import de.garvovio.account.Result;
import de.garvovio.account.iban.SEPABankConnection;
import de.garvovio.iban.IbanUtil;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BLZCache {
    /**
     * Classpath resource shipped with the code. Its name carries the date parsed into
     * dateOfUsedBLZFile, and it is the fallback whenever no newer workspace file is loaded.
     */
    private static final String currentFile = "/BLZ2_20250609.txt";
    /**
     * Date of the file actually loaded. It starts as the bundled date and is raised only by
     * workspace files dated after it and not after today.
     */
    public static Date dateOfUsedBLZFile;
    /**
     * Latest date seen so far, including future-dated workspace files that are not loaded yet.
     */
    public static Date dateOfNewestBLZFile;
    public static BankInfoCache CACHE;
    private static BLLogger LOGGER;

    private BLZCache() {}

    public static void initialize(File workspace, BLLogger logger) {
        LOGGER = logger;
        File newestFile = null;
        try {
            SimpleDateFormat blz2Sdf = new SimpleDateFormat("'/BLZ2_'yyyyMMdd'.txt'");
            Date today = new Date();
            try {
                BLZCache.dateOfUsedBLZFile = blz2Sdf.parse(BLZCache.currentFile);
                BLZCache.dateOfNewestBLZFile = BLZCache.dateOfUsedBLZFile;
            } catch (ParseException parse) {
                LOGGER.logError("Error parsing BLZ filenames", parse);
            }
            InputStream in = null;
            // Only these four dated naming schemes are accepted. Any other file in the workspace
            // is ignored and never deleted.
            File[] blzs = workspace.listFiles((dir, fileName) -> {
                return fileName.matches("blz[0-9]{8}\\.txt")
                        || fileName.matches("BLZ_[0-9]{8}\\.txt")
                        || fileName.matches("BLZ2_[0-9]{8}\\.txt")
                        || fileName.matches("blz_[0-9]{4}_[0-9]{2}_[0-9]{2}_txt\\.txt");
            });
            if (blzs != null && blzs.length > 0) {
                SimpleDateFormat[] sdfs = new SimpleDateFormat[] { new SimpleDateFormat("'blz'yyyyMMdd'.txt'"), new SimpleDateFormat("'BLZ_'yyyyMMdd'.txt'"), new SimpleDateFormat("'BLZ2_'yyyyMMdd'.txt'"),
                        new SimpleDateFormat("'blz_'yyyy_MM_dd'_txt.txt'") };
                for (File blz : blzs) {
                    String name = blz.getName();
                    try {
                        SimpleDateFormat sdf;
                        // The format is picked by name length. "blz" plus 8 digits plus ".txt" is
                        // 15 characters, the "BLZ_" form is 16 and the "BLZ2_" form is 17.
                        // Anything else, meaning the 22-character "blz_yyyy_MM_dd_txt.txt" form,
                        // uses the last format.
                        if (name.length() == 15)
                            sdf = sdfs[0];
                        else if (name.length() == 16)
                            sdf = sdfs[1];
                        else if (name.length() == 17)
                            sdf = sdfs[2];
                        else
                            sdf = sdfs[3];
                        Date d = sdf.parse(name);
                        // The comparison uses the running dateOfUsedBLZFile. So whether a file
                        // counts as newer or stale depends on the files handled before it in
                        // listing order.
                        if (d.after(BLZCache.dateOfUsedBLZFile)) {
                            // Future-dated files are neither loaded nor deleted, so a later start
                            // picks them up once their date has passed.
                            if (!d.after(today)) { // Alles was
                                                   // nicht in der
                                                   // Zukunft liegt,
                                                   // einbinden
                                BLZCache.dateOfUsedBLZFile = d;
                                newestFile = blz;
                            }
                            if (BLZCache.dateOfNewestBLZFile.before(d))
                                BLZCache.dateOfNewestBLZFile = d;
                        } else {
                            // A file with the same date as the currently used one is not "after"
                            // it, so it is removed too.
                            if (!blz.delete()) // Alle, die älter sind, löschen, bzw nach Beendigung von java löschen
                                                   // lassen, falls die Datei gerade blockiert ist (z.B. durch diesen
                                                   // Thread)
                                blz.deleteOnExit();
                        }
                    } catch (ParseException e) {
                        // A name that does not parse is skipped, and that file is kept.
                        e.printStackTrace();
                    }
                }
                // Only the last file chosen in the loop is opened; earlier candidates are never
                // read.
                if (newestFile != null) {
                    in = new FileInputStream(newestFile);
                }
            }
            if (in == null) {
                // Nehme die ausgelieferte Datei
                in = BLZCache.class.getResourceAsStream(BLZCache.currentFile);
            }
            // If the bundled resource is absent too, an empty cache keeps lookups returning null
            // instead of failing on a null CACHE.
            if (in != null) {
                CACHE = new BankInfoCache(in);
            } else {
                CACHE = new BankInfoCache(new ArrayList<>());
            }
        } catch (Exception e) {
            LOGGER.logError("Error reading BLZ file", e);
            // Any failure while reading replaces the cache with the bundled data. Appending "_old"
            // to the chosen file takes it out of the name patterns, so the next start does not try
            // it again.
            useOriginalBLZFile();
            if (newestFile != null) {
                newestFile.renameTo(new File(newestFile.getAbsolutePath()+"_old"));
            }
        }
    }

    /**
     * Returns null when the bank code is unknown or when no algorithm exists for the bank's
     * check-digit method. Returns Result.UNKNOWN when the algorithm throws, so "cannot check at
     * all" is kept apart from a check that failed.
     */
    public static Result checkAccountNumber(String blz, String accountNumber) {
            BankInfo info = CACHE.findByBankCode(blz);
            if (info == null) {
                return null;
            }
            AccountCheckAlgorithm algorithm = AccountCheckAlgorithm.get(info.getCheckDigit());
            if (algorithm == null) {
                    return null;
            }
            try {
                    return algorithm.check(accountNumber, blz);
            } catch (Exception e) {
                    LOGGER.logError(e.getMessage(), e);
                    return Result.UNKNOWN;
            }
    }

    public static String getIban(String blz, String accNumber) {
        return CACHE.getIban(blz, accNumber);
    }

    public static SEPABankConnection getSEPABankConnection(String blz, String accNumber) {
            SEPABankConnection sbc = CACHE.getSEPABankConnection(blz, accNumber);
            if (sbc == null) {
                    LOGGER.logInfo("Could not determine IBAN and BIC from BLZ = '" + blz + "' and AccNumber = '" + accNumber + "'");
            }
            return sbc;
    }

    public static String getBankName(String blz) {
        if (blz != null) {
            BankInfo bi = CACHE.findByBankCode(blz);
            if (bi != null) {
                return bi.getName();
            }
        }
        return null;
    }

    /**
     * A German IBAN is "DE", two check digits, then the 8-digit bank code. So for "DE00" followed
     * by "12345678…", characters 4 to 11 give "12345678".
     */
    public static String getBankNameFromIBAN(String iban) {
        if (IbanUtil.isGermanIban(iban)) {
            return getBankName(iban.substring(4, 12));
        }
        return null;
    }

    /**
     * Loads only the bundled resource. If it is missing or unreadable, the cache becomes empty
     * rather than null, so lookups keep working.
     */
    private static void useOriginalBLZFile() {
        // Nehme die ausgelieferte Datei
        InputStream in = BLZCache.class.getResourceAsStream(BLZCache.currentFile);
        if (in != null) {
            try {
                CACHE = new BankInfoCache(in);
            } catch (IOException e) {
                e.printStackTrace();
                BLZCache.CACHE = new BankInfoCache(new ArrayList<>());
            }
        } else {
            BLZCache.CACHE = new BankInfoCache(new ArrayList<>());
        }
    }

}

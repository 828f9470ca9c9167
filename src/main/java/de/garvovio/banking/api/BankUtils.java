/*
 * Stateless helpers for bank connections. They cover state checks and localized state labels for a
 * BankUser, protocol and signature version lookups, and translation of fetch parameters between
 * EBICS order types and BTF strings. They also rename the user-ID prefix inside the stored keybag
 * and clear everything tied to a bank before the bank itself is deleted. Each method works only on
 * its arguments and on the database and file helpers it calls.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.bank.DatabaseToken;
import de.garvovio.banking.bank.Keybag;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.ApOverwrite;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.DsBank;
import de.garvovio.banking.database.vo.FetchFilter;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.Log;
import de.garvovio.banking.database.vo.NotificationFilter;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PdfStatementsFilter;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.banking.database.vo.Scheduler;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.UserEffectivePermission;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.banking.database.vo.ZipFilter;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.SignatureVersion;
import de.garvovio.util.BLLogger;
import de.garvovio.util.StringUtils;
import de.garvovio.util.SystemUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BankUtils {
    /**
     * Deactivation overrides the stored state. Each state check here except isNotUsed returns
     * false for a deactivated user whatever its UserState, and false for null.
     */
    public static boolean isDeactivated(BankUser bankUser) {
        return bankUser != null && bankUser.isDeactivated();
    }

    public static boolean isCreated(BankUser bankUser) {
        return bankUser != null && !bankUser.isDeactivated() && BankUser.UserState.CREATED.equals(bankUser.getState());
    }

    public static boolean isReady(BankUser bankUser) {
        return bankUser != null && !bankUser.isDeactivated() && BankUser.UserState.READY.equals(bankUser.getState());
    }

    public static boolean isLocked(BankUser bankUser) {
        return bankUser != null && !bankUser.isDeactivated() && BankUser.UserState.LOCKED.equals(bankUser.getState());
    }

    /**
     * By operator precedence this reads null || (active && NOT_USED). So a null user counts as not
     * used, but a deactivated user never does.
     */
    public static boolean isNotUsed(BankUser bankUser) {
        return bankUser == null || !bankUser.isDeactivated() && BankUser.UserState.NOT_USED.equals(bankUser.getState());
    }

    public static boolean isUsedNoINI(BankUser bankUser) {
        return bankUser != null && !bankUser.isDeactivated() && BankUser.UserState.USED_NO_INI.equals(bankUser.getState());
    }

    public static boolean isKeyChangeRequired(BankUser bankUser) {
        return bankUser != null && !bankUser.isDeactivated() && BankUser.UserState.KEY_CHANGE_REQUIRED.equals(bankUser.getState());
    }

    /**
     * A deactivated user gets the "deactivated" label instead of its state label; a null user
     * gives "".
     */
    public static String getState(Locale locale, BankUser user) {
        if (user != null) {
            if (user.isDeactivated()) {
                return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.deactivated");
            }
            return getState(locale, user.getState());
        }
        return "";
    }

    /**
     * A null state, or one without a case here, gives an empty string.
     */
    public static String getState(Locale locale, BankUser.UserState state) {
        if (state != null) {
            switch (state) {
                case CREATED:
                    return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.CREATED");
                case READY:
                    return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.READY");
                case LOCKED:
                    return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.LOCKED");
                case NOT_USED:
                    return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.NOT_USED");
                case USED_NO_INI:
                    return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.USED_NO_INI");
                case KEY_CHANGE_REQUIRED:
                    return BankingApiMessages.getString(locale, "GeneralMessages.bank.state.KEY_CHANGE_REQUIRED");
            }
        }
        return "";
    }

    public static ProtocolVersion getProtocolVersion(BankSettings bankSettings) {
        if (bankSettings != null) {
            return ProtocolVersion.getInstance(bankSettings.getProtocolVersion());
        }
        return null;
    }

    /**
     * True only when neither an E001 nor an E002 key is stored; the X keys are not examined.
     * bankSettings must not be null.
     */
    public static boolean hasExpectedHashValues(BankSettings bankSettings) {
        return bankSettings.getE001Key() == null && bankSettings.getE002Key() == null;
    }

    /**
     * Uses compareTo on the enum, so the result follows the constants' declaration order.
     */
    public static boolean isProtocolH005OrNewer(ProtocolVersion protocolVersion) {
        return protocolVersion.compareTo(ProtocolVersion.H005) >= 0;
    }

    /**
     * Compares as text, character by character, against the value of H005. A null argument throws.
     */
    public static boolean isProtocolH005OrNewer(String protocolVersion) {
        return protocolVersion.compareTo(ProtocolVersion.H005.getValue()) >= 0;
    }

    public static SignatureVersion getSignatureVersion(BankUser bankUser) {
        if (bankUser != null) {
            return SignatureVersion.getInstance(bankUser.getSignatureVersion());
        }
        return null;
    }

    @Deprecated
    public static String getProperFetchType(boolean isEbics30OrNewer, String fetchType) {
        // Same as the three-argument form with the country code fixed to "DE".
        return getProperFetchType(isEbics30OrNewer, fetchType, "DE");

    }


    /**
     * A country-specific default for the parameter's statement type wins first. Only when there is
     * none is the value translated: to BTF for EBICS 3.0 or newer, or from BTF back to an order
     * type for older versions. If no translation applies, the input is returned as it is.
     */
    public static String getProperFetchType(boolean isEbics30OrNewer, String fetchType, String countryCode) {
        FetchParameterUtil.StatementType statementType = FetchParameterUtil.getTypeForFetchParameter(fetchType, countryCode);
        if (statementType != null) {
            String defaultFetchType = FetchParameterUtil.getDefaultFetchParameter(statementType, isEbics30OrNewer, countryCode);
            if (defaultFetchType != null) {
                return defaultFetchType;
            }
        }
        if (isEbics30OrNewer) {
            if (Util.isOrderType(fetchType)) {
                String btf = BTFTranslator.getBTFFromFetchOrderType(fetchType);
                if (btf != null) {
                    return btf;
                }
            }
        } else {
            if (BTFTranslator.isBTFString(fetchType)) {
                String orderType = BTFTranslator.getFetchOrderTypeFromBTF(fetchType);
                if (orderType != null) {
                    return orderType;
                }
            }
        }
        return fetchType;
    }
    
    /**
     * Translates only towards BTF and only for EBICS 3.0 or newer. Otherwise, or when no BTF
     * mapping exists, the order type is returned unchanged.
     */
    public static String getDefaultFetchTypeFromOrderType(boolean isEbics30OrNewer, String orderType) {
        if (isEbics30OrNewer) {
            String btf = BTFTranslator.getBTFFromFetchOrderType(orderType);
            if (btf != null) {
                return btf;
            }
        }
        return orderType;
    }
    
    public static void updateBankUser(BankUser bankUser, String newUserId, BLLogger logger) {
        if (bankUser != null) {
            String oldUserId = StringUtils.checkNullAndTrim(bankUser.getDefaultUser());
            // Nothing changes when the new ID is null, empty or equal to the trimmed old one.
            if (newUserId != null && newUserId.length() > 0 && !newUserId.equals(oldUserId)) {
                bankUser.setDefaultUser(newUserId);
                // The user is saved before the keybag is touched. So a keybag failure below is
                // only logged, leaving the new ID stored while the keybag entries keep the old
                // prefix.
                bankUser.save();
                
                // change keyprefix in keybag
                if (oldUserId.length() > 0) {
                    Keybag keybag;
                    try {
                        keybag = DatabaseToken.loadKeybag(bankUser);
                        if (keybag != null) {
                            Properties properties = keybag.getProperties();
                            Map<String, Object> newEntries = new HashMap<>();
                            Set<String> oldKeys = new HashSet<>();
                            // Renamed keys are gathered first and applied after the loop, because
                            // changing the Properties while iterating its entry set would make the
                            // iterator throw ConcurrentModificationException. Example: with old
                            // "U1" and new "U2", "U1.sig" becomes "U2.sig". Any key that merely
                            // starts with "U1", such as "U10.x", becomes "U20.x" as well.
                            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                                String key = String.valueOf(entry.getKey());
                                if (key.startsWith(oldUserId)) {
                                    oldKeys.add(key);
                                    String newKey = newUserId + key.substring(oldUserId.length());
                                    newEntries.put(newKey, entry.getValue());
                                }
                            }
                            // New entries are added first, then the old keys are removed.
                            properties.putAll(newEntries);
                            for (String oldKey : oldKeys) {
                                properties.remove(oldKey);
                            }
                            keybag.save();
                            logger.logInfo("Changed userId in keybag from " + oldUserId + " to " + newUserId + " for bank access with customerId " + bankUser.getBank().getCustomerId());
                        }
                    } catch (Exception e) {
                        logger.logError("Could not update userId in keybag from " + oldUserId + " to " + newUserId + " for bank access with customerId " + bankUser.getBank().getCustomerId(), e);
                    }
                }
            }
        }
    }

    /** Call this method before delete a bank connection. */
    public static void prepareDeleteBank(BankSettings bank) {
        if (bank == null) {
            return;
        }

        // Database rows that refer to the bank are removed here; the bank row itself is left for
        // the caller to delete.
        UserPermission.deleteAll(bank);
        BankUserHtdInfo.deleteAll(bank);
        AccountPermission.deleteAll(bank);
        UserEffectivePermission.deleteAll(bank);
        ApOverwrite.deleteAll(bank);
        Scheduler.deleteAll(bank);
        PaymentTransferType.deleteAll(bank);
        BankUser.deleteAll(bank);
        OrderType.deleteAll(bank);
        PtkEntry.deleteAll(bank);
        HacEntry.deleteAll(bank);

        Log.deleteByBank(bank, true);
        Account.deleteAll(bank);
        DsBank.deleteAll(bank);

        FetchFilter.deleteByBank(bank);
        NotificationFilter.deleteByBank(bank);
        SendFilter.deleteByBank(bank);
        ZipFilter.deleteByBank(bank);
        PdfStatementsFilter.deleteByBank(bank);

        // The bank's keybag and PDF files are named after its unique key and may sit in any user's
        // key directory. So every user's directory is checked, and users without one are skipped.
        String uniqueKey = bank.getUniqueKey();
        List<User> allUsers = User.getAll();

        String[] fileNames = new String[] { uniqueKey + ".keybag", uniqueKey + ".pdf" };

        for (User user : allUsers) {
            String keyDirPath = user.getKeyDirectory();
            File keyDir = keyDirPath == null ? null : new File(keyDirPath);
            if (keyDir != null) {
                for (String fileName : fileNames) {
                    File fileToDelete = new File(keyDir, fileName);
                    SystemUtils.deleteFile(fileToDelete);
                }
            }
        }
    }
}

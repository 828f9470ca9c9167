/*
 * Reports and removes the DS order data tied to a bank. The two check methods count DsOrderDetails
 * rows for one or several banks and turn a non-zero total into a single localized message.
 * deleteBank removes the bank's order details, open orders and DS workspace files.
 */
package de.garvovio.banking.ds.api;

import de.garvovio.banking.Messages;
import de.garvovio.banking.api.BankDeleteNotifier;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.util.IProgressMonitorWrapper;

import java.text.MessageFormat;
import java.util.Locale;

public final class BankDelete implements BankDeleteNotifier {

    public BankDelete() {
    }

    @Override
    public String[] checkDataToBeDeleted(BankSettings bankSettings, Locale locale) {
        return getMessage(count(bankSettings), locale);
    }

    @Override
    public String[] checkDataToBeDeleted(BankSettings[] banks, Locale locale) {
        int count = 0;
        // Counts are summed over all banks, so the caller gets one combined message rather than
        // one per bank. An empty array gives zero and therefore null.
        for (BankSettings bank : banks) {
            count += count(bank);
        }
        return getMessage(count, locale);
    }

    @Override
    public void deleteBank(BankSettings bankSettings, IProgressMonitorWrapper monitor) {
        DsOrderDetails.deleteByBank(bankSettings);
        DsOpenOrder.deleteByBank(bankSettings);
        WorkspaceFile.deleteByBankAndType(WorkspaceFile.Prefix.DS, bankSettings);
    }

    private int count(BankSettings bank) {
        return DsOrderDetails.findCountByBank(bank);
    }

    private String[] getMessage(int count, Locale locale) {
        if (count == 0) {
            // Null, not an empty array, signals that there is nothing to report.
            return null;
        }
        return new String[]{MessageFormat.format(Messages.getString(locale, "BankDelete.dsHistory"), count)};
    }
}

/*
 * Handles bank deletion for stored statements. It counts the statements of the given banks to
 * produce a warning text. On deletion, it removes each statement's workspace file and record
 * inside one transaction and then calls the subclass's refresh.
 */
package de.garvovio.banking.mt940.bka.api;

import de.garvovio.banking.api.BankDeleteNotifier;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.CmPdfStatement;
import de.garvovio.banking.mt940.Messages;
import de.garvovio.util.IProgressMonitorWrapper;

import io.ebean.Transaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class BankDelete implements BankDeleteNotifier {

    @Override
    public String[] checkDataToBeDeleted(BankSettings bank, Locale locale) {
        return checkDataToBeDeleted(new BankSettings[] { bank }, locale);
    }

    @Override
    public String[] checkDataToBeDeleted(BankSettings[] banks, Locale locale) {
        ArrayList<BankSettings> myBanks = new ArrayList<BankSettings>();
        Collections.addAll(myBanks, banks);

        // One count query covers all given banks; a count of zero returns null, meaning there is
        // nothing to report.
        int count = DB.find(CmPdfStatement.class).where().in("bank", myBanks).findCount();

        if (count > 0) {
            return new String[] { MessageFormat.format(Messages.getString(locale, "PreferencePage.cleanUp.bkaStatements"), count) };
        }
        return null;
    }

    @Override
    public void deleteBank(BankSettings bank, IProgressMonitorWrapper monitor) {
        // The list is loaded before the transaction starts. For each statement, its stored file is
        // deleted before its row.
        List<CmPdfStatement> list = DB.find(CmPdfStatement.class).where().eq("bank", bank).findList();
        try (Transaction t = DB.beginTransaction()) {
            for (CmPdfStatement stmt : list) {
                WorkspaceFileSystem.delete(stmt.getLocalFile());
                DB.delete(stmt);
            }
            t.commit();
            // refresh runs only after a successful commit.
            refresh();
        }
    }

    protected abstract void refresh();
}

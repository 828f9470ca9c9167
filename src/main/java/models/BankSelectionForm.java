/*
 * Holds bank orders, each with its file and candidate banks, keyed by position so a form can bind
 * them as entries[i]. After binding, the orders can be rebuilt from their string form and looked
 * up by that string.
 */
package models;

import controllers.util.BankOrder;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.vo.User;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BankSelectionForm {

    public Map<Integer, BankOrderWithFileAndPossibleBanks> entries;

    public BankSelectionForm() {
        this.entries = new HashMap<>();
    }
    
    /**
     * Keys run from 0 to n-1 in list order, e.g. three orders get keys 0, 1 and 2.
     */
    public BankSelectionForm(List<BankOrderWithFileAndPossibleBanks> orders) {
        this.entries = new HashMap<>();

        int counter = 0;
        for (BankOrderWithFileAndPossibleBanks e : orders) {
            this.entries.put(counter++, e);
        }
    }

    public void setEntries(Map<Integer, BankOrderWithFileAndPossibleBanks> entries) {
        this.entries = entries;
    }

    public Map<Integer, BankOrderWithFileAndPossibleBanks> getEntries() {
        return entries;
    }

    /**
     * Parses only entries whose bankOrder is null but whose bankOrderString is non-empty; the
     * first parse failure ends the loop and propagates, leaving the remaining entries unparsed.
     */
    public void setBankOrdersFromString(User user, Locale locale) throws DisplayFileException, IOException, KnownFormatException {
        for (BankOrderWithFileAndPossibleBanks o : this.entries.values()) {
            if (o.bankOrder == null && o.bankOrderString != null && !o.bankOrderString.isEmpty()) {
                o.bankOrder = BankOrder.fromString(user, o.bankOrderString, locale);
            }
        }
    }

    /**
     * Scans the entries and compares each bankOrderString with equals; it returns a matching
     * entry, or null when none matches.
     */
    public BankOrderWithFileAndPossibleBanks getFileAndBankForOrder(String bankOrder) {
        for (BankOrderWithFileAndPossibleBanks o : this.entries.values()) {
            if (o.bankOrderString.equals(bankOrder)) {
                return o;
            }
        }

        return null;
    }
}

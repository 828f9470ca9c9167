/*
 * Holds which banks are activated for all users, with the bank ids kept as one comma-separated
 * string.
 */
package models;

import de.garvovio.banking.database.vo.BankSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BankUserActivationForm {

    public String bankIDs;
    public Map<Integer, Boolean> forAllUsers = new HashMap<>();
    
    public void loadDefaults(List<BankSettings> banks) {
        // Bank ids 3 and 7 give "3,7", and each bank's flag starts as false.
        bankIDs = banks.stream().map(b -> b.getBankId().toString()).collect(Collectors.joining(","));
        
        // default is disabled
        for (BankSettings bank : banks)
            forAllUsers.put(bank.getBankId(), false);
    }
}

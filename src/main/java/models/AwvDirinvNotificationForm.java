/*
 * Notification form for DIRINV entries. Each entry holds a list of positions with ISIN, label,
 * stock number, amount, reference, settlement key and country, keyed by form index in entries. The
 * entry constructor loads the stored positions. internalValidate checks each position and reports
 * problems under entries[index].field names. internalStore matches submitted positions to stored
 * ones by database id, updates or adds them, and deletes stored positions that were not submitted.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.awzel.api.AwzelApi;
import de.garvovio.banking.awzel.api.CountryProvider;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelDirInvEntry;
import de.garvovio.banking.database.vo.AwzelEntry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import play.data.Form;

public final class AwvDirinvNotificationForm extends AwvNotificationForm {
    
    /**
     * Form data for one position. id is the database id of a stored AwzelDirInvEntry, or null for
     * a new position.
     */
    public static final class Entry {
        
        public Entry() {}
        
        private Entry(AwzelDirInvEntry vo) {
            this.id = vo.getId();
            this.isin = vo.getIsin();
            this.label = vo.getLabel();
            this.stockNumber = vo.getStockNumber();
            // Amount is copied only when present, using the double's decimal text.
            if(vo.getAmountInEurDouble() != null) {
                this.amount = BigDecimal.valueOf(vo.getAmountInEurDouble());
            }
            this.amountReference = vo.getReferenceAmount();
            // The single-character settlement key is held as a string for the form.
            if(vo.getSettlementKey() != null) {
                this.settlementKey = vo.getSettlementKey().toString();
            }
            this.country = vo.getCountryCode();
        }
        
        public Integer id;
        public String isin;
        public String label;
        public Integer stockNumber;
        public BigDecimal amount;
        public String amountReference;
        public String settlementKey;
        public String country;
        
        /**
         * Copies every field onto the stored position. A blank amount or settlement key clears
         * that value, and only the first character of the key is kept, so "AB" stores 'A'.
         */
        private void store(AwzelDirInvEntry vo) {
            vo.setIsin(isin);
            vo.setLabel(label);
            vo.setStockNumber(stockNumber);
            if(this.amount != null) {
                vo.setAmountInEur(this.amount.doubleValue());
            }else {
                vo.setAmountInEur(null);
            }
            vo.setReferenceAmount(amountReference);
            if(this.settlementKey != null && !this.settlementKey.isEmpty()) {
                vo.setSettlementKey(this.settlementKey.charAt(0));
            }else {
                vo.setSettlementKey(null);
            }
            vo.setCountryCode(country);
        }
        
    }
    
    /**
     * Keyed by form index, not by database id, which matches the entries[index].field names used
     * for errors.
     */
    public Map<Integer, Entry> entries;

    /**
     * Returns the indices of the bound form's entries in ascending order. For example, keys 5, 0
     * and 2 give [0, 2, 5]. A form with no value or no entries gives an empty list.
     */
    public static List<Integer> getDirinvEntryIds(Form<AwvDirinvNotificationForm> form){
        List<Integer> result = new ArrayList<>();
        form.value().ifPresent(dirinv -> {
            if(dirinv.entries != null)
                result.addAll(dirinv.entries.keySet());
        });
        result.sort(Comparator.naturalOrder());
        return result;
    }
    
    public AwvDirinvNotificationForm(){}
    
    /**
     * entry must be non-null. Indices start at 0 in list order, so three stored positions get keys
     * 0, 1 and 2. With no stored positions, entries stays null.
     */
    public AwvDirinvNotificationForm(AwzelEntry entry) {
        super(entry);
        List<AwzelDirInvEntry> entryVOs = entry.getDirInvEntries();
        if(entryVOs != null && !entryVOs.isEmpty()) {
            entries = new HashMap<>();
            int counter = 0;
            for(AwzelDirInvEntry e : entryVOs) {
                entries.put(counter++, new Entry(e));
            }
        }
    }
    
    @Override
    protected AwzelEntry.EntryType getEntryType() {
        return AwzelEntry.EntryType.DIRINV;
    }

    @Override
    protected Form<? extends AwvNotificationForm> internalValidate(Form<? extends AwvNotificationForm> form, Locale locale) {
        
        final CountryProvider countryProvider = new CountryProvider(locale);
        
        // The allowed settlement keys are fetched once for all positions.
        final List<String> settlementKeys = getSettlementKeys();
        
        Form<? extends AwvNotificationForm> result = form;
        
        // At least one position is required. A missing or empty map yields a single global error.
        if(this.entries == null || this.entries.isEmpty()) {
            result = form.withGlobalError(BankingApiMessages.getString(locale, "GeneralMessages.awv.dirInv.missingBond"));
        }else {
            
            for(Integer id : entries.keySet()) {
                
                Entry entry = entries.get(id);
                // Indices whose value is null are skipped without error.
                if(entry == null) {
                    continue;
                }
                
                // A submitted id must exist in the database. When it does not, the remaining
                // checks for that position are skipped.
                if(entry.id != null && DB.find(AwzelDirInvEntry.class, entry.id) == null) {
                    BLLoggerPlay.warning("Received unknown database ID for AWV dirinv entry!");
                    result = result.withError("entries[" + id + "].id", "error.invalid");
                    continue;
                }
                
                if(entry.isin == null || entry.isin.isEmpty()) {
                    result = result.withError("entries[" + id + "].isin", "error.required");
                }else if(!AwzelApi.ISIN_PATTERN.matcher(entry.isin).matches()) {
                    result = result.withError("entries[" + id + "].isin", "error.invalid");
                } 
                
                if(entry.label == null || entry.label.isEmpty()) {
                    result = result.withError("entries[" + id + "].label", "error.required");
                }
                
                if(entry.stockNumber == null) {
                    result = result.withError("entries[" + id + "].stockNumber", "error.required");
                } 
                
                if(entry.amount == null) {
                    result = result.withError("entries[" + id + "].amount", "error.required");
                }
                
                // A settlement key is optional, but when given it must be one of the allowed keys.
                if(entry.settlementKey != null && !entry.settlementKey.isEmpty() && !settlementKeys.contains(entry.settlementKey)) {
                    result = result.withError("entries[" + id + "].settlementKey", "error.invalid");
                }
                
                if(entry.country == null || entry.country.isEmpty()) {
                    result = result.withError("entries[" + id + "].country", "error.required");
                }else {
                    // A null name means the ISO code is unknown.
                    String countryName = countryProvider.getCountryNameByISOCode(entry.country);
                    if(countryName == null) {
                        result = result.withError("entries[" + id + "].country", "error.invalid");
                    }
                }

            }   
        
        }
        
        return result;
    }

    @Override
    protected void internalStore(AwzelEntry entryVO) {

        // With no submitted positions, nothing is stored and no stored position is deleted.
        if(this.entries == null || this.entries.isEmpty()) {
            return;
        }

        if(entryVO.getDirInvEntries() == null) {
            entryVO.setDirInvEntries(new ArrayList<AwzelDirInvEntry>(entries.size()));
        }
        
        // Collects the database ids of the submitted positions for the delete pass below.
        Set<Integer> ids = new HashSet<>();
        
        for(Integer id : entries.keySet()) {
            
            Entry entry = entries.get(id);
            AwzelDirInvEntry dirinv;
            if(entry.id != null) {
                ids.add(entry.id);
                // entry will already exist
                dirinv = null;
                // Ids are matched only among this entry's own positions, so an id from another
                // entry finds nothing.
                for(AwzelDirInvEntry vo : entryVO.getDirInvEntries()) {
                    if(entry.id.equals(vo.getId())) {
                        dirinv = vo;
                        break;
                    }
                }
                if(dirinv == null) {
                    // invalid ID submitted, should not happen
                    continue;
                }
            }else {
                // regular case -> create new dirinv entry for the abstract entry
                dirinv = new AwzelDirInvEntry();
                entryVO.getDirInvEntries().add(dirinv);
            }
            // Each position is linked back to its abstract entry before its fields are copied.
            dirinv.setAbstractEntry(entryVO);
            entry.store(dirinv);
        }
        
        // Stored positions whose id was not submitted are deleted. New positions have no id yet,
        // so they are kept.
        if(entryVO.getDirInvEntries() != null && !entryVO.getDirInvEntries().isEmpty()) {
            entryVO.getDirInvEntries().forEach(dbEntry -> {
                if(dbEntry.getId() != null && !ids.contains(dbEntry.getId())) {
                    // Delete unmatched db entries
                    DB.delete(dbEntry);
                }
            });
        }
    }
}

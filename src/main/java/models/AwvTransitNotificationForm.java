/*
 * Binds, validates and persists the transit rows of an AWV notification, building on the shared
 * handling in AwvNotificationForm. Rows live in entries, keyed by a form index rather than a
 * database id. The AwzelEntry constructor fills them from the stored transit VOs. internalValidate
 * checks each row and fills wareName from the ware code, and internalStore merges the rows back
 * into the entry's VO list by updating, appending or deleting. Because wareName is set only during
 * validation, a store that follows validation persists the looked-up description.
 */
package models;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.awzel.api.CountryProvider;
import de.garvovio.banking.awzel.api.WareCodeProvider;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelEntry;
import de.garvovio.banking.database.vo.AwzelTransitEntry;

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

public final class AwvTransitNotificationForm extends AwvNotificationForm {

    /**
     * Maps a row index, as used in field paths such as entries[0].wareCode, to its row; it stays
     * null when the form was built from an entry without transit rows.
     */
    public Map<Integer, Entry> entries;

    /**
     * Returns the row indexes of the bound form in ascending order, e.g. keys {2,0,1} give
     * [0,1,2]; the list is empty when the form holds no value or no entries.
     */
    public static List<Integer> getTransitEntryIds(Form<AwvTransitNotificationForm> form) {
        List<Integer> result = new ArrayList<>();
        form.value().ifPresent(transit -> {
            if (transit.entries != null)
                result.addAll(transit.entries.keySet());
        });

        result.sort(Comparator.naturalOrder());
        return result;
    }

    public AwvTransitNotificationForm() {
    }

    public AwvTransitNotificationForm(AwzelEntry entry) {
        super(entry);
        List<AwzelTransitEntry> entryVOs = entry.getTransitEntries();

        if (entryVOs != null && !entryVOs.isEmpty()) {
            entries = new HashMap<>();

            // Rows loaded from the database are numbered 0 to n-1 in the order of
            // getTransitEntries, so a row's index and its database id are unrelated.
            int counter = 0;
            for (AwzelTransitEntry vo : entryVOs) {
                entries.put(counter++, new Entry(vo));
            }
        }
    }

    @Override
    protected AwzelEntry.EntryType getEntryType() {
        return AwzelEntry.EntryType.TRANSIT;
    }

    @Override
    protected Form<? extends AwvNotificationForm> internalValidate(Form<? extends AwvNotificationForm> form, Locale locale) {
        WareCodeProvider wareCodeProvider = new WareCodeProvider(locale);
        CountryProvider countryProvider = new CountryProvider(locale);
        List<String> settlementKeys = getSettlementKeys();
        Form<? extends AwvNotificationForm> result = form;

        if (entries != null && !entries.isEmpty()) {
            // Each row is checked on its own, and every problem becomes an error on the path
            // entries[index].field so the view can mark the exact input.
            for (Integer id : entries.keySet()) {
                Entry entry = entries.get(id);
                
                // Check if id is valid if it is defined
                if (entry.id != null) {
                    try {
                        // A row that carries an id must still exist in the database; if it does
                        // not, continue skips the rest of this row's checks, so only the id error
                        // is reported for it.
                        if (DB.find(AwzelTransitEntry.class, entry.id) == null) {
                            BLLoggerPlay.warning("Received unknown database ID for AWV transit entry!");
                            result = result.withError("entries[" + id + "].id", "error.invalid");
                            continue;
                        }
                    }
                    catch (NumberFormatException e) {
                        BLLoggerPlay.warning("Failed to read database entry from AWV transit form!", e);
                        result = result.withError("entries[" + id + "].id", "error.invalid");
                        continue;
                    }
                }
                
                if (entry.wareCode != null && !entry.wareCode.isEmpty()) {
                    // Read name from ware code
                    entry.wareName = wareCodeProvider.getWareDescription(entry.wareCode);
                    if (entry.wareName.length() > 140) {
                        entry.wareName = entry.wareName.substring(0, 140);
                    }
                }
                else {
                    result = result.withError("entries[" + id + "].wareCode", "error.required");
                }
                
                // Required field
                if (entry.amount == null)
                    result = result.withError("entries[" + id + "].amount", "error.required");

                // A settlement key is optional, but when one is given it must appear in
                // getSettlementKeys().
                if (entry.settlementKey != null && !settlementKeys.contains(entry.settlementKey)) {
                    result = result.withError("entries[" + id + "].settlementKey", "error.invalid");
                }

                // Required field
                if (entry.country != null && !entry.country.isEmpty()) {
                    // Check if ISO code is known
                    if (countryProvider.getCountryNameByISOCode(entry.country) == null) {
                        result = result.withError("entries[" + id + "].country", "error.invalid");
                    }
                }
                else {
                    result = result.withError("entries[" + id + "].country", "error.required");
                }
            }
        }
        else {
            // Having no rows at all is reported as a form-level error, since there is no row path
            // to attach it to.
            result = result.withGlobalError(BankingApiMessages.getString(locale, "GeneralMessages.awv.transit.missingEntries"));
        }
        
        return result;
    }

    @Override
    protected void internalStore(AwzelEntry entryVO) {
        // Nothing is written or deleted when there are no rows; validation reports that case as a
        // global error.
        if (entries != null && !entries.isEmpty()) {
            if (entryVO.getTransitEntries() == null)
                entryVO.setTransitEntries(new ArrayList<>());
            
            // Save entries that shall not be deleted
            Set<Integer> ids = new HashSet<>();
            for (Integer id : entries.keySet()) {
                Entry entry = entries.get(id);

                AwzelTransitEntry vo;
                // A row with an id updates the matching VO already in the entry's list, and the id
                // is recorded so the deletion pass below keeps that VO.
                if (entry.id != null) {
                    // Handle existing entry
                    ids.add(entry.id);

                    vo = null;
                    // Get correct VO
                    for (AwzelTransitEntry currentVo : entryVO.getTransitEntries()) {
                        if (entry.id.equals(currentVo.getId())) {
                            vo = currentVo;
                            break;
                        }
                    }
                    // An id that is not found in the entry's list is ignored; no new VO is created
                    // for it.
                    if (vo == null) {
                        // Skip this record
                        continue;
                    }
                }
                else {
                    // A row without an id becomes a new VO appended to the entry's list.
                    vo = new AwzelTransitEntry();
                    entryVO.getTransitEntries().add(vo);
                }

                // Links the VO to its owning notification before the form values are copied in.
                vo.setAbstractEntry(entryVO);
                entry.store(vo);
            }

            // Delete all entries that are not part of form any more
            if (entryVO.getTransitEntries() != null && !entryVO.getTransitEntries().isEmpty()) {
                entryVO.getTransitEntries().forEach(vo -> {
                    if (vo.getId() != null && !ids.contains(vo.getId())) {
                        DB.delete(vo);
                    }
                });
            }
        }
    }
    
    /**
     * Holds one transit row as bound from the request; the public fields are what Play form
     * binding fills.
     */
    public static class Entry {
        public Integer id;
        public String wareCode;
        public String wareName;
        public BigDecimal amount;
        public String amountReference;
        public String settlementKey;
        public String country;
        
        public Entry() {
        }
        
        /**
         * Converts the stored double amount with BigDecimal.valueOf, which uses the double's
         * shortest decimal string, e.g. 12.5 becomes 12.5 and not a long binary expansion; the
         * char settlement key becomes a one-character string.
         */
        private Entry(AwzelTransitEntry vo) {
            this.id = vo.getId();
            this.wareCode = vo.getWareCode();
            this.wareName = vo.getWareName();
            if (vo.getAmountInEurDouble() != null) {
                this.amount = BigDecimal.valueOf(vo.getAmountInEurDouble());
            }
            this.amountReference = vo.getReferenceAmount();
            if (vo.getSettlementKey() != null) {
                this.settlementKey = vo.getSettlementKey().toString();
            }
            this.country = vo.getCountryCode();
        }
        
        /**
         * Writes every field back and sets amount and settlement key to null when they are unset,
         * so old values do not survive.
         */
        private void store(AwzelTransitEntry vo) {
            vo.setWareCode(this.wareCode);
            vo.setWareName(this.wareName);
            
            if (amount != null) {
                vo.setAmountInEur(this.amount.doubleValue());
            }
            else {
                vo.setAmountInEur(null);
            }
            
            vo.setReferenceAmount(this.amountReference);
            
            // Store settlement key only if it is set
            if (settlementKey != null && !settlementKey.isEmpty()) {
                // Only the first character is stored, e.g. "AB" is saved as 'A'.
                vo.setSettlementKey(settlementKey.charAt(0));
            }
            else {
                vo.setSettlementKey(null);
            }
            
            vo.setCountryCode(this.country);
        }
    }
}

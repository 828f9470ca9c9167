/*
 * Binds and checks a request to fetch files from a bank, and builds Base64-encoded JSON parameter
 * blobs for the page scripts. validate resolves the bank and, as a side effect, the user's
 * BankUser, which getBankUser then returns; getBankUser therefore gives null until validate has
 * run with a bank that was found. Errors are added as message keys, not as translated text.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.routes;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.client.BTFTranslator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import play.data.Form;
import play.data.validation.Constraints;
import play.libs.Json;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Form for the data of the file fetch orders
 */
public final class FetchFileForm {
    
    @Constraints.Required
    public Integer bankId;
    
    @Constraints.Required
    public String orderOrFileType;
    
    /**
     * When false, validate clears both dates, so the fetch has no date range.
     */
    public boolean fromToFetch = true;
    
    public Date fromDate = new Date();
    
    public Date toDate = new Date();
    
    /**
     * Set only by validate.
     */
    private BankUser bankUser;
    
    public FetchFileForm() {}

    /**
     * Lists the first tuple element of each ready bank that GeneralUtils returns, plus an admin
     * flag that is true for admins and tenant admins. The JSON is stringified as ASCII and then
     * Base64-encoded, so it can be embedded as a single plain token.
     */
    public static String loadJsParameters(User  user) {
        ObjectNode resultJson = Json.newObject();
        ArrayNode ebics3BanksNode = resultJson.putArray("ebics3Banks");
        Seq<Tuple2<String, String>> readyEbics3Banks = GeneralUtils.getReadyBanks(user.getName(), false, true);
        readyEbics3Banks.foreach(item -> ebics3BanksNode.add(item._1));
        resultJson.put("userIsAdmin", user.isAdmin() || user.isTenantAdmin());
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    
    public static String loadBtfModalJsParameters(String btfModalHtmlID, String btfTextFieldHtmlID, String btfButtonHtmlID) {
        ObjectNode resultJson = Json.newObject();
        // The reverse routes are built with literal token strings as their arguments, so the URLs
        // carry those tokens in place of real values.
        resultJson.put("createBtfStringUrl", routes.BtfUtils.mergeBtfString(
                    "SERVICE_NAME", "SERVICE_OPTION", 
                    "SCOPE", "CONTAINER",
                    "MESSAGE", "VARIANT",
                    "VERSION", "FORMAT",
                    "false").toString());
        resultJson.put("splitBtfStringUrl", routes.BtfUtils.splitBtfString(
                    "BTF_STRING", "PMT_TYPE_NAME", -1).toString());
        resultJson.put("modalHtmlID", btfModalHtmlID);
        // btfElements is an array holding a single element with the text field id and the button
        // id.
        ArrayNode pmtTypesNode = resultJson.putArray("btfElements");
        ObjectNode btfElement = pmtTypesNode.addObject();
        btfElement.put("textFieldHtmlID", btfTextFieldHtmlID);
        btfElement.put("buttonHtmlID", btfButtonHtmlID);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    public Form<FetchFileForm> validate(Form<FetchFileForm> formData, User user) {
        BankSettings bank = BankSettings.getById(bankId);
        boolean isFrenchBank;
        if (bank == null) {
            formData = formData.withError("bankId", "fetched.fetch.error.nobank");
            isFrenchBank = false;
        } else {
            bankUser = BankUser.findBankUser(bank, user);
            // A bank user that exists but is not READY is treated the same as having no access.
            if ((bankUser == null) || (bankUser.getState() != BankUser.UserState.READY)) {
                formData = formData.withError("bankId", "fetched.fetch.error.nobankaccess");
            }
            isFrenchBank = bank.isFrenchBank();
        }
        
        if ((orderOrFileType == null) || (orderOrFileType.isEmpty())) {
            formData = formData.withError("orderOrFileType", "error.required");
        }
        else if (bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            if (!orderOrFileType.matches("[A-Z0-9]{3}") && !BTFTranslator.isBTFString(orderOrFileType)) {
                formData = formData.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
            }
        }
        else {
            // Older protocols require the three-character code, except for French banks, which
            // accept any non-empty value; when no bank was found the check also lands here and
            // applies the three-character rule.
            if (!isFrenchBank && !orderOrFileType.matches("[A-Z0-9]{3}")) {
                formData = formData.withError("orderOrFileType", "fetched.fetch.error.invalidordertype");
            }
        }
        
        if (fromToFetch) {
            if (fromDate == null) {
                formData = formData.withError("fromDate", "error.required");
            }
            else if (toDate == null) {
                formData = formData.withError("toDate", "error.required");
            }
            // Checked apart from the null checks; equal dates pass, and only a from date after the
            // to date fails.
            if ((fromDate != null) && (toDate != null) && (fromDate.after(toDate))) {
                formData = formData.withError("toDate", "fetched.fetch.error.invaliddaterange");
            }
        }
        else {
            fromDate = null;
            toDate = null;
        }
        
        return formData;
    }
    
    public BankUser getBankUser() {
        return bankUser;
    }
    
}

/*
 * Authenticated Play controller with four public actions around BTF strings: default send
 * parameters per payment type and country, remapping those defaults when a bank's country changes,
 * building a BTF from components, and splitting a BTF back into components. When building,
 * components are converted to the case their pattern expects, validated, and passed to
 * BTFTranslator.convert. Splitting goes the other way via BTFTranslator.convertFrom. There, the
 * sentinel DEFAULT or an unparsable string is replaced by a default BTF that getDefaultBtfString
 * picks from a fetch type or payment type name. Defaults come from SendParameters,
 * SepaSchemeHandler and FetchParameterUtil, and failures are logged and answered with HTTP 400.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.FetchParameterUtil;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.mt940.api.CMBank;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * Controller for REST services related to BTF generation
 */
@Security.Authenticated(Authenticator.class)
public class BtfUtils extends Controller {

    /**
     * Base error text. mergeBtfString appends one suffix per failing component, e.g. an invalid
     * service name and message give "invalidBtf_serviceName_message". splitBtfString and the catch
     * in mergeBtfString return it bare.
     */
    public final static String INVALID_BTF = "invalidBtf";

    /**
     * Prefix of the 400 body from both send-parameter actions, followed by the exception's
     * message.
     */
    public final static String INVALID_PMT_TYPES = "Invalid payment types";
    public final static String NO_PMT_TYPES = "No payment types provided";
    /**
     * Sentinel value of btfString in splitBtfString that asks for the default BTF of the given
     * type instead of parsing the string.
     */
    public final static String DEFAULT_BTF_FOR_PMT_TYPE = "DEFAULT";

    /**
     * Fetch type keys matched exactly and case-sensitively by the switch in getDefaultBtfString;
     * any other key is treated as a payment type name.
     */
    public final static String FETCH_TYPE_STATEMENTS = "statements";
    public final static String FETCH_TYPE_ADVICES = "advices";
    public final static String FETCH_TYPE_CREDIT_ADVICES = "creditAdvicesForInstantTransfers";
    public final static String FETCH_TYPE_BATCHED = "batchedTransactions";
    public final static String FETCH_TYPE_BKA = "bka";
    public final static String FETCH_TYPE_BKI = "bki";
    public final static String FETCH_TYPE_NOTIFICATIONS = "notificationsSepa";
    public final static String FETCH_TYPE_NOTIFICATIONS_INSTANT = "notificationsSepaInstant";
    public final static String FETCH_TYPE_NOTIFICATIONS_DEBIT = "notificationsSepaDEBIT";
    public final static String FETCH_TYPE_NOTIFICATIONS_CALLBACK = "notificationsSepaCallback";
    public final static String FETCH_TYPE_NOTIFICATIONS_FOREIGN = "notificationsSepaForeign";
    public final static String FETCH_TYPE_NOTIFICATIONS_VOP = "notificationsVop";

    /**
     * One upper-case letter or digit. Concatenating a Pattern into a string uses its source text,
     * so the patterns below repeat this class with their own quantifier.
     */
    private final static Pattern ALPHANUMERIC_UPPER = Pattern.compile("[\\p{Upper}\\p{Digit}]");
    /**
     * Expands to ([\p{Upper}\p{Digit}]{3}): exactly three upper-case letters or digits. "AB1"
     * matches, while "ab1" only matches after mergeBtfString upper-cases it.
     */
    public final static Pattern SERVICE_NAME_PATTERN = Pattern.compile("(" + ALPHANUMERIC_UPPER + "{3})");
    /**
     * One to ten lower-case letters, digits or dots. "pain.001" (8 characters) matches; any name
     * longer than ten characters does not.
     */
    public final static Pattern MESSAGE_PATTERN = Pattern.compile("([\\p{Lower}\\p{Digit}.]{1,10})");
    /**
     * Two or three upper-case letters or digits.
     */
    public final static Pattern SCOPE_PATTERN = Pattern.compile("(" + ALPHANUMERIC_UPPER + "{2,3})");
    /**
     * Three to ten upper-case letters or digits.
     */
    public final static Pattern SERVICE_OPTION_PATTERN = Pattern.compile("(" + ALPHANUMERIC_UPPER + "{3,10})");
    /**
     * Exactly three digits, e.g. "001". It is digits only, so mergeBtfString leaves the case of
     * variant unchanged.
     */
    public final static Pattern VARIANT_PATTERN = Pattern.compile("(\\d{3})");
    /**
     * Exactly two digits, e.g. "09".
     */
    public final static Pattern VERSION_PATTERN = Pattern.compile("(\\d{2})");
    /**
     * One to four upper-case letters or digits, e.g. "XML".
     */
    public final static Pattern FORMAT_PATTERN = Pattern.compile("(" + ALPHANUMERIC_UPPER + "{1,4})");

    /**
     * @param forType         either the name of a payment type (optionally with the suffix '_VOP' for the VOP variant),
     *                        or one of the statement fetch types, e.g. 'statements', 'advices', 'bka', 'bki' or 'notificationsSepa'
     * @param bank            the bank to be checked
     * @return the default BTF as String, or an empty String if no type is given
     */
    private static String getDefaultBtfString(String forType, BankSettings bank) {
        // A null or empty type yields an empty BTF, which splitBtfString turns into all-empty
        // components. This guard also keeps the string switch below from throwing on null.
        if(forType == null || forType.isEmpty()) {
            return "";
        }
        // Strip the four-character suffix so the base name is matched, e.g. "XBTTransfer_VOP"
        // becomes "XBTTransfer" with isVopType set. The flag only matters in the default branch;
        // fetch types ignore it.
        boolean isVopType = forType.endsWith("_VOP");
        if(isVopType) {
            forType = forType.substring(0, forType.length() - 4);
        }
        String btf;
        switch(forType) {
            case FETCH_TYPE_STATEMENTS:
                // The statement type follows the bank's configured statement format, and advices
                // below use the advice format. Every case passes the bank's country code.
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        CMBank.getStatementType(CMBank.get(bank).getStatementFormat()),
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_ADVICES:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        CMBank.getStatementType(CMBank.get(bank).getAdviceFormat()),
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_CREDIT_ADVICES:
                // Credit advices, batched transactions, bka, bki and the notification types use a
                // fixed statement type, so only the bank's country can vary their default.
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.camt054CreditAdvice,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_BATCHED:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.camt054,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_BKA:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.pdfStatement,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_BKI:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.otherPdfDocument,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_NOTIFICATIONS:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.pain002ReportSCT,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_NOTIFICATIONS_INSTANT:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.pain002ReportSCI,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_NOTIFICATIONS_DEBIT:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.pain002ReportSDD,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_NOTIFICATIONS_CALLBACK:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.camt029Report,
                        true,
                        bank.getCountryCode());
                break;
            case FETCH_TYPE_NOTIFICATIONS_FOREIGN:
                btf = FetchParameterUtil.getDefaultFetchParameter(
                        FetchParameterUtil.StatementType.pain002ReportAXS,
                        true,
                        bank.getCountryCode());
                break;
            // If valueOf rejects the name, the exception propagates to the catch in
            // splitBtfString, which answers 400 with INVALID_BTF. Names that carried the VOP
            // suffix use the VOP variant of the bank's send BTF.
            default:
                // 'forType' is either the name of a payment type or an invalid parameter
                btf = isVopType ?
                        SendParameters.getBTFVop(bank, PaymentTransferType.PmtType.valueOf(forType)) :
                        SendParameters.getBTF(bank, PaymentTransferType.PmtType.valueOf(forType));
        }
        return btf;
    }

    /**
     * Resolves the order type from the payment type name with null as the first argument instead
     * of a bank. A null or empty name gives "" without calling SendParameters.
     */
    private static String getDefaultOrderType(String pmtTypeName) {
        if(pmtTypeName == null || pmtTypeName.isEmpty()) {
            return "";
        }
        return SendParameters.getOrderType(null, PaymentTransferType.PmtType.valueOf(pmtTypeName));
    }

    /**
     * Returns the default send parameters for the provided set of payment types.
     *
     * @param request
     *          A HTTP POST request containing the following JSON:
     *          <pre>
     *          {
     *              "data": {
     *                  "country":"COUNTRY_CODE",
     *                  "pmtTypes":[
     *                      { "name" : "TYPE_NAME_1" },
     *                      { "name" : "TYPE_NAME_2" }
     *                      ...
     *                      { "name": "TYPE_NAME_N"}
     *                  ]
     *              }
     *          }
     *          </pre>
     * @return  A JSON object keyed by payment type name, each entry having orderType, orderTypeVop, btf, btfVop and sepaScheme attributes
     */
    public Result getDefaultSendParams(Http.Request request) {
        // Declared outside the try so the catch can log the names collected before a failure.
        ArrayList<String> pmtTypeNames = new ArrayList<>();
        try {
            // A body that yields no JSON node makes j.get throw. Like every failure in this
            // action, it ends in the catch with a 400.
            JsonNode j = request.body().asJson();
            String countryCode = null;
            // A missing data node leaves the list empty and yields NO_PMT_TYPES. A missing country
            // leaves countryCode null, which is still passed to every default lookup.
            JsonNode bankNode = j.get("data");
            if (bankNode != null) {
                if (bankNode.get("country") != null) {
                    countryCode = bankNode.get("country").asText();
                }
                if (bankNode.get("pmtTypes") != null && bankNode.get("pmtTypes").isArray()) {
                    Iterator<JsonNode> datelinesIterator = bankNode.get("pmtTypes").elements();
                    while (datelinesIterator.hasNext()) {
                        JsonNode json = datelinesIterator.next();
                        // An element without a name field makes get return null and asText throw,
                        // failing the whole request.
                        pmtTypeNames.add(json.get("name").asText());
                    }
                }
            }
            // Also reached when pmtTypes is absent or is not an array.
            if (pmtTypeNames.isEmpty()) {
                return badRequest(NO_PMT_TYPES);
            }
            ObjectNode resultJson = Json.newObject();
            for (String pmtTypeName : pmtTypeNames) {
                // Names are trimmed before lookup, e.g. " Other " resolves as "Other" and is used
                // trimmed as the result key. One unknown name aborts the whole response.
                pmtTypeName = pmtTypeName.trim();
                PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeName);
                // Each default depends only on the payment type and the country, not on any bank
                // settings. The VOP variants are separate lookups.
                String defaultOrderType = SendParameters.getDefaultOrderType(pmtType, countryCode);
                String defaultOrderTypeVop = SendParameters.getDefaultOrderTypeVop(pmtType, countryCode);
                String defaultBtf = SendParameters.getDefaultBTF(pmtType, countryCode);
                String defaultBtfVop = SendParameters.getDefaultBTFVop(pmtType, countryCode);
                PaymentTransferType.Scheme defaultScheme = SepaSchemeHandler.getDefaultScheme(pmtType, countryCode);
                // A missing default scheme is sent as an empty string rather than JSON null.
                String defaultSchemeName = (defaultScheme == null) ? "" : defaultScheme.name();

                // A name listed twice overwrites its earlier entry; both entries carry the same
                // values, since the inputs are identical.
                ObjectNode pmtTypeNode = resultJson.putObject(pmtTypeName);
                pmtTypeNode.put("orderType", defaultOrderType);
                pmtTypeNode.put("orderTypeVop", defaultOrderTypeVop);
                pmtTypeNode.put("btf", defaultBtf);
                pmtTypeNode.put("btfVop", defaultBtfVop);
                pmtTypeNode.put("sepaScheme", defaultSchemeName);
            }
            // asciiStringify escapes non-ASCII characters in the serialized body.
            return ok(Json.asciiStringify(resultJson));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to determine default send parameters for pmt types '" + Arrays.toString(pmtTypeNames.toArray()) + "'", e);
            return badRequest(INVALID_PMT_TYPES + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Replaces the default send parameters of the old country code by those of the new country code for a set of payment types.
     *
     * @param request
     *          A HTTP POST request containing the following JSON:
     *          <pre>
     *            {
     *                 "bank":{
     *                         "oldCountryCode":"DE",
     *                         "countryCode":"FR",
     *                         "sendParams":[
     *                             {
     *                                 "sendParam":{
     *                                     "pmtType":"XBTTransfer",
     *                                     "btf":"FRI05209FF9PSGO",
     *                                     "orderType":"CDD"
     *                                 }
     *                             },
     *                             {
     *                                 "sendParam":{
     *                                     "pmtType":"Other",
     *                                     "btf":"FRI05209FF9PSGO",
     *                                     "orderType":"CDD"
     *                                 }
     *                             }
     *                         ]
     *                     }
     *             }
     *          </pre>
     * @return  Returns a JSON object to update the current values
     */
    public Result changeDefaultSendParams(Http.Request request) {
        // A missing bank node or sendParams array produces an empty JSON object with status 200.
        try {
            JsonNode j = request.body().asJson();
            String oldCountryCode = null;
            String newCountryCode = null;

            ObjectNode resultJson = Json.newObject();

            JsonNode bankNode = j.get("bank");
            if (bankNode != null) {
                if (bankNode.get("oldCountryCode") != null) {
                    oldCountryCode = bankNode.get("oldCountryCode").asText();
                }
                if (bankNode.get("countryCode") != null) {
                    newCountryCode = bankNode.get("countryCode").asText();
                }
                if (bankNode.get("sendParams") != null && bankNode.get("sendParams").isArray()) {
                    Iterator<JsonNode> datelinesIterator = bankNode.get("sendParams").elements();
                    while (datelinesIterator.hasNext()) {
                        JsonNode json = datelinesIterator.next();
                        JsonNode param = json.get("sendParam");
                        // Entries lacking pmtType, orderType or btf are skipped silently;
                        // orderTypeVop and btfVop are optional.
                        if (param != null && (param.get("pmtType") != null) && (param.get("orderType") != null) && (param.get("btf") != null)) {
                            String type = param.get("pmtType").asText();
                            // An unknown type name throws and discards the entries already built,
                            // answering 400 for the whole request.
                            PaymentTransferType.PmtType pmtType = PaymentTransferType.PmtType.valueOf(type);
                            String ot = param.get("orderType").asText();
                            String btf = param.get("btf").asText();
                            String otVop = param.get("orderTypeVop") != null ? param.get("orderTypeVop").asText() : null;
                            String btfVop = param.get("btfVop") != null ? param.get("btfVop").asText() : null;

                            String defaultOrderType = SendParameters.getDefaultOrderType(pmtType, oldCountryCode);
                            // A value is swapped for the new country's default only when it equals
                            // the old country's default, so customised values are kept. For
                            // example, with old DE and new FR, orderType "CDD" changes only if
                            // "CDD" is DE's default for that type.
                            if (ot.equals(defaultOrderType)) {
                                ot = SendParameters.getDefaultOrderType(pmtType, newCountryCode);
                            }
                            String defaultOrderTypeVop = SendParameters.getDefaultOrderTypeVop(pmtType, oldCountryCode);
                            // Absent VOP values stay null and are never compared.
                            if(otVop != null && otVop.equals(defaultOrderTypeVop)) {
                                otVop = SendParameters.getDefaultOrderTypeVop(pmtType, newCountryCode);
                            }
                            
                            String defaultBtf = SendParameters.getDefaultBTF(pmtType, oldCountryCode);
                            if(btf.equals(defaultBtf)) {
                                btf = SendParameters.getDefaultBTF(pmtType, newCountryCode);
                            }
                            String defaultBtfVop = SendParameters.getDefaultBTFVop(pmtType, oldCountryCode);
                            if(btfVop != null && btfVop.equals(defaultBtfVop)) {
                                btfVop = SendParameters.getDefaultBTFVop(pmtType, newCountryCode);
                            }

                            // Keyed by the raw pmtType text, so a type sent twice keeps only its
                            // last entry. Null VOP values are written as JSON null.
                            ObjectNode pmtTypeNode = resultJson.putObject(type);
                            pmtTypeNode.put("btf", btf);
                            pmtTypeNode.put("btfVop", btfVop);
                            pmtTypeNode.put("orderType", ot);
                            pmtTypeNode.put("orderTypeVop", otVop);
                        }
                    }
                }
            }
            return ok(Json.asciiStringify(resultJson));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to determine default send parameters", e);
            return badRequest(INVALID_PMT_TYPES + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Generates a BTF string using the given components
     *
     * @param serviceName    the service name as String, must match <code>SERVICE_NAME_PATTERN</code>
     * @param serviceOption  the service option as String, must match <code>SERVICE_OPTION_PATTERN</code>
     * @param scope          the BTF scope as String, must match <code>SCOPE_PATTERN</code>
     * @param container      the container type as String
     * @param message        the message name as String, must match <code>MESSAGE_PATTERN</code>
     * @param variant        the message variant as String, must match <code>VARIANT_PATTERN</code>
     * @param version        the message version as String, must match <code>VERSION_PATTERN</code>
     * @param format         the message format as String, must match <code>FORMAT_PATTERN</code>
     * @param emptyAllowed   whether an empty BTF should be allowed,
     *                         in this case the result returned on success is also an empty string
     *
     * @return result containing the newly generated BTF string. On error, a HTTP result with BAD_REQUEST
     */
    public Result mergeBtfString(String serviceName, String serviceOption, String scope, String container,
                                 String message, String variant, String version, String format,
                                 String emptyAllowed) {
        try {
            // Collects one suffix per failing component, so a single response reports all of them.
            StringBuilder errorResponse = new StringBuilder(INVALID_BTF);
            boolean hasError = false;

            // handle empty BTF string if requested
            if(Boolean.parseBoolean(emptyAllowed) &&
                (serviceName == null || serviceName.trim().isEmpty()) &&
                (serviceOption == null || serviceOption.trim().isEmpty()) &&
                (scope == null || scope.trim().isEmpty()) &&
                (container == null || container.trim().isEmpty()) &&
                (message == null || message.trim().isEmpty()) &&
                (variant == null || variant.trim().isEmpty()) &&
                (version == null || version.trim().isEmpty()) &&
                (format == null || format.trim().isEmpty())
            ) {
                // Reached only when emptyAllowed parses as true (case-insensitive "true"; null
                // gives false) and every component, container included, is null or whitespace.
                // Otherwise empty required components fail validation below.
                return ok("");
            }

            // The assignment inside the condition upper-cases serviceName before matching and
            // keeps it for convert, e.g. "ab1" becomes "AB1". Null or empty fails, as the service
            // name is required.
            if(serviceName == null || !SERVICE_NAME_PATTERN.matcher(serviceName = serviceName.toUpperCase(Locale.ROOT)).matches()) {
                hasError = true;
                errorResponse.append("_serviceName");
            }
            // Message is required and is lower-cased the same way, e.g. "PAIN.001" becomes
            // "pain.001" and then matches.
            if(message == null || !MESSAGE_PATTERN.matcher(message = message.toLowerCase(Locale.ROOT)).matches()) {
                hasError = true;
                errorResponse.append("_message");
            }
            // optional components are only validated if present
            if(scope != null && !scope.isEmpty()) {
                // Only an empty string counts as absent here. A value of spaces is upper-cased and
                // then fails the pattern, unlike the blank test for the empty BTF above.
                scope = scope.toUpperCase(Locale.ROOT);
                if(!SCOPE_PATTERN.matcher(scope).matches()) {
                    hasError = true;
                    errorResponse.append("_scope");
                }
            }
            if(serviceOption != null && !serviceOption.isEmpty()) {
                serviceOption = serviceOption.toUpperCase(Locale.ROOT);
                if(!SERVICE_OPTION_PATTERN.matcher(serviceOption).matches()) {
                    hasError = true;
                    errorResponse.append("_serviceOption");
                }
            }
            // Digit-only components are matched as given, without case conversion; null or empty
            // skips the check.
            if(variant != null && !variant.isEmpty() && !VARIANT_PATTERN.matcher(variant).matches()) {
                hasError = true;
                errorResponse.append("_variant");
            }
            if(version != null && !version.isEmpty() && !VERSION_PATTERN.matcher(version).matches()) {
                hasError = true;
                errorResponse.append("_version");
            }
            if(format != null && !format.isEmpty()) {
                format = format.toUpperCase(Locale.ROOT);
                if(!FORMAT_PATTERN.matcher(format).matches()) {
                    hasError = true;
                    errorResponse.append("_format");
                }
            }

            // Every check runs before this point, so the error names each invalid component.
            // Container is never validated and goes to convert as given.
            if (hasError) {
                return badRequest(errorResponse.toString());
            } else {
                // convert takes scope before serviceOption and container last, unlike this
                // method's parameter order. Optional components may still be null or empty here.
                return ok(BTFTranslator.convert(serviceName, scope, serviceOption, message, variant, version, format, container));
            }

        } catch (Exception e) {
            // Logs the parameters as they stand, already case-converted if validation got that
            // far.
            BLLoggerPlay.warning("Failed to generate BTF string for BTF components " +
                            "serviceName='" + serviceName +
                            "' serviceOption='" + serviceOption +
                            "' scope='" + scope +
                            "' container='" + container +
                            "' message='" + message +
                            "' variant='" + variant +
                            "' version='" + version +
                            "' format='" + format +
                            "' ",
                    e);
            // Exceptions give the bare INVALID_BTF without component suffixes.
            return badRequest(INVALID_BTF);
        }
    }

    /**
     * Returns a JSON representation of the BTF components for the provided BTF string.
     *
     * @param btfString  the BTF string to be split
     * @param fetchTypeOrPmtTypeName  either the name of a payment type (optionally with the suffix '_VOP'),
     *                                or one of the statement fetch types, e.g. 'statements', 'advices', 'bka', 'bki' or 'notificationsSepa'
     *                                Is used to determine a default BTF, in case 'DEFAULT' or an invalid BTF string is passed as btfString
     * @param bankId                  the id of the Bank
     * @return the JSON representation of the BTF components. If the btfString param is not a valid BTF string, the components
     *          of the default BTF are returned with HTTP 400; on any other error an error result (HTTP 400).
     */
    public Result splitBtfString(String btfString, String fetchTypeOrPmtTypeName, int bankId) {
        // A null string is rejected before any bank lookup. An empty string is allowed and yields
        // all-empty components with status 200.
        if(btfString == null) {
            return badRequest(INVALID_BTF);
        }

        try {
            boolean hasError = false;

            String serviceName = "";
            String serviceOption = "";
            String scope = "";
            String container = "";
            String message = "";
            String variant = "";
            String version = "";
            String format = "";

            // Loaded before branching; only the default-BTF lookups below use the bank.
            BankSettings bank = BankSettings.getById(bankId);
            // DEFAULT is a normal request and keeps the 200 status.
            if(DEFAULT_BTF_FOR_PMT_TYPE.equals(btfString)) {
                btfString = getDefaultBtfString(fetchTypeOrPmtTypeName, bank);
            } else if(!btfString.isEmpty() && !BTFTranslator.isBTFString(btfString)) {
                BLLoggerPlay.warning("Attempt to split invalid BTF string '" + btfString + "' for type '" + fetchTypeOrPmtTypeName +
                        "', will use default BTF instead.");
                hasError = true;
                btfString = getDefaultBtfString(fetchTypeOrPmtTypeName, bank);
            }
            // Checked again because the string may now be a replacement default, which is empty
            // when no type is given. If the check fails, all components stay empty strings.
            if(BTFTranslator.isBTFString(btfString)) {
                RestrictedServiceType restrictedServiceType = BTFTranslator.convertFrom(btfString);
                // Service name and message name are required; without them the answer is the bare
                // INVALID_BTF, even for a default BTF.
                if(restrictedServiceType.getServiceName() == null ||
                        restrictedServiceType.getMsgName() == null) {
                    return badRequest(INVALID_BTF);
                }
                serviceName = restrictedServiceType.getServiceName().getValue();
                serviceOption = restrictedServiceType.getServiceOption() == null ? "" : restrictedServiceType.getServiceOption().getValue();
                scope = restrictedServiceType.getScope() == null ? "" : restrictedServiceType.getScope().getValue();
                // Container is read through its nested container type. Absent optional parts
                // become empty strings, so all eight keys are always written.
                container = restrictedServiceType.getContainer() == null ? "" : restrictedServiceType.getContainer().getContainerType().getValue();
                message = restrictedServiceType.getMsgName().getValue();
                variant = restrictedServiceType.getMsgName().getVariant() == null ? "" : restrictedServiceType.getMsgName().getVariant().getValue();
                version = restrictedServiceType.getMsgName().getVersion() == null ? "" : restrictedServiceType.getMsgName().getVersion().getValue();
                format = restrictedServiceType.getMsgName().getFormat() == null ? "" : restrictedServiceType.getMsgName().getFormat().getValue();
            }

            ObjectNode resultJson = Json.newObject();
            resultJson.put("serviceName", serviceName);
            resultJson.put("serviceOption", serviceOption);
            resultJson.put("scope", scope);
            resultJson.put("container", container);
            resultJson.put("message", message);
            resultJson.put("variant", variant);
            resultJson.put("version", version);
            resultJson.put("format", format);

            // With hasError set, the body still carries the default's components so the client can
            // offer them.
            if(hasError) {
                return badRequest(Json.asciiStringify(resultJson));
            } else {
                return ok(Json.asciiStringify(resultJson));
            }

        } catch (Exception e) {
            // btfString may already be the replacement default when this is logged.
            BLLoggerPlay.warning("Failed to split BTF string '" + btfString + "' for type '" + fetchTypeOrPmtTypeName + "'", e);
            return badRequest(INVALID_BTF);
        }
    }

}

/*
 * Keeps one user's display settings for one data table (sort column and direction, page size and
 * page number, column order, column visibility and locked columns) on top of a persisted Sorting
 * entity, and holds a static registry that describes every table's columns. The static initialiser
 * registers each table once with its title key, return route and column handlers, and the order in
 * which the handlers are passed becomes that table's default column order. An instance is built
 * for a user and a table; computeForQuery or computeForList then counts the rows, loads page size
 * and number and clamps the page, and only after that do the paging getters hold real values
 * instead of -1. Column order and visibility are computed by laying the stored values over the
 * registry defaults, and the two JSON methods turn the registry's headers and lock flags into
 * Base64 strings.
 */
package controllers.util;

import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Setup;
import controllers.branding.Branding;
import controllers.routes;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.banking.transfer.api.SendUtil;

import io.ebean.Query;
import io.ebeaninternal.api.SpiQuery;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import play.api.mvc.Call;
import play.i18n.Messages;
import play.libs.Json;

import views.Utils;

/**
 * Wrapper class for the {@link Sorting} entity class to handle the branding-specific columns
 */
public final class SortingHandler {

    public static final String PROPS_TENANT = "TENANT";
    /**
     * Key in the sorting properties that holds the current page number; updatePage writes it and
     * loadSettings reads it back, so the chosen page is kept between requests.
     */
    private static final String  PROPS_PAGENUMBER          = "pageNumber";

    static {
        // Register table.
        TableHandler.registerTable(Sorting.Table.PMT_OPEN, "GeneralMessages.openPayments", routes.OpenPayments.index(false),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(7, "GeneralMessages.iban") {
                    // Runs each time default visibilities are computed, so the IBAN column follows
                    // the current value of the user's payments preference instead of a value fixed
                    // at registration; the payment tables below repeat this pattern.
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        // A fresh preference store is built for the user that owns this Sorting on
                        // every call; this handler keeps nothing between calls.
                        final DatabasePreferenceStore pmtPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser());
                        return pmtPrefStore.getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(3, "GeneralMessages.paymentType"),
                new ApiColumnHandler(9, "GeneralMessages.originator", false), // invisible per default
                new ApiColumnHandler(1, "GeneralMessages.recipient"),
                new ApiColumnHandler(2, "GeneralMessages.amount"),
                new ApiColumnHandler(4, "GeneralMessages.purpose"),
                new WebColumnHandler(8, "payment.creator"),
                new ApiColumnHandler(5, "GeneralMessages.executionDate"),
                new ApiColumnHandler(6, "GeneralMessages.folder", true, true)
        );
        // The handlers are listed in display order, not id order, so this table's default column
        // order is 0,8,1,2,3,10,4,5,6,7,9. The state column's label comes from the branding once,
        // while the class is initialised, and does not change afterwards.
        TableHandler.registerTable(Sorting.Table.PMT_SIGNED, "GeneralMessages.signedPayments", routes.SignedPayments.index(false),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(8, "GeneralMessages.iban") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore pmtPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser());
                        return pmtPrefStore.getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(1, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(2, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(3, "GeneralMessages.refNumberPayment"),
                new ApiColumnHandler(10, "GeneralMessages.originator", false), // invisible per default
                new ApiColumnHandler(4, "GeneralMessages.recipient"),
                new ApiColumnHandler(5, "GeneralMessages.amount"),
                new ApiColumnHandler(6, "GeneralMessages.purpose"),
                new ApiColumnHandler(7, "GeneralMessages.executionDate"),
                new ApiColumnHandler(9, "GeneralMessages.folder", true, true)
        );
        // The title key "paymenttemplates" has no "GeneralMessages." prefix, so getTableName
        // resolves it through Play's messages rather than BankingApiMessages.
        TableHandler.registerTable(Sorting.Table.PMT_TEMPLATE, "paymenttemplates", routes.PaymentTemplates.index(false),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.account"),
                new ApiColumnHandler(5, "GeneralMessages.iban") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore pmtPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser());
                        return pmtPrefStore.getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.paymentType"),
                new ApiColumnHandler(7, "GeneralMessages.originator", false), // invisible per default
                new ApiColumnHandler(3, "GeneralMessages.recipient"),
                new ApiColumnHandler(4, "GeneralMessages.amount"),
                new ApiColumnHandler(6, "GeneralMessages.folder", true, true)
        );
        // Column ids must run densely from 0 to n-1, because getDefaultColumnVisibility uses each
        // id as an index into an array sized by the column count; here the twelve handlers carry
        // ids 0 to 11 in a different display order.
        TableHandler.registerTable(Sorting.Table.PMT_PERIODIC, "GeneralMessages.periodicPayments", routes.PeriodicPayments.index(false),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(7, "GeneralMessages.iban") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore pmtPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser());
                        return pmtPrefStore.getBoolean(PreferenceConstants.PAYMENTS_SHOW_IBAN_COLUMN);
                    }
                },
                new ApiColumnHandler(1, "GeneralMessages.paymentType"),
                new ApiColumnHandler(11, "GeneralMessages.originator", false), // invisible per default
                new ApiColumnHandler(2, "GeneralMessages.recipient"),
                new ApiColumnHandler(3, "GeneralMessages.amount"),
                new ApiColumnHandler(4, "GeneralMessages.purpose"),
                new WebColumnHandler(9, "payment.creator"),
                new ApiColumnHandler(10, "GeneralMessages.executionInterval"),
                new ApiColumnHandler(5, "GeneralMessages.previousExecutionDate"),
                new ApiColumnHandler(6, "GeneralMessages.nextExecutionDate"),
                new ApiColumnHandler(8, "GeneralMessages.folder", true, true)
        );
        // The state column (id 7) and tenant column (id 6) pass true, true, so they start visible
        // and the user can't change their visibility.
        TableHandler.registerTable(Sorting.Table.PMT_RECIPIENT, "recipients", routes.Recipients.index(false),
                new ApiColumnHandler(7, "GeneralMessages.state", true, true),
                new ApiColumnHandler(0, "GeneralMessages.displayName"),
                new ApiColumnHandler(1, "GeneralMessages.name"),
                new ApiColumnHandler(2, "GeneralMessages.paymentType"),
                new ApiColumnHandler(3, "GeneralMessages.accountNumberIban"),
                new ApiColumnHandler(4, "GeneralMessages.blzBic"),
                new ApiColumnHandler(5, "GeneralMessages.bank"),
                new ApiColumnHandler(8, "GeneralMessages.vopResult") {                // only visible for users with VoP banks configured, once the VoP date has passed
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        // Both checks run each time the defaults are computed, so the default for
                        // this column changes without any new registration once the date check
                        // flips.
                        return !SendUtil.isBeforeVopDate() &&
                                SendUtil.userHasAnyVopBanks(sortingHandler.getSorting().getUser(), false);
                    }
                },
                new ApiColumnHandler(6, "GeneralMessages.tenant", true, true)
        );
        // Uses the same controller action as the recipients table with the flag set to true;
        // status and tenant are again visible and locked.
        TableHandler.registerTable(Sorting.Table.PMT_MANDATES, "mandates", routes.Recipients.index(true),
                new ApiColumnHandler(7, "GeneralMessages.status", true, true),
                new ApiColumnHandler(0, "GeneralMessages.displayName"),
                new ApiColumnHandler(1, "GeneralMessages.payer"),
                new ApiColumnHandler(2, "GeneralMessages.mandateReference"),
                new ApiColumnHandler(3, "GeneralMessages.iban"),
                new ApiColumnHandler(4, "GeneralMessages.bic"),
                new ApiColumnHandler(5, "GeneralMessages.bank"),
                new ApiColumnHandler(6, "GeneralMessages.tenant", true, true)
        );
        // Several statement columns follow CM preferences of the user: credit limit and free
        // liquidity share one preference, and opening balance, debit sum and credit sum share
        // another, so those columns are shown or hidden together by default.
        TableHandler.registerTable(Sorting.Table.CM_STATEMENT, "GeneralMessages.accountOverview", routes.CmAccountOverview.index(),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(1, "GeneralMessages.standardName") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_STANDARD_ACCOUNT_NAME);
                    } },
                new ApiColumnHandler(2, "GeneralMessages.nameInBankProfile") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_BANK_ACCOUNT_NAME);
                    } },
                new ApiColumnHandler(3, "GeneralMessages.accountOwner") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_ACCOUNT_OWNER);
                    } },
                new ApiColumnHandler(4, "GeneralMessages.statementDate"),
                new ApiColumnHandler(5, "GeneralMessages.bookingBalance"),
                new ApiColumnHandler(6, "GeneralMessages.creditLimit") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_LIMIT);
                    } },
                new ApiColumnHandler(7, "GeneralMessages.freeLiquidity") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_LIMIT);
                    } },
                new ApiColumnHandler(8, "GeneralMessages.valueBalance.today"),
                new ApiColumnHandler(9, "GeneralMessages.valueBalance.tomorrow"),
                new ApiColumnHandler(10, "GeneralMessages.valueBalance.dayAfterTomorrow"),
                new ApiColumnHandler(11, "GeneralMessages.openingBalance") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS);
                    } },
                new ApiColumnHandler(12, "GeneralMessages.sumDebits") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS);
                    } },
                new ApiColumnHandler(13, "GeneralMessages.sumCredits") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMNS_WITH_CREDIT_DEBIT_SUMS);
                    } }
        );
        // Account (id 8) and current balance (id 5) are visible and locked; account number/IBAN
        // (id 0) and further information (id 9) start hidden but the user may turn them on.
        TableHandler.registerTable(Sorting.Table.CM_BOOKING_TREE, "GeneralMessages.bookings", routes.Bookings.bookings(-1, null, null, null, null, null),
                new ApiColumnHandler(8, "GeneralMessages.account", true, true),
                new ApiColumnHandler(6, "GeneralMessages.booking"),
                new ApiColumnHandler(1, "GeneralMessages.value"),
                new ApiColumnHandler(7, "GeneralMessages.accountOwner") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        // Same preference as the owner column of the statement table, so both
                        // tables follow one user setting.
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_ACCOUNT_OWNER);
                    } },
                new ApiColumnHandler(2, "GeneralMessages.counterParty"),
                new ApiColumnHandler(0, "GeneralMessages.accountNumberIban", false), // not displayed by default
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(4, "GeneralMessages.amount"),
                new ApiColumnHandler(9, "GeneralMessages.furtherInformation", false), // not displayed by default
                new ApiColumnHandler(5, "GeneralMessages.currentBalance", true, true)
        );
        // Signatures follow the banking preference DS_SHOW_SIGNATURES; bank name starts hidden.
        TableHandler.registerTable(Sorting.Table.DS_OPEN, "desoverview", routes.DesOverview.index(),
                new ApiColumnHandler(0, "GeneralMessages.status"),
                new ApiColumnHandler(1, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(2, "GeneralMessages.submissionTime"),
                new ApiColumnHandler(3, "GeneralMessages.customerID"),
                new ApiColumnHandler(4, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.signatures") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        final DatabasePreferenceStore bankingPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.BANKING, sortingHandler.getSorting().getUser());
                        return bankingPrefStore.getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_SHOW_SIGNATURES);
                    } },
                new ApiColumnHandler(6, "GeneralMessages.amount"),
                new ApiColumnHandler(7, "GeneralMessages.fileSize"),
                new ApiColumnHandler(8, "GeneralMessages.originator"),
                new ApiColumnHandler(9, "GeneralMessages.executionDate"),
                new ApiColumnHandler(10, "GeneralMessages.bankName", false) // not displayed by default
        );
        TableHandler.registerTable(Sorting.Table.DS_SIGNED, "deshistory.signed", routes.DesHistory.index(true),
                new ApiColumnHandler(0, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(1, "SendUtil.state.origfilename") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        // The file-name column's default visibility follows the banking preference
                        // DS_SHOW_FILENAME.
                        final DatabasePreferenceStore bankingPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.BANKING, sortingHandler.getSorting().getUser());
                        return bankingPrefStore.getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_SHOW_FILENAME);
                    }
                    @Override
                    public boolean isLocked(final SortingHandler sortingHandler){
                        // The local flag is always false, so this returns true and the file-name
                        // column is always locked; its visibility then comes only from the
                        // preference above.
                        boolean useAXWAYBranding = false;
                        return !useAXWAYBranding;
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.submissionTime"),
                new ApiColumnHandler(3, "GeneralMessages.customerID"),
                new ApiColumnHandler(4, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.signatures") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        final DatabasePreferenceStore bankingPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.BANKING, sortingHandler.getSorting().getUser());
                        return bankingPrefStore.getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_SHOW_SIGNATURES);
                    } },
                new ApiColumnHandler(6, "GeneralMessages.amount"),
                new ApiColumnHandler(7, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(8, "GeneralMessages.executionDate")
        );
        // Defines the same columns, ids, overrides and labels as the signed history table; only
        // the title key and the route flag differ.
        TableHandler.registerTable(Sorting.Table.DS_REJECTED, "deshistory.cancelled", routes.DesHistory.index(false),
                new ApiColumnHandler(0, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(1, "SendUtil.state.origfilename") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        final DatabasePreferenceStore bankingPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.BANKING, sortingHandler.getSorting().getUser());
                        return bankingPrefStore.getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_SHOW_FILENAME);
                    }
                    @Override
                    public boolean isLocked(final SortingHandler sortingHandler){
                        boolean useAXWAYBranding = false;
                        return !useAXWAYBranding;
                    }
                },
                new ApiColumnHandler(2, "GeneralMessages.submissionTime"),
                new ApiColumnHandler(3, "GeneralMessages.customerID"),
                new ApiColumnHandler(4, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.signatures") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        final DatabasePreferenceStore bankingPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.BANKING, sortingHandler.getSorting().getUser());
                        return bankingPrefStore.getBoolean(de.garvovio.banking.preferences.PreferenceConstants.DS_SHOW_SIGNATURES);
                    } },
                new ApiColumnHandler(6, "GeneralMessages.amount"),
                new ApiColumnHandler(7, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(8, "GeneralMessages.executionDate")
        );
        // The first column is a WebColumnHandler, so its header comes from Play's messages while
        // the others come from BankingApiMessages.
        TableHandler.registerTable(Sorting.Table.FETCH, "GeneralMessages.fetchedFiles", routes.Fetched.index(),
                new WebColumnHandler(4, "fetched.postprocessing.error"),
                new ApiColumnHandler(0, "GeneralMessages.order"),
                new ApiColumnHandler(1, "GeneralMessages.fetchTime"),
                new ApiColumnHandler(2, "GeneralMessages.size"),
                new ApiColumnHandler(5, "GeneralMessages.user"),
                new ApiColumnHandler(3, "GeneralMessages.tenant", true, true)
        );
        // Column 6 is listed before column 5, so submitter is shown ahead of the locked tenant
        // column by default.
        TableHandler.registerTable(Sorting.Table.SEND, "sent.title", routes.Sent.index(),
                new ApiColumnHandler(0, "GeneralMessages.paymentTypeOrder"),
                new ApiColumnHandler(1, "GeneralMessages.sendingTime"),
                new ApiColumnHandler(2, Utils.getBranding().getSignedPaymentStateLabel()),
                new ApiColumnHandler(3, "GeneralMessages.amount"),
                new ApiColumnHandler(4, "GeneralMessages.size"),
                new ApiColumnHandler(6, "GeneralMessages.submitter"),
                new ApiColumnHandler(5, "GeneralMessages.tenant", true, true)
        );
        // Same column layout as the booking tree, so settings of the two tables map onto the same
        // ids.
        TableHandler.registerTable(Sorting.Table.CM_DTI, "dti.title", routes.DtiView.dti(-1, null, null),
                new ApiColumnHandler(8, "GeneralMessages.account", true, true),
                new ApiColumnHandler(6, "GeneralMessages.booking"),
                new ApiColumnHandler(1, "GeneralMessages.value"),
                new ApiColumnHandler(7, "GeneralMessages.accountOwner") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_ACCOUNT_OWNER);
                    } },
                new ApiColumnHandler(2, "GeneralMessages.counterParty"),
                new ApiColumnHandler(0, "GeneralMessages.accountNumberIban", false), // not displayed by default
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(4, "GeneralMessages.amount"),
                new ApiColumnHandler(9, "GeneralMessages.furtherInformation", false), // not displayed by default
                new ApiColumnHandler(5, "GeneralMessages.currentBalance", true, true)
        );
        // The export path is read once at class initialisation; with no path configured the
        // directory column is visible and unlocked, with one configured it is hidden and locked,
        // since the two flags are always opposite.
        TableHandler.registerTable(Sorting.Table.CM_EXPORT, "GeneralMessages.automaticExports", routes.AutomaticExports.index(),
                new ApiColumnHandler(0, "GeneralMessages.activated"),
                new ApiColumnHandler(1, "GeneralMessages.name"),
                new ApiColumnHandler(2, "GeneralMessages.fileType"),
                new ApiColumnHandler(3, "GeneralMessages.conversion"),
                new ApiColumnHandler(4, "GeneralMessages.directory",
                        (Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty()),
                        (Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty())
                ),
                new ApiColumnHandler(5, "GeneralMessages.tenant", true, true)
        );
        // All five columns use the two-argument form, so each is visible by default and can be
        // toggled.
        TableHandler.registerTable(Sorting.Table.CM_PDF_STATEMENT, "pdfstatements.header", routes.PDFStatements.index(),
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(1, "GeneralMessages.type"),
                new ApiColumnHandler(2, "GeneralMessages.statementDate"),
                new ApiColumnHandler(3, "GeneralMessages.statementNumber"),
                new ApiColumnHandler(4, "GeneralMessages.fileName")
        );
        // Status has id 6 but is passed first, so it is the first column in the default order.
        TableHandler.registerTable(Sorting.Table.AWZEL_ENTRY, "awv.notifications", routes.Awv.notifications(),
                new ApiColumnHandler(6, "GeneralMessages.status"),
                new ApiColumnHandler(0, "GeneralMessages.reportType"),
                new ApiColumnHandler(1, "GeneralMessages.category"),
                new ApiColumnHandler(2, "GeneralMessages.serviceCode"),
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(4, "GeneralMessages.country"),
                new ApiColumnHandler(5, "GeneralMessages.amount"),
                new ApiColumnHandler(7, "GeneralMessages.account"),
                new ApiColumnHandler(8, "GeneralMessages.origin"),
                new ApiColumnHandler(9, "GeneralMessages.counterParty")
        );
        // Branding flags are evaluated once, when the class is initialised; customer ID and active
        // fetch plans are visible and unlocked when doTenantsWithBank is true and hidden and
        // locked otherwise, and the maximum user count follows showTenantMaxUserCount in the same
        // way.
        TableHandler.registerTable(Sorting.Table.TENANT, "tenants.title", routes.Tenants.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(3, "GeneralMessages.customerID", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(2, "tenants.userCount"),
                new WebColumnHandler(1, "tenants.maxUserCount", Utils.getBranding().showTenantMaxUserCount(), !Utils.getBranding().showTenantMaxUserCount()),
                new WebColumnHandler(4, "tenants.activeFetchPlans", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank())
        );
        TableHandler.registerTable(Sorting.Table.BANK_LIST, "banks", routes.Banks.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(5, "GeneralMessages.protocolVersion"),
                new ApiColumnHandler(1, "GeneralMessages.customerID"),
                new WebColumnHandler(2, "bank.yourUserId") {
                    @Override
                    public boolean isLocked(final SortingHandler sortingHandler){
                        // For local users the user-id column is locked and hidden by default; for
                        // everyone else it is visible and may be toggled. The state column below
                        // uses the same rule.
                        return sortingHandler.getSorting().getUser().isLocalUser();
                    }
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        return !sortingHandler.getSorting().getUser().isLocalUser();
                    }
                },
                new WebColumnHandler(3, "bank.yourState") {
                    @Override
                    public boolean isLocked(final SortingHandler sortingHandler){
                        return sortingHandler.getSorting().getUser().isLocalUser();
                    }
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        return !sortingHandler.getSorting().getUser().isLocalUser();
                    }
                },
                new ApiColumnHandler(4, "GeneralMessages.tenant", true, true)
        );
        // The account-type column with id 6 is listed first, so it leads the default order ahead
        // of bank and name.
        TableHandler.registerTable(Sorting.Table.ACCOUNT, "GeneralMessages.accounts", routes.Accounts.index(),
                new ApiColumnHandler(6, "GeneralMessages.htdAccount"),
                new ApiColumnHandler(0, "GeneralMessages.bank"),
                new ApiColumnHandler(1, "GeneralMessages.name"),
                new ApiColumnHandler(2, "GeneralMessages.description"),
                new ApiColumnHandler(3, "GeneralMessages.accountNumberIban"),
                new ApiColumnHandler(4, "GeneralMessages.bankCodeBic"),
                new ApiColumnHandler(5, "GeneralMessages.currency"),
                new ApiColumnHandler(7, "GeneralMessages.tenant", true, true)
        );
        // The header key of the two-factor column is chosen once from the branding at class
        // initialisation.
        TableHandler.registerTable(Sorting.Table.USERS, "GeneralMessages.userAdministration", routes.Users.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.administrator"),
                new ApiColumnHandler(2, "GeneralMessages.bankAccess"),
                new WebColumnHandler(5, Branding.getBranding().usersTable2FAColumnHasButtons() ? "yubikeys" : "yubikeys.tableheader"),
                new WebColumnHandler(3, "users.lastlogin"),
                new WebColumnHandler(4, "users.passworderrors.title")
        );
        // The customer-ID column is visible and unlocked when the branding shows the customer
        // column, and hidden and locked otherwise.
        TableHandler.registerTable(Sorting.Table.SCHEDULER, "fetchschedule.title", routes.FetchSchedule.index(),
                new WebColumnHandler(0, "fetchschedule.fetchType"),
                new ApiColumnHandler(6, "GeneralMessages.customerID", Utils.getBranding().showCustomerColumnInFetchSchedulesTables(), !Utils.getBranding().showCustomerColumnInFetchSchedulesTables()),
                new WebColumnHandler(1, "fetchschedule.fetchInterval"),
                new WebColumnHandler(2, "fetchschedule.schedule"),
                new ApiColumnHandler(3, "GeneralMessages.user"),
                new WebColumnHandler(4, "fetchschedule.lastFetch"),
                new WebColumnHandler(5, "fetchschedule.nextFetch"),
                new ApiColumnHandler(7, "GeneralMessages.tenant", true, true)
        );
        // The directory column follows the same export-path rule as the automatic exports table.
        TableHandler.registerTable(Sorting.Table.CM_EXPORT_FILES, "autexports.files.header", routes.AutomaticExports.files(),
                new ApiColumnHandler(0, "GeneralMessages.fileName"),
                new ApiColumnHandler(1, "GeneralMessages.directory",
                    (Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty()),
                    (Setup.AUTOMATIC_EXPORT_PATH != null && !Setup.AUTOMATIC_EXPORT_PATH.isEmpty())),
                new ApiColumnHandler(2, "GeneralMessages.creationTime"),
                new ApiColumnHandler(3, "GeneralMessages.fileSize"),
                new ApiColumnHandler(4, "GeneralMessages.tenant", true, true)
        );
        // No return route is given, so getRedirectRoute returns null for this table. Bank access
        // and other tenants are visible when doTenantsWithBank is false, while user ID, last login
        // and password errors are visible only when it is true, each locked whenever it is hidden.
        TableHandler.registerTable(Sorting.Table.TENANT_USERS, "tenants.edit", null,
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.bankAccess", !Utils.getBranding().doTenantsWithBank(), Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(5, "yubikeys", Utils.getBranding().createUserWithWebAuthn(), !Utils.getBranding().createUserWithWebAuthn()),
                new ApiColumnHandler(6, "GeneralMessages.userID", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(3, "users.lastlogin", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(4, "users.passworderrors.title", Utils.getBranding().doTenantsWithBank(), !Utils.getBranding().doTenantsWithBank()),
                new WebColumnHandler(7, "tenants.users.managingUser"),
                new WebColumnHandler(2, "tenants.users.othertenants", !Utils.getBranding().doTenantsWithBank(), Utils.getBranding().doTenantsWithBank())
        );
        TableHandler.registerTable(Sorting.Table.START_PAGE_USERS, "users.overview", routes.Application.index(),
                new WebColumnHandler(0, "bank.customerName"),
                new ApiColumnHandler(1, "GeneralMessages.customerID"),
                new ApiColumnHandler(2, "GeneralMessages.userID"),
                new ApiColumnHandler(3, "GeneralMessages.status"),
                new WebColumnHandler(4, "users.lastlogin")
        );
        TableHandler.registerTable(Sorting.Table.PMT_ORIGINATOR, "originators", routes.Originators.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.paymentType"),
                new WebColumnHandler(3, "originators.defaultaccount") {
                    // The default-account column starts visible only when the payments preference
                    // for initialising accounts and originators equals the name WITH_FIXED_VALUES.
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler){
                        final DatabasePreferenceStore pmtPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, sortingHandler.getSorting().getUser());
                        return pmtPrefStore.getString(PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG)
                                .equals(PreferenceConstants.InitializationOfAccAndOrig.WITH_FIXED_VALUES.name());
                    } },
                new ApiColumnHandler(2, "GeneralMessages.tenant", true, true)
        );
        TableHandler.registerTable(Sorting.Table.CM_CONVERTER, "conversions.header", routes.Conversions.index(),
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.type"),
                new ApiColumnHandler(2, "GeneralMessages.tenant", true, true)
        );
        // Registered without a return route, so getRedirectRoute returns null for it.
        TableHandler.registerTable(Sorting.Table.CM_VALUE_BALANCES, "balances.title", null,
                new ApiColumnHandler(0, "GeneralMessages.date"),
                new ApiColumnHandler(1, "GeneralMessages.valueBalance"),
                new ApiColumnHandler(2, "GeneralMessages.valueBalanceWithAdvice"),
                new ApiColumnHandler(3, "GeneralMessages.bookingBalance")
        );
        TableHandler.registerTable(Sorting.Table.NOTIFICATION, "GeneralMessages.notifications", routes.Notifications.index(),
                new ApiColumnHandler(0, "GeneralMessages.notificationType"),
                new WebColumnHandler(2, "notifications.nbOfRjct"),
                new ApiColumnHandler(1, "GeneralMessages.creationTime")
        );
        // Shares its title key with the notification table but is a separate table with its own
        // ids and stored settings, and it has no return route.
        TableHandler.registerTable(Sorting.Table.NOTIFICATION_TRX, "GeneralMessages.notifications", null,
                new ApiColumnHandler(0, "GeneralMessages.name"),
                new ApiColumnHandler(1, "GeneralMessages.account"),
                new ApiColumnHandler(2, "GeneralMessages.amount"),
                new ApiColumnHandler(3, "GeneralMessages.purpose"),
                new ApiColumnHandler(6, "GeneralMessages.reference"),
                new ApiColumnHandler(4, "GeneralMessages.statusCode"),
                new WebColumnHandler(5, "notifications.reasonCodes")
        );
        TableHandler.registerTable(Sorting.Table.AWZEL_PARTICIPANT, "awv.participants.title", routes.Awv.participants(),
                new ApiColumnHandler(0, "GeneralMessages.company"),
                new ApiColumnHandler(1, "GeneralMessages.contactPerson"),
                new ApiColumnHandler(2, "GeneralMessages.departement"),
                new ApiColumnHandler(3, "GeneralMessages.tenant", true, true)
        );
        // Description (id 3) is listed before added-on (id 2), so the default order is 0,1,3,2.
        TableHandler.registerTable(Sorting.Table.YUBIKEYS, "yubikeys.header", null,
                new ApiColumnHandler(0, "GeneralMessages.type"),
                new WebColumnHandler(1, "yubikeys.publicId"),
                new ApiColumnHandler(3, "GeneralMessages.description"),
                new ApiColumnHandler(2, "GeneralMessages.addedOn")
        );
        TableHandler.registerTable(Sorting.Table.DIRECTORY_SCANNER, "folders.title", routes.Folders.index(),
                new ApiColumnHandler(0, "GeneralMessages.bank"),
                new ApiColumnHandler(1, "GeneralMessages.orderType"),
                new ApiColumnHandler(2, "GeneralMessages.directory"),
                new ApiColumnHandler(3, "GeneralMessages.tenant", true, true)
        );
        TableHandler.registerTable(Sorting.Table.DIRECTORY_SCANNER_FILES, "folders.files.title", routes.Folders.listFiles(),
                new ApiColumnHandler(0, "GeneralMessages.orderType"),
                new ApiColumnHandler(1, "GeneralMessages.file"),
                new ApiColumnHandler(2, "GeneralMessages.creationDate"),
                new ApiColumnHandler(3, "GeneralMessages.fileSize")
        );
        // Only two columns; the standard name column follows the same CM preference as in the
        // statement table.
        TableHandler.registerTable(Sorting.Table.CM_VALUE_BALANCES2, "balancelists.title", null,
                new ApiColumnHandler(0, "GeneralMessages.account"),
                new ApiColumnHandler(1, "GeneralMessages.standardName") {
                    @Override
                    public boolean isVisibleByDefault(final SortingHandler sortingHandler) {
                        final DatabasePreferenceStore cmPrefStore =
                                new DatabasePreferenceStore(Preference.ApplicationId.CM, sortingHandler.getSorting().getUser());
                        return cmPrefStore.getBoolean(CmPreferenceConstants.DISPLAY_COLUMN_STANDARD_ACCOUNT_NAME);
                    } }
        );
        // Log columns use keys with the "GeneralMessages." prefix, so all three headers come from
        // BankingApiMessages.
        TableHandler.registerTable(Sorting.Table.LOGS, "logs.title", routes.Logs.index(),
                new ApiColumnHandler(0, "GeneralMessages.logs.timestamp"),
                new ApiColumnHandler(1, "GeneralMessages.logs.actor"),
                new ApiColumnHandler(2, "GeneralMessages.logs.message")
        );

    }

    /**
     * Column whose header is localized through {@link BankingApiMessages}.
     */
    public static class ApiColumnHandler extends SortingHandler.ColumnHandler {
        /**
         * Key looked up in BankingApiMessages with the locale of the request's language.
         */
        private final String messageKey;

        /**
         * Visible by default and never locked.
         */
        public ApiColumnHandler(final int columnId, final String messageKey) {
            this(columnId, messageKey, true, false);
        }
        /**
         * Lets only the default visibility be chosen; the column is never locked.
         */
        public ApiColumnHandler(final int columnId, final String messageKey, boolean visibleByDefault) {
            this(columnId, messageKey, visibleByDefault, false);
        }
        public ApiColumnHandler(final int columnId, final String messageKey, boolean visibleByDefault, final boolean isLocked){
            super(columnId, visibleByDefault, isLocked);
            this.messageKey=messageKey;
        }

        @Override
        public String getLocalizedColumnHeader(final Messages messages){
            // Resolved on every call, so the header follows the language of whichever Messages is
            // passed in.
            return BankingApiMessages.getString(messages.lang().locale(), messageKey);
        }
    }

    /**
     * Column whose header key is resolved with Play's Messages of the current request instead of
     * BankingApiMessages.
     */
    public static class WebColumnHandler extends SortingHandler.ColumnHandler {
        private final String messageKey;

        /**
         * Visible by default and not locked; there is no form that sets only the visibility.
         */
        public WebColumnHandler(final int columnId, final String messageKey){
            this(columnId, messageKey, true, false);
        }
        public WebColumnHandler(final int columnId, final String messageKey, boolean visibleByDefault, final boolean isLocked){
            super(columnId, visibleByDefault, isLocked);
            this.messageKey=messageKey;
        }

        @Override
        public String getLocalizedColumnHeader(final Messages messages){
            // The key is looked up in Play's message files for the request's language.
            return messages.at(messageKey);
        }
    }

    /**
     * Base of every column definition: a fixed id plus a default visibility and a lock flag, which
     * subclasses may compute per user by overriding the two methods below. The id is both the
     * index into visibility arrays and the value stored in column order arrays.
     */
    public static abstract class ColumnHandler {
        private final int columnId;
        private final boolean visibleByDefault;
        private final boolean isLocked;

        protected ColumnHandler(int columnId, boolean visibleByDefault, final boolean isLocked) {
            this.columnId = columnId;
            this.visibleByDefault = visibleByDefault;
            this.isLocked=isLocked;
        }

        public int getColumnId() {
            return columnId;
        }

        /**
         * Each subclass decides which message source turns its key into a header.
         */
        public  abstract String  getLocalizedColumnHeader(Messages messages);

        /**
         * If a column is visible by default (i.e. when no settings have been saved the particular table) or not. If not overridden this returns the value given to the constructor.
         */
        public boolean isVisibleByDefault(final SortingHandler sortingHandler){
            return visibleByDefault;
        }
        /**
         * If a column is locked, i.e. the user can't configure it's visibility.
         */
        public boolean isLocked(final SortingHandler sortingHandler){
            return isLocked;
        }
    }

    /**
     * Description of one table: its enum entry, title key, return route and column handlers, kept
     * in a static map keyed by table.
     */
    public static class TableHandler {
        /**
         * Filled by SortingHandler's static initialiser; a table never registered gives null from
         * getHandler, which the instance methods below treat as a table with no columns.
         */
        private static final Map<Sorting.Table, TableHandler>   HANDLERS         = new HashMap<>();

        private final        Sorting.Table                      table;
        private final        String                             tableNameLocalizationKey;
        private final        Call                               redirectRoute;
        private final        SortingHandler.ColumnHandler[]     columns;
        /**
         * Column ids in the order the handlers were passed at registration.
         */
        private final        int[]                              defaultColumnOrder;

        public static TableHandler getHandler(final Sorting.Table forTable) {
            return HANDLERS.get(forTable);
        }

        /**
         * A second registration for the same table throws; because registration runs in a static
         * initialiser, such a duplicate would make initialising SortingHandler fail.
         */
        public static void registerTable(final Sorting.Table table, final String tableNameLocalizationKey, final Call redirectRoute, final SortingHandler.ColumnHandler... columns) {
            if (getHandler(table) != null) {
                throw new RuntimeException("Duplicate TableHandler registration for tableId '" + table + "'!");
            }
            final SortingHandler.TableHandler newHandler = new SortingHandler.TableHandler(table, tableNameLocalizationKey, redirectRoute, columns);
            HANDLERS.put(table, newHandler);
        }

        /**
         * Private, so registerTable is the only way to create a handler and every handler ends up
         * in the map.
         */
        private TableHandler(Sorting.Table table, String tableNameLocalizationKey, Call redirectRoute, final SortingHandler.ColumnHandler... columns) {
            this.table = table;
            this.tableNameLocalizationKey = tableNameLocalizationKey;
            this.redirectRoute = redirectRoute;
            this.columns = columns;
            // For handlers passed with ids 6, 0 and 1 this gives the default order [6, 0, 1].
            int[] tmpDefaultColumnOrder = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                tmpDefaultColumnOrder[i] = columns[i].getColumnId();
            }
            defaultColumnOrder = tmpDefaultColumnOrder;
        }

        public Sorting.Table getTable() {
            return table;
        }

        public Call getRedirectRoute() {
            return redirectRoute;
        }

        /**
         * Returns the array held by the handler itself, so a change to it would change the
         * registry for every user.
         */
        public SortingHandler.ColumnHandler[] getColumns() {
            return columns;
        }

        public int[] getDefaultColumnOrder() {
            return defaultColumnOrder;
        }

        public String getTableNameLocalizationKey(){
            return tableNameLocalizationKey;
        }
    }

    /**
     * Persisted settings for this user and table; every read and write of stored settings goes
     * through it.
     */
    private final Sorting sorting;

    /**
     * Loaded on first use by getProperties and then cached for the life of this handler.
     */
    private Properties properties;

    /**
     * -1 marks paging values not yet computed; computeForQuery or computeForList sets all four,
     * and updatePage sets page size and number.
     */
    private int totalCount = -1;
    private int pageSize   = -1;
    private int pageCount  = -1;
    private int pageNumber = -1;

    public SortingHandler(final User user,
                          final Sorting.Table table) {
        // Loads the stored settings for the user and table once; all later calls work on this
        // entity.
        sorting = Sorting.getSorting(user, table);
    }

    public void updateSort(final int column, final boolean ascending) {
        // Column and direction are set together and saved at once, so stored sorting always
        // matches the last call.
        sorting.setSortingColumn(column);
        sorting.setSortAscending(ascending);
        sorting.save();
    }

    public void updatePage(final int pageNumber, final int pageSize){
        this.pageNumber = Math.max(0, pageNumber);
        // For example updatePage(-3, 0) gives page 0 and page size 1, so later page maths never
        // divides by zero.
        this.pageSize = Math.max(pageSize, 1); // limit pageSize to at least 1
        sorting.setPageSize(this.pageSize);
        // setProperty writes the whole property set back, so the page number is stored at once.
        setProperty(PROPS_PAGENUMBER, String.valueOf(this.pageNumber));
    }

    public Sorting getSorting() {
        return sorting;
    }

    public int getSortingColumn() {
        // Without a stored sort column, column 0 is used.
        return getSortingColumn(0);
    }

    public int getSortingColumn(final int defaultValue) {
        return sorting.getSortingColumn() == null ? defaultValue : sorting.getSortingColumn();
    }

    public boolean isSortingAscending() {
        return isSortingAscending(true);
    }

    public boolean isSortingAscending(final boolean defaultValue) {
        // The stored direction only counts once a sort column is stored; without one the default
        // wins, even if a direction was saved.
        return sorting.getSortingColumn() == null ? defaultValue : sorting.isSortAscending();
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Reads page size and page number from the stored settings and derives the page count from
     * totalCount, which must be set beforehand.
     */
    private void loadSettings() {
        // Without a stored page size 200 rows per page are used; this overwrites any size set by
        // updatePage on this handler with the value held by the entity.
        pageSize = sorting.getPageSize() != null ? sorting.getPageSize() : 200;
        try {
            // A missing key gives "0"; a value that is not a number is logged and page 0 is used
            // instead.
            pageNumber = Integer.parseInt(getProperties().getProperty(PROPS_PAGENUMBER, "0"));
        } catch (NumberFormatException e) {
            BLLoggerPlay.error("Failed to read parameters from sorting properties for table " + sorting.getTable() + "!", e);
            pageNumber = 0;
        }

        // At least one page always results: 450 rows at 200 per page give 2 and then 3 because of
        // the remainder of 50, 400 rows give exactly 2, and 0 rows give 0 and then 1.
        pageCount = totalCount / pageSize;
        if (pageCount == 0 || totalCount % pageSize != 0) {
            pageCount++;
        }
    }

    /**
     * Counts the rows the query would return, loads the paging settings and, when there is more
     * than one page, limits the query to the chosen page.
     */
    public void computeForQuery(Query<?> query) {

        // Counts on a copy so the caller's ordering and row limits stay as they were.
        @SuppressWarnings("unchecked") final SpiQuery<?> copy = (SpiQuery<?>)query.copy();
        // The copy selects only ids and drops ordering and the first-row offset, which is enough
        // for a count.
        copy.setSelectId();
        copy.setOrderBy(null);
        copy.setFirstRow(0);
        // The count is capped at Sorting.MAX_RESULT_SIZE, so the page count never goes beyond what
        // that many rows fill.
        copy.setMaxRows(Sorting.MAX_RESULT_SIZE);
        totalCount = copy.findIds().size();

        loadSettings();

        // A stored page beyond the end moves to the last page: 450 rows at 200 per page give 3
        // pages, so a stored page 5 becomes page 2.
        if (pageNumber >= pageCount) {
            pageNumber = pageCount - 1;
        }

        // With one page the query keeps its own limits; with more, page 2 of 200 rows starts at
        // row 400 and reads at most 200.
        if (pageCount > 1) {
            query.setFirstRow(pageNumber * pageSize);
            query.setMaxRows(pageSize);
        }
    }

    /**
     * Same paging as computeForQuery, applied to a list already in memory.
     */
    public <T> List<T> computeForList(List<T> list) {

        totalCount = list.size();

        loadSettings();

        if (pageNumber >= pageCount) {
            pageNumber = pageCount - 1;
        }

        // For 450 items, page 2 and size 200 this gives indexes 400 to 450; an empty list gives 0
        // to 0 and so an empty result.
        int fromIndex = pageNumber * pageSize;
        int toIndex = Math.min(list.size(), fromIndex + pageSize);
        // subList returns a view backed by the given list, not a separate copy.
        return list.subList(fromIndex, toIndex);
    }

    public String getProperty(final String key) {
        return getProperties().getProperty(key);
    }

    public String getProperty(final String key, final String defaultValue) {
        return getProperties().getProperty(key, defaultValue);
    }

    /**
     * A null value removes the key; either way the whole property set is stored again through the
     * sorting entity.
     */
    public void setProperty(final String key, final String value) {
        if (value == null) {
            getProperties().remove(key);
        } else {
            getProperties().setProperty(key, value);
        }
        GeneralUtils.storeSortingProperties(getProperties(), sorting);
    }

    /**
     * Loads the stored properties once per handler, so later calls see changes made through
     * setProperty on this same handler.
     */
    private Properties getProperties() {
        if (properties == null) {
            properties = GeneralUtils.getSortingProperties(sorting);
        }
        return properties;
    }

    /**
     * Ids from the registry in display order; an unregistered table gives an empty array.
     */
    private int[] getDefaultColumnOrder() {
        final TableHandler tableHandler = TableHandler.getHandler(sorting.getTable());
        if (tableHandler != null) {
            return tableHandler.getDefaultColumnOrder();
        } else {
            return new int[0];
        }
    }

    /**
     * Starts from a copy of the default order and overwrites its start with the stored order, cut
     * to the length of the default. With default [0,7,3] and stored [7,0] the result is [7,0,3]; a
     * stored order longer than the default is truncated.
     */
    public int[] getColumnOrder() {
        int[] defaultColumnOrder = getDefaultColumnOrder();
        int[] columnOrder = defaultColumnOrder.clone();
        final int[] columnOrderFromSorting = sorting.getColumnOrder();
        if (columnOrderFromSorting != null) {
            System.arraycopy(columnOrderFromSorting, 0, columnOrder, 0, Math.min(columnOrderFromSorting.length, defaultColumnOrder.length));
        }
        return columnOrder;
    }

    /**
     * Parses a comma-separated list such as "3,0,1" into [3,0,1]; an entry that is not a number
     * throws NumberFormatException before anything is saved.
     */
    public void setColumnOrder(final String columnOrderString) {
        final String[] splitOrderString = columnOrderString.split(",");
        final int[] columnOrderInt = new int[splitOrderString.length];
        for (int i = 0; i < splitOrderString.length; i++) {
            columnOrderInt[i] = Integer.parseInt(splitOrderString[i]);
        }
        setColumnOrder(columnOrderInt);
    }

    public void setColumnOrder(final int[] columnOrder) {
        // The order is stored as given and saved at once; getColumnOrder later fits its length to
        // the registered columns.
        sorting.setColumnOrder(columnOrder);
        sorting.save();
    }

    public String getColumnOrderString() {
        return Arrays.stream(getColumnOrder()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    public String getDefaultColumnOrderString() {
        return Arrays.stream(getDefaultColumnOrder()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Returns the display position of a column id, or the id itself when the id does not occur in
     * the order; with order [7,0,3], id 0 gives 1 and id 9 gives 9.
     */
    public int getPositionForColumn(final int columnId) {
        final int[] columnOrder = getColumnOrder();
        if (columnOrder != null) {
            for (int i = 0; i < columnOrder.length; i++) {
                if (columnOrder[i] == columnId) {
                    return i;
                }
            }
        }
        return columnId;
    }

    public String getDefaultColumnVisibilityString() {
        return Arrays.stream(getDefaultColumnVisibility()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    public String getColumnVisibilityString() {
        return Arrays.stream(getColumnVisibility()).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * Builds one flag per column, indexed by column id rather than display position: 1 where the
     * column starts visible, 0 where its isVisibleByDefault returns false. An unregistered table
     * gives an empty array.
     */
    public int[] getDefaultColumnVisibility() {
        final int[] defaultColumnVisibility = new int[getDefaultColumnOrder().length];
        Arrays.fill(defaultColumnVisibility, 1);
        final TableHandler tableHandler = TableHandler.getHandler(sorting.getTable());
        if (tableHandler != null) {
            for(SortingHandler.ColumnHandler column: tableHandler.getColumns()){
                if(!column.isVisibleByDefault(this)){
                    // Relies on the ids of a table running from 0 to n-1, since the id is used as
                    // the index into an array sized by the column count.
                    defaultColumnVisibility[column.getColumnId()] = 0;
                }
            }
        }
        return defaultColumnVisibility;
    }

    /**
     * Lays the stored column sizes over the defaults by position, which is the column id.
     * "W1,W0,P120" over defaults [1,1,0] gives [1,0,1]; entries past the column count are ignored
     * and missing ones keep their default.
     */
    public int[] getColumnVisibility() {
        int[] defaultColumnVisibility = getDefaultColumnVisibility();
        int[] columnSizes = defaultColumnVisibility.clone();
        final String columnSizesString = sorting.getColumnSizes();
        if (columnSizesString != null && !columnSizesString.isEmpty()) {
            final String[] stringSplit = columnSizesString.split(",");
            for (int i = 0; i < Math.min(stringSplit.length, columnSizes.length); i++) {
                final String s = stringSplit[i];
                //noinspection IfCanBeSwitch
                if("P0".equals(s) || "W0".equals(s)){
                    columnSizes[i] = 0;
                }else {
                    columnSizes[i] = 1;
                }
            }
        }
        return columnSizes;
    }
    /**
     * Id beyond the visibility array, including any id of an unregistered table, counts as shown.
     */
    public boolean isColumnDisplayed(final int columnId){
        int[] columnSizes = getColumnVisibility();
        if(columnSizes.length>columnId){
            return  columnSizes[columnId]==1;
        }else {
            // ColumnId not found, so displayed by default
            return true;
        }
    }

    /**
     * Converts the 0/1 flags from the page into stored size entries: "1,0,P120" becomes
     * "W1,W0,P120", keeping entries other than 0 and 1 as they are. A null or empty string clears
     * the stored sizes, so getColumnVisibility falls back to the defaults.
     */
    public void setColumnVisibilities(final String columnVisibilityString) {
        final String columnSizes;
        if (columnVisibilityString == null || columnVisibilityString.isEmpty()) {
            columnSizes = null;
        } else {
            columnSizes = Arrays.stream(columnVisibilityString.split(","))
                    .map(x->("0".equals(x))?"W0":(("1".equals(x))?"W1":x))
                    .collect(Collectors.joining(","));
        }
        sorting.setColumnSizes(columnSizes);
        sorting.save();
    }

    /**
     * Title keys starting with "GeneralMessages." come from BankingApiMessages, all others from
     * Play's messages; an unregistered table gives an empty string.
     */
    public String getTableName(final Messages messages) {
        final TableHandler tableHandler = TableHandler.getHandler(sorting.getTable());
        if (tableHandler != null) {
            String l10nKey = tableHandler.getTableNameLocalizationKey();
            if(l10nKey.startsWith("GeneralMessages.")){
                return BankingApiMessages.getString(l10nKey, messages.lang().locale());
            }else {
                return messages.at(l10nKey);
            }
        }else {
            return "";
        }
    }


    /**
     * Maps each column id of this handler's table to 1 when locked and 0 otherwise, asking the
     * handler passed in for the lock state; for example {"0":0,"6":1}.
     */
    public String getLockedColumnsJson(final SortingHandler sortingHandler){
        ObjectNode resultJson = Json.newObject();
        final TableHandler tableHandler = TableHandler.getHandler(sorting.getTable());
        if(tableHandler!=null){
            for(SortingHandler.ColumnHandler column: tableHandler.getColumns()){
                resultJson.put(String.valueOf(column.getColumnId()), (column.isLocked(sortingHandler))?1:0);
            }
        }
        // asciiStringify escapes characters outside ASCII, so encoding as US-ASCII loses nothing
        // before the Base64 step.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
    /**
     * Maps each column id to its header in the language of the given Messages, encoded the same
     * way as the lock map so both can be passed to the page as plain Base64 strings.
     */
    public String getLocalizedColumnNamesJson(final Messages messages){
        ObjectNode resultJson = Json.newObject();
        final TableHandler tableHandler = TableHandler.getHandler(sorting.getTable());
        if(tableHandler!=null){
            for(SortingHandler.ColumnHandler column: tableHandler.getColumns()){
                resultJson.put(String.valueOf(column.getColumnId()), column.getLocalizedColumnHeader(messages));
            }
        }
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }
}

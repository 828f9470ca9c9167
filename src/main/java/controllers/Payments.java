/*
 * Play controller behind the payment pages. It serves lookups for bank names, BICs, bank codes,
 * originators and recipients as newline- and tab-separated text or JSON, and turns signed or open
 * payments into open payments, periodic payments or templates. It also imports payment files and
 * CSV data in two steps, prints payments to PDF, and runs WebSocket channels for edit locks and
 * CSV import progress. The acting user always comes from the Security.USERNAME request attribute.
 * Many actions record the affected ids in SortingHandler before redirecting to a list with
 * index(true), and the slow actions run via supplyAsync on the injected execution context.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.CsvImport;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.account.BankInfo;
import de.garvovio.account.iban.SEPABankConnection;
import de.garvovio.banking.api.BLZCache;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.DirectoryScanner;
import de.garvovio.banking.database.vo.DsBank;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.SclDirectory;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.dta.api.DtazvOriginatorData;
import de.garvovio.banking.dta.api.DtazvRecipientData;
import de.garvovio.banking.mt101.api.MT101OriginatorData;
import de.garvovio.banking.mt101.api.MT101RecipientData;
import de.garvovio.banking.payments.api.BankingPaymentPrinter;
import de.garvovio.banking.payments.api.BicLoader;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;
import de.garvovio.banking.sepa.api.ChequeRecipientData;
import de.garvovio.banking.sepa.api.PostbarRecipientData;
import de.garvovio.banking.sepa.api.SepaForeignRecipientData;
import de.garvovio.banking.sepa.api.SepaMandateData;
import de.garvovio.banking.sepa.api.SepaOriginatorData;
import de.garvovio.banking.sepa.api.SepaRecipientData;
import de.garvovio.banking.transfer.api.SendUtil;
import de.garvovio.format.AddressData;
import de.garvovio.format.sepa.at.AustrianFeeItem;
import de.garvovio.format.sepa.at.AustrianFeeMessage;
import de.garvovio.format.sepa.at.AustrianFeeMessageHandler;
import de.garvovio.format.sepa.at.AustrianFeeType;
import de.garvovio.format.sepa.at.AustrianFeeTypeProvider;
import de.garvovio.format.sepa.at.KnownTaxOfficeRecipient;
import de.garvovio.pdf.PDFException;
import de.garvovio.validation.RegularExpressions;

import io.ebean.Query;
import io.ebean.Transaction;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.inject.Inject;

import models.CsvImportInfo;
import models.DeleteFolderForm;
import models.MovePaymentToFolderForm;
import models.PaymentCsvImportForm;
import models.PaymentFolderForm;
import models.PaymentImportForm;
import models.PeriodicParametersForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentLockInfo;
import models.payments.PaymentPrinterInfo;

import org.apache.pekko.Done;
import org.apache.pekko.NotUsed;
import org.apache.pekko.stream.javadsl.Flow;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Http.Request;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;

import views.Utils;
import views.html.payments.paymentcsvimport;
import views.html.payments.paymentimport;

/**
 * The whole controller requires an authenticated session through AuthenticatorFor.Payment. That
 * authenticator puts the user name into the request attributes under Security.USERNAME, which
 * every action reads to load its User.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class Payments extends Controller {

	/**
	 * Key in the sorting properties that holds the id of the folder chosen in the payments table.
	 * A missing key is read as "-1", meaning no folder, and deleteFolder removes the key when it
	 * points at the folder being deleted.
	 */
	public static final String PROPS_FOLDER = "folder";

	/**
	 * Key under which the actions store the ids they just worked on, as the raw selection string,
	 * before redirecting to a list page with the selection flag set.
	 */
	public static final String PROPS_SELECTION = "selection";

	/**
	 * Resolves the preferred Messages for each request, which drive all flash texts and rendered
	 * pages.
	 */
	private final MessagesApi messagesApi;

	/**
	 * Creates and binds the typed and dynamic forms used by the import, folder, template and
	 * periodic actions.
	 */
	private final FormFactory formFactory;

	/**
	 * Passed to every supplyAsync call so the asynchronous import and print lambdas run with the
	 * application's class loader rather than a bare pool thread's.
	 */
	private final ClassLoaderExecutionContext executionContext;

	/**
	 * Builds a human-readable summary of a payment filter by appending one localized segment per
	 * active criterion, in a fixed order: account, payment type, text, amount, execution date,
	 * state, filter user. A ", " is added only when something is already written, so the result
	 * has no leading comma. An empty string means no criterion applies. For example, a filter with
	 * only a text and an amount yields two segments joined by ", ".
	 */
	public static String getFilterDescription(final PaymentFilter paymentFilter, final User user, final boolean signed, final boolean periodic, final boolean template,
			final Messages messages) {
		// The list is treated as the open payments list when none of the three flags is set. Only
		// the open and periodic lists show the filter-user segment.
		final boolean open = (!signed && !periodic && !template);
		final StringBuilder result = new StringBuilder();
		// If an account id is set but no Account exists for it, the account segment is silently
		// left out rather than reported.
		if (paymentFilter.getAccountId() != null) {
			final Account account = Account.findById(paymentFilter.getAccountId());
			if (account != null) {
				result.append(messages.at("payment.filter.description.account", new Object[] { Account.getDefaultDisplayName(account) }));
			}
		}
		// The payment type is shown by its unique localized name for the user's locale.
		if (paymentFilter.getPmtType() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			final String description = PaymentTypeUtil.getUniquePaymentName(messages.lang().toLocale(), paymentFilter.getPmtType());
			// Only an EQUAL comparator gives the "equal" wording. Any other value, including null,
			// is described as "not equal".
			if (paymentFilter.getPmtTypeComparator() == FilterComparator.PaymentType.EQUAL) {
				result.append(messages.at("payment.filter.description.filterPmtType.equal", new Object[] { description }));
			} else {
				result.append(messages.at("payment.filter.description.filterPmtType.notEqual", new Object[] { description }));
			}
		}
		// The text criterion counts only when the text is non-empty, so a filter holding "" adds
		// nothing.
		if (paymentFilter.getText() != null && !paymentFilter.getText().isEmpty()) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			// Three comparators have their own wording. Every other value, including null, falls
			// back to the "contains" wording from the banking API message bundle.
			if (paymentFilter.getTextComparator() == FilterComparator.Text.STARTS_WITH) {
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.text.startswith", new Object[] { paymentFilter.getText() }));
			} else if (paymentFilter.getTextComparator() == FilterComparator.Text.ENDS_WITH) {
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.text.endswith", new Object[] { paymentFilter.getText() }));
			} else if (paymentFilter.getTextComparator() == FilterComparator.Text.CONTAINS_NOT) {
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.text.containsnot", new Object[] { paymentFilter.getText() }));
			} else {
				result.append(BankingApiMessages.getString(messages.lang().locale(), "Filter.text.contains", new Object[] { paymentFilter.getText() }));
			}
		}
		// Both a comparator and a lower amount are needed, while the upper amount may be null. The
		// comparator goes into the message by ordinal position, so reordering its enum constants
		// changes which wording the pattern picks.
		if (paymentFilter.getAmountComparator() != null && paymentFilter.getAmountFrom() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			// Arguments are the comparator ordinal, the from amount and the to amount, in that
			// order.
			result.append(messages.at("sent.filter.amount", new Object[] { Integer.valueOf(paymentFilter.getAmountComparator().ordinal()), paymentFilter.getAmountFrom(), paymentFilter.getAmountTo() }));
		}
		// Execution dates apply only to open and signed lists, never to templates or periodic
		// payments. At least one of the two bounds must be set.
		if (!template && !periodic && paymentFilter.getExecutionDateCompator() != null
				&& (paymentFilter.getFromExecutionDate() != null || paymentFilter.getToExecutionDate() != null)) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			final FilterComparator.Date comparator;
			final Date fromDate;
			final Date toDate;
			// A BETWEEN range with only one bound is described as a one-sided comparison. For
			// example, BETWEEN with no from date and a to date of 31.12. becomes LESS with 31.12.
			// in the first argument and null in the second. A missing to date gives GREATER with
			// the from date.
			if (paymentFilter.getExecutionDateCompator() == FilterComparator.Date.BETWEEN && paymentFilter.getFromExecutionDate() == null) {
				comparator = FilterComparator.Date.LESS;
				fromDate = paymentFilter.getToExecutionDate();
				toDate = null;
			} else if (paymentFilter.getExecutionDateCompator() == FilterComparator.Date.BETWEEN && paymentFilter.getToExecutionDate() == null) {
				comparator = FilterComparator.Date.GREATER;
				fromDate = paymentFilter.getFromExecutionDate();
				toDate = null;
			} else {
				// Every other case passes the stored comparator and both dates unchanged, whether
				// or not they are null.
				comparator = paymentFilter.getExecutionDateCompator();
				fromDate = paymentFilter.getFromExecutionDate();
				toDate = paymentFilter.getToExecutionDate();
			}
			// As with amounts, the comparator reaches the message by ordinal, followed by the two
			// dates.
			result.append(messages.at("payment.filter.description.executiondate", new Object[] { Integer.valueOf(comparator.ordinal()), fromDate, toDate }));
		}
		
		// The send-state criterion is described only for signed payments, using the text SendUtil
		// produces for the user's locale.
		if (signed && paymentFilter.getState() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			result.append(messages.at("payment.filter.description.state", new Object[] { SendUtil.getStateFilterText(paymentFilter.getState(), messages.lang().locale()) }));
		}
		// The filter-user segment needs the current user, because the stored id is resolved only
		// among that user's tenants.
		if ((open || periodic) && user != null && paymentFilter.getFilterUserId() != null) {
			// The final true argument is passed to the lookup. If no user is found, the segment
			// still appears with an "invalid user" text that names the stored id.
			final User filterUser = User.getByIdForTenants(paymentFilter.getFilterUserId(), user.getTenants(), true);
			if (!result.isEmpty()) {
				result.append(", ");
			}
			result.append(messages.at("payment.filter.description.filterUser", new Object[] { filterUser != null ? filterUser.getName()
					: messages.at("general.invaliduser", new Object[] { paymentFilter.getFilterUserId() }) }));
		}
		return result.toString();
	}

	/**
	 * Turns a folder id from the UI into a folder. -1 means no folder selection and gives null, -2
	 * selects the shared NULL_FOLDER constant, and any other id is looked up with the user. That
	 * lookup may also return null.
	 */
	public static PaymentFolder getFolder(User user, int folderId) {
		if (folderId == -1) {
			return null;
		} else if (folderId == -2) {
			// NULL folder
			return PaymentFolder.NULL_FOLDER;
		} else {
			return PaymentFolder.findById(folderId, user);
		}
	}

	/**
	 * Creates a folder from a bound PaymentFolderForm and returns a flash map with exactly one
	 * "success" or "error" entry. The caller turns it into a response.
	 */
	static Map<String, String> createNewFolder(Request request, FormFactory formFactory, MessagesApi messagesApi) {
		final Map<String, String> flashMap = new HashMap<>();
		Messages messages = messagesApi.preferred(request);
		// Binding errors skip the folder validation entirely and lead straight to the generic
		// invalid-parameters message.
		Form<PaymentFolderForm> form = formFactory.form(PaymentFolderForm.class).bindFromRequest(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final PaymentFolder paymentFolder = new PaymentFolder();
		if (!form.hasErrors()) {
			// The new, empty PaymentFolder is handed to validateFolderChanges, which returns a
			// possibly error-carrying form. The success text below reads the name back from this
			// object, so it relies on that call having filled it in.
			form = form.get().validateFolderChanges(form, paymentFolder, user);
		}
		if (!form.hasErrors()) {
			// Success
			flashMap.put("success", messages.at("openpayments.folder.created", new Object[] { paymentFolder.getName() }));
		} else {
			flashMap.put("error", messages.at("openpayments.folder.invalidparameters", new Object[0]));
		}
		return flashMap;
	}

	/**
	 * Renames a folder to the submitted text, provided no other folder of the same tenant already
	 * has that name. Returns a flash map with a success or error entry.
	 */
	static Map<String, String> renameFolder(Request request, PaymentFolder paymentFolder, FormFactory formFactory, MessagesApi messagesApi) {
		Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		final Map<String, String> flashMap = new HashMap<>();
		// The lambda below cannot reassign the effectively-final form, so errors are collected in
		// this map first and added to the form afterwards.
		final Map<String, String> validationErrors = new HashMap<>(1);
		// value() is empty when binding failed. The lambda is then skipped and the hasErrors check
		// below reports the failure.
		form.value().ifPresent(f -> {
			if (f.text != null && !f.text.isEmpty()) {
				PaymentFolder folder = PaymentFolder.findByName(f.text, paymentFolder.getTenant());
				// A match on the folder itself is allowed, so saving under the unchanged name
				// succeeds instead of reporting a duplicate.
				if (folder == null || folder.equals(paymentFolder)) {
					paymentFolder.setName(f.text);
					// The rename is stored right away inside the lambda, before the error map is
					// checked.
					DB.save(paymentFolder);
				} else {
					validationErrors.put("text", "openpayments.folder.alreadyexists");
				}
			} else {
				validationErrors.put("text", "error.required");
			}
		});
		// Each collected key becomes a field error, so hasErrors below also covers these checks
		// and not only binding errors.
		if (!validationErrors.isEmpty()) {
			for (final String key : validationErrors.keySet()) {
				form = form.withError(key, validationErrors.get(key));
			}
		}
		if (!form.hasErrors()) {
			// Success
			flashMap.put("success", messages.at("openpayments.folder.changedname", new Object[] { paymentFolder.getName() }));
		} else {
			flashMap.put("error", messages.at("openpayments.folder.invalidparameters", new Object[0]));
		}
		return flashMap;
	}

	/**
	 * Moves payments into a folder as described by MovePaymentToFolderForm. The flash map carries
	 * the submitted paymentIds, plus whatever messages validate and store add to it.
	 */
	static Map<String, String> moveToFolder(Request request, FormFactory formFactory, MessagesApi messagesApi) {
		Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final Form<MovePaymentToFolderForm> form = formFactory.form(MovePaymentToFolderForm.class).bindFromRequest(request);
		final Map<String, String> flashMap = new HashMap<>();
		// On binding errors only one error message is returned, and the ids are not put into the
		// map.
		if (!form.hasErrors()) {
			// Validate destination folder
			flashMap.put("paymentIds", form.get().paymentIds);
			// validate and then store work on the same form value and the same flash map, in this
			// order.
			form.get().validate(flashMap, messages, user);
			form.get().store(flashMap, messages, user);
		} else {
			flashMap.put("error", messages.at("openpayments.error.failedtomovepayments", new Object[0]));
		}
		return flashMap;
	}

	/**
	 * Deletes a folder and, in a single transaction, either deletes or unassigns the payments in
	 * it, depending on a separate policy for open payments, periodic payments and templates.
	 * Signed payments are always only unassigned. Returns a flash map with success, failure or
	 * not-found.
	 */
	static Map<String, String> deleteFolder(Request request, FormFactory formFactory, MessagesApi messagesApi, final int folderId, Sorting sorting) {
		final Map<String, String> flashMap = new HashMap<>();
		Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The lookup takes the user, and a null result gives the "not found" flash without opening
		// a transaction.
		PaymentFolder paymentFolder = PaymentFolder.findById(folderId, user);
		if (paymentFolder != null) {

			final Form<DeleteFolderForm> form = formFactory.form(DeleteFolderForm.class).bindFromRequest(request);

			final DeleteFolderForm deleteFolderForm = form.get();
			// Every step up to the commit runs in this transaction. If anything throws,
			// try-with-resources closes the Ebean transaction without commit, so it rolls back and
			// the folder and its payments stay unchanged.
			try (Transaction t = DB.beginTransaction()) {
				// Unset folder of signed payments
				final Tenant tenant = paymentFolder.getTenant();
				// The tenant-specific preference for showing only payments with permission is read
				// once. It is passed, together with the negated salary-visibility flag, to each
				// deleteByFolder call.
				final boolean onlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, tenant).getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);
				// Signed payments are never deleted here; they only lose their reference to the
				// folder.
				SignedPayment.removeFolderReferences(paymentFolder);
				// Only the exact value "delete" removes the payments. Any other value, including
				// null, keeps them and just clears their folder reference. The same rule holds for
				// the next two policies.
				if ("delete".equals(deleteFolderForm.policyForOpenPayments)) {
					OpenPayment.deleteByFolder(user, paymentFolder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
				} else {
					OpenPayment.removeFolderReferences(paymentFolder);
				}
				if ("delete".equals(deleteFolderForm.policyForPeriodicPayments)) {
					PeriodicPayment.deleteByFolder(user, paymentFolder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
				} else {
					PeriodicPayment.removeFolderReferences(paymentFolder);
				}
				if ("delete".equals(deleteFolderForm.policyForPaymentTemplates)) {
					PaymentTemplate.deleteByFolder(user, paymentFolder, onlyPaymentsWithPermission, !Util.displayOpenSalaries(user));
				} else {
					PaymentTemplate.removeFolderReferences(paymentFolder);
				}
				// Remove folder from sorting properties
				final Properties props = GeneralUtils.getSortingProperties(sorting);
				try {
					// A missing folder key reads as -1. If the table is currently showing the
					// deleted folder, the key is dropped so the table does not refer to a folder
					// that no longer exists.
					final int sortingFolderId = Integer.parseInt(props.getProperty(Payments.PROPS_FOLDER, "-1"));
					if (sortingFolderId == folderId) {
						props.remove(Payments.PROPS_FOLDER);
					}
					// The properties are written back even when nothing was removed.
					GeneralUtils.storeSortingProperties(props, sorting);
				} catch (NumberFormatException e) {
					BLLoggerPlay.error("Failed to read parameters from sorting properties for payments table!", e);
				}
				// Delete folder
				DB.delete(paymentFolder);
				// The commit comes after the folder delete, so the payment updates and the folder
				// removal become visible together.
				t.commit();
				flashMap.put("success", messages.at("openpayments.folder.deleted", new Object[] { paymentFolder.getName() }));
			} catch (Throwable e) {
				BLLoggerPlay.error("Failed to delete open payments folder!", e);
				flashMap.put("error", messages.at("openpayments.folder.deleted.error", new Object[] { paymentFolder.getName() }));
			}
		} else {
			flashMap.put("error", messages.at("openpayments.folder.deleted.notfound", new Object[0]));
		}
		return flashMap;
	}

	@Inject
	public Payments(MessagesApi messagesApi, FormFactory formFactory, ClassLoaderExecutionContext executionContext) {
		this.messagesApi = messagesApi;
		this.formFactory = formFactory;
		this.executionContext = executionContext;
	}

	/**
	 * Returns the bank name for a German bank code as a UTF-8 body, or an empty 200 response when
	 * the code does not match the pattern or is unknown.
	 */
	public Result findBankFromBlz(final String blz) {
		if (RegularExpressions.GERMAN_BANK_CODE.matches(blz)) {
			// The pattern is matched against the raw input, and whitespace is removed only for the
			// cache lookup.
			final String bankName = BLZCache.getBankName(blz.replaceAll("\\s", ""));
			if (bankName != null) {
				return ok(bankName.getBytes(StandardCharsets.UTF_8));
			}
		}
		return ok();
	}

	/**
	 * Same contract as findBankFromBlz, but for BICs resolved through the SCL directory. An entry
	 * without a name also gives an empty body.
	 */
	public Result findBankFromBic(final String bic) {
		if (RegularExpressions.BIC.matches(bic)) {
			final SclDirectory scl = SclDirectory.getForBIC(bic.replaceAll("\\s", ""));
			if (scl != null && scl.getName() != null) {
				return ok(scl.getName().getBytes(StandardCharsets.UTF_8));
			}
		}
		return ok();
	}

	/**
	 * Returns the German account number of the given account as plain text, or an empty body if
	 * the account is not found or has an empty number.
	 */
	public Result findDtazvCustomerNumberForOriginatorAccount(final int originatorAccountId) {
		final Account account = DB.find(Account.class, originatorAccountId);
		if (account != null && !account.getGermanAccountNumber().isEmpty()) {
			return ok(account.getGermanAccountNumber().getBytes(StandardCharsets.UTF_8));
		}
		return ok();
	}

	/**
	 * Returns up to ten "BIC - name" lines for directory entries matching the search string,
	 * optionally limited to one BicLoader service.
	 */
	public Result findBics(final String searchString, final String serviceString) {
		BicLoader.Service service = null;
		// The service is matched by its exact enum name. If nothing matches, null is passed on to
		// the search.
		for (final BicLoader.Service bicService : BicLoader.Service.values()) {
			if (bicService.name().equals(serviceString)) {
				service = bicService;
				break;
			}
		}
		final StringBuilder builder = new StringBuilder();
		int count = 0;
		for (final SclDirectory sclDirectory : BicLoader.getInstance().findSclDirectoriesContaining(searchString, service)) {
			if (!builder.isEmpty()) {
				builder.append('\n');
			}
			builder.append(sclDirectory.getBic()).append(" - ").append(sclDirectory.getName());
			// The check happens after appending, so the loop stops once count reaches 9, which is
			// after the tenth line. For example, with 25 matches, exactly 10 lines are returned.
			if (count++ >= 9) {
				break;
			}
		}
		final byte[] resultData = builder.toString().getBytes(StandardCharsets.UTF_8);
		return ok(resultData);
	}

	/**
	 * Lists up to ten payment originators whose name contains the search string, one per line.
	 * Fields are tab-separated, and the column layout depends on the originator's payment type.
	 */
	public Result findOriginators(Request request, final String searchString, final int tenantId, final String types) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final List<PaymentType> paymentTypes = new ArrayList<>();
		// types is a space-separated list of PaymentType names. Each token must be an exact
		// constant name, because valueOf throws for anything else.
		if (types != null) {
			for (final String type : types.split(" ")) {
				paymentTypes.add(PaymentType.valueOf(type));
			}
		}
		Tenant tenant;
		// A negative tenant id, or an id the lookup does not resolve, falls back to the
		// originators available to the user as a whole.
		if (tenantId >= 0) {
			tenant = Tenant.findById(tenantId, user, false);
		} else {
			tenant = null;
		}
		final Query<PaymentOriginator> query;
		if (tenant == null) {
			query = PaymentOriginator.findQueryforUser(user);
		} else {
			// An explicit tenant restricts the query to originators stored for that tenant.
			query = DB.find(PaymentOriginator.class).where().eq("tenant", tenant).orderBy("name asc, paymentType asc").query();
		}
		// Without type tokens, all payment types are included.
		if (!paymentTypes.isEmpty()) {
			query.where().in("paymentType", paymentTypes);
		}
		// The search is a substring LIKE on the name. A null or empty search string matches every
		// originator.
		if (searchString != null && !searchString.isEmpty()) {
			query.where().like("name", "%" + searchString + "%");
		}
		query.orderBy("name");
		// The database returns at most ten rows, so no counter is needed in the loop below.
		query.setMaxRows(10);
		final StringBuilder result = new StringBuilder();
		for (final PaymentOriginator originator : query.findList()) {
			if (!result.isEmpty()) {
				result.append('\n');
			}
			// The SEPA fields are first collected into empty-string defaults and appended
			// afterwards. If loading fails with an IOException, the line still has all fourteen
			// columns, and only the values already read are filled.
			if (originator.getPaymentType() == PaymentType.SEPA) {
				final String pmtType = originator.getPaymentType().name();
				String name = "";
				String creditorId = "";
				String taxNumber = "";
				String dept = "";
				String subDept = "";
				String street = "";
				String buildingNumber = "";
				String buildingName = "";
				String floor = "";
				String town = "";
				String postCode = "";
				String subCountry = "";
				String country = "";
				// The originator data object is filled from the stored originator, and its getters
				// below return the parsed fields.
				final SepaOriginatorData originatorData = new SepaOriginatorData();
				try {
					originatorData.setPaymentOriginator(originator);
					name = originatorData.getName();
					if (originatorData.getCreditorId() != null) {
						creditorId = originatorData.getCreditorId();
					}
					if (originatorData.getTaxNumber() != null) {
						taxNumber = originatorData.getTaxNumber();
					}
					// Each address part stays an empty string when the address or the individual
					// part is null.
					final AddressData oAddress = originatorData.getAddress();
					if (oAddress != null) {
						if (oAddress.getDepartment() != null) {
							dept = oAddress.getDepartment();
						}
						if (oAddress.getSubDepartment() != null) {
							subDept = oAddress.getSubDepartment();
						}
						if (oAddress.getStreetName() != null) {
							street = oAddress.getStreetName();
						}
						if (oAddress.getBuildingNumber() != null) {
							buildingNumber = oAddress.getBuildingNumber();
						}
						if (oAddress.getBuildingName() != null) {
							buildingName = oAddress.getBuildingName();
						}
						if (oAddress.getFloor() != null) {
							floor = oAddress.getFloor();
						}
						if (oAddress.getTownName() != null) {
							town = oAddress.getTownName();
						}
						if (oAddress.getPostCode() != null) {
							postCode = oAddress.getPostCode();
						}
						if (oAddress.getCountrySubDivision() != null) {
							subCountry = oAddress.getCountrySubDivision();
						}
						if (oAddress.getCountry() != null) {
							country = oAddress.getCountry();
						}
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load payment originator!", e);
				}
				// Column order: type, name, creditor id, tax number, department, sub-department,
				// street, building number, building name, floor, town, post code, country
				// subdivision, country. Each is followed by a tab, including the last, and the
				// client reads the values by position.
				result.append(pmtType).append('\t');
				result.append(name).append('\t');
				result.append(creditorId).append('\t');
				result.append(taxNumber).append('\t');
				result.append(dept).append('\t');
				result.append(subDept).append('\t');
				result.append(street).append('\t');
				result.append(buildingNumber).append('\t');
				result.append(buildingName).append('\t');
				result.append(floor).append('\t');
				result.append(town).append('\t');
				result.append(postCode).append('\t');
				result.append(subCountry).append('\t');
				result.append(country).append('\t');
			} else if (originator.getPaymentType() == PaymentType.DTAZV) {
				// Unlike SEPA, the DTAZV fields are appended inside the try, so a load failure can
				// leave a shorter line.
				final DtazvOriginatorData originatorData = new DtazvOriginatorData();
				try {
					originatorData.setPaymentOriginator(originator);
					// Column order: type, name, name2, street, town, contact. Null optional fields
					// become empty columns, and there is no trailing tab.
					result.append(originator.getPaymentType().name()).append('\t');
					result.append(originatorData.getName()).append('\t');
					if (originatorData.getName2() != null) {
						result.append(originatorData.getName2());
					}
					result.append('\t');
					if (originatorData.getStreet() != null) {
						result.append(originatorData.getStreet());
					}
					result.append('\t');
					if (originatorData.getTown() != null) {
						result.append(originatorData.getTown());
					}
					result.append('\t');
					if (originatorData.getContact() != null) {
						result.append(originatorData.getContact());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load payment originator!", e);
				}
			} else if (originator.getPaymentType() == PaymentType.MT101) {
				// As with DTAZV, the values are appended directly and a load failure can cut the
				// line short.
				final MT101OriginatorData originatorData = new MT101OriginatorData();
				try {
					originatorData.setPaymentOriginator(originator);
					// Column order: type, name, name2, street, town, sender BIC, receiver BIC.
					result.append(originator.getPaymentType().name()).append('\t');
					result.append(originatorData.getName()).append('\t');
					if (originatorData.getName2() != null) {
						result.append(originatorData.getName2());
					}
					result.append('\t');
					if (originatorData.getStreet() != null) {
						result.append(originatorData.getStreet());
					}
					result.append('\t');
					if (originatorData.getTown() != null) {
						result.append(originatorData.getTown());
					}
					result.append('\t');
					if (originatorData.getSenderBic() != null) {
						result.append(originatorData.getSenderBic());
					}
					result.append('\t');
					if (originatorData.getReceiverBic() != null) {
						result.append(originatorData.getReceiverBic());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load payment originator!", e);
				}
			}
		}
		return ok(result.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Lists up to ten stored recipients matching the search string by name or account number. It
	 * then adds known Austrian tax office recipients when that type is requested. Each line starts
	 * with six common tab-separated columns (id, type, display name, name, account number, bank
	 * code), followed by columns specific to the recipient's payment type.
	 */
	public Result findRecipients(Request request, final String searchString, final int tenantId, final String types) {
		Messages messages = messagesApi.preferred(request);
		final List<PaymentType> paymentTypes = new ArrayList<>();
		if (types != null) {
			for (final String type : types.split(" ")) {
				paymentTypes.add(PaymentType.valueOf(type));
			}
		}
		// Unlike findOriginators, an empty type list gives an empty body instead of all types.
		if (paymentTypes.isEmpty()) {
			return ok();
		}
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		Tenant tenant;
		if (tenantId >= 0) {
			tenant = Tenant.findById(tenantId, user, false);
		} else {
			tenant = null;
		}
		// A resolved tenant narrows the search to that one tenant. Otherwise every tenant of the
		// user is searched.
		final List<Tenant> tenants;
		if (tenant != null) {
			tenants = Collections.singletonList(tenant);
		} else {
			tenants = user.getTenants();
		}
		List<PaymentRecipient> recipients = PaymentRecipient.findRecipientsByNameOrAccountNumberLike(paymentTypes, searchString, tenants);
		// A null result is treated as no matches.
		if (recipients == null) {
			recipients = new ArrayList<>();
		} else if (recipients.size() > 10) {
			// Limit to the first 10 elements
			recipients = recipients.subList(0, 10);
		}
		final StringBuilder result = new StringBuilder();
		int count = 0;
		// At most ten recipients reach this loop, so count ends as the number of lines written,
		// from 0 to 10. The tax office block below uses that value.
		for (final PaymentRecipient recipient : recipients) {
			if (count++ >= 10) {
				break;
			}
			if (!result.isEmpty()) {
				result.append('\n');
			}
			// The common columns come first. After bank code there is always a tab, so the
			// type-specific columns start at the seventh position.
			result.append(recipient.getId()).append('\t');
			result.append(recipient.getPaymentType().name()).append('\t');
			result.append(recipient.getDisplayName()).append('\t');
			result.append(recipient.getName()).append('\t');
			if (recipient.getAccountNumber() != null) {
				result.append(recipient.getAccountNumber());
			}
			result.append('\t');
			if (recipient.getBankCode() != null) {
				result.append(recipient.getBankCode());
			}
			result.append('\t');
			// Custom fields by payment types:
			switch (recipient.getPaymentType()) {
			// SEPA columns: mandate sign date (date-picker format of the user's locale), sequence
			// type, mandate id, purpose, country, the nine address parts from department to
			// country subdivision, and LEI number.
			case SEPA:
				final SepaRecipientData recipientData = new SepaRecipientData();
				try {
					recipientData.setPaymentRecipient(recipient);
					if (recipientData.getMandateSignDate() != null) {
						// The date uses the same date-picker format as the input forms, so the
						// client can copy it straight into a date field.
						result.append(Utils.getJavaDatePickerFormat(messages.lang().locale()).format(recipientData.getMandateSignDate()));
					}
					result.append('\t');
					if (recipientData.getSequenceType() != null) {
						result.append(recipientData.getSequenceType());
					}
					result.append('\t');
					if (recipient.getSepaMandateId() != null) {
						result.append(recipient.getSepaMandateId());
					}
					result.append('\t');
					if (recipient.getPurpose() != null) {
						result.append(recipient.getPurpose());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getCountry() != null) {
						result.append(recipientData.getAddress().getCountry());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getDepartment() != null) {
						result.append(recipientData.getAddress().getDepartment());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getSubDepartment() != null) {
						result.append(recipientData.getAddress().getSubDepartment());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getStreetName() != null) {
						result.append(recipientData.getAddress().getStreetName());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getBuildingNumber() != null) {
						result.append(recipientData.getAddress().getBuildingNumber());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getBuildingName() != null) {
						result.append(recipientData.getAddress().getBuildingName());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getFloor() != null) {
						result.append(recipientData.getAddress().getFloor());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getTownName() != null) {
						result.append(recipientData.getAddress().getTownName());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getPostCode() != null) {
						result.append(recipientData.getAddress().getPostCode());
					}
					result.append('\t');
					if (recipientData.getAddress() != null && recipientData.getAddress().getCountrySubDivision() != null) {
						result.append(recipientData.getAddress().getCountrySubDivision());
					}
					result.append('\t');
					if (recipientData.getLeiNumber() != null && !recipientData.getLeiNumber().isEmpty()) {
						result.append(recipientData.getLeiNumber());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load SEPA payment recipient!", e);
				}
				break;
			// Mandate columns: creditor, creditor id, mandate id, sign date, purpose, mandate
			// type, sequence type, country, the nine address parts, and LEI number. Enum values
			// are written by name.
			case MANDATE:
				final SepaMandateData sepaMandateData = new SepaMandateData();
				try {
					sepaMandateData.setPaymentRecipient(recipient);
					if (sepaMandateData.getCreditor() != null) {
						result.append(sepaMandateData.getCreditor());
					}
					result.append('\t');
					if (sepaMandateData.getCreditorId() != null) {
						result.append(sepaMandateData.getCreditorId());
					}
					result.append('\t');
					if (recipient.getSepaMandateId() != null) {
						result.append(recipient.getSepaMandateId());
					}
					result.append('\t');
					if (sepaMandateData.getMandateSignDate() != null) {
						result.append(Utils.getJavaDatePickerFormat(messages.lang().locale()).format(sepaMandateData.getMandateSignDate()));
					}
					result.append('\t');
					if (recipient.getPurpose() != null) {
						result.append(recipient.getPurpose());
					}
					result.append('\t');
					if (sepaMandateData.getMandateType() != null) {
						result.append(sepaMandateData.getMandateType().name());
					}
					result.append('\t');
					if (sepaMandateData.getSequenceType() != null) {
						result.append(sepaMandateData.getSequenceType().name());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getCountry() != null) {
						result.append(sepaMandateData.getAddress().getCountry());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getDepartment() != null) {
						result.append(sepaMandateData.getAddress().getDepartment());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getSubDepartment() != null) {
						result.append(sepaMandateData.getAddress().getSubDepartment());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getStreetName() != null) {
						result.append(sepaMandateData.getAddress().getStreetName());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getBuildingNumber() != null) {
						result.append(sepaMandateData.getAddress().getBuildingNumber());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getBuildingName() != null) {
						result.append(sepaMandateData.getAddress().getBuildingName());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getFloor() != null) {
						result.append(sepaMandateData.getAddress().getFloor());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getTownName() != null) {
						result.append(sepaMandateData.getAddress().getTownName());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getPostCode() != null) {
						result.append(sepaMandateData.getAddress().getPostCode());
					}
					result.append('\t');
					if (sepaMandateData.getAddress() != null && sepaMandateData.getAddress().getCountrySubDivision() != null) {
						result.append(sepaMandateData.getAddress().getCountrySubDivision());
					}
					result.append('\t');
					if (sepaMandateData.getLeiNumber() != null && !sepaMandateData.getLeiNumber().isEmpty()) {
						result.append(sepaMandateData.getLeiNumber());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load SEPA mandate!", e);
				}
				break;
			// DTAZV columns: name2, street, town, country, bank name, bank name2, bank street,
			// bank town, bank country, four purpose lines, and fee type.
			case DTAZV:
				final DtazvRecipientData dtazvRecipientData = new DtazvRecipientData();
				try {
					dtazvRecipientData.setPaymentRecipient(recipient);
					if (dtazvRecipientData.getName2() != null) {
						result.append(dtazvRecipientData.getName2());
					}
					result.append('\t');
					if (dtazvRecipientData.getStreet() != null) {
						result.append(dtazvRecipientData.getStreet());
					}
					result.append('\t');
					if (dtazvRecipientData.getTown() != null) {
						result.append(dtazvRecipientData.getTown());
					}
					result.append('\t');
					if (dtazvRecipientData.getCountry() != null) {
						result.append(dtazvRecipientData.getCountry());
					}
					result.append('\t');
					if (dtazvRecipientData.getBankName() != null) {
						result.append(dtazvRecipientData.getBankName());
					}
					result.append('\t');
					if (dtazvRecipientData.getBankName2() != null) {
						result.append(dtazvRecipientData.getBankName2());
					}
					result.append('\t');
					if (dtazvRecipientData.getBankStreet() != null) {
						result.append(dtazvRecipientData.getBankStreet());
					}
					result.append('\t');
					if (dtazvRecipientData.getBankTown() != null) {
						result.append(dtazvRecipientData.getBankTown());
					}
					result.append('\t');
					if (dtazvRecipientData.getBankCountry() != null) {
						result.append(dtazvRecipientData.getBankCountry());
					}
					result.append('\t');
					if (dtazvRecipientData.getPurpose1() != null) {
						result.append(dtazvRecipientData.getPurpose1());
					}
					result.append('\t');
					if (dtazvRecipientData.getPurpose2() != null) {
						result.append(dtazvRecipientData.getPurpose2());
					}
					result.append('\t');
					if (dtazvRecipientData.getPurpose3() != null) {
						result.append(dtazvRecipientData.getPurpose3());
					}
					result.append('\t');
					if (dtazvRecipientData.getPurpose4() != null) {
						result.append(dtazvRecipientData.getPurpose4());
					}
					result.append('\t');
					if (dtazvRecipientData.getFeeType() != null) {
						result.append(dtazvRecipientData.getFeeType());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load DTAZV recipient!", e);
				}
				break;
			// MT101 columns: name2, street, town, four purpose lines, fee type, and intermediary
			// bank code.
			case MT101:
				final MT101RecipientData mt101RecipientData = new MT101RecipientData();
				try {
					mt101RecipientData.setPaymentRecipient(recipient);
					if (mt101RecipientData.getName2() != null) {
						result.append(mt101RecipientData.getName2());
					}
					result.append('\t');
					if (mt101RecipientData.getStreet() != null) {
						result.append(mt101RecipientData.getStreet());
					}
					result.append('\t');
					if (mt101RecipientData.getTown() != null) {
						result.append(mt101RecipientData.getTown());
					}
					result.append('\t');
					if (mt101RecipientData.getPurpose1() != null) {
						result.append(mt101RecipientData.getPurpose1());
					}
					result.append('\t');
					if (mt101RecipientData.getPurpose2() != null) {
						result.append(mt101RecipientData.getPurpose2());
					}
					result.append('\t');
					if (mt101RecipientData.getPurpose3() != null) {
						result.append(mt101RecipientData.getPurpose3());
					}
					result.append('\t');
					if (mt101RecipientData.getPurpose4() != null) {
						result.append(mt101RecipientData.getPurpose4());
					}
					result.append('\t');
					if (mt101RecipientData.getFeeType() != null) {
						result.append(mt101RecipientData.getFeeType());
					}
					result.append('\t');
					if (mt101RecipientData.getIntermediaryBankCode() != null) {
						result.append(mt101RecipientData.getIntermediaryBankCode());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load MT101 recipient!", e);
				}
				break;
			// Postbar columns: address1, address2, postal code, not-forward flag, in-person flag,
			// pay-off mode name, SMS number, post office postal code, purpose, and reference.
			case AUSTRIAN_POSTBAR:
				final PostbarRecipientData postbarRecipientData = new PostbarRecipientData();
				try {
					postbarRecipientData.setPaymentRecipient(recipient);
					if (postbarRecipientData.getAddress1() != null) {
						result.append(postbarRecipientData.getAddress1());
					}
					result.append('\t');
					if (postbarRecipientData.getAddress2() != null) {
						result.append(postbarRecipientData.getAddress2());
					}
					result.append('\t');
					if (postbarRecipientData.getPlz() != null) {
						result.append(postbarRecipientData.getPlz());
					}
					result.append('\t');
					// This column holds the inverse of isForward, printed as "true" or "false".
					result.append(!postbarRecipientData.isForward());
					result.append('\t');
					result.append(postbarRecipientData.isInPerson());
					result.append('\t');
					if (postbarRecipientData.getPayOffMode() != null) {
						result.append(postbarRecipientData.getPayOffMode().name());
					}
					result.append('\t');
					if (postbarRecipientData.getSmsNumber() != null) {
						result.append(postbarRecipientData.getSmsNumber());
					}
					result.append('\t');
					if (postbarRecipientData.getPostPlz() != null) {
						result.append(postbarRecipientData.getPostPlz());
					}
					result.append('\t');
					if (recipient.getPurpose() != null) {
						result.append(recipient.getPurpose());
					}
					result.append('\t');
					if (recipient.getReference() != null) {
						result.append(recipient.getReference());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load Postbar recipient!", e);
				}
				break;
			// All foreign SEPA values are read into locals first and appended only after every
			// getter has succeeded. A load failure therefore adds no type-specific columns at all,
			// rather than a partial set.
			case SEPA_FOREIGN:
				final SepaForeignRecipientData sepaforeignRecipientData = new SepaForeignRecipientData();
				try {
					String country = "";
					String recipientIban = "";
					String clearingSystem = "";
					String recipientBic = "";
					String bankName = "";
					String bankCountry = "";
					String purpose = "";

					String dept = "";
					String subDept = "";
					String street = "";
					String buildingNumber = "";
					String buildingName = "";
					String floor = "";
					String town = "";
					String postCode = "";
					String subCountry = "";

					String bankDept = "";
					String bankSubDebt = "";
					String bankStreet = "";
					String bankBuildingNumber = "";
					String bankBuildingName = "";
					String bankFloor = "";
					String bankTown = "";
					String bankPostCode = "";
					String bankSubCountry = "";

					// The recipient's own IBAN and BIC are taken from the data object's account
					// number and bank code.
					sepaforeignRecipientData.setPaymentRecipient(recipient);
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getCountry() != null) {
						country = sepaforeignRecipientData.getAddress().getCountry();
					}
					if (sepaforeignRecipientData.getAccountNumber() != null) {
						recipientIban = sepaforeignRecipientData.getAccountNumber();
					}
					if (sepaforeignRecipientData.getClearingSystemId() != null) {
						clearingSystem = sepaforeignRecipientData.getClearingSystemId();
					}
					if (sepaforeignRecipientData.getBankCode() != null) {
						recipientBic = sepaforeignRecipientData.getBankCode();
					}
					if (sepaforeignRecipientData.getBankName() != null) {
						bankName = sepaforeignRecipientData.getBankName();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getCountry() != null) {
						bankCountry = sepaforeignRecipientData.getBankAddress().getCountry();
					}
					if (recipient.getPurpose() != null) {
						purpose = recipient.getPurpose();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getDepartment() != null) {
						dept = sepaforeignRecipientData.getAddress().getDepartment();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getSubDepartment() != null) {
						subDept = sepaforeignRecipientData.getAddress().getSubDepartment();
					}

					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getStreetName() != null) {
						street = sepaforeignRecipientData.getAddress().getStreetName();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getBuildingNumber() != null) {
						buildingNumber = sepaforeignRecipientData.getAddress().getBuildingNumber();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getBuildingName() != null) {
						buildingName = sepaforeignRecipientData.getAddress().getBuildingName();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getFloor() != null) {
						floor = sepaforeignRecipientData.getAddress().getFloor();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getTownName() != null) {
						town = sepaforeignRecipientData.getAddress().getTownName();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getPostCode() != null) {
						postCode = sepaforeignRecipientData.getAddress().getPostCode();
					}
					if (sepaforeignRecipientData.getAddress() != null && sepaforeignRecipientData.getAddress().getCountrySubDivision() != null) {
						subCountry = sepaforeignRecipientData.getAddress().getCountrySubDivision();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getDepartment() != null) {
						bankDept = sepaforeignRecipientData.getBankAddress().getDepartment();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getSubDepartment() != null) {
						bankSubDebt = sepaforeignRecipientData.getBankAddress().getSubDepartment();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getStreetName() != null) {
						bankStreet = sepaforeignRecipientData.getBankAddress().getStreetName();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getBuildingNumber() != null) {
						bankBuildingNumber = sepaforeignRecipientData.getBankAddress().getBuildingNumber();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getBuildingName() != null) {
						bankBuildingName = sepaforeignRecipientData.getBankAddress().getBuildingName();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getFloor() != null) {
						bankFloor = sepaforeignRecipientData.getBankAddress().getFloor();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getTownName() != null) {
						bankTown = sepaforeignRecipientData.getBankAddress().getTownName();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getPostCode() != null) {
						bankPostCode = sepaforeignRecipientData.getBankAddress().getPostCode();
					}
					if (sepaforeignRecipientData.getBankAddress() != null && sepaforeignRecipientData.getBankAddress().getCountrySubDivision() != null) {
						bankSubCountry = sepaforeignRecipientData.getBankAddress().getCountrySubDivision();
					}

					// Column order: country, IBAN, clearing system id, BIC, bank name, bank
					// country, purpose, nine recipient address parts, nine bank address parts, and
					// fee type. Only the fee type has no trailing tab.
					result.append(country).append('\t');
					result.append(recipientIban).append('\t');
					result.append(clearingSystem).append('\t');
					result.append(recipientBic).append('\t');
					result.append(bankName).append('\t');
					result.append(bankCountry).append('\t');
					result.append(purpose).append('\t');
					result.append(dept).append('\t');
					result.append(subDept).append('\t');
					result.append(street).append('\t');
					result.append(buildingNumber).append('\t');
					result.append(buildingName).append('\t');
					result.append(floor).append('\t');
					result.append(town).append('\t');
					result.append(postCode).append('\t');
					result.append(subCountry).append('\t');
					result.append(bankDept).append('\t');
					result.append(bankSubDebt).append('\t');
					result.append(bankStreet).append('\t');
					result.append(bankBuildingNumber).append('\t');
					result.append(bankBuildingName).append('\t');
					result.append(bankFloor).append('\t');
					result.append(bankTown).append('\t');
					result.append(bankPostCode).append('\t');
					result.append(bankSubCountry).append('\t');
					if (sepaforeignRecipientData.getFeeType() != null) {
						result.append(sepaforeignRecipientData.getFeeType());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load Foreign SEPA recipient!", e);
				}
				break;
			// Cheque columns: nine address parts from department to country subdivision, then
			// country and purpose.
			case CHEQUE:
				final ChequeRecipientData chequeRecipientData = new ChequeRecipientData();
				try {
					chequeRecipientData.setPaymentRecipient(recipient);
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getDepartment() != null) {
						result.append(chequeRecipientData.getAddress().getDepartment());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getSubDepartment() != null) {
						result.append(chequeRecipientData.getAddress().getSubDepartment());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getStreetName() != null) {
						result.append(chequeRecipientData.getAddress().getStreetName());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getBuildingNumber() != null) {
						result.append(chequeRecipientData.getAddress().getBuildingNumber());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getBuildingName() != null) {
						result.append(chequeRecipientData.getAddress().getBuildingName());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getFloor() != null) {
						result.append(chequeRecipientData.getAddress().getFloor());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getTownName() != null) {
						result.append(chequeRecipientData.getAddress().getTownName());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getPostCode() != null) {
						result.append(chequeRecipientData.getAddress().getPostCode());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getCountrySubDivision() != null) {
						result.append(chequeRecipientData.getAddress().getCountrySubDivision());
					}
					result.append('\t');
					if (chequeRecipientData.getAddress() != null && chequeRecipientData.getAddress().getCountry() != null) {
						result.append(chequeRecipientData.getAddress().getCountry());
					}
					result.append('\t');
					if (recipient.getPurpose() != null) {
						result.append(recipient.getPurpose());
					}
				} catch (IOException e) {
					BLLoggerPlay.error("Failed to load SEPA mandate!", e);
				}
				break;
			// Other payment types get only the six common columns.
			default:
				// Do nothing
				break;
			}
		}
		// Known tax office recipients are matched by name or IBAN and added as extra lines with an
		// empty id column. They are not counted in the ten-recipient limit above.
		if (!paymentTypes.isEmpty() && paymentTypes.contains(PaymentType.AUSTRIAN_TAX_OFFICE)) {
			// Add fixed values for tax office
			int count2 = 0;
			// diff is the number of free slots below ten, and the start value makes the loop add
			// exactly diff lines when diff is positive, or five when it is zero. For example, 3
			// recipients give diff 7, count2 starts at -2, and up to 7 tax office lines are added,
			// for 10 in total. With 10 recipients, count2 starts at 0 and up to 5 more are added.
			final int diff = 10 - count;
			if (diff > 0) {
				count2 -= (diff - 5);
			}
			final List<KnownTaxOfficeRecipient> list = new ArrayList<>();
			// Case-sensitive substring match on the name or the IBAN, keeping the order of the
			// known-recipient list.
			KnownTaxOfficeRecipient.getKnownRecipients().stream().filter(r -> r.getName().contains(searchString) || r.getIban().contains(searchString)).forEach(list::add);
			for (final KnownTaxOfficeRecipient recipient : list) {
				if (count2++ >= 5) {
					break;
				}
				if (!result.isEmpty()) {
					result.append('\n');
				}
				// The leading tab leaves the id column empty. The name fills both the display-name
				// and name columns, and the IBAN goes in the account number column. The two tabs
				// at the end close the account and empty bank code columns, matching the common
				// six-column layout.
				result.append('\t');
				result.append(PaymentType.AUSTRIAN_TAX_OFFICE.name()).append('\t');
				result.append(recipient.getName()).append('\t');
				result.append(recipient.getName()).append('\t');
				if (recipient.getIban() != null) {
					result.append(recipient.getIban());
				}
				result.append('\t');
				result.append('\t');
			}
		}
		final byte[] resultData = result.toString().getBytes(StandardCharsets.UTF_8);
		return ok(resultData);
	}

	/**
	 * Returns up to ten "bank code - name" lines for German bank codes starting with the search
	 * string. A null or empty search string lists the first ten known codes.
	 */
	public Result findGermanBankcodes(final String searchString) {
		final StringBuilder resultBuilder = new StringBuilder();
		// The bank code cache is built from the workspace directory on first use if no other code
		// has set it up yet.
		if (BLZCache.CACHE == null) {
			BLZCache.initialize(Util.WORKSPACEDIR, BLLoggerPlay.getLogger());
		}
		int count = 0;
		for (final BankInfo info : BLZCache.CACHE.getAllBankInfos()) {
			// Entries without a bank code are skipped, so they neither appear nor count toward the
			// limit.
			if (info.getBankCode() == null) {
				continue;
			}
			if (searchString == null || searchString.isEmpty() || info.getBankCode().startsWith(searchString)) {
				if (!resultBuilder.isEmpty()) {
					resultBuilder.append('\n');
				}
				resultBuilder.append(info.getBankCode()).append(" - ").append(info.getName());
				// As in findBics, the limit is checked after appending, so at most ten lines are
				// written.
				if (count++ >= 9) {
					break;
				}
			}
		}
		return ok(resultBuilder.toString());
	}

	/**
	 * Entry point for a multi-selection. The payment ids are read from the submitted text field.
	 */
	public Result saveAsOpenPayments(Request request, final String paymentContextTypeString) {
		return saveAsOpenPaymentsOrPayment(request, null, paymentContextTypeString);
	}

	/**
	 * Entry point for a single payment, whose id comes from the route.
	 */
	public Result saveAsOpenPayment(Request request, Integer id, final String paymentContextTypeString) {
		return saveAsOpenPaymentsOrPayment(request, id, paymentContextTypeString);
	}

	/**
	 * Copies signed payments into new open payments. Other contexts, including unknown names
	 * (which readPaymentContext maps to OPEN_PAYMENT), lead to notFound. It drops payments the
	 * user cannot access or whose bank user is deactivated, places the copies in an optional
	 * folder, and redirects with warnings and a count of created payments.
	 */
	private Result saveAsOpenPaymentsOrPayment(Request request, Integer id, final String paymentContextTypeString) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		final Map<String, String> flashMap = new HashMap<>();
		final String paymentIdsString;
		// A route id takes precedence over the form, so a single-payment call never reads the text
		// field.
		if (id != null) {
			paymentIdsString = id.toString();
		} else {
			paymentIdsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		}
		final PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);
		if (paymentContextType == PaymentContextType.SIGNED_PAYMENT) {
			// The selection is stored before any check, so the signed payments list keeps it
			// highlighted whatever the outcome.
			final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
			sorting.setProperty(Payments.PROPS_SELECTION, paymentIdsString);
			final play.mvc.Call nextOperation;
			// One payment returns to its detail page, and a selection returns to the list.
			if (id != null) {
				nextOperation = routes.SignedPayments.payment(id, null);
			} else {
				nextOperation = routes.SignedPayments.index(true);
			}
			// The selection string is parsed into ids. An empty result stops early with an error.
			final List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);
			if (paymentIds.isEmpty()) {
				// Redirect
				return redirect(nextOperation).flashing("error", messages.at("payment.error.nopaymentsselected", new Object[0]));
			}
			final List<SaveAsOpenPaymentParameters> toSave = new ArrayList<>();
			// The permission-checked query returns only the signed payments this user may see.
			final List<SignedPayment> selectedSignedPayments = SignedPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList();
			// Ids that the permission query did not return are counted and reported as a warning.
			// For example, 5 selected and 3 found gives a warning for 2.
			final int numberOfPaymentsWithoutBankUser = paymentIds.size() - selectedSignedPayments.size();
			if (numberOfPaymentsWithoutBankUser > 0) {
				Utils.addToFlash(flashMap, "warning", messages.at("payment.error.noBankUser", numberOfPaymentsWithoutBankUser));
			}
			int numberOfDeactivatedPayments = 0;
			for (final SignedPayment signedPayment : selectedSignedPayments) {
				final BankUser bankUser = BankUser.findBankUser(signedPayment.getAccount().getBank(), user);
				// A missing bank user record does not block the copy. Only an existing bank user
				// that is deactivated does.
				if (bankUser == null || !bankUser.isDeactivated()) {
					toSave.add(new SaveAsOpenPaymentParameters(signedPayment));
				} else {
					numberOfDeactivatedPayments++;
				}
			}
			if (numberOfDeactivatedPayments > 0) {
				Utils.addToFlash(flashMap, "warning", messages.at("payment.error.deactivated", numberOfDeactivatedPayments));
			}
			// If every permitted payment was blocked, nothing is created and the redirect carries
			// the failure message with the selection size.
			if (toSave.isEmpty()) {
				Utils.addToFlash(flashMap, "error", messages.at("openpayments.error.failedtocreate", paymentIds.size()));
				return redirect(nextOperation).flashing(flashMap);
			}
			// Parameters for folder
			Form<SimpleSelectionForm> form = formFactory.form(SimpleSelectionForm.class).bindFromRequest(request);
			// A folder is used only when a non-negative id was submitted. A null or negative id
			// leaves the copies without a folder.
			PaymentFolder folder = null;
			if (!form.hasErrors() && form.get().id != null && form.get().id >= 0) {
				folder = PaymentFolder.findById(form.get().id, user);
				// An id that does not resolve for this user adds a form error, and the whole
				// operation is cancelled.
				if (folder == null) {
					form = form.withError("id", messages.at("payment.error.unknownfolder", new Object[0]));
				}
			}
			if (form.hasErrors()) {
				return redirect(nextOperation).flashing("error", messages.at("payment.open.invalidparameters", paymentIds.size()));
			}

			// Read once for the loop. Without this permission, salary payments are skipped without
			// a message and are not counted.
			final boolean importSalaries = Util.importSalaries(user);
			int counter = 0;
			// Save as open payments
			for (final SaveAsOpenPaymentParameters params : toSave) {
				try {
					// The handler is built before the salary check, so a payment whose data fails
					// to parse is reported even if it would have been skipped as salary.
					final PaymentHandler<?> handler = PaymentHandler.getHandler(params.getPmtType(), params.getPaymentData());
					if (!importSalaries && params.isSalaryAmount()) {
						continue;
					}
					// The new open payment uses the bank settings and payment type recorded with
					// the signed payment's send, and the folder chosen above.
					final OpenPayment openPayment = handler.createOpenPayment(params.getBankSettings(), params.getPmtType(), folder, true);
					// Each payment is saved and logged on its own, so a PaymentException on one
					// payment does not undo the ones already created.
					openPayment.save(user, false);
					Logger.logOpenPaymentCreated(user, openPayment);
					counter++;
				} catch (PaymentException e) {
					BLLoggerPlay.error("Failed to modify payments!", e);
					Utils.addToFlash(flashMap, "HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
				}
			}
			// The same "created" message is used in both cases, flashed as a warning when the
			// count is zero and as a success otherwise.
			if (counter == 0) {
				Utils.addToFlash(flashMap, "warning", messages.at("payment.open.created", counter));
			} else {
				Utils.addToFlash(flashMap, "success", messages.at("payment.open.created", counter));
			}
			return redirect(nextOperation).flashing(flashMap);
		} else {
			// Any context other than SIGNED_PAYMENT ends here.
			BLLoggerPlay.error("Invalid payment type for saving as payment template: " + paymentContextTypeString);
			return notFound();
		}
	}

	/**
	 * Creates a periodic payment from one open or signed payment and the schedule dates from
	 * PeriodicParametersForm. First and next execution and the interval are required, while
	 * previous and last execution are optional. It redirects back to the list the payment came
	 * from.
	 */
	public Result saveAsPeriodicPayment(Request request, Integer paymentId, final String paymentContextTypeString) {
		Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);
		final play.api.mvc.Call redirectTo;
		final BankSettings bankSettings;
		final PaymentTransferType.PmtType pmtType;
		final byte[] paymentData;
		final PaymentFolder folder;
		// An open payment keeps its folder. A signed payment always produces a periodic payment
		// without a folder.
		if (paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT) {
			final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
			sorting.setProperty(Payments.PROPS_SELECTION, String.valueOf(paymentId));
			redirectTo = routes.OpenPayments.index(true);
			final OpenPayment openPayment = OpenPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
			if (openPayment == null) {
				return redirect(redirectTo).flashing("error", messages.at("payment.periodic.paymentnotfound", new Object[0]));
			}
			// The deactivation check uses the open payment's bank, while the signed branch uses
			// the bank of the signed payment's account.
			final BankUser bankUser = BankUser.findBankUser(openPayment.getBank(), user);
			if (bankUser != null && bankUser.isDeactivated()) {
				return redirect(redirectTo).flashing("error", messages.at("openpayments.error.deactivated", new Object[0]));
			}
			// The source data is copied into locals so both branches feed the same creation code
			// below.
			bankSettings = openPayment.getBank();
			pmtType = openPayment.getPmtType();
			paymentData = openPayment.getPaymentData();
			folder = openPayment.getFolder();
		} else if (paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT) {
			final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
			sorting.setProperty(Payments.PROPS_SELECTION, String.valueOf(paymentId));
			redirectTo = routes.SignedPayments.index(true);
			final SignedPayment signedPayment = SignedPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
			if (signedPayment == null) {
				return redirect(redirectTo).flashing("error", messages.at("payment.periodic.paymentnotfound", new Object[0]));
			}
			final BankUser bankUser = BankUser.findBankUser(signedPayment.getAccount().getBank(), user);
			if (bankUser != null && bankUser.isDeactivated()) {
				return redirect(redirectTo).flashing("error", messages.at("payment.error.deactivated", new Object[] { 1 }));
			}
			// For signed payments, the bank settings come from the send they were transmitted
			// with.
			bankSettings = signedPayment.getSend().getBank();
			pmtType = signedPayment.getPmtType();
			paymentData = signedPayment.getPaymentData();
			folder = null;
		} else {
			// Unsupported contexts redirect to the periodic payments list, with the raw English
			// text as the flash message.
			BLLoggerPlay.error("Invalid payment context type for saving as periodic payment: " + paymentContextTypeString);
			return redirect(routes.PeriodicPayments.index(false)).flashing("error", "Invalid payment context type for saving as periodic payment: " + paymentContextTypeString);
		}
		// Parameters
		java.sql.Date firstExecution = null;
		java.sql.Date previousExecution = null;
		java.sql.Date nextExecution = null;
		java.sql.Date lastExecution = null;
		PeriodicPayment.ExecutionInterval executionInterval = null;
		// The Date fields are converted to java.sql.Date, keeping their millisecond value, before
		// being set on the periodic payment.
		Form<PeriodicParametersForm> form = formFactory.form(PeriodicParametersForm.class).bindFromRequest(request);
		// The required-field checks run only when binding succeeded. Binding errors go straight to
		// the invalid-parameters message.
		if (!form.hasErrors()) {
			// Parse dates
			if (form.get().firstExecution != null) {
				firstExecution = new java.sql.Date(form.get().firstExecution.getTime());
			}
			if (form.get().previousExecution != null) {
				previousExecution = new java.sql.Date(form.get().previousExecution.getTime());
			}
			if (form.get().nextExecution != null) {
				nextExecution = new java.sql.Date(form.get().nextExecution.getTime());
			}
			if (form.get().lastExecution != null) {
				lastExecution = new java.sql.Date(form.get().lastExecution.getTime());
			}
			// The interval string must be an exact constant name of ExecutionInterval.
			if (form.get().executionInterval != null) {
				executionInterval = PeriodicPayment.ExecutionInterval.valueOf(form.get().executionInterval);
			}
			// Each missing required value adds its own field error. These errors only trigger the
			// generic message below and are not shown per field.
			if (firstExecution == null) {
				form = form.withError("firstExecution", messages.at("error.required", new Object[0]));
			}
			if (nextExecution == null) {
				form = form.withError("nextExecution", messages.at("error.required", new Object[0]));
			}
			if (executionInterval == null) {
				form = form.withError("executionInterval", messages.at("error.required", new Object[0]));
			}
		}
		final Map<String, String> flashMap = new HashMap<>();
		if (!form.hasErrors()) {
			try {
				final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(pmtType, paymentData);
				// Salary payments need the display-salaries permission. Without it, nothing is
				// created and an error is flashed.
				if (paymentHandler.isSalaryPayment() && !Util.displaySalaries(user)) {
					flashMap.put("error", messages.at("payment.template.nosalarypermission", new Object[0]));
				} else {
					// The handler rebuilds the payment from the stored data. The schedule fields
					// are set afterwards and before the save.
					final PeriodicPayment periodicPayment = paymentHandler.createPeriodicPayment(bankSettings, pmtType, folder, false);
					periodicPayment.setFirstExecutionDate(firstExecution);
					periodicPayment.setPreviousExecutionDate(previousExecution);
					periodicPayment.setNextExecutionDate(nextExecution);
					periodicPayment.setLastExecutionDate(lastExecution);
					periodicPayment.setExecutionInterval(executionInterval);
					// Whether four-eyes recipient recording applies is taken from the user's
					// preference at save time.
					periodicPayment.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
					Logger.logPeriodicPaymentCreated(user, periodicPayment);
					flashMap.put("success", messages.at("periodicpayments.created", new Object[0]));
				}
			} catch (PaymentException e) {
				flashMap.put("HTMLerror", messages.at("payment.periodic.creationfailed", new Object[] { Utils.getLocalizedMessage(e, messages) }));
			}
		} else {
			flashMap.put("error", messages.at("payment.periodic.invalidparameters", new Object[0]));
		}
		return redirect(redirectTo).flashing(flashMap);
	}

	/**
	 * Saves an open or signed payment as a named template. The name is required, shortened to 80
	 * characters, and must not already exist for the tenant of the payment's bank settings. The
	 * request redirects back to the source list with the selection kept.
	 */
	public Result saveAsPaymentTemplate(Request request, Integer paymentId, final String paymentContextTypeString) {
		Messages messages = messagesApi.preferred(request);
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);
		final play.mvc.Call redirectTo;
		final BankSettings bankSettings;
		final Tenant tenant;
		final PaymentTransferType.PmtType pmtType;
		final byte[] paymentData;
		final PaymentFolder folder;
		// Open payments keep their folder, and signed payments also pass on their own folder here,
		// unlike saveAsPeriodicPayment.
		if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
			redirectTo = routes.OpenPayments.index(true);
			final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
			sorting.setProperty(Payments.PROPS_SELECTION, String.valueOf(paymentId));
			final OpenPayment openPayment = OpenPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
			if (openPayment == null) {
				return redirect(redirectTo).flashing("error", messages.at("payment.template.paymentnotfound", new Object[0]));
			}
			// The bank user is looked up through the payment's account bank in both branches.
			final BankUser bankUser = BankUser.findBankUser(openPayment.getAccount().getBank(), user);
			if (bankUser != null && bankUser.isDeactivated()) {
				return redirect(redirectTo).flashing("error", messages.at("openpayments.error.deactivated", new Object[0]));
			}
			// The tenant of the bank settings defines the namespace in which the template name has
			// to be unique.
			bankSettings = openPayment.getBank();
			tenant = bankSettings.getTenant();
			pmtType = openPayment.getPmtType();
			paymentData = openPayment.getPaymentData();
			folder = openPayment.getFolder();
		} else if (paymentContextType == PaymentContextType.SIGNED_PAYMENT) {
			redirectTo = routes.SignedPayments.index(true);
			final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
			sorting.setProperty(Payments.PROPS_SELECTION, String.valueOf(paymentId));
			final SignedPayment signedPayment = SignedPayments.getQueryCheckPermission(user).where().eq("id", paymentId).findOne();
			if (signedPayment == null) {
				return redirect(redirectTo).flashing("error", messages.at("payment.template.paymentnotfound", new Object[0]));
			}
			final BankUser bankUser = BankUser.findBankUser(signedPayment.getAccount().getBank(), user);
			if (bankUser != null && bankUser.isDeactivated()) {
				return redirect(redirectTo).flashing("error", messages.at("payment.error.deactivated", new Object[] { 1 }));
			}
			bankSettings = signedPayment.getSend().getBank();
			tenant = bankSettings.getTenant();
			pmtType = signedPayment.getPmtType();
			paymentData = signedPayment.getPaymentData();
			folder = signedPayment.getFolder();
		} else {
			BLLoggerPlay.error("Invalid payment type for saving as payment template: " + paymentContextTypeString);
			return notFound();
		}
		// Get name
		String templateName;
		// The template name is the text field of SimpleTextForm. A binding error leaves it null
		// and leads to the generic invalid-parameters message.
		Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
		String errorMessage = null;
		if (!form.hasErrors()) {
			templateName = form.get().text;
			// An empty name is rejected. A longer one is cut rather than rejected, so a
			// 90-character name is stored and checked as its first 80 characters.
			if (templateName == null || templateName.isEmpty()) {
				errorMessage = messages.at("error.required", new Object[0]);
			} else if (templateName.length() > 80) {
				// Limit length of name
				templateName = templateName.substring(0, 80);
			}
			if (!form.hasErrors()) {
				// The uniqueness check uses the shortened name, so two names that share the same
				// first 80 characters collide.
				if (PaymentTemplate.findTemplateByNameAndTenant(templateName, tenant) != null) {
					errorMessage = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.nameAlreadyExists", new Object[0]);
				}
			}
		} else {
			templateName = null;
		}
		final Map<String, String> flashMap = new HashMap<>();
		// errorMessage takes precedence over the generic form message in the branches below.
		if (errorMessage == null && !form.hasErrors()) {
			try {
				final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(pmtType, paymentData);
				if (paymentHandler.isSalaryPayment() && !Util.displaySalaries(user)) {
					flashMap.put("error", messages.at("payment.template.nosalarypermission", new Object[0]));
				} else {
					// USED_TEMPLATE_NAMES is a static set shared by all requests. It is cleared
					// before creation and again in finally, so names from an earlier call never
					// carry over to this one or the next.
					PaymentHandler.USED_TEMPLATE_NAMES.clear();
					final PaymentTemplate template = paymentHandler.createPaymentTemplate(bankSettings, pmtType, templateName, folder);
					template.save();
					Logger.logPaymentTemplateCreated(user, template);
					flashMap.put("success", messages.at("paymenttemplates.created", new Object[0]));
				}
			} catch (PaymentException e) {
				flashMap.put("HTMLerror", messages.at("payment.template.creationfailed", new Object[] { Utils.getLocalizedMessage(e, messages) }));
			} finally {
				// Runs even when creation throws, so the shared set is empty again after every
				// attempt.
				PaymentHandler.USED_TEMPLATE_NAMES.clear();
			}
		} else if (errorMessage != null) {
			flashMap.put("error", errorMessage);
		} else {
			flashMap.put("error", messages.at("payment.template.invalidparameters", new Object[0]));
		}
		return redirect(redirectTo).flashing(flashMap);
	}

	/**
	 * Shows the payment import page for the given context, pre-filled with the folder currently
	 * shown in the open payments table and the user's recording preferences. Branding can hide the
	 * feature entirely.
	 */
	public Result importForm(Request request, final String paymentContextTypeName) {
		final PaymentContextType paymentContext = readPaymentContext(paymentContextTypeName);
		// When the import is hidden, the user goes back to the context's list with a no-permission
		// warning.
		if (Branding.getBranding().hidePaymentImport()) {
			return redirect(getRedirectTarget(paymentContext, false)).flashing("warning", BankingApiMessages.getString(messagesApi.preferred(request).lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage", new Object[0]));
		}
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		final PaymentImportForm paymentImportForm = new PaymentImportForm();
		paymentImportForm.paymentContextTypeName = paymentContextTypeName;
		final Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_OPEN);
		if (sorting != null) {
			try {
				// The folder id comes from the open payments sorting properties. Only ids of 0 or
				// higher are used, so -1 (none) and -2 (the null folder) leave the form field
				// empty.
				final int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty(Payments.PROPS_FOLDER, "-1"));
				if (folderId >= 0) {
					paymentImportForm.folderId = folderId;
				}
			} catch (NumberFormatException e) {
				BLLoggerPlay.warning("Failed to load folder ID for user " + user.getName(), e);
			}
		}
		// A preference store without a tenant, unlike the tenant-specific store used in
		// deleteFolder.
		final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		// Recipient saving is offered only when unrestricted recipient recording is allowed. Only
		// then does the user's SAVE_RECIPIENT preference decide the default.
		paymentImportForm.saveRecipient = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
		if (paymentImportForm.saveRecipient) {
			paymentImportForm.saveRecipient = store.getBoolean(PreferenceConstants.SAVE_RECIPIENT);
		}
		// The originator checkbox follows its preference directly, with no extra permission check.
		paymentImportForm.saveOriginator = store.getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING);
		return ok(paymentimport.render(formFactory.form(PaymentImportForm.class).fill(paymentImportForm), paymentContext, request, messagesApi.preferred(request)));
	}

	/**
	 * Imports payments either from an uploaded multipart request or from workspace order files
	 * selected by id (the order-file path). Uploads in CSV format go on to the column-mapping
	 * page; other files are imported directly. The heavy work runs asynchronously and ends in a
	 * redirect or a re-rendered form.
	 */
	public CompletionStage<Result> importPayment(Request request) {
		final Form<PaymentImportForm> form = formFactory.form(PaymentImportForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		PaymentContextType paymentContext = readPaymentContext(form.get().paymentContextTypeName);
		// The referrer decides where an order-file import returns to. Referrers containing
		// "prepareorders", and missing referrers, fall back to the order overview.
		final String referer = Utils.getHeaderValue(request, "referer");
		final String redirectTo;
		if (referer != null && !referer.contains("prepareorders")) {
			redirectTo = referer;
		} else {
			redirectTo = routes.DesOverview.index().toString();
		}
		final Set<String> errorMessages = new HashSet<>();
		// Only the exact value "CSV_FILE" selects the two-step CSV import.
		final boolean importCsv = "CSV_FILE".equals(form.get().fileFormat);
		final File csvFile;
		boolean isEdsImport = false;
		final HashMap<File, PaymentTransferType.PmtType> filePmtTypes;
		final HashMap<File, Integer> fileBankIds;
		final List<File> files;

		// Import uploaded files
		if (request.body().asMultipartFormData() != null) {
			// These maps stay empty for uploads, which makes the import loop below use the payment
			// type and bank from the form instead.
			filePmtTypes = new HashMap<>();
			fileBankIds = new HashMap<>();
			files = new ArrayList<>();

			try {
				// The body is read twice with different temporary-file types: once for the named
				// CSV part, once for all parts. If the named part is missing, the call fails and
				// the catch below renders the form with the error.
				Http.MultipartFormData<Files.DelegateTemporaryFile> csvFileFormData = request.body().asMultipartFormData();
				Http.MultipartFormData.FilePart<Files.DelegateTemporaryFile> csvFilePart = csvFileFormData.getFile("import_payment_file");
				csvFile = csvFilePart.getRef().path().toFile();

				Http.MultipartFormData<Files.TemporaryFile> fileFormData = request.body().asMultipartFormData();
				// The list includes the import_payment_file part as well. For CSV imports this
				// list is never used, because that branch returns before the file loop.
				List<Http.MultipartFormData.FilePart<Files.TemporaryFile>> fileParts = fileFormData.getFiles();
				for (Http.MultipartFormData.FilePart<Files.TemporaryFile> part : fileParts) {
					final File file = part.getRef().path().toFile();
					// Zero-length parts, such as empty file inputs, are ignored.
					if (file.length() > 0) {
						files.add(file);
					}
				}
			} catch (Exception e) {
				// Upload failures re-render the import form at once. For CSV imports, a second
				// hint points at the encoding field.
				Form<PaymentImportForm> formWithError = form.withError("import_payment_file", messages.at("payment.import.failed", Utils.getLocalizedMessage(e, messages)));
				if (importCsv) {
					formWithError = formWithError.withError("encoding", messages.at("payment.import.checkEncoding"));
				}
				return CompletableFuture.completedFuture(ok(paymentimport.render(formWithError, paymentContext, request, messages)));
			}
		} else {
			// Load order files from the workspace
			csvFile = null;
			// Order-file path: the selected ids are searched in the open orders of every bank user
			// of this user that is READY and whose bank is activated, and the results are
			// concatenated.
			final String orderIds = form.get().orderIds;
			List<DsOpenOrder> desOrders = null;
			final List<Integer> idsList = GeneralUtils.getSelectionIds(orderIds);
			if (!idsList.isEmpty()) {
				for (final BankUser bankUser : BankUser.findBanksForUser(user)) {
					if (bankUser.getState() == BankUser.UserState.READY && DsBank.get(bankUser.getBank()).isActivated()) {
						if (desOrders == null) {
							desOrders = DsOpenOrder.queryForBankUser(bankUser).where().in("id", idsList).findList();
						} else {
							desOrders.addAll(DsOpenOrder.queryForBankUser(bankUser).where().in("id", idsList).findList());
						}
					}
				}
			}

			files = new ArrayList<>();
			filePmtTypes = new HashMap<>();
			fileBankIds = new HashMap<>();

			// Each order is checked for permission and for having data. Removed orders drop out of
			// desOrders, and permission problems are collected for the flash.
			if (desOrders != null && !desOrders.isEmpty()) {
				final Iterator<DsOpenOrder> iterator = desOrders.iterator();
				while (iterator.hasNext()) {
					final DsOpenOrder order = iterator.next();
					final String permissionError;
					// The assignment in the condition keeps the permission message, which is
					// non-null only when the check failed.
					if ((permissionError = DesOverview.checkOrderPermission(user, order, messages)) != null) {
						errorMessages.add(permissionError);
						iterator.remove();
						continue;
					}
					if (order.getOrderData() == null) {
						iterator.remove();
						continue;
					}
					// Each order's file is mapped to its own payment type and bank id, so files
					// from different orders can be imported with different settings.
					final File file = WorkspaceFileSystem.toFile(order.getOrderData());
					files.add(file);
					filePmtTypes.put(file, order.getPmtType());
					fileBankIds.put(file, order.getBankUser().getBank().getBankId());
				}
				// Set as soon as any orders were found, even if all of them were then removed.
				// Files then stays empty and the order-file error branch at the end applies.
				isEdsImport = true;
			}
		}

		// There is work to do if a CSV import was requested or at least one file was collected.
		// Everything else is answered synchronously in the else branch.
		if (importCsv || !files.isEmpty()) {
			// The lambda needs an effectively-final copy of the flag, which was assigned in more
			// than one place.
			final boolean finalIsEdsImport = isEdsImport;
			return CompletableFuture.supplyAsync(() -> {
				// The branding check is repeated inside the asynchronous task.
				if (Branding.getBranding().hidePaymentImport()) {
					return redirect(getRedirectTarget(paymentContext, false)).flashing("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage", new Object[0]));
				}
				final Map<String, String> flashMap = new HashMap<>();
				// Validate
				Form<PaymentImportForm> validatedForm;
				// Uploads are validated against the form, the CSV file and the user. Order-file
				// imports skip this and use the bound form as it is.
				if (!finalIsEdsImport) {
					validatedForm = form.get().validate(form, messages, csvFile, user);
					if (validatedForm.hasErrors()) {
						return ok(paymentimport.render(validatedForm, paymentContext, request, messages));
					}
				} else {
					validatedForm = form;
				}
				// CSV branch: parse the upload into a grid, store it in the workspace and show the
				// mapping page. This branch always returns, so CSV uploads never reach the file
				// import loop.
				if (importCsv) {
					// Prepare CSV data for import
					try {
						// A fresh CSV form parses the file and fills dataMap with default field
						// values, which seed the dynamic form of the mapping page.
						final PaymentCsvImportForm importForm = new PaymentCsvImportForm();
						final Map<String, String> dataMap = new HashMap<>();
						validatedForm.get().prepareForCsv(csvFile, user);
						final ConverterFormat converterFormat = validatedForm.get().getConverterFormat();
						// -1 marks "no converter format" for the mapping page and the following
						// importCsvPayment call.
						final Integer converterFormatId = converterFormat == null ? -1 : converterFormat.getId();
						final String[][] content = importForm.loadFromCsv(user, csvFile, validatedForm.get().getPmtType(), paymentContext, dataMap, validatedForm.get().getPaymentConversionHandler(), validatedForm.get().getPaymentConversionHandler2(), converterFormat, validatedForm.get().encoding);
						if (content != null && content.length > 0) {
							final Form<DynamicForm.Dynamic> csvForm = formFactory.form().bind(messages.lang(), request.attrs(), dataMap);
							// The parsed grid is written to a workspace file. Its id travels
							// through the mapping page so importCsvPayment can reload the same
							// data after the upload is gone.
							final String fileId = CsvImport.writeDataToFile(content);
							return ok(paymentcsvimport.render(csvForm, paymentContext, importForm.getColumnFields(messages), content, validatedForm.get().bankId, validatedForm.get().getPmtType(), validatedForm.get().folderId, validatedForm.get().templateName,
									Utils.getDatePickerFormattedDate(messages.lang().locale(), validatedForm.get().firstExecution),
									Utils.getDatePickerFormattedDate(messages.lang().locale(), validatedForm.get().nextExecution),
									Utils.getDatePickerFormattedDate(messages.lang().locale(), validatedForm.get().lastExecution),
									validatedForm.get().executionInterval, validatedForm.get().saveRecipient, validatedForm.get().saveOriginator, converterFormatId, fileId, validatedForm.get().encoding, request,
									messages));
						} else {
							// A parse that returns no rows re-renders the import form with an
							// encoding hint.
							return ok(paymentimport.render(validatedForm.withError("import_payment_file", messages.at("payment.import.failed", "file content is empty.")).withError("encoding", messages.at("payment.import.checkEncoding")), paymentContext,
									request, messages));
						}
					} catch (Throwable t) {
						BLLoggerPlay.error("Failed to load payment data from CSV file!", t);
						return ok(paymentimport.render(validatedForm.withError("import_payment_file", messages.at("payment.import.failed", Utils.getLocalizedMessage(t, messages))).withError("encoding", messages.at("payment.import.checkEncoding")), paymentContext, request,
								messages));
					} finally {
						// The uploaded temporary file is always deleted after parsing, whether or
						// not parsing worked. If deletion fails, it is marked for deletion at JVM
						// exit.
						if (csvFile != null && !csvFile.delete()) {
							BLLoggerPlay.warning("Failed to delete temporary CSV payment file " + csvFile.getAbsolutePath() + "!");
							csvFile.deleteOnExit();
						}
					}
				}
				int numberOfImportedPayments = 0;
				int numberOfIgnoredPayments = 0;
				// Direct import, one file at a time. A failure in one file is flashed and logged,
				// and the loop goes on with the next.
				for (final File file : files) {
					final PaymentTransferType.PmtType pt;
					final Integer bankId;
					// Order-file imports take type and bank from the per-file maps. Uploads use
					// the single values chosen in the form.
					if (!filePmtTypes.isEmpty()) {
						pt = filePmtTypes.get(file);
						bankId = fileBankIds.get(file);
					} else {
						pt = form.get().getPmtType();
						bankId = form.get().bankId;
					}
					try {
						// Format OK - do import
						validatedForm.get().importPaymentFile(messages, file, user, pt, bankId, errorMessages);
						// The counters are assigned, not added, from the form after each file.
						numberOfImportedPayments = validatedForm.get().savePayment(user);
						numberOfIgnoredPayments = validatedForm.get().getIgnoredPayments();

						try {
							// A BankOrder is created only to check the file format.
							// KnownFormatException messages become HTML warnings, every other
							// exception is ignored, and payments already saved stay in place.
							new BankOrder(BankUser.findBankUser(BankSettings.getById(bankId), user), pt, file, null, new DirectoryScanner(), messages.lang().toLocale());
						} catch (KnownFormatException e) {
							final String message = Utils.getLocalizedMessage(e, messages);
							if (message != null) {
								Utils.addToFlash(flashMap, "HTMLwarning", messages.at("payment.import.warning", new Object[] { message }));
							}
						} catch (Exception e) {
							// We are not interested in any other error
						}
					} catch (Exception e) {
						String errorMsg = Utils.getLocalizedMessage(e, messages);
						// A missing file gets an explicit prefix in front of the localized
						// message.
						if (e instanceof NoSuchFileException) {
							errorMsg = "File not found: " + errorMsg;
						}
						Utils.addToFlash(flashMap, "HTMLerror", messages.at("payment.csv.error.failed", new Object[] { errorMsg }));
						BLLoggerPlay.error("Failed to import file!", e);
					}
				}
				for (final String errorMsg : errorMessages) {
					Utils.addToFlash(flashMap, "error", errorMsg);
				}
				// The summary is a warning when nothing was imported or anything was ignored. For
				// example, 5 imported and 0 ignored is a success, while 5 imported and 1 ignored
				// is a warning.
				final String flashKey = numberOfImportedPayments == 0 || numberOfIgnoredPayments > 0 ? "warning" : "success";
				final String message;
				// The message key depends on the context. Open and signed contexts share the
				// generic imported-payments text, and both counts are always passed.
				switch (paymentContext) {
				case PAYMENT_TEMPLATE:
					message = "payment.importedtemplates";
					break;
				case PERIODIC_PAYMENT:
					message = "periodicpayments.import.done";
					break;
				default:
					message = "payment.importedpayments";
					break;
				}
				// The summary is added after the collected error messages.
				Utils.addToFlash(flashMap, flashKey, messages.at(message, new Object[] { numberOfImportedPayments, numberOfIgnoredPayments }));
				// Redirect
				if (finalIsEdsImport) {
					// Order-file imports return to the referrer-based target. Uploads go to the
					// list for the context.
					return redirect(redirectTo).flashing(flashMap);
				} else {
					return redirect(getRedirectTarget(paymentContext, false)).flashing(flashMap);
				}
			}, executionContext.current());
		} else {
			// No files and no CSV: order-file imports go back to the order overview with the
			// collected errors, and uploads re-render the form with a generic failure.
			if (isEdsImport) {
				final Map<String, String> flashMap = new HashMap<>();
				Utils.addToFlash(flashMap, "error", messages.at("payment.import.failed", ""));
				for (final String errorMsg : errorMessages) {
					Utils.addToFlash(flashMap, "error", errorMsg);
				}
				return CompletableFuture.completedFuture(redirect(routes.DesOverview.index()).flashing(flashMap));
			} else {
				return CompletableFuture.completedFuture(ok(paymentimport.render(form.withError("import_payment_file", messages.at("payment.import.failed", "")), paymentContext, request, messages)));
			}
		}
	}

	/**
	 * Second step of the CSV import. The parameters echo what the mapping page was rendered with.
	 * It reloads the stored grid by fileId, applies the user's column mapping, drops the headline
	 * and blank rows, validates, runs the import and redirects with a result message. The
	 * workspace file is deleted only after success, so the mapping page can be shown again after
	 * errors.
	 */
	public CompletionStage<Result> importCsvPayment(Request request, final String paymentContextTypeName, final Integer bankId, String pmtTypeStr, final Integer folderId, final String templateName, final String firstExecution, final String nextExecution,
			final String lastExecution, final String executionInterval, final boolean saveRecipient, final boolean saveOriginator, final Integer converterFormatId, final String fileId, final String encoding) {
		// Load form
		Form<PaymentCsvImportForm> form = formFactory.form(PaymentCsvImportForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		final PaymentContextType paymentContext = readPaymentContext(paymentContextTypeName);
		// All work, including the branding check, runs on the injected execution context.
		return CompletableFuture.supplyAsync(() -> {
			if (Branding.getBranding().hidePaymentImport()) {
				return redirect(getRedirectTarget(paymentContext, false)).flashing("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage", new Object[0]));
			}
			// Read payment type
			PaymentTransferType.PmtType pmtType;
			try {
				// The payment type must be an exact PmtType name. Otherwise the user is sent back
				// to the list with an error.
				pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeStr);
			} catch (IllegalArgumentException e) {
				return redirect(getRedirectTarget(paymentContext, false)).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
			}
			List<ValidationError> errors;
			final PaymentCsvImportForm csvImportForm;
			// Binding errors are kept and shown later. The partly bound value, or an empty form,
			// still allows the page to be rendered again with the user's input.
			if (form.hasErrors()) {
				errors = new ArrayList<>(form.errors());
				if (form.value().isPresent()) {
					csvImportForm = form.value().get();
				} else {
					csvImportForm = new PaymentCsvImportForm();
				}
			} else {
				errors = null;
				csvImportForm = form.get();
			}
			WorkspaceFile file = null;
			boolean successful = false;
			try {
				// The workspace file is resolved from the id passed through the mapping page. A
				// missing file sends the user back to the list.
				file = CsvImport.getFileById(fileId);
				final File f = WorkspaceFileSystem.getFile(file);
				if (!f.isFile()) {
					BLLoggerPlay.error("Payments import file " + f.getAbsolutePath() + " was not found!");
					return redirect(getRedirectTarget(paymentContext, false)).flashing("error", messages.at("payment.importfilenotfound"));
				}
				// Read data
				final String[][] content = csvImportForm.loadFromForm(user, bankId, pmtType, paymentContext, null, converterFormatId, f);

				// The grid passed back to the page is always the full content. importData is the
				// slice that is actually imported.
				String[][] importData;
				// With the headline flag set, the first row is dropped. For example, 5 rows become
				// rows 2 to 5.
				if (csvImportForm.hasHeadline && content.length > 0) {
					// Remove headline rows from user
					importData = Arrays.copyOfRange(content, 1, content.length);
				} else {
					importData = content;
				}

				// copy importData but remove rows with only empty strings

				if (importData != null) {
					// A row is dropped when every cell is empty after trimming. For example, ["",
					// " "] is removed, while ["", "x"] is kept.
					List<String[]> contentWithoutEmptyRows = new ArrayList<>();
					for (String[] importDatum : importData) {
						if (!Arrays.stream(importDatum).allMatch(s -> s.trim().isEmpty())) {
							contentWithoutEmptyRows.add(importDatum);
						}
					}

					// The array is rebuilt only when at least one row was removed, keeping the
					// original order.
					if (contentWithoutEmptyRows.size() < importData.length) {
						importData = new String[contentWithoutEmptyRows.size()][];
						for (int i = 0; i < contentWithoutEmptyRows.size(); i++) {
							importData[i] = contentWithoutEmptyRows.get(i);
						}
					}
				}

				// Check data
				if (importData == null || importData.length == 0) {
					// No usable rows: the mapping page is shown again with a global error and the
					// submitted raw data.
					return ok(paymentcsvimport.render(formFactory.form().bind(messages.lang(), request.attrs(), form.rawData()).withGlobalError("payment.importfilenotfound"), paymentContext, csvImportForm.getColumnFields(messages),
							content, bankId, pmtType, folderId, templateName, firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient, saveOriginator, converterFormatId, fileId, encoding, request, messages));
				}
				// Prepare column field list
				final List<CsvImport.Field> columnFields = csvImportForm.getColumnFields(messages);
				// The field-mapping validation runs only when binding succeeded. Its errors
				// replace the null error list.
				if (errors == null) {
					// Check field definitions only if there are no form errors
					final Form<PaymentCsvImportForm> validatedForm = csvImportForm.validate(form, paymentContext, bankId, user, templateName, firstExecution, nextExecution, lastExecution, executionInterval, importData, messages);
					if (validatedForm.hasErrors()) {
						errors = new ArrayList<>(validatedForm.errors());
					}
				}
				final Map<String, String> flashMap = new HashMap<>();
				// The import runs only without errors. Per-payment problems arrive in
				// errorMessages and are flashed, while an exception becomes a form error that
				// re-renders the mapping page.
				if (errors == null || errors.isEmpty()) {
					try {
						// Do import
						final Set<String> errorMessages = new HashSet<>();
						// The form, user, type, cleaned rows, folder, recording flags and encoding
						// are all handed to the import in one call.
						csvImportForm.runImport(form, user, pmtType, importData, folderId, saveRecipient, saveOriginator, encoding, messages, errorMessages);
						for (final String errorMessage : errorMessages) {
							Utils.addToFlash(flashMap, "error", errorMessage);
						}
					} catch (Throwable t) {
						errors = new ArrayList<>();
						errors.add(new ValidationError(null, "payment.csv.error.failed", Collections.singletonList(Utils.getLocalizedMessage(t, messages))));
					}
				}
				// Any error, from binding, validation or the import itself, re-renders the mapping
				// page with the original grid. The workspace file stays in place for another try.
				if (errors != null && !errors.isEmpty()) {
					// Back to import
					Form<DynamicForm.Dynamic> dynamicForm = formFactory.form().bind(messages.lang(), request.attrs(), form.rawData());
					// Each validation error is copied onto a fresh dynamic form built from the raw
					// request data.
					for (final ValidationError error : errors) {
						dynamicForm = dynamicForm.withError(error);
					}
					return ok(paymentcsvimport.render(dynamicForm, paymentContext, columnFields, content, bankId, pmtType, folderId, templateName, firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient,
							saveOriginator, converterFormatId, fileId, encoding, request, messages));
				}
				// Success
				final String flashKey;
				// The summary is a success only when the form reports imported payments. Otherwise
				// it is a warning.
				if (form.get().hasImportedPayments()) {
					// Success
					flashKey = "success";
				} else {
					// There was a problem with at least one payment
					flashKey = "warning";
				}
				// The result message gets the number of imported rows after removing the headline
				// and blank rows.
				Utils.addToFlash(flashMap, flashKey, csvImportForm.getResultMessage(messages, importData.length));
				// Only this flag allows the finally block to delete the workspace file.
				successful = true;
				// Redirect
				return redirect(getRedirectTarget(paymentContext, false)).flashing(flashMap);
			} catch (Throwable t) {
				// Unexpected failures go back to the first import page with an HTML error, and the
				// workspace file is kept.
				BLLoggerPlay.error("Failed to load payment data from CSV file!", t);
				return redirect(routes.Payments.importForm(paymentContextTypeName)).flashing("HTMLerror", messages.at("payment.import.failed", Utils.getLocalizedMessage(t, messages)));
			} finally {
				// Deletion is tied to success, so every error path above leaves the file for
				// another attempt.
				if (file != null && successful) {
					WorkspaceFileSystem.delete(file);
				}
			}
		}, executionContext.current());
	}

	/**
	 * Prints the selection submitted in the form.
	 */
	public CompletionStage<Result> print(Request request, final String paymentContextTypeString) {
		return printPayments(request, null, paymentContextTypeString);
	}

	/**
	 * Prints one payment whose id comes from the route.
	 */
	public CompletionStage<Result> printPayment(Request request, Integer id, final String paymentContextTypeString) {
		return printPayments(request, id, paymentContextTypeString);
	}

	/**
	 * Renders open, signed or periodic payments into one PDF and returns it as a download. The ids
	 * and selection are recorded first. Payments that fail to load, or salary payments the user
	 * may not see, are left out, and an empty result redirects back with an error.
	 */
	private CompletionStage<Result> printPayments(Request request, Integer id, final String paymentContextTypeString) {
		final User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		final String paymentIdsString;
		// The ids are read from the request before the asynchronous part starts.
		if (id != null) {
			paymentIdsString = id.toString();
		} else {
			paymentIdsString = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		}
		
		return CompletableFuture.supplyAsync(() -> {
			// Unknown context names fall back to OPEN_PAYMENT. Template contexts reach the
			// notFound branch below.
			final PaymentContextType paymentContextType = readPaymentContext(paymentContextTypeString);

			final play.mvc.Call returnOperation;

			// Each supported context stores the selection in its own table's sorting and picks the
			// route to return to on errors.
			if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
				final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_OPEN);
				sorting.setProperty(Payments.PROPS_SELECTION, paymentIdsString);
				returnOperation = routes.OpenPayments.index(true);
			} else if (paymentContextType == PaymentContextType.SIGNED_PAYMENT) {
				final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_SIGNED);
				sorting.setProperty(Payments.PROPS_SELECTION, paymentIdsString);
				if (id != null) {
					returnOperation = routes.SignedPayments.payment(id, null);
				} else {
					returnOperation = routes.SignedPayments.index(true);
				}
			} else if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT) {
				final SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_PERIODIC);
				sorting.setProperty(Payments.PROPS_SELECTION, paymentIdsString);
				returnOperation = routes.PeriodicPayments.index(true);
			} else {
				BLLoggerPlay.error("Invalid payment type for payment printing: " + paymentContextTypeString);
				return notFound();
			}

			// An empty or unparsable selection gives notFound rather than a redirect.
			final List<Integer> paymentIds = GeneralUtils.getSelectionIds(paymentIdsString);
			if (paymentIds.isEmpty()) {
				BLLoggerPlay.error("No payments are selected to be printed!");
				return notFound();
			}

			// Keyed by the payment entity, which serves as the map key for the printer's entry.
			final Map<Object, PaymentPrinterInfo> toPrint = new HashMap<>();

			if (paymentContextType == PaymentContextType.OPEN_PAYMENT) {
				for (final OpenPayment openPayment : OpenPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList()) {
					try {
						final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(openPayment.getPmtType(), openPayment.getPaymentData());
						toPrint.put(openPayment, new PaymentPrinterInfo(paymentHandler, openPayment.getOrderTypeOrFileType()));
					} catch (PaymentException e) {
						BLLoggerPlay.error("Failed to load open payment information for printing!", e);
					}
				}
			} else if (paymentContextType == PaymentContextType.SIGNED_PAYMENT) {
				// Signed payments go through the same permission query as the other actions.
				for (final SignedPayment signedPayment : SignedPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList()) {
					// Salary payments are silently left out for users without the display-salaries
					// permission.
					if (signedPayment.isSalaryPayment() && !Util.displaySalaries(user)) {
						continue;
					}
					try {
						final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(signedPayment.getPmtType(), signedPayment.getPaymentData());
						toPrint.put(signedPayment, new PaymentPrinterInfo(paymentHandler, signedPayment.getSend().getOriginalSendType(), signedPayment));
					} catch (PaymentException e) {
						BLLoggerPlay.error("Failed to load signed payment information for printing!", e);
					}
				}
				// Signed payments have their own not-found message, which is checked before the
				// shared check below.
				if (toPrint.isEmpty()) {
					return redirect(returnOperation).flashing("error", messages.at("signedpayments.print.paymentnotfound", new Object[0]));
				}
			} else {
				// Only PERIODIC_PAYMENT can reach this branch, because the earlier chain returned
				// for every other context.
				for (final PeriodicPayment periodicPayment : PeriodicPayments.getQueryCheckPermission(user).where().in("id", paymentIds).findList()) {
					try {
						final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(periodicPayment.getPmtType(), periodicPayment.getPaymentData());
						toPrint.put(periodicPayment, new PaymentPrinterInfo(paymentHandler, periodicPayment.getOrderTypeOrFileType()));
					} catch (PaymentException e) {
						BLLoggerPlay.error("Failed to load periodic payment information for printing!", e);
					}
				}
			}
			// If nothing could be loaded, the user goes back with the number of requested payments
			// in the message.
			if (toPrint.isEmpty()) {
				return redirect(returnOperation).flashing("error", messages.at("payment.open.paymentnotfound", paymentIds.size()));
			}
			try {
				// The logo setting for the user decides whether the PDF carries a logo. Printing
				// failures are caught below and turned into an HTML error flash.
				final File file = BankingPaymentPrinter.printPayments(user, BLLoggerPlay.getLogger(), messages.lang().locale(), toPrint, GeneralUtils.printLogo(user));
				// The file is served through the workspace helper as application/pdf, with a
				// Content-Disposition header built from its name.
				return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf").withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
			} catch (IOException | PDFException | GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to print payments to PDF file!", e);
				return redirect(returnOperation).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToPrintPayment", new Object[] { Utils.getLocalizedMessage(e, messages) }));
			}		
		}, executionContext.current());
	}

	/**
	 * Returns the bank name derived from an IBAN as plain text, or an empty 200 response when none
	 * is found.
	 */
	public Result bankNameForIban(final String iban) {
		final String bankName = BLZCache.getBankNameFromIBAN(iban);
		if (bankName != null) {
			return ok(bankName);
		}
		return ok();
	}

	/**
	 * Each WebSocket connection gets its own PaymentLockInfo. Every incoming text message goes to
	 * handleRequest and is answered with an empty string.
	 */
	public WebSocket editPaymentController() {
		final PaymentLockInfo lockInfo = new PaymentLockInfo();
		return WebSocket.Text.accept(request -> Flow.fromFunction((String in) -> {
			lockInfo.handleRequest(in);
			return "";
		}).watchTermination((NotUsed notUsed, CompletionStage<Done> stage) -> {
			// When the stream ends, normally or with an error, the lock is released
			// asynchronously, so a closed browser tab does not leave a payment locked.
			stage.whenCompleteAsync((BiConsumer<Done, Throwable>) (result, throwable) -> lockInfo.unlock());
			return "";
		}));
	}

	/**
	 * Same pattern as editPaymentController, but for CSV import progress, with one CsvImportInfo
	 * per connection.
	 */
	public WebSocket csvImportController() {
		final CsvImportInfo info = new CsvImportInfo();
		return WebSocket.Text.accept(request -> Flow.fromFunction((String in) -> {
			info.handleRequest(in);
			return "";
		}).watchTermination((NotUsed notUsed, CompletionStage<Done> stage) -> {
			// Five seconds after the connection ends, closed() is called on a timer thread. A new
			// Timer is created for each connection.
			stage.whenCompleteAsync((BiConsumer<Done, Throwable>) (result, throwable) -> {
				new Timer().schedule(
						new TimerTask() {
							@Override
							public void run() {
								info.closed();
							}
						},
						5000
				);
			});
			return "";
		}));
	}

	/**
	 * Derives IBAN, BIC and bank name from a German account number and bank code and returns JSON.
	 * The four keys recipientIban, recipientBic, recipientBank and recipientIbanError are always
	 * present, and the error key is empty on success.
	 */
	public Result calculateIbanAndBicForSepa(Request request,
											 final String accountNumber,
											 final String bankCode) {
		Messages messages = messagesApi.preferred(request);
		ObjectNode resultJson = Json.newObject();
		final Pattern BLZ_PATTERN = RegularExpressions.GERMAN_BANK_CODE.getPattern();
		// The bank code must match the German bank code pattern, and the account number must not
		// be blank. Otherwise the response carries a missing-values error and three empty fields.
		if (bankCode == null || !BLZ_PATTERN.matcher(bankCode).matches() || accountNumber == null || accountNumber.trim().isEmpty()) {
			resultJson.put("recipientIbanError", messages.at("accounts.calculateIban.missingValues"));
			resultJson.put("recipientIban", "");
			resultJson.put("recipientBic", "");
			resultJson.put("recipientBank", "");
			// asciiStringify escapes non-ASCII characters, so the US-ASCII bytes carry the whole
			// JSON text.
			return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
		}

		// Returns null when no SEPA connection can be worked out for the pair, which gives a
		// different error message.
		final SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(bankCode, accountNumber);
		if (sepaBankConnection == null) {
			resultJson.put("recipientIban", "");
			resultJson.put("recipientBic", "");
			resultJson.put("recipientBank", "");
			resultJson.put("recipientIbanError", messages.at("sepapayment.determineIban.failed"));
			return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
		}

		resultJson.put("recipientIbanError", "");
		resultJson.put("recipientIban", sepaBankConnection.getIban());
		resultJson.put("recipientBic", sepaBankConnection.getBic());
		// The bank name is derived from the computed IBAN rather than from the submitted bank
		// code.
		resultJson.put("recipientBank", BLZCache.getBankNameFromIBAN(sepaBankConnection.getIban()));
		return ok(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Finds the Austrian fee type with the given code among the types valid for the date type, by
	 * linear search. Returns null when none matches.
	 */
	private AustrianFeeType getFeeType(final String value, final AustrianFeeTypeProvider.DateType dateType) {
		for (final AustrianFeeType fee : TaxOfficePaymentForm.FEE_TYPE_PROVIDER.getFeeTypes(dateType)) {
			if (fee.getCode().equals(value)) {
				return fee;
			}
		}
		return null;
	}

	/**
	 * Maps a context name from the route to its enum constant. Unknown names fall back to
	 * OPEN_PAYMENT, so a mistyped context behaves like the open payments context.
	 */
	private static PaymentContextType readPaymentContext(final String paymentContextTypeName) {
		try {
			return PaymentContextType.valueOf(paymentContextTypeName);
		} catch (IllegalArgumentException e) {
			// Fallback
			return PaymentContextType.OPEN_PAYMENT;
		}
	}

	/**
	 * Picks the list page for a context: templates, periodic payments, or the open payments list
	 * for every other context. The selection flag is passed on to the route.
	 */
	private static play.mvc.Call getRedirectTarget(final PaymentContextType paymentContext, boolean selection) {
		final play.api.mvc.Call call;
		switch (paymentContext) {
		case PAYMENT_TEMPLATE:
			call = routes.PaymentTemplates.index(selection);
			break;
		case PERIODIC_PAYMENT:
			call = routes.PeriodicPayments.index(selection);
			break;
		default:
			call = routes.OpenPayments.index(selection);
			break;
		}
		return call;
	}

	/**
	 * Builds the payment purpose text for Austrian tax office payments from JSON of the form
	 * {datelines:[{dateline:{type, month1, month2, quarter, year, date, datelang,
	 * feelines:[{feetype, amount}]}}]}. It returns {"purpose": ...} when at least one fee item was
	 * found, 204 when there is nothing to report, an empty 200 when a date line lacks a key, and
	 * 500 on any parse error.
	 */
	public Result determineTaxPurpose(Request request) {
		JsonNode dateline = null;
		try {
			List<AustrianFeeMessage> feeMessages = new ArrayList<>();
			final JsonNode j = request.body().asJson();
			// A missing or non-array datelines field goes straight to the 204 response at the end.
			JsonNode datelines = j.get("datelines");
			if (datelines != null && datelines.isArray()) {
				Iterator<JsonNode> datelinesIterator = datelines.elements();
				while (datelinesIterator.hasNext()) {
					JsonNode json = datelinesIterator.next();
					dateline = json.get("dateline");
					// All seven keys must be present, datelang included, although its value is not
					// read here. A single incomplete line stops the whole request with an empty
					// 200.
					if (dateline.get("type") == null || dateline.get("month1") == null || dateline.get("month2") == null || dateline.get("quarter") == null || dateline.get("year") == null || dateline.get("date") == null || dateline.get("datelang") == null) {
						return ok();
					}
					final String type = dateline.get("type").asText();
					final String month1 = dateline.get("month1").asText();
					final String month2 = dateline.get("month2").asText();
					final String quarter = dateline.get("quarter").asText();
					final String yearText = dateline.get("year").asText();
					final String dateText = dateline.get("date").asText();
					final Locale locale = messagesApi.preferred(request).lang().toLocale();
					final List<AustrianFeeItem> feeItems = new ArrayList<>();
					// The type must be an exact DateType name. Otherwise valueOf throws and the
					// request fails with 500.
					final AustrianFeeTypeProvider.DateType dateType = AustrianFeeTypeProvider.DateType.valueOf(type);
					JsonNode feelines = dateline.get("feelines");
					if (feelines != null && feelines.isArray()) {
						Iterator<JsonNode> feelinesIterator = feelines.elements();
						while (feelinesIterator.hasNext()) {
							JsonNode node = feelinesIterator.next();
							String feetypeJson = node.get("feetype").asText();
							String amountJson = node.get("amount").asText();
							// Fee lines whose code is not valid for this date type are skipped.
							final AustrianFeeType feetype = getFeeType(feetypeJson, dateType);
							if (feetype == null) {
								continue;
							}
							// The sign of the amount decides between charge and credit, and the
							// item stores the absolute value. For example, "-120.50" becomes a
							// credit of 120.50.
							final BigDecimal amount = new BigDecimal(amountJson);
							final boolean isCredit = amount.signum() < 0;
							feeItems.add(new AustrianFeeItem(feetype, amount.abs(), isCredit));
						}
					}
					// The year must be numeric, and the date is parsed with the date-picker format
					// of the request locale.
					final Integer year = Integer.parseInt(yearText);
					final DateFormat df = Utils.getJavaDatePickerFormat(locale);
					final Date date = df.parse(dateText);
					// The period description is built from the date type and the month, quarter,
					// year and date values of this line.
					final String dateString = AustrianFeeMessageHandler.FeeMessageDate.getDateInfo(dateType, year, month1, month2, quarter, date);
					// Date lines without any recognized fee items add no message.
					if (!feeItems.isEmpty()) {
						feeMessages.add(new AustrianFeeMessage(dateString, feeItems));
					}
				}
				if (!feeMessages.isEmpty()) {
					// Duplicate fee messages are merged before the purpose text is built from
					// them.
					feeMessages = AustrianFeeMessageHandler.getUniqueFeeMessages(feeMessages);
					final String purpose = AustrianFeeMessageHandler.getPurpose(feeMessages);
					ObjectNode resultJson = Json.newObject();
					resultJson.put("purpose", purpose);
					return ok(Json.asciiStringify(resultJson));
				}
			}
		} catch (Exception e) {
			// The log entry includes the date line being processed when the error happened, to
			// help find the faulty input.
			String errorMsg = "Failed to determine tax purpose!";
			if (dateline != null) {
				errorMsg += " Error occurred in date line: " + dateline;
			}
			BLLoggerPlay.error(errorMsg, e);
			return internalServerError();
		}
		return noContent();
	}

	/**
	 * Converts an amount with a conversion factor from JSON {amount, conversionFactor,
	 * convertToEur} and returns {"convertedAmount": ...} as a plain decimal string. Missing
	 * fields, bad numbers or a zero factor give a 400 response naming the values read so far.
	 */
	public Result convertAmount(Request request) {
		BigDecimal amount = null, conversionFactor = null;
		try {
			final JsonNode params = request.body().asJson();
			amount = new BigDecimal(params.get("amount").asText());
			conversionFactor = new BigDecimal(params.get("conversionFactor").asText());
			// Only "true", ignoring case, selects conversion to euro. Every other value
			// multiplies.
			final boolean convertToEur = Boolean.parseBoolean(params.get("convertToEur").asText());
			// Division keeps the amount's scale and rounds HALF_DOWN. For example, 100.00 /
			// 1.95583 = 51.129... gives 51.13. Multiplication keeps the combined scale, so 100.00
			// × 1.95583 gives 195.5830000.
			final BigDecimal convertedAmount = convertToEur ? amount.divide(conversionFactor, RoundingMode.HALF_DOWN) : amount.multiply(conversionFactor);
			final ObjectNode resultJson = Json.newObject();
			resultJson.put("convertedAmount", convertedAmount.toPlainString());
			return ok(Json.asciiStringify(resultJson));
		} catch (Exception e) {
			// amount and conversionFactor are declared outside the try, so the message shows
			// whatever had been parsed before the failure.
			final String message = "Failed to convert amount " + amount + " with conversion factor " + conversionFactor;
			BLLoggerPlay.warning(message, e);
			return badRequest(message);
		}
	}

	/**
	 * Works out a discount from JSON {amount, discountPercentage} and returns both the discount
	 * and the discounted amount as plain decimal strings. Invalid input gives 400 with the values
	 * read so far.
	 */
	public Result calculateDiscount(Request request) {
		BigDecimal amount = null, discountPercentage = null;
		try {
			final JsonNode params = request.body().asJson();
			amount = new BigDecimal(params.get("amount").asText());
			discountPercentage = new BigDecimal(params.get("discountPercentage").asText());
			// The percentage is clamped to 0–100, so 150 gives a full discount and -5 gives none.
			discountPercentage = discountPercentage.min(new BigDecimal(100)).max(BigDecimal.ZERO);
			// Dividing by 100 always ends, so the exact divide cannot throw here. For example, 15
			// gives 0.15, and an amount of 200.00 gives a discount of 30.0000 and 170.0000 after
			// discount.
			final BigDecimal discountFactor = discountPercentage.divide(BigDecimal.valueOf(100));
			final BigDecimal discountAmount = amount.multiply(discountFactor);
			final BigDecimal discountedAmount = amount.subtract(discountAmount);
			final ObjectNode resultJson = Json.newObject();
			resultJson.put("discountAmount", discountAmount.toPlainString());
			resultJson.put("discountedAmount", discountedAmount.toPlainString());
			return ok(Json.asciiStringify(resultJson));
		} catch (Exception e) {
			final String message = "Failed to calculate discount for amount " + amount + " with discount percentage " + discountPercentage;
			BLLoggerPlay.warning(message, e);
			return badRequest(message);
		}
	}

	/**
	 * Snapshot of the signed-payment values needed to create an open payment.
	 * saveAsOpenPaymentsOrPayment builds one per permitted payment, then creates the open payments
	 * from these values.
	 */
	private static final class SaveAsOpenPaymentParameters {

		private final BankSettings bankSettings;

		private final PaymentTransferType.PmtType pmtType;

		@SuppressWarnings("unused")
		private final String orderOrFileType;

		private final byte[] paymentData;

		private final boolean isSalaryAmount;

		/**
		 * All values are read from the signed payment and its send when the object is built. The
		 * bank settings come from the send, not from the payment's account.
		 */
		public SaveAsOpenPaymentParameters(final SignedPayment signedPayment) {
			this.bankSettings = signedPayment.getSend().getBank();
			this.pmtType = signedPayment.getPmtType();
			this.orderOrFileType = signedPayment.getSend().getOriginalSendType();
			this.paymentData = signedPayment.getPaymentData();
			this.isSalaryAmount = signedPayment.isSalaryPayment();
		}

		public BankSettings getBankSettings() {
			return bankSettings;
		}

		public PaymentTransferType.PmtType getPmtType() {
			return pmtType;
		}

		public byte[] getPaymentData() {
			return paymentData;
		}

		public boolean isSalaryAmount() {
			return isSalaryAmount;
		}

	}
}

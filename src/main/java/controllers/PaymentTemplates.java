/*
 * Serves the payment template pages: a filtered, sorted and paged list, a detail or edit page per
 * template, new-template and create flows, update, bulk delete, duplication, and generating open
 * payments from templates. Template lookups by id and the list all go through
 * getQueryCheckPermission, so a template the user may not see acts as missing; details and update
 * then use an unrestricted DB.find to tell "not found" from "no permission". The list's folder,
 * sort column, paging and a one-shot row selection are stored per user through SortingHandler
 * under Sorting.Table.PMT_TEMPLATE. Other actions write that state and redirect to index, which
 * reads it. Most actions report their outcome as flash messages on that redirect.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.PaymentFilter;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.core.PreferenceConstants;

import io.ebean.Query;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.DeleteFolderForm;
import models.DtazvPaymentForm;
import models.GenerateOpenPaymentFromTemplateForm;
import models.MovePaymentToFolderForm;
import models.Mt101PaymentForm;
import models.PaymentFilterForm;
import models.PaymentFolderForm;
import models.PaymentForm;
import models.PeriodicParametersForm;
import models.PostbarPaymentForm;
import models.SepaPaymentForm;
import models.SimpleSelectionForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.api.mvc.Call;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.payments.editpayment;
import views.html.payments.newpayment;
import views.html.payments.paymenttemplates;

/**
 * Each action reads the authenticated user name from the request attributes under
 * Security.USERNAME and loads the User from it, so every handler relies on this annotation having
 * run.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public final class PaymentTemplates extends Controller
{

	/**
	 * Set once by the injecting constructor and used to build and bind every form in the actions
	 * below.
	 */
	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	/**
	 * Supplies the executor for the supplyAsync calls in generatePayments and duplicatePayments,
	 * instead of the common fork-join pool.
	 */
	private final ClassLoaderExecutionContext executionContext;

	/**
	 * Same permission query with no folder and no filter condition; details, update, delete,
	 * duplicate and the post-save visibility check use this form and add an id condition on top.
	 */
	public static Query<PaymentTemplate> getQueryCheckPermission(User user)
	{
		return getQueryCheckPermission(user, null, null);
	}

	/**
	 * The result is the base query of templates the user may see. Whether only permitted payments
	 * are shown comes from the user's PAYMENTS preference. Open salaries are excluded when
	 * Util.displayOpenSalaries is false for the user. A template outside this query is treated by
	 * callers as absent, so this method decides both what is listed and what can be opened,
	 * changed, deleted or duplicated.
	 */
	public static Query<PaymentTemplate> getQueryCheckPermission(User user, PaymentFolder paymentFolder, PaymentFilter filter)
	{
		DatabasePreferenceStore prefStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
		Query<PaymentTemplate> query = PaymentTemplate.getDefaultQuery(user, paymentFolder,
				prefStore.getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION),
				!Util.displayOpenSalaries(user));
		// A null filter, an inactive filter, or an active filter with a null template expression
		// all leave the query unchanged; index passes null when the stored filter is inactive.
		if (filter != null && filter.isPaymentsTemplateFilterActive())
		{
			if (filter.getTemplateExpression() != null)
			{
				query.where(filter.getTemplateExpression());
			}
		}
		return query;
	}

	/**
	 * Returns a Base64 string of ASCII JSON holding localized texts for the list page and, when
	 * templates are given, one object per template with its id, amount and currency. With a null
	 * or empty list the "payments" key is left out entirely rather than written as an empty array.
	 */
	public static String loadJsParameters(List<PaymentTemplate> payments, Messages messages)
	{
		ObjectNode jsParameters = Json.newObject(); //create json object
		//different title for pop up delete message
		ObjectNode node = jsParameters.putObject("deleteMessage");
		// The counts 1 and 999 pick the one-item and many-item wording of the same message key,
		// stored under "single" and "multiple" for each message.
		node.put("single", messages.at("paymenttemplates.delete.title", 1));
		node.put("multiple", messages.at("paymenttemplates.delete.title", 999));
		node = jsParameters.putObject("selectFolderMessage");
		node.put("single", messages.at("paymenttemplates.generate.selectfolder", 1));
		node.put("multiple", messages.at("paymenttemplates.generate.selectfolder", 999));
		node = jsParameters.putObject("deleteQuestionMessage");
		node.put("single", BankingApiMessages
				.getString(messages.lang().locale(), "GeneralMessages.confirmDeleteTemplates", 1));
		node.put("multiple", BankingApiMessages
				.getString(messages.lang().locale(), "GeneralMessages.confirmDeleteTemplates", 999));
		// The literal text AMOUNT is passed as a message argument in place of a real amount, so
		// the resulting string carries that word where the total would appear.
		jsParameters.put("selectInfoMessage", BankingApiMessages
				.getString(messages.lang().locale(), "GeneralMessages.totalAmountInfo", 999, "AMOUNT"));
		if (payments != null && !payments.isEmpty())
		{
			ArrayNode paymentsArray = jsParameters.putArray("payments");
			for (PaymentTemplate payment : payments)
			{
				node = paymentsArray.addObject();
				node.put("id", payment.getId());
				node.put("amount", payment.getAmount());
				node.put("currency", payment.getAmountCurrency());
			}
		}
		// asciiStringify escapes every non-ASCII character, so encoding with US_ASCII loses
		// nothing. The Base64 output contains only letters, digits, plus, slash and equals signs.
		return Base64.getEncoder().encodeToString((Json.asciiStringify(jsParameters)).getBytes(StandardCharsets.US_ASCII));
	}

	@Inject
	public PaymentTemplates(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext)
	{
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	/**
	 * Folder creation is done by Payments.createNewFolder; its returned flash map is shown on the
	 * template list without any selection restored.
	 */
	public Result createNewFolder(Http.Request request)
	{
		return redirect(routes.PaymentTemplates.index(false)).flashing(Payments.createNewFolder(request, formFactory, messagesApi));
	}

	/**
	 * The folder is looked up for this user; when none is found an error flash is returned and
	 * Payments.renameFolder is never called.
	 */
	public Result changeFolderName(Http.Request request, Integer folderId)
	{
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		PaymentFolder paymentFolder = PaymentFolder.findById(folderId, user);
		if (paymentFolder == null)
		{
			return redirect(routes.PaymentTemplates.index(false))
					.flashing("error", messages.at("openpayments.folder.foldernotfound"));
		}
		return redirect(routes.PaymentTemplates.index(false))
				.flashing(Payments.renameFolder(request, paymentFolder, formFactory, messagesApi));
	}

	public Result moveToFolder(Http.Request request)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The map returned by Payments.moveToFolder doubles as flash data and a carrier of the
		// moved ids under "paymentIds".
		Map<String, String> flash = Payments.moveToFolder(request, formFactory, messagesApi);
		String paymentIds = flash.get("paymentIds");
		// Removed so the id list is not sent to the browser as a flash message.
		flash.remove("paymentIds");
		// When the move did not report success, the ids are stored as the "selection" property and
		// index(true) reads them back, so the user's rows stay selected for another try. On
		// success the list opens with nothing selected.
		if (!Utils.hasSuccessFlash(flash))
		{
			SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_TEMPLATE);
			sortingHandler.setProperty("selection", paymentIds);
			return redirect(routes.PaymentTemplates.index(true)).flashing(flash);
		}
		return redirect(routes.PaymentTemplates.index(false)).flashing(flash);
	}

	public Result deleteFolder(Http.Request request, Integer folderId)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// The stored Sorting record of the template table is handed to Payments.deleteFolder along
		// with the folder id.
		Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_TEMPLATE);
		return redirect(routes.PaymentTemplates.index(false))
				.flashing(Payments.deleteFolder(request, formFactory, messagesApi, folderId, sorting));
	}

	public Result filterForm(Http.Request request, boolean activateFilter)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		PaymentFilter paymentFilter = PaymentFilter.getFilter(user);
		// Turning the filter off only clears the active flag and saves, so the stored filter
		// values are kept for the next time it is turned on.
		if (!activateFilter)
		{
			paymentFilter.setPaymentsTemplateFilterActive(false);
			paymentFilter.save();
		}
		else
		{
			// The active flag is set before binding, so the entity carries it when
			// saveDataTemplate receives it.
			paymentFilter.setPaymentsTemplateFilterActive(true);
			Form<PaymentFilterForm> filterForm = formFactory.form(PaymentFilterForm.class).bindFromRequest(request);
			// On binding errors the list is rendered directly with the bound form, without a
			// redirect, so the user's input and field errors stay visible; saveDataTemplate is
			// then not called.
			if (filterForm.hasErrors())
			{
				return index(request, filterForm, false);
			}
			PaymentFilterForm formData = filterForm.get();
			formData.saveDataTemplate(paymentFilter);
		}
		return redirect(routes.PaymentTemplates.index(false));
	}

	public Result index(Http.Request request, boolean selectPaymentsAfterRedirect)
	{
		// Route entry; passing null makes the full index fill the filter form from the stored
		// filter.
		return index(request, null, selectPaymentsAfterRedirect);
	}

	public Result index(Http.Request request, Form<PaymentFilterForm> filterForm, boolean selectPaymentsAfterRedirect)
	{
		// Builds the list in fixed steps: folder from stored properties, filter, one-shot
		// selection, permission query, ordering, dialog forms, then loading the rows.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_TEMPLATE);
		//Get folder info
		int folderId = -1;
		try
		{
			// The folder id is kept as text in the sorting properties; when none is stored, or the
			// text is not a number, folderId stays at -1 and only a log entry is written.
			folderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
		} catch (NumberFormatException e)
		{
			BLLoggerPlay.error("Failed to read parameters from sorting properties for open payments table!", e);
		}
		PaymentFolder paymentFolder = Payments.getFolder(user, folderId);

		//Get filter info
		PaymentFilter paymentFilter = PaymentFilter.getFilter(user);
		// A non-null filterForm comes from filterForm after a failed bind and is kept as is so its
		// errors show; otherwise the form is filled from the stored filter.
		if (filterForm == null)
		{
			PaymentFilterForm data = new PaymentFilterForm(paymentFilter);
			filterForm = formFactory.form(PaymentFilterForm.class).fill(data);
		}
		// The form above is still filled from the inactive filter, so its values show. Nulling the
		// entity means getQueryCheckPermission adds no filter condition and the view receives
		// null.
		if (!paymentFilter.isPaymentsTemplateFilterActive())
		{
			paymentFilter = null;
		}

		//Get selection
		String selection = null;
		// The stored selection is used only when the caller asked for it, as moveToFolder does
		// after a failed move.
		if (selectPaymentsAfterRedirect)
		{
			selection = sorting.getProperty("selection");
		}
		// Cleared on every load, so a stored selection applies to exactly one page view; a plain
		// index load afterwards shows nothing selected.
		sorting.setProperty("selection", null);

		//Query
		Query<PaymentTemplate> query = getQueryCheckPermission(user, paymentFolder, paymentFilter);
		sorting.computeForQuery(query);

		//Ordering
		String[] orderColumns;
		// The stored column number maps to entity properties. Column 2 sorts by two properties,
		// and any number outside 0 to 7 is logged as a warning and falls back to sorting by name.
		int sortColumn = sorting.getSortingColumn();
		if (sortColumn == 0)
		{
			orderColumns = new String[] { "name" };
		} else if (sortColumn == 1)
		{
			orderColumns = new String[] { "account.name" };
		} else if (sortColumn == 2)
		{
			orderColumns = new String[] { "orderType", "fileType" };
		} else if (sortColumn == 3)
		{
			orderColumns = new String[] { "recipient" };
		} else if (sortColumn == 4)
		{
			orderColumns = new String[] { "amount" };
		} else if (sortColumn == 5)
		{
			orderColumns = new String[] { "account.iban" };
		} else if (sortColumn == 6)
		{
			orderColumns = new String[] { "folder.name" };
		}
		else if (sortColumn == 7)
		{
			orderColumns = new String[] { "originator" };
		}
		else
		{
			BLLoggerPlay.warning("User " + user.getName() + " (" + user.getId()
					+ ") tried to sort payment templates by unknown column with ID " + sortColumn + "!");
			orderColumns = new String[] { "name" };
		}
		// Builds a comma-separated order clause with the same direction on each property. For
		// column 2 descending the loop yields "orderType DESC,fileType DESC"; for column 4
		// ascending it yields "amount ASC".
		StringBuilder orderString = new StringBuilder();
		for (String sortColumnName : orderColumns)
		{
			// The comma goes only before the second and later properties, so a single column
			// produces no leading separator.
			if (!orderString.isEmpty())
			{
				orderString.append(',');
			}
			orderString.append(sortColumnName);
			if (sorting.isSortingAscending())
			{
				orderString.append(" ASC");
			}
			else
			{
				orderString.append(" DESC");
			}
		}
		query.orderBy(orderString.toString());
		// Adds id descending after the chosen columns, so rows with equal sort values still come
		// back in a fixed order from load to load and across pages.
		query.orderBy().desc("id");

		//Create forms
		Form<PaymentFolderForm> paymentFolderForm = formFactory.form(PaymentFolderForm.class);
		Form<SimpleTextForm> paymentFolderNameForm = formFactory.form(SimpleTextForm.class);
		MovePaymentToFolderForm movePaymentToFolderData = new MovePaymentToFolderForm();
		movePaymentToFolderData.paymentContextType = PaymentContextType.PAYMENT_TEMPLATE;
		Form<MovePaymentToFolderForm> movePaymentToFolderForm = formFactory.form(MovePaymentToFolderForm.class)
				.fill(movePaymentToFolderData);
		GenerateOpenPaymentFromTemplateForm generateOpenPaymentFormData = new GenerateOpenPaymentFromTemplateForm();
		// The generate dialog is preset to the folder being viewed; with no folder or the
		// NULL_FOLDER placeholder the value -2 is used instead.
		generateOpenPaymentFormData.generateFolderId = (paymentFolder == null || PaymentFolder.NULL_FOLDER.equals(paymentFolder))
				? -2 : paymentFolder.getId();
		Form<GenerateOpenPaymentFromTemplateForm> generateOpenPaymentForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class)
				.fill(generateOpenPaymentFormData);

		// The folder and rename forms are prefilled only for a real folder; otherwise they stay
		// empty.
		if (paymentFolder != null && !paymentFolder.equals(PaymentFolder.NULL_FOLDER))
		{
			paymentFolderForm = paymentFolderForm
					.fill(new PaymentFolderForm(null, paymentFolder.getTenant().getId()));
			paymentFolderNameForm = paymentFolderNameForm.fill(new SimpleTextForm(paymentFolder.getName()));
		}
		DeleteFolderForm deleteFolderFormData = new DeleteFolderForm();
		// The delete-folder dialog starts with "dontdelete" for all three kinds of payments, so
		// the user must change a policy on purpose before anything inside the folder is removed.
		deleteFolderFormData.policyForOpenPayments = "dontdelete";
		deleteFolderFormData.policyForPeriodicPayments = "dontdelete";
		deleteFolderFormData.policyForPaymentTemplates = "dontdelete";
		Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class).fill(deleteFolderFormData);

		List<PaymentTemplate> paymentTemplates;
		try
		{
			// A PersistenceException while loading is handed to
			// GeneralUtils.handleLoadOverviewFailed with a route back to this list; the selection
			// property has already been cleared by then.
			paymentTemplates = query.findList();
		} catch (PersistenceException e)
		{
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.PMT_TEMPLATE,
					routes.PaymentTemplates.index(selectPaymentsAfterRedirect));
		}
		return ok(paymenttemplates
				.render(paymentTemplates, sorting, paymentFolder, filterForm, paymentFilter, generateOpenPaymentForm,
						selection, movePaymentToFolderForm, paymentFolderForm, paymentFolderNameForm,
						deleteFolderForm, request, messagesApi.preferred(request)));
	}

	/**
	 * Updates the order by column (clicked order header column).
	 * @return Redirect to the overview
	 */
	public Result indexSort(Http.Request request, int orderColumn, boolean orderIncreasing)
	{
		// Stores the clicked column number and direction for the template table; index turns the
		// number into property names on the next load.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_TEMPLATE);
		sortingHandler.updateSort(orderColumn, orderIncreasing);
		return redirect(routes.PaymentTemplates.index(false));
	}

	/**
	 * Updates the paging.
	 * @param page - current page
	 * @param pageSize - current page size
	 * @param folderId - the folder id
	 * @return Redirect to the overview
	 */
	public Result indexPage(Http.Request request, int page, int pageSize, int folderId)
	{
		// Besides page and page size, the folder id is stored here as text, so switching folders
		// goes through this route; index and newTemplate read it back with "-1" as the default.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.PMT_TEMPLATE);
		sortingHandler.updatePage(page, pageSize);
		sortingHandler.setProperty("folder", String.valueOf(folderId));
		return redirect(routes.PaymentTemplates.index(false));
	}

	/**
	 * Get page with details of a payment template.
	 * @param id - the backend id of the payment template
	 * @return The result
	 */
	public Result details(Http.Request request,  int id)
	{
		// Read-only view of the same page that detailsEdit opens in edit mode.
		return detailsEditmode(request, id, false);
	}

	/**
	 * Get page with details of a payment template in edit mode.
	 * @param id - the backend id of the payment template
	 * @return The result
	 */
	public Result detailsEdit(Http.Request request, int id)
	{
		return detailsEditmode(request, id, true);
	}

	/**
	 * Get page with details of a payment template, edit mode is possible
	 * @param id - the backend id of the payment template
	 * @param editmodeOn - get the data in normal or in edit mode
	 * @return The result
	 */
	public Result detailsEditmode(Http.Request request, int id, boolean editmodeOn)
	{
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));

		//Query
		PaymentTemplate paymentTemplate = getQueryCheckPermission(user).where().eq("id", id).findOne();
		if (paymentTemplate == null)
		{
			// The unrestricted find only picks the error message: "not found" when no such row
			// exists, "no permission" when it exists but the permission query hid it.
			PaymentTemplate paymentExists = DB.find(PaymentTemplate.class, id);
			if (paymentExists == null)
			{
				return redirect(routes.PaymentTemplates.index(false))
						.flashing("error", messages.at("paymenttemplates.notfound"));
			} else
			{
				return redirect(routes.PaymentTemplates.index(false))
						.flashing("error", messages.at("paymenttemplates.nopermission"));
			}
		}
		BankSettings bankSettings = paymentTemplate.getAccount().getBank();
		BankUser bankUser = BankUser.findBankUser(bankSettings, user);
		// When the user is deactivated at the template's bank, the list reopens with index(true),
		// which restores any selection still stored, and shows the error with count 1.
		if (BankUtils.isDeactivated(bankUser))
		{
			return redirect(routes.PaymentTemplates.index(true))
					.flashing("error", messages.at("payment.error.deactivated", 1));
		}
		// The form class is picked by testing the stored payment type against each form's
		// predicate in a fixed order, and the first match wins. SEPA alone also reads the mandate
		// administration setting from the SEPA preferences. A type that no predicate matches
		// redirects with an "unknown type" error.
		boolean allowUnrestrictedRecording = PreferenceUtil.allowUnrestrictedRecipientRecording(user);
		Form<? extends PaymentForm> paymentForm;
		Class<? extends PaymentForm> paymentFormClass;
		try
		{
			DatabasePreferenceStore prefStore = new DatabasePreferenceStore(
					Preference.ApplicationId.PAYMENTS, user);
			boolean saveRecipient = prefStore.getBoolean(PreferenceConstants.SAVE_RECIPIENT);
			if (SepaPaymentForm.isSepaPmtType(paymentTemplate.getPmtType()))
			{
				DatabasePreferenceStore sepaPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
				boolean useMandateAdministration = sepaPreferenceStore
						.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
				paymentForm = formFactory.form(SepaPaymentForm.class)
						.fill(new SepaPaymentForm(paymentTemplate, true, allowUnrestrictedRecording,
								useMandateAdministration, saveRecipient));
				paymentFormClass = SepaPaymentForm.class;
			}
			else if (DtazvPaymentForm.isAzvPmtType(paymentTemplate.getPmtType()))
			{
				paymentForm = formFactory.form(DtazvPaymentForm.class)
						.fill(new DtazvPaymentForm(paymentTemplate, allowUnrestrictedRecording, saveRecipient));
				paymentFormClass = DtazvPaymentForm.class;
			}
			else if (Mt101PaymentForm.isMt101PmtType(paymentTemplate.getPmtType()))
			{
				paymentForm = formFactory.form(Mt101PaymentForm.class)
						.fill(new Mt101PaymentForm(paymentTemplate, allowUnrestrictedRecording, saveRecipient));
				paymentFormClass = Mt101PaymentForm.class;
			}
			else if (PostbarPaymentForm.isPostbarPmtType(paymentTemplate.getPmtType()))
			{
				paymentForm = formFactory.form(PostbarPaymentForm.class)
						.fill(new PostbarPaymentForm(paymentTemplate, true, allowUnrestrictedRecording, saveRecipient));
				paymentFormClass = PostbarPaymentForm.class;
			}
			else if (TaxOfficePaymentForm.isTaxofficePmtType(paymentTemplate.getPmtType()))
			{
				paymentForm = formFactory.form(TaxOfficePaymentForm.class)
						.fill(new TaxOfficePaymentForm(paymentTemplate, true, allowUnrestrictedRecording, saveRecipient));
				paymentFormClass = TaxOfficePaymentForm.class;
			}
			else if (AustrianForeignPaymentForm.isATXPmtType(paymentTemplate.getPmtType()))
			{
				paymentForm = formFactory.form(AustrianForeignPaymentForm.class)
						.fill(new AustrianForeignPaymentForm(paymentTemplate, true, allowUnrestrictedRecording, saveRecipient));
				paymentFormClass = AustrianForeignPaymentForm.class;
			}
			else
			{
				return redirect(routes.PaymentTemplates.index(false))
						.flashing("error", messages.at("paymenttemplates.unknowntype"));
			}
		} catch (PaymentException e)
		{
			BLLoggerPlay.error("Failed to open payment template with ID " + id, e);
			return redirect(routes.PaymentTemplates.index(false)).flashing("HTMLerror",
					messages.at("paymenttemplates.failedtoload", Utils.getLocalizedMessage(e, messages)));
		}

		// Forms for modals
		Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
		Form<PaymentFolderForm> paymentFolderForm = formFactory.form(PaymentFolderForm.class);
		Form<SimpleTextForm> paymentFolderNameForm = formFactory.form(SimpleTextForm.class);
		Form<SimpleTextForm> simpleTextForm = formFactory.form(SimpleTextForm.class);
		Form<SimpleSelectionForm> simpleSelectionForm = formFactory.form(SimpleSelectionForm.class);
		Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
		GenerateOpenPaymentFromTemplateForm generateOpenPaymentFormData = new GenerateOpenPaymentFromTemplateForm();
		// The generate dialog is preset to the template's own folder, or -2 when it has none;
		// unlike index, only null is tested here, not NULL_FOLDER.
		generateOpenPaymentFormData.generateFolderId = (paymentTemplate.getFolder() == null)
				? -2 : paymentTemplate.getFolder().getId();
		Form<GenerateOpenPaymentFromTemplateForm> generateOpenPaymentForm = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).fill(generateOpenPaymentFormData);
		return ok(editpayment.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, id,
				paymentTemplate.getPmtType(), paymentFormClass, null, paymentTemplate.getFolder(),
				simpleSelectionForm, null, deleteFolderForm, paymentFolderForm, paymentFolderNameForm,
				simpleTextForm, periodicParametersForm, generateOpenPaymentForm, editmodeOn, request, messages));
	}

	public Result update(Http.Request request, int id)
	{
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		// Same permission lookup and not-found versus no-permission split as detailsEditmode, so
		// an update can only touch a template the user may see.
		PaymentTemplate paymentTemplate = getQueryCheckPermission(user).where().eq("id", id).findOne();
		if (paymentTemplate == null)
		{
			PaymentTemplate paymentExists = DB.find(PaymentTemplate.class, id);
			if (paymentExists == null)
			{
				return redirect(routes.PaymentTemplates.index(false))
						.flashing("error", messages.at("paymenttemplates.notfound"));
			} else
			{
				return redirect(routes.PaymentTemplates.index(false))
						.flashing("error", messages.at("paymenttemplates.nopermission"));
			}
		}
		Form<? extends PaymentForm> paymentForm;
		// The form class to bind is chosen from the stored template's type, not from request data,
		// so the request cannot switch a template to another payment type.
		PaymentTransferType.PmtType pmtType = paymentTemplate.getPmtType();
		@SuppressWarnings("CheckStyle") PaymentForm data;
		if (SepaPaymentForm.isSepaPmtType(pmtType))
		{
			paymentForm = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
			// Utils.getForm may give null; only SEPA and Austrian forms get setDefaultValues, and
			// a null result is sent to the unknown-type error below.
			data = Utils.getForm(paymentForm);
			if (data != null)
			{
				((SepaPaymentForm)data).setDefaultValues(pmtType);
			}
		}
		else if (DtazvPaymentForm.isAzvPmtType(pmtType))
		{
			paymentForm = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (Mt101PaymentForm.isMt101PmtType(pmtType))
		{
			paymentForm = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (PostbarPaymentForm.isPostbarPmtType(pmtType))
		{
			paymentForm = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType))
		{
			paymentForm = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (AustrianForeignPaymentForm.isATXPmtType(pmtType))
		{
			paymentForm = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
			if (data != null)
			{
				((AustrianForeignPaymentForm)data).setDefaultValues(pmtType);
			}
		}
		else
		{
			return redirect(routes.PaymentTemplates.index(false))
					.flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
		}
		if (data == null)
		{
			return redirect(routes.PaymentTemplates.index(false))
					.flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
		}

		Map<String, String> flash = new HashMap<>();
		Form<DeleteFolderForm> deleteFolderForm = formFactory.form(DeleteFolderForm.class);
		Form<PaymentFolderForm> paymentFolderForm = formFactory.form(PaymentFolderForm.class);
		Form<SimpleTextForm> paymentFolderNameForm = formFactory.form(SimpleTextForm.class);
		Form<SimpleTextForm> simpleTextForm = formFactory.form(SimpleTextForm.class);
		Form<SimpleSelectionForm> simpleSelectionForm = formFactory.form(SimpleSelectionForm.class);
		Form<PeriodicParametersForm> periodicParametersForm = formFactory.form(PeriodicParametersForm.class);
		// Bound from the request rather than left empty so its submitted values survive when the
		// edit page is rendered again.
		Form<GenerateOpenPaymentFromTemplateForm> generateOpenPaymentForm = formFactory
				.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);
		try
		{
			// The form is tied to the existing template id before validation, storing and the error page.
			data.updateVO(PaymentContextType.PAYMENT_TEMPLATE, id, pmtType);
			// Input checks run only when binding gave no errors. validateInputData returns the
			// form to use from here on and may add messages to flash.
			if (!paymentForm.hasErrors())
			{
				paymentForm = data.validateInputData(paymentForm, messages, formFactory, user, flash);
			}
			// Validation errors render the edit page again in edit mode with status 200 instead of
			// redirecting, so the user's input is kept.
			if (paymentForm.hasErrors())
			{
				return ok(editpayment
						.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, id, pmtType,
								data.getClass(), null,
								paymentTemplate.getFolder(), simpleSelectionForm, null, deleteFolderForm, paymentFolderForm,
								paymentFolderNameForm, simpleTextForm, periodicParametersForm, generateOpenPaymentForm,
								true, request, messages));
			}
			// Writes the changes; messages added to flash while storing go out with the redirect
			// below.
			data.store(user, flash, messages);
		} catch (PaymentException e)
		{
			// On a storing failure the edit page is rendered again in edit mode and the localized
			// reason is attached under "HTMLerror".
			BLLoggerPlay.error("Failed to update payment template with ID " + id + "!", e);
			return ok(editpayment
					.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, id, pmtType,
							data.getClass(), null,
							paymentTemplate.getFolder(), simpleSelectionForm, null, deleteFolderForm, paymentFolderForm, paymentFolderNameForm,
							simpleTextForm, periodicParametersForm, generateOpenPaymentForm, true, request, messages))
					.flashing("HTMLerror",
							messages.at("payment.error.failedtosave", Utils.getLocalizedMessage(e, messages)));
		}
		// After saving, the template may no longer pass the permission query; a warning is then
		// added, but the success message and the redirect to details still follow.
		checkPermissionForModifiedPayment(user, paymentForm, messages, flash);
		flash.put("success", messages.at("paymenttemplates.modified"));
		return redirect(routes.PaymentTemplates.details(id)).flashing(flash);
	}

	public Result newTemplate(Http.Request request, String pmtTypeStr)
	{
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		PaymentTransferType.PmtType pmtType;
		try
		{
			// The type arrives as an enum constant name in the URL; a name that is not a constant
			// gives an error redirect instead of an exception.
			pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeStr);
		} catch (IllegalArgumentException e)
		{
			return redirect(routes.PaymentTemplates.index(false))
					.flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
		}
		//Get folder info
		Sorting sorting = Sorting.getSorting(user, Sorting.Table.PMT_TEMPLATE);
		// New templates start in the folder currently shown in the list, read from the same stored
		// "folder" property as in index, with "-1" as the default.
		int folderId = Integer.parseInt(GeneralUtils.getSortingProperties(sorting).getProperty("folder", "-1"));
		Form<? extends PaymentForm> paymentForm;
		try
		{
			PaymentFolder folder = Payments.getFolder(user, folderId);
			DatabasePreferenceStore sepaPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user);
			// The single-booking setting is passed only to the SEPA, tax office and Austrian
			// forms; the other types ignore it.
			boolean singleBooking = sepaPreferenceStore
					.getBoolean(de.garvovio.banking.sepa.PreferenceConstants.DISPLAY_PAYMENT_AS_SINGLE_BOOKING);
			DatabasePreferenceStore paymentPreferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user);
			boolean saveRecipient = paymentPreferenceStore.getBoolean(PreferenceConstants.SAVE_RECIPIENT);
			if (SepaPaymentForm.isSepaPmtType(pmtType))
			{
				paymentForm = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, user, folder, singleBooking, saveRecipient));
			}
			else if (DtazvPaymentForm.isAzvPmtType(pmtType))
			{
				paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, folder, saveRecipient));
			}
			else if (Mt101PaymentForm.isMt101PmtType(pmtType))
			{
				paymentForm = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, folder, saveRecipient));
			}
			else if (PostbarPaymentForm.isPostbarPmtType(pmtType))
			{
				paymentForm = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, user, folder, saveRecipient));
			}
			else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType))
			{
				paymentForm = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, user, folder, singleBooking, saveRecipient));
			}
			else if (AustrianForeignPaymentForm.isATXPmtType(pmtType))
			{
				AustrianForeignPaymentForm form = new AustrianForeignPaymentForm(PaymentContextType.PAYMENT_TEMPLATE, pmtType, user, folder, singleBooking, saveRecipient);
				paymentForm = formFactory.form(AustrianForeignPaymentForm.class).fill(form);
			}
			else
			{
				return redirect(routes.PaymentTemplates.index(false))
						.flashing("error", messages.at("paymenttemplates.unknowntype"));
			}
		} catch (PaymentException e)
		{
			BLLoggerPlay.error("Failed to open new payment template for order type " + pmtTypeStr, e);
			return redirect(routes.PaymentTemplates.index(false)).flashing("HTMLerror",
					messages.at("paymenttemplates.failedtoload", Utils.getLocalizedMessage(e, messages)));
		}
		// User defaults are loaded into the new form only when it has no errors, since get on a
		// form with errors cannot be used.
		if (!paymentForm.hasErrors())
		{
			paymentForm.get().loadDefaultFormSettings(user);
		}
		// The empty map lets the shared new-payment view be rendered with no messages.
		Map<String, String> flashMap = new HashMap<>();
		return ok(newpayment.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, pmtType, flashMap, request, messages));
	}

	public Result create(Http.Request request, String pmtTypeStr)
	{
		Messages messages = messagesApi.preferred(request);
		PaymentTransferType.PmtType pmtType;
		try
		{
			// Parsed the same way as in newTemplate; an unknown name redirects with the type text.
			pmtType = PaymentTransferType.PmtType.valueOf(pmtTypeStr);
		} catch (IllegalArgumentException e)
		{
			return redirect(routes.PaymentTemplates.index(false))
					.flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeStr));
		}
		Form<? extends PaymentForm> paymentForm;
		@SuppressWarnings("CheckStyle") PaymentForm data;
		// Binding chooses the form class by type exactly as update does, with setDefaultValues
		// only for SEPA and Austrian forms.
		if (SepaPaymentForm.isSepaPmtType(pmtType))
		{
			paymentForm = formFactory.form(SepaPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
			if (data != null)
			{
				((SepaPaymentForm)data).setDefaultValues(pmtType);
			}
		}
		else if (DtazvPaymentForm.isAzvPmtType(pmtType))
		{
			paymentForm = formFactory.form(DtazvPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (Mt101PaymentForm.isMt101PmtType(pmtType))
		{
			paymentForm = formFactory.form(Mt101PaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (PostbarPaymentForm.isPostbarPmtType(pmtType))
		{
			paymentForm = formFactory.form(PostbarPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (TaxOfficePaymentForm.isTaxofficePmtType(pmtType))
		{
			paymentForm = formFactory.form(TaxOfficePaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
		}
		else if (AustrianForeignPaymentForm.isATXPmtType(pmtType))
		{
			paymentForm = formFactory.form(AustrianForeignPaymentForm.class).bindFromRequest(request);
			data = Utils.getForm(paymentForm);
			if (data != null)
			{
				((AustrianForeignPaymentForm)data).setDefaultValues(pmtType);
			}
		}
		else
		{
			// No predicate matched, so both stay null and the method falls through to the
			// unknown-type error at its end.
			paymentForm = null;
			data = null;
		}
		if (paymentForm != null && data != null)
		{
			User user = User.getUser(request.attrs().get(Security.USERNAME));
			Map<String, String> flash = new HashMap<>();
			try
			{
				// The originating account is required before anything else, because it fixes the
				// bank that decides order type and BTF; without it the form is shown again with a
				// field error.
				String originatorAccountId = Utils.fieldValue(paymentForm, "originatorAccountId");
				if (originatorAccountId == null)
				{
					paymentForm = paymentForm.withError("originatorAccountId", "error.invalid");
					return ok(newpayment.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, pmtType, flash, request, messages));
				}
				BankSettings bankSetting = Account.findById(Integer.parseInt(originatorAccountId)).getBank();
				// Order type and BTF depend on the account's bank and the payment type. An order
				// type that Util.isOrderType rejects is only logged, and saving goes on.
				String orderType = SendParameters.getOrderType(bankSetting, pmtType);
				String btf = SendParameters.getBTF(bankSetting, pmtType);
				if (!Util.isOrderType(orderType))
				{
					BLLoggerPlay
							.warning("Try to save payment template with unexpected order type '" + orderType + "'");
				}
				// The new record is set up before validation so the checks and the store call both
				// work on it; the final null argument is passed through unchanged.
				data.createNewVO(PaymentContextType.PAYMENT_TEMPLATE, pmtType, orderType, btf, null);
				if (!paymentForm.hasErrors())
				{
					paymentForm = data.validateInputData(paymentForm, messages, formFactory, user, flash);
				}
				if (paymentForm.hasErrors())
				{
					return ok(
							newpayment.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, pmtType, flash, request, messages));
				}
				// After a successful store, checkPermissionForModifiedPayment looks the new
				// template up by the database id held in the form.
				data.store(user, flash, messages);
			} catch (PaymentException e)
			{
				BLLoggerPlay.error("Failed to create payment template with payment type " + pmtTypeStr + "!", e);
				return ok(newpayment
						.render(paymentForm, PaymentContextType.PAYMENT_TEMPLATE, pmtType, flash, request, messages))
						.flashing("HTMLerror", messages.at("payment.error.failedtosave",
								Utils.getLocalizedMessage(e, messages)));
			}
			checkPermissionForModifiedPayment(user, paymentForm, messages, flash);
			flash.put("success", messages.at("paymenttemplates.created"));
			return redirect(routes.PaymentTemplates.index(false)).flashing(flash);
		}
		// Reached when the type matched no form class or Utils.getForm gave null.
		return redirect(routes.PaymentTemplates.index(false))
				.flashing("error", messages.at("payment.error.unknownpaymenttype", pmtType));
	}

	public CompletionStage<Result> generate(Http.Request request)
	{
		// Used for a multi-row selection; the ids then come from the bound form itself.
		return generatePayments(request, null);
	}

	/**
	 * @param paymentId Null, if there are more than one payment templates selected.
	 * @return The result
	 */
	public CompletionStage<Result> generatePayment(Http.Request request, Integer paymentId)
	{
		return generatePayments(request, paymentId);
	}

	/**
	 * Request-bound values (messages, user, bound form) are taken on the calling thread and only
	 * then captured by the async task. A single id replaces the form's id list and sends the user
	 * back to that template's details; otherwise the user goes back to the list.
	 */
	public CompletionStage<Result> generatePayments(Http.Request request, Integer paymentId)
	{
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<GenerateOpenPaymentFromTemplateForm> form = formFactory.form(GenerateOpenPaymentFromTemplateForm.class).bindFromRequest(request);
		Call redirect;
		if (paymentId != null)
		{
			// The id is written into the bound form object, so validate and generate in the async
			// block work on this one template.
			if (!form.hasErrors())
			{
				form.get().paymentIds = paymentId.toString();
			}
			redirect = routes.PaymentTemplates.details(paymentId);
		} else
		{
			redirect = routes.PaymentTemplates.index(false);
		}
		CompletableFuture<Result> future = CompletableFuture.supplyAsync(() -> {
			Map<String, String> flash = new HashMap<>();
			if (!form.hasErrors())
			{
				// When validation fails the user always goes to the list, even for a single
				// template, with whatever validate put in flash.
				if (!form.get().validate(user, flash, messages))
				{
					return redirect(routes.PaymentTemplates.index(false)).flashing(flash);
				}
			}
			// With binding errors neither validate nor generate runs, and the redirect carries an
			// empty flash.
			if (!form.hasErrors())
			{
				form.get().generate(user, flash, messages);
			}
			return redirect(redirect).flashing(flash);
		}, executionContext.current());
		return future;
	}

	public Result delete(Http.Request request)
	{
		return deletePayments(request, null);
	}

	/**
	 * @param paymentId Null, if there are more than one payment templates selected.
	 * @return The result
	 */
	public Result deletePayment(Http.Request request, Integer paymentId)
	{
		return deletePayments(request, paymentId);
	}

	/**
	 * Deletes only what the user may see. With 3 ids requested and 2 visible, findIds returns 2,
	 * those 2 are deleted and the flash says "success" with count 2; the third is left untouched
	 * without a separate message.
	 */
	public Result deletePayments(Http.Request request, Integer paymentId)
	{
		Messages messages = messagesApi.preferred(request);
		List<Integer> paymentIds;
		Result result;
		if (paymentId != null)
		{
			// A single id needs no form; otherwise the ids come from the submitted selection text
			// through GeneralUtils.getSelectionIds.
			paymentIds = Collections.singletonList(paymentId);
		} else
		{
			Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
			String selection = form.get().text;
			paymentIds = GeneralUtils.getSelectionIds(selection);
		}
		String flashKey;
		String flashValue;
		// An empty id list means nothing was selected, which gives an error without touching the
		// database.
		if (!paymentIds.isEmpty())
		{
			User user = User.getUser(request.attrs().get(Security.USERNAME));
			Query<PaymentTemplate> query = getQueryCheckPermission(user).where().in("id", paymentIds).query();
			// Drops any ordering the base query carries, since only ids are fetched.
			query.order().clear();
			List<Object> deletedPaymentIds = query.findIds();
			// The entities are loaded before the bulk delete because logging needs each template
			// and the rows are gone after deleteAll.
			List<PaymentTemplate> deletedPayments = DB.find(PaymentTemplate.class).where().in("id", deletedPaymentIds).findList();
			for (PaymentTemplate payment : deletedPayments)
			{
				Logger.logPaymentTemplateDeleted(user, payment);
			}
			DB.deleteAll(PaymentTemplate.class, deletedPaymentIds);
			// When none of the requested ids were visible, nothing is deleted and the same message
			// with count 0 goes out as a warning instead of success.
			if (deletedPaymentIds.isEmpty())
			{
				flashKey = "warning";
			}
			else
			{
				flashKey = "success";
			}
			flashValue = messages.at("paymenttemplates.deleted", deletedPaymentIds.size());
		} else
		{
			flashKey = "error";
			flashValue = messages.at("payment.error.nopaymentsselected");
		}
		result = redirect(routes.PaymentTemplates.index(false)).flashing(flashKey, flashValue);
		return result;
	}

	public CompletionStage<Result> duplicate(Http.Request request)
	{
		return duplicatePayments(request, null);
	}

	/**
	 * @param paymentId Null, if there are more than one payment templates selected.
	 * @return The result
	 */
	public CompletionStage<Result> duplicatePayment(Http.Request request, Integer paymentId)
	{
		return duplicatePayments(request, paymentId);
	}

	/**
	 * A single id returns to that template's details, a selection to the list. The ids are parsed,
	 * checked for permission and copied inside the async task on the executor from
	 * executionContext.current().
	 */
	public CompletionStage<Result> duplicatePayments(Http.Request request, Integer paymentId)
	{
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		String paymentIdsText;
		Call redirect;
		if (paymentId != null)
		{
			paymentIdsText = paymentId.toString();
			redirect = routes.PaymentTemplates.details(paymentId);
		} else
		{
			Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
			paymentIdsText = form.get().text;
			redirect = routes.PaymentTemplates.index(false);
		}
		CompletableFuture<Result> future = CompletableFuture.supplyAsync(() -> {
			List<Integer> paymentsToDuplicate = GeneralUtils.getSelectionIds(paymentIdsText);
			List<PaymentTemplate> paymentTemplates;
			// With no parsed ids, or none the user may see, the result is an error flash with the
			// "not found" message.
			if (paymentsToDuplicate.isEmpty())
			{
				paymentTemplates = null;
			} else
			{
				paymentTemplates = getQueryCheckPermission(user).where().in("id", paymentsToDuplicate).findList();
			}
			if (paymentTemplates != null && !paymentTemplates.isEmpty())
			{
				int generatedCount = 0;
				Map<String, String> flash = new HashMap<>();
				// PaymentHandler.USED_TEMPLATE_NAMES is shared static state. Holding its lock for
				// the whole batch means one duplication run at a time uses it, and it is cleared
				// before and after so names from another run do not carry over.
				synchronized (PaymentHandler.USED_TEMPLATE_NAMES)
				{
					PaymentHandler.USED_TEMPLATE_NAMES.clear();
					for (PaymentTemplate paymentToDuplicate : paymentTemplates)
					{
						PaymentTransferType.PmtType pmtType = paymentToDuplicate.getPmtType();
						PaymentFolder folder = paymentToDuplicate.getFolder();
						try
						{
							// Each copy is built by the handler for the template's type and
							// payment data, with the original bank, name and folder, then saved
							// and logged.
							PaymentHandler<?> handler = PaymentHandler.getHandler(pmtType, paymentToDuplicate.getPaymentData());
							PaymentTemplate generatedPayment = handler.createPaymentTemplate(paymentToDuplicate.getBank(),
									pmtType, paymentToDuplicate.getName(), folder);
							generatedPayment.save();
							Logger.logPaymentTemplateCreated(user, generatedPayment);
							generatedCount++;
						} catch (PaymentException e)
						{
							BLLoggerPlay.error("Failed to duplicate payment template!", e);
							Utils.addToFlash(flash, "HTMLerror", messages.at("paymenttemplates.failedtoduplicate", Utils.getLocalizedMessage(e, messages)));
						}
					}
					PaymentHandler.USED_TEMPLATE_NAMES.clear();
				}
				// The count decides the flash key: 0 copies gives a warning, 1 or more gives
				// success, both with the same message and count.
				if (generatedCount == 0)
				{
					flash.put("warning", messages.at("paymenttemplates.duplicated", generatedCount));
				} else
				{
					flash.put("success", messages.at("paymenttemplates.duplicated", generatedCount));
				}
				return redirect(redirect).flashing(flash);
			}
			return redirect(redirect).flashing("error", messages.at("paymenttemplates.notfound"));
		}, executionContext.current());
		return future;
	}

	/**
	 * If the updated payment is not visible because of permission issues, we
	 * will set a warning flash message.
	 */
	private void checkPermissionForModifiedPayment(User user, Form<? extends PaymentForm> paymentForm,
			Messages messages, Map<String, String> flashMap)
	{
		// The form must hold the saved record's database id by now; requireNonNull throws
		// NullPointerException if getDatabaseId is null. A null lookup result adds a warning
		// naming the payment type's enum constant.
		Query<PaymentTemplate> queryCheck = getQueryCheckPermission(user);
		queryCheck.where().eq("id", Objects.requireNonNull(paymentForm.get().getDatabaseId()));
		PaymentTemplate payment = queryCheck.findOne();
		if (payment == null)
		{
			String orderType = paymentForm.get().getPmtType().name();
			flashMap.put("warning", messages.at("payment.warning.missingpermissionforpayment", orderType));
		}
	}
}

/*
 * Serves the history pages for DES orders that were signed or rejected, with the boolean signed
 * choosing the signed list (DS_SIGNED) or the rejected list (DS_REJECTED) in each action. The
 * index actions rebuild the list from the user's stored SendFilter and SortingHandler state, while
 * the sort, page and filter actions only store new state and redirect back to index, which reads
 * it again. The details, print, protocol, save, export and payment-detail actions each load a
 * DsOrderDetails by id and check the user's account permissions before they render a page or
 * stream a workspace file. Print, save and export run their blocking work through
 * CompletableFuture.supplyAsync on the injected execution context. The public static helpers,
 * which none of the actions here call, format signatures, states, protocol entries, button
 * visibility and a Base64 JavaScript configuration for display.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.OrderPermissionChecker;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DSPrinter;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.ProtocolPrinter;
import de.garvovio.banking.api.ProtocolUtil;
import de.garvovio.banking.api.SendOrderNameHandler;
import de.garvovio.banking.api.SendStateUtil;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.api.dta.DTAZVPaymentCsvExport;
import de.garvovio.banking.api.sepa.SEPAPaymentDataCsvExport;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.DsSigningInfo;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.orders.HVTOrderInfo;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;
import de.garvovio.format.ptk2.Result;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.pdf.PDFException;
import de.garvovio.persistence.DBType;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.DtazvPaymentForm;
import models.HvtPaymentForm;
import models.Mt101PaymentForm;
import models.PaymentForm;
import models.PostbarPaymentForm;
import models.SendFilterForm;
import models.SepaPaymentForm;
import models.TaxOfficePaymentForm;
import models.payments.AustrianForeignPaymentHandler;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PostbarPaymentHandler;
import models.payments.TaxOfficePaymentHandler;

import org.xml.sax.SAXException;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Security;

import views.Utils;
import views.html.orders.deshistory;
import views.html.orders.deshistorydetails;
import views.html.orders.deshistorypaymentdetails;

/**
 * Every action needs a request that passed the DES authenticator; the actions then resolve the
 * current User from the Security.USERNAME request attribute.
 */
@Security.Authenticated(AuthenticatorFor.DES.class)
public final class DesHistory extends Controller {

	/**
	 * Builds the SendFilterForm for the filter bar and the typed payment forms shown by
	 * paymentDetails.
	 */
	private final FormFactory formFactory;
	
	private final MessagesApi messagesApi;
	
	/**
	 * Its current() executor is passed to each supplyAsync call, so the asynchronous print, save
	 * and export bodies run in this context and not on the common fork-join pool.
	 */
	private final ClassLoaderExecutionContext executionContext; 
		
	/**
	 * A null done count counts as 0 and a null required count as 1, so an order with no values and
	 * no signing infos is formatted with the arguments 0 and 1.
	 */
	public static String getSignatures(DsOrderDetails order, Messages messages) {
		int done = (order.getNumSigDone() != null ? order.getNumSigDone().intValue() : 0);
		int required = (order.getNumSigRequired() != null ? order.getNumSigRequired().intValue() : 1);
		// Example: numSigDone 1, numSigRequired 2 and three signing infos give done = 3 and
		// required = 3, so the text shows every recorded signer as complete and never more done
		// than required.
		if (done < order.getSigningInfos().size()) { // more signing infos than recorded signatures
			done = order.getSigningInfos().size();
			required = done;
		}
		return MessageFormat.format(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.numsignature"), done, required);
	}

	/**
	 * Builds the localized state text from the order state and an optional error message, which
	 * stays null when the order has no error code or no lookup matches it.
	 */
	public static String getState(DsOrderDetails order, Messages messages) {
		Locale locale = messages.lang().locale();
		String errorMsg = null;
		if (order.getErrorCode() != null && !order.getErrorCode().isEmpty()) {
			// An error code that starts with a digit is parsed as a number and looked up as a PTK
			// Result. Any other code is treated as a HAC reason for the FILE_UPLOAD action.
			if (Character.isDigit(order.getErrorCode().charAt(0))) {
				Result result = Result.getInstance(Integer.parseInt(order.getErrorCode()));
				if (result != null) {
					errorMsg = result.toString(locale); 
				}
			} else {
				errorMsg = HAC30Entry.getReasonMessage(locale, order.getErrorCode(), HAC30Entry.Action.FILE_UPLOAD);
			}
		}
		return SendStateUtil.getStateFilterText(order.getState(), errorMsg, locale);
	}

	/**
	 * The stored action is an ordinal into HAC30Entry.Action. A null value or one outside 0 to
	 * values().length - 1 gives an empty string, so a bad value never indexes out of the array.
	 */
	public static String getProtocolAction(HacEntry hac, Locale locale) {
		if (hac.getAction() == null || hac.getAction().intValue() < 0 || hac.getAction().intValue() >= HAC30Entry.Action.values().length) {
			return "";
		} else {
			return HAC30Entry.getActionRepresentation(locale, HAC30Entry.Action.values()[hac.getAction().intValue()]);
		}
	}

	/**
	 * Looks up a login user by the entry's bank, user id and customer id. When one is found the
	 * result is "Name (representation)", otherwise only the representation stored on the entry.
	 */
	public static String getHACActionUser(HacEntry hac) {
		String hacUserDefaultName = hac.getUserRepresentation();
		User hacUser = BankUser.findLoginUserByUserIdAndCustomerId(hac.getBank(), hac.getUserId(), hac.getCustomerId());
		if (hacUser != null) {
			return hacUser.getName() + " (" + hacUserDefaultName + ")";
		} else {
			return hacUserDefaultName;
		}
	}

	/**
	 * Uses the same ordinal range check as getProtocolAction, but an invalid action is passed on
	 * as null so the reason can still be resolved without an action context.
	 */
	public static String getProtocolReason(HacEntry hac, Locale locale) {
		HAC30Entry.Action action;
		if (hac.getAction() == null || hac.getAction().intValue() < 0 || hac.getAction().intValue() >= HAC30Entry.Action.values().length) {
			action = null;
		} else {
			action = HAC30Entry.Action.values()[hac.getAction().intValue()];
		}
		String result = HAC30Entry.getReasonMessage(locale, hac.getReason(), action);
		// A reason that cannot be resolved becomes an empty string, so callers never receive null.
		return Objects.requireNonNullElse(result, "");
	}
	
	/**
	 * 0 == display nothing, 1 == display view details button only, 2 == display save original button only, 3 == display both buttons 
	 */
	public static short showPaymentDetailsAndSaveButtons(DsOrderDetails dsOrderDetails, User user) {
		// Orders without a data file and calls without a user show neither button.
		if (dsOrderDetails == null || dsOrderDetails.getDataFile() == null) {
			return 0;
		}
		if (user == null) {
			return 0;
		}
		Tenant tenant = dsOrderDetails.getBank().getTenant();
		// The result works as two bits: 1 is the details button and 2 is the save button, so it
		// starts at 3 and each step below removes one of them.
		short result = 3;
		// The details button is dropped when no payment handler exists for the payment type or the
		// user's banking preference for displaying DS details is off, for example 3 becomes 2.
		if (!PaymentHandler.isHandlerPresent(dsOrderDetails.getPmtType()) || !new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user, tenant).getBoolean(PreferenceConstants.DS_DISPLAY_DETAILS)) {
			result--;
		}
		// The salary check runs only for users who may not see salaries and only for credit
		// payments or orders with no payment type. A data file that is no longer on disk hides
		// both buttons.
		if (!Util.displaySalaries(user) && (dsOrderDetails.getPmtType() == null || SepaApi.isCreditPmtType(dsOrderDetails.getPmtType()))) {
			File file = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
			if (!file.isFile()) {
				return 0;
			}
			InputStream inputStream = null;
			try {
				inputStream = EncryptData.getInstance().openInputStream(file);
				boolean foundSalaryPayment = false;
				// The data file is stored encrypted, so it is read through EncryptData. The scan
				// stops at the first salary payment it finds.
				for (PaymentHandler<?> handler : PaymentHandler.getHandlers(inputStream, dsOrderDetails.getPmtType(), dsOrderDetails.getBank().getCountryCode())) {
					if (handler.isSalaryPayment()) {
						foundSalaryPayment = true;
						break;
					}
				}
				if (foundSalaryPayment) {
					// With salaries hidden completely both buttons disappear. Otherwise only the
					// save button is removed: 3 becomes 1 and 2 becomes 0.
					if (Util.hideSalariesCompletely(user)) {
						return 0;
					} else {
						return (short) (result - 2);
					}
				}
			} catch (PaymentException | java.io.IOException | java.security.GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to load payment details for DES order " + dsOrderDetails.getId(), e);
				// When the payment data cannot be read, the result is 2 (save button only),
				// whatever the details step decided before.
				return 2;
			} finally {
				// Runs on every path, including the early returns inside the try, so the
				// decrypting stream is always closed.
				Util.closeStream(inputStream);
			}
		}
		return result;
	}
	
	public static String loadIndexJsParameters(Messages messages, boolean signed, List<DsOrderDetails> edsList) {
		// build JSON configuration object
		ObjectNode resultJson = Json.newObject();
		resultJson.put("fetchingMessage", messages.at("deshistory.fetching"));
		ObjectNode node = resultJson.putObject("deleteTitle");
		// The counts 0, 1 and 999 only pick the plural forms of the message, which the script gets
		// as none, single and multiple.
		node.put("none", messages.at("deshistory.delete.title", 0));
		node.put("single", messages.at("deshistory.delete.title", 1));
		node.put("multiple", messages.at("deshistory.delete.title", 999));
		node = resultJson.putObject("deleteQuestion");
		node.put("none", messages.at("deshistory.delete.question", 0));
		node.put("single", messages.at("deshistory.delete.question", 1));
		node.put("multiple", messages.at("deshistory.delete.question", 999));
		resultJson.put("refreshLink", routes.Sent.update().toString());
		resultJson.put("indexLink", routes.DesHistory.index(signed).toString());
		resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());
		// The paymentInfos array is written only for a non-empty list. A null amount leaves out
		// the amount key but still writes the id and currency.
		if (edsList != null && ! edsList.isEmpty()) {
			ArrayNode send_items = resultJson.putArray("paymentInfos");
			for (DsOrderDetails sent : edsList) {
				ObjectNode sendItem = send_items.addObject();
				sendItem.put("id", sent.getId());
				if (sent.getAmount() != null) {
					sendItem.put("amount", sent.getAmount().toPlainString());
				}
				sendItem.put("currency", sent.getAmountCurrency());
			}
		}
		// Json.asciiStringify escapes non-ASCII characters, so encoding the text as US-ASCII loses
		// nothing before it is Base64-encoded for embedding.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	@Inject
	public DesHistory(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	/**
	 * Fills the filter form from the user's stored filter and lets internalIndex run the query and
	 * render the page.
	 */
	public play.mvc.Result index(Http.Request request, boolean signed) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SendFilter sendFilter =  SendFilter.getFilter(user);
		Form<SendFilterForm> filterForm = formFactory.form(SendFilterForm.class).fill(new SendFilterForm(sendFilter, true));
		return internalIndex(request, signed, user, filterForm, sendFilter);
	}
	
	/**
	 * Stores the chosen column and direction in the sort state of the table picked by signed. The
	 * redirect makes index read the stored state back, so a reload does not repeat the change.
	 */
	public play.mvc.Result indexSort(Http.Request request, int sort, boolean asc, boolean signed) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting;
		if (signed) {
			sorting = new SortingHandler(user, Sorting.Table.DS_SIGNED);
		} else {
			sorting = new SortingHandler(user, Sorting.Table.DS_REJECTED);
		}
		sorting.updateSort(sort, asc);
		return redirect(routes.DesHistory.index(signed));
	}
	
	/**
	 * Stores the page number and page size for the selected table, then redirects to index in the
	 * same way as indexSort.
	 */
	public play.mvc.Result indexPage(Http.Request request, int pageNumber, int pageSize, boolean signed) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SortingHandler sorting;
		if (signed) {
			sorting = new SortingHandler(user, Sorting.Table.DS_SIGNED);
		} else {
			sorting = new SortingHandler(user, Sorting.Table.DS_REJECTED);
		}
		sorting.updatePage(pageNumber, pageSize);
		return redirect(routes.DesHistory.index(signed));
	}
	
	/**
	 * Both filter actions share internalFilter, and the boolean picks the signed or the rejected
	 * filter.
	 */
	public play.mvc.Result filterSigned(Http.Request request, boolean active) {
		return internalFilter(request, true, active);
	}

	public play.mvc.Result filterRejected(Http.Request request, boolean active) {
		return internalFilter(request, false, active);
	}
	
	/**
	 * Runs three checks in order: the order must exist, the user must have account permissions for
	 * it, and the user must have a bank user for the order's bank. Each failing check redirects to
	 * index with a flash error.
	 */
	public play.mvc.Result details(Http.Request request, boolean signed, Integer id) {
		Messages messages = messagesApi.preferred(request);
		DsOrderDetails order = DB.find(DsOrderDetails.class, id);
		if (order == null) {
			return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("deshistory.notfound"));
		}
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
		if (!permissionChecker.hasAccountPermissions(user, order)) {
			return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
		}
		if (BankUser.findBankUser(order.getBank(), user) == null) {
			return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("desoverview.nobankpermission"));
		}
		// HAC entries take priority. PTK entries are loaded only when the order has no HAC
		// entries, and ptks stays null otherwise.
		List<HacEntry> hacs = ProtocolUtil.getHacEntries(order).findList();
		List<PtkEntry> ptks;
		if (hacs.isEmpty()) {
			ptks = ProtocolUtil.getPtkEntries(order).findList();
		} else {
			ptks = null;
		}
		return ok(deshistorydetails.render(order, signed, hacs, ptks, request, messages));
	}

	/**
	 * Prints one PDF per selected order. One order is streamed as a PDF, and several are packed
	 * into a ZIP named after the localized "orders" text.
	 */
	public CompletionStage<play.mvc.Result> print(Http.Request request, boolean signed, String ids) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		// User, messages and ids are resolved on the request thread before the asynchronous part,
		// which only uses these captured values.
		List<Integer> orderIds = GeneralUtils.getSelectionIds(ids);
		return CompletableFuture.supplyAsync(() -> {
			// Ids that match no order are dropped without a message. Only a selection in which
			// none are found leads to the not-found redirect.
			List<DsOrderDetails> orders = orderIds.stream().map(id -> DB.find(DsOrderDetails.class, id)).filter(Objects::nonNull).toList();
			if (orders.isEmpty()) {
				return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("deshistory.notfound"));
			}
			// One order without permission stops the whole print, so no partial result is
			// returned.
			for (DsOrderDetails dsOrderDetails : orders) {
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
					return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
				}
			}
			// build signingInfos
			Map<DsOrderDetails, List<DSPrinter.UserInfo>> signersByOrder = new HashMap<>();
			for (DsOrderDetails desOrder : orders) {
				List<DSPrinter.UserInfo> signers = new ArrayList<>();
				signersByOrder.put(desOrder, signers);
				if (desOrder.getSigningInfos() != null) {
					for (DsSigningInfo signer : desOrder.getSigningInfos()) {
						signers.add(new DSPrinter.UserInfo(signer));
					}
				}
			}
			// Each order's ticket bytes become a string, and a missing ticket is mapped to null.
			Map<DsOrderDetails, String> ticketByOrder = new HashMap<>();
			for (DsOrderDetails desOrder : orders) {
				String ticket = null;
				if (desOrder.getTicket() != null) {
					try {
						// The ticket is decoded as ISO-8859-15. The catch only runs if the charset
						// is unsupported, and it then falls back to the platform default charset.
						ticket = new String(desOrder.getTicket(), "ISO-8859-15");
					} catch (final UnsupportedEncodingException e) {
						ticket = new String(desOrder.getTicket());
					}
				}
				ticketByOrder.put(desOrder, ticket);
			}
			// An order without a data file is mapped to null, and DSPrinter receives that null.
			Map<DsOrderDetails, File> dataFileByOrder = new HashMap<>();
			for (DsOrderDetails desOrder : orders) {
				File dataFile;
				if (desOrder.getDataFile() != null) {
					dataFile = WorkspaceFileSystem.getFile(desOrder.getDataFile());
				} else {
					dataFile = null;
				}
				dataFileByOrder.put(desOrder, dataFile);
			}
			try {
				Map<DsOrderDetails, File> printedFilesByOrder = new HashMap<>();
				for (DsOrderDetails dsOrderDetails : orders) {
					boolean printLogo = GeneralUtils.printLogo(user);
					// The last argument is true only for rejected orders. The user, locale, logo
					// setting and file handlers are the same for every order in the selection.
					File file = DSPrinter.print(dsOrderDetails.getFileType(), dsOrderDetails.getOrderId(), new DSPrinter.UserInfo(dsOrderDetails),
							signersByOrder.get(dsOrderDetails), ticketByOrder.get(dsOrderDetails), dsOrderDetails.getBank(), 
							dataFileByOrder.get(dsOrderDetails), new DesOverview.WebDataFilePrintHandler(messages, user), user, messages.lang().toLocale(),
							printLogo, new SendOrderNameHandler(user), null, dsOrderDetails.getAdditionalOrderInfo(),
							dsOrderDetails.getType() == DsOrderDetails.Type.REJECTED);
					// The name prefix is fileType-orderId, for example the file type, a hyphen and
					// then the order id.
					String prefix = dsOrderDetails.getFileType() + "-" + dsOrderDetails.getOrderId();
					Util.applyPreferencesToPdf(file, user, prefix, messages.lang().toLocale(), null, null, printLogo);
					printedFilesByOrder.put(dsOrderDetails, file);
				}
				if (orders.size() == 1) {
					File printedFile = printedFilesByOrder.get(orders.get(0));
					return GeneralUtils.supplyWorkspaceFile(printedFile, true, true).as("application/pdf")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(printedFile.getName()));
				} else {
					// The ZIP entries follow the HashMap's iteration order, which need not match
					// the order of the selection.
					List<File> fileList = new ArrayList<>(printedFilesByOrder.values());
					return GeneralUtils.supplyZipFile(fileList, true, true).as("application/zip")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orders") + ".zip"));
				}
			} catch (java.security.GeneralSecurityException | java.io.IOException | PDFException e) {
				BLLoggerPlay.error("Failed to print locale DS order!", e);
				return redirect(routes.DesHistory.index(signed)).flashing(
					"HTMLerror", messages.at("desoverview.printfailed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}
	
	/**
	 * Prints the protocol of one order as a PDF. The HAC or PTK choice follows the same rule as
	 * details and also sets the report name.
	 */
	public CompletionStage<play.mvc.Result>printProtocol(Http.Request request, boolean signed, int id) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		return CompletableFuture.supplyAsync(() -> {
			DsOrderDetails dsOrderDetails = DB.find(DsOrderDetails.class, id);
			if (dsOrderDetails == null) {
				return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("deshistory.notfound"));
			}
			OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
			if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
				return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
			}
			List<HacEntry> hacs = ProtocolUtil.getHacEntries(dsOrderDetails).findList();
			List<PtkEntry> ptks;
			String protocolName;
			if (hacs.isEmpty()) {
				ptks = ProtocolUtil.getPtkEntries(dsOrderDetails).findList();
				protocolName = "PTKReport";
			} else {
				ptks = null;
				protocolName = "HACReport";
			}
			ProtocolPrinter printer = new ProtocolPrinter(protocolName, 
				BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder", dsOrderDetails.getFileType(), dsOrderDetails.getOrderId()));
			boolean printLogo = GeneralUtils.printLogo(user);
			// The outer try catches failures that make a PDF impossible. The inner steps handle
			// problems that still leave a usable PDF.
			try {
				File file = null;
				try {
					file = printer.createDocument(messages.lang().toLocale(), false, printLogo);
					for (HacEntry hac : hacs) {
						printer.addHac(hac);
					}
					if (ptks != null) {
						for (PtkEntry ptk : ptks) {
							printer.addPtk(ptk);
						}
					}
				} finally {
					try {
						printer.close();
					} catch (final IOException e) {
						BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
					}
				}
				// If applying user preferences fails, the error is logged and the PDF is delivered
				// without them.
				try {
					Util.applyPreferencesToPdf(file, user, null, messages.lang().toLocale(), null, null, printLogo);
				} catch (PDFException | java.io.IOException e) {
					BLLoggerPlay.error("Failed to apply preferences for protocol PDF!", e);
				}
				
				return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
			} catch (java.io.IOException | GeneralSecurityException | PDFException e) {
				BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
				return redirect(routes.DesHistory.index(signed)).flashing(
						"HTMLerror", messages.at("sent.protocol.print.failed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}
	
	/**
	 * Downloads the stored data files. One order is sent as a raw binary file and several as a
	 * ZIP.
	 */
	public CompletionStage<play.mvc.Result> save(Http.Request request, boolean signed, String ids) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		List<Integer> orderIds = GeneralUtils.getSelectionIds(ids);
		return CompletableFuture.supplyAsync(() -> {
			List<DsOrderDetails> orders = orderIds.stream().map(id -> DB.find(DsOrderDetails.class, id)).filter(Objects::nonNull).toList();
			if (orders.isEmpty()) {
				return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("deshistory.notfound"));
			}
			Map<DsOrderDetails, File> dataFileByOrder = new HashMap<>();
			// Each order is checked in turn, and the first one without permission or without a
			// data file on disk ends the request with a redirect.
			for (DsOrderDetails dsOrderDetails : orders) {
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
					return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
				}
				File dataFile;
				if (dsOrderDetails.getDataFile() != null) {
					dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
				} else {
					dataFile = null;
				}
				if (dataFile == null || !dataFile.isFile()) {
					return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("deshistory.notfound"));
				}
				dataFileByOrder.put(dsOrderDetails, dataFile);
				// Unlike showPaymentDetailsAndSaveButtons, this check needs a non-null payment
				// type. A salary payment found for a user who may not see salaries is reported as
				// not found, so the download is refused.
				if (!Util.displaySalaries(user) && dsOrderDetails.getPmtType() != null && SepaApi.isCreditPmtType(dsOrderDetails.getPmtType())) {
					InputStream inputStream = null;
					try {
						inputStream = EncryptData.getInstance().openInputStream(dataFile);
						for (PaymentHandler<?> handler : PaymentHandler.getHandlers(inputStream, dsOrderDetails.getPmtType(), dsOrderDetails.getBank().getCountryCode())) {
							if (handler.isSalaryPayment()) {
								return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("deshistory.notfound"));
							}
						}
					} catch (PaymentException | java.io.IOException | java.security.GeneralSecurityException e) {
						BLLoggerPlay.error("Failed to load payment details for DES order " + dsOrderDetails.getId(), e);
					} finally {
						Util.closeStream(inputStream);
					}
				}
			}
			try {
				if (orders.size() == 1) {
					File orderDataFile = dataFileByOrder.get(orders.get(0));
					return GeneralUtils.supplyWorkspaceFile(orderDataFile, false, false).as("binary/octet-stream")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(orderDataFile.getName()));
				} else {
					List<File> fileList = new ArrayList<>(dataFileByOrder.values());
					return GeneralUtils.supplyZipFile(fileList, false, false).as("application/zip")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.orders") + ".zip"));
				}
			} catch (java.io.IOException | GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to supply data file of DS order!", e);
				return redirect(routes.DesHistory.index(signed)).flashing(
					"HTMLerror", messages.at("deshistory.savefailed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}
	
	/**
	 * Exports the payments of one order as a CSV file. Whether salaries may be shown is read on
	 * the request thread and captured for the asynchronous body.
	 */
	public CompletionStage<play.mvc.Result> exportHistory(Http.Request request, boolean signed, int id) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean displaySalaries = Util.displaySalaries(user);
		return CompletableFuture.supplyAsync(() -> {
			DsOrderDetails dsOrderDetails = DB.find(DsOrderDetails.class, id);
			if (dsOrderDetails == null) {
				// Unlike the later failures, a missing order or data file redirects to the details
				// page of the same id instead of to index.
				return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("deshistory.notfound"));
			}
			OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
			if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
				return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
			}
			File dataFile;
			if (dsOrderDetails.getDataFile() != null) {
				dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
			} else {
				dataFile = null;
			}
			if (dataFile == null || !dataFile.isFile()) {
				return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("deshistory.notfound"));
			}
			File exportFile;
			InputStream orderDataInputStream = null;
			try {
				orderDataInputStream = EncryptData.getInstance().openInputStream(dataFile);
				// No handlers at all is reported as an export with no data.
				List<? extends PaymentHandler<?>> handlers = PaymentHandler.getHandlers(orderDataInputStream, dsOrderDetails.getPmtType(), dsOrderDetails.getBank().getCountryCode());
				if (handlers == null || handlers.isEmpty()) {
					return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
				}
				// The temporary CSV file is created before the handlers without a payment object
				// are removed.
				exportFile = Util.createTempFile("paymentDetails", ".csv", true);
				List<Object> paymentObjects = handlers.stream().filter(pi -> pi.getPayment() != null).map(pi -> (Object) pi.getPayment()).toList();
				if (paymentObjects.isEmpty()) {
					return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
				}
				// Only the first payment's type picks the exporter, DTAZV or SEPA. Every other
				// type, for example MT101, gets the "only SEPA or DTAZV" error.
				if (paymentObjects.get(0) instanceof DTAZVPayment) {
					List<DTAZVPayment> dtazvPaymentObjects = paymentObjects.stream().map(o -> (DTAZVPayment)o).toList();
					new DTAZVPaymentCsvExport(messages.lang().locale()).write(exportFile, dtazvPaymentObjects);
				} else if (paymentObjects.get(0) instanceof SEPAPaymentData) {
					List<SEPAPaymentData> sepaPaymentObjects = paymentObjects.stream().map(o -> (SEPAPaymentData)o).toList();
					// The SEPA exporter also gets whether the payment type is a credit type and
					// the captured salary setting.
					new SEPAPaymentDataCsvExport(messages.lang().locale(), 
							 SepaApi.isCreditPmtType(dsOrderDetails.getPmtType()), displaySalaries).write(exportFile, sepaPaymentObjects);
				} else {
					return redirect(routes.DesHistory.index(signed)).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.onlysepadtazv")));
				}
			} catch (java.io.IOException | InvalidPasswordException | PaymentException e) {
				return redirect(routes.DesHistory.index(signed)).flashing("HTMLerror", messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
			} finally {
				// The decrypting stream is closed before the file is sent. Every path that reaches
				// the send step has already written exportFile.
				Util.closeStream(orderDataInputStream);
			}
			try {
				return GeneralUtils.supplyWorkspaceFile(exportFile, true, false).as("binary/octet-stream")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentDetails") + ".csv"));
			} catch (java.io.IOException | java.security.GeneralSecurityException e) {
				return redirect(routes.DesHistory.index(signed)).flashing("HTMLerror", messages.at("desoverview.exportfailed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}
	
	/**
	 * Shows one payment of the order, with pageNumber as the zero-based index. pageCount tells the
	 * page how many pages the order has.
	 */
	public play.mvc.Result paymentDetails(Http.Request request, boolean signed, int id, int pageNumber) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		DsOrderDetails dsOrderDetails = DB.find(DsOrderDetails.class, id);
		if (dsOrderDetails == null) {
			return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("deshistory.notfound"));
		}
		OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
		if (!permissionChecker.hasAccountPermissions(user, dsOrderDetails)) {
			return redirect(routes.DesHistory.index(signed)).flashing("error", permissionChecker.getErrorMessage());
		}
		File dataFile;
		if (dsOrderDetails.getDataFile() != null) {
			dataFile = WorkspaceFileSystem.getFile(dsOrderDetails.getDataFile());
		} else {
			dataFile = null;
		}
		if (dataFile == null || !dataFile.isFile()) {
			return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("deshistory.notfound"));
		}
		InputStream orderDataInputStream = null;
		int pageCount;
		Form<? extends PaymentForm> paymentForm;
		try {
			orderDataInputStream = EncryptData.getInstance().openInputStream(dataFile);
			List<? extends PaymentHandler<?>> handlers = PaymentHandler.getHandlers(orderDataInputStream, dsOrderDetails.getPmtType(), dsOrderDetails.getBank().getCountryCode());
			// When the payment handlers cannot cover pageNumber, for example page 3 with three
			// handlers, the same stream is parsed as an EBICS HVT response with validation off,
			// and its order infos become the pages.
			if (handlers == null || handlers.size() <= pageNumber) {
				HVTResponseOrderData hvt = new HVTResponseOrderData(null, null, null);
				EbicsHandler handler = new EbicsHandler(new EbicsRootParser(null, hvt));
				handler.setValidate(false);
				handler.parse(orderDataInputStream, (String) null);
				// The HVT path accepts only page numbers from 0 to the number of order infos minus
				// one. Anything else is reported as not found.
				if (pageNumber < 0 || pageNumber >= hvt.getOrderInfos().size()) {
					return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("deshistory.notfound"));
				}
				paymentForm = formFactory.form(HvtPaymentForm.class).fill(new HvtPaymentForm(dsOrderDetails, (HVTOrderInfo) hvt.getOrderInfos().get(pageNumber)));
				pageCount = hvt.getOrderInfos().size();
			} else {
				Object paymentObject = handlers.get(pageNumber).getPayment();
				if (paymentObject instanceof SEPAPaymentData) {
					// Users who may not see salaries at all are refused a salary payment. The
					// attempt is logged as a warning and shown to the user as not found.
					if (Util.hideSalariesCompletely(user) && handlers.get(pageNumber).isSalaryPayment()) {
						BLLoggerPlay.warning("User " + user.getName() + 
								" has no permission to view salary payments but tried to open a salary payment in the order with ID " + id + "!");
						return redirect(routes.DesHistory.details(signed, id)).flashing("error", messages.at("deshistory.notfound"));
					}
					// The handler subtype picks a specialised form for Postbar, tax office and
					// Austrian foreign payments, and every other SEPA payment uses the generic
					// SEPA form.
					if (handlers.get(pageNumber) instanceof PostbarPaymentHandler) {
						paymentForm = formFactory.form(PostbarPaymentForm.class).fill(
							new PostbarPaymentForm(dsOrderDetails, (SEPAPaymentData)paymentObject, Util.displaySalaries(user), false, false));
					} else if (handlers.get(pageNumber) instanceof TaxOfficePaymentHandler) {
						paymentForm = formFactory.form(TaxOfficePaymentForm.class).fill(
								new TaxOfficePaymentForm(dsOrderDetails, (SEPAPaymentData)paymentObject, Util.displaySalaries(user), false, false));
					} else if (handlers.get(pageNumber) instanceof AustrianForeignPaymentHandler) {
						paymentForm = formFactory.form(AustrianForeignPaymentForm.class).fill(
								new AustrianForeignPaymentForm(dsOrderDetails, (SEPAPaymentData)paymentObject, Util.displaySalaries(user), false, false));
					} else {
						// Only the generic SEPA form reads this preference, from the SEPA
						// application store, to decide whether mandate data is used.
						boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
						paymentForm = formFactory.form(SepaPaymentForm.class).fill(
								new SepaPaymentForm(dsOrderDetails, (SEPAPaymentData)paymentObject, Util.displaySalaries(user), false, useMandates, false));
					}
				} else if (paymentObject instanceof DTAZVPayment) {
					paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(dsOrderDetails, (DTAZVPayment)paymentObject, false, false));
				} else if (paymentObject instanceof MT101PaymentData) {
					paymentForm = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(dsOrderDetails, (MT101PaymentData)paymentObject, false, false));
				} else {
					// A payment object of any other type leaves the form null, and the page is
					// still rendered with the handler count as pageCount.
					paymentForm = null;
				}
				pageCount = handlers.size();
			}
		} catch (PaymentException | SAXException | java.io.IOException | InvalidPasswordException e) {
			BLLoggerPlay.error("Failed to load payment information for open DES order " + id + ", page number: " + pageNumber + "!", e);
			return redirect(routes.DesHistory.details(signed, id)).flashing(
					"HTMLerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages)));
		} finally {
			// The stream is closed here and not through Util.closeStream, so a failure to close is
			// logged with the data file's path.
			if (orderDataInputStream != null) {
				try {
					orderDataInputStream.close();
				} catch (java.io.IOException e) {
					BLLoggerPlay.error("Failed to close input stream on open DS order file " + dataFile.getAbsolutePath() + "!", e);
				}
			}
		}			
		return ok(deshistorypaymentdetails.render(dsOrderDetails, signed, paymentForm, pageNumber, pageCount, request, messages));	
	}
	
	/**
	 * Shared by index and by internalFilter's error path. It builds the list query from the stored
	 * filter and sort state and renders the list page.
	 */
	private play.mvc.Result internalIndex(Http.Request request, boolean signed, User user, Form<SendFilterForm> filterForm, SendFilter sendFilter) {
		Messages messages = messagesApi.preferred(request);
		SortingHandler sorting;
		if (signed) {
			sorting = new SortingHandler(user, Sorting.Table.DS_SIGNED);
		} else {
			sorting = new SortingHandler(user, Sorting.Table.DS_REJECTED);
		}
		// The query is limited to signed or rejected orders and to the user's banks before any
		// filter is added.
		Query<DsOrderDetails> query = DsOrderDetails.findByTypeAndBanks(signed ? DsOrderDetails.Type.SIGNED : DsOrderDetails.Type.REJECTED, user);
		if (signed) {
			// A filter expression is added only when the filter for this table is active and has
			// at least one criterion. A rejected list uses the DS_CANCELLED filter.
			if (sendFilter.isDsSignedActive() && !sendFilter.isEmpty(SendFilter.SendFilterType.DS_SIGNED)) {
				query.where().add(sendFilter.getDsSignedExpression());
			}
		} else if (sendFilter.isDsCancelledActive() && !sendFilter.isEmpty(SendFilter.SendFilterType.DS_CANCELLED)) {
			query.where().add(sendFilter.getDsCancelledExpression());
		}
		String sort = sorting.isSortingAscending() ? " ASC" : " DESC";
		String dateSortSuffix = "";
		// Null placement is set only on PostgreSQL and only for the date column. For example,
		// column 2 ascending becomes "submissionDate ASC NULLS FIRST".
		if (DBType.PSQL.equals(DatabaseConnection.getInstance().getDbType())) {
			dateSortSuffix = sorting.isSortingAscending() ? " NULLS FIRST" : " NULLS LAST";
		}
		String orderBy;
		if (sorting.getSortingColumn() == 1) { // Datei
			orderBy = "filename" + sort;
		} else if (sorting.getSortingColumn() == 2) { // Zeitpunkt
			orderBy = "submissionDate" + sort + dateSortSuffix;
		} else if (sorting.getSortingColumn() == 3) { // Kundennummer
			orderBy = "customerId" + sort;
		} else if (sorting.getSortingColumn() == 4) { // Benutzer
			orderBy = "userName" + sort;
		} else if (sorting.getSortingColumn() == 5) { // Erforderliche Signatur
			orderBy = "numSigRequired" + sort;
		} else if (sorting.getSortingColumn() == 6) { // Summe
			// Orders with the same amount are then ordered by data size in the same direction.
			orderBy = "amount" + sort + ",datasize" + sort;
		} else if (sorting.getSortingColumn() == 7) { // Status
			orderBy = "state" + sort;
		} else { // Bankverbindung
			orderBy = "bank.displayName" + sort + ",fileType" + sort + ",orderId" + sort;
		}
		query.order(orderBy);
		// Lets the SortingHandler apply its stored state to the query after the order clause is
		// set.
		sorting.computeForQuery(query);
		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		List<DsOrderDetails> list;
		try {
			list = query.findList();
		} catch (PersistenceException e) {
			Sorting.Table table = signed ? Sorting.Table.DS_SIGNED : Sorting.Table.DS_REJECTED;
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, table, routes.DesHistory.index(signed));
		}
		return ok(deshistory.render(list, signed, sorting, filterForm, sendFilter, request, messagesApi.preferred(request)));
	}
	
	/**
	 * Turning a filter off only clears the active flag of that table and keeps its criteria.
	 * Turning it on binds and validates the request first.
	 */
	private play.mvc.Result internalFilter(Http.Request request, boolean signed, boolean active) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SendFilter sendFilter =  SendFilter.getFilter(user);
		if (!active) {
			if (signed) {
				sendFilter.setDsSignedActive(false);
			} else {
				sendFilter.setDsCancelledActive(false);
			}
		} else {
			Form<SendFilterForm> form = formFactory.form(SendFilterForm.class).bindFromRequest(request);
			// validate runs only on a form that bound without errors, and it may return a form
			// that carries new errors.
			if (!form.hasErrors()) {
				form = form.get().validate(form, sendFilter, true);
			}

			// An invalid filter renders the list directly with the bound form instead of
			// redirecting, so the user's input and errors stay visible and nothing is saved.
			if (form.hasErrors()) {
				return internalIndex(request, signed, user, form, sendFilter);
			}

			if (signed) {
				sendFilter.activateFor(SendFilter.SendFilterType.DS_SIGNED);
			} else {
				sendFilter.activateFor(SendFilter.SendFilterType.DS_CANCELLED);
			}
		}

		// Both paths save the filter before the redirect, so index reads the new state.
		sendFilter.save();
		return redirect(routes.DesHistory.index(signed));
	}
	
}

/*
 * Serves the pages and downloads for orders already sent over EBICS, and for getting new orders
 * ready, signing them and sending them. The overview page reads the user's stored SendFilter and
 * SortingHandler settings (including a TENANT property) and passes them to sendQuery; print,
 * export, protocol and save actions check account permission on each Send before using it.
 * Uploaded files, two-step CSV imports, bank choices and SEPA callback requests are each turned
 * into BankOrderWithPayments lists. These are checked by RejectingBankOrderCheckHandler and shown
 * on the signorder page, which carries them as a request string. sendFile parses that string back,
 * checks the EBICS password and calls sendOrders, which transmits the orders, stores Send rows and
 * logs them, all between BankOrder.checkForDoubleTransmission and BankOrder.finishedBankOrder.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.BankOrder;
import controllers.util.BankOrderCheckHandler;
import controllers.util.BankOrderResultHandler;
import controllers.util.BankOrderSignInfo;
import controllers.util.CsvImport;
import controllers.util.DsOrderPaymentInfo;
import controllers.util.EbicsUtil;
import controllers.util.GeneralUtils;
import controllers.util.OrderPermissionChecker;
import controllers.util.SortingHandler;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.api.Logger;
import de.garvovio.banking.api.PaymentTypeUtil;
import de.garvovio.banking.api.ProtocolPrinter;
import de.garvovio.banking.api.ProtocolUtil;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.SendStateUtil;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.api.dta.DTAZVPaymentCsvExport;
import de.garvovio.banking.api.dta.DtazvDetailsPrinter;
import de.garvovio.banking.api.mt101.MT101DetailsPrinter;
import de.garvovio.banking.api.sepa.SEPAPaymentDataCsvExport;
import de.garvovio.banking.api.sepa.SepaDetailsPrinter;
import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.Fetch;
import de.garvovio.banking.database.vo.FilterComparator;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SendFilter;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Sorting;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WorkspaceFile;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.payments.api.BankOrderCallback;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.banking.sepa.api.SepaCallbackApi;
import de.garvovio.banking.sepa.api.SepaCallbackException;
import de.garvovio.banking.sepa.api.SepaSendFileDetector;
import de.garvovio.banking.transfer.api.CustomerProtocolPostScheduler;
import de.garvovio.banking.transfer.api.DisplayMessagePrinter;
import de.garvovio.banking.transfer.api.SendFileAutoDetectException;
import de.garvovio.banking.transfer.api.SendFileDetector;
import de.garvovio.banking.transfer.api.SendOrderHandler;
import de.garvovio.banking.transfer.api.SentTableCsvExport;
import de.garvovio.banking.transfer.gui.PreferenceConstants;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.dta.InvalidFileException;
import de.garvovio.format.iso20022.pain00200103.HAC30Entry;
import de.garvovio.format.sepa.SEPACallbackGenerator;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.io.ContentFactory;
import de.garvovio.io.Streams;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.BLLogger;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import io.ebean.ExpressionList;
import io.ebean.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.AustrianForeignPaymentForm;
import models.BankOrderWithFileAndPossibleBanks;
import models.BankOrderWithPayments;
import models.BankSelectionForm;
import models.DtazvPaymentForm;
import models.HvtPaymentForm;
import models.Mt101PaymentForm;
import models.PasswordForm;
import models.PaymentCsvImportForm;
import models.PaymentForm;
import models.PostbarPaymentForm;
import models.PrepareCallbackForm;
import models.SendFileForm;
import models.SendFilterForm;
import models.SepaPaymentForm;
import models.SignOrdersForm;
import models.SimpleTextForm;
import models.TaxOfficePaymentForm;
import models.WebAuthnData;
import models.payments.AustrianForeignPaymentHandler;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import models.payments.PaymentHandler;
import models.payments.PaymentUtils;
import models.payments.PostbarPaymentHandler;
import models.payments.TaxOfficePaymentHandler;

import org.apache.pekko.stream.javadsl.Flow;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.Scala;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Menu;
import views.Utils;
import views.html.orders.preparecallback;
import views.html.orders.sendfile;
import views.html.orders.sendfileselectbank;
import views.html.orders.sendorderfromcsv;
import views.html.orders.sent;
import views.html.orders.sentdetails;
import views.html.orders.sentpaymentdetails;
import views.html.orders.signorder;

/**
 * Only requests accepted by AuthenticatorFor.SendFile reach these actions. The actions then look
 * up the User from the Security.USERNAME request attribute rather than taking a user id as a
 * parameter.
 */
@Security.Authenticated(AuthenticatorFor.SendFile.class)
public final class Sent extends Controller {

	/**
	 * Flash key under which sendFile stores the ids of the Send rows it just created, joined with
	 * commas. For example, two stored orders with ids 12 and 13 give "12,13".
	 */
	public static final String SENDITEMS_FLASH_NAME = "sendItems";
	
	private final FormFactory formFactory;
	private final MessagesApi messagesApi;
	/**
	 * Passed to every supplyAsync call in this controller. executionContext.current() runs the
	 * asynchronous work on an executor that keeps the application's context class loader, so
	 * lookups inside the lambdas see the same classes as the request thread.
	 */
	private final ClassLoaderExecutionContext executionContext;

	@Inject
	public Sent(FormFactory formFactory, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
		this.executionContext = executionContext;
	}

	/**
	 * Builds the choices for the state filter select box. When ds is true they come from
	 * DsOrderDetails.State, otherwise from SendFilter.State. Each choice pairs an enum constant's
	 * name with the localized text from SendStateUtil, in the enum's declaration order.
	 */
	public static Seq<Tuple2<String, String>> getStatesForFilter(boolean ds, Locale locale) {
		List<Tuple2<String, String>> result = new ArrayList<>();
		// The first pair has an empty key and an empty label, so the list starts with an entry
		// that names no state. A form left on it carries an empty value rather than a constant
		// name.
		result.add(Scala.Tuple("", ""));
		if (ds) {
			for (DsOrderDetails.State state: DsOrderDetails.State.values()) {
				result.add(Scala.Tuple(state.name(), SendStateUtil.getStateFilterText(state, locale)));
			}
		} else {
			for (SendFilter.State state: SendFilter.State.values()) {
				result.add(Scala.Tuple(state.name(), SendStateUtil.getStateFilterText(state, locale)));
			}
		}
		return Scala.toSeq(result);
	}
	
	/**
	 * Gives the same localized labels as getStatesForFilter, but keyed by enum ordinal rather than
	 * name, because getFilterDescription compares against the ordinal of the state stored in the
	 * filter. For example, the SendFilter.State constant with ordinal 2 is found under key 2.
	 */
	private static Map<Integer, String> internalGetStates(boolean ds, Messages messages) {
		Map<Integer, String> result = new HashMap<>();
		Locale locale = messages.lang().toLocale();
		if (ds) {
			for (DsOrderDetails.State state: DsOrderDetails.State.values()) {
				result.put(state.ordinal(), SendStateUtil.getStateFilterText(state, locale));
			}
		} else {
			for (SendFilter.State state: SendFilter.State.values()) {
				result.put(state.ordinal(), SendStateUtil.getStateFilterText(state, locale));
			}
		}
		return result;
	}
	
	/**
	 * Sends all given bank orders and stores them for display in the "sent" overview.
	 * 
	 * @param bankOrders	List of bank orders to be sent
	 * @param password		EBICS password of the user
	 * @param resultHandler	handler to collect the result of the send operation
	 * @param csvMd5Hash	MD5 hash of the CSV file the orders were created from
	 * @param ipAddress		IP address of the request
	 * @return				IDs of stored Send items mapped to the number of sent payments
	 * @throws EbicsException
	 * @throws DisplayFileException
	 * @throws KnownFormatException
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public static Map<Integer, Integer> sendOrders(List<BankOrderWithPayments> bankOrders, char[] password, BankOrderResultHandler resultHandler, String csvMd5Hash, String ipAddress) throws EbicsException, DisplayFileException, KnownFormatException, IOException, GeneralSecurityException {
		// toReturn maps each new Send id to the number of open payments sent with it; plain file
		// orders map to 0. bankUsers collects each bank user once, so that after the loop only one
		// protocol fetch is scheduled per bank user, however many orders went to that user.
		HashMap<Integer, Integer> toReturn = new HashMap<>();
		Set<BankUser> bankUsers = new HashSet<>();
		for (BankOrderWithPayments bankOrderWithPayments: bankOrders) {
			BankOrder bankOrder = bankOrderWithPayments.getBankOrder();
	
			// A worker is built for each order with the EBICS password. Nothing in the loop
			// catches what it or the send throws, so an exception ends the whole call: orders
			// handled in earlier iterations have already been stored and their open payments
			// deleted, while later orders are not attempted.
			EbicsWorker worker = EbicsUtil.getEbicsWorker(bankOrder.getBankUser(), password);
	
			String orderId;
			// The stream is kept in a list instead of a local variable because the anonymous
			// ContentFactory can only capture effectively final variables. Through the list, the
			// factory can swap the current stream and the finally block below can still reach the
			// last stream opened.
			List<InputStream> inputStream = new ArrayList<>();
			try {
				// Banks with no transport-only setting (null) are treated as false, so the unboxed
				// value passed to sendFile and sendFile30 is never null.
				Boolean transportOnly = bankOrder.getBank().getTransportOnly();
				if (transportOnly == null) {
					transportOnly = false;
				}
				
				// Each getContent call first closes and discards the stream from an earlier call,
				// so at most one stream on the order file is open at a time. External files are
				// opened directly; any other order file is opened through EncryptData, which
				// decrypts it while reading.
				ContentFactory cf = new ContentFactory() {
					private static final long serialVersionUID = 1L;
	
					@Override
					public InputStream getContent() throws IOException {
						if (!inputStream.isEmpty()) {
							inputStream.getFirst().close();
							inputStream.clear();
						}
						try {
							if (bankOrder.isExternalFile()) {
								inputStream.add(Files.newInputStream(bankOrder.getOrderFile().toPath()));
							} else {
								inputStream.add(EncryptData.getInstance().openInputStream(bankOrder.getOrderFile()));
							}
							return inputStream.getFirst();
						} catch (InvalidPasswordException e) {
							BLLoggerPlay.error("Failed to open input stream on bank order file");
						}
						return null;
					}
				};
				
				// Order type strings that BTFTranslator recognizes are turned into a
				// RestrictedServiceType and sent with sendFile30; any other order type is sent as
				// is with sendFile. Both calls get the same content factory, file name, transport
				// flag and additional info. The worker is also passed as the only element of the
				// worker array, and the returned order id is what storeSend keeps.
				boolean isBTF = BTFTranslator.isBTFString(bankOrder.getOrderType());
				if (isBTF) {
					RestrictedServiceType rst = BTFTranslator.convertFrom(bankOrder.getOrderType());
					orderId = worker.sendFile30(cf, bankOrder.getOriginalFileName(), rst, new EbicsWorker [] { worker }, transportOnly, bankOrder.getAdditionalInfo());
				} else {
					orderId = worker.sendFile(cf, bankOrder.getOriginalFileName(), bankOrder.getOrderType(), new EbicsWorker [] { worker }, transportOnly, bankOrder.getAdditionalInfo());
				}
			} finally {                                                    
				if (!inputStream.isEmpty()) {
					try {
						inputStream.getFirst().close();
						inputStream.clear();
					} catch (IOException e) {
						BLLoggerPlay.error("Failed to close input stream on order file " + bankOrder.getOrderFile().getAbsolutePath(), e);
					}
				}
			}
			
			// Payment type and folders are filled in only for orders built from open payments.
			// File uploads and callback orders keep pmtType null and an empty folder list when
			// they reach storeSend.
			PmtType pmtType = null;
			List<OpenPayment> openPayments = bankOrderWithPayments.getOpenPayments();
			List<PaymentFolder> folders = new ArrayList<>();
			if (openPayments != null && !openPayments.isEmpty()) {
				pmtType = getPmtTypeForOrder(openPayments);
				folders.addAll(openPayments.stream()
								.map(OpenPayment::getFolder)
								.toList());
			}
			// storeSend persists the Send under the bank's order id. Its second argument is true
			// only when the order carried at least one open payment, the same test used for the
			// logging and deletion steps below.
			Send send = bankOrder.storeSend(orderId, openPayments != null && !openPayments.isEmpty(), resultHandler, pmtType, folders, csvMd5Hash, ipAddress);

			// Logging is wrapped in a catch-all so that a failure here cannot stop the open
			// payments from being deleted or the Send id from being returned. Exactly one branch
			// runs: each open payment is logged as signed, or the callback is logged against the
			// recalled Send, or the upload is logged together with the VOP flag.
			try {
				User user = bankOrder.getBankUser().getUser();
				if (openPayments != null && !openPayments.isEmpty()) {
					for (OpenPayment payment: openPayments) {
						Logger.logOpenPaymentSigned(user, payment, orderId, send);
					}
				} else if (bankOrder.getRecalledOrder() != null) {
					Logger.logOrderRecalled(user, send, bankOrder.getRecalledOrder());
				} else {
					Logger.logFileSent(user, send, bankOrder.isVopOrder());
				}
			} catch (Exception e) {
				BLLoggerPlay.error("Error occurred while trying to log order signature!", e);
			}
			// Open payments are deleted only after the order has been sent and stored, and their
			// count goes into the result. For example, an order with 7 open payments adds the
			// entry sendId → 7.
			if (openPayments != null && !openPayments.isEmpty()) {
				OpenPayment.deletePayments(bankOrder.getBankUser().getUser(), openPayments);
				toReturn.put(send.getId(), openPayments.size());
			} else {
				toReturn.put(send.getId(), 0);
			}
			// For a callback order, the recalled Send is linked to the new Send through
			// setCallback and saved. Its signed payments are then linked as well: the ones the
			// BankOrder lists, or, if it lists none, every SignedPayment of the recalled Send
			// found by findBySend.
			if (bankOrder.getRecalledOrder() != null) {
				Send recalledSendOrder = bankOrder.getRecalledOrder();
				recalledSendOrder.setCallback(send);
				recalledSendOrder.save();
				
				List<SignedPayment> recalledSignedPayments = bankOrder.getRecalledSignedOrders();
				if (recalledSignedPayments == null || recalledSignedPayments.isEmpty()) {
					recalledSignedPayments = SignedPayment.findBySend(recalledSendOrder);
				}
				for (SignedPayment signedPayment: recalledSignedPayments) {
					signedPayment.setCallback(send);
					signedPayment.save();
				}
			}
			bankUsers.add(bankOrder.getBankUser());
		}
		
		// Runs only after every order has been sent. A worker is built without the password for
		// each distinct bank user, and a customer protocol fetch is scheduled after the send. The
		// HashSet removes duplicates by BankUser equality, so three orders to one bank user
		// schedule one fetch.
		for (BankUser bankUser: bankUsers) {
			EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);			
			CustomerProtocolPostScheduler.fetchProtocolAfterSend(worker, bankUser);
		}
		return toReturn;
	}
	
	/**
	 * Chooses the single payment type stored on the Send. If all payments share one type, that
	 * type is used. Otherwise the types are normalized, and a single remaining type is used. For
	 * example, [AUSTRIAN_POSTBAR_PAYMENT, SEPA_TRANSFER] normalizes to {SEPA_TRANSFER}.
	 * [SEPA_TRANSFER, AUSTRIAN_FOREIGN] still holds two types, so a warning is logged and null is
	 * returned.
	 */
	private static PmtType getPmtTypeForOrder(List<OpenPayment> payments) {
		if (payments.isEmpty()) {
			return null;
		}
		if (payments.stream().map(OpenPayment::getPmtType).distinct().count() == 1) {
			return payments.getFirst().getPmtType();
		}
		// normalize PmtTypes which are sent as another PmtType (e.g. Austrian postbar and tax payments as SEPA transfer)
		Set<PmtType> normalizedPmtTypes = payments.stream().map(p -> getNormalizedPmtType(p.getPmtType())).collect(Collectors.toSet());
		if (normalizedPmtTypes.size() == 1) {
			return normalizedPmtTypes.iterator().next();
		}
		BLLoggerPlay.warning("Could not find unique PmtType to use for sent order! PmtTypes found: " + normalizedPmtTypes);
		return null;
	}
	
	/**
	 * Maps the Austrian postbar, tax and urgent tax payments to SEPA_TRANSFER, the Austrian
	 * foreign SEPA cheque to AUSTRIAN_FOREIGN, and the SEPA foreign cheque to
	 * SEPA_FOREIGN_TRANSFER. Every other type, including null, is returned unchanged.
	 */
	private static PmtType getNormalizedPmtType(PmtType basePmtType) {
		if (PmtType.AUSTRIAN_POSTBAR_PAYMENT.equals(basePmtType) ||
				PmtType.AUSTRIAN_TAX_PAYMENT.equals(basePmtType) ||
					PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(basePmtType)) {
			return PmtType.SEPA_TRANSFER;
		}
		if (PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(basePmtType)) {
			return PmtType.AUSTRIAN_FOREIGN;
		}
		if (PmtType.SEPA_FOREIGN_CHEQUE.equals(basePmtType)) {
			return PmtType.SEPA_FOREIGN_TRANSFER;
		}
		return basePmtType;
	}
	
	/**
	 * Builds a comma-separated text naming each set filter criterion, in a fixed order. Which
	 * criteria may appear depends on type. The account and send state appear only for SENT_FILES.
	 * The DS state appears only for DS_SIGNED and DS_CANCELLED. The signed flag appears only for
	 * DS_OVERVIEW. For all three DS types the sender wording uses the submitter message keys.
	 * Before each part, ", " is added if the text is not empty.
	 */
	public static String getFilterDescription(SendFilter filter, Messages messages, SendFilter.SendFilterType type) {
		StringBuilder result = new StringBuilder();
		
		boolean isSentFilter = type == SendFilter.SendFilterType.SENT_FILES;
		boolean isDsOverviewFilter = type == SendFilter.SendFilterType.DS_OVERVIEW;
		boolean isDsFilter = type == SendFilter.SendFilterType.DS_OVERVIEW || type == SendFilter.SendFilterType.DS_SIGNED || type == SendFilter.SendFilterType.DS_CANCELLED; 
		
		if (filter.getBank() != null) {
			result.append(messages.at("sent.filter.bank", filter.getBank().getDisplayName()));
		}
		if (isSentFilter && filter.getAccount() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			result.append(messages.at("payment.filter.description.account", filter.getAccount().getName()));
		}
		if (filter.getPmtType() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			String description = PaymentTypeUtil.getUniquePaymentName(messages.lang().toLocale(), filter.getPmtType());
			// Any comparator other than EQUAL, including null, gets the not-equal wording.
			if (filter.getPmtTypeComparator() == FilterComparator.PaymentType.EQUAL) {
				result.append(messages.at("payment.filter.description.filterPmtType.equal", description));
			} else {
				result.append(messages.at("payment.filter.description.filterPmtType.notEqual", description));
			}
		}
		if (filter.getOrderType() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			// STARTS_WITH, ENDS_WITH and CONTAINS_NOT have their own wording. Every other
			// comparator, including null, falls through to the contains wording. The order number
			// and sender criteria below follow the same rule.
			if (filter.getOrderTypeComparator() == FilterComparator.Text.STARTS_WITH) {
				result.append(messages.at("sent.filter.ordertype.startswith", filter.getOrderType()));
			} else if (filter.getOrderTypeComparator() == FilterComparator.Text.ENDS_WITH) {
				result.append(messages.at("sent.filter.ordertype.endswith", filter.getOrderType()));
			} else if (filter.getOrderTypeComparator() == FilterComparator.Text.CONTAINS_NOT) {
				result.append(messages.at("sent.filter.ordertype.containsnot", filter.getOrderType()));
			} else {
				result.append(messages.at("sent.filter.ordertype.contains", filter.getOrderType()));
			}
		}
		if (filter.getOrderNumber() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			if (filter.getOrderNumberComparator() == FilterComparator.Text.STARTS_WITH) {
				result.append(messages.at("sent.filter.ordernumber.startswith", filter.getOrderNumber()));
			} else if (filter.getOrderNumberComparator() == FilterComparator.Text.ENDS_WITH) {
				result.append(messages.at("sent.filter.ordernumber.endswith", filter.getOrderNumber()));
			} else if (filter.getOrderNumberComparator() == FilterComparator.Text.CONTAINS_NOT) {
				result.append(messages.at("sent.filter.ordernumber.containsnot", filter.getOrderNumber()));
			} else {
				result.append(messages.at("sent.filter.ordernumber.contains", filter.getOrderNumber()));
			}
		}
		
		// compareState holds the ordinal of the state to describe, or -1 when no state criterion
		// applies. DS_OVERVIEW is left out even though it is a DS type, so a DS state stored on an
		// overview filter is not described.
		int compareState;
		if (isDsFilter && !isDsOverviewFilter && filter.getDsState() != null) {
			compareState = filter.getDsState().ordinal();
		} else if (isSentFilter && filter.getSendState() != null) {
			compareState = filter.getSendState().ordinal();
		} else {
			compareState = -1;
		}
		// internalGetStates is keyed by ordinal, so the loop looks for the key equal to
		// compareState. The label is combined with the branding's signed payment state label. When
		// no key matches, nothing is added.
		if (compareState >= 0) {
			Map<Integer, String> states = internalGetStates(isDsFilter, messages);
			for (Integer i: states.keySet()) {
				if (i.intValue() == compareState) {
					if (!result.isEmpty()) {
						result.append(", ");
					}
					result.append(messages.at("sent.filter.state", states.get(i), BankingApiMessages.getString(messages.lang().locale(), Branding.getBranding().getSignedPaymentStateLabel())));
					break;
				}
			}
		}

		// A date criterion needs both a comparator and a from date. The comparator is passed to
		// the message as its ordinal, together with both dates; the to date may be null here. The
		// amount criterion below works the same way.
		if (filter.getDateComparator() != null && filter.getFromDate() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
		}
		if (filter.getSender() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			if (filter.getSenderComparator() == FilterComparator.Text.STARTS_WITH) {
				result.append(messages.at(isDsFilter ? "sent.filter.submitter.startswith" : "sent.filter.sender.startswith", filter.getSender()));
			} else if (filter.getSenderComparator() == FilterComparator.Text.ENDS_WITH) {
				result.append(messages.at(isDsFilter ? "sent.filter.submitter.endswith" : "sent.filter.sender.endswith", filter.getSender()));
			} else if (filter.getSenderComparator() == FilterComparator.Text.CONTAINS_NOT) {
				result.append(messages.at(isDsFilter ? "sent.filter.submitter.containsnot" : "sent.filter.sender.containsnot", filter.getSender()));
			} else {
				result.append(messages.at(isDsFilter ? "sent.filter.submitter.contains" : "sent.filter.sender.contains", filter.getSender()));
			}
		}
		if (filter.getAmountComparator() != null && filter.getFromAmount() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			result.append(messages.at("sent.filter.amount", filter.getAmountComparator().ordinal(), filter.getFromAmount(), filter.getToAmount()));
		}
		// Described only for DS_OVERVIEW. A FALSE value gives the not-signed wording, and any
		// other non-null value gives the signed wording.
		if (isDsOverviewFilter && filter.getDsOverviewSigned() != null) {
			if (!result.isEmpty()) {
				result.append(", ");
			}
			
			if (filter.getDsOverviewSigned() == Boolean.FALSE) {
				result.append(messages.at("sent.filter.notSigned"));
			} else {
				result.append(messages.at("sent.filter.signed"));
			}
		}
		return result.toString();
	}

	/**
	 * Builds the settings for the overview page's script: texts, save, update and index URLs, the
	 * quick-sign flag, the callback preference, and one entry per listed Send with its list
	 * position, id, amount and currency. The JSON is written with non-ASCII characters escaped and
	 * then Base64-encoded, so the result contains only Base64 characters.
	 */
	public static String loadJsParameters(Messages messages, List<Send> sendList, boolean useQuickSign, User user) {
		ObjectNode resultJson = Json.newObject();
		resultJson.put("fetchingMessage", messages.at("sent.fetching"));
		resultJson.put("saveLink", routes.Sent.save("999").toString());
		resultJson.put("updateLink", routes.Sent.update().toString());
		resultJson.put("indexLink", routes.Sent.index().toString());
		resultJson.put("useQuickSign", useQuickSign);
		resultJson.put("cancelMessage", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.cancel"));
		resultJson.put("addDecimalsUrl", routes.Application.addSumsWithCurrencyDecimals().toString());
		// The callback-for-all-states preference is read from the TRANSFER application
		// preferences. prepareCallbackOrders reads the same preference when it checks whether a
		// Send may be called back.
		boolean allowAllStates = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
				.getBoolean(PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);
		resultJson.put("alwaysAllowCallback", allowAllStates);

		if (sendList != null && !sendList.isEmpty()) {
			ArrayNode sendItemsNode = resultJson.putArray("senditems");
			for (int i = 0; i < sendList.size(); i++) {
				Send sent = sendList.get(i);
				ObjectNode sendItemNode = sendItemsNode.addObject();
				sendItemNode.put("pos", i);
				sendItemNode.put("id", sent.getId());
				// Rows without an amount get no amount key. toPlainString writes the number
				// without an exponent, so 1E+3 is sent as "1000".
				if (sent.getAmount() != null) {
					sendItemNode.put("amount", sent.getAmount().toPlainString());
				}
				sendItemNode.put("currency", sent.getCurrency());
			}
		}
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * Builds the settings for the customer protocol dialog, with the same Base64 encoding as
	 * loadJsParameters. forPayments chooses whether the print and protocol URLs point to
	 * SignedPayments or to this controller.
	 */
	public static String loadProtocolModalJsParameters(Messages messages, String checkboxPrefix, boolean forPayments) {
		ObjectNode resultJson = Json.newObject();
		resultJson.put("checkboxPrefix", checkboxPrefix);
		resultJson.put("user", messages.at("bankdetails.userprofile.user"));
		resultJson.put("action", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.action"));
		resultJson.put("message", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.message"));
		resultJson.put("additionalInfo", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.additionalInformationSingular"));
		resultJson.put("title", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.customerProtocol"));
		resultJson.put("fetching", messages.at("sent.protocol.fetching"));
		// The literal tokens ORDERTYPE and ORDERID are passed as the message arguments, so the
		// resulting text contains those tokens instead of real order values.
		resultJson.put("order", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder", "ORDERTYPE", "ORDERID"));
		
		if (forPayments) {
			resultJson.put("printLink", routes.SignedPayments.printProtocol(999).toString());
			resultJson.put("protocolLink", routes.SignedPayments.protocol(999).toString());
		} else {
			resultJson.put("printLink", routes.Sent.printProtocol(999).toString());
			resultJson.put("protocolLink", routes.Sent.protocol(999).toString());
		}
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * Builds the settings for the signorder page. Each order gets a print-ticket URL numbered from
	 * 0 in list order, and an entry in the websocket request holding the order's string form and
	 * the ids of its open payments. The websocket request also carries the user name, and the
	 * websocket URL points to signPaymentsController.
	 */
	public static String loadSignOrderJsParameters(Messages messages, List<BankOrderWithPayments> bankOrders, Http.Request request) {
		ObjectNode resultJson = Json.newObject();
		resultJson.put("pageTitle", messages.at("signorder.page", 999, bankOrders.size()));
		resultJson.put("removedMessage", messages.at("signorder.removed"));
		resultJson.put("vopTooltip", messages.at("signorder.vopHint"));
		resultJson.put("vopButtonLabelSign", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.sign"));
		resultJson.put("vopButtonLabelSubmit", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.submit"));

		ArrayNode printUrlsNode = resultJson.putArray("printUrls");
		ObjectNode websocketRequestNode = resultJson.putObject("websocketRequest");
		websocketRequestNode.put("user", request.attrs().get(Security.USERNAME));
		ArrayNode websocketRequestOrdersNode = websocketRequestNode.putArray("ords");
		
		StringBuilder paymentdIdsBuilder = new StringBuilder();
		int counter = 0;
		for (BankOrderWithPayments bankOrder: bankOrders) {
			printUrlsNode.addObject()
				.put("id", counter++)
				.put("url", routes.Sent.printTicket(bankOrder.toString()).toString());
			
			ObjectNode websocketRequestOrderNode = websocketRequestOrdersNode.addObject();
			websocketRequestOrderNode.put("info", bankOrder.toString());
			
			List<OpenPayment> openPayments = bankOrder.getOpenPayments();
			if (openPayments != null && !openPayments.isEmpty()) {
				// One builder is reused for all orders, so it is cleared first. Payments without
				// an id are skipped. For example, ids 4, null and 9 give "4,9". Orders without
				// open payments get no pmts key at all.
				paymentdIdsBuilder.setLength(0);
				for (OpenPayment openPayment: openPayments) {
					if (openPayment.getId() == null) {
						continue;
					}
					if (!paymentdIdsBuilder.isEmpty()) {
						paymentdIdsBuilder.append(',');
					}
					paymentdIdsBuilder.append(openPayment.getId());
				}
				websocketRequestOrderNode.put("pmts", paymentdIdsBuilder.toString());
			}
		}
		resultJson.put("websocketUrl", Utils.webSocketUrl(routes.Sent.signPaymentsController(), request));
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * Implementation of the DisplayMessagePrinter callback to print payment information to the send report.
	 * @param file the XML file containing the orders to be signed
	 * @param document BLDocument to write the files content to
	 * @param pmtType payment type of the orders
	 * @param user logged in user
	 * @param locale locale to use for the send report
	 * @param pageBreak if true, create a page break before printing the payment information
	 */
	public static void printPaymentsToSendReport(File file, BLDocument document, PmtType pmtType, User user, Locale locale, boolean pageBreak) {
		try {
			if (SepaApi.isCreditPmtType(pmtType)) {
				SepaDetailsPrinter.addCreditToDocument(file, document, pageBreak, locale, user);
			} else if (SepaApi.isDebitPmtType(pmtType)) {
				SepaDetailsPrinter.addDebitToDocument(file, document, pageBreak, locale, user);
			} else if (DtazvApi.isDtazvPmtType(pmtType)) {
				DtazvDetailsPrinter.printPaymentInformation(file, document, locale, pageBreak);
			} else if (MT101Api.isMt101PmtType(pmtType)) {
				MT101DetailsPrinter.addToDocument(file, document, pageBreak, locale);
			}
		} catch (Exception e) {
			BLLoggerPlay.error("Failed to print payment information to send report!", e);
		}
	}

	/**
	 * Changes the tenant ID property for the SortingHandler. If no tenant is given, the property will be null.
	 * @return 		redirect to routes.Sent.index()
	 */
	public Result index_tenant(Http.Request request, Integer tenant) {
		// Stores the tenant id as the TENANT property of the user's SEND table sorting; null
		// removes it. internalIndex and exportOverview read this property back to limit the list
		// to that tenant's banks.
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.SEND).setProperty("TENANT", tenant != null ? String.valueOf(tenant) : null);
		return redirect(routes.Sent.index());
	}

	/**
	 * The filter is stored for each user. The form is filled from the stored filter, so the
	 * overview shows the criteria saved last.
	 */
	public Result index(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SendFilter filter = SendFilter.getFilter(user);
		Form<SendFilterForm> filterForm = formFactory.form(SendFilterForm.class).fill(new SendFilterForm(filter, false));
		return internalIndex(request, user, filterForm, filter);
	}

	/**
	 * Only stores the new sort column and direction. The redirect makes index rebuild the list
	 * with them. indexPageSize works the same way for page and page size.
	 */
	public Result indexSort(Http.Request request, int sort, boolean asc) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.SEND).updateSort(sort, asc);
		return redirect(routes.Sent.index());
	}

	public Result indexPageSize(Http.Request request, int page, int pageSize) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		new SortingHandler(user, Sorting.Table.SEND).updatePage(page, pageSize);
		return redirect(routes.Sent.index());
	}

	/**
	 * Shared by index and filter. filter passes a form with errors, so the page shows the
	 * submitted values and errors while the list still uses the stored filter.
	 */
	private Result internalIndex(Http.Request request, User user, Form<SendFilterForm> filterForm, SendFilter filter) {
		Messages messages = messagesApi.preferred(request);
		SortingHandler sorting = new SortingHandler(user, Sorting.Table.SEND);
		Tenant tenant;
		try {
			// No TENANT property gives the default "-1"; that parsed value is passed to
			// Tenant.findById. A non-numeric stored value leads to a null tenant, and sendQuery
			// then adds no tenant restriction.
			int tenantId = Integer.parseInt(sorting.getProperty("TENANT", "-1"));
			tenant = Tenant.findById(tenantId, user, false);
		} catch (NumberFormatException e) {
			tenant = null;
		}
		Query<Send> query = sendQuery(user, sorting.getSortingColumn(), sorting.isSortingAscending(), filter, tenant);
		// The sorting handler is applied to the query before the page window is set on the next
		// line.
		sorting.computeForQuery(query);

		// The first row is the page number times the page size. For example, page 2 with size 25
		// fetches rows 50 to 74.
		query = query.setMaxRows(sorting.getPageSize()).setFirstRow(sorting.getPageNumber() * sorting.getPageSize());
		List<Send> list;
		try {
			// Database errors while loading the page are handed to
			// GeneralUtils.handleLoadOverviewFailed, which produces the result for this case.
			list = query.findPagedList().getList();
		} catch (PersistenceException e) {
			return GeneralUtils.handleLoadOverviewFailed(e, messages, user, Sorting.Table.SEND, routes.Sent.index());
		}
		return ok(sent.render(list, sorting, filterForm,filter, formFactory.form(PasswordForm.class), false, WebAuthnData.buildForSigning(user), tenant, request, messagesApi.preferred(request)));
	}
	
	/**
	 * With active true, the submitted criteria are bound and validated. On errors the overview is
	 * shown again with the form; otherwise the filter is activated for SENT_FILES. With active
	 * false, only the send flag is switched off and the criteria are kept. The filter is saved in
	 * both cases that reach the end.
	 */
	public Result filter(Http.Request request, boolean active) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		SendFilter sendFilter = SendFilter.getFilter(user);
		
		if (active) {
			Form<SendFilterForm> form = formFactory.form(SendFilterForm.class).bindFromRequest(request);
			if (!form.hasErrors()) {
				// Play's Form.get throws on a form with errors, so validate runs only when binding
				// succeeded. validate receives the stored filter and returns the form to use from
				// here on.
				form = form.get().validate(form, sendFilter, false);
			}
			if (form.hasErrors()) {
				return internalIndex(request, user, form, sendFilter);
			}
			sendFilter.activateFor(SendFilter.SendFilterType.SENT_FILES);
		} else {
			sendFilter.setSendActive(false);
		}
		sendFilter.save();
		return redirect(routes.Sent.index());
	}	
	
	/**
	 * Fetches customer protocols for all of the user's active bank users in READY state, then
	 * waits for every fetch. If a worker cannot be built for a bank, an error naming that bank
	 * goes into the flash. The response is an empty 200 carrying only flash messages.
	 */
	public CompletionStage<Result> update(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		return CompletableFuture.supplyAsync(() -> {
			List<ScheduledFuture<List<Fetch>>> futures = new ArrayList<>();
			boolean fetched = false;
			Map<String, String> flashMap = new HashMap<>();
			// Bank users in any state other than READY are skipped without a message.
			for (BankUser bankUser: BankUser.findActiveBanksForUser(user)) {
				if (bankUser.getState() != BankUser.UserState.READY) {
					continue;
				}
				try {
					EbicsWorker worker = EbicsUtil.getEbicsWorker(bankUser);			
					futures.add(CustomerProtocolPostScheduler.fetchProtocolNow(worker, bankUser));
				} catch (IOException | GeneralSecurityException e) {
					BLLoggerPlay.error("An error occurred while fetching customer protocol from bank " + bankUser.getBank().getDisplayName() + ":", e);
					Utils.addToFlash(flashMap, "error", messages.at("sent.error.whileFetchingCustomerProtocol", bankUser.getBank().getDisplayName()) + " " + e);
				}
			}

			// Blocks on each future in turn. fetched becomes true once any fetch completes
			// normally. A failed or interrupted wait is only logged, so the next future is still
			// awaited.
			for (ScheduledFuture<List<Fetch>> future: futures) {
				try {
					future.get();
					fetched = true;
				} catch (InterruptedException | ExecutionException e) {
					BLLoggerPlay.error("Failed to wait for update execution result!", e);
				}
			}
			// Success is reported if at least one fetch completed. If none did, including when no
			// bank user was ready, a warning that there was nothing to fetch is shown.
			if (fetched) {
				flashMap.put("success", messages.at("sent.updated.success"));
			} else {
				flashMap.put("warning", messages.at("sent.updated.nothingToFetch"));
			}
			return ok().flashing(flashMap);
		}, executionContext.current());
	}
	
	/**
	 * Returns the protocol of one Send as JSON for the dialog. An unknown Send, or missing
	 * permission, still gives a 200 response with only an error field. HAC entries take priority;
	 * PTK entries are loaded only when there are no HAC entries. If neither exists, the error
	 * field is set.
	 */
	public Result protocol(Http.Request request, int id) {
		Send send = DB.find(Send.class, id);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		ObjectNode result = Json.newObject();
		if (send == null) {
			result.put("error", messages.at("sent.protocol.noentries"));
			return ok(Json.asciiStringify(result).getBytes(StandardCharsets.US_ASCII));
		}
		OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
		if (!permissionChecker.hasAccountPermissions(user, send)) {
			result.put("error", permissionChecker.getErrorMessage());
			return ok(Json.asciiStringify(result).getBytes(StandardCharsets.US_ASCII));
		}

		boolean addedEntry = false;

		// ordertype is the file type when one is stored and the order type otherwise, the same
		// choice printProtocol makes for the PDF title.
		List<HacEntry> hacs = ProtocolUtil.getHacEntries(send).findList();
		if (send.getFileType() != null) {
			result.put("ordertype", send.getFileType());
		} else {
			result.put("ordertype", send.getOrderType());
		}
		result.put("orderid", send.getOrderNumber());
		if (hacs.isEmpty()) {
			List<PtkEntry> ptks = ProtocolUtil.getPtkEntries(send).findList();
			if (!ptks.isEmpty()) {
				// customer protocol!
				ArrayNode ptksNode = result.putArray("ptks");
				for (PtkEntry ptk: ptks) {
					ObjectNode ptkNode = Json.newObject();
					ptkNode.put("ptk", ptk.getData());
					ptksNode.add(ptkNode);
				}
				addedEntry = true;
			}
		} else {
			ArrayNode hacsNode = result.putArray("hacs");
			// Display names are cached per user representation, so DesHistory.getHACActionUser
			// runs once for each distinct user. For example, ten entries by two users give two
			// lookups.
			Map<String, String> userNameMap = new HashMap<>();
			for (HacEntry hac: hacs) {
				ObjectNode hacNode = Json.newObject();
				hacNode.put("time", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, messages.lang().locale()).format(hac.getHacTime()));
				
				String hacUserDefaultName = hac.getUserRepresentation();
				String hacUserName = userNameMap.get(hacUserDefaultName);
				if (hacUserName == null) {
					hacUserName = DesHistory.getHACActionUser(hac);
					userNameMap.put(hacUserDefaultName, hacUserName);
				}
				hacNode.put("user", hacUserName);
				
				// The stored action number is used as an index into HAC30Entry.Action.values() and
				// then turned into localized action and reason texts. Entries without an action
				// get neither field.
				if (hac.getAction() != null) {
					HAC30Entry.Action action = HAC30Entry.Action.values()[hac.getAction().intValue()];
					hacNode.put("axn", HAC30Entry.getActionRepresentation(messages.lang().locale(), action));
					hacNode.put("rsn", HAC30Entry.getReasonMessage(messages.lang().locale(), hac.getReason(), action));
				}
				if (hac.getAdditionalInformation() != null) {
					hacNode.put("addtnl", hac.getAdditionalInformation());
				}
				hacsNode.add(hacNode);
			}
			addedEntry = true;
		}
		if (!addedEntry) {
			result.put("error", messages.at("sent.protocol.noentries"));
		}
		return ok(Json.asciiStringify(result).getBytes(StandardCharsets.US_ASCII));
	}
	
	/**
	 * PDF form of the protocol. It uses the same HAC-before-PTK rule as protocol and the report
	 * name HACReport or PTKReport. Unknown or forbidden orders redirect to the overview with an
	 * error.
	 */
	public CompletionStage<Result> printProtocol(Http.Request request, int id) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		return CompletableFuture.supplyAsync(() -> {
			Send send = DB.find(Send.class, id);
			if (send == null) {
				return redirect(routes.Sent.index()).flashing("error", messages.at("sent.protocol.noentries"));
			}

			OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
			if (!permissionChecker.hasAccountPermissions(user, send)) {
				return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
			}
			
			List<HacEntry> hacs = ProtocolUtil.getHacEntries(send).findList();
			String title;
			if (send.getFileType() != null) {
				title = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder", send.getFileType(), send.getOrderNumber());
			} else {
				title = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.protocolOfOrder", send.getOrderType(), send.getOrderNumber());
			}

			String protocolName;
			List<PtkEntry> ptks;
			// With HAC entries present, ptks stays null and the HAC loop fills the report.
			// Otherwise the HAC loop adds nothing and the PTK entries are printed.
			if (!hacs.isEmpty()) {
				protocolName = "HACReport";
				ptks = null;
			} else {
				ptks = ProtocolUtil.getPtkEntries(send).findList();
				protocolName = "PTKReport";
			}

			ProtocolPrinter printer = new ProtocolPrinter(protocolName, title);
			// The flag stays true until just before the explicit close, so anything thrown while
			// creating or filling the document still closes the printer in finally. Once close has
			// been reached, finally does not close it a second time.
			boolean closePrinterInFinally = true;
			try {
				boolean printLogo = GeneralUtils.printLogo(user);
				File file = printer.createDocument(messages.lang().locale(), false, printLogo);
				for (HacEntry hac: hacs) {
					printer.addHac(hac);
				}
				if (ptks != null) {
					for (PtkEntry ptk: ptks) {
						printer.addPtk(ptk);
					}
				}
				closePrinterInFinally = false;
				printer.close();
				// Preferences are applied to the finished PDF file, so this step comes after the
				// printer is closed.
				Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null, null, printLogo);
				return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
			} catch (IOException | PDFException | GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
				return redirect(routes.Sent.index()).flashing("error", messages.at("sent.protocol.print.failed", e));
			} finally {
				if (closePrinterInFinally) {
					try {
						printer.close();
					} catch (IOException e) {
						BLLoggerPlay.error("Failed to create PDF file for protocol!", e);
					}
				}
			}
		}, executionContext.current());
	}
	
	/**
	 * Reads the selected ids from the sendItemIds form field. Exactly one id is handed to
	 * printOrder, which returns a single PDF. Otherwise a report is made for each Send that exists
	 * and that the user may access, and all reports are returned in one zip.
	 */
	public CompletionStage<Result> printOrders(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		List<Integer> ids = GeneralUtils.getSelectionIds(request.body().asFormUrlEncoded().get("sendItemIds")[0]);
		if (ids.size() == 1) {
			// a single order is printed directly
			return printOrder(request, ids.getFirst());
		}
		
		return CompletableFuture.supplyAsync(() -> {
			try {
				List<File> files = new ArrayList<>();
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				for (Integer id: ids) {
					Send send = DB.find(Send.class, id);
					if (send != null && permissionChecker.hasAccountPermissions(user, send)) {
						File file = Branding.getBranding().printSendReport(send, user, messages);
						if (file != null) {
							boolean printLogo = GeneralUtils.printLogo(user);
							Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null, null, printLogo);
							files.add(file);
						}
					}
				}
				// Reached when no report was made, whether the Sends were missing, forbidden, or
				// printSendReport returned null. The permission checker's message is included in
				// the error.
				if (files.isEmpty()) {
					return redirect(routes.Sent.index()).flashing("error", messages.at("sent.printreport.failed", permissionChecker.getErrorMessage()));
				}
				
				return GeneralUtils.supplyZipFile(files, true, true).as("application/zip")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("SendReports.zip"));
			} catch (Exception e){
				BLLoggerPlay.error("Failed to create send report!", e);
				return redirect(routes.Sent.index()).flashing("HTMLerror", messages.at("sent.printreport.failed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}

	/**
	 * Single report download. Every failure redirects to the overview. An unknown Send, missing
	 * permission, or a null report uses the error flash key; a print exception switches to
	 * HTMLerror with the localized exception text.
	 */
	public CompletionStage<Result> printOrder(Http.Request request, int id) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		return CompletableFuture.supplyAsync(() -> {
			Send send = DB.find(Send.class, id);
			String flashKey = "error";
			String flashMessage;
			if (send == null) {
				flashMessage = messages.at("sent.printreport.notfound");
			} else {
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				if (permissionChecker.hasAccountPermissions(user, send)) {
					try {
						File file = Branding.getBranding().printSendReport(send, user, messages);
						if (file != null) {
							boolean printLogo = GeneralUtils.printLogo(user);
							Util.applyPreferencesToPdf(file, user, null, messages.lang().locale(), null, null, printLogo);
							return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
									.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
						} else {
							flashMessage = messages.at("sent.printreport.failed", "");
						}
					} catch (IOException | PDFException | GeneralSecurityException e) {
						BLLoggerPlay.error("Failed to create send report!", e);
						flashMessage = messages.at("sent.printreport.failed", Utils.getLocalizedMessage(e, messages));
						flashKey = "HTMLerror";
					}
				} else {
					flashMessage = permissionChecker.getErrorMessage();
				}
			}
			return redirect(routes.Sent.index()).flashing(flashKey, flashMessage);
		}, executionContext.current());
	}
	
	/**
	 * Prints the sign ticket for an order that has not been sent yet, rebuilt from its string
	 * form. The anonymous DisplayMessagePrinter adds the order's payment details through
	 * printPaymentsToSendReport, under the order's payment type.
	 */
	public CompletionStage<Result> printTicket(Http.Request request, String bankOrderString) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		return CompletableFuture.supplyAsync(() -> {
			try {
				BankOrder bankOrder = BankOrder.fromString(user, bankOrderString, messages.lang().toLocale());
				if (bankOrder == null) {
					return redirect(routes.Sent.index()).flashing("error", messages.at("sent.printreport.notfound"));
				}
				Tenant tenant = bankOrder.getBank().getTenant();
				StringBuilder buffer = new StringBuilder();
				bankOrder.getDisplayMessage().getSigningInfo().appendText(messages.lang().locale(), buffer);
				// The signing info text collected in buffer is printed together with the order
				// file. The tenant of the order's bank is passed to the printer.
				File file = new DisplayMessagePrinter(user, messages.lang().locale(), tenant) {
					@Override
					protected void printPayments(BLDocument document, File file, boolean pageBreak) {
						Sent.printPaymentsToSendReport(file, document, bankOrder.getPmtType(), user, messages.lang().locale(), pageBreak);
					}
				}.print(bankOrder.getOrderFile(), buffer.toString());
				return GeneralUtils.supplyWorkspaceFile(file, true, true).as("application/pdf")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(file.getName()));
			} catch (DisplayFileException | KnownFormatException | IOException | PDFException | GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to print display file!", e);
				return redirect(routes.Sent.index()).flashing("HTMLerror", messages.at("sent.printticket.failed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}
	
	/**
	 * Shows the detail page of one Send after the same existence and permission checks used by the
	 * other actions on a single order.
	 */
	public Result orderDetails(Http.Request request, Integer id) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Send send = DB.find(Send.class, id);
		if (send == null) {
			return redirect(routes.Sent.index()).flashing("error", "order " + id + " not found.");
		}
		OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
		if (!permissionChecker.hasAccountPermissions(user, send)) {
			return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
		}
		return ok(sentdetails.render(formFactory.form(PasswordForm.class), send, false, WebAuthnData.buildForSigning(user), null, request, messages));
	}
	
	/**
	 * pageNumber selects one payment of the Send from the list built by
	 * DsOrderPaymentInfo.loadForSendOrder. Showing that payment is left to loadPaymentDetails.
	 */
	public Result paymentDetails(Http.Request request, int id, int pageNumber) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Send send = DB.find(Send.class, id);
		if (send == null) {
			return redirect(routes.Sent.index()).flashing("error", "order " + id + " not found.");
		}
		OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
		if (!permissionChecker.hasAccountPermissions(user, send)) {
			return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
		}
		List<DsOrderPaymentInfo> paymentInfos = DsOrderPaymentInfo.loadForSendOrder(send);

		return loadPaymentDetails(paymentInfos, request, id, pageNumber, send);
	}

	/**
	 * Exports the payments of one Send as CSV. The salary display setting is read before the
	 * asynchronous part and captured in a final variable. Only DTAZV and SEPA payments can be
	 * exported; any other type redirects with an error.
	 */
	public CompletionStage<Result> exportSend(Http.Request request, int id) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		final boolean displaySalaries = Util.displaySalaries(user);
		return CompletableFuture.supplyAsync(() -> {
			Send send = DB.find(Send.class, id);
			if (send == null) {
				return redirect(routes.Sent.index()).flashing("error", "order " + id + " not found.");
			}
			OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
			if (!permissionChecker.hasAccountPermissions(user, send)) {
				return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
			}

			File exportFile;
			// Payment infos without a payment object are left out. All remaining objects are cast
			// to the class of the first one, so the export format is chosen from the first
			// payment.
			List<Object> paymentObjects = DsOrderPaymentInfo.loadForSendOrder(send).stream()
					.filter(pi -> pi.getPayment() != null)
					.map(pi -> (Object) pi.getPayment().getPayment())
					.toList();
			if (paymentObjects.isEmpty()) {
				return redirect(routes.Sent.index()).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.nodata")));
			}
			try {
				exportFile = new File(Util.createTempFolder("export_", true), BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.paymentDetails") + ".csv");
				// The file is written into a new temporary folder, named after the localized
				// payment details text with a .csv extension. The SEPA export also uses the Send's
				// payment type to decide between credit and debit columns.
				if (paymentObjects.getFirst() instanceof DTAZVPayment) {
					List<DTAZVPayment> dtazvPaymentObjects = paymentObjects.stream()
							.map(o -> (DTAZVPayment) o)
							.toList();
					new DTAZVPaymentCsvExport(messages.lang().locale()).write(exportFile, dtazvPaymentObjects);
				} else if (paymentObjects.getFirst() instanceof SEPAPaymentData) {
					List<SEPAPaymentData> sepaPaymentObjects = paymentObjects.stream()
							.map(o -> (SEPAPaymentData) o)
							.toList();
					new SEPAPaymentDataCsvExport(messages.lang().locale(), SepaApi.isCreditPmtType(send.getPmtType()), displaySalaries).write(exportFile, sepaPaymentObjects);
				} else {
					return redirect(routes.Sent.index()).flashing("error", messages.at("error.failedcsvexport", messages.at("desoverview.export.onlysepadtazv")));
				}
			} catch (IOException e) {
				return redirect(routes.Sent.index()).flashing("HTMLerror", messages.at("error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
			}
			try {
				return GeneralUtils.supplyWorkspaceFile(exportFile, true, false).as("binary/octet-stream")
						.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(exportFile.getName()));
			} catch (IOException | GeneralSecurityException e) {
				return redirect(routes.Sent.index()).flashing("HTMLerror", messages.at("desoverview.exportfailed", Utils.getLocalizedMessage(e, messages)));
			}
		}, executionContext.current());
	}

	/**
	 * Renders one payment of an order with a paging position. An empty list returns to the order
	 * details page, and a page number equal to or beyond the list size returns to the DES
	 * overview. For example, with three payments, pages 0 to 2 are valid and page 3 is rejected.
	 */
	public Result loadPaymentDetails(List<DsOrderPaymentInfo> paymentInfos, Http.Request request, int id, int pageNumber, Send send) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		if (paymentInfos.isEmpty()) {
			BLLoggerPlay.warning("No payment details found for order " + send.getId());
			return redirect(routes.Sent.orderDetails(id)).flashing("error", messages.at("sentdetails.error.nopayments"));
		}
		if (pageNumber >= paymentInfos.size()) {
			BLLoggerPlay.warning("Page number out of range for order " + send.getId());
			return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("deshistory.notfound"));
		}

		Form<? extends PaymentForm> paymentForm;
		try {
			DsOrderPaymentInfo paymentInfo = paymentInfos.get(pageNumber);
			// also enable recipient database for DS payments
			boolean allowRecipientRecording = !PreferenceUtil.disableRecipientRecording(user);
			// A payment info without a payment stands for an HVT order. Its details come from the
			// Send's protocol parsed by SendOrderHandler and are combined with the HVT order data.
			if (paymentInfo.getPayment() == null) {
				// hvt order!
				DsOrderDetails orderdet = new SendOrderHandler(send).parseProtocol(messages.lang().locale());
				paymentForm = formFactory.form(HvtPaymentForm.class).fill(new HvtPaymentForm(orderdet, paymentInfo.getHvtOrder()));
			} else {
				Object paymentObject = paymentInfo.getPayment().getPayment();
				// Salary payments of users who must not see salaries at all get a null form, and
				// the details view is rendered with it.
				if (Util.hideSalariesCompletely(user) && paymentInfo.getPayment().isSalaryPayment()) {
					paymentForm = null;
				} else if (paymentObject instanceof SEPAPaymentData) {
					// SEPA payments are told apart by their handler class: postbar, tax office and
					// Austrian foreign payments each get their own form. Any other SEPA payment
					// gets the general SEPA form, which also needs the mandate administration
					// preference.
					switch (paymentInfo.getPayment()) {
						case PostbarPaymentHandler postbarHandler ->
								paymentForm = formFactory.form(PostbarPaymentForm.class).fill(new PostbarPaymentForm(send, (SEPAPaymentData) paymentObject, Util.displaySalaries(user), false, false));
						case TaxOfficePaymentHandler taxOfficeHandler ->
								paymentForm = formFactory.form(TaxOfficePaymentForm.class).fill(new TaxOfficePaymentForm(send, (SEPAPaymentData) paymentObject, Util.displaySalaries(user), false, false));
						case AustrianForeignPaymentHandler austrianHandler ->
								paymentForm = formFactory.form(AustrianForeignPaymentForm.class).fill(new AustrianForeignPaymentForm(send, (SEPAPaymentData) paymentObject, Util.displaySalaries(user), false, false));
						default -> {
							boolean useMandates = new DatabasePreferenceStore(Preference.ApplicationId.SEPA, user).getBoolean(de.garvovio.banking.sepa.PreferenceConstants.USE_MANDATE_ADMISTRATION);
							paymentForm = formFactory.form(SepaPaymentForm.class).fill(new SepaPaymentForm(send, (SEPAPaymentData) paymentObject, Util.displaySalaries(user), allowRecipientRecording, useMandates, false));
						}
					}
				} else if (paymentObject instanceof DTAZVPayment) {
					paymentForm = formFactory.form(DtazvPaymentForm.class).fill(new DtazvPaymentForm(send, (DTAZVPayment) paymentObject, allowRecipientRecording, false));
				} else if (paymentObject instanceof MT101PaymentData) {
					paymentForm = formFactory.form(Mt101PaymentForm.class).fill(new Mt101PaymentForm(send, (MT101PaymentData) paymentObject, allowRecipientRecording, false));
				} else {
					return redirect(routes.DesOverview.orderDetails(id)).flashing("error", messages.at("desoverview.unknownpaymenttype"));
				}
			}
		} catch (PaymentException e) {
			BLLoggerPlay.error("Failed to load payment information for open DES order " + id + ", page number: " + pageNumber + "!", e);
			return redirect(routes.DesOverview.orderDetails(id)).flashing("HTMLerror", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.error.failedToLoadPayment", Utils.getLocalizedMessage(e, messages)));
		}
		int pageCount = paymentInfos.size();
		return ok(sentpaymentdetails.render(send, paymentForm, pageNumber, pageCount, request, messages));
	}

	/**
	 * Shows the upload page with an empty form and no flash messages.
	 */
	public Result sendFileForm(Http.Request request) {
		return ok(views.html.orders.sendfile.render(formFactory.form(SendFileForm.class), new HashMap<>(), request, messagesApi.preferred(request)));
	}
	
	/**
	 * First step of sending uploaded files. CSV payment files go to the column-mapping page. Other
	 * files are stored encrypted as order files and turned into bank orders, then shown either on
	 * the bank selection page or, once checked, on the signorder page. Errors put the upload page
	 * back with messages.
	 */
	public CompletionStage<Result> prepareSendFile(Http.Request request) {
		Form<SendFileForm> form = formFactory.form(SendFileForm.class).bindFromRequest(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		
		Http.MultipartFormData<play.libs.Files.TemporaryFile> multipart = request.body().asMultipartFormData();
		
		Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> csvPart = multipart.getFile("send_order_file");
		List<Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile>> fileParts = multipart.getFiles();
		List<String> originalFileNames = fileParts.stream().map(Http.MultipartFormData.FilePart::getFilename).toList();

		// The CSV file is the upload in the send_order_file field. It stays null when no such
		// field was sent, and the CSV branch below reports that as an error.
		final File csvFile;
		if (csvPart != null) {
			csvFile = csvPart.getRef().path().toFile();
		} else {
			csvFile = null;
		}
		// Only uploads with content go into the list passed to validate. The non-CSV loop further
		// down walks every part from fileParts.
		final List<File> files = new ArrayList<>();
		for (Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> part: fileParts) {
			File f = part.getRef().path().toFile();
			if (f.length() > 0) {
				files.add(f);
			}
		}
		
		// The form and the temporary upload files are taken from the request before the
		// asynchronous part starts; the lambda only uses these captured values.
		return CompletableFuture.supplyAsync(() -> {
			List<BankOrderWithPayments> bankOrders = new ArrayList<>();
			Map<String, Send> existingOrders = new HashMap<>();
			Map<String, String> fMap = new HashMap<>();
			
			Form<SendFileForm> validatedForm;
			// validate gets the user, the non-empty files and all original file names, and returns
			// the form used from here on. A form that failed binding is used as it is, since
			// Play's Form.get would throw on it.
			if (!form.hasErrors()) {
				validatedForm = form.get().validate(form, user, files, originalFileNames);
			} else {
				validatedForm = form;
			}
			File file = null;
		
			List<BankOrderWithFileAndPossibleBanks> bankOrdersWithFileAndBanks = new ArrayList<>();
	
			if (!validatedForm.hasErrors()) {
				boolean isCSV = validatedForm.get().isCSVPaymentFile();
				PmtType pmtType = null;
				// The CSV path creates no bank order here. The parsed table is written to a
				// temporary store under a fileId, and the mapping page is rendered with the bank,
				// payment type, transfer type, file hash and fileId, which prepareSendFromCsvOrder
				// receives in the next step.
				if (isCSV) {
					if (csvFile == null) {
						BLLoggerPlay.error("Failed to take over uploaded CSV file from user " + user.getName());
						validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload", "file not found"));
						return ok(views.html.orders.sendfile.render(validatedForm, fMap, request, messages));
					}
					BankUser bankUser = validatedForm.get().getBankUser();
					// The payment type name must match a PmtType constant exactly, because valueOf
					// accepts nothing else. The transfer type for this bank and payment type is
					// looked up once here.
					pmtType = PmtType.valueOf(validatedForm.get().pmtTypeName);
					String orderOrFileType = SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
					
					if (validatedForm.hasErrors()) {
						BLLoggerPlay.error("Failed to store the payments CSV file!");
						validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload"))
								.withError("encoding", messages.at("payment.import.checkEncoding"));
					} else {
						PaymentCsvImportForm paymentCsvImportForm = new PaymentCsvImportForm();
						Map<String, String> dataMap = new HashMap<>();
						validatedForm.get().prepareForCsv(csvFile, user);
						ConverterFormat converterFormat = validatedForm.get().getConverterFormat();
						// When no converter format was chosen, its id becomes -1 in the values
						// passed to the mapping page.
						Integer converterFormatId = converterFormat == null ? -1 : converterFormat.getId();
						String[][] importData = paymentCsvImportForm.loadFromCsv(user, csvFile, pmtType, PaymentContextType.SENT_PAYMENT, 
								dataMap, validatedForm.get().getPaymentConversionHandler(), 
								validatedForm.get().getPaymentConversionHandler2(), converterFormat, 
								validatedForm.get().encoding);
						// An empty or null table means nothing usable could be read. The error
						// also points to the encoding field, since a wrong encoding is one way to
						// get an empty result.
						if (importData == null || importData.length == 0) {
							validatedForm = validatedForm.withError("send_order_file", messages.at("payment.import.failed", "content is empty."))
									.withError("encoding", messages.at("payment.import.checkEncoding"));
						} else {
							DynamicForm csvImportForm = formFactory.form().fill(new HashMap<>(dataMap));
							try {
								String fileId = CsvImport.writeDataToFile(importData);
								String md5 = SystemUtils.calculateMD5Hash(csvFile);
								// When the duplicate check preference is on, the newest Send whose
								// stored hash equals this file's hash is passed to the page, keyed
								// by that Send's original file name.
								if (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
									Send existingOrder = Send.findNewestByHash(md5);
									if (existingOrder != null) {
										existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
									}
								}
								// The mapping page receives everything prepareSendFromCsvOrder
								// needs as route parameters, including the CSV hash, which is
								// later stored with the sent orders.
								return ok(views.html.orders.sendorderfromcsv.render(csvImportForm, paymentCsvImportForm.getColumnFields(messages), importData, 
										validatedForm.get().bankId, validatedForm.get().pmtTypeName, 
										orderOrFileType, converterFormatId, md5, csvPart.getFilename(), 
										existingOrders, fileId, validatedForm.get().encoding, request, messages));
							} catch (IOException | GeneralSecurityException e) {
								BLLoggerPlay.error("Failed to store the payments CSV file!", e);
								validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload"))
										.withError("encoding", messages.at("payment.import.checkEncoding"));
							}
						}
					}
				} else {
					// Each uploaded part becomes one bank order. singleFile decides where errors
					// go: into the form for one upload, or into the flash, prefixed with the file
					// name, for several uploads, so that the remaining files are still processed.
					boolean singleFile = fileParts.size() == 1;
					for (Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> part: fileParts) {
						File formFile = part.getRef().path().toFile();
						try {
							String md5 = SystemUtils.calculateMD5Hash(formFile);
							if (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
								Send existingOrder = Send.findNewestByHash(md5);
								if (existingOrder != null) {
									existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
								}
							}
							BankUser bankUser;
							String orderOrFileType;
							List<BankSettings> possibleBanks = null;
							// SEPA files decide their own bank: the detector returns possible
							// banks with their transfer types. The first key of that map is used
							// for now; the user can choose another bank later on the selection
							// page. Other files use the bank and type chosen in the form.
							if (validatedForm.get().isSepaFile()) {
								SendFileDetector.Result result = new SepaSendFileDetector().detect(formFile, user);
								Map<BankSettings, String> bankTransferTypeMap = result.getBankTransferTypeMap();
								// Finding no bank for any file ends the whole request with a
								// redirect, even when other files were uploaded. The finally block
								// still deletes this upload.
								if (bankTransferTypeMap == null || bankTransferTypeMap.isEmpty()) {
									BLLoggerPlay.error("No bank detected!");
									return redirect(routes.Sent.index()).flashing("error", messages.at("fetched.fetch.error.nobank"));
								}
								possibleBanks = new ArrayList<>(bankTransferTypeMap.keySet());
								BankSettings bank = possibleBanks.getFirst();
								bankUser = BankUser.findBankUser(bank, user);
								orderOrFileType = bankTransferTypeMap.get(bank);
							} else {
								bankUser = validatedForm.get().getBankUser();
								orderOrFileType = validatedForm.get().orderOrFileType;
							}
							
							// The order file is created under the bank's unique key and receives
							// an encrypted copy of the upload. This copy is what sendOrders later
							// opens through EncryptData.
							file = BankOrder.createOrderFile(bankUser.getBank().getUniqueKey(), orderOrFileType, null);
							Streams.copy(Files.newInputStream(formFile.toPath()), EncryptData.getInstance().openOutputStream(file));
	
							// The size of the original plain upload, not of the encrypted copy, is
							// kept on the BankOrder together with the hash.
							long originalFileSize = formFile.length();
							BankOrder bankOrder = new BankOrder(bankUser, orderOrFileType, file, originalFileSize, md5, part.getFilename(), messages.lang().toLocale());
							bankOrders.add(new BankOrderWithPayments(bankOrder, null));
	
							// Only SEPA files with more than one possible bank are offered for a
							// bank choice. When the user has more than one tenant, each bank name
							// gets its tenant name in parentheses, so equal bank names can be told
							// apart.
							if (validatedForm.get().isSepaFile() && possibleBanks != null && possibleBanks.size() > 1) {
								List<Tuple2<String, String>> possibleBanksSeqList = new ArrayList<>(possibleBanks.size());
								for (BankSettings bank: possibleBanks) {
									String bankName = bank.getDisplayName();
									if (user.getTenants().size() > 1) {
										bankName += " (" + bank.getTenant().getName() + ")";
									}
									possibleBanksSeqList.add(Scala.Tuple(String.valueOf(bank.getBankId()), Utils.addZWNJ(bankName)));
								}
								bankOrdersWithFileAndBanks.add(new BankOrderWithFileAndPossibleBanks(bankOrder, part.getFilename(), possibleBanksSeqList));
							}
						} catch (DisplayFileException | InvalidFileException e) {
							BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
							String msg = messages.at("sent.send.error.parse");
							if (singleFile) {
								validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload", msg));
							} else {
								Utils.addToFlash(fMap, "error", part.getFilename() + " : " + messages.at("sent.send.error.failedtoload", msg));
							}
						} catch (IOException | GeneralSecurityException | KnownFormatException e) {
							BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
							if (singleFile) {
								validatedForm = validatedForm.withError("send_order_file", messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
							} else {
								Utils.addToFlash(fMap, "HTMLerror", part.getFilename() + " : " + messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
							}
						} catch (SendFileAutoDetectException e) {
							String message;
							if (e.getCause() != null) {
								Throwable cause = e.getCause();
								if (cause instanceof SAXParseException saxException) {
									String tmp = saxException.getMessage();
									if (tmp != null && tmp.contains("de.garvovio.ebics.schema.SimpleStringElement$StringParser: ")) {
										tmp = tmp.replace("de.garvovio.ebics.schema.SimpleStringElement$StringParser: ", "");
									}
									message = messages.at("sent.send.error.failedtoload.lines", saxException.getLineNumber(), saxException.getColumnNumber(), tmp);
								} else {
									message = messages.at("sent.send.error.failedtoload", e.getMessage(messages.lang().toLocale()));
								}
							} else {
								message = messages.at("sent.send.error.failedtoload", e.getMessage(messages.lang().toLocale()));
							}
							BLLoggerPlay.error("Failed to take over uploaded file from user " + user.getName(), e);
							if (singleFile) {
								validatedForm = validatedForm.withError("send_order_file", message);
							} else {
								Utils.addToFlash(fMap, "error", part.getFilename() + " : " + message);
							}
						} catch (IllegalArgumentException e) {
							if (singleFile) {
								validatedForm = validatedForm.withError("pmtType", messages.at("payment.error.unknownpaymenttype", validatedForm.get().pmtTypeName));
							} else {
								Utils.addToFlash(fMap, "error", messages.at("payment.error.unknownpaymenttype", validatedForm.get().pmtTypeName));
							}
						} finally {
							if (!formFile.delete()) {
								BLLoggerPlay.warning("Failed to delete temporary file " + formFile.getAbsolutePath() + ", will be deleted on exit!");
								formFile.deleteOnExit();
							}
						}
					}
				}
			}
			
			// If any file needs a bank choice, the selection page is returned at once, before the
			// collected errors and the order checks below, together with every order built so far.
			if (!bankOrdersWithFileAndBanks.isEmpty()) {
				BankSelectionForm fo = new BankSelectionForm(bankOrdersWithFileAndBanks);
				return ok(sendfileselectbank.render(formFactory.form(BankSelectionForm.class).fill(fo), bankOrdersWithFileAndBanks, bankOrders, request, messages));
			}
			
			// Orders are checked one by one; at the first order that reports an error the loop
			// stops, and that order's global errors are copied into the form. Format warnings only
			// go into the flash and do not stop the loop.
			if (!validatedForm.hasErrors()) {
				RejectingBankOrderCheckHandler<SendFileForm> checkHandler = new RejectingBankOrderCheckHandler<>(validatedForm, fMap, messages);
				for (BankOrderWithPayments bankOrder: bankOrders) {
					bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
					if (checkHandler.hasError()) {
						for (ValidationError error: checkHandler.getForm().errors()) {
							validatedForm = validatedForm.withError(error);
						}
						break;
					}
				}
			}
			// On any error the upload page is shown again, and the order file created in the last
			// iteration is deleted first.
			if (validatedForm.hasErrors()) {
				if (file != null && !file.delete()) {
					BLLoggerPlay.warning("Failed to delete temporary file " + file.getAbsolutePath() + ", will be deleted on exit!");
					file.deleteOnExit();
				}
				return ok(views.html.orders.sendfile.render(validatedForm, fMap, request, messages));
			}
			
			// Orders are sorted by payment type before the request string is built, so the
			// signorder page and the later sendFile call see them in the same order.
			bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
			
			String requestString = BankOrder.getRequestStringForBankOrders(bankOrders);
			if (requestString == null) {
				return ok(views.html.orders.sendfile.render(validatedForm, fMap, request, messages));
			}
			
			Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, bankOrders));
			// With the duplicate check switched off, the page gets null instead of a map, even if
			// matches were collected above.
			if (!new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
				existingOrders = null;
			}
			return ok(signorder.render(signOrdersForm, bankOrders, Menu.Sent, false, fMap, existingOrders, WebAuthnData.buildForSigning(user), null, request, messages));
		}, executionContext.current());
	}
	
	/**
	 * Second step of a CSV send. The table stored by prepareSendFile is read back by fileId and
	 * mapped to columns as submitted. The rows are validated, turned into bank orders and checked.
	 * Errors show the mapping page again with the full content; success shows the signorder page
	 * and deletes the stored table.
	 */
	public CompletionStage<Result> prepareSendFromCsvOrder(Http.Request request, Integer bankId, String pmtTypeName, String orderOrFileType, Integer converterFormatId, String md5Hash, String fileId, String encoding, String originalFileName) {
		Form<PaymentCsvImportForm> form = formFactory.form(PaymentCsvImportForm.class).bindFromRequest(request);
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		return CompletableFuture.supplyAsync(() -> {
			// The fileId comes from the mapping page. If no file exists for it any more, the user
			// is sent back to the overview.
			WorkspaceFile file = CsvImport.getFileById(fileId);
			File f = WorkspaceFileSystem.getFile(file);
			if (!f.isFile()) {
				BLLoggerPlay.error("Payments import file " + f.getAbsolutePath() + " was not found!");
				return redirect(routes.Sent.index()).flashing("error", messages.at("payment.importfilenotfound"));
			}
			// An empty bound value means the request carried no mapping form at all. In that case
			// the user is redirected before any parsing.
			if (form.value().isEmpty()) {
				return redirect(routes.Sent.index()).flashing("error", "Received empty form!");
			}
			// errors stays null when binding succeeded. Later, a null list means the form's own
			// validate still has to run, while a non-null list is shown instead.
			List<ValidationError> errors;
			if (form.hasErrors()) {
				errors = new ArrayList<>(form.errors());
			} else {
				errors = null;
			}
			PmtType pmtType;
			try {
				pmtType = PmtType.valueOf(pmtTypeName);
			} catch (IllegalArgumentException e) {
				return redirect(routes.Sent.index()).flashing("error", messages.at("payment.error.unknownpaymenttype", pmtTypeName));
			}
			// A transfer type passed from the mapping page is used as it is. Only when it is
			// absent is it looked up from the bank and payment type.
			String orderTypeOrBtf;
			if (orderOrFileType != null) {
				orderTypeOrBtf = orderOrFileType;
			} else {
				orderTypeOrBtf = SendParameters.getTransferTypeByBank(BankSettings.getById(bankId), pmtType);
			}
			String[][] content = form.value().get().loadFromForm(user, bankId, pmtType, PaymentContextType.SENT_PAYMENT, orderTypeOrBtf, converterFormatId, f);
			String[][] importData;
			// The first row is dropped when the mapping says the file has a headline. For example,
			// five rows become rows 2 to 5 of the file. The mapping page is still given the full
			// content, headline included.
			if (form.value().get().hasHeadline && content.length > 0) {
				importData = Arrays.copyOfRange(content, 1, content.length);
			} else {
				importData = content;
			}
			// No rows after removing the headline counts as an error, whether the file was empty
			// or held only the headline.
			if (importData == null || importData.length == 0) {
				if (errors == null) {
					errors = new ArrayList<>();
				}
				errors.add(new ValidationError("", messages.at("payment.importfilenotfound")));
			}
			List<CsvImport.Field> columnFields = form.value().get().getColumnFields(messages);
			DynamicForm dynamicForm = formFactory.form().fill(new HashMap<>(form.rawData()));
			if (errors != null) {
				for (ValidationError error: errors) {
					dynamicForm = dynamicForm.withError(error);
				}
			} else {
				Form<PaymentCsvImportForm> validatedForm = form.get().validate(form, PaymentContextType.OPEN_PAYMENT, bankId, user, null, null, null, null, null, importData, messages);
				if (validatedForm.hasErrors()) {
					for (ValidationError error: validatedForm.errors()) {
						dynamicForm = dynamicForm.withError(error);
					}
				}
			}
			
			// The duplicate check uses the hash of the CSV file computed in the first step. With
			// the preference off, the map is replaced by null for both the mapping page and the
			// signorder page.
			HashMap<String, Send> existingOrders = new HashMap<>();
			if (new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION)) {
				Send existingOrder = Send.findNewestByHash(md5Hash);
				if (existingOrder != null) {
					existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
				}
			} else {
				existingOrders = null;
			}
			
			if (dynamicForm.hasErrors()) {
				return ok(views.html.orders.sendorderfromcsv.render(dynamicForm, columnFields, content, bankId, 
						pmtTypeName, orderTypeOrBtf, converterFormatId, md5Hash, originalFileName,
						existingOrders, fileId, encoding, request, messages));
			}
	
			// A fresh list collects the problems found while the orders are created. These are
			// shown only when creation produced no order at all.
			errors = new ArrayList<>();
			List<BankOrderWithPayments> bankOrders = form.get().createBankOrders(form, user, importData, bankId, pmtType,
					orderTypeOrBtf, messages, encoding, errors);
		
			// If creation returned no order and binding had no errors, the collected errors are
			// added. If none were collected, a global "could not convert" error with count 0 is
			// added, so this case always shows the mapping page again.
			if ((bankOrders == null || bankOrders.isEmpty()) && !form.hasErrors()) {
				// add the errors collected while creating the bank orders
				for (ValidationError error: errors) {
					dynamicForm = dynamicForm.withError(error);
				}
				if (!dynamicForm.hasErrors()) {
					// add an error as long as there was no validation error already
					dynamicForm = dynamicForm.withGlobalError(messages.at("sent.import.csv.couldnotconvertpayment", 0));
				}
			}
			// The name of the uploaded CSV is set on every created order, so the Sends stored
			// later show it as their original file name.
			if (bankOrders != null) {
				for (BankOrderWithPayments bankOrder: bankOrders) {
					bankOrder.getBankOrder().setOriginalFileName(originalFileName);
				}
			}

			Map<String, String> flashMap = new HashMap<>();
			// Same check loop as in prepareSendFile: it stops at the first order with an error,
			// and format warnings go to flashMap.
			if (!dynamicForm.hasErrors() && bankOrders != null) {
				RejectingBankOrderCheckHandler<DynamicForm.Dynamic> checkHandler = new RejectingBankOrderCheckHandler<>(dynamicForm, flashMap, messages);
				for (BankOrderWithPayments bankOrder: bankOrders) {
					bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
					if (checkHandler.hasError()) {
						// The handler keeps the form as Form<DynamicForm.Dynamic>, so a cast is
						// needed to get back the DynamicForm used by the view.
						dynamicForm = (DynamicForm) checkHandler.getForm();
						break;
					}
				}
			}
			if (dynamicForm.hasErrors()) {
				return ok(views.html.orders.sendorderfromcsv.render(dynamicForm, columnFields, content, bankId, 
						pmtTypeName, orderTypeOrBtf, converterFormatId, md5Hash, originalFileName,
						existingOrders, fileId, encoding, request, messages));
			}
			
			bankOrders = BankOrderWithPayments.sortByPmtType(bankOrders);
			String requestString = BankOrder.getRequestStringForBankOrders(bankOrders);
			if (requestString == null) {
				Utils.addToFlash(flashMap, "error", messages.at("payment.error.csvimportfailed"));
				return redirect(routes.Sent.index()).flashing(flashMap);
			}
			
			Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, bankOrders));
			// The stored table is deleted only on this success path. Every error path keeps it, so
			// the mapping page can be sent again with the same fileId.
			WorkspaceFileSystem.delete(file);
			return ok(signorder.render(signOrdersForm, bankOrders, Menu.Sent, false, flashMap, existingOrders, WebAuthnData.buildForSigning(user), md5Hash, request, messages));
		}, executionContext.current());
	}
	
	/**
	 * Collects the problems reported while a bank order checks its payment information. Play forms
	 * are immutable, so each error replaces form with a copy that carries one more global error.
	 * Every callback except a KnownFormatException sets hasError. A KnownFormatException only adds
	 * a warning to the shared flash map.
	 */
	private static final class RejectingBankOrderCheckHandler<T> implements BankOrderCheckHandler {

		private final Messages messages;
		private final Map<String, String> flashMap;
		private Form<T> form;
		private boolean hasError;
		
		public RejectingBankOrderCheckHandler(Form<T> form, Map<String, String> flashMap, Messages messages) {
			this.form = form;
			this.messages = messages;
			this.flashMap = flashMap;
		}
		
		/**
		 * An unknown originator account, an invalid bank connection and an exceeded amount each
		 * add one global error and set the flag.
		 */
		@Override
		public void unknownOriginatorAccount(String account) {
			form = form.withGlobalError(messages.at("sent.send.error.unknownoriginatoraccount", account));
			hasError = true;
		}
		
		@Override
		public void invalidBankConnection(String account) {
			form = form.withGlobalError(messages.at("sent.send.error.invalidrecipientaccount", account));
			hasError = true;
		}
		
		@Override
		public void exceededAmount(String message) {
			form = form.withGlobalError(message);
			hasError = true;
		}
		
		/**
		 * KnownFormatException becomes a flash warning and the order is still accepted. Any other
		 * exception becomes a global error with its localized message.
		 */
		@Override
		public void handleException(Exception e) {
			if (e instanceof KnownFormatException) {
				Utils.addToFlash(flashMap, "warning", e.getMessage());
			} else {
				form = form.withGlobalError(Utils.getLocalizedMessage(e, messages));
				hasError = true;
			}
		}
		
		@Override
		public boolean hasError() {
			return hasError;
		}
		
		/**
		 * Callers read the form back after checking, because the form they passed in is never
		 * changed.
		 */
		public Form<T> getForm() {
			return form;
		}
		
	};
	/**
	 * Handles the bank choice made for SEPA files that matched more than one bank. The orders are
	 * rebuilt from the request string. Orders whose selected bank is unchanged are kept. Any other
	 * order has its encrypted file moved to an order file of the chosen bank and is rebuilt for
	 * that bank. All orders are then checked, and the signorder page is shown.
	 */
	public CompletionStage<Result> prepareSendSelectBank(Http.Request request, String bankOrderString) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<BankSelectionForm> form = formFactory.form(BankSelectionForm.class).bindFromRequest(request);

		return CompletableFuture.supplyAsync(() -> {
			try {
				// An empty order string has nothing to rebuild, so the user goes back to the
				// upload page.
				if (bankOrderString == null || bankOrderString.isEmpty()) {
					return redirect(routes.Sent.sendFileForm())
							.flashing("error", messages.at("sent.send.error.invalidparameter", bankOrderString));
				}

				Map<String, String> flashMap = new HashMap<>();
				List<BankOrderWithPayments> newBankOrders = new ArrayList<>();
				Map<String, Send> existingOrders = new HashMap<>();
				List<BankOrderWithPayments> bankOrders;
				try {
					bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrderString, null, null, messages.lang().toLocale());
				} catch (KnownFormatException | DisplayFileException | IOException e) {
					return redirect(routes.Sent.sendFileForm())
							.flashing("HTMLerror", messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
				}

				if (bankOrders == null || bankOrders.isEmpty()) {
					return redirect(routes.Sent.sendFileForm())
							.flashing("error", messages.at("sent.printreport.notfound"));
				}

				// A form with binding errors is treated as no bank having been selected.
				if (form.hasErrors()) {
					return redirect(routes.Sent.sendFileForm())
							.flashing("error", messages.at("fetched.fetch.error.nobank"));
				}
				// The preference is read once. When it is off, the map becomes null inside the
				// loop, and that null is what the signorder page receives.
				boolean checkDoubleTransmission = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user).getBoolean(PreferenceConstants.CHECK_DOUBLE_TRANSMISSION);
				for (BankOrderWithPayments bankOrderWithPayments: bankOrders) {
					BankOrder bankOrder = bankOrderWithPayments.getBankOrder();
					if (checkDoubleTransmission) {
						Send existingOrder = Send.findNewestByHash(bankOrder.getMd5Hash());
						if (existingOrder != null && existingOrder.getOrigFileName() != null) {
							existingOrders.put(existingOrder.getOrigFileName(), existingOrder);
						}
					} else {
						existingOrders = null;
					}

					// The selection is matched to each order through the order's string form. That
					// value identifies the same order in the form and in the request string.
					form.get().setBankOrdersFromString(user, messages.lang().locale());
					BankOrderWithFileAndPossibleBanks bo = form.get().getFileAndBankForOrder(bankOrder.toString());
					// No bank change: the original order, with its file, is used unchanged.
					if (bo.selectedBankId.equals(bankOrder.getBank().getBankId())) {
						// no bank change
						newBankOrders.add(new BankOrderWithPayments(bankOrder, null));
					} else {
						// A chosen bank that no longer exists, or whose bank user is not ready,
						// skips only this file, with a warning naming it. The other files go on.
						BankSettings targetBank = BankSettings.getById(bo.selectedBankId);
						if (targetBank == null) {
							Utils.addToFlash(flashMap, "warning", MessageFormat.format(messages.at("sent.send.selectbank.file.ignored"), bo.fileName, messages.at("fetched.fetch.error.nobank")));
							continue;
						}
						BankUser targetBankUser = BankUser.findBankUser(targetBank, user);
						if (!BankUtils.isReady(targetBankUser)) {
							Utils.addToFlash(flashMap, "warning", MessageFormat.format(messages.at("sent.send.selectbank.file.ignored"), bo.fileName, messages.at("fetched.fetch.error.nobankaccess")));
							continue;
						}
						
						// The new order file is created under the target bank's key with the same
						// order type. The encrypted file is moved into it, not copied.
						File targetBankOrderFile = BankOrder.createOrderFile(targetBank.getUniqueKey(), bankOrder.getOrderType(), null);
						
						try {
							// A failed move is rethrown with both paths in the message. The outer
							// catch turns it into an error on the upload page.
							Files.move(bankOrder.getOrderFile().toPath(), targetBankOrderFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							throw new IOException("Failed to move file " + bankOrder.getOrderFile().getAbsolutePath() + " to " + targetBankOrderFile.getAbsolutePath(), e);
						}
						
						BankOrder targetBankOrder;
						// Orders that carry a payment type are rebuilt with the payment type
						// constructor, which takes no file name. Other orders keep their order
						// type and original file name. Size and hash are carried over, since the
						// content is unchanged.
						if (bankOrder.getPmtType() != null) {
							targetBankOrder = new BankOrder(targetBankUser, bankOrder.getPmtType(), targetBankOrderFile, bankOrder.getOrderFileSize(), bankOrder.getMd5Hash(), messages.lang().toLocale());
						} else {
							targetBankOrder = new BankOrder(targetBankUser, bankOrder.getOrderType(), targetBankOrderFile, bankOrder.getOrderFileSize(), bankOrder.getMd5Hash(), bankOrder.getOriginalFileName(), messages.lang().toLocale());
						}
						newBankOrders.add(new BankOrderWithPayments(targetBankOrder, null));
					}
				}

				newBankOrders = BankOrderWithPayments.sortByPmtType(newBankOrders);

				// Unlike the other check loops, every order is checked even after an error, so all
				// errors are collected before the upload page is shown with them.
				RejectingBankOrderCheckHandler<BankSelectionForm> checkHandler = new RejectingBankOrderCheckHandler<>(form, flashMap, messages);
				for (BankOrderWithPayments bankOrder : newBankOrders) {
					bankOrder.getBankOrder().checkPaymentInformation(user, messages.lang().locale(), checkHandler);
				}

				if (checkHandler.getForm().hasErrors()) {
					var errorForm = formFactory.form(SendFileForm.class);
					for (var e : checkHandler.getForm().errors()) {
						errorForm = errorForm.withError(e);
					}
					return ok(sendfile.render(errorForm, flashMap, request, messages));
				}

				Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, newBankOrders));
				return ok(signorder.render(signOrdersForm, newBankOrders, Menu.Sent, false, flashMap, existingOrders, WebAuthnData.buildForSigning(user), null, request, messages));
			} catch (Throwable t) {
				BLLoggerPlay.error("Failed to move bank order", t);
				Form<SendFileForm> errorForm = formFactory.form(SendFileForm.class).withError("send_order_file", messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(t, messages)));
				return ok(sendfile.render(errorForm, new HashMap<>(), request, messages));
			}

		}, executionContext.current());
	}

	/**
	 * Sends the orders confirmed on the signorder page. The request string is rebuilt into orders
	 * together with the entered additional infos and the VOP choice. After the password check,
	 * sendOrders sends them and the user returns to the overview with the new ids in the flash.
	 */
	public CompletionStage<Result> sendFile(Http.Request request, String csvMd5Hash) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Form<SignOrdersForm> form = formFactory.form(SignOrdersForm.class).bindFromRequest(request);
		return CompletableFuture.supplyAsync(() -> {
			String bankOrderString = form.get().requestString;
			if (bankOrderString == null || bankOrderString.isEmpty()) {
				return redirect(routes.Sent.index())
						.flashing("error", messages.at("sent.send.error.invalidparameter", bankOrderString));
			}

			// A request string that is already being handled is refused with a warning. Only
			// requests that pass this check reach the try block, whose finally releases the string
			// through finishedBankOrder on every outcome.
			if (!BankOrder.checkForDoubleTransmission(bankOrderString)) {
				return redirect(routes.Sent.index())
						.flashing("warning", messages.at("sent.send.error.double"));
			}
			
			try {
				List<BankOrderWithPayments> bankOrders;
				try {
					bankOrders = BankOrder.getBankOrdersFromRequestString(user, bankOrderString, form.get().additionalInfos, form.get().useVop, messages.lang().toLocale());
				} catch (KnownFormatException | DisplayFileException | IOException e) {
					return redirect(routes.Sent.index())
							.flashing("HTMLerror", messages.at("sent.send.error.failedtoload", Utils.getLocalizedMessage(e, messages)));
				}
		
				if (bankOrders == null || bankOrders.isEmpty()) {
					return redirect(routes.Sent.index())
							.flashing("error", messages.at("sent.printreport.notfound"));
				}
		
				Form<SignOrdersForm> passwordResultForm;
				// The password is checked only when binding succeeded. A user locked by this check
				// gets the orders' open payments unlocked before the redirect, so those payments
				// can be used again.
				if (!form.hasErrors()) {
					passwordResultForm = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
					if (passwordResultForm.value().isPresent() && passwordResultForm.value().get().isUserLocked()) {
						BLLoggerPlay.warning("User " + user.getName() + " was locked!");
						bankOrders.forEach(bo -> OpenPayment.unlockPayments(bo.getOpenPayments()));
						return redirect(routes.Sent.index()).flashing("error", "login.locked.user");
					}
				} else {
					passwordResultForm = form;
				}
				// A wrong or missing password shows the signorder page again with the same orders
				// and the CSV hash, so the user can retry.
				if (passwordResultForm.hasErrors()) {
					return ok(signorder.render(passwordResultForm, bankOrders, Menu.Sent, true, null, null, WebAuthnData.buildForSigning(user), csvMd5Hash, request, messages));
				} 
				try {
					Map<String, String> flashMap = new HashMap<>();
					// The result handler writes its messages into flashMap, which is then
					// completed with the ids and the success text.
					Map<Integer, Integer> sendOrders = sendOrders(bankOrders, form.get().password.toCharArray(), new BankOrderResultHandler(messages, flashMap), csvMd5Hash, Setup.getIPAddress(request));
		
					// The Send ids are joined with commas under SENDITEMS_FLASH_NAME. For example,
					// ids 7 and 8 give "7,8".
					StringBuilder ids = new StringBuilder();
					for (Integer i: sendOrders.keySet()) {
						if (!ids.isEmpty()) {
							ids.append(",");
						}
						ids.append(i.toString());
					}
		
					flashMap.put(SENDITEMS_FLASH_NAME, ids.toString());
					// A single order gets the singular text. Any other count is inserted into the
					// plural text with MessageFormat; for example, 3 orders put 3 into it.
					if (sendOrders.size() == 1) {
						flashMap.put("success", messages.at("sent.send.sent"));
					} else {
						flashMap.put("success", MessageFormat.format(messages.at("sent.send.sent.multi"), sendOrders.size()));
					}
					return redirect(routes.Sent.index()).flashing(flashMap);
				} catch (InvalidPasswordException e) {
					return ok(signorder.render(form.withError("password", "general.passwordwrong"), bankOrders, Menu.Sent, true, null, null, WebAuthnData.buildForSigning(user), csvMd5Hash, request, messages));
				} catch (EbicsException | DisplayFileException | KnownFormatException | IOException | GeneralSecurityException e) {
					for (BankOrderWithPayments bankOrder: bankOrders) {
						bankOrder.getBankOrder().handleSendFailed();
					}
					Map<String, String> fMap = new HashMap<>();
					String error = messages.at("sent.send.error.failed", Utils.getLocalizedMessage(e, messages));
					Utils.addToFlash(fMap, "HTMLerror", error);
					
					return ok(signorder.render(form, bankOrders, Menu.Sent, true, fMap, null, WebAuthnData.buildForSigning(user), csvMd5Hash, request, messages));
				}
			} finally {
				BankOrder.finishedBankOrder(bankOrderString);
			}
		}, executionContext.current());
	}

	/**
	 * Each connection gets its own BankOrderSignInfo. The text frame "COMMIT" marks the signature
	 * as committed. Any other frame is parsed as a sign request with the default locale. A frame
	 * that cannot be parsed gets "ERROR" as its reply; every other frame gets an empty reply.
	 */
	public WebSocket signPaymentsController() {
		BankOrderSignInfo signInfo = new BankOrderSignInfo();
		return WebSocket.Text.accept(request -> Flow.fromFunction((String in) -> {
			if ("COMMIT".equals(in)) {
				// signature was committed
				signInfo.committed();
			} else {
				if (!signInfo.parseFromRequest(in, Locale.getDefault())) {
					return "ERROR";
				}
			}
			return "";
		}).watchTermination((notUsed, stage) -> {
			// When the socket stream ends, normally or with an error, finished is called on the
			// sign info after a delay of 5000 milliseconds, that is five seconds, run by a new
			// Timer.
			stage.whenCompleteAsync((result, throwable) -> {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						// finish the sign info after a short delay
						signInfo.finished();
					}
				}, 5000);
			});
			return "";
		}));
	}
	
	/**
	 * Downloads the data files of the sent orders with the given IDs.
	 * <p>
	 * If a single order is exported, just its data file is returned. If
	 * multiple orders are exported, a zip file is used.
	 * 
	 * @param idsString	IDs of the orders to export, encoded as comma separated
	 * 					string
	 * @return			dialog to download an order file or a zip file
	 */
	public CompletionStage<Result> save(Http.Request request, String idsString) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		List<Integer> ids = GeneralUtils.getSelectionIds(idsString);
		return CompletableFuture.supplyAsync(() -> {
			if (Branding.getBranding().hideSaveInSentFiles()) {
				return redirect(routes.Sent.index()).flashing("warning", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.youHaveNoPermissionForThisPage"));
			}
			// Ids that parse to nothing, or to nulls only, are rejected at once.
			if (ids.isEmpty() || ids.stream().allMatch(Objects::isNull)) {
				return redirect(routes.Sent.index()).flashing("error", messages.at("sent.printreport.notfound"));
			}
			List<Send> list = new ArrayList<>();
			// With one id, every problem ends the request with a specific error. With several ids,
			// problem orders are skipped, and only an empty result is reported.
			boolean singleFile = ids.size() == 1;
			for (int id: ids) {
				Send send = DB.find(Send.class, id);
				if (send == null) {
					if (singleFile) {
						return redirect(routes.Sent.index()).flashing("error", messages.at("sent.printreport.notfound"));
					} else {
						continue;
					}
				}
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				if (!permissionChecker.hasAccountPermissions(user, send)) {
					if (singleFile) {
						return redirect(routes.Sent.index()).flashing("error", permissionChecker.getErrorMessage());
					} else {
						continue;
					}
				}
				// An order whose data file is absent, not a regular file, or empty cannot be
				// downloaded.
				SendOrderHandler handler = new SendOrderHandler(send);
				if (handler.getDataFile() == null || !handler.getDataFile().isFile() || handler.getDataFile().length() == 0) {
					if (singleFile) {
						return redirect(routes.Sent.index()).flashing("error", messages.at("sent.save.error.filemissing"));
					} 
					continue;
				}
				// Salary checks apply only to SEPA credit orders of users who may not see
				// salaries. The decrypted data is parsed into payment handlers. Any salary payment
				// blocks a single download, and in a multi download drops only that order. If
				// parsing fails, this is logged and the order is still included.
				boolean isCreditPmtType = send.getPmtType() != null && SepaApi.isCreditPmtType(send.getPmtType());
				if (!Util.displaySalaries(user) && isCreditPmtType) {
					InputStream inputStream = null;
					try {
						inputStream = EncryptData.getInstance().openInputStream(new SendOrderHandler(send).getDataFile());
						List<? extends PaymentHandler<?>> handlers = PaymentHandler.getHandlers(inputStream, send.getPmtType(), send.getBank().getCountryCode());
						boolean orderContainsSalaryPayment = false;
						for (PaymentHandler<?> payment: handlers) {
							if (payment.isSalaryPayment()) {
								if (singleFile) {
									return redirect(routes.Sent.index()).flashing("error", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.noPermissionToStoreSalaryPayments"));
								} else {
									orderContainsSalaryPayment = true;
								}
							}
						}
						if (orderContainsSalaryPayment) {
							continue;
						}
					} catch (PaymentException | GeneralSecurityException | IOException e) {
						BLLoggerPlay.error("Failed to check, if order data contains salary payments!", e);
					} finally {
						SystemUtils.close(inputStream);
					}
				}
				list.add(send);
			}
			// One order is returned as its data file from SendOrderHandler. Several orders are
			// zipped from the workspace files stored on each Send.
			try {
				if (list.isEmpty()) {
					return redirect(routes.Sent.index()).flashing("error", messages.at("sent.printreport.notfound"));
				} else if (list.size() == 1) {
					SendOrderHandler handler = new SendOrderHandler(list.getFirst());
					return GeneralUtils.supplyWorkspaceFile(handler.getDataFile(), false, false).as("binary/octet-stream")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(handler.getDataFile().getName()));
				} else {
					List<File> filesToSave = list.stream().map(s -> WorkspaceFileSystem.getFile(s.getFile())).collect(Collectors.toList());
					return GeneralUtils.supplyZipFile(filesToSave, false, false).as("application/zip")
							.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement("sentFiles.zip"));
				}
			} catch (GeneralSecurityException | IOException e) {
				BLLoggerPlay.error("Failed to create download to send order!", e);
				return redirect(routes.Sent.index()).flashing("HTMLerror", Utils.getLocalizedMessage(e, messages));
			}
		}, executionContext.current());
	}
	
	/**
	 * Exports the overview table as CSV. Ids come from a text form field. Without ids, the whole
	 * filtered and sorted list is exported, with the same tenant rule as the overview. With ids,
	 * the Sends are loaded, limited to the user's banks.
	 */
	public CompletionStage<Result> exportOverview(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		return CompletableFuture.supplyAsync(() -> {
			String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
			List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
			List<Send> toExport = new ArrayList<>();
			if (idsList.isEmpty()) {
				// all orders shall be exported
				Sorting sorting = Sorting.getSorting(user, Sorting.Table.SEND);
				// Without a stored sort column, 1 is used. sendQuery has no case 1, so the default
				// case orders by the sent date.
				int sort = sorting.getSortingColumn() == null ? 1 : sorting.getSortingColumn();
				boolean asc = sorting.isSortAscending();
				final SortingHandler sortingHandler = new SortingHandler(user, Sorting.Table.SEND);
				Tenant tenant;
				try {
					int tenantId = Integer.parseInt(sortingHandler.getProperty("TENANT", "-1"));
					tenant = Tenant.findById(tenantId, user, false);
				} catch (NumberFormatException e) {
					tenant = null;
				}
				toExport.addAll(sendQuery(user, sort, asc, SendFilter.getFilter(user), tenant).findList());
			} else if (ids.length() == 1) {
				Send send = DB.find(Send.class, idsList.getFirst());
				if (send == null || BankUser.findBankUser(send.getBank(), user) == null) {
					return redirect(routes.Sent.index()).flashing("error", messages.at("sent.export.notfound"));
				}
				toExport.add(send);
			} else {
				// The selected Sends are limited to the user's banks. A user with no banks only
				// matches Sends without a bank, and one bank uses equality instead of an IN list.
				List<BankSettings> banks = BankSettings.findBanksForUser(user);
				ExpressionList<Send> expressionList = DB.find(Send.class)
						.where()
							.in("id", idsList);
				if (banks == null || banks.isEmpty()) {
					expressionList.isNull("bank");
				} else {
					if (banks.size() == 1) {
						expressionList.eq("bank", banks.getFirst());
					} else {
						expressionList.in("bank", banks);
					}
				}
				toExport.addAll(expressionList.findList());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The state column label depends on whether the branding's state label key equals
				// the general state key; the result is passed to the exporter as a flag.
				boolean useSentStateLabel = Branding.getBranding().getSignedPaymentStateLabel().equals("GeneralMessages.state");
				new SentTableCsvExport(messages.lang().locale(), useSentStateLabel).write(baos, toExport);
			} catch (IOException e) {
				BLLoggerPlay.error("Failed to generated CSV overview of send orders!", e);
				return redirect(routes.Sent.index()).flashing("HTMLerror", messages.at("sent.export.failed", Utils.getLocalizedMessage(e, messages)));
			}
			// The CSV is built fully in memory and sent with a file name taken from the localized
			// overview title.
			return ok(baos.toByteArray())
					.as("text/comma-separated-values")
					.withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(messages.at("sent.title") + ".csv"));
		}, executionContext.current());
	}
	
	
	/**
	 * Builds the overview query. Salary orders are hidden when the BANKING salary permission
	 * preference equals NO. A tenant, when given, limits the query to that tenant's banks. The
	 * stored filter is applied only when it is active and not empty for SENT_FILES. The sort
	 * column chooses the order.
	 */
	private Query<Send> sendQuery(User user, int sort, boolean asc, SendFilter filter, Tenant tenant) {
		boolean hideSalaries = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
				.getString(de.garvovio.banking.preferences.PreferenceConstants.SALARY_PERMISSIONS).equals(de.garvovio.banking.preferences.PreferenceConstants.SALARY_PERMISSION.NO.toString());
		Query<Send> query = Send.findSendByUser(user, hideSalaries);
		if (tenant != null) {
			query = query.where().eq("bank.tenant", tenant).query();
		}
		if (filter.isSendActive() && !filter.isEmpty(SendFilter.SendFilterType.SENT_FILES)) {
			query.where(filter.getSendExpression());
		}
		// Columns: 0 bank and order identifiers, 2 state, 3 amount, 4 file size, 5 original file
		// name, 6 sender. Any other value, including 1, sorts by sent date.
		switch (sort) {
		case 0:
			if (asc) {
				query = query.order("bank asc,orderType asc,fileType asc,orderNumber asc");
			} else {
				query = query.order("bank desc,orderType desc,fileType desc,orderNumber desc");
			}
			break;
		case 2:
			if (asc) {
				query = query.order("state asc");
			} else {
				query = query.order("state desc");
			}
			break;
		case 3:
			if (asc) {
				query = query.order("amount asc");
			} else {
				query = query.order("amount desc");
			}
			break;
		case 4:
			if (asc) {
				query = query.order("file.size asc");
			} else {
				query = query.order("file.size desc");
			}
			break;
		case 5:
			if (asc) {
				query = query.order("origFileName asc");
			} else {
				query = query.order("origFileName desc");
			}
			break;
		case 6:
			if (asc) {
				query = query.order("sender asc");
			} else {
				query = query.order("sender desc");
			}
			break;
		default:
			if (asc) {
				query = query.order("sent asc");
			} else {
				query = query.order("sent desc");
			}
			break;
		}

		return query;
	}

	/**
	 * Prepares a SEPA callback for selected signed payments or sent orders, depending on the
	 * context. Each item is checked for permission and callback state; in the signed payment
	 * context also for callback permission. Its file is then read to test whether a BIC must be
	 * entered. Items failing any check are skipped with a warning. The remaining items are shown
	 * in the callback dialog.
	 */
	public Result prepareCallbackOrders(Http.Request request, String contextString) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		PaymentContextType context = PaymentContextType.valueOf(contextString);
		final boolean isSignedPaymentContext = PaymentContextType.SIGNED_PAYMENT.equals(context);
		final Call redirectTo;
		if (isSignedPaymentContext) {
			redirectTo = routes.SignedPayments.index(true);
		} else {
			redirectTo = routes.Sent.index();
		}
		String ids = formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text;
		List<Integer> idsList = GeneralUtils.getSelectionIds(ids);
		Map<String, String> flashMap  = new HashMap<>();

		if (idsList.isEmpty()) {
			return redirect(redirectTo).flashing("error", messages.at("notFound.title"));
		}
		// The same preference that loadJsParameters passes to the page decides here whether
		// isCallbackAllowed accepts every state.
		final boolean allowAllStates = new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, user)
				.getBoolean(PreferenceConstants.ALLOW_CALLBACK_FOR_ALL_STATES);

		if (isSignedPaymentContext) {
			final PrepareCallbackForm callbackForm = new PrepareCallbackForm();
			// load all SignedPayments selected by the user
			List<SignedPayment> selectedSignedPayments = DB.find(SignedPayment.class)
					.where()
					.in("id", idsList)
					.findList();
			// Ids that were asked for but did not load each get a not-found warning with the id.
			List<Integer> selectedSignedPaymentIds = selectedSignedPayments.stream().map(SignedPayment::getId).toList();

			// check if some of the SignedPayments could not be found
			for (Integer signedPaymentId : idsList) {
				if (!selectedSignedPaymentIds.contains(signedPaymentId)) {
					Utils.addToFlash(flashMap, "warning", messages.at("notFound.title")+ " (SignedPayment " + signedPaymentId + ")");
				}
			}

			// check if SignedPayments may not be called back (e.g. depending on status)
			List<SignedPayment> signedPaymentsToRecall = new ArrayList<>();
			String bicWarning = null;
			for (SignedPayment payment: selectedSignedPayments) {
				Send send = payment.getSend();
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				String permissionError;

				// Each signed payment gets its own permission checker, so the error message shown
				// is the one for that payment's Send.
				if (!permissionChecker.hasAccountPermissions(user, send)) {
					Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
				} else if (!SepaCallbackApi.isCallbackAllowed(allowAllStates, send)) {
					Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(),
							"GeneralMessages.callbackOrders.cannotRecall",
							PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
									send.getOrderNumber(), messages),
							BankingApiMessages.getString(messages.lang().locale(),	"GeneralMessages.callbackOrders.recallCondition")));
				} else if ((permissionError = SepaCallbackApi.checkSepaCallbackPermission(user, send, messages.lang().locale())) != null) {
					Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(),
							"GeneralMessages.callbackOrders.cannotRecall",
							PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
									send.getOrderNumber(), messages),
							permissionError));
				} else {
					// ok, the send order may be called back by the user -> check if BIC is needed
					try {
						// The file's transactions are read only for the selected payment, grouped
						// by logical file, and the first group is used. These steps decide whether
						// a salary check and a BIC input are needed.
						File sepaFile = WorkspaceFileSystem.toFile(send.getFile());
						boolean isCreditFile = !SepaApi.isDebitOrderType(send.getOriginalSendType());
						EncryptData encryptData = EncryptData.getInstance();
						BLLogger logger = BLLoggerPlay.getLogger();
						Map<SEPALogicalFile, List<SEPAPaymentData>> paymentsMap = SepaCallbackApi.getPaymentsMap(sepaFile, isCreditFile, encryptData, Collections.singletonList(payment), logger);
						SEPALogicalFile logicalFile = paymentsMap.keySet().iterator().next();
						List<SEPAPaymentData> payments = paymentsMap.get(logicalFile);
						// The salary check is skipped only when more than one payment was selected
						// and the selection covers every transaction of the logical file, the same
						// rule createSepaCallbackOrders uses. Example: 2 of 3 transactions →
						// checked; 3 of 3 → not checked; 1 of 1 → checked.
						if (payments.size() <= 1 || payments.size() != logicalFile.getTransactions().size()) {
							SepaCallbackApi.checkForSalaryPayments(Util.displaySalaries(user), Collections.singletonList(payment), logger);
						}
						String bicMessage = SepaCallbackApi.checkForOriginatorBic(logicalFile, messages.lang().locale());
						if (bicMessage != null) {
							bicWarning = bicMessage;
							// preset with SignedPayment's account BIC
							String presetBic = "";
							// A needed BIC is preset from the payment's account when one is known,
							// otherwise with an empty string. An entry in the map marks that the
							// dialog must ask for a BIC for this payment.
							if (payment.getAccount() != null && payment.getAccount().getBic() != null) {
								presetBic = payment.getAccount().getBic();
							}
							callbackForm.bicForSignedPayment.put(payment.getId(), presetBic);
						}
					} catch (Exception e) {
						// A SepaCallbackException gives its own localized text under the warning
						// key. Other exceptions with a non-empty localized message switch to
						// HTMLwarning. Otherwise the general recall condition text is used.
						String flashKey = "warning";
						String errorDescription = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.recallCondition");
						if (e instanceof SepaCallbackException sce) {
							errorDescription = sce.getMessage(messages.lang().locale(), false);
						} else {
							String localizedMessage = Utils.getLocalizedMessage(e, messages);
							if (localizedMessage != null && !localizedMessage.isEmpty()) {
								errorDescription = localizedMessage;
								flashKey = "HTMLwarning";
							}
						}
						final String flashMsg = BankingApiMessages.getString(messages.lang().locale(),
								"GeneralMessages.callbackOrders.cannotRecall",
								PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
										send.getOrderNumber(), messages),
								errorDescription);
						Utils.addToFlash(flashMap, flashKey, flashMsg);
						continue;
					}
					signedPaymentsToRecall.add(payment);
				}
			}

			// show warning that BIC is needed, if there is any SignedPayment
			if (bicWarning != null) {
				// Only the BIC message of the last item that needed one is kept in bicWarning and
				// shown once.
				Utils.addToFlash(flashMap, "warning", bicWarning);
			}

			// stop, if the list of SignedPayments to recall is empty
			if (signedPaymentsToRecall.isEmpty()) {
				// With nothing left to recall, an error saying zero callback orders were created
				// is added, and the user returns to the list.
				Utils.addToFlash(flashMap, "error", BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.callbackOrders.created", 0));
				return redirect(redirectTo).flashing(flashMap);
			}

			// check if we issue double callbacks
			for (SignedPayment payment : signedPaymentsToRecall) {
				// Possible double callbacks are only warned about, prefixed with the order
				// description. They do not remove the payment from the dialog.
				Send send = payment.getSend();
				String message = SepaCallbackApi.checkForDoubleCallback(send, Collections.singletonList(payment), messages.lang().locale());
				if (message != null) {
					Utils.addToFlash(flashMap, "warning", PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(), send.getOrderNumber(), messages)
							+ ": " + message);
				}
			}
			// The dialog is not shown when Utils.hasErrorFlash reports an error entry in the
			// collected flash map.
			if (Utils.hasErrorFlash(flashMap)) {
				return redirect(redirectTo).flashing(flashMap);
			}

			// show dialog with details to create the callback orders
			callbackForm.paymentContextTypeName = contextString;
			// Exactly one of the two id lists is filled, matching the context. callbackOrders
			// reads the context to decide which list to use.
			callbackForm.sentItemIds = null;
			callbackForm.signedPaymentIds = signedPaymentsToRecall.stream()
					.map(SignedPayment::getId)
					.map(Object::toString)
					.collect(Collectors.joining(","));
			Form<PrepareCallbackForm> form = formFactory.form(PrepareCallbackForm.class).fill(callbackForm);
			return ok(preparecallback.render(form, null, signedPaymentsToRecall, context, flashMap, request, messagesApi.preferred(request)));
		} else {
			// Same steps for whole sent orders. There is no separate callback permission check,
			// and no salary check here, because the whole logical file is read and recalled.
			final PrepareCallbackForm callbackForm = new PrepareCallbackForm();
			// load all Sent items selected by the user
			List<Send> selectedSentOrders = DB.find(Send.class)
					.where()
					.in("id", idsList)
					.findList();
			List<Integer> selectedSentIds = selectedSentOrders.stream().map(Send::getId).toList();

			// check if some of the Sent items could not be found
			for (Integer sentId : idsList) {
				if (!selectedSentIds.contains(sentId)) {
					Utils.addToFlash(flashMap, "warning", messages.at("notFound.title") + " (Send " + sentId + ")");
				}
			}

			// check if Sent items may not be called back (e.g. depending on status)
			List<Send> sentOrdersToRecall = new ArrayList<>();
			String bicWarning = null;
			for (Send send : selectedSentOrders) {
				OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
				if (!permissionChecker.hasAccountPermissions(user, send)) {
					Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
				} else if (!SepaCallbackApi.isCallbackAllowed(allowAllStates, send)) {
					Utils.addToFlash(flashMap, "warning", BankingApiMessages.getString(messages.lang().locale(),
									"GeneralMessages.callbackOrders.cannotRecall",
							PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
									send.getOrderNumber(), messages),
									BankingApiMessages.getString(messages.lang().locale(),	"GeneralMessages.callbackOrders.recallCondition")));
				} else {
					try {
						// context: Sent; load the logical file and check, if BIC is needed
						File sepaFile = WorkspaceFileSystem.toFile(send.getFile());
						boolean isCreditFile = !SepaApi.isDebitOrderType(send.getOriginalSendType());
						EncryptData encryptData = EncryptData.getInstance();
						BLLogger logger = BLLoggerPlay.getLogger();
						SEPALogicalFile logicalFile = SepaCallbackApi.getLogicalFile(sepaFile, isCreditFile, encryptData, logger);
						String bicMessage = SepaCallbackApi.checkForOriginatorBic(logicalFile, messages.lang().locale());
						if (bicMessage != null) {
							bicWarning = bicMessage;
							// Sent orders always get an empty BIC entry, since there is no account
							// to take a preset from.
							callbackForm.bicForSentItem.put(send.getId(), "");
						}
					} catch (Exception e) {
						String flashKey = "warning";
						String errorDescription = BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.callbackOrders.recallCondition");
						if (e instanceof SepaCallbackException sce) {
							errorDescription = sce.getMessage(messages.lang().locale(), false);
						} else {
							String localizedMessage = Utils.getLocalizedMessage(e, messages);
							if (localizedMessage != null && !localizedMessage.isEmpty()) {
								errorDescription = localizedMessage;
								flashKey = "HTMLwarning";
							}
						}
						final String flashMsg = BankingApiMessages.getString(messages.lang().locale(),
										"GeneralMessages.callbackOrders.cannotRecall",
										PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
												send.getOrderNumber(), messages),
										errorDescription);
						Utils.addToFlash(flashMap, flashKey, flashMsg);
						continue;
					}
					sentOrdersToRecall.add(send);
				}
			}

			// show warning that BIC is needed, if there is any Sent item
			if (bicWarning != null) {
				Utils.addToFlash(flashMap, "warning", bicWarning);
			}

			// stop, if the list of Sent items to recall is empty
			if (sentOrdersToRecall.isEmpty()) {
				Utils.addToFlash(flashMap, "error", BankingApiMessages.getString(messages.lang().locale(),
						"GeneralMessages.callbackOrders.created", 0));
				return redirect(redirectTo).flashing(flashMap);
			}

			// check if we issue double callbacks
			for (Send send : sentOrdersToRecall) {
				String message = SepaCallbackApi.checkForDoubleCallback(send, null, messages.lang().locale());
				if (message != null) {
					Utils.addToFlash(flashMap, "warning", PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(), send.getOrderNumber(), messages)
							+ ": " + message);
				}
			}
			// Same stop rule as in the signed payment context.
			if (Utils.hasErrorFlash(flashMap)) {
				return redirect(redirectTo).flashing(flashMap);
			}

			// show dialog with details to create the callback orders
			callbackForm.paymentContextTypeName = contextString;
			callbackForm.signedPaymentIds = null;
			callbackForm.sentItemIds = sentOrdersToRecall.stream()
					.map(Send::getId)
					.map(Object::toString)
					.collect(Collectors.joining(","));
			Form<PrepareCallbackForm> form = formFactory.form(PrepareCallbackForm.class).fill(callbackForm);
			return ok(preparecallback.render(form, sentOrdersToRecall, null, context, flashMap, request, messagesApi.preferred(request)));
		}
	}

	/**
	 * Creates the callback bank orders from the submitted dialog and shows them on the signorder
	 * page. The reason name must match a CallbackReasonCode constant. Each Send that fails
	 * permission or order creation adds a flash message, and the other Sends go on.
	 */
	public Result callbackOrders(Http.Request request) {
		User user = User.getUser(request.attrs().get(Security.USERNAME));
		Messages messages = messagesApi.preferred(request);
		Form<PrepareCallbackForm> form = formFactory.form(PrepareCallbackForm.class).bindFromRequest(request);
		PaymentContextType context = PaymentContextType.valueOf(form.get().paymentContextTypeName);
		String callbackReason = form.get().callbackReason;
		Map<Integer, String> bicsForSignedPayments = form.get().bicForSignedPayment;
		Map<Integer, String> bicsForSentItems = form.get().bicForSentItem;
		SEPACallbackGenerator.CallbackReasonCode callbackReasonCode = SEPACallbackGenerator.CallbackReasonCode.valueOf(callbackReason);
		String callbackAdditionalInfos = form.get().furtherInformation;
		final boolean isSignedPaymentContext = PaymentContextType.SIGNED_PAYMENT.equals(context);
		final Call redirectTo;
		if (isSignedPaymentContext) {
			redirectTo = routes.SignedPayments.index(false);
		} else {
			redirectTo = routes.Sent.index();
		}

		// Signed payments are grouped by their Send, so each Send gets one callback call covering
		// all its selected payments.
		if (isSignedPaymentContext) {
			List<Integer> signedPaymentsIdsList = GeneralUtils.getSelectionIds(form.get().signedPaymentIds);
			List<SignedPayment> signedPaymentsToRecall = DB.find(SignedPayment.class).where()
					.in("id", signedPaymentsIdsList)
					.findList();
			Map<String, String> flashMap  = new HashMap<>();
			// group the SignedPayments by their Send order
			Map<Send, List<SignedPayment>> signedPaymentsBySendItem = new HashMap<>();
			OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
			for (SignedPayment signedPayment : signedPaymentsToRecall) {
				Send send = signedPayment.getSend();
				if (!permissionChecker.hasAccountPermissions(user, send)) {
					Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
					continue;
				}
				// Grouping relies on Send equality in the HashMap; payments whose Sends are equal
				// end up in one list.
				if (signedPaymentsBySendItem.containsKey(send)) {
					signedPaymentsBySendItem.get(send).add(signedPayment);
				} else {
					List<SignedPayment> signedPayments = new ArrayList<>();
					signedPayments.add(signedPayment);
					signedPaymentsBySendItem.put(send, signedPayments);
				}
			}

			// now we have for each distinct Send the payments to be called back
			// --> create callback orders for each relevant Send
			List<BankOrder> callbackOrdersToSign = new ArrayList<>();
			for (Send sendOrder : signedPaymentsBySendItem.keySet()) {
				List<SignedPayment> signedPayments = signedPaymentsBySendItem.get(sendOrder);
				// the callback BIC is the one entered for the first SignedPayment
				final String manualBic = bicsForSignedPayments.getOrDefault(signedPayments.getFirst().getId(), null);
				try {
					callbackOrdersToSign.addAll(createSepaCallbackOrders(user, sendOrder, signedPayments, callbackReasonCode, callbackAdditionalInfos, manualBic, messages.lang().locale()));
				} catch (Exception e) {
					String errorMsg = BankingApiMessages.getString(messages.lang().locale(),
							"GeneralMessages.callbackOrders.error",
							PaymentUtils.getOrderDescription(sendOrder.getBank(), sendOrder.getOrderType(), sendOrder.getFileTypeOrBTF(),
									sendOrder.getOrderNumber(), messages));
					String localizedMessage = Utils.getLocalizedMessage(e, messages);
					if (localizedMessage != null && !localizedMessage.isEmpty()) {
						errorMsg += " " + localizedMessage;
					}
					Utils.addToFlash(flashMap, "HTMLerror", errorMsg);
				}
			}
			// If no callback order was created, the user is redirected with the collected messages
			// instead of seeing an empty signorder page.
			if (callbackOrdersToSign.isEmpty()) {
				return redirect(redirectTo).flashing(flashMap);
			}
			// convert the bank orders in the form of BankOrderWithPayments
			List<BankOrderWithPayments> ordersList = new ArrayList<>();
			for (BankOrder order : callbackOrdersToSign) {
				// Callback orders are wrapped with an empty payment list, so sendOrders treats
				// them as orders without open payments.
				ordersList.add(new BankOrderWithPayments(order, new ArrayList<>()));
			}
			ordersList = BankOrderWithPayments.sortByPmtType(ordersList);
			// show signorder.render with the given callback orders
			Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, ordersList));
			return ok(signorder.render(signOrdersForm, ordersList, Menu.Sent, false, flashMap, null,
					WebAuthnData.buildForSigning(user), null, request, messages));
		} else { // for context Sent
			// Context Sent: the ids name Sends, and each allowed Send is recalled with no signed
			// payments, that is, as a whole logical file.
			List<Integer> sentItemIdsList = GeneralUtils.getSelectionIds(form.get().sentItemIds);
			List<Send> ordersToRecall = DB.find(Send.class).where()
					.in("id", sentItemIdsList)
					.findList();
			Map<String, String> flashMap  = new HashMap<>();

			// create callback orders for each relevant Send
			List<BankOrder> callbackOrdersToSign = new ArrayList<>();
			OrderPermissionChecker permissionChecker = new OrderPermissionChecker(messages.lang().locale());
			for (Send send : ordersToRecall) {
				if (!permissionChecker.hasAccountPermissions(user, send)) {
					Utils.addToFlash(flashMap, "warning", permissionChecker.getErrorMessage());
					continue;
				}
				// The BIC for a sent order is looked up by the Send id; an entry that was left out
				// gives null.
				final String manualBic = bicsForSentItems.getOrDefault(send.getId(), null);
				try {
					callbackOrdersToSign.addAll(createSepaCallbackOrders(user, send, null, callbackReasonCode,
							callbackAdditionalInfos, manualBic, messages.lang().locale()));
				} catch (Exception e) {
					String errorMsg = BankingApiMessages.getString(messages.lang().locale(),
							"GeneralMessages.callbackOrders.error",
							PaymentUtils.getOrderDescription(send.getBank(), send.getOrderType(), send.getFileTypeOrBTF(),
									send.getOrderNumber(), messages));
					String localizedMessage = Utils.getLocalizedMessage(e, messages);
					if (localizedMessage != null && !localizedMessage.isEmpty()) {
						errorMsg += " " + localizedMessage;
					}
					Utils.addToFlash(flashMap, "HTMLerror", errorMsg);
				}
			}
			if (callbackOrdersToSign.isEmpty()) {
				return redirect(redirectTo).flashing(flashMap);
			}
			// convert the bank orders to BankOrderWithPayment, then render signorder view
			List<BankOrderWithPayments> ordersList = new ArrayList<>();
			for (BankOrder order : callbackOrdersToSign) {
				ordersList.add(new BankOrderWithPayments(order, new ArrayList<>()));
			}
			ordersList = BankOrderWithPayments.sortByPmtType(ordersList);
			Form<SignOrdersForm> signOrdersForm = formFactory.form(SignOrdersForm.class).fill(SignOrdersForm.fillForm(user, ordersList));
			return ok(signorder.render(signOrdersForm, ordersList, Menu.Sent, false, flashMap, null,
					WebAuthnData.buildForSigning(user), null, request, messages));
		}
	}

	/**
	 * Reads the logical file of the Send and lets SepaCallbackApi build the callback orders. With
	 * selected signed payments, only those are recalled, unless they cover the whole file. Without
	 * any, the whole logical file is recalled. When no BIC was entered by hand, the originator BIC
	 * must be in the file, or a SepaCallbackException is thrown.
	 */
	private List<BankOrder> createSepaCallbackOrders(User user, Send send, List<SignedPayment> signedPayments, SEPACallbackGenerator.CallbackReasonCode callbackReason, String callbackAdditionalInfo, String manualBic, Locale locale)
	throws InvalidPasswordException, IOException, SepaCallbackException, DisplayFileException, KnownFormatException, SAXException {
		final EncryptData encryptData = EncryptData.getInstance();
		BLLogger logger = BLLoggerPlay.getLogger();
		List<SEPAPaymentData> payments = null;
		SEPALogicalFile logicalFile;
		File sepaFile = WorkspaceFileSystem.toFile(send.getFile());
		// The credit or debit reading of the file follows the Send's original send type, so debit
		// order types are read as debit files and all others as credit files.
		boolean isCreditFile = !SepaApi.isDebitOrderType(send.getOriginalSendType());
		
		if (signedPayments != null && !signedPayments.isEmpty()) {
			Map<SEPALogicalFile, List<SEPAPaymentData>> paymentsMap = SepaCallbackApi.getPaymentsMap(sepaFile, isCreditFile, encryptData, signedPayments, logger);
			// The payments are grouped by logical file, and the first group found is used.
			logicalFile = paymentsMap.keySet().iterator().next();
			payments = paymentsMap.get(logicalFile);

			// Example: a logical file with 4 transactions and all 4 selected gives payments null,
			// so the whole file is recalled without a salary check. Selecting 2 keeps those 2 and
			// runs the salary check. A single selected payment always stays a partial recall.
			if (payments.size() > 1 && payments.size() == logicalFile.getTransactions().size()) {
				// all payments of the logical file are recalled -> call back the whole logical file
				payments = null;
			} else {
				// check, if the user may call back salary payments
				SepaCallbackApi.checkForSalaryPayments(Util.displaySalaries(user), signedPayments, logger);
			}
		} else {
			logicalFile = SepaCallbackApi.getLogicalFile(sepaFile, isCreditFile, encryptData, logger);
		}

		if (manualBic == null) {
			// without a manually entered BIC, the originator BIC must be available in the logical file
			String bicMessage = SepaCallbackApi.checkForOriginatorBic(logicalFile, locale);
			if (bicMessage != null) {
				throw new SepaCallbackException(new Exception(bicMessage));
			}
		}
		BankSettings bank = send.getBank();
		BankUser bankUser = BankUser.findBankUser(bank, user);
		// Builds one BankOrder for each file the callback API produces, with the file's hash and a
		// link to the recalled Send and its signed payments. A missing hash algorithm is wrapped
		// in a RuntimeException, an unchecked exception, so it can leave the lambda.
		BankOrderCallback<BankOrder> bankOrderCallback = (bankSettings, pmtType, orderType, orderFile, orderDataSize) -> {
			try {
				return new BankOrder(bankUser, pmtType, orderFile, orderDataSize, send, signedPayments, SystemUtils.calculateMD5Hash(orderFile), locale);
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		};
		return SepaCallbackApi.createBankOrders(bankUser, bankOrderCallback, callbackReason, callbackAdditionalInfo, logicalFile, payments, manualBic);	
	}

}

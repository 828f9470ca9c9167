/*
 * Builds localized display labels for payment orders, sends, signed payments, templates and
 * send-report entries. An instance holds a locale and two display flags, set either to fixed
 * defaults or from a user's banking preferences. Its overview methods take the payment type,
 * transfer or order type and order number from a value object and decide, by those flags, between
 * a localized type name with an identification suffix and a plain "type number" identification.
 * They can also add a parenthesized internal-info suffix. The static methods map PmtType or
 * PaymentType values to BankingApiMessages keys: one key table for send orders, one for single
 * payments and templates, and one short table for reports.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Preference.ApplicationId;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.preferences.PreferenceConstants;

import java.util.Locale;

public class PaymentTypeUtil {

	/**
	 * Locale passed to every BankingApiMessages lookup made by the instance methods; the static
	 * methods take their own locale argument instead.
	 */
	private final Locale locale;
	/**
	 * When false, the DS and send overviews skip the localized type name and the internal-info
	 * suffix and show only the raw transfer type and order number. The payment, template and
	 * signed-payment overviews do not read this flag.
	 */
	private final boolean displayOrdersAsText;
	/**
	 * When true, overview labels get a technical suffix such as " (CCT,X1,SEPA_TRANSFER)" or "
	 * (CCT,SEPA_TRANSFER)" built by appendInternalInfo.
	 */
	private final boolean displayInternalInfo;

	/**
	 * Defaults used without a user: localized text labels, no internal-info suffix.
	 */
	public PaymentTypeUtil(Locale locale) {
		this.locale = locale;
		this.displayOrdersAsText = true;
		this.displayInternalInfo = false;
	}

	/**
	 * Reads both flags from the given user's BANKING preference store once; later preference
	 * changes do not reach an existing instance.
	 */
	public PaymentTypeUtil(User user, Locale locale) {
		this.locale = locale;
		DatabasePreferenceStore store = new DatabasePreferenceStore(ApplicationId.BANKING, user);
		this.displayOrdersAsText = store.getBoolean(PreferenceConstants.DISPLAY_ORDERS_AS_TEXT);
		this.displayInternalInfo = store.getBoolean(PreferenceConstants.DISPLAY_INTERNAL_INFO);
	}

	public String getNameForDSOverview(BankSettings bank, String transferType, String orderNumber) {
		// SendParameters.getPmtType resolves the payment type from bank settings and transfer
		// type; a null result leads to the plain identification branch below.
		return getNameForDSOverview(SendParameters.getPmtType(bank, transferType), transferType, orderNumber);
	}

	public String getNameForDSOverview(DsOrderDetails dsOrderDetails) {
		// Order details supply the file type as transfer type and the order id as order number.
		return getNameForDSOverview(dsOrderDetails.getPmtType(), dsOrderDetails.getFileType(), dsOrderDetails.getOrderId());
	}

	public String getNameForDSOverview(DsOpenOrder dsOpenOrder) {
		// Same mapping as for order details: file type as transfer type, order id as order number.
		return getNameForDSOverview(dsOpenOrder.getPmtType(), dsOpenOrder.getFileType(), dsOpenOrder.getOrderId());
	}

	private String getNameForDSOverview(PmtType pmtType, String transferType, String orderNumber) {
		// Trace with pmtType SEPA_TRANSFER, transferType "CCT", orderNumber "A1" and both flags
		// true: getSendOrderName gives "<name> (CCT A1)", then the suffix " (CCT,SEPA_TRANSFER)"
		// follows. With displayOrdersAsText false the result is just "CCT A1".
		if (displayOrdersAsText) {
			String sendOrderName;
			if (pmtType != null) {
				sendOrderName = getSendOrderName(locale, pmtType, transferType, orderNumber);
			} else {
				// Without a payment type there is no localized name, so the label starts from
				// "type number".
				sendOrderName = getOrderIdentification(transferType, orderNumber);
			}
			// The suffix is added even when pmtType is null; it then ends in a bare comma, e.g. "
			// (CCT,)".
			if (displayInternalInfo) {
				return appendInternalInfo(sendOrderName, transferType, pmtType);
			} else {
				return sendOrderName;
			}
		} else {
			return getOrderIdentification(transferType, orderNumber);
		}
	}

	public String getNameForSendOverview(Send send) {
		// A cancellation takes precedence. When findCalledBackOrder returns an order, the label
		// wraps that order's name in the cancellationOf message, whatever both flags say, and no
		// internal-info suffix is added.
		Send calledBackOrder = Send.findCalledBackOrder(send);
		if (calledBackOrder != null) {
			PmtType pmtType = calledBackOrder.getPmtType();
			if (pmtType != null) {
				return BankingApiMessages.getString(locale, "PaymentTypeUtil.cancellationOf",
						getSendOrderName(locale, pmtType, calledBackOrder.getOriginalSendType(), calledBackOrder.getOrderNumber()));
			} else {
				return BankingApiMessages.getString(locale, "PaymentTypeUtil.cancellationOf", getOrderIdentification(calledBackOrder));
			}
		} else if (displayOrdersAsText) {
			// Non-cancellation path mirrors the DS overview, using the send's original send type
			// and order number.
			PmtType pmtType = send.getPmtType();
			String sendOrderName;
			if (pmtType != null) {
				sendOrderName = getSendOrderName(locale, pmtType, send.getOriginalSendType(), send.getOrderNumber());
			} else {
				sendOrderName = getOrderIdentification(send);
			}
			if (displayInternalInfo) {
				// Unlike the DS variant, the suffix here carries the order type and the file type
				// or BTF as well as the payment type.
				return appendInternalInfo(sendOrderName, send.getOrderType(), send.getFileTypeOrBTF(), pmtType);
			} else {
				return sendOrderName;
			}
		} else {
			return getOrderIdentification(send);
		}
	}

	/**
	 * Joins a send-order type name with an identification. For s "X": ("CCT","A1") gives "X (CCT
	 * A1)", (null,"A1") gives "X (A1)". With s empty (pmtType null) the parentheses are dropped,
	 * so ("CCT","A1") gives "CCT A1".
	 */
	public static String getSendOrderName(Locale locale, PmtType pmtType, String sendType, String orderNumber) {
		String s = getUniqueSendOrderName(locale, pmtType);

		// Early return only when both are null; empty strings pass on, are skipped by the isEmpty
		// checks and end at the info == null return.
		if (sendType == null && orderNumber == null){
			return s;
		}

		// Collects the suffix; it opens a parenthesis only when s has text, so the closing one
		// added later always has a partner.
		String info = null;
		if (sendType != null && !sendType.isEmpty()) {
			if (s.isEmpty()) {
				info = sendType;
			} else {
				info = " (" + sendType;
			}
		}
		// When a send type was already added, the order number follows it after a single space
		// inside the same parentheses.
		if (orderNumber != null && !orderNumber.isEmpty()) {
			if (info != null) {
				info = info + ' ' + orderNumber;
			} else if (s.isEmpty()) {
				info = orderNumber;
			} else {
				info = " (" + orderNumber;
			}
		}
		// neither send type nor order number has any text to show
		if (info == null) {
			return s;
		}
		// Closes the parenthesis only when one was opened, which is exactly when s is non-empty.
		if (! s.isEmpty()) {
			info = info + ')';
		}

		return s + info;
	}

	public String getNameForSignedPaymentOverview(SignedPayment sp) {
		// The send must be non-null, since its order type, file type and identification are read
		// unconditionally.
		PmtType pmtType = sp.getPmtType();
		Send send = sp.getSend();
		String signedPaymentName;
		if (pmtType != null) {
			// Uses the single-payment name table, not the send-order table, e.g. "<name> (CCT
			// A1)".
			signedPaymentName = getSignedPaymentName(locale, pmtType, getOrderIdentification(send));
		} else {
			signedPaymentName = getOrderIdentification(send);
		}
		// Only the internal-info flag is checked; the text-versus-identification choice of
		// displayOrdersAsText does not apply to signed payments.
		if (displayInternalInfo) {
			return appendInternalInfo(signedPaymentName, send.getOrderType(), send.getFileTypeOrBTF(), pmtType);
		} else {
			return signedPaymentName;
		}
	}

	public static String getOrderIdentification(Send send) {
		// Uses the original send type, not the order type, as the leading part.
		return getOrderIdentification(send.getOriginalSendType(), send.getOrderNumber());
	}

	public static String getOrderIdentification(HacEntry hacEntry) {
		// For protocol entries the generalized order type is the leading part.
		return getOrderIdentification(hacEntry.getGeneralizedOrderType(), hacEntry.getOrderNumber());
	}

	/**
	 * Null parts are skipped and the space appears only between two present parts. ("CCT","A1")
	 * gives "CCT A1", (null,"A1") gives "A1", ("CCT",null) gives "CCT", and (null,null) gives an
	 * empty string.
	 */
	public static String getOrderIdentification(String transferType, String orderNumber) {
		StringBuilder sb = new StringBuilder();
		if (transferType != null) {
			sb.append(transferType);
		}
		if (orderNumber != null) {
			// An empty transferType leaves the builder empty, so no leading space is written
			// before the order number.
			if (!sb.isEmpty()) {
				sb.append(' ');
			}
			sb.append(orderNumber);
		}
		return sb.toString();
	}

	private static String getSignedPaymentName(Locale locale, PmtType pmtType, String orderIdentification) {
		// Example: name "N" and identification "CCT A1" give "N (CCT A1)".
		return getUniquePaymentName(locale, pmtType) + " (" + orderIdentification + ")";
	}

	public String getNameForOpenPaymentOverview(OpenPayment op) {
		// Open, periodic and template labels share getNameForPaymentOverview, which uses no order
		// number.
		return getNameForPaymentOverview(op.getPmtType(), op.getOrderType(), op.getFileTypeOrBTF());
	}

	public String getNameForPeriodicPaymentOverview(PeriodicPayment pp) {
		return getNameForPaymentOverview(pp.getPmtType(), pp.getOrderType(), pp.getFileTypeOrBTF());
	}

	public String getNameForPaymentTemplateOverview(PaymentTemplate pt) {
		return getNameForPaymentOverview(pt.getPmtType(), pt.getOrderType(), pt.getFileTypeOrBTF());
	}

	/**
	 * Falls back to the raw order type when there is no payment type. It ignores
	 * displayOrdersAsText, so the localized name is shown whatever that flag says.
	 */
	private String getNameForPaymentOverview(PmtType pmtType, String orderType, String btf){
		String paymentTypeName;
		if (pmtType != null) {
			paymentTypeName = getUniquePaymentName(locale, pmtType);
		} else {
			paymentTypeName = orderType;
		}
		if (displayInternalInfo) {
			return appendInternalInfo(paymentTypeName, orderType, btf, pmtType);
		} else {
			return paymentTypeName;
		}
	}

	/**
	 * Maps each PmtType to a single-payment message key. Many keys get a format-family argument,
	 * and several types share one key with different arguments: internationalTransfer with "XML"
	 * for SEPA_FOREIGN_TRANSFER, "MT101" for MT101_TRANSFER and "CFONB320" for CFONB320_TRANSFER.
	 * Null yields an empty string, which getSendOrderName treats as "no name".
	 */
	public static String getUniquePaymentName(Locale locale, PmtType pmtType) {
		if (pmtType == null) {
			return "";
		}
		switch (pmtType) {
		case SEPA_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transfer", "SEPA");
		case SEPA_CONFIDENTAL_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.salaryTransfer", "SEPA");
		case SEPA_URGENT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.expressTransfer", "SEPA");
		case SEPA_URGENT_CONFIDENTAL_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.expressSalaryTransfer", "SEPA");
		case SEPA_INSTANT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.instantTransfer", "SEPA");
		case SEPA_FOREIGN_CURRENCY_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transferInForeignCurrency", "SEPA");
		case SEPA_NON_SEPA_COUNTRY_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transferInNonSepaCountry", "SEPA");
		case SEPA_FOREIGN_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalTransfer", "XML");
		case SEPA_FOREIGN_CHEQUE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.chequePaymentXML");
		case SEPA_URGENT_FOREIGN_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalExpressTransfer", "XML");
		case SEPA_VIRTUAL_ACCOUNT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transferVirtualAccount", "SEPA");
		case SEPA_CORE_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.coreDirectDebit", "SEPA");
		case SEPA_COR1_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.cor1DirectDebit", "SEPA");
		case SEPA_B2B_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.b2bDirectDebit", "SEPA");
		case DTAZV_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.foreignTransfer", "DTAZV");
		case MT101_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalTransfer", "MT101");
		case SWISS_ES1_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissES1Transfer");
		case SWISS_ES2_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissES2Transfer");
		case SWISS_ESR_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissESRTransfer");
		// Two enum constants deliberately share one label.
		case SWISS_DOMESTIC_TRANSFER_3:
		case SWISS_SEPA_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissDomesticTransfer");
		case AUSTRIAN_FOREIGN:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianForeignPayment", "XML");
		case AUSTRIAN_FOREIGN_SEPA_CHEQUE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianForeignChkPayment", "XML");
		case AUSTRIAN_TAX_PAYMENT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianTaxOfficePayment", "SEPA");
		case AUSTRIAN_URGENT_TAX_PAYMENT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianUrgentTaxOfficePayment", "SEPA");
		case AUSTRIAN_POSTBAR_PAYMENT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianPostbarPayment", "SEPA");
		// Callback types are labelled as cancellations of credit transfers or direct debits.
		case C55_CALLBACK:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.cancellationCT", "SEPA");
		case C55_SDD_CALLBACK:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.cancellationDD", "SEPA");
		case CFONB160_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.domesticTransfer", "CFONB160");
		case CFONB160_URGENT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.domesticExpressTransfer", "CFONB160");
		case CFONB160_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.directDomesticDebit", "CFONB160");
		case CFONB160_URGENT_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.directDomesticUrgentDebit", "CFONB160");
		case CFONB160_BILL_OF_EXCHANGE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.billOfExchange", "CFONB160");
		case CFONB320_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalTransfer", "CFONB320");
		case BBK_HBV_FOREIGN_TRANSFER_EUR:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVForeignEURTransfer");
		case BBK_HBV_FOREIGN_TRANSFER_NON_EUR:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVForeignNonEURTransfer");
        case BBK_HBV_TARGET2_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkTarget2Transfer");
        case BBK_HBV_DOMESTIC_SWIFT_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVDomesticSwiftTransfer");
        case BBK_HBV_DOMESTIC_DTA_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVDomesticDtaTransfer");
        case BBK_EMZ_DTA_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZDtaTransfer");
		case BBK_EMZ_DTA_DIRECT_DEBIT:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZDtaDirectDebit");
        case BBK_EMZ_STEP2_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZStep2Transfer");
        case BBK_EMZ_PACKED_DTA_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZPackedDtaTransfer");
        case BBK_EMZ_PACKED_DTA_DIRECT_DEBIT:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZPackedDtaDirectDebit");
        case BBK_EMZ_PACKED_STEP2_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZPackedStep2Transfer");
		// Types without a case still get a label: the enum's toString text. A new PmtType needs
		// cases in both name tables to be localized.
		default:
			return pmtType.toString();
		}
	}

	/**
	 * Parallel table to getUniquePaymentName with send-order keys, case for case. The cancellation
	 * keys and the two CFONB160 direct-debit keys are identical in both tables.
	 */
	public static String getUniqueSendOrderName(Locale locale, PmtType pmtType) {
		if (pmtType == null) {
			return "";
		}
		switch (pmtType) {
		case SEPA_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transfers", "SEPA");
		case SEPA_CONFIDENTAL_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.salaryTransfers", "SEPA");
		case SEPA_URGENT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.expressTransfers", "SEPA");
		case SEPA_URGENT_CONFIDENTAL_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.expressSalaryTransfers", "SEPA");
		case SEPA_INSTANT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.instantTransfers", "SEPA");
		case SEPA_FOREIGN_CURRENCY_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transfersInForeignCurrency", "SEPA");
		case SEPA_NON_SEPA_COUNTRY_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transfersInNonSepaCountry", "SEPA");
		case SEPA_FOREIGN_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalTransfers", "XML");
		case SEPA_FOREIGN_CHEQUE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.chequePaymentsXML");
		case SEPA_URGENT_FOREIGN_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalExpressTransfers", "XML");
		case SEPA_VIRTUAL_ACCOUNT_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transfersVirtualAccount", "SEPA");
		case SEPA_CORE_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.coreDirectDebits", "SEPA");
		case SEPA_COR1_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.cor1DirectDebits", "SEPA");
		case SEPA_B2B_DIRECT_DEBIT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.b2bDirectDebits", "SEPA");
		case DTAZV_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.foreignTransfers", "DTAZV");
		case MT101_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalTransfers", "MT101");
		case SWISS_ES1_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissES1Transfers");
		case SWISS_ES2_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissES2Transfers");
		case SWISS_ESR_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissESRTransfers");
		// Same sharing of one label by both constants as in the single-payment table.
		case SWISS_DOMESTIC_TRANSFER_3:
		case SWISS_SEPA_TRANSFER:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissDomesticTransfers");
		case AUSTRIAN_FOREIGN:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianForeignPayments", "XML");
		case AUSTRIAN_FOREIGN_SEPA_CHEQUE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianForeignChkPayments", "XML");
		case AUSTRIAN_TAX_PAYMENT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianTaxOfficePayments", "SEPA");
		case AUSTRIAN_URGENT_TAX_PAYMENT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianUrgentTaxOfficePayments", "SEPA");
		case AUSTRIAN_POSTBAR_PAYMENT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.austrianPostbarPayments", "SEPA");
		// Same keys and arguments as the single-payment table, so cancellations read the same in
		// both views.
		case C55_CALLBACK:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.cancellationCT", "SEPA");
        case C55_SDD_CALLBACK:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.cancellationDD", "SEPA");
		case CFONB160_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.domesticTransfers", "CFONB160");
        case CFONB160_URGENT_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.domesticExpressTransfers", "CFONB160");
        case CFONB160_DIRECT_DEBIT:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.directDomesticDebit", "CFONB160");
        case CFONB160_URGENT_DIRECT_DEBIT:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.directDomesticUrgentDebit", "CFONB160");
        case CFONB160_BILL_OF_EXCHANGE:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.billsOfExchange", "CFONB160");
        case CFONB320_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.internationalTransfers", "CFONB320");
        case BBK_HBV_FOREIGN_TRANSFER_EUR:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVForeignEURTransfers");
        case BBK_HBV_FOREIGN_TRANSFER_NON_EUR:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVForeignNonEURTransfers");
        case BBK_HBV_TARGET2_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkTarget2Transfers");
        case BBK_HBV_DOMESTIC_SWIFT_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVDomesticSwiftTransfers");
        case BBK_HBV_DOMESTIC_DTA_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVDomesticDtaTransfers");
        case BBK_EMZ_DTA_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZDtaTransfers");
		case BBK_EMZ_DTA_DIRECT_DEBIT:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZDtaDirectDebits");
        case BBK_EMZ_STEP2_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZStep2Transfers");
        case BBK_EMZ_PACKED_DTA_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZPackedDtaTransfers");
        case BBK_EMZ_PACKED_DTA_DIRECT_DEBIT:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZPackedDtaDirectDebits");
        case BBK_EMZ_PACKED_STEP2_TRANSFER:
            return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkEMZPackedStep2Transfers");
		// Fallback mirrors getUniquePaymentName: enum toString text.
		default:
			return pmtType.toString();
		}
	}

	/**
	 * Get a short name for a payment or collection type.
	 * Returns null if no name for the specified type has been defined.
	 * @return short name for send report, or null
	 */
	public static String getNameForSendReport(Locale locale, Send send) {
		// A null type returns null here without reaching the switch, which would throw
		// NullPointerException on a null enum.
		PmtType pmtType = send.getPmtType();
		if (pmtType != null) {
			return getNameForSendReport(locale, pmtType);
		} else {
			return null;
		}
	}

	/**
	 * Get a short name for a specific payment or collection type.
	 * Returns null if no name for the specified type has been defined.
	 * @return short name for send report, or null
	 */
	public static String getNameForSendReport(Locale locale, PmtType pmtType) {
		// pmtType must be non-null, since switching on a null enum throws NullPointerException.
		// Only the listed types have report names, and several share one: three foreign types, two
		// cheque types. SWISS_SEPA_TRANSFER gets null here although it shares the domestic label
		// in the display tables.
		switch (pmtType) {
		case SEPA_FOREIGN_TRANSFER:
		case SEPA_URGENT_FOREIGN_TRANSFER:
		case AUSTRIAN_FOREIGN:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.reportName.foreignTransfer");
		case SEPA_FOREIGN_CHEQUE:
		case AUSTRIAN_FOREIGN_SEPA_CHEQUE:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.reportName.chequePayment");
		case SWISS_ES1_TRANSFER:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.reportName.swissES1Transfer");
		case SWISS_ES2_TRANSFER:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.reportName.swissES2Transfer");
		case SWISS_ESR_TRANSFER:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.reportName.swissESRTransfer");
		case SWISS_DOMESTIC_TRANSFER_3:
		    return BankingApiMessages.getString(locale, "PaymentTypeUtil.reportName.domesticTransfer");
		default: return null;
		}
	}

	/**
	 * Example: report name "N" and orderID "42" give "N 42"; types without a report name give
	 * null. pmtType must be non-null, as for getNameForSendReport.
	 */
	public static String getOrderName(PmtType pmtType, String orderID, Locale locale) {
		String name = getNameForSendReport(locale, pmtType);
		if (name != null) {
			return name + " " + orderID;
		} else {
			return null;
		}
	}

	/**
	 * Example: s "Transfer", orderType "CCT", btf "X1", SEPA_TRANSFER give "Transfer
	 * (CCT,X1,SEPA_TRANSFER)". s must be non-null for the StringBuilder constructor. Null
	 * orderType or btf are written as "null" by StringBuilder.append, and name() gives the
	 * constant name, not the toString text.
	 */
	private static String appendInternalInfo(String s, String orderType, String btf, PmtType pmtType) {
		StringBuilder sb = new StringBuilder(s);
		sb.append(" (");
		sb.append(orderType);
		sb.append(",");
		sb.append(btf);
		sb.append(",");
		// A missing payment type leaves an empty slot after the last comma.
		if (pmtType != null) {
			sb.append(pmtType.name());
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * DS variant without the BTF slot, e.g. "Name (CCT,SEPA_TRANSFER)".
	 */
	private static String appendInternalInfo(String s, String transferType, PmtType pmtType) {
		StringBuilder sb = new StringBuilder(s);
		sb.append(" (");
		sb.append(transferType);
		sb.append(",");
		if (pmtType != null) {
			sb.append(pmtType.name());
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Maps the coarser PaymentType to a label. Some cases reuse getUniquePaymentName through a
	 * representative PmtType, and others use keys directly. The default formats the generic
	 * transfer key with the enum constant name. paymentType must be non-null because of the
	 * switch.
	 */
	public static String getUniquePaymentTypeName(Locale locale, PaymentType paymentType) {
		switch (paymentType) {
		case DTAZV:
			return getUniquePaymentName(locale, PmtType.DTAZV_TRANSFER);
		case SWIFT:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.bbkHBVForeignTransfer");
		// Uses the generic directDebit key with "SEPA", not one of the scheme-specific
		// direct-debit keys.
		case MANDATE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.directDebit", "SEPA");
		case MT101:
			return getUniquePaymentName(locale, PmtType.MT101_TRANSFER);
		case SEPA_FOREIGN:
			return getUniquePaymentName(locale, PmtType.SEPA_FOREIGN_TRANSFER);
		case AUSTRIAN_TAX_OFFICE:
			return getUniquePaymentName(locale, PmtType.AUSTRIAN_TAX_PAYMENT);
		case AUSTRIAN_POSTBAR:
			return getUniquePaymentName(locale, PmtType.AUSTRIAN_POSTBAR_PAYMENT);
		case SWISS_ESR:
			return BankingApiMessages.getString(locale,"PaymentTypeUtil.swissESRTransfer");
		// Post-account and IID types reuse the ES1 and ES2 single-payment keys.
		case SWISS_POST_ACCOUNT:
			return BankingApiMessages.getString(locale,"PaymentTypeUtil.swissES1Transfer");
		case SWISS_IID:
			return BankingApiMessages.getString(locale,"PaymentTypeUtil.swissES2Transfer");
		case SWISS_DOMESTIC:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.swissDomesticTransfer");
		case CHEQUE:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.chequePayment");
		default:
			return BankingApiMessages.getString(locale, "PaymentTypeUtil.transfer", paymentType.name());
		}
	}

}

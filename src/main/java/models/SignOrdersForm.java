/*
 * Backs the form for signing bank orders. fillForm sorts the orders by payment type, splits their
 * combined request string into one string per order, and builds the parallel lists additionalInfos
 * and useVop. The static helpers choose a BTF or order type by EBICS protocol version and build
 * the HTML tooltip for a recipient's last VOP check.
 */
package models;

import controllers.util.BankOrder;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.SendParameters;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.api.VopUtil;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.api.SendUtil;
import de.garvovio.iban.IbanUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import models.payments.PaymentUtils;

import play.i18n.Messages;
import play.twirl.api.HtmlFormat;

public class SignOrdersForm extends PasswordForm {

	/**
	 * Filled by fillForm; additionalInfos has one entry per string here, and useVop has one entry
	 * per bank order in the same sorted order.
	 */
	public List<String> bankOrdersStrings = new ArrayList<String>();

	public String requestString = null;
	public List<String> additionalInfos = new ArrayList<String>();
	public List<Boolean> useVop = new ArrayList<Boolean>();


	/**
	 * Fill in the {@code bankOrdersStrings}, {@code additionalInfos} and {@code useVop} fields of a new form
	 */
	public static SignOrdersForm fillForm(User user, List<BankOrderWithPayments> bankOrdersWithoutBalance) {
		// sort bankOrders also by PmtType
		bankOrdersWithoutBalance = BankOrderWithPayments.sortByPmtType(bankOrdersWithoutBalance);
		
		String requestString = BankOrder.getRequestStringForBankOrders(bankOrdersWithoutBalance);
		SignOrdersForm form = new SignOrdersForm();
		// The lookbehind splits after each ")" and keeps it, so "A(1)B(2)" becomes ["A(1)",
		// "B(2)"]. Arrays.asList returns a fixed-size list.
		form.bankOrdersStrings = Arrays.asList(requestString.split("(?<=\\))"));
		// One empty info string per split order string, in a resizable list.
		form.additionalInfos = new ArrayList<>(Collections.nCopies(form.bankOrdersStrings.size(), ""));
		
		List<PaymentTransferType.PmtType> supportedPaymentTypes = PaymentUtils.getSupportedVopPaymentTypes(true);
		for(BankOrderWithPayments bankOrderWithPayments : bankOrdersWithoutBalance) {
			BankOrder bo = bankOrderWithPayments.getBankOrder();
			BankSettings bank = bo.getBank();
			// VOP can only be chosen when the bank has VOP activated, the order has a supported
			// payment type, and the user holds VOP permission for that bank and type.
			boolean hasVopPermission = bank.isVopActivated() 
					&& bo.getPmtType() != null
					&& supportedPaymentTypes.contains(bo.getPmtType())
					&& VopUtil.hasVopPermission(user, bank, bo.getPmtType());
			// Mandatory VOP applies only to orders containing exactly one payment. Otherwise
			// preselection follows the user's default, and without permission it is always false.
			boolean isVopMandatory = bank.isVopMandatory() && bo.getPayments().size() == 1;
			boolean selectVop = hasVopPermission && (isVopMandatory || SendUtil.useVopByDefault(user));
			form.useVop.add(selectVop);
		}
		return form;
	}
	
	
	/**
	 * Banks on protocol H005 or newer get the VOP BTF; older protocols get the VOP order type.
	 */
	public static String getOrderTypeOrBtfWithVOP(BankSettings bank, PaymentTransferType.PmtType pmtType) {
		String orderTypeOrBtf;
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			// protocol H005 -> use BTF
			orderTypeOrBtf = SendParameters.getBTFVop(bank, pmtType);
		} else {
			// other protocol -> use order type
			orderTypeOrBtf = SendParameters.getOrderTypeVop(bank, pmtType);
		}
		return orderTypeOrBtf;
	}
	
	
	/**
	 * Same protocol switch as the VOP variant, but returns the plain BTF or order type.
	 */
	public static String getOrderTypeOrBtfWithoutVOP(BankSettings bank, PaymentTransferType.PmtType pmtType) {
		String orderTypeOrBtf;
		if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
			// protocol H005 -> use BTF
			orderTypeOrBtf = SendParameters.getBTF(bank, pmtType);
		} else {
			// other protocol -> use order type
			orderTypeOrBtf = SendParameters.getOrderType(bank, pmtType);
		}
		return orderTypeOrBtf;
	}
	
	
	/**
	 * Returns HTML lines joined by "<br>": the optional formatted IBAN, the date of the last
	 * check, the result description, and the returned name only for a close match. The VOP name is
	 * HTML-escaped. Without a recipient or a VOP date, only the no-VOP message is returned.
	 */
	public static String getVopResultTooltip(PaymentRecipient recipient, Messages messages, boolean showIbanAsTitle) {
		if (recipient == null || (recipient.getVopDate() == null)) {
			return messages.at("signorder.vopInfo.noVop");
		} else {
			StringBuilder resultString = new StringBuilder();
			if (showIbanAsTitle) {
				resultString.append(IbanUtil.formatIBAN(recipient.getAccountNumber()));
			}
			if (recipient.getVopDate() != null) {
				if (!resultString.isEmpty()) resultString.append("<br>");
				resultString.append(messages.at("signorder.vopInfo.lastVopCheck"))
				.append("<br>")
				.append(DateFormat.getDateInstance( DateFormat.MEDIUM, messages.lang().locale()).format(recipient.getVopDate()));
			}
			if (recipient.getVopResult() != null) {
				if (!resultString.isEmpty()) resultString.append("<br>");
				resultString.append(messages.at("signorder.vopInfo.lastVopResult"))
				.append("<br>")
				.append(Util.getShortVopResultDescription(recipient.getVopResult(), messages.lang().locale()));
			}
			if (VopUtil.isCloseMatch(recipient.getVopResult()) && recipient.getVopName() != null) {
				if (!resultString.isEmpty()) resultString.append("<br>");
				resultString.append(messages.at("signorder.vopInfo.lastVopName"))
				.append("<br>")
				.append(HtmlFormat.escape(recipient.getVopName()));
			}
			return resultString.toString();
		}
	}

	
}

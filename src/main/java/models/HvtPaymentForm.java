/*
 * Fills the inherited payment fields, plus presenter, other-holder, details and comment fields,
 * from an HVTOrderInfo attached to an open order or to order details. Both constructors let the
 * superclass handle the order first and then call setup. setup copies the amount, currency, credit
 * flag and execution date, maps each account entry to a party by its holder role and joins
 * description fragments by type. Most overrides return null or the given form unchanged, so this
 * class supplies no payment handler, payment type or extra validation. reloadFormInternal refills
 * a Play form from this instance.
 */
package models;

import controllers.util.DsOrderPaymentInfo;

import de.garvovio.banking.api.FormSettings;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.ebics.schema.orders.HVTOrderInfo;
import de.garvovio.ebics.schema.types.AccountHolderRole;
import de.garvovio.ebics.schema.types.AttributedAccount;

import java.util.Map;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;

public final class HvtPaymentForm extends PaymentForm {

	public String presenterName;

	public String presenterAccount;

	public String presenterBankcode;

	public String otherHolderName;

	public String otherHolderAccount;

	public String otherHolderBankcode;

	public String details;

	public String comment;

	/**
	 * Credit flag taken from the order amount; it stays false when the amount or its credit value
	 * is absent.
	 */
	private boolean isCredit;


	public HvtPaymentForm() {
	}

	/**
	 * super(...) runs first, so the values that setup assigns replace any the superclass set for
	 * the same fields.
	 */
	public HvtPaymentForm(final DsOpenOrder dsOpenOrder, final HVTOrderInfo hvt) throws PaymentException {
		super(dsOpenOrder, false);
		setup(hvt);
	}

	public HvtPaymentForm(final DsOrderDetails dsOrderDetails, final HVTOrderInfo hvt) throws PaymentException {
		super(dsOrderDetails, false);
		setup(hvt);
	}


	@Override
	public PaymentHandler<?> loadPaymentHandler(final User user) {
		return null;
	}

	@Override
	public boolean isUrgentPmtType(final PaymentTransferType.PmtType pmtType) {
		return SepaApi.isUrgent(pmtType);
	}

	@Override
	public boolean isCredit() {
		return isCredit;
	}

	@Override
	protected PaymentType getPaymentType(final User user) {
		return null;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedOriginator(final Form<? extends PaymentForm> baseForm, final Tenant tenant) {
		return baseForm;
	}

	@Override
	protected Form<? extends PaymentForm> loadSelectedRecipient(final Form<? extends PaymentForm> baseForm, final User user, final Tenant tenant) {
		return baseForm;
	}

	@Override
	protected Form<? extends PaymentForm> internalValidate(final Form<? extends PaymentForm> baseForm, final Messages messages, final FormFactory formFactory, final User user, final Map<String, String> flash) {
		return baseForm;
	}

	@Override
	protected void internalRecipientHandling(final User user, final PaymentHandler<?> payment, final Tenant tenant) {
	}

	@Override
	protected PaymentTransferType.PmtType getInternalPmtType() {
		return null;
	}

	/**
	 * Builds a fresh Play form filled with this object's current field values.
	 */
	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(final FormFactory formFactory) {
		return formFactory.form(HvtPaymentForm.class).fill(this);
	}

	@Override
	protected FormSettings.Form getFormSettingsType() {
		return null;
	}


	/**
	 * Copies order data into the form fields. The currency is cleared when the amount has no
	 * currency, but amount, currency and the credit flag keep their earlier values when there is
	 * no amount at all.
	 */
	private void setup(final HVTOrderInfo hvt) {
		if (hvt.getAmount() != null) {
			amount = hvt.getAmount().getValue();
			if (hvt.getAmount().getCurrency() != null) {
				currency = hvt.getAmount().getCurrency().getCurrencyCode();
			}
			else {
				currency = null;
			}
			if (hvt.getAmount().getCredit() != null) {
				isCredit = hvt.getAmount().getCredit();
			}
		}
		executionDate = hvt.getExecutionDate().getDate();
		// Entries are handled in order, so when two entries share a role the later one's values
		// overwrite the earlier ones.
		for (AttributedAccount account : hvt.getAccountInfos()) {
			String accountNumber1 = (account.getAccountNumber() != null ? account.getAccountNumber().getValue() : null);
			String accountNumber2 = (account.getAccountNumber2() != null ? account.getAccountNumber2().getValue() : null);
			// A usable entry needs a holder and at least one of its two account numbers.
			if (account.getAccountHolder() == null || (accountNumber1 == null && accountNumber2 == null)) {
				// not usable
				continue;
			}
			String bankCode1 = (account.getBankCode() != null ? account.getBankCode().getValue() : null);
			String bankCode2 = (account.getBankCode2() != null ? account.getBankCode2().getValue() : null);
			// This local variable shadows the inherited currency field and is used only for the
			// originator account lookups.
			String currency = (account.getCurrency() != null ? account.getCurrency().getCurrencyCode() : null);
			if (account.getAccountHolder().getRole() == AccountHolderRole.Originator) {
				originatorName = account.getAccountHolder().getValue();
				// The originator is matched to a stored account first by the primary number and
				// bank code, then by the secondary pair. originatorAccountId is set only on a
				// match and otherwise keeps its prior value.
				Account accountVO = DsOrderPaymentInfo.findUnknownAccount(getBankFromVO(), accountNumber1, bankCode1, currency);
				if (accountVO == null) {
					// try alternative
					accountVO = DsOrderPaymentInfo.findUnknownAccount(getBankFromVO(), accountNumber2, bankCode2, currency);
				}
				if (accountVO != null) {
					originatorAccountId = accountVO.getId();
				}
				// Account number and bank code each fall back to the secondary value
				// independently; e.g. a primary number with only a secondary bank code combines
				// the two.
				originatorAccount = (accountNumber1 != null ? accountNumber1 : accountNumber2);
				originatorBankCode = (bankCode1 != null ? bankCode1 : bankCode2);
			}
			else if (account.getAccountHolder().getRole() == AccountHolderRole.Recipient) {
				// The recipient, presenter and other-holder entries use the same
				// primary-then-secondary choice, and store null when neither value is present.
				recipientName = account.getAccountHolder().getValue();
				if (account.getAccountNumber() != null) {
					recipientAccount = account.getAccountNumber().getValue();
				}
				else if (account.getAccountNumber2() != null) {
					recipientAccount = account.getAccountNumber2().getValue();
				}
				else {
					recipientAccount = null;
				}
				if (account.getBankCode() != null) {
					recipientBankCode = account.getBankCode().getValue();
				}
				else if (account.getBankCode2() != null) {
					recipientBankCode = account.getBankCode2().getValue();
				}
				else {
					recipientBankCode = null;
				}
			}
			else if (account.getAccountHolder().getRole() == AccountHolderRole.Presenter) {
				presenterName = account.getAccountHolder().getValue();
				if (account.getAccountNumber() != null) {
					presenterAccount = account.getAccountNumber().getValue();
				}
				else if (account.getAccountNumber2() != null) {
					presenterAccount = account.getAccountNumber2().getValue();
				}
				else {
					presenterAccount = null;
				}
				if (account.getBankCode() != null) {
					presenterBankcode = account.getBankCode().getValue();
				}
				else if (account.getBankCode2() != null) {
					presenterBankcode = account.getBankCode2().getValue();
				}
				else {
					presenterBankcode = null;
				}
			}
			else if (account.getAccountHolder().getRole() == AccountHolderRole.Other) {
				otherHolderName = account.getAccountHolder().getValue();
				if (account.getAccountNumber() != null) {
					otherHolderAccount = account.getAccountNumber().getValue();
				}
				else if (account.getAccountNumber2() != null) {
					otherHolderAccount = account.getAccountNumber2().getValue();
				}
				else {
					otherHolderAccount = null;
				}
				if (account.getBankCode() != null) {
					otherHolderBankcode = account.getBankCode().getValue();
				}
				else if (account.getBankCode2() != null) {
					otherHolderBankcode = account.getBankCode2().getValue();
				}
				else {
					otherHolderBankcode = null;
				}
			}
		}
		// Fragments of the same type are concatenated with no separator; e.g. purpose parts
		// "Invoice " and "42" give "Invoice 42". A purpose already set before setup is extended,
		// not replaced.
		for (HVTOrderInfo.MyDescription description : hvt.getDescriptions()) {
			if (description.getType() == HVTOrderInfo.DescriptionType.Purpose) {
				if (purpose == null) {
					purpose = description.getValue();
				}
				else {
					purpose += description.getValue();
				}
			}
			else if (description.getType() == HVTOrderInfo.DescriptionType.Details) {
				if (details == null) {
					details = description.getValue();
				}
				else {
					details += description.getValue();
				}
			}
			else if (description.getType() == HVTOrderInfo.DescriptionType.Comment) {
				if (comment == null) {
					comment = description.getValue();
				}
				else {
					comment += description.getValue();
				}
			}
		}
	}

}

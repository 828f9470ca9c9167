package models;

import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.format.sepa.SEPAPaymentData;
import models.payments.PaymentContextType;
import models.payments.PaymentException;
import play.data.Form;
import play.data.FormFactory;

/**
 * The form of an Austrian foreign payment (written as ATX): the fields of a foreign SEPA payment
 * with the recipient's bank and the fee arrangement. Its recipients are kept as foreign SEPA
 * recipients.
 */
public class AustrianForeignPaymentForm extends SepaPaymentForm {

	/**
	 * @return the payment types of this form
	 */
	public static PmtType[] getPmtTypes() {
		return new PmtType[] { PmtType.AUSTRIAN_FOREIGN };
	}

	/**
	 * A null type gives false.
	 */
	public static boolean isATXPmtType(PmtType pmtType) {
		return PmtType.AUSTRIAN_FOREIGN.equals(pmtType);
	}

	public AustrianForeignPaymentForm() {
	}

	public AustrianForeignPaymentForm(PaymentContextType ctxType, PmtType pmtType, User operator, PaymentFolder folder, boolean singleBooking,
			boolean saveRecipient) throws PaymentException {
		super(ctxType, pmtType, operator, folder, singleBooking, saveRecipient);
	}

	/**
	 * For a stored payment (open, periodic, signed, template).
	 */
	public AustrianForeignPaymentForm(Object databaseVO, boolean displaySalaries, boolean allowRecipientRecording, boolean saveRecipient)
			throws PaymentException {
		super(databaseVO, displaySalaries, allowRecipientRecording, false, saveRecipient);
	}

	/**
	 * For a payment of a sent or distributed-signature order.
	 */
	public AustrianForeignPaymentForm(Object dsOrder, SEPAPaymentData sepaPaymentData, boolean displaySalaries, boolean allowRecipientRecording,
			boolean saveRecipient) throws PaymentException {
		super(dsOrder, sepaPaymentData, displaySalaries, allowRecipientRecording, false, saveRecipient);
	}

	@Override
	protected PmtType getInternalPmtType() {
		return PmtType.AUSTRIAN_FOREIGN;
	}

	@Override
	protected Form<? extends PaymentForm> reloadFormInternal(FormFactory formFactory) {
		return formFactory.form(AustrianForeignPaymentForm.class).fill(this);
	}
}

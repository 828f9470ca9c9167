/*
 * Adapts the library's periodic payment execution runner to PaymentHandler objects. It loads a
 * handler from a periodic payment's type and data, sets its execution date and purpose, turns it
 * into a saved OpenPayment, and may let the handler write changes back into the periodic payment.
 * The base class decides when these hooks run. Errors from loading, saving or updating are caught,
 * logged and handed to the SchedulerThrowableHandler given at construction.
 */
package controllers.util;

import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PeriodicPaymentExecutionRunner;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

/**
 * A Play 2-specific implementation of PeriodicPaymentExecutionRunner.
 * 
 */
public final class PeriodicPaymentExecutionRunnerImpl extends PeriodicPaymentExecutionRunner<PaymentHandler<?>>{

	/**
	 * Receives each exception caught here; it is used without a null check, so it must be set.
	 */
	private final SchedulerThrowableHandler catcher;

	public PeriodicPaymentExecutionRunnerImpl(User user, SchedulerThrowableHandler catcher) {
		super(user);
		this.catcher = catcher;
	}


	@Override
	protected PaymentHandler<?> getPayment(PeriodicPayment per) {
		try {
			// On a PaymentException the error is reported and null is returned, so no handler
			// exists for this periodic payment.
			return PaymentHandler.getHandler(per.getPmtType(), per.getPaymentData());
		} catch(PaymentException e) {
			catcher.handleThrowable(e);
			BLLoggerPlay.error("Failed to load payment handler for periodic payment!", e);
		}
		return null;
	}


	@Override
	protected void setExecutionDate(PaymentHandler<?> payment, Date executionDate, PaymentProperties paymentProperties) {
		// Without payment properties there are no bank settings, so null is passed for both.
		BankSettings settings = paymentProperties == null ? null : paymentProperties.getBank();
		payment.setEarliestExecutionDate(executionDate, settings, paymentProperties);
	}


	@Override
	protected void updatePurpose(PaymentHandler<?> payment, List<String> purpose) {
		payment.setPurpose(purpose);
	}


	@Override
	protected void createOpenPayment(PaymentHandler<?> payment, PeriodicPayment per) {
		OpenPayment pmt = new OpenPayment();
		pmt.setBank(per.getBank());
		pmt.setAccount(per.getAccount());
		pmt.setOrderType(per.getOrderType());
		pmt.setFileType(per.getFileTypeOrBTF());
		pmt.setPmtType(per.getPmtType());
		pmt.setCredit(per.isCredit());
		pmt.setUrgent(per.isUrgent());
		pmt.setRecipient(per.getRecipient());
		pmt.setAmount(per.getAmount());
		pmt.setAmountCurrency(per.getAmountCurrency());
		pmt.setPurpose(payment.getPurpose());
		pmt.setOriginator(payment.getOriginator());
		// The folder is copied only when its tenant equals that of the account's bank; a null
		// folder skips the check and leaves the open payment without one.
		if(per.getFolder() != null && (per.getFolder().getTenant()).equals(per.getAccount().getBank().getTenant())) {
			pmt.setFolder(per.getFolder());
		}
		pmt.setSalaryPayment(per.getSalaryPayment());
		// The handler's execution date is converted to a Timestamp; when it is null the open
		// payment's date stays unset.
		if(payment.getExecutionDate() != null) {
			pmt.setExecutionDate(new Timestamp(payment.getExecutionDate().getTime()));
		}
		try {
			// If building the data fails, nothing is saved; the created entry is logged only after
			// a successful save and only when a user is set.
			pmt.setPaymentData(payment.buildPaymentData(per.getBank()));
			pmt.save(per.getCreatedUser(), false);

			if(user != null) {
				Logger.logOpenPaymentCreated(user, pmt);
			}
		} catch(Exception e) {
			// The failure goes to the Play logger and the banking log for this periodic payment,
			// then to the handler; the method then returns normally.
			BLLoggerPlay.error("Failed to build the payment data for a new open payment generated from periodic!", e);
			Logger.logErrorCreatingOpenFromPeriodicPayment(user, per, e.getMessage());

			catcher.handleThrowable(e);
		}
	}


	@Override
	protected void finished(int countGeneratedPayments) {
	}


	@Override
	protected PaymentHandler<?> updatePaymentAfterGeneration(PaymentHandler<?> payment, PeriodicPayment per) {
		// The periodic payment is updated only when the handler asks for it. A failure is reported
		// like a save failure, and the same handler is still returned.
		if(payment.updatePaymentAfterGeneration()) {
			try {
				payment.updatePeriodicPayment(per);
			} catch(Exception e) {
				BLLoggerPlay.error("Failed to build the payment data for a new open payment generated from periodic!", e);
				Logger.logErrorCreatingOpenFromPeriodicPayment(user, per, e.getMessage());

				catcher.handleThrowable(e);
			}
		}
		return payment;
	}
	
}

/*
 * Turns the selected payment templates into open payments, repeating the whole selection a chosen
 * number of times, and places them in a chosen folder. validate must run before generate. It
 * parses paymentIds, loads only the templates the user may access and resolves the target folder,
 * storing both in private fields that generate reads. Outcomes are reported by writing localized
 * messages into the flash map, not through return values or thrown exceptions.
 */
package models;

import controllers.PaymentTemplates;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.garvovio.banking.api.Logger;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentFolder;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.GenericPurposeHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.validation.Constraints;
import play.i18n.Messages;

import views.Utils;

public class GenerateOpenPaymentFromTemplateForm {

	public Integer generateFolderId;

	@Constraints.Required
	public Integer generateNumber = 1;

	/**
	 * Selection string that GeneralUtils.getSelectionIds parses into template ids.
	 */
	public String paymentIds;

	private PaymentFolder paymentFolder;

	private List<PaymentTemplate> paymentTemplates;


	/**
	 * Returns false when no permitted template matches or the folder cannot be resolved. Both
	 * checks always run, so when both fail the folder message replaces the template message under
	 * the same "error" key.
	 */
	public boolean validate(final User user, final Map<String, String> flash, final Messages messages) {
		boolean isValid = true;

		List<Integer> selectedIds = GeneralUtils.getSelectionIds(paymentIds);
		if (!selectedIds.isEmpty()) {
			// only load templates the user is permitted to access
			paymentTemplates = PaymentTemplates.getQueryCheckPermission(user)
				.where().in("id", selectedIds).findList();
		}
		// Also covers an empty selection, because paymentTemplates is then left unset.
		if (paymentTemplates == null || paymentTemplates.isEmpty()) {
			flash.put("error", messages.at("paymenttemplates.notfound"));
			isValid = false;
		}

		// validate target folder
		if (generateFolderId != null) {
			// A negative id selects the special NULL_FOLDER instead of a lookup; an unresolved id
			// leaves the folder null, which is reported below.
			if (generateFolderId < 0) {
				paymentFolder = PaymentFolder.NULL_FOLDER;
			}
			else {
				paymentFolder = PaymentFolder.findById(generateFolderId, user);
			}
		}
		else {
			paymentFolder = null;
		}
		if (paymentFolder == null) {
			flash.put("error", messages.at("payment.error.unknownfolder"));
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Runs through the template list generateNumber times, counting the field down to 0; e.g. 3
	 * rounds over 2 templates attempt 6 payments. Templates whose bank user is deactivated are
	 * skipped and counted. A PaymentException fails only that payment and adds a flash message.
	 */
	public void generate(final User user, final Map<String, String> flash, final Messages messages) {
		int numOpenPaymentsCreated = 0;
		if (generateNumber == null) {
			// as failsafe
			generateNumber = 1;
		}

		int numExecutedDeactivatedPayments = 0;
		while (generateNumber > 0) {
			for (final PaymentTemplate paymentTemplate : paymentTemplates) {
				try {
                    BankUser bankUser = BankUser.findBankUser(paymentTemplate.getBank(), user);
                    if (bankUser.isDeactivated()) {
                        numExecutedDeactivatedPayments++;
                    } else {
                        final PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(paymentTemplate.getPmtType(), paymentTemplate.getPaymentData());
                        // The template's purpose text is evaluated for the current date and split
                        // at each newline into one purpose line per entry; a null result leaves
                        // the handler's purpose as it is.
                        String evaluatedPurpose = GenericPurposeHandler.getGenericPurposeHandlerForPaymentTemplate(paymentTemplate)
                                .evaluatePurposeForDate(new Date());

                        if (evaluatedPurpose != null) {
                            List<String> purpose = new ArrayList<>();
                            Collections.addAll(purpose, evaluatedPurpose.split("\n"));
                            paymentHandler.setPurpose(purpose);
                        }

                        // set earliest execution date
                        paymentHandler.setEarliestExecutionDate(new Date(), paymentTemplate.getBank(),
                                PaymentProperties.findExistingForBank(paymentTemplate.getBank()));

                        final OpenPayment openPayment = paymentHandler.createOpenPayment(paymentTemplate.getBank(), paymentTemplate.getPmtType(), paymentFolder, false);
                        openPayment.save(user, false);
                        Logger.logOpenPaymentCreated(user, openPayment);
                        numOpenPaymentsCreated++;
                    }
				}
				catch (final PaymentException exc) {
					BLLoggerPlay.error("Failed to create open payment from payment template!", exc);
					Utils.addToFlash(flash, "HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(exc, messages)));
				}
			}
			generateNumber--;
		}

		if (numExecutedDeactivatedPayments > 0) {
			Utils.addToFlash(flash, "warning", messages.at("payment.error.deactivated", numExecutedDeactivatedPayments));
		}

		// Reported as an error when nothing was created, e.g. when every template was deactivated
		// or failed; otherwise it is reported as a success with the count.
		Utils.addToFlash(flash, (numOpenPaymentsCreated == 0) ? "error" : "success", messages.at("payment.open.created", numOpenPaymentsCreated));
	}
}

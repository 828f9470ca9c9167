/*
 * Collects the recipient and originator data produced during a payment import so that it can be
 * saved later in one step. Both lists are created only when the first entry is added. The two
 * check methods look at these pending entries first and only then query stored recipients or
 * originators, so a name seen earlier in the same import counts as already present even before
 * save runs. save writes all recipients first, then all originators.
 */
package models.payments;

import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.OriginatorData;
import de.garvovio.banking.payments.api.PreferenceUtil;
import de.garvovio.banking.payments.api.RecipientData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Object für Metadaten, die erzeugt werden sollen (Zahlungsempfänger und ggf. Zahlungsauftraggeber)
 */
public final class PaymentImportOriginatorAndRecipientHandler {
    private List<RecipientData> recipients;
    private List<OriginatorData> originators;

    public void addRecipient(RecipientData recipient) {
        // Null recipients are dropped here, so the recipient list never holds null.
        if (recipient != null) {
            if (recipients == null) {
                recipients = new ArrayList<>();
            }
            recipients.add(recipient);
        }
    }

    public void addOriginator(OriginatorData originator) {
        // Unlike addRecipient, this adds the argument without a null check.
        if (originators == null) {
            originators = new ArrayList<>();
        }
        originators.add(originator);
    }

    public void save(User user) {
        if (recipients != null) {
            for (RecipientData recipient : recipients) {
                try {
                    // The four-eyes flag is read from the user's preference again for each
                    // recipient.
                    recipient.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
                } catch (IOException e) {
                    // The first IOException ends the whole save. Recipients stored before it stay
                    // stored, while later recipients and all originators are not saved.
                    throw new RuntimeException(e);
                }
            }
        }
        if (originators != null) {
            for (OriginatorData originator : originators) {
                try {
                    originator.save();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public boolean checkForRecipient(String recipientName, String account,
            String bankCode, PaymentType paymentType, Tenant tenant) {
        if (recipients != null) {
            for (RecipientData recipient : recipients) {
                // The payment type is compared by identity. A null bankCode matches any bank code.
                // recipientName and account must be non-null, because equals is called on them.
                if (paymentType == recipient.getPaymentType()
                        && recipientName.equals(recipient.getName())
                        && account.equals(recipient.getAccountNumber())
                        && (bankCode == null || bankCode.equals(recipient.getBankCode()))) {
                    return true;
                }
            }
        }
        // Falls back to stored recipients only when no pending entry matched.
        return PaymentRecipient.findRecipientByAccountInfo(paymentType, recipientName, account,
                bankCode, tenant) != null;
    }

    public boolean checkForOriginator(String originatorName, PaymentType paymentType, Tenant tenant) {
        if (originators != null) {
            for (OriginatorData originator : originators) {
                if (paymentType == originator.getPaymentType()
                        && originator.getName().equals(originatorName)) {
                    return true;
                }
            }
        }
        return PaymentOriginator.findOriginatorByName(paymentType, originatorName, tenant) != null;
    }
}

/*
 * Parses a JSON request with "user" and "payment" fields. It locks that open payment for the user,
 * but only if the user is a bank user of the payment's bank and the payment is unlocked or already
 * locked by this same user. The locked payment is kept in the instance so that unlock() can
 * release it later.
 */
package models.payments;

import com.fasterxml.jackson.databind.JsonNode;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.User;

import play.libs.Json;

public final class PaymentLockInfo {
    private OpenPayment openPayment;

    public void handleRequest(String request) {
        JsonNode json = Json.parse(request);
        if (json.get("user") != null) {
            User user = User.getUser(json.get("user").asText());
            if (user == null) {
                // An unknown user or a non-numeric payment id ends the method without changing the
                // held payment.
                return;
            }
            if (json.get("payment") != null) {
                int paymentId = 0;
                try {
                    paymentId = Integer.parseInt(json.get("payment").asText());
                } catch (NumberFormatException e) {
                    return;
                }
                openPayment = DB.find(OpenPayment.class, paymentId);
                if (openPayment != null && BankUser.findBankUser(openPayment.getBank(), user) != null
                        && (openPayment.getLockingUser() == null
                                || user.equals(openPayment.getLockingUser()))) {
                    OpenPayment.lockPayment(user, openPayment);
                } else {
                    // The field is cleared so that unlock() never releases a payment this request
                    // did not lock.
                    openPayment = null;
                }
            }
        }
    }

    public void unlock() {
        if (openPayment != null) {
            OpenPayment.unlockPayment(openPayment);
            // Clearing the field makes a second unlock() call do nothing.
            openPayment = null;
        }
    }
}

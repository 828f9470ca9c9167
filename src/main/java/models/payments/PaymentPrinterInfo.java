/*
 * Adapts a PaymentHandler to Printable by storing the order or file type, and optionally a signed
 * payment, next to it. print forwards these to the handler's own print method. With the
 * two-argument constructor the signed payment passed on is null.
 */
package models.payments;

import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.payments.api.Printable;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;

import java.util.Locale;

public final class PaymentPrinterInfo implements Printable {
    private final PaymentHandler<?> paymentHandler;
    private final String orderOrFileType;
    private final SignedPayment signedPayment;

    public PaymentPrinterInfo(PaymentHandler<?> paymentHandler, String orderOrFileType) {
        this.paymentHandler = paymentHandler;
        this.orderOrFileType = orderOrFileType;
        // Null tells the handler that no signed payment belongs to this print.
        this.signedPayment = null;
    }

    public PaymentPrinterInfo(PaymentHandler<?> paymentHandler, String orderOrFileType,
            SignedPayment signedPayment) {
        this.paymentHandler = paymentHandler;
        this.orderOrFileType = orderOrFileType;
        this.signedPayment = signedPayment;
    }

    public PaymentHandler<?> getPaymentHandler() {
        return paymentHandler;
    }

    public String getOrderOrFileType() {
        return orderOrFileType;
    }

    @Override
    public void print(BLDocument document, Locale userLocale) throws PDFException {
        // Goes through the getters, so the stored handler and type are the values used.
        getPaymentHandler().print(document, userLocale, getOrderOrFileType(), signedPayment);
    }
}

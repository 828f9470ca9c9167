/*
 * Adapts payments wrapped in PaymentHandler objects to the generic bank order factory. The
 * execution date checks and correction messages are passed to each payment's handler.
 * createBankOrder picks the SEPA, DTAZV or MT101 API from the concrete payment type of the first
 * list element. SEPA and DTAZV get a converting iterator over the caller's list, and MT101 gets
 * copied lists. A per-call MyBankOrderCallback turns each produced file into a BankOrder for the
 * user and locale fixed at construction. The progress hooks do nothing and cancellation is never
 * signalled.
 */
package controllers.util;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.dta.api.DtazvApi;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.payments.api.AbstractBankOrderFactory;
import de.garvovio.banking.payments.api.BankOrderCallback;
import de.garvovio.banking.payments.api.BankOrderPayment;
import de.garvovio.banking.sepa.api.SepaApi;
import de.garvovio.format.dta.DTAZVPayment;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.util.SystemUtils;
import de.garvovio.zkasecurity.InvalidPasswordException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import models.payments.Mt101PaymentHandler;
import models.payments.PaymentHandler;

import org.xml.sax.SAXException;

/**
 * BankOrder is the produced order type and PaymentHandler<?> is the per-payment data the base
 * class hands to the hooks below.
 */
public final class BankOrderFactory extends AbstractBankOrderFactory<BankOrder, PaymentHandler<?>> {

    /**
     * Read only by MyBankOrderCallback to resolve the BankUser for each bank's settings.
     */
    private final User user;
    /**
     * Used for correction messages, passed to each callback and passed to the SEPA API.
     */
    private final Locale locale;

    public BankOrderFactory(User user, Locale locale) {
        this.user = user;
        this.locale = locale;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isExceededPaymentExecutionDate(BankOrderPayment<PaymentHandler<?>> payment, PaymentProperties paymentProperties) {
        // The open payment's order or file type goes along so the handler can judge the date limit
        // for that type.
        return payment.getPaymentData().isExecutionDateExceeded(paymentProperties, payment.getOpenPayment().getOrderTypeOrFileType());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean isTooEarlyPaymentExecutionDate(BankOrderPayment<PaymentHandler<?>> payment, PaymentProperties paymentProperties) {
        return payment.getPaymentData().isExecutionDateTooEarly(paymentProperties);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String getCorrectionMessage(BankOrderPayment<PaymentHandler<?>> payment, PaymentProperties paymentProperties) {
        return payment.getPaymentData().getCorrectionMessage(paymentProperties, locale);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<BankOrder, List<OpenPayment>> createBankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, String orderType, final List<BankOrderPayment<PaymentHandler<?>>> payments) {
	    // Null or empty input yields null rather than an empty map, so callers must expect null.
	    if (payments == null || payments.isEmpty()) {
		    return null;
	    }
	    // Only the first element decides the format, and the later elements are assumed to match
	    // it.
	    if (payments.get(0).getPaymentData().getPayment() instanceof SEPAPaymentData) {
		    // Wraps the caller's list lazily and does not copy it, so the SEPA API pulls and
		    // converts one payment at a time.
		    final Iterator<BankOrderPayment<SEPAPaymentData>> paymentsIterator = new Iterator<BankOrderPayment<SEPAPaymentData>>() {

			    private final Iterator<BankOrderPayment<PaymentHandler<?>>> sourceIterator = payments.iterator();

			    @Override
			    public boolean hasNext() {
				    return sourceIterator.hasNext();
			    }

			    @Override
			    public BankOrderPayment<SEPAPaymentData> next() {
				    final BankOrderPayment<PaymentHandler<?>> next = sourceIterator.next();
				    // A null entry, or one whose payment is not SEPA data, is handed on as null.
				    if (next != null && next.getPaymentData().getPayment() instanceof SEPAPaymentData) {
					    return new BankOrderPayment<>(next.getOpenPayment(), (SEPAPaymentData)next.getPaymentData().getPayment());
				    } else {
					    return null;
				    }
			    }

			    @Override
			    public void remove() {
				    // Delegates to the source iterator, so a removal made by the API removes the
				    // entry from the caller's payments list.
				    sourceIterator.remove();
			    }

		    };
		    try {
			    // Every checked failure is logged and rethrown unchecked, so the base class sees a
			    // RuntimeException.
			    return SepaApi.createBankOrders(bankUser, pmtType, orderType, paymentsIterator, new MyBankOrderCallback(locale), locale);
		    } catch (final InvalidPasswordException | DisplayFileException | KnownFormatException | IOException | SAXException e) {
			    BLLoggerPlay.error("Failed to create SEPA order!", e);
			    throw new RuntimeException(e);
		    }
	    } else if (payments.get(0).getPaymentData().getPayment() instanceof DTAZVPayment) {
            // Same lazy adapter as the SEPA branch, but it filters for DTAZVPayment.
            final Iterator<BankOrderPayment<DTAZVPayment>> paymentsIterator = new Iterator<BankOrderPayment<DTAZVPayment>>() {

                private final Iterator<BankOrderPayment<PaymentHandler<?>>> sourceIterator = payments.iterator();

                @Override
                public boolean hasNext() {
                    return sourceIterator.hasNext();
                }

                @Override
                public BankOrderPayment<DTAZVPayment> next() {
                    final BankOrderPayment<PaymentHandler<?>> next = sourceIterator.next();
                    if (next != null && next.getPaymentData().getPayment() instanceof DTAZVPayment) {
                        return new BankOrderPayment<>(next.getOpenPayment(), (DTAZVPayment)next.getPaymentData().getPayment());
                    } else {
                        return null;
                    }
                }

                @Override
                public void remove() {
                    sourceIterator.remove();
                }

            };
            try {
	            // The DTAZV API takes neither the payment type nor the locale.
	            return DtazvApi.createBankOrder(bankUser, orderType, paymentsIterator, new MyBankOrderCallback(locale));
            } catch (final InvalidPasswordException | KnownFormatException | DisplayFileException | IOException e) {
                BLLoggerPlay.error("Failed to create DTAZV order!", e);
                throw new RuntimeException(e);
            }
	    } else if (payments.get(0).getPaymentData().getPayment() instanceof MT101PaymentData) {
            // MT101 needs plain lists, so two parallel lists are filled in the same order as the
            // input.
            List<MT101PaymentData> mt101Payments = new ArrayList<>(payments.size());
            List<OpenPayment> paymentVos = new ArrayList<>();
            for (final BankOrderPayment<?> p : payments) {
                mt101Payments.add(((Mt101PaymentHandler)p.getPaymentData()).getPayment());
                paymentVos.add(p.getOpenPayment());
            }
            try {
                // The whole batch becomes one order file, mapped to all of its open payments.
                return Collections.singletonMap(MT101Api.createOrderFile(bankUser, orderType, mt101Payments, new MyBankOrderCallback(locale)), paymentVos);
            } catch (InvalidPasswordException | KnownFormatException | DisplayFileException | IOException e) {
	            BLLoggerPlay.error("Failed to create MT101 order!", e);
	            throw new RuntimeException(e);
            }
        } else {
		    // Any other payment type yields null, the same as empty input.
		    return null;
	    }
    }

    /**
     * Progress reporting is not used by this factory, so these hooks are empty.
     */
    @Override
    protected void newTask(String taskName, int countSteps) { }

    @Override
    protected void reportProgress(int step) { }

    @Override
    protected void reportFinished() { }

    /**
     * Always false, so the base class is never told to stop early.
     */
    @Override
    protected boolean isCancelled() {
        return false;
    }

	/**
	 * A new instance is made for each createBankOrder call, so its BankUser cache lasts only for
	 * that run.
	 */
	private final class MyBankOrderCallback implements BankOrderCallback<BankOrder> {

		private final Locale locale;

		private MyBankOrderCallback(Locale locale) {
			this.locale = locale;
		}

		/**
		 * Keyed by BankSettings equality. A null lookup result is stored but still reads as a
		 * miss, so that lookup repeats.
		 */
		private final Map<BankSettings, BankUser> bankUserMap = new HashMap<>();

		@Override
		public BankOrder createBankOrder(BankSettings bankSettings, PaymentTransferType.PmtType pmtType, String orderType, File orderFile, long fileSize) throws KnownFormatException, DisplayFileException, IOException {
			BankUser bankUser = bankUserMap.get(bankSettings);
			if (bankUser == null) {
				bankUser = BankUser.findBankUser(bankSettings, user);
				bankUserMap.put(bankSettings, bankUser);
			}
			try {
				// The hash is computed from the stream that EncryptData opens on the written order
				// file.
				return new BankOrder(bankUser, pmtType, orderFile, fileSize, SystemUtils.calculateMD5Hash(EncryptData.getInstance().openInputStream(orderFile)), locale);
			} catch (GeneralSecurityException e) {
				BLLoggerPlay.error("Failed to create bank order!", e);
				throw new RuntimeException(e);
			}
		}
	}

}

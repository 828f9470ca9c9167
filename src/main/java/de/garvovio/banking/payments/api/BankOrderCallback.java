package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.DisplayFileException;
import de.garvovio.banking.api.KnownFormatException;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;

import java.io.File;
import java.io.IOException;

/**
 * Creates the bank order object for an order file that was written from payments.
 *
 * @param <T> the type of bank order the application uses
 */
public interface BankOrderCallback<T extends AbstractBankOrder> {

   /**
    * @param bank the bank the order is sent to
    * @param pmtType the payment type of the order
    * @param orderType the order type or BTF of the order
    * @param orderFile the (encrypted) order file
    * @param fileSize the size of the order data in bytes
    * @return the bank order
    */
   T createBankOrder(BankSettings bank, PaymentTransferType.PmtType pmtType, String orderType, File orderFile, long fileSize)
         throws KnownFormatException, DisplayFileException, IOException;
}

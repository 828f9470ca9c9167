package models.payments;

import controllers.util.CsvImport;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.User;

import java.util.List;
import java.util.Map;
import java.util.Set;

import play.i18n.Messages;

/**
 *  Interface for the CSV Import handler for a payment type.
 */
public interface PaymentCsvImportHandler
{
   /**
    * Add additional data to the data hash map for the current payment type
    * @param dataMap the data hash map
    */
   public void loadFieldsToDataMap(final Map<String, String> dataMap);
   
   /**
    * Return the CSV Import fields supported by the current payment type
    * @param messages the messages used for i18n
    * @return the CSV Import fields
    */
   public List<CsvImport.Field> getFields(final Messages messages);
   
   /**
    * Build the CSV Import format string
    * @param result the map containing the CSV import settings
    * @param pmtType the PmtType
    * @return the format string
    */
   public String buildFormatString(final Map<String, Object> result, final PaymentTransferType.PmtType pmtType);
   
   /**
    * Load data for payments
    * @param bank the BankSettings used for accessing the bank
    * @param orderType the order type (if the payment type supports order types)
    * @param pmtType the PmtType
    * @param format the format string
    * @param data the data that should be imported as payments
    * @param nobatchbooking use single booking yes/no
    * @param tenantKey internal key of the tenant the payments belong to
    * @return the loaded payments
    */
   public List<PaymentHandler<?>> loadPayments(final BankSettings bank, final String orderType, final PaymentTransferType.PmtType pmtType, final String format, final String[][] data,
         final boolean nobatchbooking, final String tenantKey);
   
   /**
    * Returns the payment type to use for loading the recipients
    * @param user the current user
    * @return the payment type or null if no payment type should be used
    */
   public PaymentType getRecipientPaymentType(final User user);
   
   /**
    * Return the payment type that is used by the originator
    * @return the payment type
    */
   public PaymentType getOriginatorPaymentType();

   /**
    * Update the CSV Import converter format in the session
    * @param orderSelect - decides the type of order
    */
   public void updateConverterFormat(final boolean orderSelect);
   
   /**
    * Collect error messages for displaying to the user that caused an import to fail
    * @param messages the message object required for i18n
    * @return the set of error messages
    */
   public Set<String> getErrorMessages(final Messages messages);
}

/*
 * Adapts one parsed MT101 SWIFT payment to the generic PaymentHandler contract, so that it can be
 * shown, edited, checked, printed and written back out. getMt101Handlers splits an input stream
 * into one handler per payment, while loadPayment accepts raw bytes only when they hold exactly
 * one payment. The getters and setters read and write the payment object held by the base class,
 * and buildPaymentData serializes that same object again. Originator and recipient details are
 * matched against stored PaymentOriginator, PaymentRecipient and Account records. The order type
 * and file format sent to the bank depend on whether the bank protocol is H005 or newer.
 */
package models.payments;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentOriginator;
import de.garvovio.banking.database.vo.PaymentProperties;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.banking.database.vo.SignedPayment;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt101.api.MT101Api;
import de.garvovio.banking.mt101.api.MT101OriginatorData;
import de.garvovio.banking.mt101.api.MT101PaymentPrinter;
import de.garvovio.banking.mt101.api.MT101RecipientData;
import de.garvovio.banking.payments.api.OriginatorData;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.format.swift.ParseException;
import de.garvovio.format.swift.mt101.MT101Extractor;
import de.garvovio.format.swift.mt101.MT101LogicalFile;
import de.garvovio.format.swift.mt101.MT101PaymentData;
import de.garvovio.iban.IbanUtil;
import de.garvovio.pdf.BLDocument;
import de.garvovio.pdf.PDFException;
import de.garvovio.util.SystemUtils;
import de.garvovio.validation.RegularExpressions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.Mt101PaymentForm;

/**
 *  Implementation of a <code>PaymentHandler</code> for MT101 payments.
 */
public final class Mt101PaymentHandler extends PaymentHandler<MT101PaymentData> 
{
   /**
    * Shared parser for the six-digit execution dates held in the payment. SimpleDateFormat is not
    * thread-safe, so every use below synchronizes on this instance.
    */
   public static final SimpleDateFormat yyMMdd = new SimpleDateFormat("yyMMdd");

   public static boolean handlesPmtType(final PaymentTransferType.PmtType pmtType)
   {
      return MT101Api.isMt101PmtType(pmtType);
   }
  
   /**
    * Sequence numbers start at 1 and keep counting across all logical files. For example, two
    * logical files with 2 and 3 payments give handlers numbered 1 to 5. A parse or I/O error
    * anywhere discards the whole list and is wrapped in a PaymentException.
    */
   public static List<Mt101PaymentHandler> getMt101Handlers(final InputStream inputStream) throws PaymentException
   {
      final List<Mt101PaymentHandler> result = new ArrayList<Mt101PaymentHandler>();
      
      try
      {
         int sequenceNumber = 1;
         
         for (final MT101LogicalFile logicalFile : new MT101Extractor().getLogicalFiles(inputStream))
         {
            for (final MT101PaymentData payment : logicalFile.getPayments())
            {
               result.add(new Mt101PaymentHandler(payment, sequenceNumber++));
            }
         }
         
         return result;
      }
      catch (ParseException | IOException e)
      {
         throw new PaymentException("Failed to parse MT101 payments from input stream!", e);
      }      
   }

   /**
    * Builds the handler from raw MT101 bytes, handing the payment type, the data and the sequence
    * number to the base class.
    */
   protected Mt101PaymentHandler(final PaymentTransferType.PmtType pmtType, final byte[] rawPaymentData, final int sequenceNumber) throws PaymentException
   {
      super(pmtType, rawPaymentData, sequenceNumber);
   }
   
   /**
    * Builds the handler around a payment that has already been parsed, as getMt101Handlers does
    * for each payment in a stream.
    */
   protected Mt101PaymentHandler(final MT101PaymentData payment, final int sequenceNumber)
   {
      super(payment, sequenceNumber);
   }

   @Override
   public String getOriginator()
   {
      return payment.getOriginatorName();
   }
   
   @Override
   public boolean setOriginator(final PaymentOriginator paymentOriginator)
   {
      // Only originators of type MT101 are applied. A null originator or one of another type
      // leaves the payment unchanged and returns false.
      if ((paymentOriginator != null) && (paymentOriginator.getPaymentType() == PaymentType.MT101))
      {
         final MT101OriginatorData mt101Originator = new MT101OriginatorData();
         
         try
         {
            mt101Originator.setPaymentOriginator(paymentOriginator);
            
            // The four originator address lines are written in the order name, second name,
            // street, town.
            payment.setOriginatorAddress(new String[] { mt101Originator.getName(), mt101Originator.getName2(), mt101Originator.getStreet(), mt101Originator.getTown()});
            payment.setSenderBic(mt101Originator.getSenderBic());
            payment.setReceiverBic(mt101Originator.getReceiverBic());
            
            return true;
         }
         catch (final IOException e)
         {
            // A failed load is logged and turns into a false result rather than an exception.
            BLLoggerPlay.error("Failed to load MT101 originator information for originator " + paymentOriginator.getId() + "!", e);
         }
      }
      
      return false;
   }
   
   @Override
   public Account getOriginatorAccount(final BankSettings bankSettings)
   {
      Account account;
      
      // Account lookup cascades from the most specific match to the least specific. On the IBAN
      // path a result is always returned: first a match on the IBAN and currency, then on the IBAN
      // in any currency, and otherwise a new, unsaved Account that carries only the IBAN and
      // currency.
      if (IbanUtil.checkIban(getOriginatorAccount()))
      {
         account = Account.findAccountByIbanBic(bankSettings, getOriginatorAccount(), null, getCurrencyCode());
         
         if (account == null)
         {
            account = Account.findAccountByIbanBic(bankSettings, getOriginatorAccount(), null, null);
         }
         
         if (account == null)
         {
            account = new Account();
            account.setIban(getOriginatorAccount());
            account.setCurrency(getCurrencyCode());
         }
      }
      else
      {
         // For a value that is not an IBAN, the lookups try the national account number with the
         // payment's BIC and currency, then with the BIC in any currency, then without the BIC
         // with the currency, and finally with neither. Unlike the IBAN path, this one can return
         // null.
         account = Account.findAccountByNationalAccountNumberBic(bankSettings, payment.getOriginatorBic(), getOriginatorAccount(), getCurrencyCode());
         
         if (account == null)
         {
            account = Account.findAccountByNationalAccountNumberBic(bankSettings, payment.getOriginatorBic(), getOriginatorAccount(), null);
         
            if (account == null)
            {
               account = Account.findAccountByNationalAccountNumber(bankSettings, getOriginatorAccount(), getCurrencyCode());
               
               if (account == null)
               {
                  account = Account.findAccountByNationalAccountNumber(bankSettings, getOriginatorAccount(), null);
               }
            }   
         }
      }
      
      return account;
   }

   @Override
   public String getOriginatorAccount()
   {
      return payment.getOriginatorAccount();
   }
   
   @Override
   public boolean setOriginatorAccount(final Account account)
   {
      // A non-empty BIC is required. The IBAN is preferred over the national account number, and
      // if neither is set the payment is left unchanged and false is returned.
      if ((account != null) && (account.getBic() != null) && !account.getBic().isEmpty())
      {
         if ((account.getIban() != null) && !account.getIban().isEmpty())
         {
            payment.setOriginatorAccount(account.getIban());
            payment.setOriginatorBic(account.getBic());
            return true;
         }
         else if ((account.getNationalAccountNumber() != null) && !account.getNationalAccountNumber().isEmpty())
         {
            payment.setOriginatorAccount(account.getNationalAccountNumber());
            payment.setOriginatorBic(account.getBic());
            return true;
         }
      }
      
      return false;
   }
   
   @Override
   public String getAccountRepresentation(final Account account)
   {
      if (account != null)
         return Account.getMT101DisplayName(account, false);
      
      /* Show account info from payment */ 
      final Account dummyAccount = new Account();
      // With no stored account, a transient Account is built from the payment's own BIC and
      // account field. The field is treated as an IBAN only if it passes the IBAN check, and the
      // currency is copied only when present, so that the display name can still be formatted.
      dummyAccount.setBic(payment.getOriginatorBic());
      if (IbanUtil.checkIban(payment.getOriginatorAccount()))
         dummyAccount.setIban(payment.getOriginatorAccount());
      else
         dummyAccount.setNationalAccountNumber(payment.getOriginatorAccount());
      if (payment.getCurrency() != null)
         dummyAccount.setCurrency(payment.getCurrency().getCurrencyCode());
      return Account.getMT101DisplayName(dummyAccount, false);
   }

   @Override
   public boolean isSalaryPayment()
   {
      return false;
   }

   @Override
   public boolean isCredit()
   {
      return true;
   }

   @Override
   public boolean isUrgent(final PaymentTransferType.PmtType pmtType)
   {
      return false;
   }

   @Override
   public String getRecipient()
   {
      return payment.getRecipientName();
   }
   
   @Override
   public String getRecipientAccount()
   {
      // The recipient field is classified as an IBAN or a national number in the same way as the
      // originator account, so that getMT101DisplayName formats both consistently.
      final Account account = new Account();
      account.setBic(payment.getRecipientBankCode());
      
      if (IbanUtil.checkIban(payment.getRecipientAccount()))
         account.setIban(payment.getRecipientAccount());
      else
         account.setNationalAccountNumber(payment.getRecipientAccount());
      
      return Account.getMT101DisplayName(account, false);
   }
   
   @Override
   public String getRecipientNameAndAccount()
   {
      final Account account = new Account();
      account.setBic(payment.getRecipientBankCode());
      
      if (IbanUtil.checkIban(payment.getRecipientAccount()))
         account.setIban(payment.getRecipientAccount());
      else
         account.setNationalAccountNumber(payment.getRecipientAccount());
      
      final String accountNumber = Account.getMT101DisplayName(account, false); 
      // Yields "name (account)", where the account is reformatted by formatIfIBAN if it is an
      // IBAN.
      return payment.getRecipientName() + " (" + IbanUtil.formatIfIBAN(accountNumber) + ")";
   }
   
   @Override
   public String getRecipientAccountNumber()
   {
      return payment.getRecipientAccount();
   }

   @Override
   public String getRecipientBankcode()
   {
      return payment.getRecipientBankCode(); 
   }
   
   @Override
   public String getRecipientCountry()
   {
      // The IBAN is checked first, and its first two letters are the country code. Otherwise a BIC
      // matching the pattern supplies the country from characters 5 and 6, i.e. substring(4, 6).
      // If neither applies, the result is null.
      if ((payment.getRecipientAccount() != null) && IbanUtil.checkIban(payment.getRecipientAccount()))
      {
         return payment.getRecipientAccount().substring(0, 2);
      }
      else if ((payment.getRecipientBankCode() != null) && RegularExpressions.BIC.matches(payment.getRecipientBankCode()))
      {
         return payment.getRecipientBankCode().substring(4, 6);
      }
      
      return null;
   }

   @Override
   public Date getExecutionDate()
   {
      try
      {
         synchronized (yyMMdd)
         {
            // Returns null, not an exception, when the stored date cannot be parsed.
            return yyMMdd.parse(payment.getExecutionDate());
         }
      }
      catch (final java.text.ParseException e)
      {
         return null;
      }
   }

   @Override
   public BigDecimal getAmount()
   {
      return payment.getAmount();
   }

   @Override
   public String getCurrencyCode()
   {
      // Assumes that the payment's currency is set. getAccountRepresentation checks it for null,
      // but this method does not.
      return payment.getCurrency().getCurrencyCode();
   }

   @Override
   public String getPurpose()
   {
      return payment.getPurpose();
   }
   
   @Override
   public void setPurpose(final List<String> purpose)
   {
      // MT101 carries at most four purpose lines. An empty or null list clears the purpose, and
      // any lines after the fourth are dropped.
      if ((purpose == null) || purpose.isEmpty())
      {
         payment.setPurposeArray(null);
      }
      else if (purpose.size() <= 4)
      {
         payment.setPurposeArray(purpose.toArray(new String[0]));
      }
      else
      {
         payment.setPurposeArray(purpose.subList(0, 4).toArray(new String[4]));
      }
   }

   @Override
   public boolean replaceInPurpose(String what, String by)
   {
      // The replacement text is first limited to 140 characters (4 lines × 35) in MT101 format.
      // After replacing, each line is cut back to 35 characters. For example, a 30-character line
      // in which a 3-character match becomes 10 characters grows to 37 characters and is cut to
      // 35.
      final int maxLineLength = 35;
      final int maxLineCount  = 4;
      
      if (by == null)
         by = "";
      
      by = Mt101PaymentForm.convertToMt101StringFormat(by, maxLineLength * maxLineCount);
      
      // An empty search string means the whole purpose is replaced by the converted text, split
      // into MT101 purpose lines. This counts as a modification even if the text is empty.
      if ((what == null) || what.isEmpty())
      {
         payment.setPurposeArray(PaymentUtils.createMt101PurposeLines(by));
         return true;
      }
      
      if (payment.getPurposeArray() == null)
         return false;
      
      /* Perform search & replace for max 140 characters */
      boolean modified = false;
      
      // Each line is edited independently and written back into the array returned by
      // getPurposeArray. A match that spans two lines is therefore not found.
      for (int i = 0; i < payment.getPurposeArray().length; ++i)
      {
         String newValue = payment.getPurposeArray()[i].replace(what, by);
         newValue = newValue.substring(0, Math.min(newValue.length(), maxLineLength));
         
         if (!newValue.equals(payment.getPurposeArray()[i]))
         {
            payment.getPurposeArray()[i] = newValue;
            modified = true;
         }
      }
      
      return modified;
   }
   
   @Override
   public boolean isExecutionDateExceeded(final PaymentProperties paymentProperties, final String orderOrFileType)
   {
      // A payment with no execution date, or with one that cannot be parsed (this case is logged),
      // never counts as exceeded.
      if (payment.getExecutionDate() != null)
      {
         try
         {
            final Date executionDate;
            synchronized (yyMMdd)
            {
               executionDate = yyMMdd.parse(payment.getExecutionDate());
            }
            
            /* Payment is still valid as long as execution date + 1 day has not yet been reached */
            final Calendar cal = Calendar.getInstance();
            cal.setTime(executionDate);
            // The parsed date is midnight at the start of the execution day, so adding one day
            // keeps the payment valid until the following midnight. The whole execution day still
            // counts as on time.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            
            /* Check if execution date is exceeded */
            return new Date().after(cal.getTime());
         }
         catch (final java.text.ParseException e)
         {
            BLLoggerPlay.warning("Invalid execution date found in MT101 payment!", e);
         }
      }
      
      return false;
   }
   
   @Override
   public boolean isExecutionDateTooEarly(final PaymentProperties paymentProperties)
   {
      return false;
   }
   
   @Override
   public String getCorrectionMessage(final PaymentProperties paymentProperties, final Locale locale)
   {
      return null;
   }

   @Override
   public int getMaxExecutionDateOffset(final PaymentProperties paymentProperties)
   {
      // A fixed value that ignores the payment properties.
      return 15;
   }
   
   @Override
   public void correctPayment(final OpenPayment vo, final User user)
   {      
   }
   
   @Override
   public void print(final BLDocument document, final Locale locale, final String orderOrFileType, final SignedPayment signedPayment) throws PDFException
   {
      // Without a signed payment, the printer receives a null Send.
      final Send send = (signedPayment != null) ? signedPayment.getSend() : null;
      new MT101PaymentPrinter(locale).printPayment(document, send, payment, null);
   }
   
   @Override
   public void setEarliestExecutionDate(final Date executionDate, final BankSettings bank, final PaymentProperties paymentProperties)
   {
      // The given date is stored as is, and the bank and payment properties are ignored.
      payment.setExecutionDate(executionDate);
   }
   
   @Override
   public byte[] buildPaymentData(final BankSettings bank) throws PaymentException
   {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      
      try
      {
         /* Build MT101 payment data */
         payment.save(baos, false, false, 0, 0);
      }
      catch (final IOException e)
      {
         throw new PaymentException("Failed to write MT101 payment information: " + e.getLocalizedMessage(), e);
      }
      finally
      {
         // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
         // returns the written bytes after the finally block.
         SystemUtils.close(baos);
      }
      
      /* Return MT101 payment data */
      return baos.toByteArray();
   }

   @Override
   public OriginatorData buildOriginator(final Tenant tenant) throws PaymentException
   {
      /* Build OriginatorData object for identifying the originator account */
      PaymentOriginator paymentOriginator = PaymentOriginator.findOriginatorByName(
         PaymentType.MT101, payment.getOriginatorName(), tenant);

      // If no MT101 originator of this name exists for the tenant, a new, unsaved one is built
      // with the name and tenant.
      if (paymentOriginator == null)
      {
         paymentOriginator = new PaymentOriginator();
         paymentOriginator.setPaymentType(PaymentType.MT101);
         paymentOriginator.setName(payment.getOriginatorName());
         paymentOriginator.setTenant(tenant);
      }

      /* Build and return MT101 originator data from payment originator */
      final MT101OriginatorData result = new MT101OriginatorData();
      
      try
      {
         result.setPaymentOriginator(paymentOriginator);
      }
      catch (final IOException e)
      {
         throw new PaymentException("Failed to load MT101 originator info!", e);
      }

      // These fields are set after setPaymentOriginator, so the payment's own second name, address
      // and BICs override anything loaded from the stored originator.
      result.setName2(payment.getOriginatorName2());
      result.setStreet(payment.getOriginatorStreet());
      result.setTown(payment.getOriginatorTown());
      result.setSenderBic(payment.getSenderBic());
      result.setReceiverBic(payment.getReceiverBic());

      return result;
   }
   
   @Override
   public RecipientData buildRecipient(final boolean forceNewRecipient, final Integer recipientId, final PaymentType paymentType,
      final Tenant tenant, final List<Tenant> admissibleTenants, final boolean allowRecipientModification) throws PaymentException
   {
      // Only MT101 is accepted. Any other type is rejected with an exception.
      if (paymentType != PaymentType.MT101)
         throw new PaymentException("Invalid payment type for MT101 recipients: " + paymentType.name());
      
      PaymentRecipient paymentRecipient = null;

      // With forceNewRecipient, both lookups are skipped and a new recipient is always built.
      // Otherwise the recipient ID is tried first within the admissible tenants, then a match on
      // name, account number and bank code.
      if (!forceNewRecipient)
      {
         /* If a recipient Id is supplied, find recipient by id and tenant */
         if (recipientId != null)
         {
            paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
         }

         /* If no payment recipient was found up to this point, try to find one without using recipient id */
         if (paymentRecipient == null)
         {
            paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(
               Collections.singletonList(PaymentType.MT101), getRecipient(), getRecipientAccountNumber(),
                  getRecipientBankcode(), admissibleTenants);
         }
      }
      
      /* Don't modify an existing recipient if recipient modification is not allowed */
      if (!allowRecipientModification && (paymentRecipient != null))
         return null;
      
      // New recipients belong to the given tenant and get a display name made unique via
      // getUniqueDisplayName.
      if (paymentRecipient == null)
      {
         paymentRecipient = new PaymentRecipient();
         paymentRecipient.setTenant(tenant);
         paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(getRecipient(), PaymentType.MT101, tenant));
      }

      // An existing recipient found above has its name, account and bank code overwritten in
      // memory with the payment's values.
      paymentRecipient.setPaymentType(PaymentType.MT101);
      paymentRecipient.setName(getRecipient());
      paymentRecipient.setAccountNumber(getRecipientAccountNumber());
      paymentRecipient.setBankCode(getRecipientBankcode());

      /* Build and return MT101 recipient data from payment recipient */
      final MT101RecipientData result = new MT101RecipientData();
      
      try
      {
         result.setPaymentRecipient(paymentRecipient);
      }
      catch (final IOException e)
      {
         throw new PaymentException("Failed to load MT101 recipient info!", e);
      }

      result.setName2(payment.getRecipientName2());
      result.setStreet(payment.getRecipientStreet());
      result.setTown(payment.getRecipientTown());
      // All four purpose lines and the fee and intermediary-bank data are copied from the payment.
      result.setPurpose1(payment.getPurpose());
      result.setPurpose2(payment.getPurpose2());
      result.setPurpose3(payment.getPurpose3());
      result.setPurpose4(payment.getPurpose4());
      result.setFeeType(payment.getFeeType());
      result.setIntermediaryBankCode(payment.getIntermediaryBankCode());
      
      return result;
   }

   @Override
   public boolean updatePaymentAfterGeneration()
   {
      return false;
   }
   
   @Override
   public boolean checkRecipientAccount()
   {
      return true;
   }

   @Override
   protected MT101PaymentData loadPayment(final PaymentTransferType.PmtType pmtType, final byte[] rawPaymentData) throws PaymentException
   {
      final ByteArrayInputStream bais = new ByteArrayInputStream(rawPaymentData);
      
      try
      {
         /* MT101 payment data is supposed to contain exactly 1 logical file */
         final List<MT101LogicalFile> logicalFiles = new MT101Extractor().getLogicalFiles(bais);
         
         // Raw data must hold exactly one logical file with exactly one payment. For example, one
         // file with two transactions is rejected with a PaymentException rather than cut down to
         // its first payment.
         if (logicalFiles.size() != 1)
            throw new PaymentException("MT101 payment file should contain only 1 logical file, but it contains " + logicalFiles.size() + " logical files");
         
         /* MT101 logical file is supposed to contain exactly 1 payment (per file) */
         if (logicalFiles.get(0).getPayments().size() != 1)
            throw new PaymentException("MT101 logical file should contain only 1 transaction, but it contains " + logicalFiles.get(0).getPayments().size() + " transactions");
         
         return logicalFiles.get(0).getPayments().get(0);
      }
      catch (ParseException | IOException e)
      {
         throw new PaymentException("Failed to read MT101 payment data: " + e.getLocalizedMessage(), e);
      }
   }

   @Override
   protected String loadReference(final int sequenceNumber)
   {
      // Appends the sequence number to the transaction reference. For example, reference REF and
      // number 3 give "REF-3".
      return payment.getTransactionReference() + "-" + sequenceNumber;
   }
   
   @Override
   protected boolean internalResetReference()
   {
      // Always succeeds, leaving an empty transaction reference.
      payment.setTransactionReference("");
      return true; 
   }
   
   @Override
   protected String getOrderType(final String orderOrFileType, final BankSettings bank)
   {
      // For H005 or newer, the order type is always "BTU" and the passed type moves to
      // getFileFormat. For older protocols, the passed type is the order type and no file format
      // is given. The two methods must stay in step.
      if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
      {
         /* MT101 file logic for protocol versions >= H005 */
         return "BTU";
      }
      else
      {
         /* MT101 file logic for protocol versions < H005 */
         return orderOrFileType;
      }
   }
   
   @Override
   protected String getFileFormat(final String orderOrFileType, final BankSettings bank)
   {
      if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()))
      {
         /* MT101 file logic for protocol versions >= H005 */
         return orderOrFileType;
      }
      else
      {
         /* MT101 file logic for protocol versions < H005 */
         return null;
      }
   }
   
   @Override
   public PaymentTransferType.PmtType getPaymentType(final PaymentTransferType.PmtType defaultType)
   {
      // Always the MT101 type, whatever default is passed.
      return MT101Api.getPmtType();
   }
}

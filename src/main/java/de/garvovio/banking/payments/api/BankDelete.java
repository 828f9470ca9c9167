/*
 * Counts and removes the open payments and standing orders of bank accesses that are being
 * deleted, as warning texts before the deletion and as the deletion itself.
 */
package de.garvovio.banking.payments.api;

import de.garvovio.banking.api.BankDeleteNotifier;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.util.IProgressMonitorWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The payments of a bank access that go when the bank access is deleted: its open payments and
 * standing orders.
 */
public class BankDelete implements BankDeleteNotifier {

   public BankDelete() {
   }

   @Override
   public String[] checkDataToBeDeleted(BankSettings bank, Locale locale) {
      // A single bank is checked as a one-element array, so both overloads give the same texts.
      return checkDataToBeDeleted(new BankSettings[] { bank }, locale);
   }

   @Override
   public String[] checkDataToBeDeleted(BankSettings[] banks, Locale locale) {
      // The counts are summed over all banks and reported once per kind, not once per bank.
      int open = 0;
      int periodic = 0;
      for (BankSettings bank : banks) {
         open += OpenPayment.getOpenPaymentsCount(bank);
         periodic += PeriodicPayment.getNumberOfPeriodicPayments(bank);
      }
      List<String> result = new ArrayList<String>();
      if (open > 0) {
         result.add(PaymentApiMessages.getString(locale, "BankDelete.openPayments", open));
      }
      if (periodic > 0) {
         result.add(PaymentApiMessages.getString(locale, "BankDelete.periodicPayments", periodic));
      }
      // Null, not an empty array, means nothing would be deleted.
      return result.isEmpty() ? null : result.toArray(new String[0]);
   }

   @Override
   public void deleteBank(BankSettings bank, IProgressMonitorWrapper monitor) {
      OpenPayment.deleteAll(bank);
      PeriodicPayment.deleteAll(bank);
   }
}

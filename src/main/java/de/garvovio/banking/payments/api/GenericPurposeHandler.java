package de.garvovio.banking.payments.api;

import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PeriodicPayment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The generic purpose of a standing order or a template: a purpose with placeholders that are
 * filled in with the execution date when a payment is generated. Placeholders: {DD} day, {MM}
 * month, {YY} and {YYYY} year, {MONTH} name of the month, {Q} quarter.
 */
public final class GenericPurposeHandler {

   private static final Pattern PLACEHOLDER = Pattern.compile("\\{(DD|MM|YYYY|YY|MONTH|Q)\\}");

   private final Supplier<String> getter;
   private final Consumer<String> setter;

   private GenericPurposeHandler(Supplier<String> getter, Consumer<String> setter) {
      this.getter = getter;
      this.setter = setter;
   }

   public static GenericPurposeHandler getGenericPurposeHandlerForPeriodicPayment(PeriodicPayment payment) {
      return new GenericPurposeHandler(payment::getGenericPurpose, payment::setGenericPurpose);
   }

   public static GenericPurposeHandler getGenericPurposeHandlerForPaymentTemplate(PaymentTemplate template) {
      return new GenericPurposeHandler(template::getGenericPurpose, template::setGenericPurpose);
   }

   /**
    * Keeps the purpose as generic purpose if it has placeholders, else clears the generic purpose.
    */
   public void setGenericPurpose(String purpose) {
      setter.accept(purpose != null && PLACEHOLDER.matcher(purpose).find() ? purpose : null);
   }

   /**
    * @return the generic purpose with its placeholders filled in for the date, null if there is no
    *         generic purpose
    */
   public String evaluatePurposeForDate(Date date) {
      String purpose = getter.get();
      if (purpose == null) {
         return null;
      }
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      Matcher m = PLACEHOLDER.matcher(purpose);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
         String value;
         switch (m.group(1)) {
            case "DD":
               value = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
               break;
            case "MM":
               value = String.format("%02d", cal.get(Calendar.MONTH) + 1);
               break;
            case "YY":
               value = String.format("%02d", cal.get(Calendar.YEAR) % 100);
               break;
            case "YYYY":
               value = String.valueOf(cal.get(Calendar.YEAR));
               break;
            case "MONTH":
               value = new DateFormatSymbols(Locale.GERMANY).getMonths()[cal.get(Calendar.MONTH)];
               break;
            default:
               value = String.valueOf(cal.get(Calendar.MONTH) / 3 + 1);
               break;
         }
         m.appendReplacement(sb, Matcher.quoteReplacement(value));
      }
      m.appendTail(sb);
      return sb.toString();
   }
}

package de.garvovio.format.sepa.at;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purpose of an Austrian tax office payment: per period its taxes with their amounts, for
 * example <code>2024/01 U30 1200.00 L 300.00;2023 E -50.00</code> (periods separated by ";", a credit
 * with a minus sign).
 */
public class AustrianFeeMessageHandler {

   private static final String MESSAGE_SEPARATOR = ";";

   /** Writes the period of a fee message. */
   public static final class FeeMessageDate {

      private FeeMessageDate() {
      }

      /**
       * @param month1 the (first) month as "01" to "12"
       * @param month2 the last month of a range
       * @param quarter the months of a quarter as "01/03"
       * @return the period: "2024" (year), "2024/01" (month), "2024/01-03" (interval or quarter),
       *         "2024/01-12" (the months of a year), "31.01.2024" (date)
       */
      public static String getDateInfo(AustrianFeeTypeProvider.DateType dateType, Integer year, String month1, String month2,
            String quarter, Date date) {
         switch (dateType) {
            case YEAR:
               return String.valueOf(year);
            case MONTH:
               return year + "/" + month1;
            case INTERVAL:
               return year + "/" + month1 + "-" + month2;
            case YEAR_01_12:
               return year + "/01-12";
            case QUARTER:
               return year + "/" + quarter.replace('/', '-');
            case DATE:
            default:
               return new SimpleDateFormat("dd.MM.yyyy").format(date);
         }
      }
   }

   /**
    * @return the purpose text of the fee messages
    */
   public static String getPurpose(List<AustrianFeeMessage> feeMessages) {
      StringBuilder sb = new StringBuilder();
      for (AustrianFeeMessage message : feeMessages) {
         if (sb.length() > 0) {
            sb.append(MESSAGE_SEPARATOR);
         }
         sb.append(message.getDateInfo());
         for (AustrianFeeItem item : message.getFeeItems()) {
            sb.append(' ').append(item.getFeeType().getCode()).append(' ')
                  .append(item.getSignedAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
         }
      }
      return sb.toString();
   }

   /**
    * @return the sum of the amounts, credits subtracted
    */
   public static BigDecimal getAmountSum(List<AustrianFeeMessage> feeMessages) {
      BigDecimal sum = BigDecimal.ZERO;
      for (AustrianFeeMessage message : feeMessages) {
         for (AustrianFeeItem item : message.getFeeItems()) {
            sum = sum.add(item.getSignedAmount());
         }
      }
      return sum;
   }

   /**
    * Joins the messages of the same period, and the items of the same tax type within a period.
    */
   public static List<AustrianFeeMessage> getUniqueFeeMessages(List<AustrianFeeMessage> feeMessages) {
      Map<String, Map<String, AustrianFeeItem>> periods = new LinkedHashMap<String, Map<String, AustrianFeeItem>>();
      for (AustrianFeeMessage message : feeMessages) {
         Map<String, AustrianFeeItem> items = periods.computeIfAbsent(message.getDateInfo(), k -> new LinkedHashMap<String, AustrianFeeItem>());
         for (AustrianFeeItem item : message.getFeeItems()) {
            if (item.getFeeType() == null) {
               continue;
            }
            AustrianFeeItem existing = items.get(item.getFeeType().getCode());
            if (existing == null) {
               items.put(item.getFeeType().getCode(), item);
            } else {
               BigDecimal sum = existing.getSignedAmount().add(item.getSignedAmount());
               items.put(item.getFeeType().getCode(), new AustrianFeeItem(item.getFeeType(), sum.abs(), sum.signum() < 0));
            }
         }
      }
      List<AustrianFeeMessage> result = new ArrayList<AustrianFeeMessage>();
      for (Map.Entry<String, Map<String, AustrianFeeItem>> period : periods.entrySet()) {
         if (!period.getValue().isEmpty()) {
            result.add(new AustrianFeeMessage(period.getKey(), new ArrayList<AustrianFeeItem>(period.getValue().values())));
         }
      }
      return result;
   }

   /**
    * Reads the fee messages back from a purpose written by {@link #getPurpose(List)}.
    *
    * @return the messages, null if the purpose is not of that form
    */
   public static List<AustrianFeeMessage> getFeeMessagesAsList(String purpose, AustrianFeeTypeProvider provider) {
      if (purpose == null || purpose.trim().isEmpty() || provider == null) {
         return null;
      }
      List<AustrianFeeMessage> result = new ArrayList<AustrianFeeMessage>();
      for (String part : purpose.split(MESSAGE_SEPARATOR)) {
         String[] tokens = part.trim().split("\\s+");
         if (tokens.length < 3 || tokens.length % 2 == 0) {
            return null;
         }
         List<AustrianFeeItem> items = new ArrayList<AustrianFeeItem>();
         for (int i = 1; i < tokens.length; i += 2) {
            AustrianFeeType feeType = provider.getFeeType(tokens[i]);
            if (feeType == null) {
               return null;
            }
            BigDecimal amount;
            try {
               amount = new BigDecimal(tokens[i + 1]);
            } catch (NumberFormatException e) {
               return null;
            }
            items.add(new AustrianFeeItem(feeType, amount.abs(), amount.signum() < 0));
         }
         result.add(new AustrianFeeMessage(tokens[0], items));
      }
      return result;
   }
}

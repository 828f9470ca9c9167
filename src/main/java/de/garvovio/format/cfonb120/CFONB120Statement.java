package de.garvovio.format.cfonb120;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.garvovio.util.Currency;

/**
 * A statement of an account: the old balance (record 01), the bookings and the new balance
 * (record 07). {@link #parseContent()} reads the balances once the trailer is set.
 */
public class CFONB120Statement {

   private final CFONB120Block01 header;
   private final List<CFONB120Booking> bookings = new ArrayList<>();
   private CFONB120Block07 trailer;
   private BigDecimal openingBalance;
   private Date openingDate;
   private BigDecimal balance;
   private Date date;
   private Currency currency;

   public CFONB120Statement(CFONB120Block01 header) {
      this.header = header;
   }

   /** The bookings; the reader adds to this list. */
   public List<CFONB120Booking> getBookings() {
      return bookings;
   }

   public void setTrailer(CFONB120Block07 trailer) {
      this.trailer = trailer;
   }

   /**
    * Reads balances, dates and currency of the header and trailer.
    *
    * @throws IllegalStateException if the trailer is not set
    */
   public void parseContent() {
      if (trailer == null) {
         throw new IllegalStateException("The statement has no record 07");
      }
      openingBalance = header.getAmount();
      openingDate = header.getDate();
      balance = trailer.getAmount();
      date = trailer.getDate();
      currency = Currency.getInstance(trailer.getCurrencyCode());
   }

   public BigDecimal getOpeningBalance() {
      return openingBalance;
   }

   public Date getOpeningDate() {
      return openingDate;
   }

   public BigDecimal getBalance() {
      return balance;
   }

   public Date getDate() {
      return date;
   }

   public Currency getCurrency() {
      return currency;
   }
}

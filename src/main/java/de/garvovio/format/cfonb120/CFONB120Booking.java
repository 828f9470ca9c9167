package de.garvovio.format.cfonb120;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A booking: its record 04 and the records 05 that complement it.
 */
public class CFONB120Booking {

   private final CFONB120Block04 block;
   private final List<CFONB120Block05> complements = new ArrayList<>();

   public CFONB120Booking(CFONB120Block04 block) {
      this.block = block;
   }

   public void addBlock(CFONB120Block05 complement) {
      complements.add(complement);
   }

   /** The signed amount. */
   public BigDecimal getAmount() {
      return block.amount();
   }

   public Date getBookingDate() {
      return block.date(35, 40);
   }

   public Date getValueDate() {
      return block.date(43, 48);
   }

   /** The internal operation code of the bank (positions 8-11). */
   public String getTransactionCode() {
      return block.field(8, 11);
   }

   /** The interbank operation code (positions 33-34). */
   public String getInterbankTransactionCode() {
      return block.field(33, 34);
   }

   /** The code of the cause of a rejection (positions 41-42), empty if there is none. */
   public String getRejectionCauseCode() {
      return block.field(41, 42);
   }

   /** The entry number (positions 82-88). */
   public String getEntryNumber() {
      return block.field(82, 88);
   }

   /** "1" if the booking is exempt from commission, "0" if not (position 89). */
   public String getExemption() {
      return block.field(89, 89);
   }

   /** "1" if the amount is not yet available, "0" if it is (position 90). */
   public String getUnavailabiltyRating() {
      return block.field(90, 90);
   }

   /**
    * @return the label of the booking (positions 49-79), then the information of each
    *         complement, without blank lines
    */
   public List<String> getPurposeLines() {
      List<String> lines = new ArrayList<>();
      String label = block.field(49, 79);
      if (!label.isEmpty()) {
         lines.add(label);
      }
      for (CFONB120Block05 complement : complements) {
         String information = complement.getInformation();
         if (!information.isEmpty()) {
            lines.add(information);
         }
      }
      return lines;
   }
}

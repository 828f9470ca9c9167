package de.garvovio.format.sepa.pain00200103;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import de.garvovio.ebics.schema.EbicsElement;

/**
 * A date or date and time (ISO 8601). Newer versions give a requested date as a child Dt or DtTm;
 * both forms are read.
 */
public class ISODate extends EbicsElement {

   private static final long serialVersionUID = 1L;

   @Content
   private String value;

   @Xml({ "Dt", "DtTm" })
   private ISODate dt;

   protected ISODate() {
   }

   /**
    * @return the date, null if there is none or it is no ISO date
    */
   public Date getDate() {
      if (dt != null) {
         return dt.getDate();
      }
      if (value == null || value.isEmpty()) {
         return null;
      }
      try {
         if (value.length() == 10) {
            return Date.from(LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toInstant());
         }
         try {
            return Date.from(OffsetDateTime.parse(value).toInstant());
         } catch (DateTimeParseException e) {
            return Date.from(LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant());
         }
      } catch (DateTimeParseException e) {
         return null;
      }
   }

   @Override
   public String getText() {
      return dt != null ? null : value;
   }

   @Override
   public void setText(String text) {
      value = text == null ? null : text.trim();
   }
}

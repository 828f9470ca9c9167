package de.garvovio.banking.sepa.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.garvovio.format.AddressData;

import java.util.List;

import org.junit.jupiter.api.Test;

class ChequeRecipientDataTest {

   @Test
   void addressLinesReplaceTheStoredStreetAddress() {
      // a cheque goes to the new address alone, not to its lines mixed with the old town
      ChequeRecipientData recipient = new ChequeRecipientData();
      recipient.setAddress(AddressData.getStructuredAddress("Hauptstr. 1", "Berlin", "DE"));
      AddressData lines = new AddressData();
      lines.getAddressLines().add("12 Rue de Lyon");
      lines.setCountry("FR");
      recipient.addAddress(lines);
      assertEquals(List.of("12 Rue de Lyon"), recipient.getAddress().getAddressLines());
      assertNull(recipient.getAddress().getTownName());
   }
}

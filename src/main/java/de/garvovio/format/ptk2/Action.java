package de.garvovio.format.ptk2;

/**
 * The steps of order processing that a customer protocol (PTK) entry reports, by their code.
 */
public enum Action {
   SEND_FILE(1), SEND_FILE_AND_SIGNATURE(2), SIGNATURE_CHECK(3), ACCOUNT_CHECK(4), DISPLAY_CONTENT(5), DS_FINISH(6),
   ORDER_EXPIRATION(7);

   private final int id;

   Action(int id) {
      this.id = id;
   }

   public int getId() {
      return id;
   }
}

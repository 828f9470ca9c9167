package de.garvovio.format.sepa.at;

/**
 * The purpose of an Austrian Postbar payment (cash paid out to the recipient), which carries the
 * delivery data besides the free text: recipient address and post code, the earliest payment and
 * the keep-until date, whether it may be forwarded or must be handed over in person, and how the
 * recipient is told (SMS or a post office). The fields are joined by "/" with the free text last.
 */
public class PostbarPurpose {

   /** How the recipient is told of the payment. */
   public enum PayOffMode {
      /** by SMS to the given number */
      PayOffSms,
      /** at the post office of the given post code */
      PayOffPostPlz
   }

   private static final String SEPARATOR = "/";
   private static final int FIELDS = 11;

   private final String address1;
   private final String address2;
   private final String plz;
   private final String earliestDate;
   private final boolean noForward;
   private final boolean inPerson;
   private final String storeDate;
   private final PayOffMode payOffMode;
   private final String smsNumber;
   private final String postPLZ;
   private String purpose;

   public PostbarPurpose(String address1, String address2, String plz, String earliestDate, boolean noForward, boolean inPerson,
         String storeDate, PayOffMode payOffMode, String smsNumber, String postPLZ, String purpose) {
      this.address1 = address1;
      this.address2 = address2;
      this.plz = plz;
      this.earliestDate = earliestDate;
      this.noForward = noForward;
      this.inPerson = inPerson;
      this.storeDate = storeDate;
      this.payOffMode = payOffMode;
      this.smsNumber = smsNumber;
      this.postPLZ = postPLZ;
      this.purpose = purpose;
   }

   /**
    * Reads a purpose written by {@link #getTotalPurpose()}. A text of another form becomes the
    * free text of a purpose without delivery data.
    */
   public static PostbarPurpose getPostbarPurpose(String totalPurpose) {
      String text = totalPurpose != null ? totalPurpose : "";
      String[] f = text.split(SEPARATOR, FIELDS);
      if (f.length < FIELDS || f[4].length() != 2 || !f[4].matches("[01]{2}")) {
         return new PostbarPurpose(null, null, null, null, false, false, null, null, null, null, text);
      }
      PayOffMode mode = null;
      for (PayOffMode m : PayOffMode.values()) {
         if (m.name().equals(f[7])) {
            mode = m;
         }
      }
      return new PostbarPurpose(empty(f[0]), empty(f[1]), empty(f[2]), empty(f[3]), f[4].charAt(0) == '1', f[4].charAt(1) == '1',
            empty(f[5]), mode, empty(f[8]), empty(f[9]), f[10]);
   }

   /**
    * @return all fields joined into the purpose of the payment
    */
   public String getTotalPurpose() {
      return field(address1) + SEPARATOR + field(address2) + SEPARATOR + field(plz) + SEPARATOR + field(earliestDate) + SEPARATOR
            + (noForward ? "1" : "0") + (inPerson ? "1" : "0") + SEPARATOR + field(storeDate) + SEPARATOR + SEPARATOR
            + (payOffMode != null ? payOffMode.name() : "") + SEPARATOR + field(smsNumber) + SEPARATOR + field(postPLZ) + SEPARATOR
            + (purpose != null ? purpose : "");
   }

   private static String field(String value) {
      return value != null ? value.replace(SEPARATOR, "-") : "";
   }

   private static String empty(String value) {
      return value.isEmpty() ? null : value;
   }

   public String getAddress1() {
      return address1;
   }

   public String getAddress2() {
      return address2;
   }

   public String getPlz() {
      return plz;
   }

   public String getEarliestDate() {
      return earliestDate;
   }

   public boolean isNoForward() {
      return noForward;
   }

   public boolean isInPerson() {
      return inPerson;
   }

   public String getStoreDate() {
      return storeDate;
   }

   public PayOffMode getPayOffMode() {
      return payOffMode;
   }

   public String getSmsNumber() {
      return smsNumber;
   }

   public String getPostPLZ() {
      return postPLZ;
   }

   public String getPurpose() {
      return purpose;
   }

   public void setPurpose(String purpose) {
      this.purpose = purpose;
   }
}

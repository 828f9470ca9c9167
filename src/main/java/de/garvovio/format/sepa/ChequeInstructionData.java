/*
 * Mutable holder for a cheque payment's instruction, filled by GeneralSEPAExtractor from a
 * ChqInstr element. Every field starts null and each setter accepts null.
 */
package de.garvovio.format.sepa;

import de.garvovio.format.AddressData;

/**
 * Cheque instruction of a cheque payment (ChqInstr): type, delivery method and where to deliver.
 */
public class ChequeInstructionData {

   /**
    * Raw ChqTp code as read; ChequeType gives descriptions for its known values.
    */
   private String chequeType;
   /**
    * Raw DlvryMtd/Cd code; ChequeDeliveryCode.getDescription returns such a code unchanged when it
    * matches no constant.
    */
   private String deliveryMethod;
   private String deliverToName;
   private AddressData deliverToAddress;

   public String getChequeType() {
      return chequeType;
   }

   public void setChequeType(String chequeType) {
      this.chequeType = chequeType;
   }

   public String getDeliveryMethod() {
      return deliveryMethod;
   }

   public void setDeliveryMethod(String deliveryMethod) {
      this.deliveryMethod = deliveryMethod;
   }

   public String getDeliverToName() {
      return deliverToName;
   }

   public void setDeliverToName(String deliverToName) {
      this.deliverToName = deliverToName;
   }

   public AddressData getDeliverToAddress() {
      return deliverToAddress;
   }

   public void setDeliverToAddress(AddressData deliverToAddress) {
      this.deliverToAddress = deliverToAddress;
   }
}

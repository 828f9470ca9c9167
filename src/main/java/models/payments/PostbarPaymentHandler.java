/*
 * Handles Austrian Postbar payments by reusing the SEPA payment handling, with all
 * Postbar-specific fields (address lines, postal code, payoff mode, free text) packed into the
 * SEPA purpose field. Each accessor or edit re-parses that field with
 * PostbarPurpose.getPostbarPurpose, changes it and stores getTotalPurpose back, so no parsed state
 * is cached between calls. getPostbarHandlers splits an input stream into one handler per payment.
 * Purpose edits shorten or truncate the encoded result to 140 characters. buildPaymentData
 * serializes the payment with the SEPA writer, and buildRecipient turns the ultimate recipient
 * name and purpose fields into recipient data.
 */
package models.payments;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentType;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.payments.api.RecipientData;
import de.garvovio.banking.sepa.api.PostbarRecipientData;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.SEPAPaymentData;
import de.garvovio.format.sepa.at.PostbarPurpose;
import de.garvovio.format.sepa.at.PostbarPurpose.PayOffMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostbarPaymentHandler extends SepaPaymentHandler {
  
  protected static boolean handlesPmtType(PmtType pmtType) {
    return PmtType.AUSTRIAN_POSTBAR_PAYMENT.equals(pmtType);
  }
  
  protected static List<PostbarPaymentHandler> getPostbarHandlers(InputStream input, PmtType pmtType) throws PaymentException{
    List<PostbarPaymentHandler> result = new ArrayList<>();
    // Sequence numbers start at 1 and increase by one per payment, in stream order.
    int sequenceNumber = 1;
    for(SEPAPaymentData payment : SepaPaymentHandler.getPaymentDataFromInputStream(input, pmtType)) {
      result.add(new PostbarPaymentHandler(pmtType,payment, sequenceNumber++));
    }
    return result;
  }

  protected PostbarPaymentHandler(PmtType pmtType, byte[] rawPaymentData, int sequenceNumber)
    throws PaymentException{
    super(pmtType, rawPaymentData, sequenceNumber);
  }
  
  protected PostbarPaymentHandler(PmtType pmtType, SEPAPaymentData payment, int sequenceNumber){
    super(pmtType, payment, sequenceNumber);
  }
  
  @Override
  public String getRecipient() {
    // A Postbar recipient is identified by the ultimate recipient name; buildRecipient also looks
    // up existing recipients by this name.
    return payment.getUltimateRecipient();
  }
  
  @Override
  public String getPurpose() {
    // Only the free-text part of the encoded purpose is returned, not the address or payoff
    // fields.
    PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
    return postbarPurpose.getPurpose();
  }
  
  @Override
  public void setPurpose(List<String> purpose) {
    PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
    
    // Only the first list entry is used; a null or empty list clears the free text to an empty
    // string.
    String purposeLine = "";
    if(purpose != null && !purpose.isEmpty()) {
      purposeLine = purpose.get(0);
    }
    postbarPurpose.setPurpose(purposeLine);
    
    // shorten the purpose line so that the total purpose fits into 140 characters
    String totalPurpose = postbarPurpose.getTotalPurpose();
    if(totalPurpose.length() > 140) {
      // The free text absorbs the whole excess, e.g. a total of 150 with a 30-character line gives
      // newLength 20. If the other fields alone exceed 140, newLength is negative and the method
      // returns without writing, leaving the stored purpose unchanged.
      int newLength = purposeLine.length() - (totalPurpose.length() - 140);
      if(newLength < 0) {
        return;
      }
      postbarPurpose.setPurpose(purposeLine.substring(0, newLength));
    }
    
    payment.setPurpose(postbarPurpose.getTotalPurpose());
  }
  
  @Override
  public boolean replaceInPurpose(String what, String by) {
    int maxPurposeLength = 140;
    if(by == null) {
      by = "";
    }
    // A non-empty search string replaces every occurrence inside the free text only; a null or
    // empty one makes the free text become `by` outright.
    if(what != null && !what.isEmpty()) {
      if(payment.getPurpose() != null && !payment.getPurpose().isEmpty()) {
        PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
        String replace  = postbarPurpose.getPurpose().replace(what, by);
        postbarPurpose.setPurpose(replace);
        String totalPurpose = postbarPurpose.getTotalPurpose();
        // The encoded total itself is cut to 140 characters, which can also cut encoded fields,
        // not only the free text.
        totalPurpose = totalPurpose.substring(0, Math.min(totalPurpose.length(), maxPurposeLength));
        // Returns true only when the stored purpose actually changes.
        if(!totalPurpose.equals(payment.getPurpose())) {
          payment.setPurpose(totalPurpose);
          return true;
        }
      }
    }else {
      if(payment.getPurpose() != null && !payment.getPurpose().isEmpty()) {
        PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
        postbarPurpose.setPurpose(by);
        String totalPurpose = postbarPurpose.getTotalPurpose();
        totalPurpose = totalPurpose.substring(0, Math.min(totalPurpose.length(), maxPurposeLength));
        if(!totalPurpose.equals(payment.getPurpose())) {
          payment.setPurpose(totalPurpose);
          return true;
        }
      } else {
        // With no existing purpose there is nothing to parse, so `by` is stored as given, without
        // encoding or truncation.
        if(!by.equals(payment.getPurpose())) {
          payment.setPurpose(by);
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public byte[] buildPaymentData(BankSettings bank) throws PaymentException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // ByteArrayOutputStream.close has no effect, so toByteArray still returns the written bytes
      // after the finally block.
      GeneralSEPAWriter.write(GeneralSEPAWriter.Version.V25Iso, payment, baos);
    }catch(IOException e) {
      throw new PaymentException("Failed to write postbar payment information: " + e.getLocalizedMessage(), e);
    }finally {
      try {
        baos.close();
      }catch(IOException e) {
        BLLoggerPlay.getLogger().logError("Failed to close stream!", e);
      }
    }
    return baos.toByteArray();
  }

  @Override
  public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType, Tenant tenant,
      List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException{
    if(paymentType != PaymentType.AUSTRIAN_POSTBAR) {
      throw new PaymentException("Invalid payment type for postbar recipients: " + paymentType.name());
    }
    
    PaymentRecipient paymentRecipient = null;
    // Lookup order is by id within the admissible tenants, then by ultimate recipient name;
    // forceNewRecipient skips both and always builds a new recipient.
    if(!forceNewRecipient) {
      if(recipientId != null) {
        paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
      }
      if(paymentRecipient == null) {
        paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(PaymentType.AUSTRIAN_POSTBAR),
            payment.getUltimateRecipient(), null, null, admissibleTenants);
      }
    }
    // An existing recipient that may not be modified yields null instead of recipient data.
    if(!allowRecipientModification && paymentRecipient != null) {
      return null;
    }
    if(paymentRecipient == null) {
      // Only new recipients get tenant, type and a unique display name; the name is refreshed for
      // existing ones too.
      paymentRecipient = new PaymentRecipient();
      paymentRecipient.setTenant(tenant);
      paymentRecipient.setPaymentType(PaymentType.AUSTRIAN_POSTBAR);
      paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(
          payment.getUltimateRecipient(), paymentType, tenant));
    }
    paymentRecipient.setName(payment.getUltimateRecipient());
    
    PostbarRecipientData postbarRecipient = new PostbarRecipientData();
    try {
      postbarRecipient.setPaymentRecipient(paymentRecipient);
    }catch(IOException e) {
      throw new PaymentException("Failed to load postbar recipient info!", e);
    }
    
    PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
    postbarRecipient.setAddress1(postbarPurpose.getAddress1());
    postbarRecipient.setAddress2(postbarPurpose.getAddress2());
    postbarRecipient.setPlz(postbarPurpose.getPlz());
    // The forward flag is the inverse of the purpose's no-forward flag.
    postbarRecipient.setForward(!postbarPurpose.isNoForward());
    postbarRecipient.setInPerson(postbarPurpose.isInPerson());
    PayOffMode payOffMode = postbarPurpose.getPayOffMode();
    postbarRecipient.setPayOffMode(payOffMode);
    // The SMS number and post PLZ are kept only for the payoff mode that uses them and are cleared
    // to null otherwise.
    if(PayOffMode.PayOffSms.equals(payOffMode)) {
      postbarRecipient.setSmsNumber(postbarPurpose.getSmsNumber());
    }else {
      postbarRecipient.setSmsNumber(null);
    }
    if(PayOffMode.PayOffPostPlz.equals(payOffMode)) {
      postbarRecipient.setPostPlz(postbarPurpose.getPostPLZ());
    }else {
      postbarRecipient.setPostPlz(null);
    }
    postbarRecipient.setPurpose(postbarPurpose.getPurpose());
    // The SEPA end-to-end id serves as the recipient reference.
    postbarRecipient.setReference(payment.getEndToEndId());
    
    return postbarRecipient;
  }

  @Override
  public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
    // The default type is ignored; this handler always reports the Postbar type.
    return PmtType.AUSTRIAN_POSTBAR_PAYMENT;
  }
  
  public String getAddress1() {
    // Parsed on each call, so the result reflects the latest purpose edit.
    PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
    return postbarPurpose.getAddress1();
  }
  
  public String getAddress2() {
    PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
    return postbarPurpose.getAddress2();
  }
  
  public String getPlz() {
    PostbarPurpose postbarPurpose = PostbarPurpose.getPostbarPurpose(payment.getPurpose());
    return postbarPurpose.getPlz();
  }
}

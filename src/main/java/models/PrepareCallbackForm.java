/*
 * Carries the input for preparing a SEPA callback: the payment context, the sent item and signed
 * payment identifiers as plain strings, the chosen reason code, free text, and a BIC per payment
 * or sent item keyed by integer id. getReasonOptionsSeq supplies the choices for the reason field.
 */
package models;

import de.garvovio.banking.sepa.api.SepaApiMessages;
import de.garvovio.format.sepa.SEPACallbackGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

public class PrepareCallbackForm {

  public String paymentContextTypeName;
  public String sentItemIds;
  public String signedPaymentIds;

  public String callbackReason;
  public String furtherInformation;

  /**
   * Both maps start empty rather than null, so lookups before any entry is bound return null
   * instead of failing on the map itself.
   */
  public Map<Integer, String> bicForSignedPayment = new HashMap<Integer, String>();
  public Map<Integer, String> bicForSentItem = new HashMap<Integer, String>();

  public PrepareCallbackForm() {
  }

  /**
   * Returns the five reasons in this fixed order. Each pair holds the CallbackReasonCode constant
   * name, which becomes the submitted callbackReason, and a label localized for the given locale.
   * The list is converted to a Scala Seq, the form template selects expect.
   */
  public static Seq<Tuple2<String, String>> getReasonOptionsSeq(Locale locale) {
    List<Tuple2<String, String>> toReturn = new ArrayList<Tuple2<String, String>>();
    toReturn.add(new Tuple2<String, String>(SEPACallbackGenerator.CallbackReasonCode.CUST.name(), SepaApiMessages.getString(locale, "callback.reason.standard")));
    toReturn.add(new Tuple2<String, String>(SEPACallbackGenerator.CallbackReasonCode.DUPL.name(), SepaApiMessages.getString(locale, "callback.reason.doubleSubmission")));
    toReturn.add(new Tuple2<String, String>(SEPACallbackGenerator.CallbackReasonCode.TECH.name(), SepaApiMessages.getString(locale, "callback.reason.technicalProblem")));
    toReturn.add(new Tuple2<String, String>(SEPACallbackGenerator.CallbackReasonCode.AC03.name(), SepaApiMessages.getString(locale, "callback.reason.invalidCreditorIban")));
    toReturn.add(new Tuple2<String, String>(SEPACallbackGenerator.CallbackReasonCode.AM09.name(), SepaApiMessages.getString(locale, "callback.reason.wrongAmount")));
    return Scala.toSeq(toReturn);
  }
}

/*
 * Holds a log-sending form and turns it into a single plain-text message. categoryOptions supplies
 * the fixed category choices, and buildMessage joins the comment, category, contact fields and
 * user identity into labelled lines.
 */
package models;

import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;

import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Model for the send logs form.
 * 
 *
 */
public final class SendLogsForm {

  public String comment;
  public String callMe;
  public String mailMe;
  
  /**
   * Each pair holds a fixed label first and a message key second, in this fixed order.
   */
  public static Seq<Tuple2<String, String>> categoryOptions(){
    List<Tuple2<String, String>> toReturn = new ArrayList<Tuple2<String, String>>();
    toReturn.add(new Tuple2<String, String>("Zahlung(en) nicht ausführbar", "sendlogs.categories.paymentNotExecutable"));
    toReturn.add(new Tuple2<String, String>("Upload fehlgeschlagen", "sendlogs.categories.uploadFailed"));
    toReturn.add(new Tuple2<String, String>("Zahlung(en) für Unterschrift nicht sichtbar", "sendlogs.categories.paymentNotVisible"));
    toReturn.add(new Tuple2<String, String>("BIC-Code fehlerhaft", "sendlogs.categories.incorrectBIC"));
    toReturn.add(new Tuple2<String, String>("Sonstiges", "sendlogs.categories.miscellaneous"));
    return Scala.toSeq(toReturn);
  }
  public boolean acceptPrivacyPolicy = false;
  public String category;
  
  /**
   * The comment comes first without a label, and each further non-empty part starts with a
   * newline, so an empty comment makes the message begin with a newline. Example: comment "x",
   * category "c" and user "u" with tenants A and B give "x\nCATEGORY: c\nUSERNAME: u\nTENANTS: A,
   * B".
   */
  public String buildMessage(User user) {
    StringBuilder message = new StringBuilder();
    if (comment != null && comment.length() > 0) {
      message.append(comment);
    }
    if (category != null && category.length() > 0) {
      message.append("\nCATEGORY: ").append(category);
    }
    if (callMe != null && callMe.length() > 0) {
      message.append("\nCALL ME: ").append(callMe);
    }
    if (mailMe != null && mailMe.length() > 0) {
      message.append("\nMAIL ME: ").append(mailMe);
    }
    if (user != null) {
      message.append("\nUSERNAME: ").append(user.getName());
      message.append("\nTENANTS: ");
      // The first flag puts ", " between tenant names but not before the first one. A user without
      // tenants ends the message with "TENANTS: ".
      boolean first = true;
      for (Tenant t : user.getTenants()) {
        message.append(first ? "" : ", ");
        message.append(t.getName());
        first = false;
      }
    }
    return message.toString();
  }

}

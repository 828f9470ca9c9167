/*
 * Holds the choices made when deleting a folder: for open payments, payment templates and periodic
 * payments, whether to delete them or keep them, with keeping as the default for each.
 */
package models;

import de.garvovio.banking.api.BankingApiMessages;

import java.util.ArrayList;
import java.util.List;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

public class DeleteFolderForm {
    public static final String KEEP_PAYMENTS = "dontdelete";
    public static final String DELETE_PAYMENTS = "delete";

    public String folderId;
    public String policyForOpenPayments = KEEP_PAYMENTS;
    public String policyForPaymentTemplates = KEEP_PAYMENTS;
    public String policyForPeriodicPayments = KEEP_PAYMENTS;

    /**
    * @param messages Messages used for the option labels
    * @return The list of all selectable options
    */
    public static Seq<Tuple2<String, String>> getPolicyOptions(Messages messages) {
        List<Tuple2<String, String>> comparators = new ArrayList<>();
        // The delete option comes first, labelled with the general API message for the locale of
        // the given messages, then the keep option; each pair is option value followed by label.
        comparators.add(Scala.Tuple(DELETE_PAYMENTS, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.delete")));
        comparators.add(Scala.Tuple(KEEP_PAYMENTS, messages.at("openpayments.folders.delete.keepPayments")));
        return Scala.toSeq(comparators);
    }
}

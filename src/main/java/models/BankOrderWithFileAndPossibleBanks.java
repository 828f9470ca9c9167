package models;

import controllers.util.BankOrder;

import java.util.List;

import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

public class BankOrderWithFileAndPossibleBanks {
    public BankOrder bankOrder;
    /**
     * The string form is kept so that BankSelectionForm can rebuild the order after a round trip.
     */
    public String bankOrderString;
    // the original file name of the bank order
    public String fileName;
    // the bank ids and names of the banks, that could possibly be responsible for sending the bank order file
    public Seq<Tuple2<String, String>> possibleBanks;
    // the selected bank id
    public Integer selectedBankId;

    public BankOrderWithFileAndPossibleBanks(){}

    public BankOrderWithFileAndPossibleBanks(BankOrder bankOrder, String fileName,
            List<Tuple2<String, String>> possibleBanksSeqList) {
        this.bankOrder = bankOrder;
        this.bankOrderString = bankOrder.toString();
        this.fileName = fileName;
        this.possibleBanks = Scala.toSeq(possibleBanksSeqList);

        // The first possible bank is preselected. Its id string must parse as an integer. A null
        // or empty list leaves nothing selected.
        if (possibleBanksSeqList != null && !possibleBanksSeqList.isEmpty())
            this.selectedBankId = Integer.valueOf(possibleBanksSeqList.get(0)._1);
    }
}

/*
 * Immutable base for a download notice bound to a bank, a transfer type and a timestamp; the
 * handler uses bank and transfer type to drop duplicates, and each subclass decides how it is
 * shown.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.ebics.schema.types.TimeStamp;

public abstract class DownloadableNotification {

    private final BankSettings bank;
    private final String transferType;
    private final TimeStamp timeStamp;

    public DownloadableNotification(BankSettings bank, String transferType, TimeStamp timeStamp) {
        this.bank = bank;
        this.transferType = transferType;
        this.timeStamp = timeStamp;
    }

    public BankSettings getBank() {
        return bank;
    }

    public String getTransferType() {
        return transferType;
    }

    public TimeStamp getTimeStamp() {
        return timeStamp;
    }

    /**
     * Called once for each queued notice by the handler's draining loop, after the notice has left
     * the queue.
     */
    public abstract void display();
}

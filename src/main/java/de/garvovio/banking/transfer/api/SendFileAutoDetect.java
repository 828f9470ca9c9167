/*
 * Contract for detecting, from a file and a user, which banks and which handler key a send file
 * belongs to; Result carries both values together.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.User;

import java.io.File;
import java.util.List;

@Deprecated
public interface SendFileAutoDetect {

    public Result detect(File file, User user) throws SendFileAutoDetectException;

    /**
     * Both fields are final and set only by the constructor; the bank list is stored as passed.
     */
    public static class Result {

        private final List<BankSettings> banks;

        private final String handlerKey;

        public Result(List<BankSettings> banks, String handlerKey) {
            this.banks = banks;
            this.handlerKey = handlerKey;
        }

        public List<BankSettings> getBanks() {
            return this.banks;
        }

        public String getHandlerKey() {
            return this.handlerKey;
        }
    }
}

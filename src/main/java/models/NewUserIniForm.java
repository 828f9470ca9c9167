/*
 * Holds what a user enters to initialize a bank user: signature version, key lengths of 2048 to
 * 4096 bits, and one ID per bank user. Turns these into a new BankUser in CREATED state that
 * copies the existing record's identity and counters.
 */
package models;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.ebics.schema.types.SignatureVersion;

import java.util.HashMap;
import java.util.Map;

import play.data.validation.Constraints;

public class NewUserIniForm extends PasswordForm {
	public Map<Integer, String> userId = new HashMap<Integer, String>();
	@Constraints.Required
	public SignatureVersion signatureVersion = SignatureVersion.A006;
	@Constraints.Min(2048L) @Constraints.Max(4096L)
	@Constraints.Required
	public int sigKeyLength = 2048;
	@Constraints.Min(2048L) @Constraints.Max(4096L)
	@Constraints.Required
	public int authKeyLength = 2048;
	@Constraints.Min(2048L) @Constraints.Max(4096L)
	@Constraints.Required
	public int encKeyLength = 2048;
	
	public BankUser createTemporaryBankUser(BankUser bankUser) {
		BankUser b = new BankUser();
		b.setId(bankUser.getId());
		b.setUser(bankUser.getUser());
		b.setBank(bankUser.getBank());
		// userId is keyed by the bank user's ID and must hold a non-null entry for it; surrounding
		// spaces are removed.
		b.setDefaultUser(userId.get(bankUser.getId()).trim());
		b.setSignatureVersion(signatureVersion.getValue());
		b.setAuthKeyLength(authKeyLength);
		b.setEncrKeyLength(encKeyLength);
		b.setSigKeyLength(sigKeyLength);
		b.setState(BankUser.UserState.CREATED);
		b.setOrderNumber(bankUser.getOrderNumber());
		b.setSepaMessageId(bankUser.getSepaMessageId());
		b.setDtausReferenceNumber(bankUser.getDtausReferenceNumber());
		b.setBundesbankFileNumber(bankUser.getBundesbankFileNumber());
		
		if (bankUser.getBank() != null) {
            // Certificates are used for French banks or protocol H005 and newer. With no bank,
            // withCerts keeps the new object's default.
            b.setWithCerts(bankUser.getBank().isFrenchBank() || BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion()));
        }
		
		return b;
	}
	
}

/*
 * Finds recipients whose stored VoP result is RVMC and whose VoP name is non-empty and differs
 * from their current name. It returns each one with both names and marks it as selected in
 * selectedRecipients.
 */
package models.payments;

import de.garvovio.banking.database.vo.PaymentRecipient;
import de.garvovio.banking.database.vo.User;
import de.garvovio.format.sepa.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadVopRecipientNamesForm {
	public Map<Integer, Boolean> selectedRecipients = new HashMap<Integer, Boolean>();
	/**
	 * The selection map is replaced on each call, so marks from an earlier call are lost. Given
	 * ids restrict the search to those recipients, while null or an empty list searches all of the
	 * user's recipients.
	 */
	public List<RecipientVopResult> loadRecipientsMap(User user, List<Integer> recipientIds) {
		selectedRecipients = new HashMap<Integer, Boolean>();
		List<RecipientVopResult> result = new ArrayList<RecipientVopResult>();
		List<PaymentRecipient> recipients;
		if ((recipientIds != null) && !recipientIds.isEmpty()) {
			recipients = PaymentRecipient.findByIds(recipientIds, user);
		} else {
			recipients = PaymentRecipient.findRecipients(user).findList();
		}
		for (PaymentRecipient recipient : recipients) {
			String vopName = recipient.getVopName();
			// Calling equals on the constant's name also handles a null VoP result, and recipients
			// whose VoP name already matches are skipped.
			if ( StatusCode.VopResultCodes.RVMC.name().equals(recipient.getVopResult()) && (vopName != null) && !vopName.isEmpty() && !vopName.equals(recipient.getName())) {
				result.add(new RecipientVopResult(recipient.getId(), recipient.getName(), vopName));
				selectedRecipients.put(recipient.getId(), true);
			}
		}
		return result;
	}
	
	public static final class RecipientVopResult {
		public final Integer recipientId;
		public final String currentName;
		public final String vopName;
		public RecipientVopResult(Integer recipientId, String currentName, String vopName) {
			this.recipientId = recipientId;
			this.currentName = currentName;
			this.vopName = vopName;
		}
	}
}

/*
 * Models the return code with which the bank refused a request. create maps a code string to the
 * matching subclass, and each subclass rebuilds its ReturnCode through code from its own fixed
 * string. getMessage puts the name and code of the return code before the bank's report text.
 */
package de.garvovio.ebics.schema.response;

import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.ReturnCode;

/**
 * An EBICS error: the bank answered a request with a return code that is not OK. The subclasses
 * stand for the return codes that callers tell apart; {@link #create(ReturnCode, String)} picks
 * the class of a return code.
 */
public class EbicsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ReturnCode returnCode;

	public EbicsException(ReturnCode returnCode, String message) {
		super(message);
		this.returnCode = returnCode;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}

	@Override
	public String getMessage() {
		// For example, a return code named N with code 091005 and text "bad" gives "N (091005):
		// bad", and null or empty text gives "N (091005)". Without a return code, only the text is
		// returned.
		String text = super.getMessage();
		if (returnCode == null) {
			return text;
		}
		return returnCode.getName() + " (" + returnCode.getCode() + ")" + (text == null || text.isEmpty() ? "" : ": " + text);
	}

	@Override
	public String toString() {
		// Gives, for example, "DuplicateSignatureException: " followed by the message built above.
		return getClass().getSimpleName() + ": " + getMessage();
	}

	/**
	 * The exception for a return code and the report text of the bank.
	 */
	public static EbicsException create(ReturnCode code, String reportText) {
		// Switches on the code string, so a null code throws NullPointerException. For the listed
		// codes, the subclass makes its own ReturnCode from its fixed string instead of keeping
		// the given object. Any code without a case yields a plain EbicsException that holds the
		// given ReturnCode.
		switch (code.getCode()) {
		case "061001": return new AuthenticationFailedException(reportText);
		case "061002": return new InvalidRequestException(reportText);
		case "061099": return new InternalErrorException(reportText);
		case "091002": return new InvalidUserOrStateException(reportText);
		case "091003": return new EbicsUnknownUserException(reportText);
		case "091004": return new InvalidUserStateException(reportText);
		case "091005": return new InvalidOrderTypeException(reportText);
		case "091006": return new UnsupportedOrderTypeException(reportText);
		case "091008": return new BankPubKeyUpdateRequiredException(reportText);
		case "091011": return new UnknownHostIdException(reportText);
		case "091113": return new InvalidRequestContentException(reportText);
		case "090003": return new AuthorisationFailedException(reportText);
		case "090004": return new InvalidOrderDataFormatException(reportText);
		case "090005": return new NoDownloadDataAvailableException(reportText);
		case "091114": return new OrderIdUnknownException(reportText);
		case "091116": return new EbicsProcessingException(reportText);
		case "091202": return new KeymgmtUnsupportedVersionAuthenticationException(reportText);
		case "091203": return new KeymgmtUnsupportedVersionEncryptionException(reportText);
		case "091204": return new KeymgmtKeylengthErrorSignatureException(reportText);
		case "091205": return new KeymgmtKeylengthErrorAuthenticationException(reportText);
		case "091206": return new KeymgmtKeylengthErrorEncryptionException(reportText);
		case "091301": return new SignatureVerificationFailedException(reportText);
		case "091302": return new AccountAuthorizationFailedException(reportText);
		case "091303": return new AmountCheckFailedException(reportText);
		case "091306": return new DuplicateSignatureException(reportText);
		default: return new EbicsException(code, reportText);
		}
	}

	static ReturnCode code(String code) {
		// Reading the static field makes the JVM initialise AuthenticatedReturnCode before
		// ReturnCode.getInstance runs. The code it returns is discarded.
		AuthenticatedReturnCode.EBICS_OK_AUTHENTICATED.getCode();
		return ReturnCode.getInstance(code);
	}
}

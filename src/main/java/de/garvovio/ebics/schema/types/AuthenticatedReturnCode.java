/*
 * Holds the return codes reported for an order's processing as constants of a ReturnCode subclass.
 * Each constant goes through ReturnCode's constructor, which registers it in the shared code table
 * with putIfAbsent, so the first instance created for a code is the one ReturnCode.getInstance
 * later returns. ReturnCode.getInstance touches EBICS_OK_AUTHENTICATED so that these constants
 * exist before it looks a code up.
 */
package de.garvovio.ebics.schema.types;

/**
 * The EBICS return codes of the processing of an order (the return codes of the authenticated
 * part of a response).
 */
public class AuthenticatedReturnCode extends ReturnCode {

	private static final long serialVersionUID = 1L;

	/**
	 * Never the registered instance for 000000: ReturnCode is initialised before this subclass, so
	 * ReturnCode.EBICS_OK takes the code first and getInstance("000000") returns that one; the two
	 * still compare equal because equals looks only at the code.
	 */
	public static final AuthenticatedReturnCode EBICS_OK_AUTHENTICATED = new AuthenticatedReturnCode("000000", "EBICS_OK");
	/**
	 * Shares 090003 with the H005 name below; putIfAbsent keeps this earlier one, so
	 * getInstance("090003") yields EBICS_AUTHORISATION_ORDER_TYPE_FAILED, while equals treats both
	 * as the same code.
	 */
	public static final AuthenticatedReturnCode EBICS_AUTHORISATION_ORDER_TYPE_FAILED = new AuthenticatedReturnCode("090003", "EBICS_AUTHORISATION_ORDER_TYPE_FAILED");
	/** The name H005 gives to {@link #EBICS_AUTHORISATION_ORDER_TYPE_FAILED}. */
	public static final AuthenticatedReturnCode EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED = new AuthenticatedReturnCode("090003", "EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED");
	public static final AuthenticatedReturnCode EBICS_INVALID_ORDER_DATA_FORMAT = new AuthenticatedReturnCode("090004", "EBICS_INVALID_ORDER_DATA_FORMAT");
	public static final AuthenticatedReturnCode EBICS_NO_DOWNLOAD_DATA_AVAILABLE = new AuthenticatedReturnCode("090005", "EBICS_NO_DOWNLOAD_DATA_AVAILABLE");
	public static final AuthenticatedReturnCode EBICS_USER_UNKNOWN = new AuthenticatedReturnCode("091003", "EBICS_USER_UNKNOWN");
	public static final AuthenticatedReturnCode EBICS_INVALID_USER_STATE = new AuthenticatedReturnCode("091004", "EBICS_INVALID_USER_STATE");
	public static final AuthenticatedReturnCode EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED = new AuthenticatedReturnCode("091007", "EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED");
	public static final AuthenticatedReturnCode EBICS_ORDERID_UNKNOWN = new AuthenticatedReturnCode("091114", "EBICS_ORDERID_UNKNOWN");
	public static final AuthenticatedReturnCode EBICS_ORDERID_ALREADY_EXISTS = new AuthenticatedReturnCode("091115", "EBICS_ORDERID_ALREADY_EXISTS");
	public static final AuthenticatedReturnCode EBICS_PROCESSING_ERROR = new AuthenticatedReturnCode("091116", "EBICS_PROCESSING_ERROR");
	public static final AuthenticatedReturnCode EBICS_ORDERID_ALREADY_FINAL = new AuthenticatedReturnCode("091122", "EBICS_ORDERID_ALREADY_FINAL");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE = new AuthenticatedReturnCode("091201", "EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION = new AuthenticatedReturnCode("091202", "EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION = new AuthenticatedReturnCode("091203", "EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE = new AuthenticatedReturnCode("091204", "EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION = new AuthenticatedReturnCode("091205", "EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION");
	public static final AuthenticatedReturnCode EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION = new AuthenticatedReturnCode("091206", "EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION");
	public static final AuthenticatedReturnCode EBICS_SIGNATURE_VERIFICATION_FAILED = new AuthenticatedReturnCode("091301", "EBICS_SIGNATURE_VERIFICATION_FAILED");
	public static final AuthenticatedReturnCode EBICS_ACCOUNT_AUTHORISATION_FAILED = new AuthenticatedReturnCode("091302", "EBICS_ACCOUNT_AUTHORISATION_FAILED");
	public static final AuthenticatedReturnCode EBICS_AMOUNT_CHECK_FAILED = new AuthenticatedReturnCode("091303", "EBICS_AMOUNT_CHECK_FAILED");
	public static final AuthenticatedReturnCode EBICS_SIGNER_UNKNOWN = new AuthenticatedReturnCode("091304", "EBICS_SIGNER_UNKNOWN");
	public static final AuthenticatedReturnCode EBICS_DUPLICATE_SIGNATURE = new AuthenticatedReturnCode("091306", "EBICS_DUPLICATE_SIGNATURE");

	/**
	 * Every instance, including those of further subclasses, registers itself as a side effect of
	 * construction; a code that is already registered keeps its first instance.
	 */
	protected AuthenticatedReturnCode(String code, String name) {
		super(code, name);
	}
}

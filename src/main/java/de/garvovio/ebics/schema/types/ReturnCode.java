package de.garvovio.ebics.schema.types;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An EBICS return code: a six digit code and its symbolic name. The technical codes are the
 * constants here; the codes of the processing of an order are in {@link AuthenticatedReturnCode}.
 * Two return codes are equal if their codes are. Codes of the form x1xxxx are warnings, x6xxxx
 * and x9xxxx errors.
 */
public class ReturnCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Map<String, ReturnCode> KNOWN = new LinkedHashMap<>();

	public static final ReturnCode EBICS_OK = new ReturnCode("000000", "EBICS_OK");
	public static final ReturnCode EBICS_DOWNLOAD_POSTPROCESS_DONE = new ReturnCode("011000", "EBICS_DOWNLOAD_POSTPROCESS_DONE");
	public static final ReturnCode EBICS_DOWNLOAD_POSTPROCESS_SKIPPED = new ReturnCode("011001", "EBICS_DOWNLOAD_POSTPROCESS_SKIPPED");
	public static final ReturnCode EBICS_TX_SEGMENT_NUMBER_UNDERRUN = new ReturnCode("011101", "EBICS_TX_SEGMENT_NUMBER_UNDERRUN");
	public static final ReturnCode EBICS_AUTHENTICATION_FAILED = new ReturnCode("061001", "EBICS_AUTHENTICATION_FAILED");
	public static final ReturnCode EBICS_INVALID_REQUEST = new ReturnCode("061002", "EBICS_INVALID_REQUEST");
	public static final ReturnCode EBICS_INTERNAL_ERROR = new ReturnCode("061099", "EBICS_INTERNAL_ERROR");
	public static final ReturnCode EBICS_TX_RECOVERY_SYNC = new ReturnCode("061101", "EBICS_TX_RECOVERY_SYNC");
	public static final ReturnCode EBICS_INVALID_USER_OR_USER_STATE = new ReturnCode("091002", "EBICS_INVALID_USER_OR_USER_STATE");
	public static final ReturnCode EBICS_INVALID_ORDER_TYPE = new ReturnCode("091005", "EBICS_INVALID_ORDER_TYPE");
	/** The name H005 gives to {@link #EBICS_INVALID_ORDER_TYPE}. */
	public static final ReturnCode EBICS_INVALID_ORDER_IDENTIFIER = new ReturnCode("091005", "EBICS_INVALID_ORDER_IDENTIFIER");
	public static final ReturnCode EBICS_UNSUPPORTED_ORDER_TYPE = new ReturnCode("091006", "EBICS_UNSUPPORTED_ORDER_TYPE");
	/** The name H005 gives to {@link #EBICS_UNSUPPORTED_ORDER_TYPE}. */
	public static final ReturnCode EBICS_UNSUPPORTED_ORDER_IDENTIFIER = new ReturnCode("091006", "EBICS_UNSUPPORTED_ORDER_IDENTIFIER");
	public static final ReturnCode EBICS_BANK_PUBKEY_UPDATE_REQUIRED = new ReturnCode("091008", "EBICS_BANK_PUBKEY_UPDATE_REQUIRED");
	public static final ReturnCode EBICS_SEGMENT_SIZE_EXCEEDED = new ReturnCode("091009", "EBICS_SEGMENT_SIZE_EXCEEDED");
	public static final ReturnCode EBICS_INVALID_XML = new ReturnCode("091010", "EBICS_INVALID_XML");
	public static final ReturnCode EBICS_INVALID_HOSTID = new ReturnCode("091011", "EBICS_INVALID_HOST_ID");
	public static final ReturnCode EBICS_TX_UNKNOWN_TXID = new ReturnCode("091101", "EBICS_TX_UNKNOWN_TXID");
	public static final ReturnCode EBICS_TX_ABORT = new ReturnCode("091102", "EBICS_TX_ABORT");
	public static final ReturnCode EBICS_TX_MESSAGE_REPLAY = new ReturnCode("091103", "EBICS_TX_MESSAGE_REPLAY");
	public static final ReturnCode EBICS_TX_SEGMENT_NUMBER_EXCEEDED = new ReturnCode("091104", "EBICS_TX_SEGMENT_NUMBER_EXCEEDED");
	public static final ReturnCode EBICS_INVALID_REQUEST_CONTENT = new ReturnCode("091113", "EBICS_INVALID_REQUEST_CONTENT");

	private final String code;
	private final String name;

	protected ReturnCode(String code, String name) {
		this.code = code;
		this.name = name;
		KNOWN.putIfAbsent(code, this);
	}

	/**
	 * Returns the known return code of the given code; an unknown code gets a new instance.
	 */
	public static ReturnCode getInstance(String code) {
		// the business codes register themselves when their class is loaded
		AuthenticatedReturnCode.EBICS_OK_AUTHENTICATED.getCode();
		ReturnCode known = KNOWN.get(code);
		return known != null ? known : new ReturnCode(code, "EBICS_RETURN_CODE_" + code);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * True for EBICS_OK and the warnings (second digit 1 or 3).
	 */
	public boolean isOk() {
		return code.charAt(1) == '0' || code.charAt(1) == '1' || code.charAt(1) == '3';
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ReturnCode r && r.code.equals(code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code + " " + name;
	}
}

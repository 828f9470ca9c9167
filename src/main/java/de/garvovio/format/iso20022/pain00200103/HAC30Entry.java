package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.BTF;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.util.LocalizableString;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An entry of the customer protocol (HAC) as stored for an order: the action the bank took, its
 * reason code and the order it belongs to, named by an order type (EBICS 2) or a business
 * transaction format (EBICS 3).
 */
public class HAC30Entry implements LocalizableString, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The actions of a protocol entry. The stored action of an entry is the ordinal, the same as
	 * that of {@link HACEntry.Action} for the actions both know; new actions go at the end.
	 */
	public static enum Action {
		FILE_UPLOAD,
		FILE_DOWNLOAD,
		ES_UPLOAD,
		ES_DOWNLOAD,
		ES_VERIFICATION,
		VEU_FORWARDING,
		VEU_VERIFICATION,
		VEU_VERIFICATION_END,
		VEU_CANCEL_ORDER,
		ADDITIONAL,
		ORDER_HAC_FINAL_POS,
		ORDER_HAC_FINAL_NEG,
		ORDER_HAC_FINAL,
	}

	/**
	 * The reason codes (ISO 20022 external status reason codes) a bank gives in the protocol.
	 */
	public static enum ReasonCode {
		TRANSMISSION_SUCCESSFUL("TS01"),
		TRANSFER_TO_SIGN_BY_HAND("TS04"),
		TRANSMISSION_ABORTED("TA01"),
		NO_DATA_AVAILABLE("TD01"),
		FILE_NON_READABLE("TD02"),
		INCORRECT_FILE_STRUCTURE("TD03"),
		ELECTRONIC_SIGNATURES_CORRECT("DS01"),
		ORDER_CANCELLED("DS02"),
		ORDER_NOT_CANCELLED("DS03"),
		ORDER_REJECTED("DS04"),
		ORDER_FORWARDED_FOR_POSTPROCESSING("DS05"),
		TRANSFER_ORDER("DS06"),
		PROCESSING_OK("DS07"),
		DECOMPRESSION_ERROR("DS08"),
		DECRYPTION_ERROR("DS09"),
		DATA_SIGN_REQUESTED("DS0A"),
		UNKNOWN_DATA_SIGN_FORMAT("DS0B"),
		SIGNER_CERTIFICATE_REVOKED("DS0C"),
		SIGNER_CERTIFICATE_NOT_VALID("DS0D"),
		INCORRECT_SIGNER_CERTIFICATE("DS0E"),
		SIGNER_CERTIFICATION_AUTHORITY("DS0F"),
		NOT_ALLOWED_PAYMENT("DS0G"),
		NOT_ALLOWED_ACCOUNT("DS0H"),
		SIGNER_1_CERTIFICATE_REVOKED("DS10"),
		SIGNER_1_CERTIFICATE_NOT_VALID("DS11"),
		INCORRECT_SIGNER_1_CERTIFICATE("DS12"),
		SIGNER_CERTIFICATION_AUTHORITY_SIGNER_1_NOT_VALID("DS13"),
		USER_DOES_NOT_EXIST("DS14"),
		IDENTICAL_SIGNATURE_FOUND("DS15"),
		PUBLIC_KEY_VERSION_INCORRECT("DS16"),
		DIFFERENT_ORDER_DATA_IN_SIGNATURES("DS17"),
		REPEAT_ORDER("DS18"),
		ELECTRONIC_SIGNATURE_RIGHTS_INSUFFICIENT("DS19"),
		SIGNER_2_CERTIFICATE_REVOKED("DS20"),
		SIGNER_2_CERTIFICATE_NOT_VALID("DS21"),
		INCORRECT_SIGNER_2_CERTIFICATE("DS22"),
		SIGNER_CERTIFICATION_AUTHORITY_SIGNER_2_NOT_VALID("DS23"),
		WAITING_TIME_EXPIRED("DS24"),
		ORDER_FILE_DELETED("DS25"),
		USER_SIGNED_MULTIPLE_TIMES("DS26"),
		USER_NOT_YET_ACTIVATED("DS27"),
		CORRESPONDING_ORIGINAL_FILE_STILL_NOT_SENT("ID01"),
		LIMIT_EXCEEDED("AM21");

		private final String isoCode;

		ReasonCode(String isoCode) {
			this.isoCode = isoCode;
		}

		public String getIsoCode() {
			return isoCode;
		}

		/**
		 * @return the reason of the ISO code, or null for an unknown code
		 */
		public static ReasonCode getByIsoCode(String isoCode) {
			for (ReasonCode code : values()) {
				if (code.isoCode.equals(isoCode)) {
					return code;
				}
			}
			return null;
		}
	}

	final String hostId;
	private final Action action;
	final String partnerId;
	final String userId;
	private final String orderType;
	final String orderId;
	private final String rsn;
	final String fileFormat;
	final BTF btf;
	final String timeStamp;
	final String addtlInfs;

	/**
	 * @param fileFormat the file format of an EBICS 2 order, or null
	 * @param btf the business transaction format of an EBICS 3 order, or null
	 * @param timeStamp the time of the entry as {@link TimeStamp} text
	 */
	public HAC30Entry(String hostId, Action action, String partnerId, String userId, String orderType, String orderId, String rsn,
			String fileFormat, BTF btf, String timeStamp, String addtlInfs) {
		this.hostId = hostId;
		this.action = action;
		this.partnerId = partnerId;
		this.userId = userId;
		this.orderType = orderType;
		this.orderId = orderId;
		this.rsn = rsn;
		this.fileFormat = fileFormat;
		this.btf = btf;
		this.timeStamp = timeStamp;
		this.addtlInfs = addtlInfs;
	}

	public Action getAction() {
		return action;
	}

	public String getOrderType() {
		return orderType;
	}

	public String getRsn() {
		return rsn;
	}

	public static String getActionRepresentation(Locale locale, Action action) {
		return HACEntry.getActionRepresentation(locale, action.name());
	}

	/**
	 * The text of a reason code for an action; null for a null or unknown code.
	 */
	public static String getReasonMessage(Locale locale, String rsn, Action action) {
		ReasonCode reasonCode = rsn != null ? ReasonCode.getByIsoCode(rsn) : null;
		if (reasonCode == null) {
			return null;
		}
		HACEntry.Action oldAction;
		try {
			oldAction = HACEntry.Action.valueOf(action.name());
		} catch (IllegalArgumentException e) {
			// the actions only EBICS 3 knows take the texts of an upload
			oldAction = HACEntry.Action.FILE_UPLOAD;
		}
		return HACEntry.getReasonMessage(reasonCode, locale, oldAction);
	}

	/**
	 * The name of the action with the stored ordinal, or the number itself if there is none.
	 */
	public static String getSymbolicActionName(int action) {
		if (action >= 0 && action < Action.values().length) {
			return Action.values()[action].name();
		}
		return String.valueOf(action);
	}

	/**
	 * Whether an entry with the stored action ordinal and reason is the success its action
	 * expects: TS01 for transmissions, DS01 for verifications, DS06 for the forwarding to the
	 * distributed signature, DS05 for its end, DS02 for a cancellation, DS07 for the final entry.
	 * ADDITIONAL and ORDER_HAC_FINAL_POS always succeed; an unknown action never does.
	 */
	public static boolean isSuccess(int action, String rsn) {
		if (action < 0 || action >= Action.values().length) {
			return false;
		}
		switch (Action.values()[action]) {
		case FILE_UPLOAD:
		case FILE_DOWNLOAD:
		case ES_UPLOAD:
		case ES_DOWNLOAD:
			return "TS01".equals(rsn);
		case ES_VERIFICATION:
		case VEU_VERIFICATION:
			return "DS01".equals(rsn);
		case VEU_FORWARDING:
			return "DS06".equals(rsn);
		case VEU_VERIFICATION_END:
			return "DS05".equals(rsn);
		case VEU_CANCEL_ORDER:
			return "DS02".equals(rsn);
		case ORDER_HAC_FINAL:
			return "DS07".equals(rsn);
		case ADDITIONAL:
		case ORDER_HAC_FINAL_POS:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle("de.garvovio.format.ptk2.Protocol", locale);
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(new SimpleDateFormat(bundle.getString("PTK_ENTRY_DATE")).format(TimeStamp.fromString(timeStamp)));
			sb.append("HAC ");
		} catch (ParseException | NullPointerException e) {
			sb.append("DATE INVALID          HAC ");
		}
		sb.append(getActionRepresentation(locale, action)).append("\r\n");
		line(sb, bundle.getString("HOSTNAME"), hostId, null);
		line(sb, bundle.getString("ORDER"), orderType, orderId);
		line(sb, bundle.getString("CUSTOMER"), partnerId, userId);
		line(sb, bundle.getString("ORDER"), fileFormat != null ? fileFormat : btf != null ? btf.toString() : null, orderId);
		if (rsn != null) {
			String message = getReasonMessage(locale, rsn, action);
			line(sb, bundle.getString("RESULT"), message != null ? message : rsn, null);
		}
		if (addtlInfs != null) {
			sb.append("\r\n").append(addtlInfs);
		}
		return sb.toString();
	}

	private static void line(StringBuilder sb, String label, String value, String more) {
		if (value != null) {
			sb.append(label).append(value);
			if (more != null) {
				sb.append(' ').append(more);
			}
			sb.append("\r\n");
		}
	}
}

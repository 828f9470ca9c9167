/*
 * Holds the eight parts of a BTF string and converts between three forms: the string (fromString
 * and toString), the schema service type (fromService and getService) and loose parts (of). The
 * three factories pass each part through emptyToNull, so a part is either a trimmed non-empty
 * string or null. toString writes a separator only where a later part needs it, so a string read
 * with fromString prints back in the same shape.
 */
package de.garvovio.ebics.schema;

import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.h005.ContainerFlagType;
import de.garvovio.ebics.schema.h005.MessageType;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.h005.ServiceOptionStringType;

/**
 * The parts of a BTF string (see {@link BTFTranslator}), each of which may be changed.
 */
public class BTF {

	/**
	 * Null marks an absent part throughout; getService and toString skip or blank such parts.
	 */
	private String serviceName;
	private String scope;
	private String serviceOption;
	private String container;
	private String msgName;
	private String msgVariant;
	private String msgVersion;
	private String msgFormat;

	/**
	 * Splits a BTF string; null if it is none.
	 */
	public static BTF fromString(String btfString) {
		if (!BTFTranslator.isBTFString(btfString)) {
			return null;
		}
		BTF btf = new BTF();
		// The first underscore splits service from message, so "SDD:CH:XB2B_pain.008" gives the
		// service part "SDD:CH:XB2B" and the message "pain.008".
		int underscore = btfString.indexOf('_');
		// The limit -1 keeps empty fields, so "SDD::XB2B" yields a null scope and the option
		// "XB2B" instead of shifting positions.
		String[] service = btfString.substring(0, underscore).split(":", -1);
		btf.serviceName = service[0];
		btf.scope = service.length > 1 ? emptyToNull(service[1]) : null;
		btf.serviceOption = service.length > 2 ? emptyToNull(service[2]) : null;
		String message = btfString.substring(underscore + 1);
		// The container follows the first slash of the message part: "pain.001/ZIP" gives
		// container "ZIP" and message "pain.001".
		int slash = message.indexOf('/');
		if (slash >= 0) {
			btf.container = emptyToNull(message.substring(slash + 1));
			message = message.substring(0, slash);
		}
		String[] msg = message.split(":", -1);
		btf.msgName = msg[0];
		btf.msgVariant = msg.length > 1 ? emptyToNull(msg[1]) : null;
		btf.msgVersion = msg.length > 2 ? emptyToNull(msg[2]) : null;
		btf.msgFormat = msg.length > 3 ? emptyToNull(msg[3]) : null;
		return btf;
	}

	/**
	 * The BTF of a service.
	 */
	public static BTF fromService(RestrictedServiceType service) {
		BTF btf = new BTF();
		btf.serviceName = value(service.getServiceName());
		btf.scope = value(service.getScope());
		btf.serviceOption = value(service.getServiceOption());
		btf.container = service.getContainer() == null ? null : value(service.getContainer().getContainerType());
		MessageType m = service.getMsgName();
		// Without a message element all four message parts stay null.
		if (m != null) {
			btf.msgName = m.getValue();
			btf.msgVariant = value(m.getVariant());
			btf.msgVersion = value(m.getVersion());
			btf.msgFormat = value(m.getFormat());
		}
		return btf;
	}

	/**
	 * A BTF from its parts; empty parts are left out.
	 */
	public static BTF of(String serviceName, String scope, String serviceOption, String msgName, String variant,
			String version, String format, String container) {
		BTF btf = new BTF();
		btf.serviceName = emptyToNull(serviceName);
		btf.scope = emptyToNull(scope);
		btf.serviceOption = emptyToNull(serviceOption);
		btf.msgName = emptyToNull(msgName);
		btf.msgVariant = emptyToNull(variant);
		btf.msgVersion = emptyToNull(version);
		btf.msgFormat = emptyToNull(format);
		btf.container = emptyToNull(container);
		return btf;
	}

	private static String value(SimpleStringElement e) {
		return e == null ? null : emptyToNull(e.getValue());
	}

	/**
	 * Trims as well, so " CH " is stored as "CH" and "  " as null.
	 */
	private static String emptyToNull(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim();
	}

	public RestrictedServiceType getService() {
		// Absent name or message are passed as null; the optional parts are set only when present.
		RestrictedServiceType service = new RestrictedServiceType(serviceName == null ? null : new SimpleStringElement(serviceName),
				msgName == null ? null : new MessageType(msgName, msgVariant, msgVersion, msgFormat));
		if (scope != null) {
			service.setScope(new SimpleStringElement(scope));
		}
		if (serviceOption != null) {
			service.setServiceOption(new ServiceOptionStringType(serviceOption));
		}
		if (container != null) {
			service.setContainer(new ContainerFlagType(container));
		}
		return service;
	}

	public String getMsgName() {
		return msgName;
	}

	public void setMsgName(String msgName) {
		this.msgName = msgName;
	}

	public void setMsgVariant(String msgVariant) {
		this.msgVariant = msgVariant;
	}

	public void setMsgVersion(String msgVersion) {
		this.msgVersion = msgVersion;
	}

	public void setMsgFormat(String msgFormat) {
		this.msgFormat = msgFormat;
	}

	/**
	 * The BTF string: SERVICE[:SCOPE[:OPTION]]_message[:variant[:version[:format]]][/CONTAINER].
	 */
	@Override
	public String toString() {
		// Example: name "SDD", scope null, option "XB2B", message "pain.008" prints
		// "SDD::XB2B_pain.008", the empty scope keeping the option in third place.
		StringBuilder sb = new StringBuilder(serviceName == null ? "" : serviceName);
		if (scope != null || serviceOption != null) {
			sb.append(':').append(scope == null ? "" : scope);
		}
		if (serviceOption != null) {
			sb.append(':').append(serviceOption);
		}
		sb.append('_').append(msgName == null ? "" : msgName);
		// The nesting keeps positions: a format with no variant or version prints
		// "pain.001:::XML".
		if (msgVariant != null || msgVersion != null || msgFormat != null) {
			sb.append(':').append(msgVariant == null ? "" : msgVariant);
			if (msgVersion != null || msgFormat != null) {
				sb.append(':').append(msgVersion == null ? "" : msgVersion);
				if (msgFormat != null) {
					sb.append(':').append(msgFormat);
				}
			}
		}
		if (container != null) {
			sb.append('/').append(container);
		}
		return sb.toString();
	}
}

/*
 * Models the HEV answer, read and written through the EbicsElement bindings: a return code child
 * and repeated VersionNumber children whose text is the specification version and whose
 * ProtocolVersion attribute names the protocol. The overridden root name and namespace make the
 * document's root ebicsHEVResponse in the H000 namespace. can tells whether a given protocol
 * version appears among those listed.
 */
package de.garvovio.ebics.schema.h000;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to HEV: the EBICS versions a bank supports.
 */
public class EbicsHEVResponse extends EbicsElement {

	private static final long serialVersionUID = 1L;

	public static final String NAMESPACE = "http://www.ebics.org/H000";

	/**
	 * A supported version: the protocol version (attribute) and the version of the specification.
	 */
	public static class VersionNumber extends SimpleStringElement {

		private static final long serialVersionUID = 1L;

		/**
		 * Bound as the attribute ProtocolVersion; the inherited content field holds the element
		 * text.
		 */
		@Xml(value = "ProtocolVersion", attribute = true)
		private String protocolVersion;

		protected VersionNumber() {
		}

		public VersionNumber(ProtocolVersion version) {
			super(version.getSpecVersion());
			this.protocolVersion = version.getValue();
		}

		public String getProtocolVersion() {
			return protocolVersion;
		}
	}

	/**
	 * The return code of the HEV request.
	 */
	public static class SystemReturnCode extends EbicsElement {

		private static final long serialVersionUID = 1L;

		/**
		 * Bound as text children named ReturnCode and ReportText, derived from the field names.
		 */
		private String returnCode;
		private String reportText;

		protected SystemReturnCode() {
		}

		public SystemReturnCode(String returnCode, String reportText) {
			this.returnCode = returnCode;
			this.reportText = reportText;
		}

		public String getReturnCode() {
			return returnCode;
		}

		public String getReportText() {
			return reportText;
		}
	}

	private SystemReturnCode systemReturnCode;
	/**
	 * The trailing "s" makes the binding name VersionNumber; the reader appends to this list,
	 * which is why it is created here.
	 */
	private final List<VersionNumber> versionNumbers = new ArrayList<>();

	protected EbicsHEVResponse() {
	}

	public EbicsHEVResponse(SystemReturnCode systemReturnCode, List<VersionNumber> versionNumbers) {
		this.systemReturnCode = systemReturnCode;
		// The given items are copied into this object's own list, so later changes to the caller's
		// list do not show here.
		this.versionNumbers.addAll(versionNumbers);
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getRootName() {
		return "ebicsHEVResponse";
	}

	public SystemReturnCode getSystemReturnCode() {
		return systemReturnCode;
	}

	public List<VersionNumber> getVersionNumbers() {
		return versionNumbers;
	}

	/**
	 * True if the bank supports the version.
	 */
	public boolean can(ProtocolVersion version) {
		if (version == null) {
			return false;
		}
		for (VersionNumber v : versionNumbers) {
			// Matches the attribute value, not the specification text; an entry without the
			// attribute never matches.
			if (version.getValue().equals(v.getProtocolVersion())) {
				return true;
			}
		}
		return false;
	}
}

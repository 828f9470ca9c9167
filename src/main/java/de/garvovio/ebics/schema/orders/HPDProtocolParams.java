/*
 * Wraps the version lists of a bank's protocol features. Version stores four string lists as
 * ListElements, and getProtocol turns the protocol list into ProtocolVersion values, dropping any
 * entry it cannot map.
 */
package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The protocol features of a bank (part of HPD): the supported versions.
 */
public class HPDProtocolParams extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * The supported versions of protocol, authentication, encryption and signature.
	 */
	public static class Version extends EbicsElement {

		private static final long serialVersionUID = 1L;

		private ListElement protocol;
		private ListElement authentication;
		private ListElement encryption;
		private ListElement signature;

		protected Version() {
		}

		public Version(List<String> protocol, List<String> authentication, List<String> encryption, List<String> signature) {
			// Each argument list becomes its own ListElement.
			this.protocol = new ListElement(protocol);
			this.authentication = new ListElement(authentication);
			this.encryption = new ListElement(encryption);
			this.signature = new ListElement(signature);
		}

		/**
		 * The known protocol versions among the supported ones.
		 */
		public List<ProtocolVersion> getProtocol() {
			List<ProtocolVersion> result = new ArrayList<>();
			if (protocol != null) {
				for (SimpleStringElement s : protocol.getItems()) {
					// A null from getInstance marks an unmapped value, which is skipped. For
					// example, for items [a, b] where only a maps, the result holds one version.
					ProtocolVersion v = ProtocolVersion.getInstance(s.getValue());
					if (v != null) {
						result.add(v);
					}
				}
			}
			// A new list is built on each call, in item order, and is empty when no protocol list
			// is set. Changing the returned list does not affect this element.
			return result;
		}
	}

	private Version version;

	protected HPDProtocolParams() {
	}

	public HPDProtocolParams(Version version) {
		this.version = version;
	}

	public Version getVersion() {
		return version;
	}
}

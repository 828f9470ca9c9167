/*
 * Bundles the five parts of a BTF service. The constructor sets the service name and message,
 * while scope, option and container stay null until their setters run. Equality covers all five
 * parts, and BTFTranslator builds the string form from this object.
 */
package de.garvovio.ebics.schema.h005;

import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.SimpleStringElement;

import java.util.Objects;

/**
 * A BTF service (EBICS 3.0): service name, scope, option, container and message. Its string form
 * is the BTF string of {@link BTFTranslator}.
 */
public class RestrictedServiceType extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private SimpleStringElement serviceName;
	private SimpleStringElement scope;
	private ServiceOptionStringType serviceOption;
	private ContainerFlagType container;
	private MessageType msgName;

	protected RestrictedServiceType() {
	}

	public RestrictedServiceType(SimpleStringElement serviceName, MessageType msgName) {
		this.serviceName = serviceName;
		this.msgName = msgName;
	}

	public SimpleStringElement getServiceName() {
		return serviceName;
	}

	public MessageType getMsgName() {
		return msgName;
	}

	public SimpleStringElement getScope() {
		return scope;
	}

	public void setScope(SimpleStringElement scope) {
		this.scope = scope;
	}

	public ServiceOptionStringType getServiceOption() {
		return serviceOption;
	}

	public void setServiceOption(ServiceOptionStringType serviceOption) {
		this.serviceOption = serviceOption;
	}

	public ContainerFlagType getContainer() {
		return container;
	}

	public void setContainer(ContainerFlagType container) {
		this.container = container;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RestrictedServiceType r && Objects.equals(serviceName, r.serviceName)
				&& Objects.equals(scope, r.scope) && Objects.equals(serviceOption, r.serviceOption)
				&& Objects.equals(container, r.container) && Objects.equals(msgName, r.msgName);
	}

	@Override
	public int hashCode() {
		// The container is left out of the hash, so objects that differ only in container collide.
		// Equal objects match on every part and so still get the same hash.
		return Objects.hash(serviceName, scope, serviceOption, msgName);
	}

	@Override
	public String toString() {
		// The text depends wholly on BTFTranslator.convertToString, so a change to that format
		// changes how every service prints.
		return BTFTranslator.convertToString(this);
	}
}

package de.garvovio.ebics.schema.h005;

import de.garvovio.ebics.schema.EbicsElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The BTF services an account may be used for (EBICS 3.0).
 */
public class UsageOrderType extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private final List<RestrictedServiceType> services = new ArrayList<>();

	protected UsageOrderType() {
	}

	public List<RestrictedServiceType> getServices() {
		return services;
	}
}

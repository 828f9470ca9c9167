package de.garvovio.ebics.client;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.types.ProtocolVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.w3c.dom.Element;

/**
 * What the OrderDetails of a request say: the order type (from H005 on the admin order type), the
 * order ID, the order attribute (up to H004) and the order parameters.
 */
final class EbicsOrder {

	final String orderType;
	final String attribute;
	String orderId;
	/** Appends the order parameters to the OrderDetails element; null for standard parameters. */
	Consumer<Element> params;
	/** The order type or BTF string the order is known by, for the signer. */
	String name;

	EbicsOrder(String orderType, String attribute) {
		this.orderType = orderType;
		this.attribute = attribute;
		this.name = orderType;
	}

	/**
	 * A download of an order type, or from H005 on of a BTF service (order type BTD), optionally
	 * for a range of dates.
	 */
	static EbicsOrder download(ProtocolVersion version, String orderType, RestrictedServiceType service, YYMMDD from, YYMMDD to) {
		boolean h005 = version == ProtocolVersion.H005;
		EbicsOrder order = new EbicsOrder(service != null ? "BTD" : orderType, "DZHNN");
		if (service != null) {
			order.name = BTFTranslator.convertToString(service);
		}
		order.params = od -> {
			Element p = EbicsXml.add(od, service != null && h005 ? "BTDOrderParams" : "StandardOrderParams");
			if (service != null && h005) {
				EbicsXml.addService(p, service);
			}
			if (from != null || to != null) {
				Element range = EbicsXml.add(p, "DateRange");
				EbicsXml.add(range, "Start", day(from != null ? from : to));
				EbicsXml.add(range, "End", day(to != null ? to : new YYMMDD(System.currentTimeMillis())));
			}
		};
		return order;
	}

	static String day(YYMMDD d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(d.getTime()));
	}
}

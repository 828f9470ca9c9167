package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.orders.HVDResponseOrderData;
import de.garvovio.ebics.schema.orders.HVTResponseOrderData;
import de.garvovio.ebics.schema.orders.HVUResponseOrderData;
import de.garvovio.ebics.schema.orders.HVZResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderDetails;
import de.garvovio.ebics.schema.request.OrderID;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.PartnerID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

import org.w3c.dom.Element;

/**
 * The distributed electronic signature (VEU): the orders waiting for signatures (HVU, HVZ), the
 * state and the data of one order (HVD, HVT), and signing (HVE) or cancelling (HVS) it.
 */
public class DistributedSignature {

	private final EbicsSession session;

	public DistributedSignature(EbicsSession session) {
		this.session = session;
	}

	/**
	 * The overview of the orders waiting for signatures (HVU).
	 *
	 * @param orderTypes the order types to list; null for all
	 */
	public HVUResponseOrderData getOverview(List<OrderType> orderTypes) throws IOException, EbicsException {
		return EbicsXml.read(download("HVU", od -> overviewParams(od, "HVUOrderParams", orderTypes)), new HVUResponseOrderData());
	}

	/**
	 * The detailed overview of the orders waiting for signatures (HVZ).
	 *
	 * @param orderTypes the order types to list; null for all
	 */
	public HVZResponseOrderData getDetailedOverview(List<OrderType> orderTypes) throws IOException, EbicsException {
		return EbicsXml.read(download("HVZ", od -> overviewParams(od, "HVZOrderParams", orderTypes)), new HVZResponseOrderData());
	}

	/**
	 * The state of an order (HVD).
	 */
	public HVDResponseOrderData getDetails(OrderDetails order) throws IOException, EbicsException {
		return getDetails(order.getOriginatorInfo().getPartnerID(), order.getOrderType(), order.getService(), order.getOrderID());
	}

	public HVDResponseOrderData getDetails(PartnerID partnerID, RestrictedServiceType service, OrderID orderID) throws IOException, EbicsException {
		return getDetails(partnerID, new OrderType("BTU"), service, orderID);
	}

	public HVDResponseOrderData getDetails(PartnerID partnerID, OrderType orderType, OrderID orderID) throws IOException, EbicsException {
		return getDetails(partnerID, orderType, null, orderID);
	}

	private HVDResponseOrderData getDetails(PartnerID partnerID, OrderType orderType, RestrictedServiceType service, OrderID orderID)
			throws IOException, EbicsException {
		byte[] xml = download("HVD", od -> orderParams(od, "HVDOrderParams", partnerID, orderType, service, orderID));
		return EbicsXml.read(xml, new HVDResponseOrderData(null, null, false, null, false, List.of()));
	}

	/**
	 * The payments of an order (HVT), from the given offset; a limit of 0 fetches all.
	 */
	public HVTResponseOrderData fetchOrderDetails(OrderDetails order, int offset, int limit) throws IOException, EbicsException {
		byte[] xml = download("HVT", od -> {
			Element p = orderParams(od, "HVTOrderParams", order.getOriginatorInfo().getPartnerID(), order.getOrderType(),
					order.getService(), order.getOrderID());
			Element flags = EbicsXml.add(p, "OrderFlags");
			flags.setAttribute("completeOrderData", "false");
			flags.setAttribute("fetchLimit", String.valueOf(limit));
			flags.setAttribute("fetchOffset", String.valueOf(offset));
		});
		return EbicsXml.read(xml, new HVTResponseOrderData(null, null, session.getProtocolVersion()));
	}

	/**
	 * Writes the complete data of an order (HVT).
	 */
	public void fetchOrderFile(OrderDetails order, OutputStream dest) throws IOException, EbicsException {
		EbicsOrder o = new EbicsOrder("HVT", "DZHNN");
		o.params = od -> {
			Element p = orderParams(od, "HVTOrderParams", order.getOriginatorInfo().getPartnerID(), order.getOrderType(),
					order.getService(), order.getOrderID());
			Element flags = EbicsXml.add(p, "OrderFlags");
			flags.setAttribute("completeOrderData", "true");
			flags.setAttribute("fetchLimit", "0");
			flags.setAttribute("fetchOffset", "0");
		};
		session.download(o, dest);
	}

	/**
	 * Signs an order (HVE) with the user's signature of the hash of its data.
	 */
	public void sign(OrderDetails order, byte[] digest) throws IOException, EbicsException {
		upload("HVE", "HVEOrderParams", order, digest);
	}

	/**
	 * Cancels an order (HVS), signed with the user's signature of the hash of its data.
	 */
	public void cancel(OrderDetails order, byte[] digest) throws IOException, EbicsException {
		upload("HVS", "HVSOrderParams", order, digest);
	}

	private void upload(String orderType, String paramsName, OrderDetails order, byte[] digest) throws IOException, EbicsException {
		EbicsOrder o = new EbicsOrder(orderType, "UZHNN");
		o.name = order.getOrderTypeOrServiceAsString();
		o.params = od -> orderParams(od, paramsName, order.getOriginatorInfo().getPartnerID(), order.getOrderType(),
				order.getService(), order.getOrderID());
		SendTransferState st = session.startUpload(o, null, digest, new EbicsUser[] { session.getUser() }, false, null);
		while (session.nextUpload(st)) {
			// next segment
		}
	}

	private byte[] download(String orderType, Consumer<Element> params) throws IOException, EbicsException {
		EbicsOrder order = new EbicsOrder(orderType, "DZHNN");
		order.params = params;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		session.download(order, out);
		return out.toByteArray();
	}

	private static void overviewParams(Element orderDetails, String name, List<OrderType> orderTypes) {
		Element p = EbicsXml.add(orderDetails, name);
		if (orderTypes != null && !orderTypes.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (OrderType t : orderTypes) {
				sb.append(sb.length() > 0 ? " " : "").append(t.getValue());
			}
			EbicsXml.add(p, "OrderTypes", sb.toString());
		}
	}

	private static Element orderParams(Element orderDetails, String name, PartnerID partnerID, OrderType orderType,
			RestrictedServiceType service, OrderID orderID) {
		Element p = EbicsXml.add(orderDetails, name);
		EbicsXml.add(p, "PartnerID", partnerID == null ? null : partnerID.getValue());
		if (service != null) {
			EbicsXml.addService(p, service);
		} else {
			EbicsXml.add(p, "OrderType", orderType == null ? null : orderType.getValue());
		}
		EbicsXml.add(p, "OrderID", orderID == null ? null : orderID.getValue());
		return p;
	}
}

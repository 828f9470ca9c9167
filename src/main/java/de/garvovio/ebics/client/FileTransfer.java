package de.garvovio.ebics.client;

import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.schema.h003.FileFormat;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.orders.GenericOrderParams;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.io.ContentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * Uploads and downloads of order data. A transfer is started with one of the fetch or send
 * methods and then driven segment by segment with {@link #nextChunk(TransferState)}, so that a
 * caller can repeat a failed step.
 */
public class FileTransfer {

	protected final EbicsSession session;

	public FileTransfer(EbicsSession session) {
		this.session = session;
	}

	/**
	 * Downloads the data of an order type completely.
	 */
	public void fetchFile(OrderType orderType, YYMMDD from, YYMMDD to, OutputStream dest) throws IOException, EbicsException {
		TransferState ts = fetchIterating(orderType, from, to, dest);
		while (nextChunk(ts)) {
			// next segment
		}
	}

	/**
	 * Starts the download of an order type.
	 */
	public TransferState fetchIterating(OrderType orderType, YYMMDD from, YYMMDD to, OutputStream dest)
			throws IOException, EbicsException {
		return session.startDownload(EbicsOrder.download(session.getProtocolVersion(), orderType.getValue(), null, from, to), dest);
	}

	/**
	 * Starts the download of a BTF service (EBICS 3.0).
	 */
	public TransferState fetchFile30(RestrictedServiceType service, YYMMDD from, YYMMDD to, OutputStream dest)
			throws IOException, EbicsException {
		return session.startDownload(EbicsOrder.download(session.getProtocolVersion(), null, service, from, to), dest);
	}

	/**
	 * Transfers the next segment (or finishes the transfer). Returns false when it is done.
	 */
	public boolean nextChunk(TransferState ts) throws IOException, EbicsException {
		if (ts instanceof SendTransferState st) {
			return session.nextUpload(st);
		}
		return session.nextDownload(ts);
	}

	/**
	 * Starts the upload of a file with an order type (up to H004).
	 *
	 * @param fileFormat the file format (order type FUL), may be null
	 * @param orderParams the parameters of the order, may be null
	 */
	public SendTransferState sendFile(ContentFactory in, String localFilename, OrderType orderType, FileFormat fileFormat,
			EbicsUser[] signers, boolean transportOnly, GenericOrderParams orderParams, String additionalInfo)
			throws IOException, EbicsException {
		EbicsOrder order = new EbicsOrder(orderType.getValue(), transportOnly ? "DZHNN" : "OZHNN");
		order.params = od -> {
			if (fileFormat != null) {
				EbicsXml.add(EbicsXml.add(od, "FULOrderParams"), "FileFormat", fileFormat.getValue());
			} else if (orderParams != null) {
				Element p = EbicsXml.add(od, "GenericOrderParams");
				for (Parameter parameter : orderParams.getParameters()) {
					Element e = EbicsXml.add(p, "Parameter");
					EbicsXml.add(e, "Name", parameter.getName().getValue());
					EbicsXml.add(e, "Value", parameter.getValue().getValue()).setAttribute("Type", "string");
				}
			} else {
				EbicsXml.add(od, "StandardOrderParams");
			}
			addInfo(od, additionalInfo);
		};
		return session.startUpload(order, read(in), null, signers, transportOnly, localFilename);
	}

	/**
	 * Starts the upload of a file for a BTF service (EBICS 3.0).
	 */
	public SendTransferState sendFile30(ContentFactory in, String localFilename, RestrictedServiceType service,
			EbicsUser[] signers, boolean transportOnly, String additionalInfo) throws IOException, EbicsException {
		boolean h005 = session.getProtocolVersion() == ProtocolVersion.H005;
		EbicsOrder order = new EbicsOrder("BTU", transportOnly ? "DZHNN" : "OZHNN");
		order.name = BTFTranslator.convertToString(service);
		order.params = od -> {
			Element p = EbicsXml.add(od, h005 ? "BTUOrderParams" : "StandardOrderParams");
			if (localFilename != null) {
				p.setAttribute("fileName", new java.io.File(localFilename).getName());
			}
			EbicsXml.addService(p, service);
			addInfo(od, additionalInfo);
		};
		return session.startUpload(order, read(in), null, signers, transportOnly, localFilename);
	}

	static void addInfo(Element orderDetails, String additionalInfo) {
		if (additionalInfo != null && !additionalInfo.isEmpty()) {
			EbicsXml.add(orderDetails, "AdditionalOrderInfo", additionalInfo.length() > 255 ? additionalInfo.substring(0, 255) : additionalInfo);
		}
	}

	static byte[] read(ContentFactory in) throws LocalIOException {
		try (InputStream stream = in.getContent()) {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw new LocalIOException("Can not read the file to send: " + e.getMessage(), e);
		}
	}
}

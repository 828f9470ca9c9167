/*
 * Builds FDL download and FUL upload orders and hands them to the session, which returns the state
 * a caller then drives segment by segment with the inherited nextChunk. Each order gets a name and
 * a callback stored in its params field that, given the order-details element, writes an
 * FDLOrderParams or FULOrderParams child holding the parameters followed by an optional
 * FileFormat. Uploads reuse the inherited addInfo and read helpers.
 */
package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.h003.FDLOrderParams;
import de.garvovio.ebics.schema.h003.FULOrderParams;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.io.ContentFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * Uploads and downloads with the order types FUL and FDL, which name a file format.
 */
public class FrenchTransfer extends FileTransfer {

	public FrenchTransfer(EbicsSession session) {
		super(session);
	}

	/**
	 * Starts a download with the order type FDL.
	 */
	public TransferState fetchFDL(FDLOrderParams orderParams, OutputStream dest) throws IOException, EbicsException {
		EbicsOrder order = new EbicsOrder("FDL", "DZHNN");
		// Without a file format the order name falls back to the order type itself, so a FDL order
		// with no format is named "FDL".
		order.name = orderParams.getFileFormat() == null ? "FDL" : orderParams.getFileFormat().getValue();
		order.params = od -> {
			Element p = EbicsXml.add(od, "FDLOrderParams");
			// The appends fix the XML child order: every Parameter comes before the FileFormat
			// element.
			addParameters(p, orderParams.getParameters());
			if (orderParams.getFileFormat() != null) {
				EbicsXml.add(p, "FileFormat", orderParams.getFileFormat().getValue());
			}
		};
		return session.startDownload(order, dest);
	}

	/**
	 * Starts an upload with the order type FUL.
	 */
	public SendTransferState sendFUL(ContentFactory in, String localFilename, FULOrderParams orderParams, String additionalInfo,
			EbicsUser[] signers, boolean transportOnly) throws IOException, EbicsException {
		// Only transportOnly chooses between DZHNN and OZHNN, as in the inherited sendFile.
		EbicsOrder order = new EbicsOrder("FUL", transportOnly ? "DZHNN" : "OZHNN");
		order.name = orderParams.getFileFormat() == null ? "FUL" : orderParams.getFileFormat().getValue();
		order.params = od -> {
			Element p = EbicsXml.add(od, "FULOrderParams");
			addParameters(p, orderParams.getParameters());
			if (orderParams.getFileFormat() != null) {
				EbicsXml.add(p, "FileFormat", orderParams.getFileFormat().getValue());
			}
			// The additional info goes into the order details beside FULOrderParams, cut to 255
			// characters by addInfo.
			addInfo(od, additionalInfo);
		};
		// The whole file is read into memory before the upload starts; a read failure surfaces as
		// LocalIOException.
		return session.startUpload(order, read(in), null, signers, transportOnly, localFilename);
	}

	/**
	 * Writes one Parameter with Name and a Value typed "string" per entry; an empty list adds
	 * nothing, and a null list throws NullPointerException in the loop.
	 */
	private static void addParameters(Element parent, java.util.List<Parameter> parameters) {
		for (Parameter parameter : parameters) {
			Element e = EbicsXml.add(parent, "Parameter");
			EbicsXml.add(e, "Name", parameter.getName().getValue());
			EbicsXml.add(e, "Value", parameter.getValue().getValue()).setAttribute("Type", "string");
		}
	}
}

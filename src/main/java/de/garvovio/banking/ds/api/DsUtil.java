package de.garvovio.banking.ds.api;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.api.WorkspaceFileSystem;
import de.garvovio.banking.database.vo.DsOpenOrder;
import de.garvovio.banking.database.vo.DsOrderDetails;
import de.garvovio.banking.database.vo.WorkspaceFile;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers for the views of VEU orders.
 */
public final class DsUtil {

	private static final Set<String> DATE_ELEMENTS = Set.of("ReqdExctnDt", "ReqdColltnDt", "ExecutionDate");

	private DsUtil() {
	}

	/**
	 * The execution date shared by all payments of an open order, read from its payment data (HVT)
	 * or its order data; "" if the payments have different dates or none can be read.
	 */
	public static String getUniqueExecutionDate(DsOpenOrder order) {
		String date = uniqueDate(order.getPaymentData());
		return date.isEmpty() ? uniqueDate(order.getOrderData()) : date;
	}

	/**
	 * The execution date shared by all payments of a signed or cancelled order; "" if the payments
	 * have different dates or none can be read.
	 */
	public static String getUniqueExecutionDate(DsOrderDetails order) {
		return uniqueDate(order.getDataFile());
	}

	private static String uniqueDate(WorkspaceFile workspaceFile) {
		if (workspaceFile == null) {
			return "";
		}
		File file = WorkspaceFileSystem.getFile(workspaceFile);
		if (file == null || !file.isFile()) {
			return "";
		}
		Set<String> dates = new TreeSet<>();
		try (InputStream in = EncryptData.getInstance().openInputStream(file)) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader r = factory.createXMLStreamReader(in);
			int depth = 0;
			StringBuilder text = null;
			while (r.hasNext()) {
				int event = r.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					if (text != null) {
						depth++;
					} else if (DATE_ELEMENTS.contains(r.getLocalName())) {
						text = new StringBuilder();
						depth = 0;
					}
				} else if (event == XMLStreamConstants.CHARACTERS && text != null) {
					text.append(r.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT && text != null) {
					if (depth == 0) {
						String t = text.toString().trim();
						if (t.length() >= 10) {
							dates.add(t.substring(0, 10));
						}
						text = null;
					} else {
						depth--;
					}
				}
			}
		} catch (Exception e) {
			// not XML, or not readable: no date
			return "";
		}
		if (dates.size() != 1) {
			return "";
		}
		try {
			return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd").parse(dates.iterator().next()));
		} catch (ParseException e) {
			return "";
		}
	}
}

package de.garvovio.ebics.client;

import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.TimeStamp;

import java.util.List;
import java.util.Map;

/**
 * Told about the messages of a bank's notification service (WSS): data ready for download,
 * general information, and the end of the connection.
 */
public interface WSSListener {

	void downloadable(TimeStamp timeStamp, List<OrderType> orderTypes, List<RestrictedServiceType> services);

	void info(TimeStamp timeStamp, Map<String, String> infos);

	/**
	 * The bank closed the connection, with the close code and reason of the WebSocket.
	 */
	void closed(int closeCode, String reasonPhrase);
}

package de.garvovio.banking.api;

import java.util.Collection;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.request.OrderType;
import de.garvovio.ebics.schema.types.TimeStamp;

/**
 * Is told which order types or business transaction formats a bank announces as ready for download.
 */
public interface DownloadableListener {

	/**
	 * @return the order types this listener takes care of
	 */
	Collection<OrderType> downloadableOrderTypes(BankSettings bank, TimeStamp timeStamp, Collection<OrderType> orderTypes);

	/**
	 * @return the formats this listener takes care of
	 */
	Collection<RestrictedServiceType> downloadableBTFs(BankSettings bank, TimeStamp timeStamp, Collection<RestrictedServiceType> btfs);
}

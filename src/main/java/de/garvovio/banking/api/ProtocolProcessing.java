/*
 * Stores the entries of a fetched customer protocol in the database and reports the new ones to
 * listeners. Each parse method first reads the whole input into a list, then calls every
 * listener's startProtocol. Next it checks each entry against the stored rows, saving and
 * announcing only unseen ones, and finally calls endProtocol. Reading the same protocol twice
 * therefore stores and reports each entry only once. HAC and payment status reports differ only in
 * strict versus relaxed parsing and share storeHacEntries.
 */
package de.garvovio.banking.api;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.HacEntry;
import de.garvovio.banking.database.vo.PtkEntry;
import de.garvovio.format.iso20022.pain00200103.HACEntry;
import de.garvovio.format.ptk2.PTKParser;

/**
 * Reads a customer protocol fetched from a bank, stores its entries that are new and tells the
 * listeners about each of them.
 */
public class ProtocolProcessing {

	private final BankSettings bank;
	private final ProtocolListener[] listeners;

	public ProtocolProcessing(BankSettings bank, ProtocolListener[] listeners) {
		this.bank = bank;
		// A null array becomes an empty one so the listener loops need no null checks.
		this.listeners = listeners == null ? new ProtocolListener[0] : listeners;
	}

	/**
	 * Reads a HAC (customer acknowledgement, pain.002 of EBICS 3.0).
	 */
	public void parseHAC30(InputStream in) throws Exception {
		List<HACEntry> entries = new ArrayList<>();
		// Parsing completes before storing starts, so a parse error throws before any listener is
		// called or any row is saved.
		HACEntry.parse(entries::add, in);
		storeHacEntries(entries);
	}

	/**
	 * Reads a payment status report; its entries are kept like HAC entries.
	 */
	public void parsePSR(InputStream in) throws Exception {
		List<HACEntry> entries = new ArrayList<>();
		HACEntry.parseRelaxed(entries::add, in);
		storeHacEntries(entries);
	}

	/**
	 * Reads a PTK (customer protocol of EBICS 2.x).
	 */
	public void parsePTK(InputStream in) throws Exception {
		List<PTKParser.Entry> entries = new ArrayList<>();
		PTKParser.parse(in, entries::add);
		for (ProtocolListener l : listeners) {
			l.startProtocol(bank);
		}
		for (PTKParser.Entry ptk : entries) {
			Timestamp time = new Timestamp(ptk.getTime().getTime());
			// An entry counts as stored if one exists with the same bank, time, order number,
			// action and result. Customer, user and order type are not compared, so two lines
			// differing only there keep just the first.
			int exists = DB.find(PtkEntry.class).where().eq("bank", bank).eq("ptkTime", time).eq("orderNumber", ptk.getOrderNumber())
					.eq("action", ptk.getAction()).eq("result", ptk.getResult()).findCount();
			if (exists > 0) {
				continue;
			}
			PtkEntry vo = new PtkEntry();
			vo.setBank(bank);
			vo.setPtkTime(time);
			vo.setAction(ptk.getAction());
			vo.setResult(ptk.getResult());
			vo.setCustomerId(ptk.getCustomerId());
			vo.setUserId(ptk.getUserId());
			vo.setOrderType(ptk.getOrderType());
			vo.setOrderNumber(ptk.getOrderNumber());
			vo.setData(ptk.getLine());
			DB.save(vo);
			// Listeners get the saved database object, not the parsed entry.
			for (ProtocolListener l : listeners) {
				l.ptkEntry(bank, vo);
			}
		}
		for (ProtocolListener l : listeners) {
			l.endProtocol(bank);
		}
	}

	private void storeHacEntries(List<HACEntry> entries) throws Exception {
		for (ProtocolListener l : listeners) {
			l.startProtocol(bank);
		}
		for (HACEntry hac : entries) {
			Timestamp time = new Timestamp(hac.getTimeStamp().getTime());
			// When the entry has no own order type or ID, the referenced order's values are used
			// instead, so such entries still get a type and number.
			String orderType = hac.getOrderType() != null ? hac.getOrderType() : hac.getOrderTypeRef();
			String orderNumber = hac.getOrderID() != null ? hac.getOrderID() : hac.getOrderIDRef();
			// A HAC entry is a duplicate when bank, action, time, order number and partner ID
			// match. The action is compared and stored as its enum ordinal, so the query and the
			// saved row use the same number.
			int exists = DB.find(HacEntry.class).where().eq("bank", bank).eq("action", hac.getAction().ordinal())
					.eq("hacTime", time).eq("orderNumber", orderNumber).eq("customerId", hac.getPartnerID()).findCount();
			if (exists > 0) {
				continue;
			}
			HacEntry vo = new HacEntry();
			vo.setBank(bank);
			vo.setAction(hac.getAction().ordinal());
			vo.setCustomerId(hac.getPartnerID());
			vo.setUserId(hac.getUserID());
			vo.setOrderType(orderType);
			vo.setOrderNumber(orderNumber);
			vo.setFileType(hac.getFileFormat());
			vo.setReason(hac.getRsn());
			vo.setHacTime(time);
			vo.setAdditionalInformation(hac.getAddtlInfs());
			DB.save(vo);
			for (ProtocolListener l : listeners) {
				l.hacEntry(bank, vo);
			}
		}
		// endProtocol is called even when no entry was new, but it is not reached if a save or
		// listener throws during the loop.
		for (ProtocolListener l : listeners) {
			l.endProtocol(bank);
		}
	}
}

/*
 * Holds the six hash values of an AcceptHashesHandler for each bank, in six parallel maps keyed by
 * the bank id as a string. setHandlerForBank copies a handler's values in. getHandlerForBank
 * builds a fresh handler from the stored values.
 */
package models.banks;

import java.util.HashMap;
import java.util.Map;

public class UpdateBankKeysForm
	{
	private Map<String, String> eVersion = new HashMap<String, String>();
	private Map<String, String> eFound = new HashMap<String, String>();
	private Map<String, String> eExpected = new HashMap<String, String>();
	private Map<String, String> xVersion = new HashMap<String, String>();
	private Map<String, String> xFound = new HashMap<String, String>();
	private Map<String, String> xExpected = new HashMap<String, String>();

	public void setHandlerForBank(Integer bankId, AcceptHashesHandler handler)
		{
		// A null bankId throws NullPointerException here. Setting the same bank again replaces all
		// six of its values.
		String bankIdString = bankId.toString();

		eVersion.put(bankIdString, handler.getEVersion());
		eFound.put(bankIdString, handler.getEFound());
		eExpected.put(bankIdString, handler.getEExpected());
		xVersion.put(bankIdString, handler.getXVersion());
		xFound.put(bankIdString, handler.getXFound());
		xExpected.put(bankIdString, handler.getXExpected());
		}

	/**
	 * For a bank that was never set, every field of the returned handler is null. The handler is a
	 * new object, so editing it does not change the maps.
	 */
	public AcceptHashesHandler getHandlerForBank(Integer bankId)
		{
		String bankIdString = bankId.toString();

		AcceptHashesHandler handler = new AcceptHashesHandler();
		handler.setEVersion(eVersion.get(bankIdString));
		handler.setEFound(eFound.get(bankIdString));
		handler.setEExpected(eExpected.get(bankIdString));
		handler.setXVersion(xVersion.get(bankIdString));
		handler.setXFound(xFound.get(bankIdString));
		handler.setXExpected(xExpected.get(bankIdString));

		return handler;
		}
	}

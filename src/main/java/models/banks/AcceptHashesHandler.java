/*
 * Records the encryption and authentication hash details that the EBICS worker passes to accept,
 * and always rejects them. The stored values stay readable through getters, and the setters let
 * UpdateBankKeysForm rebuild a handler from the values it saved earlier.
 */
package models.banks;

import de.garvovio.banking.core.EbicsWorker;
import de.garvovio.ebics.schema.types.AuthenticationVersion;
import de.garvovio.ebics.schema.types.EncryptionVersion;

public class AcceptHashesHandler implements EbicsWorker.IAcceptHashes
	{
	private String eVersion, eFound, eExpected;
	private String xVersion, xFound, xExpected;
	
	/**
	 * Both version arguments must be non-null because getValue is called on them. Every call
	 * overwrites all six fields and then returns false, so the offered hashes are never accepted
	 * here.
	 */
	@Override
	public boolean accept(EncryptionVersion encryptionVersion, String encryptionFound, String encryptionExpected, AuthenticationVersion authVersion, String authFound, String authExpected)
		{
		this.eVersion = encryptionVersion.getValue();
		this.eFound = encryptionFound;
		this.eExpected = encryptionExpected;
		
		this.xVersion = authVersion.getValue();
		this.xFound = authFound;
		this.xExpected = authExpected;
		return false;
		}

	public String getEVersion()
		{
		return eVersion;
		}

	public void setEVersion(String eVersion)
		{
		this.eVersion = eVersion;
		}

	public String getEFound()
		{
		return eFound;
		}

	public void setEFound(String eFound)
		{
		this.eFound = eFound;
		}

	public String getEExpected()
		{
		return eExpected;
		}

	public void setEExpected(String eExpected)
		{
		this.eExpected = eExpected;
		}

	public String getXVersion()
		{
		return xVersion;
		}

	public void setXVersion(String xVersion)
		{
		this.xVersion = xVersion;
		}

	public String getXFound()
		{
		return xFound;
		}

	public void setXFound(String xFound)
		{
		this.xFound = xFound;
		}

	public String getXExpected()
		{
		return xExpected;
		}

	public void setXExpected(String xExpected)
		{
		this.xExpected = xExpected;
		}
	}

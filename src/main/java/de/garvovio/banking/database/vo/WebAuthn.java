/*
 * Holds the serialized WebAuthn data, a counter and the relying party id for one key.
 * findByYubikey loads the record of a key. updateOldRpId fills in the relying party id for every
 * record that lacks one, in a single bulk update.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "web_authn")
public class WebAuthn {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * A primitive, so it reads 0 until it is set.
	 */
	private long counter;
	private String rpId;
	@Lob
	private byte[] serializedData;
	@ManyToOne
	private Yubikey yubikey;

	public WebAuthn() {
	}

	public static WebAuthn findByYubikey(Yubikey yubikey) {
		// Returns null when the key has no record. Ebean's findOne fails if more than one row
		// matches, so this expects at most one record per key.
		return DB.find(WebAuthn.class).where().eq("yubikey", yubikey).findOne();
	}

	/**
	 * Keys registered before the relying party id was stored get the given (old) one.
	 */
	public static int updateOldRpId(String rpId) {
		// Only rows with a null rpId are touched, so a second run changes nothing. It returns the
		// number of rows updated.
		return DB.createUpdate(WebAuthn.class, "UPDATE WebAuthn SET rpId = :rpId WHERE rpId IS NULL").set("rpId", rpId).execute();
	}

	public long getCounter() {
		return counter;
	}

	public String getRpId() {
		return rpId;
	}

	public byte[] getSerializedData() {
		return serializedData;
	}

	public void setCounter(long value) {
		this.counter = value;
	}

	public void setRpId(String value) {
		this.rpId = value;
	}

	public void setSerializedData(byte[] bytes) {
		this.serializedData = bytes;
	}

	public void setYubikey(Yubikey yubikey) {
		this.yubikey = yubikey;
	}

	public Integer getId() {
		return id;
	}

}

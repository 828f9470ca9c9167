/*
 * Stores an RSA public key under a numeric id, with the modulus, exponent and certificate kept as
 * byte blobs; save and delete write straight to the database.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "rsapublic_key")
public class RSAPublicKey {
	private static final long serialVersionUID = 1L;

	@Lob
	private byte[] certificate;
	@Lob
	private byte[] exponent;
	/** The key's id, kept by the caller (e.g. the geva configuration) to find the key again. */
	@Id
	private Integer keyId;
	@Lob
	private byte[] modulo;

	public RSAPublicKey() {
	}

	public void delete() {
		DB.delete(this);
	}

	/**
	 * The getters return the stored arrays themselves, so changing a returned array changes this
	 * entity's state.
	 */
	public byte[] getCertificate() {
		return certificate;
	}

	public byte[] getExponent() {
		return exponent;
	}

	public Integer getKeyId() {
		return keyId;
	}

	public byte[] getModulo() {
		return modulo;
	}

	public void save() {
		DB.save(this);
	}

	public void setCertificate(byte[] bytes) {
		this.certificate = bytes;
	}

	public void setExponent(byte[] bytes) {
		this.exponent = bytes;
	}

	public void setModulo(byte[] bytes) {
		this.modulo = bytes;
	}

}

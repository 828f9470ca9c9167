package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.ExpressionList;
import io.ebean.Query;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

@Entity
@Table(name = "yubikey")
public class Yubikey {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String credentialId;
	private String description;
	private String publicId;
	private Yubikey.SecurityType securityType;
	private java.sql.Date usedSince;
	@ManyToOne
	private User user;
	private String oathData;

	public Yubikey() {
	}

	public static int deleteByUser(User user) {
		return DB.find(Yubikey.class).where().eq("user", user).delete();
	}

	public static List<Yubikey> findByUser(User user) {
		return findForUser(user).findList();
	}

	/** The user's key with that id, or null. */
	public static Yubikey findForIdAndUser(int id, User user) {
		return DB.find(Yubikey.class).where().idEq(id).eq("user", user).findOne();
	}

	public static Query<Yubikey> findForUser(User user) {
		return DB.find(Yubikey.class).where().eq("user", user).query().orderBy("id");
	}

	/**
	 * The user's keys of the given types; no types means keys of any type.
	 */
	public static Query<Yubikey> findForUser(User user, Yubikey.SecurityType[] securityTypes) {
		ExpressionList<Yubikey> where = DB.find(Yubikey.class).where().eq("user", user);
		if (securityTypes != null && securityTypes.length > 0) {
			where.in("securityType", (Object[]) securityTypes);
		}
		return where.query().orderBy("id");
	}

	public static Query<Yubikey> findForUser(User user, Yubikey.SecurityType securityType) {
		return findForUser(user, new SecurityType[] {securityType});
	}

	/** The user's WebAuthn key with that credential id, or null. */
	public static Yubikey findWebAuthnForUser(User user, String credentialId) {
		return DB.find(Yubikey.class).where().eq("user", user).eq("securityType", SecurityType.WEBAUTHN)
				.eq("credentialId", credentialId).setMaxRows(1).findOne();
	}

	public static boolean hasAnyKeys(User user) {
		return findForUser(user).findCount() > 0;
	}

	/**
	 * True if the user has a key of one of the types; no types means any key.
	 */
	public static boolean hasKeyOfType(User user, Yubikey.SecurityType[] securityTypes) {
		return findForUser(user, securityTypes).findCount() > 0;
	}

	public static boolean hasKeyOfType(User user) {
		return hasKeyOfType(user, new SecurityType[0]);
	}

	public static boolean hasKeyOfType(User user, Yubikey.SecurityType securityType) {
		return hasKeyOfType(user, new SecurityType[] {securityType});
	}

	public static boolean hasKeyOfType(User user, Yubikey.SecurityType securityType, Yubikey.SecurityType other) {
		return hasKeyOfType(user, new SecurityType[] {securityType, other});
	}

	public String getCredentialId() {
		return credentialId;
	}

	/**
	 * What identifies the key to its owner: the public id of a YubiKey OTP key, the description (or
	 * the credential id) of a WebAuthn key, the description (or the type's name) of an OATH key.
	 */
	public String getDisplayString() {
		if (securityType == SecurityType.WEBAUTHN) {
			return description != null && !description.isEmpty() ? description : credentialId;
		}
		if (securityType == SecurityType.OATH) {
			return description != null && !description.isEmpty() ? description : securityType.getDisplayName();
		}
		return publicId;
	}

	public String getPublicId() {
		return publicId;
	}

	public User getUser() {
		return user;
	}

	public void save() {
		DB.save(this);
	}

	public void setCredentialId(String value) {
		this.credentialId = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setPublicId(String value) {
		this.publicId = value;
	}

	public void setSecurityType(Yubikey.SecurityType securityType) {
		this.securityType = securityType;
	}

	/** A key saved without a type is an authenticator (OATH) key if it has OATH data, else a YubiKey (OTP). */
	@PrePersist
	public void defaultSecurityType() {
		if (securityType == null) securityType = oathData != null ? SecurityType.OATH : SecurityType.YUBIKEY;
	}

	public void setUsedSince(java.sql.Date date) {
		this.usedSince = date;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getDescription() {
		return description;
	}

	public Integer getId() {
		return id;
	}

	public Yubikey.SecurityType getSecurityType() {
		return securityType;
	}

	public java.sql.Date getUsedSince() {
		return usedSince;
	}

	public String getOathData() {
		return oathData;
	}

	public void setOathData(String oathData) {
		this.oathData = oathData;
	}

	public void delete() {
		DB.delete(this);
	}

	public static enum SecurityType {
		YUBIKEY("YubiKey OTP"), OATH("OATH-HOTP"), WEBAUTHN("WebAuthn (FIDO2)");

		private final String displayName;

		SecurityType(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}

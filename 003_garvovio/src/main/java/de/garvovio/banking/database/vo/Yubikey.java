package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "yubikey")
public class Yubikey {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String credentialId;
	private String description;
	private String displayString;
	private String publicId;
	private Yubikey.SecurityType securityType;
	private java.sql.Date usedSince;
	@ManyToOne
	private User user;

	public Yubikey() {
	}

	public static int deleteByUser(User user) {
		return DB.find(Yubikey.class).where().eq("user", user).delete();
	}

	public static Yubikey findForIdAndUser(int n, User user) {
		// IMPL-PENDING
		return null;
	}

	public static Query<Yubikey> findForUser(User user) {
		return DB.find(Yubikey.class).where().eq("user", user).query();
	}

	public static Query<Yubikey> findForUser(User user, Yubikey.SecurityType[] securityTypes) {
		// IMPL-PENDING
		return null;
	}

	public static Yubikey findWebAuthnForUser(User user, String value) {
		// IMPL-PENDING
		return null;
	}

	public static boolean hasAnyKeys(User user) {
		// IMPL-PENDING
		return false;
	}

	public static boolean hasKeyOfType(User user) {
		// IMPL-PENDING
		return false;
	}

	public static boolean hasKeyOfType(User user, Yubikey.SecurityType[] securityTypes) {
		// IMPL-PENDING
		return false;
	}

	public String getCredentialId() {
		return credentialId;
	}

	public String getDisplayString() {
		return displayString;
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

	public void setUsedSince(java.sql.Date date) {
		this.usedSince = date;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public static enum SecurityType {
		YUBIKEY, OATH, WEBAUTHN;
	}
}

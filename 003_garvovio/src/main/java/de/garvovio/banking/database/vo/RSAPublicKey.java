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
@Table(name = "rsapublic_key")
public class RSAPublicKey {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@Lob
	private byte[] certificate;
	@Lob
	private byte[] exponent;
	private Integer keyId;
	@Lob
	private byte[] modulo;

	public RSAPublicKey() {
	}

	public void delete() {
		DB.delete(this);
	}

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

	public Integer getId() {
		return id;
	}
}

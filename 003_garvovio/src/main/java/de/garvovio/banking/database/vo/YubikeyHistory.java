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
@Table(name = "yubikey_history")
public class YubikeyHistory {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String errorMessage;
	private String opt;
	private String publicId;
	@ManyToOne
	private User user;

	public YubikeyHistory() {
	}

	public void setErrorMessage(String value) {
		this.errorMessage = value;
	}

	public void setOpt(String value) {
		this.opt = value;
	}

	public void setPublicId(String value) {
		this.publicId = value;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Integer getId() {
		return id;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getOpt() {
		return opt;
	}

	public String getPublicId() {
		return publicId;
	}

	public User getUser() {
		return user;
	}
}

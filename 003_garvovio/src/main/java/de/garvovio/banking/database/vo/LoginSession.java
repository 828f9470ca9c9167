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
@Table(name = "login_session")
public class LoginSession {
	private static final long serialVersionUID = 1L;

	public static boolean ALLOW_MULTIPLE_LOGIN;
	@Id
	private Long id;
	@ManyToOne
	private User user;

	public LoginSession() {
	}

	public static void closeSession(long value) {
		// IMPL-PENDING
	}

	public static LoginSession createSession(User user) {
		// IMPL-PENDING
		return null;
	}

	public static int deleteByUser(User user) {
		return DB.find(LoginSession.class).where().eq("user", user).delete();
	}

	public static void impersonateUser(long value, User user) {
		// IMPL-PENDING
	}

	public static boolean updateSession(long value, long value2) {
		// IMPL-PENDING
		return false;
	}

	public Long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}
}

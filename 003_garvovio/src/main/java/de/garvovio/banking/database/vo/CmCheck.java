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
@Table(name = "cm_check")
public class CmCheck {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;

	public CmCheck() {
	}

	public static int deleteByStatement(Integer id) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteByUser(User user) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteForUserAndAccountId(User user, Integer id) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteForUserAndPage(User user, CmPage cmPage) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteForUserAndPage(User user, HashSet<Integer> hashSet) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteForUserAndStatement(User user, CmStatement cmStatement) {
		// IMPL-PENDING
		return 0;
	}

	public static int deleteForUserAndStatement(User user, HashSet<Integer> hashSet) {
		// IMPL-PENDING
		return 0;
	}

	public static long getAccountCountByUser(User user) {
		// IMPL-PENDING
		return 0;
	}

	public static boolean isChecked(User user, CmPage cmPage) {
		// IMPL-PENDING
		return false;
	}

	public static boolean isChecked(User user, CmStatement cmStatement) {
		// IMPL-PENDING
		return false;
	}

	public static void setChecked(User user, CmPage cmPage, boolean flag) {
		// IMPL-PENDING
	}

	public static void setChecked(User user, CmStatement cmStatement, boolean flag) {
		// IMPL-PENDING
	}

	public Integer getId() {
		return id;
	}
}

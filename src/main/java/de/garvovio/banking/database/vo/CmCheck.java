package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Marks a statement (or one of its pages) as new for a user: the check exists until the user has
 * looked at it (CheckedState.markAsRead deletes it).
 */
@Entity
@Table(name = "cm_check")
public class CmCheck {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne(optional = false)
	private User user;
	@ManyToOne
	private Account account;
	@ManyToOne
	private CmStatement statement;
	@ManyToOne
	private CmPage page;

	public CmCheck() {
	}

	public static int deleteByStatement(Integer statementId) {
		return DB.find(CmCheck.class).where().eq("statement.id", statementId).delete();
	}

	public static int deleteByUser(User user) {
		return DB.find(CmCheck.class).where().eq("user", user).delete();
	}

	public static int deleteForUserAndAccountId(User user, Integer accountId) {
		return DB.find(CmCheck.class).where().eq("user", user).eq("account.id", accountId).delete();
	}

	public static int deleteForUserAndPage(User user, CmPage page) {
		return DB.find(CmCheck.class).where().eq("user", user).eq("page", page).delete();
	}

	public static int deleteForUserAndPage(User user, Set<Integer> pageIds) {
		return DB.find(CmCheck.class).where().eq("user", user).in("page.id", pageIds).delete();
	}

	public static int deleteForUserAndStatement(User user, CmStatement statement) {
		return DB.find(CmCheck.class).where().eq("user", user).eq("statement", statement).isNull("page").delete();
	}

	public static int deleteForUserAndStatement(User user, Set<Integer> statementIds) {
		return DB.find(CmCheck.class).where().eq("user", user).in("statement.id", statementIds).isNull("page").delete();
	}

	/** The number of accounts with new statements for the user. */
	public static long getAccountCountByUser(User user) {
		Set<Integer> accounts = new HashSet<>();
		for (CmCheck check : DB.find(CmCheck.class).where().eq("user", user).isNotNull("account").findList()) {
			accounts.add(check.account.getId());
		}
		return accounts.size();
	}

	/** True while the statement is new for the user. */
	public static boolean isChecked(User user, CmStatement statement) {
		return DB.find(CmCheck.class).where().eq("user", user).eq("statement", statement).isNull("page").findCount() > 0;
	}

	/** True while the page is new for the user. */
	public static boolean isChecked(User user, CmPage page) {
		return DB.find(CmCheck.class).where().eq("user", user).eq("page", page).findCount() > 0;
	}

	/** True if a statement of one of the types of the account is new for the user. */
	public static boolean isChecked(User user, Account account, Collection<CmStatement.Type> types) {
		return DB.find(CmCheck.class).where().eq("user", user).eq("account", account).in("statement.type", types).findCount() > 0;
	}

	/** Marks the page as new (checked) or not for the user. */
	public static void setChecked(User user, CmPage page, boolean checked) {
		if (!checked) {
			deleteForUserAndPage(user, page);
		}
		else if (!isChecked(user, page)) {
			CmCheck check = new CmCheck();
			check.user = user;
			check.page = page;
			check.statement = page.getStatement();
			check.account = page.getStatement() == null ? null : page.getStatement().getAccount();
			DB.save(check);
		}
	}

	/** Marks the statement as new (checked) or not for the user. */
	public static void setChecked(User user, CmStatement statement, boolean checked) {
		if (!checked) {
			deleteForUserAndStatement(user, statement);
		}
		else if (!isChecked(user, statement)) {
			CmCheck check = new CmCheck();
			check.user = user;
			check.statement = statement;
			check.account = statement.getAccount();
			DB.save(check);
		}
	}

	public Integer getId() {
		return id;
	}
}

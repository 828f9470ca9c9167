/*
 * Holds one log entry: when it happened, which user acted, which tenant and account it concerns,
 * and a message name with its text. Soft delete means ordinary queries skip entries whose deleted
 * flag is set, while deleteByBank asks for them explicitly. When a tenant row goes, the database
 * sets the entry's tenant link to null. deleteByBank runs before a bank's accounts are removed and
 * either detaches or permanently removes the entries tied to those accounts.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.annotation.ConstraintMode;
import io.ebean.annotation.DbForeignKey;
import io.ebean.annotation.SoftDelete;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "log_entry")
public class Log {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private java.util.Date logTime;
	@ManyToOne
	private User actor;
	/** The entries about a tenant outlive it, without the tenant. */
	@ManyToOne
	@DbForeignKey(onDelete = ConstraintMode.SET_NULL)
	private Tenant tenant;
	@ManyToOne
	private Account account;
	private String messageName;
	private String message;
	/** Deleted entries stay in the table (soft delete). */
	@SoftDelete
	private boolean deleted;

	public Log() {
	}

	/**
	 * Before the bank's accounts go: with keepEntries the entries about them stay without account,
	 * otherwise they are deleted.
	 */
	public static int deleteByBank(BankSettings bank, boolean keepEntries) {
		if (keepEntries) {
			int count = 0;
			// setIncludeSoftDeletes makes soft-deleted entries lose their account too. The count
			// is the number of entries changed, and it is 0 when no entry refers to an account of
			// the bank.
			for (Log log : DB.find(Log.class).setIncludeSoftDeletes().where().eq("account.bank", bank).findList()) {
				log.setAccount(null);
				DB.save(log);
				count++;
			}
			return count;
		}
		java.util.List<Log> logs = DB.find(Log.class).setIncludeSoftDeletes().where().eq("account.bank", bank).findList();
		// deleteAllPermanent removes the rows physically instead of setting the soft-delete flag,
		// and returns how many were deleted.
		return io.ebean.DB.deleteAllPermanent(logs);
	}

	public java.util.Date getLogTime() {
		return logTime;
	}

	public void setLogTime(java.util.Date logTime) {
		this.logTime = logTime;
	}

	public User getActor() {
		return actor;
	}

	public void setActor(User actor) {
		this.actor = actor;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public String getMessageName() {
		return messageName;
	}

	public void setMessageName(String messageName) {
		this.messageName = messageName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getId() {
		return id;
	}
}

/*
 * Records one earlier password hash of a user together with the time of the change; entries are
 * filled through setters and saved, and getHistory reads a user's entries back.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "password_history")
public class PasswordHistory {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private Timestamp changeDate;
	private String hashValue;
	@ManyToOne
	private User user;

	public PasswordHistory() {
	}

	/**
	 * The hashes of the user's earlier passwords, newest first.
	 */
	public static List<PasswordHistory> getHistory(User user) {
		// Both orderBy() calls add to one ordering, changeDate first and id as tie-break, both
		// descending: entries with equal change time and ids 4 and 5 come back as 5, 4.
		return DB.find(PasswordHistory.class).where().eq("user", user).orderBy().desc("changeDate").orderBy().desc("id").findList();
	}

	public String getHashValue() {
		return hashValue;
	}

	public void save() {
		DB.save(this);
	}

	public void setChangeDate(Timestamp date) {
		this.changeDate = date;
	}

	public void setHashValue(String value) {
		this.hashValue = value;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Integer getId() {
		return id;
	}

	public User getUser() {
		return user;
	}
}

/*
 * Links a bank user to one stored effective permission, and can bulk-delete such rows by bank.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "user_effective_permission")
public class UserEffectivePermission {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankUser bankUser;

	public UserEffectivePermission() {
	}

	public static int deleteAll(BankSettings bank) {
		// The path bankUser.bank makes the query go through the linked user, so this deletes the
		// rows of every user of the bank and returns how many rows went.
		return DB.find(UserEffectivePermission.class).where().eq("bankUser.bank", bank).delete();
	}

	public Integer getId() {
		return id;
	}

	public BankUser getBankUser() {
		return bankUser;
	}

	public void setBankUser(BankUser bankUser) {
		this.bankUser = bankUser;
	}
}

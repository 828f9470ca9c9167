/*
 * Entity belonging to one bank settings row. deleteByBank removes all filters of that bank in one
 * statement and returns the number of rows deleted.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "zip_filter")
public class ZipFilter {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;

	public ZipFilter() {
	}

	public static int deleteByBank(BankSettings bank) {
		return DB.find(ZipFilter.class).where().eq("bank", bank).delete();
	}

	public Integer getId() {
		return id;
	}

	public BankSettings getBank() {
		return bank;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}
}

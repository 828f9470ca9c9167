/*
 * Stores per bank whether distributed signature is switched on and whether the HVZ overview is
 * used. get reads the bank's row and, when there is none, inserts one with both flags on, so after
 * the first call every bank has a row.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "ds_bank")
public class DsBank {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private boolean activated;
	private boolean hvz;
	@ManyToOne
	private BankSettings bank;

	public DsBank() {
	}

	public static int deleteAll(BankSettings bank) {
		// Bulk delete of the bank's rows; it returns how many were removed.
		return DB.find(DsBank.class).where().eq("bank", bank).delete();
	}

	/** The bank's distributed-signature settings; a bank without a row gets one, switched on, with the HVZ overview. */
	public static DsBank get(BankSettings bank) {
		// setMaxRows(1) keeps findOne from failing if a bank has more than one row; the first one
		// returned wins.
		DsBank dsBank = DB.find(DsBank.class).where().eq("bank", bank).setMaxRows(1).findOne();
		if (dsBank == null) {
			dsBank = new DsBank();
			dsBank.setBank(bank);
			dsBank.setActivated(true);
			dsBank.setHvz(true);
			// Saved at once, so a read through get can write to the database.
			dsBank.save();
		}
		return dsBank;
	}

	public boolean isActivated() {
		return activated;
	}

	public boolean isHvz() {
		return hvz;
	}

	public void save() {
		DB.save(this);
	}

	public void setActivated(boolean flag) {
		this.activated = flag;
	}

	public void setHvz(boolean flag) {
		this.hvz = flag;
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

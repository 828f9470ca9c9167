/*
 * Holds clearing directory entries: a BIC, a bank name and four boolean flags named sct, sdd, cor1
 * and b2b. getForBIC normalises the BIC and tries both its 8- and 11-character forms, and
 * getBankName builds on it to return just the name.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.util.Locale;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "scl_directory")
public class SclDirectory {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String bic;
	private String name;
	private boolean sct;
	private boolean sdd;
	private boolean cor1;
	private boolean b2b;

	public SclDirectory() {
	}

	public static String getBankName(String bic) {
		SclDirectory entry = getForBIC(bic);
		return entry == null ? null : entry.getName();
	}

	/**
	 * The clearing directory's entry of the BIC (8 and 11 characters with XXX are the same), or null.
	 */
	public static SclDirectory getForBIC(String bic) {
		if (bic == null || bic.isEmpty()) return null;
		// Trimming and upper-casing with Locale.ROOT lets input such as " abcdefgh " match a
		// stored ABCDEFGH, whatever the default locale is.
		String b = bic.trim().toUpperCase(Locale.ROOT);
		SclDirectory entry = DB.find(SclDirectory.class).where().eq("bic", b).setMaxRows(1).findOne();
		// A BIC is retried in its other form: ABCDEFGH is tried again as ABCDEFGHXXX, and
		// ABCDEFGHXXX as ABCDEFGH. A BIC of any other length gets just the first lookup.
		if (entry == null && b.length() == 8) entry = DB.find(SclDirectory.class).where().eq("bic", b + "XXX").setMaxRows(1).findOne();
		if (entry == null && b.length() == 11 && b.endsWith("XXX")) entry = DB.find(SclDirectory.class).where().eq("bic", b.substring(0, 8)).setMaxRows(1).findOne();
		return entry;
	}

	public String getBic() {
		return bic;
	}

	public String getName() {
		return name;
	}

	public Integer getId() {
		return id;
	}

	public void setBic(String bic) {
		this.bic = bic;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSct() {
		return sct;
	}

	public void setSct(boolean sct) {
		this.sct = sct;
	}

	public boolean isSdd() {
		return sdd;
	}

	public void setSdd(boolean sdd) {
		this.sdd = sdd;
	}

	public boolean isCor1() {
		return cor1;
	}

	public void setCor1(boolean cor1) {
		this.cor1 = cor1;
	}

	public boolean isB2b() {
		return b2b;
	}

	public void setB2b(boolean b2b) {
		this.b2b = b2b;
	}
}

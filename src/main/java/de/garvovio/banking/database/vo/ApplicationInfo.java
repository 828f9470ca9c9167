package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "application_info")
public class ApplicationInfo {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@Column(name = "prop_name", nullable = false)
	private String propName;
	@Lob
	private String propValue;

	public ApplicationInfo() {
	}

	/**
	 * Stores a new entry for the key.
	 */
	public static ApplicationInfo createInstance(ApplicationInfo.PropKey propKey, String value) {
		ApplicationInfo info = new ApplicationInfo();
		info.propName = propKey.getKey();
		info.setPropValue(value);
		DB.save(info);
		return info;
	}

	/**
	 * The entry of the key, or null.
	 */
	public static ApplicationInfo findByKey(ApplicationInfo.PropKey propKey) {
		return DB.find(ApplicationInfo.class).where().eq("propName", propKey.getKey()).setMaxRows(1).findOne();
	}

	public String getPropValue() {
		return propValue;
	}

	public void save() {
		DB.save(this);
	}

	public void setPropValue(String value) {
		this.propValue = value;
	}

	public Integer getId() {
		return id;
	}

	/**
	 * The keys kept here; each is stored under its name in lower case.
	 */
	public static enum PropKey {
		END_TO_END_ID_NUMBER, DATA_ENC_KEY;

		String getKey() {
			return name().toLowerCase();
		}
	}
}

/*
 * Stores a license's binary content under a string key, with a static lookup by that key and an
 * instance save, both through DB; setId and setContent must be called before save so the row has
 * its key and data.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "license")
public class License {
	private static final long serialVersionUID = 1L;

	@Id
	private String id;
	@Lob
	private byte[] content;

	public License() {
	}

	public static License findById(String value) {
		return DB.find(License.class, value);
	}

	public byte[] getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public void save() {
		DB.save(this);
	}

	public void setContent(byte[] bytes) {
		this.content = bytes;
	}

	public void setId(String value) {
		this.id = value;
	}
}

/*
 * Persists one entry for a user with a key's public id, an opt value and an error message. The
 * class has no queries of its own; it only holds what its setters are given.
 */
package de.garvovio.banking.database.vo;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "yubikey_history")
public class YubikeyHistory {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	private String errorMessage;
	private String opt;
	private String publicId;
	@ManyToOne
	private User user;

	public YubikeyHistory() {
	}

	public void setErrorMessage(String value) {
		this.errorMessage = value;
	}

	public void setOpt(String value) {
		this.opt = value;
	}

	public void setPublicId(String value) {
		this.publicId = value;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Integer getId() {
		return id;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getPublicId() {
		return publicId;
	}

	public User getUser() {
		return user;
	}
}

/*
 * Keeps one user's OpenID access, id and refresh tokens in large-object columns.
 * getOrCreateForUser loads the user's row or builds an unsaved one bound to the user. The caller
 * then sets the tokens and calls save(), and deleteByUser removes the user's rows.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "open_id_token")
public class OpenIdToken {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	/**
	 * Required by optional = false, yet no setter exists, so getOrCreateForUser is the only shown
	 * place that fills it.
	 */
	@ManyToOne(optional = false)
	private User user;
	@Lob
	private String accessToken;
	@Lob
	private String idToken;
	@Lob
	private String refreshToken;

	public OpenIdToken() {
	}

	public static int deleteByUser(User user) {
		return DB.find(OpenIdToken.class).where().eq("user", user).delete();
	}

	public static OpenIdToken findForUser(User user) {
		// Null when the user has no row.
		return DB.find(OpenIdToken.class).where().eq("user", user).setMaxRows(1).findOne();
	}

	/**
	 * The user's stored tokens, or a new unsaved entry for the user.
	 */
	public static OpenIdToken getOrCreateForUser(User user) {
		OpenIdToken token = findForUser(user);
		if (token == null) {
			token = new OpenIdToken();
			token.user = user;
		}
		return token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void save() {
		DB.save(this);
	}

	public void setAccessToken(String value) {
		this.accessToken = value;
	}

	public void setIdToken(String value) {
		this.idToken = value;
	}

	public void setRefreshToken(String value) {
		this.refreshToken = value;
	}

	public Integer getId() {
		return id;
	}
}

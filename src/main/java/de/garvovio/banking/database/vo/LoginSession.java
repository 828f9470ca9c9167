package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A login of a user. The Play session carries its id; every request renews its activity, and a
 * session idle for longer than the timeout ends.
 */
@Entity
@Table(name = "login_session")
public class LoginSession {
	private static final long serialVersionUID = 1L;

	/**
	 * Whether a user may be logged in more than once at a time; if not, a new login ends the user's
	 * other sessions. Set from bl.multipleLogin.
	 */
	public static boolean ALLOW_MULTIPLE_LOGIN;

	@Id
	private Long id;
	@ManyToOne(optional = false)
	private User user;
	private boolean active;
	private Timestamp sessionActivity;

	public LoginSession() {
	}

	/**
	 * Starts a new session of the user.
	 */
	public static LoginSession createSession(User user) {
		if (!ALLOW_MULTIPLE_LOGIN) {
			DB.createUpdate(LoginSession.class, "UPDATE LoginSession SET active = :active WHERE user = :user")
					.set("active", false).set("user", user.getId()).execute();
		}
		LoginSession session = new LoginSession();
		session.user = user;
		session.active = true;
		session.sessionActivity = new Timestamp(System.currentTimeMillis());
		DB.save(session);
		return session;
	}

	/**
	 * Renews the session if it is still active and was used within the timeout (milliseconds);
	 * otherwise ends it. Returns whether the session is (still) valid.
	 */
	public static boolean updateSession(long id, long timeout) {
		LoginSession session = DB.find(LoginSession.class, id);
		if (session == null || !session.active) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (session.sessionActivity == null || now - session.sessionActivity.getTime() > timeout) {
			session.update(session.user, false, session.sessionActivity);
			return false;
		}
		session.update(session.user, true, new Timestamp(now));
		return true;
	}

	public static void closeSession(long id) {
		DB.delete(LoginSession.class, id);
	}

	/**
	 * The session continues as the given user (a super administrator acting as that user).
	 */
	public static void impersonateUser(long id, User user) {
		LoginSession session = DB.find(LoginSession.class, id);
		if (session != null) {
			session.update(user, session.active, session.sessionActivity);
		}
	}

	/* Ebean tracks changes made by the bean's own instance methods, so a loaded session is changed here. */
	private void update(User user, boolean active, Timestamp sessionActivity) {
		this.user = user;
		this.active = active;
		this.sessionActivity = sessionActivity;
		DB.save(this);
	}

	public static int deleteByUser(User user) {
		return DB.find(LoginSession.class).where().eq("user", user).delete();
	}

	public Long getId() {
		return id;
	}

	public User getUser() {
		return user;
	}
}

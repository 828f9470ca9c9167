/*
 * Deletes login sessions that are marked inactive or whose last activity is at or before the
 * session timeout cutoff.
 */
package controllers.util;

import controllers.Setup;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.LoginSession;

import io.ebean.Expr;

import java.sql.Timestamp;
import java.util.List;

public class LoginSessionCleanUp implements Runnable {

	@Override
	public void run() {
		// SESSION_TIMEOUT is subtracted from the current milliseconds, so it counts milliseconds.
		Timestamp old = new Timestamp(System.currentTimeMillis() - Setup.SESSION_TIMEOUT);
		List<LoginSession> olds = DB.find(LoginSession.class)
			.where()
			.or(Expr.eq("active", false), Expr.le("sessionActivity", old))
			.findList();
		
		DB.deleteAll(olds);
	}

}

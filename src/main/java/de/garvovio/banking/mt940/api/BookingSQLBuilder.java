package de.garvovio.banking.mt940.api;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.CmBooking;
import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;

import io.ebean.Expr;
import io.ebean.Expression;

import java.sql.Date;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the query expression for the bookings to show: those of chosen pages and statements, of
 * accounts (their statements and the advices newer than the newest statement), and of the
 * batched transaction files of accounts. The parts are joined with OR.
 */
public class BookingSQLBuilder {

	private final List<Expression> parts = new ArrayList<>();
	private boolean singleBookingsOnly;

	public BookingSQLBuilder() {
	}

	/**
	 * With true, a collective booking with single bookings from a batched transaction file is
	 * shown as those single bookings.
	 */
	public void setSingleBookingsOnly(boolean singleBookingsOnly) {
		this.singleBookingsOnly = singleBookingsOnly;
	}

	public void addCmPage(CmPage page) {
		parts.add(Expr.eq("page", page));
	}

	public void addCmStatement(CmStatement statement) {
		parts.add(Expr.eq("statement", statement));
	}

	/**
	 * The bookings of the account's statements within its period (unbounded without one), and of
	 * its advices after the newest statement.
	 */
	public void addCMAccount(CMAccount cmAccount) {
		Account account = cmAccount.getAccount();
		Set<CmStatement.Type> adviceTypes = EnumSet.noneOf(CmStatement.Type.class);
		adviceTypes.addAll(CmStatement.StatementAndAdviceTypes);
		adviceTypes.removeAll(CmStatement.StatementTypes);
		Expression statements = Expr.in("statement.type", new ArrayList<>(CmStatement.StatementTypes));
		if (cmAccount.getPeriodStartDate() != null) {
			statements = Expr.and(statements, Expr.ge("bookingDate", new Date(cmAccount.getPeriodStartDate().getTime())));
		}
		if (cmAccount.getPeriodEndDate() != null) {
			statements = Expr.and(statements, Expr.le("bookingDate", new Date(cmAccount.getPeriodEndDate().getTime())));
		}
		Expression advices = Expr.in("statement.type", new ArrayList<>(adviceTypes));
		CmStatement newest = cmAccount.getNewestStatement();
		if (newest != null && newest.getClosingDate() != null) {
			advices = Expr.and(advices, Expr.gt("statement.closingDate", newest.getClosingDate()));
		}
		Expression own = Expr.and(Expr.eq("account", account), Expr.or(statements, advices));
		if (singleBookingsOnly) {
			List<Object> parents = DB.find(CmBooking.class).where().eq("account", account).isNotNull("parentBooking")
					.select("parentBooking").findSingleAttributeList();
			if (!parents.isEmpty()) {
				own = Expr.or(Expr.and(own, Expr.not(Expr.in("id", parents))), Expr.in("parentBooking.id", parents));
			}
		}
		parts.add(own);
	}

	/**
	 * The bookings of the account's batched transaction files.
	 */
	public void addDTIAccount(Account account) {
		parts.add(Expr.and(Expr.eq("account", account), Expr.in("statement.type", new ArrayList<>(CmStatement.DtiTypes))));
	}

	/**
	 * @param noFilter whether the user filters the bookings further (not used for the scope)
	 * @return the expression, or null when nothing was added
	 */
	public Expression getExpression(boolean noFilter) {
		if (parts.isEmpty()) {
			return null;
		}
		Expression result = parts.get(0);
		for (int i = 1; i < parts.size(); i++) {
			result = Expr.or(result, parts.get(i));
		}
		return result;
	}
}

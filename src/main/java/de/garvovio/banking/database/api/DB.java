/*
 * Forwards each call to Ebean's static io.ebean.DB facade, so the application's code reaches
 * whatever database Ebean has registered as default through one class of its own. The class keeps
 * no state and cannot be instantiated. Every method returns what Ebean returns, and transactions
 * begun here are the ones that currentTransaction, commitTransaction and endTransaction later act
 * on.
 */
package de.garvovio.banking.database.api;

import io.ebean.Query;
import io.ebean.SqlQuery;
import io.ebean.SqlUpdate;
import io.ebean.Transaction;
import io.ebean.Update;

import java.util.Collection;

/**
 * Static access to the application's Ebean database, the one DatabaseConnection registers as
 * default server.
 */
public final class DB {

	private DB() {
	}

	public static <T> Query<T> find(Class<T> beanType) {
		return io.ebean.DB.find(beanType);
	}

	public static <T> T find(Class<T> beanType, Object id) {
		return io.ebean.DB.find(beanType, id);
	}

	public static void save(Object bean) {
		io.ebean.DB.save(bean);
	}

	public static void update(Object bean) {
		io.ebean.DB.update(bean);
	}

	public static boolean delete(Object bean) {
		return io.ebean.DB.delete(bean);
	}

	public static int delete(Class<?> beanType, Object id) {
		return io.ebean.DB.delete(beanType, id);
	}

	public static int deleteAll(Collection<?> beans) {
		return io.ebean.DB.deleteAll(beans);
	}

	public static int deleteAll(Class<?> beanType, Collection<?> ids) {
		return io.ebean.DB.deleteAll(beanType, ids);
	}

	public static Transaction beginTransaction() {
		return io.ebean.DB.beginTransaction();
	}

	public static Transaction currentTransaction() {
		return io.ebean.DB.currentTransaction();
	}

	/**
	 * Commits the transaction Ebean reports as current, so one must have been begun first, for
	 * example with beginTransaction.
	 */
	public static void commitTransaction() {
		io.ebean.DB.currentTransaction().commit();
	}

	/**
	 * Does nothing when no transaction is current. Ending one that was not committed rolls it
	 * back, so this can close a finally block whether or not the commit ran.
	 */
	public static void endTransaction() {
		Transaction transaction = io.ebean.DB.currentTransaction();
		if (transaction != null) {
			transaction.end();
		}
	}

	public static <T> Update<T> createUpdate(Class<T> beanType, String ormUpdate) {
		return io.ebean.DB.createUpdate(beanType, ormUpdate);
	}

	public static SqlQuery sqlQuery(String sql) {
		return io.ebean.DB.sqlQuery(sql);
	}

	/**
	 * Same query as sqlQuery, under a second name.
	 */
	public static SqlQuery createSqlQuery(String sql) {
		return io.ebean.DB.sqlQuery(sql);
	}

	public static SqlUpdate sqlUpdate(String sql) {
		return io.ebean.DB.sqlUpdate(sql);
	}
}

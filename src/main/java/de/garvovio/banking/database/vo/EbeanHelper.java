package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.SqlUpdate;

import java.util.List;

/**
 * Bulk statements over id lists, run in slices of at most 900 ids, as the entities do elsewhere,
 * so that no statement exceeds the databases' limits for IN lists.
 */
public final class EbeanHelper {

	static final int MAX_IDS = 900;

	private EbeanHelper() {
	}

	public static int deleteById(Class<?> beanType, List<Integer> ids) {
		int count = 0;
		for (int i = 0; i < ids.size(); i += MAX_IDS) {
			count += DB.deleteAll(beanType, ids.subList(i, Math.min(i + MAX_IDS, ids.size())));
		}
		return count;
	}

	/**
	 * Runs the statement once per slice, binding the slice to its single positional parameter (written
	 * as ?1, Ebean expands it into one bind value per id).
	 */
	public static int executeUpdateWithList(String sql, List<Integer> ids) {
		int count = 0;
		for (int i = 0; i < ids.size(); i += MAX_IDS) {
			SqlUpdate update = DB.sqlUpdate(sql.replace("?", "?1"));
			update.setParameter(1, ids.subList(i, Math.min(i + MAX_IDS, ids.size())));
			count += update.execute();
		}
		return count;
	}
}

package de.garvovio.banking.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import io.ebean.ExpressionList;

/**
 * Reads and writes the settings of one application in the database (entity {@link Preference}).
 * A value is looked up in this order: the user's own value (for a user specific setting), the value of the tenant (the given tenant, or without one given the
 * tenants of the user), the global value, and last the setting's default. setValue writes on the
 * most specific of these levels the store stands for.
 */
public class DatabasePreferenceStore {

	protected final Preference.ApplicationId applicationId;
	protected final User user;
	protected final Tenant tenant;
	private final List<Tenant> tenants;

	/**
	 * A store for the user that also sees the values of the user's tenants; a null user stands for
	 * the global settings.
	 */
	public DatabasePreferenceStore(Preference.ApplicationId applicationId, User user) {
		this.applicationId = applicationId;
		this.user = user;
		this.tenant = null;
		List<Tenant> userTenants = user == null ? null : user.getTenants();
		this.tenants = userTenants == null ? Collections.emptyList() : new ArrayList<>(userTenants);
	}

	/**
	 * A store for the user within the given tenant; a null tenant leaves out the tenant values.
	 */
	public DatabasePreferenceStore(Preference.ApplicationId applicationId, User user, Tenant tenant) {
		this.applicationId = applicationId;
		this.user = user;
		this.tenant = tenant;
		this.tenants = tenant == null ? Collections.emptyList() : Collections.singletonList(tenant);
	}

	public User getUser() {
		return user;
	}

	/**
	 * @return the value in effect, or the default (which may be null)
	 */
	public String getString(DatabasePreferenceConstant pref) {
		Preference stored = findEffective(pref);
		if (stored != null) {
			return stored.getValue();
		}
		// An empty default stands for no value, as an empty field saves none.
		String defaultValue = pref.getDefaultValue();
		return defaultValue == null || defaultValue.isEmpty() ? null : defaultValue;
	}

	public boolean getBoolean(DatabasePreferenceConstant pref) {
		return Boolean.parseBoolean(getString(pref));
	}

	public int getInt(DatabasePreferenceConstant pref) {
		return (int) parse(pref, Long::parseLong, 0L).longValue();
	}

	public long getLong(DatabasePreferenceConstant pref) {
		return parse(pref, Long::parseLong, 0L);
	}

	public double getDouble(DatabasePreferenceConstant pref) {
		return parse(pref, Double::parseDouble, 0d);
	}

	public float getFloat(DatabasePreferenceConstant pref) {
		return parse(pref, Float::parseFloat, 0f);
	}

	public void setValue(DatabasePreferenceConstant pref, boolean value) {
		setValue(pref, String.valueOf(value));
	}

	public void setValue(DatabasePreferenceConstant pref, int value) {
		setValue(pref, String.valueOf(value));
	}

	/**
	 * Stores the value on the level of this store; null removes the value stored there.
	 */
	public void setValue(DatabasePreferenceConstant pref, String value) {
		String oldValue = getString(pref);
		Preference own = findOwn(pref);
		if (value == null) {
			if (own != null) {
				DB.delete(own);
			}
		} else if (own != null) {
			own.setValue(value);
			DB.update(own);
		} else {
			Preference p = new Preference();
			p.setApplicationId(applicationId);
			p.setPreferenceId(pref.getId());
			p.setUser(writesUserValue(pref) ? user : null);
			p.setTenant(writesUserValue(pref) ? null : tenant);
			p.setValue(value);
			DB.save(p);
		}
		String newValue = getString(pref);
		if (!Objects.equals(oldValue, newValue)) {
			preferenceChanged(pref, oldValue, newValue);
		}
	}

	/**
	 * Removes the value stored on the level of this store, so that the next level applies again.
	 *
	 * @return true if a value was removed
	 */
	public boolean resetPreference(DatabasePreferenceConstant pref) {
		Preference own = findOwn(pref);
		if (own == null) {
			return false;
		}
		setValue(pref, (String) null);
		return true;
	}

	/**
	 * Called after a value changed through this store; does nothing by default.
	 */
	protected void preferenceChanged(DatabasePreferenceConstant key, String oldValue, String newValue) {
	}

	private <T extends Number> T parse(DatabasePreferenceConstant pref, java.util.function.Function<String, T> parser, T fallback) {
		String s = getString(pref);
		if (s != null && !s.trim().isEmpty()) {
			try {
				return parser.apply(s.trim());
			} catch (NumberFormatException e) {
				// an unreadable stored value counts as not set
			}
		}
		String d = pref.getDefaultValue();
		if (d != null && !d.trim().isEmpty()) {
			try {
				return parser.apply(d.trim());
			} catch (NumberFormatException e) {
				// fall through
			}
		}
		return fallback;
	}

	/**
	 * A user keeps an own value for a user specific setting.
	 */
	private boolean writesUserValue(DatabasePreferenceConstant pref) {
		return user != null && pref.isUserSpecific();
	}

	private Preference findOwn(DatabasePreferenceConstant pref) {
		if (writesUserValue(pref)) {
			return find(pref, user, null);
		}
		return find(pref, null, tenant);
	}

	private Preference findEffective(DatabasePreferenceConstant pref) {
		if (writesUserValue(pref)) {
			Preference p = find(pref, user, null);
			if (p != null) {
				return p;
			}
		}
		for (Tenant t : tenants) {
			Preference p = find(pref, null, t);
			if (p != null) {
				return p;
			}
		}
		return find(pref, null, null);
	}

	private Preference find(DatabasePreferenceConstant pref, User forUser, Tenant forTenant) {
		ExpressionList<Preference> where = DB.find(Preference.class).where()
				.eq("applicationId", applicationId)
				.eq("preferenceId", pref.getId());
		where = forUser == null ? where.isNull("user") : where.eq("user", forUser);
		where = forTenant == null ? where.isNull("tenant") : where.eq("tenant", forTenant);
		List<Preference> list = where.setMaxRows(1).findList();
		return list.isEmpty() ? null : list.get(0);
	}
}

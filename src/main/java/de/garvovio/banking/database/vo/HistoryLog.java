/*
 * Shared base of the versioned entities. It holds the id, business id, creating, confirming and
 * locking users, timestamps, a version, a deleted flag and a four-eyes flag, and implements the
 * Ebean EntityBean contract itself. Every public getter and setter goes through a protected pair
 * of intercepting accessors that notify the EntityBeanIntercept, so that Ebean can load properties
 * and track changes. Ebean fills loaded rows through _ebean_setField, which marks each property as
 * loaded. save(User, boolean) sets the creator and version before storing, and equality rests on a
 * cached identity taken from the id.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.bean.EntityBean;
import io.ebean.bean.EntityBeanIntercept;
import io.ebean.bean.InterceptReadOnly;
import io.ebean.bean.InterceptReadWrite;

import java.sql.Timestamp;

import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * Base of the entities that keep a change history: who created, confirmed or locks a row, and which
 * version it is. Rows of one business object share the businessId of the original.
 *
 * Written in enhanced form, like PeriodicPayment, which relies on the property indexes 0 to 9 below.
 * Subclasses without their own enhancement are enhanced on top of it by the Ebean agent.
 */
@MappedSuperclass
public abstract class HistoryLog implements EntityBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows created before this date were migrated without a history, so history queries leave them
	 * out.
	 */
	public static final Timestamp MIGRATION_DATE = Timestamp.valueOf("2000-01-01 00:00:00");

	/**
	 * Stored by ordinal: the raw SQL of the payment sums selects current rows with version=1.
	 */
	public enum Version {
		/**
		 * Ordinals are HISTORIC 0, CURRENT 1 and EDITPROCESS 2; adding or reordering constants
		 * would change what the stored numbers mean.
		 */
		HISTORIC, CURRENT, EDITPROCESS
	}

	@Id
	private Integer id;
	/**
	 * Unlike id, not unique: several rows may carry the same value.
	 */
	private Integer businessId;
	@ManyToOne
	private User createdUser;
	private java.util.Date created;
	@ManyToOne
	private User confirmedUser;
	private java.util.Date confirmed;
	private HistoryLog.Version version;
	/**
	 * Only read and written through its accessors here; save does not touch it.
	 */
	@ManyToOne
	private User lockingUser;
	/**
	 * A null value counts as false in isDeleted, and the same holds for hasFourEyesChange.
	 */
	private Boolean deleted;
	private Boolean hasFourEyesChange;

	/**
	 * Property names by index; each name's position must match the index passed to the intercept
	 * in the accessors below and the cases of the field switches.
	 */
	public static String[] _ebean_props = new String[]{"id", "businessId", "createdUser", "created", "confirmedUser", "confirmed", "version", "lockingUser", "deleted", "hasFourEyesChange"};

	/**
	 * Tracks loaded and changed properties; every intercepting accessor calls it, so it must be
	 * set before any getter or setter runs.
	 */
	protected EntityBeanIntercept _ebean_intercept;
	/**
	 * Cached equality identity, built on first use by _ebean_getIdentity; transient, so it is not
	 * kept across serialization.
	 */
	protected transient Object _ebean_identity;

	public HistoryLog() {
		// Read-write intercept, so changes made through the setters are recorded for the next
		// save.
		_ebean_intercept = new InterceptReadWrite(this);
	}

	protected HistoryLog(EntityBean readOnly) {
		// Installs a read-only intercept instead of the read-write one.
		_ebean_intercept = new InterceptReadOnly(this);
	}

	/** The stored row with this id, or null for an unsaved bean. */
	public abstract HistoryLog findOriginalEntry();

	/** The historic copy of this row, where the subclass keeps one. */
	public abstract HistoryLog findHistoricEntry();

	/** Accepts the pending change of another user (four-eyes principle). */
	public abstract void confirm(User user, Integer id, Integer businessId);

	/** Rejects the pending change of another user (four-eyes principle). */
	public abstract void discard(User user, Integer id, Integer businessId);

	public void discard(User user) {
		// Uses this row's own id and business id, for callers that hold the bean.
		discard(user, getId(), getBusinessId());
	}

	/**
	 * Saves the row as changed by the user. A new row records its creator and creation time. With
	 * fourEyes the change waits for another user's confirmation (version EDITPROCESS); otherwise the
	 * row is the current version.
	 */
	public void save(User user, boolean fourEyes) {
		// Only an unsaved row, recognised by its null id, gets a creator and creation time, so
		// later saves keep the original ones.
		if (getId() == null) {
			setCreatedUser(user);
			// Current time in milliseconds, stored as a Timestamp in the Date-typed field.
			setCreated(new Timestamp(System.currentTimeMillis()));
		}
		if (fourEyes) {
			setVersion(Version.EDITPROCESS);
			// The flag is set here but never cleared by save, so it stays true after later saves
			// without four eyes.
			setHasFourEyesChange(Boolean.TRUE);
		} else if (getVersion() == null) {
			// Without four eyes the version is set only if none exists: a new row becomes CURRENT,
			// while a row already HISTORIC or EDITPROCESS keeps its version.
			setVersion(Version.CURRENT);
		}
		// Stores the row after all fields are set, so the creator, time and version go out in the
		// same insert or update.
		DB.save(this);
	}

	public void delete(User user) {
		DB.delete(this);
	}

	public Integer getId() {
		return _ebean_get_id();
	}

	public void setId(Integer id) {
		_ebean_set_id(id);
	}

	public Integer getBusinessId() {
		return _ebean_get_businessId();
	}

	public void setBusinessId(Integer businessId) {
		_ebean_set_businessId(businessId);
	}

	public User getCreatedUser() {
		return _ebean_get_createdUser();
	}

	/** The user who created this row. */
	public User getCreator() {
		// Same value as getCreatedUser.
		return _ebean_get_createdUser();
	}

	public void setCreatedUser(User createdUser) {
		_ebean_set_createdUser(createdUser);
	}

	public java.util.Date getCreated() {
		return _ebean_get_created();
	}

	public void setCreated(java.util.Date created) {
		_ebean_set_created(created);
	}

	public User getConfirmedUser() {
		return _ebean_get_confirmedUser();
	}

	public void setConfirmedUser(User confirmedUser) {
		_ebean_set_confirmedUser(confirmedUser);
	}

	public java.util.Date getConfirmed() {
		return _ebean_get_confirmed();
	}

	public void setConfirmed(java.util.Date confirmed) {
		_ebean_set_confirmed(confirmed);
	}

	public Version getVersion() {
		return _ebean_get_version();
	}

	public void setVersion(Version version) {
		_ebean_set_version(version);
	}

	public User getLockingUser() {
		return _ebean_get_lockingUser();
	}

	public void setLockingUser(User lockingUser) {
		_ebean_set_lockingUser(lockingUser);
	}

	public boolean isDeleted() {
		return Boolean.TRUE.equals(_ebean_get_deleted());
	}

	public void setDeleted(Boolean deleted) {
		_ebean_set_deleted(deleted);
	}

	public boolean isHasFourEyesChange() {
		return Boolean.TRUE.equals(_ebean_get_hasFourEyesChange());
	}

	public void setHasFourEyesChange(Boolean hasFourEyesChange) {
		_ebean_set_hasFourEyesChange(hasFourEyesChange);
	}

	/** True while a change of this row waits for confirmation. */
	public boolean isInProcess() {
		// Depends only on the version, not on hasFourEyesChange, so it turns false once the
		// version changes even though the flag may remain set.
		return getVersion() == Version.EDITPROCESS;
	}

public String[] _ebean_getPropertyNames() {
  return _ebean_props;
}

public String _ebean_getPropertyName(int pos) {
  return _ebean_props[pos];
}

public EntityBeanIntercept _ebean_getIntercept() {
  return _ebean_intercept;
}

public EntityBeanIntercept _ebean_intercept() {
  // Unlike _ebean_getIntercept, creates a read-write intercept when none is set, so callers of
  // this method never get null.
  if (_ebean_intercept == null) {
    _ebean_intercept = new InterceptReadWrite(this);
  }
  return _ebean_intercept;
}

protected Integer _ebean_get_id() {
  // The id getter calls preGetId rather than preGetter, so reading the id goes through its own
  // intercept hook.
  _ebean_intercept.preGetId();
  return this.id;
}

protected void _ebean_set_id(Integer v) {
  // Passes false and the raw field as the old value, unlike the other setters, which pass true and
  // read the old value through their intercepting getter.
  _ebean_intercept.preSetter(false, 0, this.id, v);
  this.id = v;
}

protected Integer _ebean_getni_id() {
  return this.id;
}

protected void _ebean_setni_id(Integer v) {
  this.id = v;
  // Marks index 0 as loaded without recording a change; the other setni accessors do the same for
  // their own index.
  _ebean_intercept.setLoadedProperty(0);
}

protected Integer _ebean_get_businessId() {
  // Lets the intercept act on index 1 before the field is read, for example by loading it if it is
  // not yet loaded.
  _ebean_intercept.preGetter(1);
  return this.businessId;
}

protected void _ebean_set_businessId(Integer v) {
  // Reads the old value through the intercepting getter, so it is loaded before the intercept
  // compares it with the new one.
  _ebean_intercept.preSetter(true, 1, _ebean_get_businessId(), v);
  this.businessId = v;
}

/**
 * Plain field read that skips the intercept.
 */
protected Integer _ebean_getni_businessId() {
  return this.businessId;
}

protected void _ebean_setni_businessId(Integer v) {
  this.businessId = v;
  _ebean_intercept.setLoadedProperty(1);
}

protected User _ebean_get_createdUser() {
  _ebean_intercept.preGetter(2);
  return this.createdUser;
}

protected void _ebean_set_createdUser(User v) {
  _ebean_intercept.preSetter(true, 2, _ebean_get_createdUser(), v);
  this.createdUser = v;
}

protected User _ebean_getni_createdUser() {
  return this.createdUser;
}

protected void _ebean_setni_createdUser(User v) {
  this.createdUser = v;
  _ebean_intercept.setLoadedProperty(2);
}

protected java.util.Date _ebean_get_created() {
  _ebean_intercept.preGetter(3);
  return this.created;
}

protected void _ebean_set_created(java.util.Date v) {
  _ebean_intercept.preSetter(true, 3, _ebean_get_created(), v);
  this.created = v;
}

protected java.util.Date _ebean_getni_created() {
  return this.created;
}

protected void _ebean_setni_created(java.util.Date v) {
  this.created = v;
  _ebean_intercept.setLoadedProperty(3);
}

protected User _ebean_get_confirmedUser() {
  _ebean_intercept.preGetter(4);
  return this.confirmedUser;
}

protected void _ebean_set_confirmedUser(User v) {
  _ebean_intercept.preSetter(true, 4, _ebean_get_confirmedUser(), v);
  this.confirmedUser = v;
}

protected User _ebean_getni_confirmedUser() {
  return this.confirmedUser;
}

protected void _ebean_setni_confirmedUser(User v) {
  this.confirmedUser = v;
  _ebean_intercept.setLoadedProperty(4);
}

protected java.util.Date _ebean_get_confirmed() {
  _ebean_intercept.preGetter(5);
  return this.confirmed;
}

protected void _ebean_set_confirmed(java.util.Date v) {
  _ebean_intercept.preSetter(true, 5, _ebean_get_confirmed(), v);
  this.confirmed = v;
}

protected java.util.Date _ebean_getni_confirmed() {
  return this.confirmed;
}

protected void _ebean_setni_confirmed(java.util.Date v) {
  this.confirmed = v;
  _ebean_intercept.setLoadedProperty(5);
}

protected HistoryLog.Version _ebean_get_version() {
  _ebean_intercept.preGetter(6);
  return this.version;
}

protected void _ebean_set_version(HistoryLog.Version v) {
  _ebean_intercept.preSetter(true, 6, _ebean_get_version(), v);
  this.version = v;
}

protected HistoryLog.Version _ebean_getni_version() {
  return this.version;
}

protected void _ebean_setni_version(HistoryLog.Version v) {
  this.version = v;
  _ebean_intercept.setLoadedProperty(6);
}

protected User _ebean_get_lockingUser() {
  _ebean_intercept.preGetter(7);
  return this.lockingUser;
}

protected void _ebean_set_lockingUser(User v) {
  _ebean_intercept.preSetter(true, 7, _ebean_get_lockingUser(), v);
  this.lockingUser = v;
}

protected User _ebean_getni_lockingUser() {
  return this.lockingUser;
}

protected void _ebean_setni_lockingUser(User v) {
  this.lockingUser = v;
  _ebean_intercept.setLoadedProperty(7);
}

protected Boolean _ebean_get_deleted() {
  _ebean_intercept.preGetter(8);
  return this.deleted;
}

protected void _ebean_set_deleted(Boolean v) {
  _ebean_intercept.preSetter(true, 8, _ebean_get_deleted(), v);
  this.deleted = v;
}

protected Boolean _ebean_getni_deleted() {
  return this.deleted;
}

protected void _ebean_setni_deleted(Boolean v) {
  this.deleted = v;
  _ebean_intercept.setLoadedProperty(8);
}

protected Boolean _ebean_get_hasFourEyesChange() {
  _ebean_intercept.preGetter(9);
  return this.hasFourEyesChange;
}

protected void _ebean_set_hasFourEyesChange(Boolean v) {
  _ebean_intercept.preSetter(true, 9, _ebean_get_hasFourEyesChange(), v);
  this.hasFourEyesChange = v;
}

protected Boolean _ebean_getni_hasFourEyesChange() {
  return this.hasFourEyesChange;
}

protected void _ebean_setni_hasFourEyesChange(Boolean v) {
  this.hasFourEyesChange = v;
  _ebean_intercept.setLoadedProperty(9);
}

public Object _ebean_getField(int _ebean_fieldIndex) {
  switch (_ebean_fieldIndex) {
  // Raw field values by index, matching _ebean_props; an index outside 0 to 9 throws.
  case 0: return this.id;
  case 1: return this.businessId;
  case 2: return this.createdUser;
  case 3: return this.created;
  case 4: return this.confirmedUser;
  case 5: return this.confirmed;
  case 6: return this.version;
  case 7: return this.lockingUser;
  case 8: return this.deleted;
  case 9: return this.hasFourEyesChange;
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

public Object _ebean_getFieldIntercept(int _ebean_fieldIndex) {
  switch (_ebean_fieldIndex) {
  // Same indexes as _ebean_getField, but read through the intercepting getters.
  case 0: return this._ebean_get_id();
  case 1: return this._ebean_get_businessId();
  case 2: return this._ebean_get_createdUser();
  case 3: return this._ebean_get_created();
  case 4: return this._ebean_get_confirmedUser();
  case 5: return this._ebean_get_confirmed();
  case 6: return this._ebean_get_version();
  case 7: return this._ebean_get_lockingUser();
  case 8: return this._ebean_get_deleted();
  case 9: return this._ebean_get_hasFourEyesChange();
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

public void _ebean_setField(int _ebean_fieldIndex, Object _ebean_value) {
  switch (_ebean_fieldIndex) {
  // Used to fill a bean: each case sets the field and marks it loaded without recording a change.
  case 0: this._ebean_setni_id((Integer) _ebean_value);break;
  case 1: this._ebean_setni_businessId((Integer) _ebean_value);break;
  case 2: this._ebean_setni_createdUser((User) _ebean_value);break;
  case 3: this._ebean_setni_created((java.util.Date) _ebean_value);break;
  case 4: this._ebean_setni_confirmedUser((User) _ebean_value);break;
  case 5: this._ebean_setni_confirmed((java.util.Date) _ebean_value);break;
  case 6: this._ebean_setni_version((HistoryLog.Version) _ebean_value);break;
  case 7: this._ebean_setni_lockingUser((User) _ebean_value);break;
  case 8: this._ebean_setni_deleted((Boolean) _ebean_value);break;
  case 9: this._ebean_setni_hasFourEyesChange((Boolean) _ebean_value);break;
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

public void _ebean_setFieldIntercept(int _ebean_fieldIndex, Object _ebean_value) {
  switch (_ebean_fieldIndex) {
  // Goes through the intercepting setters, so the intercept sees the old and new value just as for
  // a call to the public setter.
  case 0: this._ebean_set_id((Integer) _ebean_value);break;
  case 1: this._ebean_set_businessId((Integer) _ebean_value);break;
  case 2: this._ebean_set_createdUser((User) _ebean_value);break;
  case 3: this._ebean_set_created((java.util.Date) _ebean_value);break;
  case 4: this._ebean_set_confirmedUser((User) _ebean_value);break;
  case 5: this._ebean_set_confirmed((java.util.Date) _ebean_value);break;
  case 6: this._ebean_set_version((HistoryLog.Version) _ebean_value);break;
  case 7: this._ebean_set_lockingUser((User) _ebean_value);break;
  case 8: this._ebean_set_deleted((Boolean) _ebean_value);break;
  case 9: this._ebean_set_hasFourEyesChange((Boolean) _ebean_value);break;
  default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
  }
}

private Object _ebean_getIdentity() {
  // Locked on the bean so that concurrent first calls agree on one identity object.
  synchronized (this) {
    if (_ebean_identity != null) {
      return _ebean_identity;
    }
    // Index 0 is the id.
    Object id = _ebean_getField(0);
    if (id != null) {
      _ebean_identity = id;
    } else {
      // An unsaved bean gets a fresh object, and nothing here resets it after the bean is saved,
      // so the bean still equals only itself and keeps the same hash code.
      _ebean_identity = new Object();
    }
    return _ebean_identity;
  }
}

/**
 * Rows are equal when they are of the same class and have the same id; unsaved rows only equal
 * themselves.
 */
@Override
public boolean equals(Object obj) {
  if (obj == null) {
    return false;
  }
  // Beans of different subclasses never match, even with the same id.
  if (!getClass().equals(obj.getClass())) {
    return false;
  }
  // The same instance is equal without computing identities.
  if (obj == this) {
    return true;
  }
  // Two loaded rows with id 5 compare equal through their cached ids, while a bean whose identity
  // was fixed while unsaved does not equal a loaded copy of the same row.
  return _ebean_getIdentity().equals(((HistoryLog) obj)._ebean_getIdentity());
}

@Override
public int hashCode() {
  // Hashes the same cached identity as equals, so the hash stays fixed for the bean's lifetime.
  return _ebean_getIdentity().hashCode();
}

/**
 * There are no embedded properties in this class, so there is nothing to mark.
 */
public void _ebean_setEmbeddedLoaded() {
}

public boolean _ebean_isEmbeddedNewOrDirty() {
  // Nothing embedded can be new or dirty here.
  return false;
}
}

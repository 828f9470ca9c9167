/*
 * Sets out how a saved preference change is passed to its handlers. Finder holds a fixed list of
 * handler classes. For each class whose PreferenceChangedOperation annotation matches the
 * application and preference id, it creates a new instance through the no-arg constructor. It
 * injects WSClient and Messages, then calls preferenceChanged. A handler therefore keeps no
 * instance state between changes, and anything that must last has to be static.
 */
package models.preferences;

import de.garvovio.banking.api.DatabasePreferenceConstant;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import play.i18n.Messages;
import play.libs.ws.WSClient;

public interface PreferenceChangedHandler {
	void preferenceChanged(User user, Tenant tenant, String oldValue, String newValue);

	void setWSClient(WSClient wsClient);

	void setMessages(Messages messages);

	class Finder {
		/**
		 * Only classes in this list can ever be called. They are tried in this order, and one
		 * change may match more than one of them.
		 */
		private static final List<Class<? extends PreferenceChangedHandler>> handlers = new ArrayList<>();

		static {
			handlers.add(EncryptionPreferenceChangedOperation.class);
			handlers.add(EbicsTracesPreferenceChangedOperation.class);
			handlers.add(ShowAllSignedPaymentsPreferenceChangedOperation.class);
			handlers.add(SepaMandatesAdministrationChangedOperation.class);
			handlers.add(PasswordRequirementsPreferenceChangedOperation.class);
			handlers.add(HighlightNewStatementsPreferenceChangedOperation.class);
			handlers.add(UserLockedCounterChangedOperation.class);
		}

		public static void reportChangedPreference(Preference.ApplicationId applicationId, DatabasePreferenceConstant pref, User user, Tenant tenant, String oldValue, String newValue, Messages messages, WSClient wsClient) {
			for (Class<? extends PreferenceChangedHandler> clazz : handlers) {
				// A class without the annotation is skipped silently.
				if (clazz.isAnnotationPresent(PreferenceChangedOperation.class)) {
					PreferenceChangedOperation annotation = clazz.getAnnotation(PreferenceChangedOperation.class);
					if (shouldBeReported(annotation, applicationId, pref)) {
						try {
							PreferenceChangedHandler changedHandler = clazz.getDeclaredConstructor().newInstance();
							changedHandler.setWSClient(wsClient);
							changedHandler.setMessages(messages);
							changedHandler.preferenceChanged(user, tenant, oldValue, newValue);
						} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
							// A reflection failure is rethrown unchecked, and the handlers later
							// in the list are not reached.
							throw new RuntimeException(e);
						}
					}
				}
			}
		}

		private static boolean shouldBeReported(PreferenceChangedOperation annotation, Preference.ApplicationId applicationId, DatabasePreferenceConstant pref) {
			// The application must be the same enum constant, and the id must match pref.getId()
			// exactly, including case.
			if (annotation.application() == applicationId) {
				for (String id : annotation.preferenceIds()) {
					if (id.equals(pref.getId())) {
						return true;
					}
				}
			}
			return false;
		}
	}
}

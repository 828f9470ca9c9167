/*
 * Marks a PreferenceChangedHandler with the application and preference ids it handles. Finder
 * reads it by reflection, which only works because the retention is RUNTIME.
 */
package models.preferences;

import de.garvovio.banking.database.vo.Preference;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME) // Load annotation as well in annotation finder
public @interface PreferenceChangedOperation {
    Preference.ApplicationId application();

    /**
     * An id matches only when it is exactly equal, including case, to the changed preference's id.
     */
    String[] preferenceIds();
}

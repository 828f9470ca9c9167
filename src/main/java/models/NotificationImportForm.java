package models;

import play.data.validation.Constraints;

/**
 * Form bean for notification import data
 */
public final class NotificationImportForm {

	@Constraints.Required
	public Integer bankId;

	@Constraints.Required
	public String notificationType;
    
}

/*
 * Form data holding one required workspace directory path.
 */
package models;

import play.data.validation.Constraints;

public class SetupForm {

	@Constraints.Required
	public String workspaceDir;
	
}

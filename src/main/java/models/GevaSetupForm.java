/*
 * Holds required connection setup values, with a refresh interval defaulting to 30 and an order
 * type defaulting to "XGV".
 */
package models;

import play.data.validation.Constraints;

public class GevaSetupForm {

	@Constraints.Required
	public String url;

	@Constraints.Required
	public String hostId;

	@Constraints.Required
	public String customerId;

	@Constraints.Required
	public String userId;

	@Constraints.Required
	public int refreshInterval = 30;

	@Constraints.Required
	public String orderType = "XGV";

	@Constraints.Required
	public String licenseCode;

}

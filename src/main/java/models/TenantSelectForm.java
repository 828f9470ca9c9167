package models;

public class TenantSelectForm{

	public Integer tenantId;

	public Integer getSelectedTenantId() {
		// Integer.parseInt returns an int, so these comparisons unbox tenantId and compare values
		// rather than references.
		if (this.tenantId == null 
				|| this.tenantId == Integer.parseInt("0")
				|| this.tenantId == Integer.parseInt("-1")) {  // 0 and -1 are not treated as selected tenants
			return null;
		}
		return this.tenantId;
	}
}

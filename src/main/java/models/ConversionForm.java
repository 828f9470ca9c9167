package models;

import controllers.util.TenantUtils;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.Tenant;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.api.ConversionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

/**
 * Backing object for the conversion form. The fields value is a comma-separated list of field
 * names.
 */
public class ConversionForm {
	@Constraints.Required
	public String name;
	public String type;
	public boolean includeHeader;
	@Constraints.Required
	public String fieldSeparator;
	public String textSeparator;
	public String dateFormat;
	public String numberFormat;
	public String fields;
	public Integer tenantId;
	public String referer;

	public static ConversionForm fill(Conversion conversion) {
		ConversionForm toReturn = new ConversionForm();
		toReturn.name = conversion.getName();
		toReturn.type = conversion.getType().name();
		toReturn.includeHeader = conversion.isIncludeHeader();
		toReturn.fieldSeparator = conversion.getFieldSeparator();
		toReturn.textSeparator = conversion.getTextSeparator();
		toReturn.dateFormat = conversion.getDateFormat();
		toReturn.numberFormat = conversion.getNumberFormat();

		// Get fields as comma separated string. Add counter for multiple empty fields.
		StringBuilder b = new StringBuilder();
		// Each EMPTY entry gets a running counter so several empty columns stay distinct in the
		// form. For example, EMPTY, X, EMPTY gives "EMPTY0,X,EMPTY1,". Every entry, including the
		// last, is followed by a comma.
		int emptyCount = 0;
		for (Conversion.Field f : conversion.getFieldsAsList()) {
			if (f == Conversion.Field.EMPTY) {
				b.append("EMPTY").append(emptyCount);
				emptyCount++;
			} else {
				b.append(f.name());
			}
			b.append(",");
		}
		toReturn.fields = b.toString();
		// The conversion must already have a tenant.
		toReturn.tenantId = conversion.getTenant().getId();
		return toReturn;
	}

	public static ConversionForm getDefault(Locale locale) {
		ConversionForm toReturn = new ConversionForm();
		// No numberFormat is set here because validateAndSave always writes "0.00".
		toReturn.includeHeader = true;
		toReturn.fieldSeparator = ";";
		toReturn.textSeparator = "\"";
		toReturn.dateFormat = ConversionHelper.getDefaultDateFormat(locale);
		// numberFormat hardcoded in validateAndSave()
		return toReturn;
	}

	/**
	 * Only the tenant of a new conversion can be set; all other fields are always enabled.
	 *
	 * @param fieldName Name of the field
	 * @param conversionId ID of the conversion whose field is checked, or <code>null</code> if new conversion
	 * @return Whether the field is enabled (<code>true</code>) or disabled (<code>false</code>)
	 */
	public static boolean isFieldEnabled(String fieldName, Integer conversionId) {
		// Only tenantId depends on whether the conversion is new. Every other field name,
		// including unknown ones, is enabled.
		boolean isNewConversion = conversionId == null;

		if ("tenantId".equals(fieldName)) {
			return isNewConversion;
		} else {
			return(true);
		}
	}

	/**
	 * Checks the entered conversion definition for validity, and saves it if is valid.
	 * @param form The form that has been populated with the conversion as provided by the call to <code>Form.bindFromRequest</code>
	 * @param conversion The conversion to be updated. The conversion will only be saved in case there are no validation errors.
	 * @param user The user that carries out the update. Used to check and resolve {@link #tenantId}.
	 * @param locale The locale required to provide potential error messages in \"no valid name\" cases
	 * @return the passed form parameter, with validation error appended if occurred
	 */
	public Form<ConversionForm> validateAndSave(Form<ConversionForm> form, Conversion conversion, User user, Locale locale) {
		// Existing conversions keep their stored tenant, which is checked and used for the name
		// lookup. Only new conversions take the tenant from the form.
		Integer effectiveTenantId = isFieldEnabled("tenantId", conversion.getId()) ? tenantId : conversion.getTenant().getId();
		String errorMessage = TenantUtils.checkTenantId(effectiveTenantId, user);
		if (errorMessage != null) {
			return form.withError("tenantId", errorMessage);
		}
		Tenant tenant = TenantUtils.getTenantByIdAndUser(effectiveTenantId, user);

		switch (Conversion.nameIsValid(conversion, name, tenant)) {
		case EXISTS:
			return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
		case EMPTY:
			return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.error.empty"));
		case VALID:
		default:
			if (isFieldEnabled("name", conversion.getId())) {
				conversion.setName(name);
			}
			if (isFieldEnabled("type", conversion.getId())) {
				// Enum.valueOf throws on a null type or an unknown name.
				conversion.setType(Conversion.Type.valueOf(type));
			}
			if (isFieldEnabled("includeHeader", conversion.getId())) {
				conversion.setIncludeHeader(includeHeader);
			}
			if (isFieldEnabled("fieldSeparator", conversion.getId())) {
				conversion.setFieldSeparator(ConversionHelper.getSeparator(fieldSeparator, locale));
			}
			if (isFieldEnabled("textSeparator", conversion.getId())) {
				conversion.setTextSeparator(ConversionHelper.getSeparator(textSeparator, locale));
			}
			if (isFieldEnabled("dateFormat", conversion.getId())) {
				conversion.setDateFormat(dateFormat);
			}
			// The number format is not editable in the form, so a standard value is always used.
			conversion.setNumberFormat("0.00");

			if (isFieldEnabled("fields", conversion.getId())) {
				conversion.setFieldsAsList(buildFieldList());
			}
			if (isFieldEnabled("tenantId", conversion.getId())) {
				conversion.setTenant(tenant);
			}
			conversion.save();
			return form;
		}
	}

	/** Create field list for conversion form. */
	private List<Integer> buildFieldList() {
		List<Integer> toReturn = new ArrayList<>();
		// split drops the trailing empty string left by the final comma. The length check skips
		// empty tokens from doubled commas.
		String[] fieldArray = fields.split(",");
		for (String s : fieldArray) {
			if (s.length() != 0) {
				Conversion.Field f;
				// Any token starting with EMPTY maps to EMPTY whatever counter follows it. Other
				// unknown names make valueOf throw.
				if (s.startsWith("EMPTY")) {
					f = Conversion.Field.EMPTY;
				} else {
					f = Conversion.Field.valueOf(s);
				}
				// The conversion stores field IDs, not names.
				toReturn.add(f.getId());
			}
		}
		return toReturn;
	}
}

/*
 * Backs a form that edits a participant made of a company record and a contact person. Static
 * helpers list the companies reachable through the user's tenants, either as select options or as
 * a Base64 JSON blob for client script, and report whether any exist. Constructors prefill the
 * fields from the first company found or from an existing contact person. validate checks every
 * field and fills unsaved company and contact objects to test uniqueness; store fills and saves
 * them, company first. A negative or null companyId stands for a new company throughout, and
 * deleteCompanies removes selected companies the user can reach with one bulk statement.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;
import controllers.util.TenantUtils;

import de.garvovio.banking.awzel.api.AwzelApi;
import de.garvovio.banking.awzel.api.CountryProvider;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelParticipantCompany;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;
import de.garvovio.banking.database.vo.User;

import io.ebean.Query;
import io.ebean.Update;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

public final class AwvParticipantForm {

	/**
	 * Each label joins name and institute id with " - " when both are non-empty, uses whichever is
	 * present otherwise, and is empty when neither is. The optional first entry has value "-1",
	 * which validate and store treat as a new company.
	 */
	public static Seq<Tuple2<String, String>> getCompanies(User user, boolean addEmptyField, String emptyFieldText) {
		List<Tuple2<String, String>> result = new ArrayList<Tuple2<String, String>>();
		StringBuilder builder = new StringBuilder();
		for (AwzelParticipantCompany company : getCompanyVos(user)) {
			builder.setLength(0);
			if (company.getName() != null && company.getName().length() > 0) {
				builder.append(company.getName());
			}
			if (company.getInstituteId() != null && company.getInstituteId().length() > 0) {
				if (builder.length() > 0) {
					builder.append(" - ");
				}
				builder.append(company.getInstituteId());
			}
			// The option value is the company id as a string; the label is passed through
			// Utils.addZWNJ as it stands.
			result.add(Scala.Tuple(String.valueOf(company.getCompanyId()), Utils.addZWNJ(builder.toString())));
		}
		if (addEmptyField)  {
			result.add(0, Scala.Tuple("-1", emptyFieldText));
		}
		return Scala.toSeq(result);
	}
	
	public static String loadJsParameters(User user, Form<AwvParticipantForm> form) {
		ObjectNode resultJson = Json.newObject();
		
		// Lets client script know the company part of the submitted form failed, using the field
		// keys listed in hasFormCompanyErrors.
		resultJson.put("hasFormCompanyErrors", hasFormCompanyErrors(form));
		
		// One JSON object per reachable company with its id, address fields and institute id under
		// "number"; tenantId is added only when the company has a tenant.
		ArrayNode companiesNode = resultJson.putArray("companies");
		for (AwzelParticipantCompany company : getCompanyVos(user)) {
			ObjectNode companyNode = companiesNode.addObject();
			companyNode.put("id", company.getCompanyId());
			if (company.getTenant() != null) {
				companyNode.put("tenantId", company.getTenant().getId());
			}
			companyNode.put("number", company.getInstituteId());
			companyNode.put("name", company.getName());
			companyNode.put("street", company.getStreet());
			companyNode.put("postbox", company.getPostOfficeBox());
			companyNode.put("postcode", company.getZipCode());
			companyNode.put("town", company.getTown());
			companyNode.put("country", company.getCountry());
		}
		
		// Serialized as ASCII JSON, then Base64-encoded so the blob contains only plain ASCII
		// characters.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
	
	private static List<AwzelParticipantCompany> getCompanyVos(User user) {
		List<AwzelParticipantCompany> result = new ArrayList<AwzelParticipantCompany>();
		// The query covers every tenant of the user; findEach streams the rows into the list in
		// query order.
		Query<AwzelParticipantCompany> query = AwzelParticipantCompany.findAll(user.getTenants());
		query.findEach(t -> {
			result.add(t);
		});
		return result;
	}
	
	/**
	 * Checks whether companies are already defined for the user or not.
	 * 
	 * @param user
	 * @return true if the user has no companies defined, otherwise false.
	 */
	public static boolean isNoCompany(User user) {
		// True when no company is reachable through any of the user's tenants.
		List<AwzelParticipantCompany> list = getCompanyVos(user);
		return list == null || list.isEmpty();
	}

	/**
	 * Checks whether the given form has errors on the company fields.
	 * 
	 * @param form
	 */
	private static boolean hasFormCompanyErrors(Form<AwvParticipantForm> form) {
		// A form without errors short-circuits; otherwise only errors whose key is one of the
		// company fields, including the summary key "company", count.
		if (!form.hasErrors()) {
			return false;
		}
		List<String> companyFieldKeys = Arrays.asList("company", "companyId", "companyNumber", "companyName",
				"companyStreet", "companyPostbox", "companyPostcode", "companyTown", "companyCountry",
				"companyTenantId");
		for (ValidationError error : form.errors()) {
			if (companyFieldKeys.contains(error.key())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Null gives a required error; a negative value means a new company; zero or more must resolve
	 * through getById for the user.
	 */
	public Integer companyId;
	public String companyNumber;
	public String companyName;
	public String companyStreet;
	public String companyPostbox;
	public String companyPostcode;
	public String companyTown;
	public String companyCountry;
	public Integer companyTenantId;
	
	public String contactTitle;
	public String contactFirstname;
	public String contactLastname;
	public String contactDepartment;
	public String contactPhone;
	public String contactFax;
	public String contactEmail;
	public String contactExtranetId;
	
	/**
	 * Selection text parsed into ids by GeneralUtils.getSelectionIds in deleteCompanies.
	 */
	public String companiesToDelete;
	
	/**
	 * Empty constructor used when the form is bound from a request.
	 */
	public AwvParticipantForm() {
		
	}
	
	public AwvParticipantForm(User user) {
		Query<AwzelParticipantCompany> query = AwzelParticipantCompany.findAll(user.getTenants());
		// Only the first row the query returns is used, so which company prefills the form depends
		// on the query's order.
		query.setMaxRows(1);
		AwzelParticipantCompany company = query.findOne();
		if (company != null) {
			companyId = company.getCompanyId();
			companyNumber = company.getInstituteId();
			companyName = company.getName();
			companyStreet = company.getStreet();
			companyPostbox = company.getPostOfficeBox();
			companyPostcode = company.getZipCode();
			companyTown = company.getTown();
			companyCountry = company.getCountry();
			companyTenantId = company.getTenant().getId();
		}
	}
	
	public AwvParticipantForm(AwzelParticipantContactPerson participant) {
		if (participant.getCompany() != null) {
			companyId = participant.getCompany().getCompanyId();
			companyNumber = participant.getCompany().getInstituteId();
			companyName = participant.getCompany().getName();
			companyStreet = participant.getCompany().getStreet();
			companyPostbox = participant.getCompany().getPostOfficeBox();
			companyPostcode = participant.getCompany().getZipCode();
			companyTown = participant.getCompany().getTown();
			companyCountry = participant.getCompany().getCountry();
			// The tenant id is copied only when the company has a tenant, so it can stay null.
			if (participant.getCompany() != null && participant.getCompany().getTenant() != null) {
				companyTenantId = participant.getCompany().getTenant().getId();
			}
		}
		
		contactTitle = participant.getTitle();
		contactFirstname = participant.getFirstName();
		contactLastname = participant.getSurname();
		contactDepartment = participant.getDepartment();
		contactPhone = participant.getPhone();
		contactFax = participant.getFax();
		contactEmail = participant.getEmail();
		contactExtranetId = participant.getExtranetId();
	}
	
	/**
	 * Returns the form with all errors found; the participant and company objects filled here are
	 * never saved and serve only the uniqueness check at the end.
	 */
	public Form<AwvParticipantForm> validate(Form<AwvParticipantForm> form, User user,
			AwzelParticipantContactPerson participant,
			Messages messages) {
		Form<AwvParticipantForm> resultForm = form;

		if (companyId == null) {
			resultForm = resultForm.withError("company", "error.required");
		}
		else {
			if (companyId.intValue() >= 0) {
				// companyId should be a valid id when it has a value
				// that does not represent an addition to the list of
				// companies.
				AwzelParticipantCompany company = AwzelParticipantCompany.getById(companyId, user);
				if (company == null) {
					resultForm = resultForm.withError("company", "error.invalid");
				}
			}
		}
		
		if (companyNumber == null || companyNumber.isEmpty()) {
			resultForm = resultForm.withError("companyNumber", "error.required");
		}
		else {
			// Exactly eight ASCII digits, so a seven-digit number or one containing a space is
			// invalid.
			if (!companyNumber.matches("[0-9]{8}")) {
				resultForm = resultForm.withError("companyNumber", "error.invalid");
			}
		}
		if (companyName == null || companyName.isEmpty()) {
			resultForm = resultForm.withError("companyName", "error.required");
		}
		if (companyCountry == null || companyCountry.isEmpty()) {
			resultForm = resultForm.withError("companyCountry", "error.required");
		}
		else if (! companyCountry.equals(Locale.GERMANY.getCountry())) {
			// Detect the default locale to get the default country proposal.
			// Check if the given country is in the proposal.
			if (new CountryProvider(Locale.getDefault()).getCountryNameByISOCode(companyCountry) == null) {
				resultForm = resultForm.withError("companyCountry", "error.invalid");
			}
		}
		
		if (companyTenantId != null) {
			// The tenant is checked only when one was chosen; a null tenant id is passed on to
			// getTenantByIdAndUser unchanged.
			String error = TenantUtils.checkTenantId(companyTenantId, user);
			if (error != null) {
				resultForm = resultForm.withError("companyTenantId", error);
			}
		}
		
		// Only company checks have run so far, but errors already on the incoming form also
		// trigger this summary error under "company".
		if (resultForm.hasErrors()) {
			// If the form has an error(s) we add another
			// error message to the "company" field.
			// It informs the user that at least one field is invalid, but
			// not which one.
			resultForm = resultForm.withError("company", "awv.participants.error.invalidcompany");
		}
		
		if (contactLastname == null || contactLastname.length() == 0) {
			resultForm = resultForm.withError("contactLastname", "error.required");
		}
		
		// Phone and fax use the same AwzelApi pattern; fax is optional, phone required.
		if (contactPhone == null || contactPhone.length() == 0) {
			resultForm = resultForm.withError("contactPhone", "error.required");
		}
		else if (!AwzelApi.PHONE_PATTERN.matcher(contactPhone).matches()) {
			resultForm = resultForm.withError("contactPhone", "error.invalid");
		}
		
		if (contactFax != null && contactFax.length() > 0) {
			if (!AwzelApi.PHONE_PATTERN.matcher(contactFax).matches()) {
				resultForm = resultForm.withError("contactFax", "error.invalid");
			}
		}
		
		if (contactEmail == null || contactEmail.length() == 0) {
			resultForm = resultForm.withError("contactEmail", "error.required");
		}
		else if (!AwzelApi.SIMPLE_MAIL_PATTERN.matcher(contactEmail).matches()) {
			resultForm = resultForm.withError("contactEmail", "error.invalid");
		}
		
		// The extranet id is optional and only checked against its pattern when non-empty.
		if (contactExtranetId != null && contactExtranetId.length() > 0) {
			if (!AwzelApi.EXTRANET_ID_PATTERN.matcher(contactExtranetId).matches()) {
				resultForm = resultForm.withError("contactExtranetId", "error.invalid");
			}
		}
		
		// A missing participant is replaced by a new one so the uniqueness check below can still
		// run.
		if (participant == null) {
			participant = new AwzelParticipantContactPerson();
		}
		
		AwzelParticipantCompany companyVO;
		// Same branching as store: null or negative ids build a new company, others load the
		// existing one for the user.
		if (companyId == null || companyId.intValue() < 0) {
			companyVO = new AwzelParticipantCompany();
		}
		else {
			companyVO = AwzelParticipantCompany.getById(companyId, user);
		}
		// getById failed, and the error was already added above, so the uniqueness check is
		// skipped.
		if (companyVO == null) {
			// Unknown company id, already reported as invalid.
			return resultForm;
		}
		companyVO.setInstituteId(companyNumber);
		companyVO.setName(companyName);
		companyVO.setStreet(companyStreet);
		companyVO.setPostOfficeBox(companyPostbox);
		companyVO.setZipCode(companyPostcode);
		companyVO.setTown(companyTown);
		companyVO.setCountry(companyCountry);
		companyVO.setTenant(TenantUtils.getTenantByIdAndUser(companyTenantId, user));
		
		participant.setCompany(companyVO);
		participant.setTitle(contactTitle);
		participant.setFirstName(contactFirstname);
		participant.setSurname(contactLastname);
		participant.setDepartment(contactDepartment);
		participant.setPhone(contactPhone);
		participant.setFax(contactFax);
		participant.setEmail(contactEmail);
		participant.setExtranetId(contactExtranetId);
		// The global error is added on top of any field errors already collected.
		if (! participant.isUnique()) {
			return resultForm.withGlobalError(messages.at("awv.participants.alreadyexists"));
		}
		
		return resultForm;
	}
	
	public void store(User user) {
		store(new AwzelParticipantContactPerson(), user);
	}
	
	/**
	 * Relies on validate having confirmed that a non-negative companyId resolves for this user.
	 */
	public void store(AwzelParticipantContactPerson participant, User user) {
		AwzelParticipantCompany companyVO;
		if (companyId == null || companyId.intValue() < 0) {
			companyVO = new AwzelParticipantCompany();
		}
		else {
			companyVO = AwzelParticipantCompany.getById(companyId, user);
		}
		companyVO.setInstituteId(companyNumber);
		companyVO.setName(companyName);
		companyVO.setStreet(companyStreet);
		companyVO.setPostOfficeBox(companyPostbox);
		companyVO.setZipCode(companyPostcode);
		companyVO.setTown(companyTown);
		companyVO.setCountry(companyCountry);
		companyVO.setTenant(TenantUtils.getTenantByIdAndUser(companyTenantId, user));
		
		// The company is saved before the participant so the participant refers to a stored
		// company row.
		companyVO.save();
		
		participant.setCompany(companyVO);
		participant.setTitle(contactTitle);
		participant.setFirstName(contactFirstname);
		participant.setSurname(contactLastname);
		participant.setDepartment(contactDepartment);
		participant.setPhone(contactPhone);
		participant.setFax(contactFax);
		participant.setEmail(contactEmail);
		participant.setExtranetId(contactExtranetId);

		participant.save();
	}
	
	public int deleteCompanies(User user) {
		if (companiesToDelete == null || companiesToDelete.isEmpty()) {
			return 0;
		}
		
		// Ids that getById does not resolve for this user are dropped, so only companies reachable
		// through the user's tenants are deleted.
		List<Integer> ids = GeneralUtils.getSelectionIds(companiesToDelete);
		ids.removeIf(id -> AwzelParticipantCompany.getById(id, user) == null);
		if (ids.isEmpty()) {
			return 0;
		}
		
		Update<AwzelParticipantCompany> delete;
		// One id is bound as a scalar parameter, several as a list for the IN clause.
		if (ids.size() == 1) {
			delete = DB.createUpdate(AwzelParticipantCompany.class, 
					"DELETE FROM AwzelParticipantCompany WHERE companyId = :id");
			delete.set("id", ids.get(0));
		}
		else {
			delete = DB.createUpdate(AwzelParticipantCompany.class, 
					"DELETE FROM AwzelParticipantCompany WHERE companyId IN (:ids)");
			delete.set("ids", ids);
		}
		
		// Returns the number of deleted rows, 0 when nothing valid was selected, and -1 after
		// logging a failed statement.
		try {
			return delete.execute();
		}
		catch (Exception e) {
			BLLoggerPlay.warning("Failed to delete company!", e);
			return -1;
		}
	}
}

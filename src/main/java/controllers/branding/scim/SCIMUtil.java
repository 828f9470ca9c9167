/*
 * Static helpers for the SCIM endpoint: they read request JSON fields by dotted paths, turn a User
 * into SCIM user JSON, build SCIM error responses, and resolve group and user references from JSON
 * arrays into SCIMGroup and User objects. The membership helpers build on getGroups and getUsers,
 * which resolve every reference up front and throw ErrorResultException (400 for an unparsable
 * UUID, 404 for an unknown one) before the caller's loop changes any membership. The setter and
 * membership helpers return true only when something changed, OR-combining the results inside
 * loops.
 */
package controllers.branding.scim;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.garvovio.banking.database.vo.User;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

public abstract class SCIMUtil {

	/**
	 * A missing field and a field whose text is empty both fall back to defaultValue. asText also
	 * turns non-text nodes into text, so a boolean true comes back as "true". A warning is logged
	 * only when a non-empty default is actually used.
	 */
	public static String getOptionalJsonFieldValue(JsonNode json, String jsonKey, String defaultValue) {
		JsonNode field = getJsonFieldInternal(json, jsonKey);
		String fieldContent = field == null ? null : field.asText();

		if (fieldContent != null && !fieldContent.isEmpty()) {
			return fieldContent;
		} else {
			if (defaultValue != null && !defaultValue.isEmpty()) {
				SCIMApiEndpoint.SCIM_LOGGER.warn("Could not find JSON field '" + jsonKey + "', using default value '" + defaultValue + "' instead.");
			}
			return defaultValue;
		}
	}

	public static String getMandatoryJsonFieldValue(JsonNode json, String jsonKey) throws SCIMApiEndpoint.MandatoryFieldMissingException {
		// textValue yields null for a field that exists but is not a JSON string, such as a
		// number, so only a missing field throws.
		return getMandatoryJsonField(json, jsonKey).textValue();
	}

	public static JsonNode getMandatoryJsonField(JsonNode json, String jsonKey) throws SCIMApiEndpoint.MandatoryFieldMissingException {
		JsonNode field = getJsonFieldInternal(json, jsonKey);
		if (field == null) {
			throw new SCIMApiEndpoint.MandatoryFieldMissingException("Could not find mandatory JSON field '" + jsonKey + "'!");
		}
		return field;
	}

	/**
	 * Walks one path element per loop step, e.g. "name.givenName" reads json.get("name") and then
	 * get("givenName"). A missing element, or a step into a non-object, gives null. A key made
	 * only of dots splits into no elements and reaches the final return null.
	 */
	public static JsonNode getJsonFieldInternal(JsonNode json, String jsonKey) {
		String[] path = jsonKey.split("\\.");

		for (int i = 0; i < path.length; i++) {
			JsonNode pathElement = json.get(path[i]);

			// terminate immediately if you encounter path element that is not member of json
			if (pathElement == null) {
				return null;
			}

			// terminate if you encounter last path element
			if (i == path.length - 1) {
				return pathElement;
			}

			// update the current json node to move on with the loop
			json = pathElement;
		}

		return null;
	}

	/**
	 * Logs an error with the provided description and an exception (if provided).
	 */
	public static void logError(String description, Exception exception) {
		// A null description is treated as empty, so the log line then starts directly with the
		// exception message.
		description = description == null  ? "" : description;
		String exceptionDescription = "";

		if (exception != null) {
			description = description.isEmpty() ? description : description + "\n";
			// Joins the stack frames so that each one sits on its own tab-indented line under the
			// exception message.
			String stacktrace = "\n\t" + Arrays
			                                .stream(exception.getStackTrace())
			                                .map(StackTraceElement::toString)
			                                .reduce((s1, s2) -> s1 + "\n\t" + s2)
			                                .orElse("");
			exceptionDescription = exception.getMessage() + stacktrace;
		}

		SCIMApiEndpoint.SCIM_LOGGER.error(description + exceptionDescription);
	}

	/**
	 * Always answers 405 without a scimType. The Jackson exception is declared because errorResult
	 * serialises the body.
	 */
	public static Result cannotProcess(String methodName, String resourceType) throws JsonProcessingException {
		String message =
			"Received a '" + methodName + "' call for resource type '" + resourceType + "' which cannot be processed by" + " the" +
			" " + "Server" + ".";
		return errorResult(Http.Status.METHOD_NOT_ALLOWED, message, null);
	}

	public static Result errorResult(SCIMApiEndpoint.ErrorResultException exception) throws JsonProcessingException {
		return errorResult(exception.getStatusCode(), exception.getDescription(), exception.getScimType());
	}

	/**
	 * The body has "status", an optional "detail" and "scimType", and the SCIM error schema URN.
	 * It is sent with the status code as its HTTP status and the application/scim+json content
	 * type. Every error is also logged as a warning.
	 */
	public static Result errorResult(int statusCode, String description, SCIMApiEndpoint.ScimErrorResponseType scimType) throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = mapper.createObjectNode();

		rootNode.put("status", statusCode);
		if (description != null) {
			rootNode.put("detail", description);
		}
		if (scimType != null) {
			rootNode.put("scimType", scimType.toString());
		}

		ArrayNode schemas = mapper.createArrayNode();
		schemas.add("urn:ietf:params:scim:api:messages:2.0:Error");
		rootNode.set("schemas", schemas);

		String payload = mapper.writeValueAsString(rootNode);

		SCIMApiEndpoint.SCIM_LOGGER.warn("Returned error status: [" + statusCode + "] " + description);
		return Results.status(statusCode, payload).as("application/scim+json");
	}

	/**
	 * A non-null passwordToInclude marks a newly created user: the plain password is then written
	 * into the JSON and meta gets created and lastModified set to the current instant. Without it,
	 * meta holds only resourceType and location.
	 */
	public static ObjectNode getJsonUserRepresentation(
		User forUser, ObjectMapper mapper, char[] passwordToInclude, boolean includeGroupMemberships) {
		boolean newUser = passwordToInclude != null;
		ObjectNode rootNode = mapper.createObjectNode();

		String uuid = forUser.getOrCreateUUID().toString();
		rootNode.put("id", uuid);
		rootNode.put("userName", forUser.getName());

		boolean hasGivenName = forUser.getGivenName() != null && !forUser.getGivenName().isEmpty();
		boolean hasFamilyName = forUser.getFamilyName() != null && !forUser.getFamilyName().isEmpty();

		// The name object is omitted entirely when both names are null or empty, and each part is
		// added only if present.
		if (hasGivenName || hasFamilyName) {
			ObjectNode nameNode = mapper.createObjectNode();
			if (hasGivenName) {
				nameNode.put("givenName", forUser.getGivenName());
			}
			if (hasFamilyName) {
				nameNode.put("familyName", forUser.getFamilyName());
			}
			rootNode.set("name", nameNode);
		}

		// The single stored email is written as the one primary work address.
		if (forUser.getEmail() != null && !forUser.getEmail().isEmpty()) {
			ArrayNode emailsNode = mapper.createArrayNode();

			ObjectNode workEmailNode = mapper.createObjectNode();
			workEmailNode.put("value", forUser.getEmail());
			workEmailNode.put("type", "work");
			workEmailNode.put("primary", true);

			emailsNode.add(workEmailNode);
			rootNode.set("emails", emailsNode);
		}

		rootNode.put("active", isUserActive(forUser));
		if (passwordToInclude != null) {
			rootNode.put("password", new String(passwordToInclude));
		}

		Timestamp lastLogin = forUser.getLastLogin();
		if (lastLogin != null) {
			rootNode.put("lastLogin", lastLogin.toString());
		}
		else {
			// A missing last login is written as the text "null", not as a JSON null.
			rootNode.put("lastLogin", "null");
		}

		if (includeGroupMemberships) {
			ArrayNode groupsNode = mapper.createArrayNode();
			for (SCIMGroup group : SCIMGroup.getGroups(forUser)) {
				String groupUUID = group.getUUID().toString();
				ObjectNode groupNode = mapper.createObjectNode();
				groupNode.put("value", groupUUID);
				groupNode.put("displayName", group.getDisplayName());
				// The $ref and the meta location below are built from the reverse route for the
				// read action, with resource type and UUID.
				groupNode.put("$ref", controllers.branding.scim.routes.SCIMApiEndpoint.read("Groups", groupUUID).toString());

				groupsNode.add(groupNode);
			}
			rootNode.set("groups", groupsNode);
		}

		ArrayNode schemas = mapper.createArrayNode();
		schemas.add("urn:ietf:params:scim:schemas:core:2.0:User");
		rootNode.set("schemas", schemas);

		ObjectNode metaNode = mapper.createObjectNode();
		metaNode.put("resourceType", "User");

		if (newUser) {
			String utcNow = Instant.now().toString();
			metaNode.put("created", utcNow);
			metaNode.put("lastModified", utcNow);
		}

		metaNode.put("location", controllers.branding.scim.routes.SCIMApiEndpoint.read("Users", uuid).toString());
		rootNode.set("meta", metaNode);

		return rootNode;
	}

	public static UUID parseUUID(String uuidString) throws SCIMApiEndpoint.ErrorResultException {
		try {
			// Any failure, including a null input, becomes a 400 with scimType INVALID_VALUE that
			// quotes the rejected text.
			return UUID.fromString(uuidString);
		}
		catch (Exception e) {
			throw new SCIMApiEndpoint.ErrorResultException(
				Http.Status.BAD_REQUEST, "Cannot parse '" + uuidString + "' as UUID!", SCIMApiEndpoint.ScimErrorResponseType.INVALID_VALUE);
		}
	}

	public static boolean isUserActive(User user) {
		// A user is active unless the login or the signature error counter equals exactly 99.
		return !(user.getErrorCounter() == 99 || user.getErrorSignCounter() == 99);
	}

	/**
	 * @return The first work email from the JSON base node, null if there is no email node or no work email node
	 */
	public static String getWorkEmailFromBaseNode(JsonNode jsonNode) {
		if (jsonNode.get("emails") != null) {
			JsonNode emailsNode = jsonNode.get("emails");
			return SCIMUtil.getWorkEmailFromEmailsNode(emailsNode);
		}

		return null;
	}

	/**
	 * @return true only if there is a list of emails provided in this JSON node
	 */
	public static boolean hasEmailBaseNode(JsonNode jsonNode) {
		return jsonNode.get("emails") != null;
	}

	/**
	 * @return The first work email from the JSON emails node, null if there is no work email node
	 */
	public static String getWorkEmailFromEmailsNode(JsonNode emailsNode) {
		// Only the first entry typed "work" counts: if it has no value, null is returned even when
		// a later work entry has one. Entries without a type are skipped.
		if (!emailsNode.isArray()) {
			return null;
		}

		Iterator<JsonNode> it = emailsNode.elements();
		while (it.hasNext()) {
			JsonNode emailNode = it.next();

			String type = emailNode.get("type") != null ? emailNode.get("type").textValue() : null;
			if ("work".equals(type)) {
				return emailNode.get("value") != null ? emailNode.get("value").textValue() : null;
			}
		}
		return null;
	}

	public static List<SCIMGroup> getGroups(JsonNode groupsNode) throws SCIMApiEndpoint.ErrorResultException {
		// A non-array returns null. Entries without a string value are skipped. An unknown group
		// gives 404. An empty array returns an empty list; a non-empty array without any usable
		// entry gives 400.
		if (!groupsNode.isArray()) {
			return null;
		}

		List<SCIMGroup> groups = new ArrayList<>();

		Iterator<JsonNode> it = groupsNode.elements();
		while (it.hasNext()) {
			JsonNode groupNode = it.next();

			String groupUUIDString = groupNode.get("value") != null ? groupNode.get("value").textValue() : null;
			if (groupUUIDString != null) {
				// A malformed value throws 400 from parseUUID before any lookup. Duplicate values
				// give duplicate list entries.
				UUID groupUUID = parseUUID(groupUUIDString);
				SCIMGroup group = SCIMGroup.getGroup(groupUUID);
				if (group == null) {
					throw new SCIMApiEndpoint.ErrorResultException(Http.Status.NOT_FOUND, "Group '" + groupUUIDString + "' does not exist!", null);
				}
				groups.add(group);
			}
		}

		if (groups.isEmpty() && groupsNode.size() > 0) {
			throw new SCIMApiEndpoint.ErrorResultException(Http.Status.BAD_REQUEST, "Could not find 'value' field in groups node!",
			                               SCIMApiEndpoint.ScimErrorResponseType.INVALID_VALUE);
		}
		else {
			return groups;
		}
	}

	public static List<User> getUsers(JsonNode usersNode) throws SCIMApiEndpoint.ErrorResultException {
		// Unlike getGroups, a non-empty array with no value entries yields an empty list, not
		// an error.
		if (!usersNode.isArray()) {
			return null;
		}

		List<User> users = new ArrayList<>();

		Iterator<JsonNode> it = usersNode.elements();
		while (it.hasNext()) {
			JsonNode userNode = it.next();

			String userUUIDString = userNode.get("value") != null ? userNode.get("value").textValue() : null;
			if (userUUIDString != null) {
				// A malformed UUID throws 400 and an unknown one throws 404, as in getGroups.
				UUID userUUID = parseUUID(userUUIDString);
				User user = User.getByUUID(userUUID);
				if (user == null) {
					throw new SCIMApiEndpoint.ErrorResultException(Http.Status.NOT_FOUND, "User '" + userUUIDString + "' does not exist!", null);
				}
				users.add(user);
			}
		}

		return users;
	}

	public static boolean setUserName(User user, String newUserName) {
		// Null means "leave unchanged" here, whereas the family name, given name and email setters
		// below store a null and so clear the field.
		if (newUserName != null && !newUserName.equals(user.getName())) {
			user.setName(newUserName);
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean setUserFamilyName(User user, String newFamilyName) {
		// Objects.equals treats null as equal to null, so clearing an already empty field reports
		// no change.
		if (!Objects.equals(newFamilyName, user.getFamilyName())) {
			user.setFamilyName(newFamilyName);
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean setUserGivenName(User user, String newGivenName) {
		if (!Objects.equals(newGivenName, user.getGivenName())) {
			user.setGivenName(newGivenName);
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean setUserEmail(User user, String newEmail) {
		if (!Objects.equals(newEmail, user.getEmail())) {
			user.setEmail(newEmail);
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean setUserActiveStatus(User user, Boolean newActiveStatus) {
		// A null status changes nothing. Comparing with isUserActive keeps an already active or
		// locked user from being reset or locked again. Activation clears both error counters,
		// while deactivation calls lock().
		if (newActiveStatus != null && newActiveStatus != isUserActive(user)) {
			if (newActiveStatus) {
				user.resetLoginErrorCounter();
				user.resetSignatureErrorCounter();
			}
			else {
				user.lock();
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @return true if the user was modified
	 */
	public static boolean addUserToGroups(User user, JsonNode groupsArrayNode) throws SCIMApiEndpoint.ErrorResultException {
		boolean userIsModified = false;

		// All groups are resolved before the loop, so an unknown group throws before this user
		// joins any of them. A non-array node adds nothing and returns false.
		List<SCIMGroup> groups = getGroups(groupsArrayNode);
		if (groups != null) {
			for (SCIMGroup group : groups) {
				userIsModified |= group.setMembershipStatus(user, true);
			}
		}

		return userIsModified;
	}

	/**
	 * @return true if the group was modified
	 */
	public static boolean addUsersToGroup(SCIMGroup group, JsonNode usersArrayNode) throws SCIMApiEndpoint.ErrorResultException {
		boolean groupIsModified = false;

		// A non-array node gives null and leaves the group as it is.
		List<User> users = getUsers(usersArrayNode);
		if (users != null) {
			for (User user : users) {
				groupIsModified |= group.setMembershipStatus(user, true);
			}
		}

		return groupIsModified;
	}

	/**
	 * @return true if the group was modified
	 */
	public static boolean removeOtherUsersFromGroup(SCIMGroup group, JsonNode usersArrayNode) throws SCIMApiEndpoint.ErrorResultException {
		boolean groupIsModified = false;

		List<User> users = getUsers(usersArrayNode);
		// A non-array node or an empty array keeps nobody, so every current member is removed.
		// Users are matched by UUID, not by object identity.
		Set<UUID> keepUsersWithTheseUUIDs =
			users == null ? new HashSet<>() : users.stream().map(User::getUUID).collect(Collectors.toSet());

		for (User userToRemove : group.getMembers()) {
			if (!keepUsersWithTheseUUIDs.contains(userToRemove.getUUID())) {
				groupIsModified |= group.setMembershipStatus(userToRemove, false);
			}
		}

		return groupIsModified;
	}

	/**
	 * @return true if the user was removed from any groups
	 */
	public static boolean removeUserFromOtherGroups(User user, JsonNode groupsArrayNode) throws SCIMApiEndpoint.ErrorResultException {
		boolean userIsModified = false;

		List<SCIMGroup> groups = getGroups(groupsArrayNode);
		// A non-array node or an empty array removes the user from all groups; a non-empty array
		// with no usable value makes getGroups throw first.
		if (groups == null || groups.isEmpty()) {
			return removeUserFromAllGroups(user);
		}
		else {
			// Only removes the user from groups not listed; joining the listed groups is left to
			// addUserToGroups.
			Set<UUID> keepGroupsWithTheseUUIDs = groups.stream().map(SCIMGroup::getUUID).collect(Collectors.toSet());
			for (SCIMGroup groupToRemove : SCIMGroup.getGroups(user)) {
				if (!keepGroupsWithTheseUUIDs.contains(groupToRemove.getUUID())) {
					userIsModified |= groupToRemove.setMembershipStatus(user, false);
				}
			}
		}

		return userIsModified;
	}

	/**
	 * @return true if the user was removed from any groups
	 */
	public static boolean removeUserFromAllGroups(User user) {
		boolean userIsModified = false;
		for (SCIMGroup groupToRemove : SCIMGroup.getGroups(user)) {
			userIsModified |= groupToRemove.setMembershipStatus(user, false);
		}
		return userIsModified;
	}

	/**
	 * @param userUuidString the uuid of the user to remove from the provided group.
	 * @return true if the user was removed from the group
	 */
	public static boolean removeUserFromGroup(String userUuidString, SCIMGroup group) throws SCIMApiEndpoint.ErrorResultException {
		// A malformed UUID gives 400 and an unknown user gives 404. Otherwise the result is
		// whatever setMembershipStatus reports for the removal.
		UUID uuid = SCIMUtil.parseUUID(userUuidString);
		User user = User.getByUUID(uuid);
		if (user == null) {
			throw new SCIMApiEndpoint.ErrorResultException(Http.Status.NOT_FOUND, "User '" + userUuidString + "' does not exist!", null);
		}
		return group.setMembershipStatus(user, false);
	}

	/**
	 * @param groupUuidString the uuid of the group to remove from the provided user.
	 * @return true if the user was removed from the group
	 */
	public static boolean removeUserFromGroup(User user, String groupUuidString) throws SCIMApiEndpoint.ErrorResultException {
		// Same checks as the overload above, with the group looked up by UUID instead of the user.
		UUID uuid = SCIMUtil.parseUUID(groupUuidString);
		SCIMGroup group = SCIMGroup.getGroup(uuid);
		if (group == null) {
			throw new SCIMApiEndpoint.ErrorResultException(Http.Status.NOT_FOUND, "Group '" + groupUuidString + "' does not exist!", null);
		}
		return group.setMembershipStatus(user, false);
	}

	public static String generateRandomPassword() {
		// Removes the hyphens from a random UUID and keeps its first 12 characters, so the
		// password is always 12 lowercase hex digits.
		return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 12);
	}
}

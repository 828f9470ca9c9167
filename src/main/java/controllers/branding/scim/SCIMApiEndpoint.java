/*
 * Implements a SCIM 2.0 REST endpoint that lets an identity provider create, list, read, replace,
 * patch and delete Users, and list, read, replace and patch Groups. Each public action goes
 * through processApiCall, which refuses the call when SCIM is switched off or the Bearer secret
 * does not match, then dispatches by Method to an *Internal method that branches on the resource
 * type. The internal methods read the JSON body, map SCIM attributes onto User or SCIMGroup
 * through SCIMUtil helpers, persist through Ebean and reply with application/scim+json. The
 * activation flag and API secret are static and shared by every request, so setApiSecret has to
 * run before any call can authenticate. Errors travel as MandatoryFieldMissingException or
 * ErrorResultException and become SCIM error responses in processApiCall.
 */
package controllers.branding.scim;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.Setup;
import controllers.util.GeneralUtils;
import controllers.util.PasswordKeyEncryptionHandler;

import de.garvovio.banking.api.EncryptData;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.License;
import de.garvovio.banking.database.vo.User;

import io.ebean.Transaction;

import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import play.Logger;
import play.mvc.BodyParser;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Play controller whose public instance methods are the routed actions; the private methods do the
 * per-resource work once a call has been authorised.
 */
public class SCIMApiEndpoint extends Controller {

  /**
   * Debug level on this logger also logs each request line and pretty-printed body in getJSON;
   * trace level marks the start and end of every call.
   */
  public static final Logger.ALogger SCIM_LOGGER = Logger.of("scim");
  /**
   * Checked first on every call; while false each action answers 404 before any authentication, so
   * the endpoint looks absent.
   */
  public static boolean SCIM_ACTIVATED = false;
  ;

  /**
   * One value per action; processApiCall switches on it, and its name appears in trace logs and in
   * cannotProcess messages.
   */
  public enum Method {
    CREATE, SEARCH, READ, REPLACE, DELETE, UPDATE
  }

  /**
   * PATCH "op" values as SCIM sends them; getForName maps the lower-case wire form to a constant.
   */
  public enum PatchOperation {
    ADD, REMOVE, REPLACE;

    /**
     * Matching is exact and case-sensitive, so "Add" yields null, which updateUser and updateGroup
     * turn into a 400 invalidValue error; a null argument throws NullPointerException from the
     * string switch.
     */
    public static PatchOperation getForName(String patchOperation) {
      switch (patchOperation) {
        case "add":
          return ADD;
        case "remove":
          return REMOVE;
        case "replace":
          return REPLACE;
      }
      // Reached for any string other than the three recognised ones.
      return null;
    }
  }

  /**
   * Stays null until setDumpFileConfig is called.
   */
  private static FileWriter dumpFileWriter = null;
  /**
   * Compared against the Authorization header on every call; while null or empty, every call that
   * reaches the secret check is refused with 403.
   */
  private static String apiSecret;

  /**
   * Returns the body representation for POST, PUT and PATCH calls.
   *
   * @param request the HTTP request
   * @return the body of the request as <code>JsonNode</code>
   */

  private static JsonNode getJSON(Http.Request request) {
    // For actions annotated with TolerantJson the body is already parsed as JSON whatever its
    // Content-Type.
    JsonNode jsonNode = request.body().asJson();
    // Guarded so the pretty-printed body is only built when debug output will actually be written.
    if (SCIM_LOGGER.isDebugEnabled()) {
      SCIM_LOGGER.debug(request.method() + ' ' + request.path());
      SCIM_LOGGER.debug(jsonNode.toPrettyString());
    }

    return jsonNode;
  }

  /**
   * Creates the file writer used to dump received JSON content to a text file.
   *
   * @param filename Filename of text file, can contain format placeholders to dump multiple SCIM calls. See
   *                 {@linkplain java.text.SimpleDateFormat} for date format placeholders etc.
   * @throws IOException if the file cannot be created or written to
   */

  @SuppressWarnings("unused")
  public static void setDumpFileConfig(String filename) throws IOException {
    // MessageFormat fills placeholder {0} with the current Date, e.g. "scim-{0,date,yyyyMMdd}.txt"
    // becomes a name carrying today's date; a plain name without placeholders is used unchanged,
    // and FileWriter truncates an existing file of that name.
    String name = MessageFormat.format(filename, new Date());
    SCIMApiEndpoint.dumpFileWriter = new FileWriter(name);
  }

  /**
   * Configures the secret used to verify API calls sent by the client
   *
   * @param apiSecret the API secret received from the client
   */
  public static void setApiSecret(String apiSecret) {
    // Stored exactly as given, so the header must match it character for character after the
    // "Bearer " prefix.
    SCIMApiEndpoint.apiSecret = apiSecret;
  }

  /**
   * @return <em>true</em> if a non-null non-empty API secret is set.
   */

  public static boolean isApiSecretSet() {
    // An empty string counts as unset, so it can never be matched by a header of just "Bearer ".
    return apiSecret != null && !apiSecret.isEmpty();
  }

  /**
   * Common gate for all actions: activation check (404), header presence (401), secret match
   * (403), then dispatch. MandatoryFieldMissingException becomes 400 with its message,
   * ErrorResultException keeps its own status and scimType, and anything else is logged and
   * returned as a bare 500.
   */
  private Result processApiCall(final Method method, Http.Request request, String resourceType, String resourceUUID,
      String filter, String sortBy, String sortOrder, Integer startIndex, Integer count) throws JsonProcessingException {
    // Done before authentication so that a disabled endpoint answers every caller the same way.
    if (!SCIM_ACTIVATED)
      return notFound();
    try {
      SCIM_LOGGER.trace("Start processing SCIM '" + method.name() + "' call ...");
      try {

        // A missing header gives 401, while a present but wrong one gives 403 below.
        Optional<String> secret = request.header("Authorization");
        if (secret.isEmpty()) {
          SCIM_LOGGER.error("Missing header 'Authorization' in API event request!");
          return unauthorized();
        }
        String sentSecret = secret.get();
        // The isApiSecretSet check comes first because with a null secret the concatenation would
        // be "Bearer null", which a header could otherwise match. With secret "abc" only "Bearer
        // abc" passes; "bearer abc" or "Bearer  abc" do not.
        if (!isApiSecretSet() || !Objects.equals(sentSecret, "Bearer " + apiSecret)) {
          SCIM_LOGGER.error(
              "API secret received in event header 'Authorization' does not match local API secret!");
          return forbidden();
        }

        // Switch expression over every Method value, so adding a constant without a case fails
        // compilation.
        return switch (method) {
          case CREATE -> createInternal(request, resourceType);
          case SEARCH -> searchInternal(request, resourceType, filter, sortBy, sortOrder, startIndex, count);
          case READ -> readInternal(request, resourceType, resourceUUID);
          case REPLACE -> replaceInternal(request, resourceType, resourceUUID);
          case DELETE -> deleteInternal(request, resourceType, resourceUUID);
          case UPDATE -> updateInternal(request, resourceType, resourceUUID);
        };
      } finally {
        // Runs on normal return, early error return and exception alike, so each start trace has a
        // matching finish trace.
        SCIM_LOGGER.trace("... Finished processing SCIM '" + method.name() + "' call.");
      }
    } catch (MandatoryFieldMissingException e) {
      // No scimType is attached; the client sees the exception message as the error detail.
      return SCIMUtil.errorResult(400, e.getMessage(), null);
    } catch (ErrorResultException e) {
      return SCIMUtil.errorResult(e);
    } catch (Exception e) {
      // The full exception goes only to the log; the client gets a 500 without detail.
      SCIMUtil.logError("Error occurred while processing API call!", e);
      return SCIMUtil.errorResult(500, null, null);
    }
  }

  /**
   * TolerantJson parses the body as JSON regardless of Content-Type, which SCIM clients usually
   * send as application/scim+json.
   */
  @BodyParser.Of(BodyParser.TolerantJson.class)
  public Result create(Http.Request request, String resourceType) throws JsonProcessingException {
    // Create has no resource id and no search parameters, so those arguments are null.
    return processApiCall(Method.CREATE, request, resourceType, null, null, null, null, null, null);
  }

  /**
   * Only "Users" can be created; "Groups" and any other type, compared case-sensitively, get a
   * cannotProcess response.
   */
  private Result createInternal(Http.Request request, String resourceType)
      throws MandatoryFieldMissingException, IOException, GeneralSecurityException {
    switch (resourceType) {
      case "Users" -> {
        JsonNode jsonContent = getJSON(request);
        return createOrReplaceUser(jsonContent, null);
      }
      case "Groups" -> {
        return SCIMUtil.cannotProcess(Method.CREATE.name(), resourceType);
      }
      default -> {
        return SCIMUtil.cannotProcess(Method.CREATE.name(), resourceType);
      }
    }
  }

  /**
   * Filter and paging values come from the query string and are null when absent.
   */
  public Result search(Http.Request request, String resourceType, String filter, String sortBy, String sortOrder,
      Integer startIndex, Integer count) throws JsonProcessingException {
    return processApiCall(Method.SEARCH, request, resourceType, null, filter, sortBy, sortOrder, startIndex, count);
  }

  /**
   * Users support a userName eq filter and paging; Groups ignore filter, sort and paging and
   * always return every group.
   */
  private Result searchInternal(Http.Request request, String resourceType, String filter, String sortBy, String sortOrder,
      Integer startIndex, Integer count) throws JsonProcessingException {
    switch (resourceType) {
      case "Users" -> {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();

        ArrayNode schemas = mapper.createArrayNode();
        // Marks the body as a SCIM ListResponse, which clients expect around search results.
        schemas.add("urn:ietf:params:scim:api:messages:2.0:ListResponse");
        rootNode.set("schemas", schemas);

        // Used only by the paged query; sortBy and sortOrder from the request are not applied.
        String orderBy = "name asc";
        List<User> usersToReturn;
        // A userName eq filter returns at most the one matching user.
        Matcher filterMatcher = filter == null ? null
            : Pattern.compile("userName\\s+eq\\s+\"(.*)\"", Pattern.CASE_INSENSITIVE).matcher(filter.trim());
        // matches() requires the whole trimmed filter to fit, e.g. userName eq "alice" (any case
        // for the keywords) captures alice. Any other filter shape is ignored and the call falls
        // through to the full or paged listing.
        boolean userNameFilter = filterMatcher != null && filterMatcher.matches();
        // Without paging parameters all users are returned. startIndex is 1-based and defaults to
        // 1, Ebean's first row is 0-based, and a null count sets no row limit. Ordering by name
        // keeps pages consistent between calls.
        if (userNameFilter) {
          // The captured text is used as-is as the exact name to look up.
          User filteredUser = User.getUser(filterMatcher.group(1));
          // A superadmin is reported as no match, so totalResults is 0 for that name.
          usersToReturn = filteredUser == null || GeneralUtils.isSuperAdmin(filteredUser) ? List.of()
              : List.of(filteredUser);
        } else if (startIndex == null && count == null) {
          usersToReturn = User.getAll();
        } else {
          // Example: startIndex=11, count=10 gives first row 10 and at most 10 rows, i.e. the 11th
          // to 20th users by name; only count given starts at the first user.
          if (startIndex == null)
            startIndex = 1;
          if (count != null)
            usersToReturn =
                DB.find(User.class).setMaxRows(count).setFirstRow(startIndex - 1).order(orderBy).findList();
          else
            usersToReturn = DB.find(User.class).setFirstRow(startIndex - 1).order(orderBy).findList();
        }

        // Without a userName filter, totalResults counts all users, not just the returned page.
        int numberOfResults = userNameFilter ? usersToReturn.size() : User.getAll().size();
        rootNode.put("totalResults", numberOfResults);

        ArrayNode usersNode = mapper.createArrayNode();
        // Covers the full and paged listings, where a superadmin can still appear in the query
        // result.
        for (User user : usersToReturn) {
          if (GeneralUtils.isSuperAdmin(user))
            continue; // SUPERADMIN must not be sent!
          // A null password keeps any password out of the representation.
          ObjectNode userNode = SCIMUtil.getJsonUserRepresentation(user, mapper, null, true);
          usersNode.add(userNode);
        }

        rootNode.set("Resources", usersNode);

        // Serialised explicitly so the content type can be set to application/scim+json.
        return ok(mapper.writeValueAsString(rootNode)).as("application/scim+json");
      }
      case "Groups" -> {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();

        ArrayNode schemas = mapper.createArrayNode();
        schemas.add("urn:ietf:params:scim:api:messages:2.0:ListResponse");
        rootNode.set("schemas", schemas);

        // No filtering or paging, so totalResults always equals the number of Resources.
        List<SCIMGroup> groupsToReturn = SCIMGroup.getAllGroups();

        int numberOfResults = groupsToReturn.size();
        rootNode.put("totalResults", numberOfResults);

        ArrayNode groupsNode = mapper.createArrayNode();
        for (SCIMGroup group : groupsToReturn) {
          ObjectNode groupNode = group.getJsonRepresentation(mapper, true);
          groupsNode.add(groupNode);
        }

        rootNode.set("Resources", groupsNode);

        return ok(mapper.writeValueAsString(rootNode)).as("application/scim+json");
      }
      default -> {
        return SCIMUtil.cannotProcess(Method.SEARCH.name(), resourceType);
      }
    }
  }

  /**
   * The uuid path segment is passed on as resourceUUID for parsing.
   */
  public Result read(Http.Request request, String resourceType, String uuid) throws JsonProcessingException {
    return processApiCall(Method.READ, request, resourceType, uuid, null, null, null, null, null);
  }

  private Result readInternal(Http.Request request, String resourceType, String resourceUUID)
      throws JsonProcessingException, ErrorResultException {
    // Parsed before the type switch, so a malformed id fails through parseUUID's
    // ErrorResultException even for unsupported resource types.
    UUID uuid = SCIMUtil.parseUUID(resourceUUID);
    switch (resourceType) {
      case "Users" -> {
        // An unknown id yields a SCIM 404 error body rather than an exception.
        User user = User.getByUUID(uuid);
        if (user == null) {
          return SCIMUtil.errorResult(404, "User '" + resourceUUID + "' does not exist!", null);
        } else {
          ObjectMapper mapper = new ObjectMapper();
          ObjectNode userJsonNode = SCIMUtil.getJsonUserRepresentation(user, mapper, null, true);
          return ok(mapper.writeValueAsString(userJsonNode)).as("application/scim+json");
        }
      }
      case "Groups" -> {
        SCIMGroup group = SCIMGroup.getGroup(uuid);
        if (group == null) {
          return SCIMUtil.errorResult(404, "Group '" + resourceUUID + "' does not exist!", null);
        } else {
          ObjectMapper mapper = new ObjectMapper();
          ObjectNode groupJsonNode = group.getJsonRepresentation(mapper, true);
          return ok(mapper.writeValueAsString(groupJsonNode)).as("application/scim+json");
        }
      }
      default -> {
        return SCIMUtil.cannotProcess(Method.READ.name(), resourceType);
      }
    }
  }

  /**
   * Full replacement via PUT; the body is parsed tolerantly as JSON.
   */
  @BodyParser.Of(BodyParser.TolerantJson.class)
  public Result replace(Http.Request request, String resourceType, String uuid) throws JsonProcessingException {
    return processApiCall(Method.REPLACE, request, resourceType, uuid, null, null, null, null, null);
  }

  /**
   * Both the id and the body are read before branching; Users are fully rewritten through
   * createOrReplaceUser, Groups have only their members replaced.
   */
  private Result replaceInternal(Http.Request request, String resourceType, String resourceUUID)
      throws IOException, GeneralSecurityException, MandatoryFieldMissingException, ErrorResultException {
    UUID uuid = SCIMUtil.parseUUID(resourceUUID);
    JsonNode jsonContent = getJSON(request);
    switch (resourceType) {
      case "Users" -> {
        User userToBeReplaced = User.getByUUID(uuid);
        if (userToBeReplaced == null) {
          return SCIMUtil.errorResult(404, "User '" + resourceUUID + "' does not exist", null);
        }
        return createOrReplaceUser(jsonContent, userToBeReplaced);
      }
      case "Groups" -> {
        SCIMGroup groupToBeReplaces = SCIMGroup.getGroup(uuid);
        if (groupToBeReplaces == null) {
          return SCIMUtil.errorResult(404, "Group '" + resourceUUID + "' does not exist", null);
        }
        return replaceGroup(jsonContent, groupToBeReplaces);
      }
      default -> {
        return SCIMUtil.cannotProcess(Method.REPLACE.name(), resourceType);
      }
    }
  }

  /**
   * No body is read; the uuid path segment selects the resource.
   */
  public Result delete(Http.Request request, String resourceType, String uuid) throws JsonProcessingException {
    return processApiCall(Method.DELETE, request, resourceType, uuid, null, null, null, null, null);
  }

  /**
   * Only Users can be deleted; Groups and other types get cannotProcess.
   */
  private Result deleteInternal(Http.Request request, String resourceType, String resourceUUID)
      throws JsonProcessingException, ErrorResultException {
    UUID uuid = SCIMUtil.parseUUID(resourceUUID);
    switch (resourceType) {
      case "Users" -> {
        User userToBeReplaced = User.getByUUID(uuid);
        if (userToBeReplaced == null) {
          return SCIMUtil.errorResult(404, "User '" + resourceUUID + "' does not exist", null);
        }
        // Name and id are read before deletion so the log line below can still report them.
        String userName = userToBeReplaced.getName();
        Integer userId = userToBeReplaced.getId();
        // If delete throws, commit is skipped and closing the transaction rolls it back; the
        // exception then becomes a 500 in processApiCall.
        try (Transaction t = DB.beginTransaction()) {
          userToBeReplaced.delete(Setup.DELETE_USER_NAME);
          t.commit();
        }
        SCIM_LOGGER.info("Successfully deleted User '" + userName + "' (id=" + userId + ", uuid=" + resourceUUID
            + ") after receiving delete request.");
        // 204 with an empty body, as SCIM expects for a successful delete.
        return noContent();
      }
      case "Groups" -> {
        return SCIMUtil.cannotProcess(Method.DELETE.name(), resourceType);
      }
      default -> {
        return SCIMUtil.cannotProcess(Method.DELETE.name(), resourceType);
      }
    }
  }

  @BodyParser.Of(BodyParser.TolerantJson.class)
  public Result update(Http.Request request, String resourceType, String uuid) throws JsonProcessingException {
    return processApiCall(Method.UPDATE, request, resourceType, uuid, null, null, null, null, null);
  }

  /**
   * PATCH: the body must hold an Operations array, and all operations for one resource run in a
   * single transaction that is committed only if every one of them succeeds.
   */
  private Result updateInternal(Http.Request request, String resourceType, String resourceUUID)
      throws IOException, MandatoryFieldMissingException, ErrorResultException {
    UUID uuid = SCIMUtil.parseUUID(resourceUUID);
    JsonNode jsonContent = getJSON(request);
    // Missing Operations raises MandatoryFieldMissingException, which processApiCall turns into
    // 400.
    JsonNode operations = SCIMUtil.getMandatoryJsonField(jsonContent, "Operations");
    // E.g. "Operations": {} is rejected with 400 invalidSyntax before the resource is even looked
    // up.
    if (!operations.isArray())
      return SCIMUtil.errorResult(400, "'Operations' node in PATCH request must be an array node!",
          ScimErrorResponseType.INVALID_SYNTAX);

    switch (resourceType) {
      case "Users" -> {
        User userToBeUpdated = User.getByUUID(uuid);
        if (userToBeUpdated == null) {
          return SCIMUtil.errorResult(404, "User '" + resourceUUID + "' does not exist", null);
        }
        boolean anyChanges = false;
        try (Transaction t = DB.beginTransaction()) {
          try {
            // Operations apply in array order, so a later one sees the effect of an earlier one,
            // e.g. replace name then remove name leaves both parts null.
            for (JsonNode operation : operations) {
              // |= rather than ||= style short-circuiting means every operation runs even after
              // one has already changed the user.
              anyChanges |= updateUser(operation, userToBeUpdated);
            }
            // Saved once after all operations, inside the transaction.
            userToBeUpdated.save();
          } catch (ErrorResultException e) {
            // Returning from inside try-with-resources closes the transaction uncommitted, so no
            // operation of this request is kept.
            return SCIMUtil.errorResult(e);
          } catch (Exception e) {
            SCIMUtil.logError("Error occurred while processing PATCH User call!", e);
            return SCIMUtil.errorResult(500, "An error occurred while processing PATCH request.", null);
          }
          // Reached only when every operation and the save succeeded.
          t.commit();
        }
        ObjectMapper mapper = new ObjectMapper();
        // The response shows the user as it stands after all operations were applied.
        ObjectNode userJsonNode = SCIMUtil.getJsonUserRepresentation(userToBeUpdated, mapper, null, true);
        return ok(mapper.writeValueAsString(userJsonNode)).as("application/scim+json");
      }
      case "Groups" -> {
        // Groups are not saved here; changes come from the SCIMUtil and membership calls made
        // inside the transaction.
        SCIMGroup groupToBeUpdated = SCIMGroup.getGroup(uuid);
        if (groupToBeUpdated == null) {
          return SCIMUtil.errorResult(404, "Group '" + resourceUUID + "' does not exist", null);
        }
        boolean anyChanges = false;
        try (Transaction t = DB.beginTransaction()) {
          try {
            for (JsonNode operation : operations) {
              anyChanges |= updateGroup(operation, groupToBeUpdated);
            }
          } catch (ErrorResultException e) {
            // As for Users, an early return leaves the transaction uncommitted and it is rolled
            // back on close.
            return SCIMUtil.errorResult(e);
          } catch (Exception e) {
            SCIMUtil.logError("Error occurred while processing PATCH Group call!", e);
            return SCIMUtil.errorResult(500, "An error occurred while processing PATCH request.", null);
          }
          t.commit();
        }
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode userJsonNode = groupToBeUpdated.getJsonRepresentation(mapper, true);
        return ok(mapper.writeValueAsString(userJsonNode)).as("application/scim+json");
      }
      default -> {
        return SCIMUtil.cannotProcess(Method.UPDATE.name(), resourceType);
      }
    }
  }

  /**
   * Replaces only group membership from a mandatory "members" field; other group attributes are
   * untouched. A null body only logs a warning and returns the group unchanged.
   */
  private Result replaceGroup(JsonNode jsonContent, SCIMGroup groupToBeReplaced)
      throws MandatoryFieldMissingException, ErrorResultException, JsonProcessingException {
    if (jsonContent != null) {
      JsonNode members = SCIMUtil.getMandatoryJsonField(jsonContent, "members");
      SCIMUtil.addUsersToGroup(groupToBeReplaced, members);

      // Adding the listed users and then removing every other member leaves membership equal to
      // the list, e.g. members [A, B] on a group of B, C ends as A, B.
      boolean groupIsModified = SCIMUtil.addUsersToGroup(groupToBeReplaced, members);
      groupIsModified |= SCIMUtil.removeOtherUsersFromGroup(groupToBeReplaced, members);

      SCIM_LOGGER.info("Successfully replaced Group '" + groupToBeReplaced.getDisplayName() + "' (uuid="
          + groupToBeReplaced.getUUID() + ") after receiving PUT REPLACE request.");
    } else {
      SCIM_LOGGER.warn("Nothing to replace in Group '" + groupToBeReplaced.getDisplayName() + "' (uuid="
          + groupToBeReplaced.getUUID() + ") after receiving PUT REPLACE request.");
    }
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode groupNode = groupToBeReplaced.getJsonRepresentation(mapper, true);
    return ok(mapper.writeValueAsString(groupNode)).as("application/scim+json");
  }

  /**
   * A null userToBeReplaced means create (201, or 409 on a duplicate name); otherwise the given
   * user is overwritten (200). userName is mandatory in both cases.
   */
  private Result createOrReplaceUser(JsonNode jsonContent, User userToBeReplaced)
      throws MandatoryFieldMissingException, IOException, GeneralSecurityException {
    boolean createNewUser = userToBeReplaced == null;

    String userName = SCIMUtil.getMandatoryJsonFieldValue(jsonContent, "userName");

    String activeString = SCIMUtil.getOptionalJsonFieldValue(jsonContent, "active", null);
    // parseBoolean is case-insensitive and strict: "TRUE" gives true, "yes" gives false, an absent
    // field gives null, which leaves the lock state alone.
    Boolean active = activeString == null ? null : Boolean.valueOf(Boolean.parseBoolean(activeString));
    String familyName = SCIMUtil.getOptionalJsonFieldValue(jsonContent, "name.familyName", null);
    String givenName = SCIMUtil.getOptionalJsonFieldValue(jsonContent, "name.givenName", null);
    // An absent password becomes an empty array, which is the signal for generating one when
    // creating.
    char[] password = SCIMUtil.getOptionalJsonFieldValue(jsonContent, "password", "").toCharArray();
    if (createNewUser && password.length == 0)
      password = SCIMUtil.generateRandomPassword().toCharArray();
    // The email comes from the work entry of the emails attribute.
    String email = SCIMUtil.getWorkEmailFromBaseNode(jsonContent);

    if (createNewUser) {

      // Names must be unique; a clash returns 409 with scimType uniqueness.
      boolean userWithNameExists = User.getUser(userName) != null;
      if (userWithNameExists) {
        return SCIMUtil.errorResult(409, "User with userName = '" + userName + "' already exists!",
            ScimErrorResponseType.UNIQUENESS);
      }

      User newUser = new User();
      newUser.setName(userName);
      newUser.setGivenName(givenName);
      newUser.setFamilyName(familyName);
      newUser.setEmail(email);
      // Users provisioned through SCIM never get admin rights.
      newUser.setAdmin(false);

      newUser.setSecurityMedium(User.SecurityMedium.SOFTWARE);
      // Key setup uses the password chosen above, which is why a random password is generated when
      // none was sent.
      newUser.setEncryptionKey(EncryptData.getInstance().copyKey(new PasswordKeyEncryptionHandler(password)));

      // copy one of the existing licenses for new user
      License webLicense = User.getAll().stream()
          .map(User::getWebLicense)
          .filter(Objects::nonNull)
          .findAny()
          .orElse(null);
      // Null when no existing user has a web license.
      newUser.setWebLicense(webLicense);
      // The UUID is assigned before saving so the response and later lookups by id work.
      newUser.getOrCreateUUID();
      // Only an explicit active=false locks; an absent active leaves the new user unlocked.
      if (Boolean.FALSE.equals(active))
        newUser.lock();
      newUser.save();

      // Runs after save so the user exists in the database; the new user starts with no group
      // memberships.
      SCIMUtil.removeUserFromAllGroups(newUser);

      SCIM_LOGGER.info("Successfully created new User '" + userName + "' (id=" + newUser.getId() + ", uuid="
          + newUser.getUUID() + ") after receiving CREATE request.");

      // The password is echoed back only when the client did not send a password field, so a
      // generated password reaches the client exactly once.
      boolean passwordProvidedByClient = SCIMUtil.getJsonFieldInternal(jsonContent, "password") != null;
      char[] passwordInResponse = !passwordProvidedByClient ? password : null;

      ObjectMapper mapper = new ObjectMapper();
      ObjectNode userJsonNode = SCIMUtil.getJsonUserRepresentation(newUser, mapper, passwordInResponse, true);
      // 201 Created carrying the new user's representation.
      return created(mapper.writeValueAsString(userJsonNode)).as("application/scim+json");

    } else {

      // The uniqueness check runs only on a rename, so keeping the same name never collides with
      // the user itself.
      String oldUserName = userToBeReplaced.getName();
      if (!oldUserName.equals(userName)) {
        boolean userWithNameExists = User.getUser(userName) != null;
        if (userWithNameExists) {
          return SCIMUtil.errorResult(409, "User with userName = '" + userName + "' already exists!",
              ScimErrorResponseType.UNIQUENESS);
        }
        userToBeReplaced.setName(userName);
      }

      if (password.length > 0) {
        // a password sent with a replace request is not applied
      }
      // PUT semantics: attributes missing from the body become null, e.g. a body without
      // name.givenName clears the given name.
      userToBeReplaced.setGivenName(givenName);
      userToBeReplaced.setFamilyName(familyName);
      userToBeReplaced.setEmail(email);
      // true resets the login and signature error counters, false locks, and an absent value keeps
      // the current state.
      if (active != null) {
        if (active) {
          userToBeReplaced.resetLoginErrorCounter();
          userToBeReplaced.resetSignatureErrorCounter();
        } else {
          userToBeReplaced.lock();
        }
      }
      userToBeReplaced.save();

      // The logged name is the requested one, which equals the stored name after a possible
      // rename.
      SCIM_LOGGER.info("Successfully replaced User '" + userName + "' (id=" + userToBeReplaced.getId() + ", uuid="
          + userToBeReplaced.getUUID() + ") after receiving PUT request.");

      ObjectMapper mapper = new ObjectMapper();
      ObjectNode userJsonNode = SCIMUtil.getJsonUserRepresentation(userToBeReplaced, mapper, null, true);
      return ok(mapper.writeValueAsString(userJsonNode)).as("application/scim+json");
    }
  }

  /**
   * Applies one PATCH operation to the user in memory and reports whether anything changed;
   * unknown ops or paths throw ErrorResultException, which the caller turns into an error
   * response.
   */
  private boolean updateUser(JsonNode operationNode, User userToBeUpdated)
      throws MandatoryFieldMissingException, ErrorResultException {
    String operationString = SCIMUtil.getMandatoryJsonFieldValue(operationNode, "op");
    PatchOperation operation = PatchOperation.getForName(operationString);
    if (operation == null) {
      throw new ErrorResultException(400,
          "Invalid PATCH operation '" + operationString + "' (must be 'add'/'remove'/'replace').",
          ScimErrorResponseType.INVALID_VALUE);
    }
    String path = SCIMUtil.getOptionalJsonFieldValue(operationNode, "path", null);
    // "value" is mandatory only for add and replace; for remove any value is ignored.
    JsonNode valueNode = !PatchOperation.ADD.equals(operation) && !PatchOperation.REPLACE.equals(operation) ? null
        : SCIMUtil.getMandatoryJsonField(operationNode, "value");

    boolean userIsModified = false;
    switch (operation) {
      case ADD, REPLACE -> {
        // Without a path the value is a partial user object, and only the attributes present in it
        // are applied.
        if (path == null) {
          String userName = SCIMUtil.getOptionalJsonFieldValue(valueNode, "userName", null);
          String activeString = SCIMUtil.getOptionalJsonFieldValue(valueNode, "active", null);
          Boolean active = activeString == null ? null : Boolean.valueOf(Boolean.parseBoolean(activeString));
          String familyName = SCIMUtil.getOptionalJsonFieldValue(valueNode, "name.familyName", null);
          String givenName = SCIMUtil.getOptionalJsonFieldValue(valueNode, "name.givenName", null);
          boolean hasEmail = SCIMUtil.hasEmailBaseNode(valueNode);

          if (userName != null)
            userIsModified |= SCIMUtil.setUserName(userToBeUpdated, userName);
          if (active != null)
            userIsModified |= SCIMUtil.setUserActiveStatus(userToBeUpdated, active);
          if (familyName != null)
            userIsModified |= SCIMUtil.setUserFamilyName(userToBeUpdated, familyName);
          if (givenName != null)
            userIsModified |= SCIMUtil.setUserGivenName(userToBeUpdated, givenName);
          if (hasEmail)
            userIsModified |= SCIMUtil.setUserEmail(userToBeUpdated, SCIMUtil.getWorkEmailFromBaseNode(valueNode));
          // With groups [A], add puts the user into A and keeps other groups; replace also removes
          // the user from every group other than A.
          if (valueNode.get("groups") != null) {
            userIsModified |= SCIMUtil.addUserToGroups(userToBeUpdated, valueNode.get("groups"));
            if (operation == PatchOperation.REPLACE) {
              userIsModified |= SCIMUtil.removeUserFromOtherGroups(userToBeUpdated, valueNode.get("groups"));
            }
          }
        } else if ("name".equals(path)) {
          String familyName = SCIMUtil.getOptionalJsonFieldValue(valueNode, "familyName", null);
          String givenName = SCIMUtil.getOptionalJsonFieldValue(valueNode, "givenName", null);
          if (familyName != null)
            userIsModified |= SCIMUtil.setUserFamilyName(userToBeUpdated, familyName);
          if (givenName != null)
            userIsModified |= SCIMUtil.setUserGivenName(userToBeUpdated, givenName);
        } else if ("name.familyName".equals(path)) {
          // asText returns a string's content, or the textual form of a number or boolean.
          userIsModified |= SCIMUtil.setUserFamilyName(userToBeUpdated, valueNode.asText());
        } else if ("name.givenName".equals(path)) {
          userIsModified |= SCIMUtil.setUserGivenName(userToBeUpdated, valueNode.asText());
        } else if ("userName".equals(path)) {
          // textValue is null for a non-string node, so a number such as 42 is passed on as null.
          String userName = valueNode.textValue();
          userIsModified |= SCIMUtil.setUserName(userToBeUpdated, userName);
        } else if ("active".equals(path)) {
          // asText yields the text of a JSON string and "true"/"false" for a JSON boolean.
          String activeString = valueNode.asText();
          // E.g. "True" or a JSON true give true; any other text gives false.
          Boolean active = activeString == null ? null : Boolean.valueOf(Boolean.parseBoolean(activeString));
          userIsModified |= SCIMUtil.setUserActiveStatus(userToBeUpdated, active);
        } else if ("emails[type eq \"work\"]".equals(path)) {
          String email = valueNode.textValue();
          userIsModified |= SCIMUtil.setUserEmail(userToBeUpdated, email);
        } else if ("emails".equals(path)) {
          // The work email is picked from an emails array value.
          String email = SCIMUtil.getWorkEmailFromEmailsNode(valueNode);
          userIsModified |= SCIMUtil.setUserEmail(userToBeUpdated, email);
        } else if ("groups".equals(path)) {
          userIsModified |= SCIMUtil.addUserToGroups(userToBeUpdated, valueNode);
          if (operation == PatchOperation.REPLACE) {
            userIsModified |= SCIMUtil.removeUserFromOtherGroups(userToBeUpdated, valueNode);
          }
        } else {
          throw new ErrorResultException(400,
              "Invalid or unsupported path '" + path + "' for '" + operationString + "' method for Groups!",
              ScimErrorResponseType.INVALID_PATH);
        }
      }
      // Remove needs a path (otherwise 400 noTarget); userName and active are required attributes
      // and cannot be removed (400 mutability).
      case REMOVE -> {
        if (path == null)
          throw new ErrorResultException(400, "Missing path for '" + operationString + " user' method!",
              ScimErrorResponseType.NO_TARGET);
        else if ("userName".equals(path) || "active".equals(path))
          throw new ErrorResultException(400, "Cannot remove the required path '" + path + "' for a User!",
              ScimErrorResponseType.MUTABILITY);
        else if ("name".equals(path)) {
          // Removing "name" clears both name parts.
          userIsModified |= SCIMUtil.setUserFamilyName(userToBeUpdated, null);
          userIsModified |= SCIMUtil.setUserGivenName(userToBeUpdated, null);
        } else if ("emails[type eq \"work\"]".equals(path) || "emails".equals(path))
          userIsModified |= SCIMUtil.setUserEmail(userToBeUpdated, null);
        else if ("groups".equals(path)) {
          userIsModified |= SCIMUtil.removeUserFromAllGroups(userToBeUpdated);
        } else if (path.startsWith("groups[value eq")) {
          // Example: groups[value eq "1234"] captures "1234" with quotes, and the replace calls
          // strip backslashes and quotes to leave 1234.
          Pattern pattern = Pattern.compile("groups\\[value eq ([^]]*)]");
          Matcher matcher = pattern.matcher(path);
          // A path that starts like a filter but does not fully match changes nothing and reports
          // no change.
          if (matcher.matches()) {
            userIsModified |= SCIMUtil.removeUserFromGroup(userToBeUpdated, matcher.group(1).replace("\\", "").replace("\"", ""));
          }
        } else {
          throw new ErrorResultException(400,
              "Invalid or unsupported path '" + path + "' for '" + operationString + "' method for Users!",
              ScimErrorResponseType.INVALID_PATH);
        }
      }
    }
    return userIsModified;
  }

  /**
   * Applies one PATCH operation to a group; only the "members" path and single-member removal
   * filters are supported.
   */
  private boolean updateGroup(JsonNode operationNode, SCIMGroup groupToBeUpdated)
      throws MandatoryFieldMissingException, ErrorResultException {
    String operationString = SCIMUtil.getMandatoryJsonFieldValue(operationNode, "op");
    PatchOperation operation = PatchOperation.getForName(operationString);
    if (operation == null) {
      throw new ErrorResultException(400,
          "Invalid PATCH operation '" + operationString + "' (must be 'add'/'remove'/'replace').",
          ScimErrorResponseType.INVALID_VALUE);
    }
    String path = SCIMUtil.getOptionalJsonFieldValue(operationNode, "path", null);
    JsonNode valueNode = !PatchOperation.ADD.equals(operation) && !PatchOperation.REPLACE.equals(operation) ? null
        : SCIMUtil.getMandatoryJsonField(operationNode, "value");

    boolean groupIsModified = false;
    switch (operation) {
      case ADD, REPLACE -> {
        // A null path is not supported for groups, so add or replace without a path ends in 400
        // invalidPath.
        if ("members".equals(path)) {
          groupIsModified |= SCIMUtil.addUsersToGroup(groupToBeUpdated, valueNode);
          if (operation == PatchOperation.REPLACE) {
            groupIsModified |= SCIMUtil.removeOtherUsersFromGroup(groupToBeUpdated, valueNode);
          }
        } else {
          throw new ErrorResultException(400,
              "Invalid or unsupported path '" + path + "' for '" + operationString + "' method for Groups!",
              ScimErrorResponseType.INVALID_PATH);
        }
      }
      case REMOVE -> {
        if (path == null)
          throw new ErrorResultException(400, "Missing path for '" + operationString + " group' method!",
              ScimErrorResponseType.NO_TARGET);
        else if ("members".equals(path)) {
          // Removes every current member one at a time; modified is true if any status actually
          // changed.
          for (User member : groupToBeUpdated.getMembers()) {
            groupIsModified |= groupToBeUpdated.setMembershipStatus(member, false);
          }
        } else if (path.startsWith("members[value eq")) {
          Pattern pattern = Pattern.compile("members\\[value eq ([^]]*)]");
          Matcher matcher = pattern.matcher(path);
          if (matcher.matches()) {
            // Same capture and stripping as for users, e.g. members[value eq "u1"] removes u1;
            // this overload takes the id first and the group second.
            groupIsModified |= SCIMUtil.removeUserFromGroup(matcher.group(1).replace("\\", "")
                .replace("\"", ""), groupToBeUpdated);
          }
        } else {
          throw new ErrorResultException(400,
              "Invalid or unsupported path '" + path + "' for '" + operationString + "' method for Groups!",
              ScimErrorResponseType.INVALID_PATH);
        }
      }
    }
    return groupIsModified;
  }

  /**
   * Carries the text that processApiCall returns as the detail of a 400 response.
   */
  public static class MandatoryFieldMissingException extends Exception {
    private final String message;

    public MandatoryFieldMissingException(String message) {
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }
  }


  /**
   * Carries a complete error response: HTTP status, detail text and optional SCIM scimType, all
   * passed to SCIMUtil.errorResult.
   */
  public static class ErrorResultException extends Exception {
    private final int statusCode;
    private final String description;
    private final ScimErrorResponseType scimType;

    public ErrorResultException(int statusCode, String description, ScimErrorResponseType scimType) {
      this.statusCode = statusCode;
      this.description = description;
      this.scimType = scimType;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public String getDescription() {
      return description;
    }

    public ScimErrorResponseType getScimType() {
      return scimType;
    }
  }

  /**
   * Fixed set of SCIM scimType values; the private constructor allows only these constants, and
   * toString gives the string sent to clients.
   */
  public static final class ScimErrorResponseType {
    private final String stringValue;

    public String toString() {
      return stringValue;
    }

    private ScimErrorResponseType(String s) {
      stringValue = s;
    }

    @SuppressWarnings("unused")
    final static ScimErrorResponseType INVALID_FILTER = new ScimErrorResponseType("invalidFilter");
    @SuppressWarnings("unused")
    final static ScimErrorResponseType TOO_MANY = new ScimErrorResponseType("tooMany");
    final static ScimErrorResponseType UNIQUENESS = new ScimErrorResponseType("uniqueness");
    final static ScimErrorResponseType MUTABILITY = new ScimErrorResponseType("mutability");
    final static ScimErrorResponseType INVALID_SYNTAX = new ScimErrorResponseType("invalidSyntax");
    final static ScimErrorResponseType INVALID_PATH = new ScimErrorResponseType("invalidPath");
    final static ScimErrorResponseType NO_TARGET = new ScimErrorResponseType("noTarget");
    final static ScimErrorResponseType INVALID_VALUE = new ScimErrorResponseType("invalidValue");
    @SuppressWarnings("unused")
    final static ScimErrorResponseType INVALID_VERSION = new ScimErrorResponseType("invalidVers");
    @SuppressWarnings("unused")
    final static ScimErrorResponseType SENSITIVE = new ScimErrorResponseType("sensitive");
  }
}

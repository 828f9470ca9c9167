/*
 * Prepares WebAuthn challenges for the browser and checks the signed answers. build and
 * buildForSigning collect a user's stored credential ids as lists of unsigned byte values and pair
 * them with a new challenge. buildDummyData produces data of the same shape for unknown user
 * names. loadJsParameters turns either kind into Base64 JSON for the page script. checkWebAuthn
 * verifies an assertion against the stored credential, stores the new signature counter and writes
 * a history row on each of its return paths.
 */
package models;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.webauthn4j.authenticator.AuthenticatorImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.AuthenticationRequest;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;
import com.webauthn4j.util.Base64UrlUtil;

import controllers.Setup;
import controllers.Yubikeys;
import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.DatabasePreferenceStore;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.database.vo.WebAuthn;
import de.garvovio.banking.database.vo.Yubikey;
import de.garvovio.banking.database.vo.YubikeyHistory;
import de.garvovio.banking.preferences.PreferenceConstants;
import de.garvovio.util.HexTool;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import play.libs.Json;

public class WebAuthnData {

	private final String challenge;
	/**
	 * Each inner list is one credential id as values 0 to 255; loadJsParameters sends each one to
	 * the page as a comma-separated string.
	 */
	private final List<List<Integer>> allowedCredentialIds;

	private WebAuthnData(String challenge, List<List<Integer>> allowedCredentialIds) {
		this.challenge = challenge;
		this.allowedCredentialIds = allowedCredentialIds;
	}

	public String getChallenge() {
		return challenge;
	}

	public List<List<Integer>> getAllowedCredentialIds() {
		return allowedCredentialIds;
	}

	/**
	 * Build a WebAuthnData object if the user has WebAuthn keys and the
	 * configuration requires 2FA for signing.
	 */
	public static WebAuthnData buildForSigning(User user) {
		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		// When the preference is off this returns null, so callers ask for no second factor when
		// signing.
		if (preferenceStore.getBoolean(PreferenceConstants.USE_2FA_FOR_SIGING)) {
			return build(user);
		} else {
			return null;
		}
	}

	/**
	 * Build a WebAuthnData object if the user has WebAuthn keys.
	 */
	public static WebAuthnData build(User user) {
		List<List<Integer>> credentialIds = getWebAuthnKeysForUser(user);
		// No WebAuthn keys yields null rather than an empty list, so build returns null and no
		// challenge is created.
		if (credentialIds == null) {
			return null;
		}
		return new WebAuthnData(User.createChallenge(user), credentialIds);
	}

	public static WebAuthnData buildDummyData(String username) {
		/*
		 * A fake WebAuthn key to send to the browser. The same key will be sent every
		 * time for the same user-name, so that an attacker cannot find out if a user-name
		 * is valid or not.
		 */
		SecureRandom r = new SecureRandom();
		// The challenge is 64 random values from 0 to 255 joined by commas, such as
		// "17,203,5,...". It is new on every call, unlike the credential id.
		StringBuilder b = new StringBuilder();
		for (int i=0; i<64; i++) {
			if (b.length() > 0) {
				b.append(",");
			}
			b.append(r.nextInt(256));
		}
		return new WebAuthnData(b.toString(), buildDummyWebAuthnKey(username));
	}

	/**
	 * Fake WebAuthn key, created using the passed unknownUserId as
	 * seed, so that the same data is sent every time for the same user-name.
	 */
	private static List<List<Integer>> buildDummyWebAuthnKey(String unknownUserId) {
		List<List<Integer>> credentialIds = new ArrayList<>();

		// The seed is the first eight bytes of the name in the platform charset, repeated for
		// short names: "bob" fills the buffer as b,o,b,b,o,b,b,o. The length guard keeps the loop
		// from running forever on an empty name.
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		byte[] nameInBytes = unknownUserId.getBytes();
		buffer.put(nameInBytes, 0, Math.min(nameInBytes.length, Long.BYTES));
		while (nameInBytes.length > 0 && buffer.position() < Long.BYTES) {
			buffer.put(nameInBytes, 0, Math.min(nameInBytes.length, Long.BYTES - buffer.position()));
		}
		buffer.rewind();
		// A Random with a fixed seed yields the same 64 values every time, so one name always maps
		// to one dummy id.
		Random r = new Random(buffer.getLong());
		List<Integer> key = new ArrayList<Integer>();
		for (int j=0; j<64; j++) {
			key.add(r.nextInt(256));
		}
		credentialIds.add(key);

		return credentialIds;
	}


	private static List<List<Integer>> getWebAuthnKeysForUser(User user) {
		List<List<Integer>> credentialIds = null;
		for (Yubikey y : Yubikey.findForUser(user, Yubikey.SecurityType.WEBAUTHN).findList()) {
			// Stored ids are Base64url text; each decoded byte becomes an unsigned value because
			// Java bytes are signed, so -1 becomes 255.
			byte[] c = Base64UrlUtil.decode(y.getCredentialId());
			List<Integer> l = new ArrayList<Integer>();
			for (byte b : c) {
				l.add(Byte.toUnsignedInt(b));
			}
			if (credentialIds == null) {
				credentialIds = new ArrayList<>();
			}
			credentialIds.add(l);
		}
		return credentialIds;
	}

	public static boolean checkWebAuthn(User user, byte[] authenticatorData, byte[] clientDataJSON, byte[] signature,
			String credentialId, byte[] challenge, List<WebAuthn> usedKeyReturnValue) {
		YubikeyHistory h = new YubikeyHistory();
		h.setUser(user);
		h.setPublicId(credentialId);

		// Each early failure saves the history row with its reason and returns false before any
		// signature work is done.
		Yubikey yubikey = Yubikey.findWebAuthnForUser(user, credentialId);
		if (yubikey == null) {
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: "
					+ "Yubikey does not exist with credentialId: " + credentialId + "for userid " + user.getId());
			h.setErrorMessage("Yubikey does not exist with credentialId");
			DB.save(h);
			return false;
		}
		WebAuthn webAuthn = WebAuthn.findByYubikey(yubikey);
		if (webAuthn == null) {
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: "
					+ "WebAuthnKey does not exist.");
			h.setErrorMessage("WebAuthnKey does not exist");
			DB.save(h);
			return false;
		}
		if (challenge == null) {
			h.setErrorMessage("Timeout during login, challenge not found.");
			DB.save(h);
			return false;
		}

		try {
			// The stored credential is a Java-serialized AttestedCredentialData; together with the
			// stored counter it forms the authenticator to check against.
			ByteArrayInputStream bin = new ByteArrayInputStream(webAuthn.getSerializedData());
			ObjectInputStream ois = new ObjectInputStream(bin);
			AttestedCredentialData data = (AttestedCredentialData) ois.readObject();

			AuthenticatorImpl impl = new AuthenticatorImpl(data, new NoneAttestationStatement(),
					webAuthn.getCounter());

			AuthenticationRequest authenticationRequest = new AuthenticationRequest(
					Base64UrlUtil.decode(credentialId), HexTool.fromHex(user.getRandomId()), authenticatorData, clientDataJSON,
					null, signature);

			// The relying party id comes from the key, or from configuration for keys saved
			// without one. If the configured URL does not contain that id and an old id is
			// configured, the origin is rebuilt: a fixed local URL for "localhost", otherwise the
			// URL with the current id replaced by the old one.
			String url = Setup.WEBAUTHN_URL;
			String rpId = webAuthn.getRpId();
			if (rpId == null) {
				rpId = Setup.WEBAUTHN_RPID;
			}
			if (!url.contains(rpId) && Setup.WEBAUTHN_RPIP_OLD != null) {
				if (Setup.WEBAUTHN_RPIP_OLD.equals("localhost")) {
					url = "http://localhost:9000";
				} else {
					url = url.replace(Setup.WEBAUTHN_RPID, Setup.WEBAUTHN_RPIP_OLD);
				}
			}

			ServerProperty serverProperty =
					new ServerProperty(new Origin(url), rpId, new DefaultChallenge(challenge), null);

			AuthenticationParameters authenticationParameters =
					new AuthenticationParameters(serverProperty, impl, false);

			// validate throws when the assertion does not match; the returned sign count is stored
			// so that the next check compares against it.
			AuthenticationData authenticationData = Yubikeys.WEB_AUTHN_MANAGER.parse(authenticationRequest);
			Yubikeys.WEB_AUTHN_MANAGER.validate(authenticationData, authenticationParameters);
			webAuthn.setCounter(authenticationData.getAuthenticatorData().getSignCount());
			DB.save(webAuthn);

			h.setErrorMessage("OK");
			h.setOpt(HexTool.toHex(signature));
			DB.save(h);

			// Optional output: a caller that passes a list receives the WebAuthn record that
			// matched.
			if (usedKeyReturnValue != null) {
				usedKeyReturnValue.add(webAuthn);
			}

			return true;
		} catch (Exception e) {
			BLLoggerPlay.warning("FAILED LOGIN ATTEMPT: "
					+ "WebAuthnKey is not validated.", e);
			h.setErrorMessage(e.getMessage());
			DB.save(h);
			return false;
		}
	}


	/**
	 * Serialize the passed WebAuthn data as Base64-encoded JSON for the javascript
	 * on the page.
	 */
	public static String loadJsParameters(WebAuthnData webAuthnData) {
		ObjectNode resultJson = Json.newObject();

		// Null data produces an empty JSON object, which is still Base64-encoded.
		if (webAuthnData != null) {
			String challenge = webAuthnData.getChallenge();
			resultJson.put("challenge", challenge);
			ArrayNode arrayNode = resultJson.putArray("allowCredentials");
			for (List<Integer> allowedCredentialIds : webAuthnData.getAllowedCredentialIds()) {
				StringBuilder builder = new StringBuilder();
				for (Integer i : allowedCredentialIds) {
					if (builder.length() > 0) {
						builder.append(',');
					}
					builder.append(i);
				}
			    // Each credential id becomes an entry of the form {"id": "12,250,..."}.
			    arrayNode.addObject().put("id", builder.toString());
			}
		}

		// asciiStringify escapes non-ASCII characters, so encoding the text as US-ASCII loses
		// nothing.
		return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
	}
}

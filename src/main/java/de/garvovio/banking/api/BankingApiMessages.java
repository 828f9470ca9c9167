/*
 * Looks up localized message texts in a resource bundle named after this class, caching one bundle
 * per language, and fills placeholders with MessageFormat only when arguments are passed. A
 * missing bundle or key gives the key wrapped in exclamation marks instead of an exception. The
 * error-message methods turn an exception into a message key under one shared prefix: an
 * EbicsException by its return code, any other exception by its class. The key's text is then
 * returned as plain text, or as HTML for the web, where the first quoted phrase is made bold and
 * numbered steps and dash lines become lists. An exception that maps to no key gives its own
 * getMessage text.
 */
package de.garvovio.banking.api;

import de.garvovio.ebics.schema.response.AccountAuthorizationFailedException;
import de.garvovio.ebics.schema.response.AmountCheckFailedException;
import de.garvovio.ebics.schema.response.AuthenticationFailedException;
import de.garvovio.ebics.schema.response.AuthorisationFailedException;
import de.garvovio.ebics.schema.response.BankPubKeyUpdateRequiredException;
import de.garvovio.ebics.schema.response.DuplicateSignatureException;
import de.garvovio.ebics.schema.response.EbicsException;
import de.garvovio.ebics.schema.response.EbicsProcessingException;
import de.garvovio.ebics.schema.response.EbicsUnknownUserException;
import de.garvovio.ebics.schema.response.InternalErrorException;
import de.garvovio.ebics.schema.response.InvalidOrderTypeException;
import de.garvovio.ebics.schema.response.InvalidRequestContentException;
import de.garvovio.ebics.schema.response.InvalidRequestException;
import de.garvovio.ebics.schema.response.InvalidUserOrStateException;
import de.garvovio.ebics.schema.response.InvalidUserStateException;
import de.garvovio.ebics.schema.response.KeymgmtKeylengthErrorAuthenticationException;
import de.garvovio.ebics.schema.response.KeymgmtKeylengthErrorEncryptionException;
import de.garvovio.ebics.schema.response.KeymgmtKeylengthErrorSignatureException;
import de.garvovio.ebics.schema.response.KeymgmtUnsupportedVersionAuthenticationException;
import de.garvovio.ebics.schema.response.KeymgmtUnsupportedVersionEncryptionException;
import de.garvovio.ebics.schema.response.OrderIdUnknownException;
import de.garvovio.ebics.schema.response.SignatureVerificationFailedException;
import de.garvovio.ebics.schema.response.UnknownHostIdException;
import de.garvovio.ebics.schema.response.UnsupportedOrderTypeException;
import de.garvovio.ebics.schema.types.AuthenticatedReturnCode;
import de.garvovio.ebics.schema.types.ReturnCode;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
public final class BankingApiMessages {
	
	
	/**
	 * Cache keyed by language code alone, so locales that share a language share whichever bundle
	 * was loaded first; it is created lazily and touched only inside the synchronized getBundle.
	 */
	private static Map<String, ResourceBundle> bundles = null;
	
	/**
	 * Resolves against the JVM default locale at call time.
	 */
	public static String getString(String key, Object... args) {
		return getString(Locale.getDefault() , key, args);
	}
	
	public static  String getString(Locale l, String key, Object... args) {
		ResourceBundle b = getBundle(l);
		if (b != null) { 
			try {
				// Without arguments the raw text is returned, so single quotes and braces are not
				// processed; with arguments MessageFormat rules apply, e.g. "Saved {0}" with
				// "a.xml" gives "Saved a.xml".
				if (args == null || args.length == 0)
					return b.getString(key);
				else
					return new MessageFormat(b.getString(key), l).format(args);
			}
			catch (MissingResourceException mre) {
				// pass through to return
			}
		}
		// Reached when the bundle cannot be loaded or the key is absent, e.g. key "a.b" gives
		// "!a.b!".
		return "!" + key + "!";
	}
	
	/**
	 * Same lookup and fallback as getString, except that argument 0 is shown in bold when the text
	 * puts it in double quotes.
	 */
	public static String getStringWithBoldPos1(Locale l, String key, Object... args) {
		ResourceBundle b = getBundle(l);
		if (b != null) { 
			try {
				if (args == null || args.length == 0)
					return b.getString(key);
				else { 
					// Only the quoted form of the placeholder is rewritten: File "{0}" saved
					// becomes File <b>{0}</b> saved with the quotes dropped, while an unquoted {0}
					// stays plain.
					String fatPosOne = b.getString(key).replace("\"{0}\"", "<b>{0}</b>");
					return new MessageFormat(fatPosOne, l).format(args);
				}
			}
			catch (MissingResourceException mre) {
				// pass through to return
			}
		}
		return "!" + key + "!";
	}
	
	/**
	 * Builds HTML from the key's text without any argument formatting; the caller receives markup,
	 * not plain text.
	 */
	public static String getEbicsErrorStringForWeb(Locale l, String key) {
		ResourceBundle b = getBundle(l);
		if (b != null) { 
			try {
				// The first double quote becomes the opening bold tag, and the next one in the
				// line after it becomes the closing tag.
				String fatPosOne = b.getString(key).replaceFirst("\"", "<b>");
				fatPosOne = fatPosOne.replaceFirst("\"", "</b>");
				
				int enumPos = 1; 
				// The first occurrence of "1." anywhere in the text decides whether the
				// numbered-list branch is taken.
				int enumStart = fatPosOne.indexOf(enumPos+".");
				
				if (enumStart == -1) {
					// find instruction
					int boldEnd = fatPosOne.indexOf("</b>");
					// Without a closing bold tag there is no split point, so the text is returned
					// with only the quote replacement applied.
					if (boldEnd == -1) {
						return fatPosOne;
					}
					// Splitting at the closing tag keeps dash lines inside the bold phrase from
					// being turned into list items; instructionText starts with "</b>".
					String beforePart = fatPosOne.substring(0, boldEnd);
					String instructionText = fatPosOne.substring(boldEnd);
					
					// Example: "</b> Check:\n-keys\n-host" becomes "</b>
					// Check:<ul><li>keys</li><li>host</li></ul>"; the first dash opens the list,
					// each later dash closes the previous item, and the closing tags are appended.
					if (instructionText.contains("\n-")) {
						instructionText = instructionText.replaceFirst("\n-", "<ul><li>");
						instructionText = instructionText.replace("\n-", "</li><li>");
						instructionText += "</li></ul>";
					}
					
					return beforePart + instructionText;
				}
				else {
					// Text before "1." is kept unchanged, so dash lines there are not converted.
					String beforeEnumPart = fatPosOne.substring(0, enumStart);
					
					String enumPart = fatPosOne.substring(enumStart);
					
					// Each pass handles one number, from "n." up to "n+1." or the end of the text.
					// Example: "1. Do A 2. Do B" becomes "<ol><li> Do A 2. Do B" after pass one
					// and "<ol><li> Do A <li> Do B" after pass two, and the loop stops because
					// "3." is absent.
					while (enumPart.contains(enumPos+".")) {
						String next = (enumPos+1)+".";
						// Searched again on every pass because earlier passes have rewritten
						// enumPart; numbers already handled no longer contain their "n." text.
						enumStart = enumPart.indexOf(enumPos+".");
						int enumEnd = enumPart.indexOf(next);
						
						String firstPart = enumPart.substring(0, enumStart);
						String thisEnum = "";
						String lastPart = "";
						
						// With no following number, the current item runs to the end of the text
						// and lastPart stays empty.
						if (enumEnd == -1) { 
							thisEnum = enumPart.substring(enumStart);
						}
						else { 
							thisEnum = enumPart.substring(enumStart, enumEnd);
							lastPart = enumPart.substring(enumEnd);
						}
						
						if (enumPos == 1) { 
							// replaceFirst reads "1." as a regex whose dot matches any character,
							// but since thisEnum begins with the number and its dot, the first
							// match is that prefix.
							thisEnum = thisEnum.replaceFirst(enumPos+".", "<ol><li>");
						}
						else {
							thisEnum = thisEnum.replaceFirst(enumPos+".", "<li>");
						}
						
						// Dash lines within one numbered item become a nested bullet list, in the
						// same way as at the instruction text above.
						if (thisEnum.contains("\n-")) { 
							thisEnum = thisEnum.replaceFirst("\n-", "<ul><li>");
							thisEnum = thisEnum.replace("\n-", "</li><li>");
							thisEnum += "</li></ul>";
						}
						
						enumPart = firstPart + thisEnum + lastPart;
						
						++enumPos;
					}
					// The closing ordered-list tag is appended once after all items, since items
					// are not individually closed.
					if (enumPart.contains("<ol>")) {
						enumPart += "</ol>";
					}
					
					return beforeEnumPart + enumPart;
				}
			}
			catch (MissingResourceException mre) {
				// pass through to return
			}
		}
		return "!" + key + "!";
	}
	
	/**
	 * Synchronized because it reads and lazily fills the shared cache. On a miss it loads the
	 * bundle whose base name is this class's fully qualified name for the given locale.
	 */
	private static synchronized ResourceBundle getBundle(Locale l) {
		ResourceBundle res = null;
		
		if (bundles != null) { 
			res = bundles.get(l.getLanguage());
			if (res != null)
				return res;
		}
		if (res == null) {
			try {
				res = ResourceBundle.getBundle(BankingApiMessages.class.getName(), l);
			}
			catch (MissingResourceException mre) {
				// A failed load is not cached, so the next call tries again; callers turn the null
				// into the fallback marker.
				return null;
			}
		}
		if (res != null) {
			if (bundles == null) {
				bundles = new HashMap<String, ResourceBundle>();
			}
			// Stored under the language only, so later locales with the same language skip
			// loading.
			bundles.put(l.getLanguage(), res);
		}
		return res;
	}
	
	
	/**
	 * Plain text in the default locale, using the keys without the "pattern." segment.
	 */
	public static String getErrorMessage(Exception e) {
		return getErrorMessage(e, Locale.getDefault(), false, false);
	}
	/**
	 * withPattern selects "pattern." keys for the codes and classes that have them; all others
	 * ignore the flag.
	 */
	public static String getErrorMessage(Exception e, boolean withPattern) {
		return getErrorMessage(e, Locale.getDefault(), false, withPattern);
		
	}
	/**
	 * HTML variant in the given locale; pattern keys are never chosen here.
	 */
	public static String getErrorMessageWeb(Exception e, Locale l) {
		return getErrorMessage(e, l, true, false);
	}
	/**
	 * Checks are ordered: the EbicsException branch comes first and matches by equals on
	 * ReturnCode and AuthenticatedReturnCode constants, and among the class checks the first
	 * instanceof that matches wins.
	 */
	private static String getErrorMessage(Exception e, Locale l, boolean webText, boolean withPattern) {
		final String MSG_PREFIX = "GeneralMessages.error.ebics.";
		
		String ebicsErrorKey = "";
		
		if (e instanceof EbicsException)  {
			ReturnCode ebicsExReturnCode = ((EbicsException)e).getReturnCode();
			if (ReturnCode.EBICS_AUTHENTICATION_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_AUTHENTICATION_FAILED";
			}
			else if (ReturnCode.EBICS_BANK_PUBKEY_UPDATE_REQUIRED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_BANK_PUBKEY_UPDATE_REQUIRED";
			}
			else if (ReturnCode.EBICS_INVALID_HOSTID.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_HOSTID";
			}
			else if (ReturnCode.EBICS_INVALID_ORDER_TYPE.equals(ebicsExReturnCode)) {
				// Since the key's text is later read without arguments, any placeholders in a
				// pattern key come back unfilled for the caller to format.
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_INVALID_ORDER_TYPE" : MSG_PREFIX+"EBICS_INVALID_ORDER_TYPE";
			}
			else if (ReturnCode.EBICS_INVALID_ORDER_IDENTIFIER.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_INVALID_ORDER_IDENTIFIER" : MSG_PREFIX+"EBICS_INVALID_ORDER_IDENTIFIER";
			}
			else if (ReturnCode.EBICS_INVALID_REQUEST.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_REQUEST";
			}
			else if (ReturnCode.EBICS_INVALID_REQUEST_CONTENT.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_REQUEST_CONTENT";
			}
			else if (ReturnCode.EBICS_INVALID_USER_OR_USER_STATE.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_USER_OR_USER_STATE";
			}
			else if (ReturnCode.EBICS_INVALID_XML.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_XML";
			}
			else if (ReturnCode.EBICS_INTERNAL_ERROR.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_INTERNAL_ERROR";
			}
			else if (ReturnCode.EBICS_UNSUPPORTED_ORDER_IDENTIFIER.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_UNSUPPORTED_ORDER_IDENTIFIER" : MSG_PREFIX+"EBICS_UNSUPPORTED_ORDER_IDENTIFIER";
			}
			else if (ReturnCode.EBICS_UNSUPPORTED_ORDER_TYPE.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_UNSUPPORTED_ORDER_TYPE" : MSG_PREFIX+"EBICS_UNSUPPORTED_ORDER_TYPE";
			}
			else if (AuthenticatedReturnCode.EBICS_ACCOUNT_AUTHORISATION_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_ACCOUNT_AUTHORISATION_FAILED";
			}
			else if (AuthenticatedReturnCode.EBICS_AMOUNT_CHECK_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_AMOUNT_CHECK_FAILED";
			} 
			else if (AuthenticatedReturnCode.EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED" : MSG_PREFIX+"EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED";
			} 
			else if (AuthenticatedReturnCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_AUTHORISATION_ORDER_TYPE_FAILED" : MSG_PREFIX+"EBICS_AUTHORISATION_ORDER_TYPE_FAILED";
			} 
			else if (AuthenticatedReturnCode.EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED";
			} 
			else if (AuthenticatedReturnCode.EBICS_DUPLICATE_SIGNATURE.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_DUPLICATE_SIGNATURE";
			} 
			else if (AuthenticatedReturnCode.EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION";
			} 
			else if (AuthenticatedReturnCode.EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION";
			} 
			else if (AuthenticatedReturnCode.EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE";
			} 
			else if (AuthenticatedReturnCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION";
			} 
			else if (AuthenticatedReturnCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION";
			} 
			else if (AuthenticatedReturnCode.EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE";
			} 
			else if (AuthenticatedReturnCode.EBICS_ORDERID_ALREADY_EXISTS.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_ORDERID_ALREADY_EXISTS" : MSG_PREFIX+"EBICS_ORDERID_ALREADY_EXISTS";
			} 
			else if (AuthenticatedReturnCode.EBICS_ORDERID_ALREADY_FINAL.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_ORDERID_ALREADY_FINAL";
			} 
			else if (AuthenticatedReturnCode.EBICS_ORDERID_UNKNOWN.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_ORDERID_UNKNOWN";
			} 
			else if (AuthenticatedReturnCode.EBICS_PROCESSING_ERROR.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_PROCESSING_ERROR";
			} 
			else if (AuthenticatedReturnCode.EBICS_SIGNATURE_VERIFICATION_FAILED.equals(ebicsExReturnCode)) {
				ebicsErrorKey = MSG_PREFIX+"EBICS_SIGNATURE_VERIFICATION_FAILED";
			} 
			else if (AuthenticatedReturnCode.EBICS_USER_UNKNOWN.equals(ebicsExReturnCode)) {
				ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_USER_UNKNOWN" : MSG_PREFIX+"EBICS_USER_UNKNOWN";
			} 
		}
		else if (e instanceof AccountAuthorizationFailedException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_ACCOUNT_AUTHORISATION_FAILED";
		}
		else if (e instanceof AmountCheckFailedException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_AMOUNT_CHECK_FAILED";
		}
		else if (e instanceof AuthenticationFailedException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_AUTHENTICATION_FAILED";
		}
		else if (e instanceof AuthorisationFailedException) { 
			// Maps to the order-identifier authorisation key, not the order-type one.
			ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED" : MSG_PREFIX+"EBICS_AUTHORISATION_ORDER_IDENTIFIER_FAILED";
		}
		else if (e instanceof BankPubKeyUpdateRequiredException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_BANK_PUBKEY_UPDATE_REQUIRED";
		}
		else if (e instanceof DuplicateSignatureException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_DUPLICATE_SIGNATURE";
		}
		else if (e instanceof InternalErrorException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_INTERNAL_ERROR";
		}
		else if (e instanceof UnknownHostIdException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_HOSTID";
		}
		else if (e instanceof InvalidOrderTypeException) { 
			ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_INVALID_ORDER_TYPE" : MSG_PREFIX+"EBICS_INVALID_ORDER_TYPE";
		}
		else if (e instanceof InvalidRequestException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_REQUEST";
		}
		else if (e instanceof InvalidRequestContentException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_REQUEST_CONTENT";
		}
		else if (e instanceof InvalidUserOrStateException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_USER_OR_USER_STATE";
		}
		else if (e instanceof InvalidUserStateException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_INVALID_USER_STATE";
		}
		else if (e instanceof KeymgmtKeylengthErrorAuthenticationException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION";
		}
		else if (e instanceof KeymgmtKeylengthErrorEncryptionException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION";
		}
		else if (e instanceof KeymgmtKeylengthErrorSignatureException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE";
		}
		else if (e instanceof KeymgmtUnsupportedVersionAuthenticationException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION";
		}
		else if (e instanceof KeymgmtUnsupportedVersionEncryptionException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION";
		}
		else if (e instanceof KeymgmtKeylengthErrorSignatureException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE";
		}
		else if (e instanceof OrderIdUnknownException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_ORDERID_UNKNOWN";
		}
		else if (e instanceof EbicsProcessingException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_PROCESSING_ERROR";
		}
		else if (e instanceof SignatureVerificationFailedException) { 
			ebicsErrorKey = MSG_PREFIX+"EBICS_SIGNATURE_VERIFICATION_FAILED";
		}
		else if (e instanceof UnsupportedOrderTypeException) { 
			ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_UNSUPPORTED_ORDER_TYPE" : MSG_PREFIX+"EBICS_UNSUPPORTED_ORDER_TYPE";
		}
		else if(e instanceof EbicsUnknownUserException) {
			ebicsErrorKey = withPattern ? MSG_PREFIX+"pattern.EBICS_USER_UNKNOWN" : MSG_PREFIX+"EBICS_USER_UNKNOWN";
		}
		else return e.getMessage(); 
		
		// Only the EbicsException branch can leave the key empty, when its return code matches
		// none of the listed constants.
		if (ebicsErrorKey.isEmpty()) return e.getMessage();
		
		// The web path formats the text as HTML, while the plain path calls getString without
		// arguments, so no MessageFormat processing happens there.
		if (webText) {
			return getEbicsErrorStringForWeb(l, ebicsErrorKey);
		}
		else { 
			return getString(l, ebicsErrorKey);
		}
	}
	
	
	
	
	/**
	 * Private so that no instances can be created.
	 */
	private BankingApiMessages() {
	}

	
}

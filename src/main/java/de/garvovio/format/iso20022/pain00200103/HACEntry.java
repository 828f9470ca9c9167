/*
 * Models one entry of a payment status report, holding a host ID, an action, partner, user, order
 * and reference identifiers, a reason code, a raw timestamp and extra text. Two static parsers
 * read an XML stream and hand each finished entry to a Listener as soon as its element closes.
 * parse works on schema-bound element objects, while parseRelaxed matches plain SAX element names.
 * The rest turns an entry into text: a localized protocol block, localized action and reason
 * messages from resource bundles, and a padded field dump. Entries sort by parsed timestamp, then
 * by action.
 */
package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.EbicsElementListener;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.RootChoiceParser;
import de.garvovio.ebics.schema.types.TimeStamp;
import de.garvovio.format.ptk2.PTKParser;
import de.garvovio.license.UnsignedJarLicense;
import de.garvovio.util.LocalizableString;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class HACEntry implements LocalizableString, Serializable, Comparable<HACEntry> {
	
	static {
		// The absolute resource path is resolved through PTKParser's class; when the resource is
		// absent, nothing further happens.
		InputStream in = PTKParser.class.getResourceAsStream("/de/garvovio/format/iso20022/pain00200103/license");
		if (in != null) {
			// The new object is not kept, so only the effects of its constructor matter.
			new UnsignedJarLicense(in);	
		}
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both parse methods call this synchronously, in document order, on the thread that runs the
	 * parse.
	 */
	public static interface Listener {
		
		public void handle(HACEntry hac);
		
	}
	
	/**
	 * Both parsers turn element text into a constant with Action.valueOf, so the names must match
	 * that text exactly. The declaration order is the tie-breaker in compareTo, so reordering
	 * constants changes how entries sort.
	 */
	public static enum Action {
		FILE_UPLOAD,
		FILE_DOWNLOAD,
		ES_UPLOAD,
		ES_DOWNLOAD,
		ES_VERIFICATION,
		VEU_FORWARDING,
		VEU_VERIFICATION,
		VEU_VERIFICATION_END,
		VEU_CANCEL_ORDER,
		ADDITIONAL,
		ORDER_HAC_FINAL_POS,
		ORDER_HAC_FINAL_NEG,
	}
	
    /**
     * Only hostID and action are final; the other fields are package-private and mutable so the
     * parsers can fill them after creating an entry with the private constructor.
     */
    private final String hostID;
    private final Action action;
    
    String partnerID;
    String userID;
    String systemID;
    String orderType;
    String orderID;
    String rsn;  // Bericht als Code
    String fileFormat;
    String partnerIDRef;
    String orderTypeRef;
    String orderIDRef;
    /**
     * Kept as raw text and parsed only on demand in getTimeStamp, so a malformed value is stored
     * without error.
     */
    String timeStamp;
    String addtlInfs;
    
    /**
     * Set only through the public constructor or setOpi, so parseRelaxed leaves it null; when it
     * is non-null, serializing this entry also requires it to be serializable.
     */
    private OriginalPaymentInformation1 opi;
    
    public HACEntry(String hostID, Action action, String partnerID, String userID, String systemID, String orderType, String orderID, 
    		String rsn, String fileFormat, String partnerIDRef, String orderTypeRef, String orderIDRef, 
    		String timeStamp, String addtlInfs, OriginalPaymentInformation1 opi) {
        this.hostID = hostID;
        this.action = action;
        this.partnerID = partnerID;
        this.userID = userID;
        this.systemID = systemID;
        this.orderType = orderType;
        this.orderID = orderID;
        this.rsn = rsn;
        this.fileFormat = fileFormat;
        this.partnerIDRef = partnerIDRef;
        this.orderTypeRef = orderTypeRef;
        this.orderIDRef = orderIDRef;
        this.timeStamp = timeStamp;
        this.addtlInfs = addtlInfs;
        this.opi = opi;
    }

    /**
     * Used by both parsers; every field other than hostID and action starts null and is filled as
     * elements are read.
     */
    private HACEntry(String hostID, Action action) {
    	this.hostID = hostID;
    	this.action = action;
    }
    
    public Action getAction() {
    	return this.action;
    }
    
    public String getActionRepresentation(Locale locale) {  
    	return getActionRepresentation(locale, action);
    }

    /**
     * An enum's toString is its name here, so the bundle key is built from the constant name.
     */
    public static String getActionRepresentation(Locale locale, Action action) {  
    	return getActionRepresentation(locale, action.toString());
    }
    
    /**
     * For FILE_UPLOAD the key is "ActionCode.FILE_UPLOAD"; if the bundle lacks it, the result is
     * "!ActionCode.FILE_UPLOAD!" rather than an exception.
     */
    public static String getActionRepresentation(Locale locale, String action) {  
    	return getStringFromBundle("ActionCode." + action, locale); 
    }
    
    public String getHostID() {
    	return this.hostID;
    }
    
    public String getPartnerID() {
    	return this.partnerID;
    }

    public String getUserID() {
    	return this.userID;
    }

    public String getSystemID() {
    	return this.systemID;
    }

    public String getOrderType() {
    	return this.orderType;
    }

    public String getOrderID() {
    	return this.orderID;
    }

    public String getRsn() {
    	return this.rsn;
    }
    
    public String getFileFormat() {
    	return this.fileFormat;
    }
    
    public String getPartnerIDRef() {
    	return this.partnerIDRef;
    }

    public String getOrderTypeRef() {
    	return this.orderTypeRef;
    }

    public String getOrderIDRef() {
    	return this.orderIDRef;
    }

    /**
     * Returns null when no timestamp was read and throws ParseException when the text cannot be
     * parsed; compareTo and toString(Locale) both catch it.
     */
    public Date getTimeStamp() throws ParseException {
    	if (timeStamp == null) {
    		return null;
    	}
    	return TimeStamp.fromString(this.timeStamp);
    }
    
    public String getTimeStampString() {
    	return this.timeStamp;
    }

    public String getAddtlInfs() {
    	return this.addtlInfs;
    }


    /**
     * Reference fields win over the entry's own fields. For example, orderTypeRef "ABC",
     * orderIDRef null and orderID "1234" give "ABC/1234". With no order type at all there is no
     * slash, and with all four fields null the result is empty.
     */
    public String getOrderNumberRepresentation() {
        StringBuilder result = new StringBuilder();
        if (orderTypeRef != null) {
        	result.append(orderTypeRef);
        	result.append('/');
        } else if (orderType != null) {
        	result.append(orderType);
        	result.append('/');
        }
        if (orderIDRef != null) {
        	result.append(orderIDRef);
        } else if (orderID != null) {
        	result.append(orderID);
        }
        return result.toString();
    }
    
    public String getReasonMessage(Locale locale) {
    	return getReasonMessage(locale, rsn, action);
    }

    /**
     * Returns null, not a placeholder, when rsn is null or HAC30Entry.ReasonCode does not know the
     * code.
     */
    public static String getReasonMessage(Locale locale, String rsn, Action action) {
    	if (rsn == null) return null;
    	HAC30Entry.ReasonCode reasonCode = HAC30Entry.ReasonCode.getByIsoCode(rsn);
    	if (reasonCode == null) return null;
    	return getReasonMessage(reasonCode, locale, action);
    }
    
    /**
     * Most listed codes use their ISO code itself as the bundle key. The two transmission codes
     * take a suffix chosen by action. Any constant not listed returns its raw ISO code
     * unlocalized.
     */
    public static String getReasonMessage(HAC30Entry.ReasonCode reasonCode, Locale locale, Action action) {
    	switch (reasonCode) {
    	case CORRESPONDING_ORIGINAL_FILE_STILL_NOT_SENT:
    	case DATA_SIGN_REQUESTED:
    	case DECOMPRESSION_ERROR:
    	case DECRYPTION_ERROR:
    	case DIFFERENT_ORDER_DATA_IN_SIGNATURES:
    	case ELECTRONIC_SIGNATURE_RIGHTS_INSUFFICIENT:
    	case ELECTRONIC_SIGNATURES_CORRECT:
    	case FILE_NON_READABLE:
    	case IDENTICAL_SIGNATURE_FOUND:
    	case INCORRECT_FILE_STRUCTURE:
    	case INCORRECT_SIGNER_1_CERTIFICATE:
    	case INCORRECT_SIGNER_2_CERTIFICATE:
    	case INCORRECT_SIGNER_CERTIFICATE:
    	case LIMIT_EXCEEDED:
    	case NO_DATA_AVAILABLE:
    	case NOT_ALLOWED_ACCOUNT:
    	case NOT_ALLOWED_PAYMENT:
    	case ORDER_CANCELLED:
    	case ORDER_FILE_DELETED:
    	case ORDER_FORWARDED_FOR_POSTPROCESSING:
    	case ORDER_NOT_CANCELLED:
    	case ORDER_REJECTED:
    	case PROCESSING_OK:
    	case PUBLIC_KEY_VERSION_INCORRECT:
    	case REPEAT_ORDER:
    	case SIGNER_1_CERTIFICATE_NOT_VALID:
    	case SIGNER_1_CERTIFICATE_REVOKED:
    	case SIGNER_2_CERTIFICATE_NOT_VALID:
    	case SIGNER_2_CERTIFICATE_REVOKED:
    	case SIGNER_CERTIFICATE_NOT_VALID:
    	case SIGNER_CERTIFICATE_REVOKED:
    	case SIGNER_CERTIFICATION_AUTHORITY:
    	case SIGNER_CERTIFICATION_AUTHORITY_SIGNER_1_NOT_VALID:
    	case SIGNER_CERTIFICATION_AUTHORITY_SIGNER_2_NOT_VALID:
    	case TRANSFER_ORDER:
    	case TRANSFER_TO_SIGN_BY_HAND:
    	case UNKNOWN_DATA_SIGN_FORMAT:
    	case USER_DOES_NOT_EXIST:
    	case USER_NOT_YET_ACTIVATED:
    	case USER_SIGNED_MULTIPLE_TIMES:
    	case WAITING_TIME_EXPIRED:
    		return getStringFromBundle(reasonCode.getIsoCode(), locale);
    	// Diese Codes werden abhängig von der Action gemappt
    	case TRANSMISSION_ABORTED:
    	case TRANSMISSION_SUCCESSFUL:
    		// Uploads use "_U", downloads "_D" and ES uploads "_S". Every other action, including
    		// ES_DOWNLOAD, falls back to the "_U" text.
    		switch (action) {
    		case FILE_UPLOAD:
    			return getStringFromBundle(reasonCode.getIsoCode() + "_U", locale);
    		case FILE_DOWNLOAD:
    			return getStringFromBundle(reasonCode.getIsoCode() + "_D", locale);
    		case ES_UPLOAD:
    			return getStringFromBundle(reasonCode.getIsoCode() + "_S", locale);
				default:
					return getStringFromBundle(reasonCode.getIsoCode() + "_U", locale);
    		}
			default:
				break;
    	}
		// Reached only through the outer default, meaning codes with no localized text.
		return reasonCode.getIsoCode();
    }

    /**
     * Returns empty when userID is null or empty, even if a partner is known. For example,
     * partnerID "P1" and userID "U1" give "P1/U1", and with no partner at all the result is "U1".
     */
    public String getUserRepresentation() {
    	if (this.userID == null || this.userID.length() == 0) {
    		return "";
    	}
    	StringBuilder result = new StringBuilder();
    	if (partnerIDRef != null) {
    		result.append(partnerIDRef);
    	} else if (partnerID != null) {
    		result.append(partnerID);
    	}
    	if (result.length() > 0) {
    		result.append('/');
    	}
    	result.append(userID);
    	return result.toString();
    }

    /**
     * Pads the key to 12 columns, so "Rsn" gets nine spaces; "PartnerIDRef" and "OrderTypeRef" are
     * exactly 12 and get none. Null values add no line, and each line ends in CRLF.
     */
    private static void append(StringBuilder sb, String key, String value) {
    	if (value != null) {
    		sb.append("    ").append(key);
    		for (int i = key.length(); i < 12; i++) {
    			sb.append(' ');
    		}
    		sb.append(": ").append(value).append("\r\n");
    	}
    }
    
    /**
     * Most actions count as success only when rsn equals the one fixed code for that action, so a
     * null rsn gives false. ADDITIONAL and ORDER_HAC_FINAL_POS always succeed, while
     * ORDER_HAC_FINAL_NEG reaches the default and fails.
     */
    public boolean isSuccess() {
    	switch (action) {
    	case FILE_UPLOAD:
    	case FILE_DOWNLOAD:
    	case ES_UPLOAD:
    	case ES_DOWNLOAD:
    		return "TS01".equals(rsn);
    	case ES_VERIFICATION:
    	case VEU_VERIFICATION:
    		return "DS01".equals(rsn);
    	case VEU_FORWARDING:
    		return "DS06".equals(rsn);
    	case VEU_VERIFICATION_END:
    		return "DS05".equals(rsn);
    	case VEU_CANCEL_ORDER:
    		return "DS03".equals(rsn);
    	case ADDITIONAL:
    		return true;
    	case ORDER_HAC_FINAL_POS:
    		return true;
    	default:
    		return false;
    	}
    }

    public boolean isFinal() {
    	return action == Action.ORDER_HAC_FINAL_NEG || action == Action.ORDER_HAC_FINAL_POS;
    }
    
    @Override
    public String toString(Locale locale) {
    	StringBuilder sb = new StringBuilder();
        // Labels come from the Protocol bundle through getString, which throws
        // MissingResourceException for a missing label, unlike getStringFromBundle, which
        // substitutes a marked key.
        final ResourceBundle bundle = ResourceBundle.getBundle("de.garvovio.format.ptk2.Protocol", locale);
        try {
        	DateFormat df = new SimpleDateFormat(bundle.getString("PTK_ENTRY_DATE"));
        	Date date = getTimeStamp();
        	if (date == null) {
        		// Throwing here lets a missing timestamp share the catch branch with an unparsable
        		// one, so both print the same placeholder.
        		throw new ParseException("No timestamp", 0);
        	}
        	sb.append(df.format(date));
        	sb.append("HAC ");
    	} catch (ParseException p) {
    		// Placeholder used when the stored timestamp is missing or cannot be parsed.
    		sb.append("DATE INVALID          HAC ");
    	}
    	// The action line comes first, directly after the date and the "HAC " prefix.
    	sb.append(getActionRepresentation(locale));
    	sb.append("\r\n");
    	if (hostID != null) {
    		sb.append(bundle.getString("HOSTNAME"));
    		sb.append(hostID);
    		sb.append("\r\n");
    	}
    	if (orderType != null) {
    		sb.append(bundle.getString("ORDER"));
    		sb.append(orderType);
    		if (orderID != null) {
    			sb.append(" "); sb.append(orderID);
    		}
    		sb.append("\r\n");
    	}
    	if (partnerID != null) {
    		sb.append(bundle.getString("CUSTOMER"));
    		sb.append(partnerID);
    		if (userID != null) {
    			sb.append(" "); sb.append(userID);
    		}
    		if (systemID != null) {
    			sb.append(" ("); sb.append(systemID); sb.append(")");
    		}
    		sb.append("\r\n");
    	}
    	// The file format is printed under the same ORDER label as the order type, and the order
    	// ID is repeated, so two ORDER lines can appear.
    	if (fileFormat != null) {
    		sb.append(bundle.getString("ORDER"));
    		sb.append(fileFormat);
    		if (orderID != null) {
    			sb.append(" "); sb.append(orderID);
    		}
    		sb.append("\r\n");
    	}
    	// The reference line is printed only when orderTypeRef is set; an orderIDRef or
    	// partnerIDRef without it is left out.
    	if (orderTypeRef != null) {
    		sb.append(bundle.getString("REFERENCE"));
    		sb.append(orderTypeRef);
    		if (orderIDRef != null) {
    			sb.append(" "); sb.append(orderIDRef);
    		}
    		if (partnerIDRef != null) {
    			sb.append(" ("); sb.append(partnerIDRef); sb.append(")");
    		}
    		sb.append("\r\n");
    	}
    	if (rsn != null) {
    		sb.append(bundle.getString("RESULT"));
    		sb.append(getReasonMessage(locale));
    		sb.append("\r\n");
    	}
    	// A blank line separates the extra text; its lines already end in CRLF when a parser built
    	// them.
    	if (addtlInfs != null) {
    		sb.append("\r\n");
    		sb.append(addtlInfs);
    	}
    	return sb.toString();
    }
    
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	append(sb, "HostID", hostID);
    	append(sb, "Action", action.name());
    	append(sb, "TimeStamp", timeStamp);
    	append(sb, "Rsn", rsn);
    	append(sb, "PartnerID", partnerID);
    	append(sb, "UserID", userID);
    	append(sb, "SystemID", systemID);
    	append(sb, "OrderType", orderType);
    	append(sb, "FileFormat", fileFormat);
    	append(sb, "OrderID", orderID);
    	append(sb, "PartnerIDRef", partnerIDRef);
    	append(sb, "OrderTypeRef", orderTypeRef);
    	append(sb, "OrderIDRef", orderIDRef);
    	if (addtlInfs != null) {
    		sb.append(addtlInfs);
    	}
    	return sb.toString();
    }

    /**
     * Ignores the document structure and matches local names case-insensitively, so the element
     * order carries the meaning. Each Id's text is remembered until a following Prtry names the
     * field it belongs to. The Id inside InitgPty must close before any entry, and OrgnlPmtInfId
     * must open each entry before its Cd or Prtry. Unknown action text makes Action.valueOf throw,
     * which ends the whole parse.
     */
    public static void parseRelaxed(final Listener listener, InputStream is) throws SAXException, IOException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Keine externen Entities auflösen
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setContentHandler(new DefaultHandler() {

        	// valueBuilder collects text for Id, OrgnlPmtInfId, Cd and AddtlInf, and fieldBuilder
        	// collects text for Prtry. value is the last Id text read, and addtlInf gathers every
        	// AddtlInf line of the current entry.
        	private StringBuilder valueBuilder = null;
        	private String value = null;
        	private StringBuilder fieldBuilder = null;
        	private StringBuilder addtlInf = null;
        	private String hostId = null;
        	private HACEntry hacEntry = null;
        	
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				// Starting a new builder drops any half-collected text; because endElement nulls
				// both builders, text outside these elements is never collected.
				if ("Id".equalsIgnoreCase(localName) || "OrgnlPmtInfId".equalsIgnoreCase(localName) || "Cd".equalsIgnoreCase(localName) || "AddtlInf".equalsIgnoreCase(localName)) {
					valueBuilder = new StringBuilder();
				} else if ("Prtry".equalsIgnoreCase(localName)) {
					fieldBuilder = new StringBuilder();
				}
			}
			
			@Override
			public void endElement(String uri, String localName, String qName) {
				// The entry is handed to the listener when its OrgnlPmtInfAndSts closes. addtlInf
				// is reset so the next entry starts without lines, but hacEntry stays until the
				// next OrgnlPmtInfId replaces it.
				if ("OrgnlPmtInfAndSts".equalsIgnoreCase(localName)) {
					if (addtlInf != null) {
						hacEntry.addtlInfs = addtlInf.toString();
					} else {
						hacEntry.addtlInfs = null;
					}
					addtlInf = null;
					listener.handle(hacEntry);
				} else if ("OrgnlPmtInfId".equalsIgnoreCase(localName)) {
					String action = valueBuilder.toString();
					// This text is accepted as an alias and stored as ES_VERIFICATION; parse has
					// no such alias.
					if ("ELAPSED_ORDER".equals(action)) {
						action = "ES_VERIFICATION";
					}
					hacEntry = new HACEntry(this.hostId, Action.valueOf(action));
				} else if ("Prtry".equalsIgnoreCase(localName)) {
					// The Prtry text names the field, and the value is the Id text read before it;
					// unknown names are ignored. Matching here is case-insensitive, while parse
					// compares names exactly.
					String field = fieldBuilder.toString();
					if ("FileFormat".equalsIgnoreCase(field)) {
						hacEntry.fileFormat = this.value;
					} else if ("OrderID".equalsIgnoreCase(field)) {
						hacEntry.orderID = this.value;
					} else if ("OrderIDRef".equalsIgnoreCase(field)) {
						hacEntry.orderIDRef = this.value;
					} else if ("OrderType".equalsIgnoreCase(field)) {
						hacEntry.orderType = this.value;
					} else if ("OrderTypeRef".equalsIgnoreCase(field)) {
						hacEntry.orderTypeRef = this.value;
					} else if ("PartnerID".equalsIgnoreCase(field)) {
						hacEntry.partnerID = this.value;
					} else if ("PartnerIDRef".equalsIgnoreCase(field)) {
						hacEntry.partnerIDRef = this.value;
					} else if ("SystemID".equalsIgnoreCase(field)) {
						hacEntry.systemID = this.value;
					} else if ("TimeStamp".equalsIgnoreCase(field)) {
						hacEntry.timeStamp = this.value;
					} else if ("UserID".equalsIgnoreCase(field)) {
						hacEntry.userID = this.value;
					}
				} else if ("Cd".equalsIgnoreCase(localName)) {
					// Requires an entry already created by OrgnlPmtInfId; otherwise hacEntry is
					// still null here.
					hacEntry.rsn = valueBuilder.toString();
				} else if ("Id".equalsIgnoreCase(localName)) {
					// The guard keeps the previous value when a nested element's end has already
					// cleared the builder.
					if (valueBuilder != null) {
						this.value = valueBuilder.toString();
					}
				} else if ("InitgPty".equalsIgnoreCase(localName)) {
					// The host ID is whichever Id text was read last inside InitgPty.
					this.hostId = this.value;
				} else if ("AddtlInf".equalsIgnoreCase(localName)) {
					if (addtlInf == null) {
						addtlInf = new StringBuilder();
					}
					// Each AddtlInf element becomes its own CRLF-terminated line in the entry's
					// extra text.
					addtlInf.append(valueBuilder.toString());
					addtlInf.append("\r\n");
				}
				// Clearing both builders after every end stops whitespace between elements from
				// being collected.
				valueBuilder = null;
				fieldBuilder = null;
			}
			
			@Override
			public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
				if (valueBuilder != null) {
					valueBuilder.append(ch, start, length);
				} else if (fieldBuilder != null) {
					fieldBuilder.append(ch, start, length);
				}
			};
        });
        reader.parse(new InputSource(is));
    }

    /**
     * Parses with schema-bound element classes, using Document as the only accepted root and no
     * validation.
     */
    public static void parse(final Listener listener, InputStream is) throws SAXException, IOException {
        RootChoiceParser rootParser = new RootChoiceParser();
    	rootParser.addPossibleRoot(Document.class);
    	EbicsHandler handler = new EbicsHandler(rootParser);
    	handler.setValidate(false);
    	EbicsElementListener hacListener = new EbicsElementListener() {

    		List<OriginalPaymentInformation1> opis;
    		String hostId;
    		
			@Override
			public void startElement(String uri, String localName, EbicsElement element) {
				if (element instanceof CustomerPaymentStatusReportV03) {
					// Keeps the list of entries from the report so it can be cleared as each entry
					// is handed on.
					this.opis = ((CustomerPaymentStatusReportV03)element).getOrgnlPmtInfAndStss();
				}
			}
			
			@Override
			public void endElement(EbicsElement element) {
				if (element instanceof GroupHeader36) {
					GroupHeader36 grpHdr = (GroupHeader36)element;
					// Takes the host ID from the first Othr Id in the initiating party's
					// organisation ID and expects every step of that path to be present.
					this.hostId = grpHdr.getInitgPty().getId().getChoice1().getOrgId().getOthrs().get(0).getId().getValue();
				}
				if (element instanceof OriginalPaymentInformation1) {
					this.opis.clear();
                    OriginalPaymentInformation1 opi = (OriginalPaymentInformation1)element;
                    HACEntry hac;
                    try {
                    	// Unknown action text, including "ELAPSED_ORDER", makes valueOf throw, and
                    	// that entry is skipped without a call to the listener.
                    	hac = new HACEntry(this.hostId, Action.valueOf(opi.getOrgnlPmtInfId().getValue()));
                    	hac.setOpi(opi);
                    } catch (Exception e) { // Unbekannte Action, Eintrag wird übersprungen
                    	return;
                    }
                    // Only the first status reason block is read; any later ones are ignored.
                    StatusReasonInformation8 sri = opi.getStsRsnInfs().get(0);
                    StatusReason6Choice src = sri.getRsn();
                    if (src != null) {
                    	hac.rsn = src.getChoice1().getCd().getValue();
                    }
                    // Each Othr pairs a Prtry scheme name with an Id value; only these exact,
                    // case-sensitive names fill a field.
                    for (GenericOrganisationIdentification1 goi : sri.getOrgtr().getId().getChoice1().getOrgId().getOthrs()) {
                    	String key = goi.getSchmeNm().getChoice1().getPrtry().getValue();
                    	String value = goi.getId().getValue();
                    	if (key.equals("UserID")) {
                    		hac.userID = value;
                    	} else if (key.equals("PartnerID")) {
                    		hac.partnerID = value;
                    	} else if (key.equals("FileFormat")) {
                    		hac.fileFormat = value;
                    	} else if (key.equals("OrderID")) {
                    		hac.orderID = value;
                    	} else if (key.equals("OrderType")) {
                    		hac.orderType = value;
                    	} else if (key.equals("TimeStamp")) {
                    		hac.timeStamp = value;
                    	} else if (key.equals("SystemID")) {
                    		hac.systemID = value;
                    	} else if (key.equals("PartnerIDRef")) {
                    		hac.partnerIDRef = value;
                    	} else if (key.equals("OrderTypeRef")) {
                    		hac.orderTypeRef = value;
                    	} else if (key.equals("OrderIDRef")) {
                    		hac.orderIDRef = value;
                    	}
                    }
                    if (!sri.getAddtlInfs().isEmpty()) {
                    	StringBuilder sb = new StringBuilder();
                    	// Joined with CRLF after each line, matching the format parseRelaxed
                    	// produces.
                    	for (Max105Text t : sri.getAddtlInfs()) {
                    		sb.append(t.getValue()).append("\r\n");
                    	}
                    	hac.addtlInfs = sb.toString();
                    }
                    listener.handle(hac);
				}
			}
		};
		handler.setListener(hacListener);
		handler.parse(is, (String)null);
    }
    
    /**
     * The bundle is looked up on every call; a missing key yields the key wrapped in "!" marks
     * instead of an exception.
     */
    private static String getStringFromBundle(String key, Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle("de.garvovio.format.iso20022.pain00200103.HACMessage", locale);
        try {
        	return bundle.getString(key);
        } catch (MissingResourceException missing) {
        	return "!" + key + "!";
        }
    }

	/**
	 * A null other sorts before this entry, and entries without a parsable timestamp sort before
	 * those with one. Equal timestamps, or two missing ones, fall back to declaration order, so at
	 * the same time a FILE_UPLOAD entry (ordinal 0) sorts before an ES_UPLOAD entry (ordinal 2).
	 */
	@Override
	public int compareTo(HACEntry o) {
		int result = 0;
		if (o == null) {
			return 1;
		}
		// Bei gleichem TimeStamp entscheidet die Action
		Date myTimeStamp;
		try {
			myTimeStamp = getTimeStamp();
		} catch (ParseException e) {
			myTimeStamp = null;
		}
		Date otherTimeStamp;
		try {
			otherTimeStamp = o.getTimeStamp();
		} catch (ParseException e) {
			otherTimeStamp = null;
		}
		if (myTimeStamp == null) {
			if (otherTimeStamp != null) {
				result = -1;
			}
		} else {
			if (otherTimeStamp != null) {
				result = myTimeStamp.compareTo(otherTimeStamp);
			} else {
				result = 1;
			}
		}
		if (result == 0) {
			result = action.compareTo(o.action);
		}
		return result;
	}

	public OriginalPaymentInformation1 getOpi() {
		return opi;
	}

	/**
	 * Called by parse right after construction, so the typed element stays reachable from the
	 * entry.
	 */
	public void setOpi(OriginalPaymentInformation1 opi) {
		this.opi = opi;
	}
}

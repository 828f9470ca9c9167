/*
 * Holds and persists one bank's send settings for each payment type: the order type, the BTF and
 * their VOP variants, plus the SEPA scheme. Each setting is kept as a working value, an original
 * and a country-dependent default. A static block fills the lookup tables once: active types,
 * import types, groups, default types and handler keys. Instances are built from a stored
 * PaymentTransferType row or from defaults alone, and save writes changes back and propagates them
 * to the payment tables. The static getters resolve an effective value as a stored non-empty value
 * or else the default, and getPmtType maps a transfer type string back to a payment type.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.api.sepa.SepaSchemeHandler;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.OpenPayment;
import de.garvovio.banking.database.vo.PaymentTemplate;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PeriodicPayment;
import de.garvovio.banking.database.vo.Send;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.h005.ServiceOptionStringType;
import de.garvovio.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SendParameters {
	/**
	 * Group that initializeDefaultMaps assigns to each active payment type; callers pass a set of
	 * allowed groups to filter the lists and sets returned below.
	 */
	public enum PmtTypeGroup {
		SEPA,
		DTAZV,
		MT101,
		BBK,
		CFONB,
        SEPA_AT,
        SEPA_CH,
        BBK_OBSOLETE,
        SEPA_AT_FOREIGN
	}
	
	/**
	 * Every payment type registered in initializeDefaultMaps. As a HashSet it has no defined
	 * iteration order, so lists built by looping over it have no fixed order either.
	 */
	private static final Set<PaymentTransferType.PmtType> activePmtTypes = new HashSet<>();
	/**
	 * Subset of the registered types that support import and are registered as their own default
	 * type.
	 */
	private static final Set<PaymentTransferType.PmtType> importPmtTypes = new HashSet<>();
	private static final Map<PaymentTransferType.PmtType, PmtTypeGroup> pmtTypeGroupMap = new HashMap<>();
	/**
	 * Maps the country-independent default BTF (country code null) to the handler key. A later
	 * registration with the same BTF replaces the earlier entry.
	 */
	private static final Map<String, String> btfOrderTypeMap = new HashMap<>();
    /**
     * Reverse of btfOrderTypeMap, from handler key to default BTF; it is also
     * last-registration-wins.
     */
    private static final Map<String, String> orderTypeBtfMap = new HashMap<>();
	/**
	 * Maps each registered type to the default type given at registration, such as
	 * SEPA_CONFIDENTAL_TRANSFER to SEPA_TRANSFER. getDefaultPmtType uses it to collapse several
	 * matching types into one.
	 */
	private static final Map<PaymentTransferType.PmtType, PaymentTransferType.PmtType> defaultPmtTypeMap = new HashMap<>();
	/**
	 * Handler key to payment type. The first registration of a key stores its own type; any later
	 * registration with that key overwrites it with that registration's default type.
	 */
	private static final Map<String, PaymentTransferType.PmtType> handlerKeyPmtTypeMap = new HashMap<>();
	
	static {
		// Fills all static tables once on class load, so every static lookup below can rely on
		// them.
		initializeDefaultMaps();
	}
	
	/**
	 * Each setting below comes in three fields: the working value, the original (as loaded or last
	 * saved), which save compares against to detect changes, and the default for the bank's
	 * country.
	 */
	private final PaymentTransferType.PmtType pmtType;
	private String orderType;
	private String originalOrderType;
	private final String defaultOrderType;
	private String orderTypeVop;
	private String originalOrderTypeVop;
	private final String defaultOrderTypeVop;
	private String btf;				
	private String originalBtf;
	private final String defaultBtf;
	private String btfVop;				
	private String originalBtfVop;
	private final String defaultBtfVop;
	private PaymentTransferType.Scheme scheme;
	private PaymentTransferType.Scheme originalScheme;
	private final PaymentTransferType.Scheme defaultScheme;
	/**
	 * Stored row for this bank and type, or null while only defaults apply; save inserts or
	 * deletes it as needed.
	 */
	private PaymentTransferType paymentSendType;
	
	@Deprecated
	public SendParameters(PaymentTransferType paymentSendType) {
        this(paymentSendType, null);
    }

    /**
     * Builds from a stored row. The order type must be non-null because it is trimmed. Its
     * original is captured after trimming but before a blank is replaced by the default, so a
     * blank stored value counts as changed at the next save. The VOP values and the BTF are
     * handled the same way, but the VOP values are not trimmed. Scheme NONE is swapped for the
     * default before the original is taken, so NONE alone never triggers a save.
     */
    private SendParameters(PaymentTransferType paymentSendType, String countryCode) {
        this.paymentSendType = paymentSendType;
        pmtType = paymentSendType.getPmtType();
        defaultOrderType = SendParameterUtil.getDefaultOrderType(pmtType, countryCode);
        orderType = paymentSendType.getOrderType().trim();
        originalOrderType = orderType;
        if (orderType.equals("")) orderType = defaultOrderType;
        defaultOrderTypeVop = SendParameterUtil.getDefaultOrderTypeVop(pmtType, countryCode);
        orderTypeVop = paymentSendType.getOrderTypeVop();
        originalOrderTypeVop = orderTypeVop;
        if ((orderTypeVop == null) || orderTypeVop.equals("")) orderTypeVop = defaultOrderTypeVop;
        defaultBtf = SendParameterUtil.getDefaultBTF(pmtType, countryCode);
        btf = (paymentSendType.getBtf() != null) ? paymentSendType.getBtf().trim() : null;
        originalBtf = btf;
        if ((btf == null) || btf.equals("")) btf = defaultBtf;
        defaultBtfVop = SendParameterUtil.getDefaultBTFVop(pmtType, countryCode);
        btfVop = paymentSendType.getBtfVop();
        originalBtfVop = btfVop;
        if ((btfVop == null) || btfVop.equals("")) btfVop = defaultBtfVop;
        defaultScheme = SepaSchemeHandler.getDefaultScheme(pmtType, countryCode);
        scheme = paymentSendType.getScheme();
        if (PaymentTransferType.Scheme.NONE.equals(scheme)) {
        	scheme = defaultScheme;
        }
        originalScheme = scheme;
    }

    /**
     * Builds from defaults only. Working, original and default values start equal, so save does
     * nothing until a setter changes one of them.
     */
    private SendParameters(PaymentTransferType.PmtType pmtType, String countryCode) {
		paymentSendType = null;
		this.pmtType = pmtType;
		orderType = SendParameterUtil.getDefaultOrderType(pmtType, countryCode);
		originalOrderType = orderType;
		defaultOrderType = orderType;
		orderTypeVop = SendParameterUtil.getDefaultOrderTypeVop(pmtType, countryCode);
		originalOrderTypeVop = orderTypeVop;
		defaultOrderTypeVop = orderTypeVop;
		btf = SendParameterUtil.getDefaultBTF(pmtType, countryCode);
		originalBtf = btf;
		defaultBtf = btf;
		btfVop = SendParameterUtil.getDefaultBTFVop(pmtType, countryCode);
		originalBtfVop = btfVop;
		defaultBtfVop = btfVop;
		scheme = SepaSchemeHandler.getDefaultScheme(pmtType, countryCode);
		originalScheme = scheme;
		defaultScheme = scheme;
	}

	@Deprecated
	public SendParameters(PaymentTransferType.PmtType pmtType, String orderType, String btf) {
		this(pmtType, orderType, btf, null);
	}
	
	@Deprecated
	public SendParameters(PaymentTransferType.PmtType pmtType, String orderType, String btf, PaymentTransferType.Scheme scheme) {
	    this(pmtType, orderType, btf, scheme, null);
    }

    /**
     * Both orderType and btf must be non-null since they are trimmed. originalOrderType keeps the
     * untrimmed argument while originalBtf is taken after trimming, so an order type such as "
     * CCT" is seen as changed at save. The VOP values start null, and scheme may be null, in which
     * case getScheme falls back to the default.
     */
    @Deprecated
    public SendParameters(PaymentTransferType.PmtType pmtType, String orderType, String btf,
            PaymentTransferType.Scheme scheme, String countryCode) {
        this.pmtType = pmtType;
        this.orderType = orderType.trim();
        originalOrderType = orderType;
        defaultOrderType = SendParameterUtil.getDefaultOrderType(pmtType, countryCode);
        orderTypeVop = null;
        originalOrderTypeVop = orderTypeVop;
        defaultOrderTypeVop = SendParameterUtil.getDefaultOrderTypeVop(pmtType, countryCode);
        this.btf = btf.trim();
        originalBtf = this.btf;
        defaultBtf = SendParameterUtil.getDefaultBTF(pmtType, countryCode);
        btfVop = null;
        originalBtfVop = btfVop;
        defaultBtfVop = SendParameterUtil.getDefaultBTFVop(pmtType, countryCode);
        this.scheme = scheme;
        originalScheme = scheme;
        defaultScheme = SepaSchemeHandler.getDefaultScheme(pmtType, countryCode);
        paymentSendType = null;
    }

	/**
	 * Writes only when some working value differs from its original. orderType and btf are
	 * compared with equals, so they must be non-null here, while the VOP values and the scheme
	 * compare null-aware. With no row, a new row is inserted. With a row whose values all equal
	 * the defaults again, the row is deleted so lookups fall back to defaults. Otherwise the row
	 * is updated in place.
	 */
	public void save(BankSettings bank) {
		if (!orderType.equals(originalOrderType) || !btf.equals(originalBtf) || !Objects.equals(orderTypeVop, originalOrderTypeVop) || !Objects.equals(btfVop, originalBtfVop) || schemesDiffer(scheme, originalScheme)) {
			if (paymentSendType == null) {
				paymentSendType = new PaymentTransferType(bank, pmtType, orderType, btf, orderTypeVop, btfVop);
				paymentSendType.setScheme(scheme);
				paymentSendType.save();
			} else {
				if (orderType.equals(defaultOrderType) && btf.equals(defaultBtf) && Objects.equals(orderTypeVop, defaultOrderTypeVop) && Objects.equals(btfVop, defaultBtfVop) && !schemesDiffer(scheme, defaultScheme)) {
					paymentSendType.delete();
					paymentSendType = null;
				} else {
					paymentSendType.setBtf(btf);
					paymentSendType.setOrderType(orderType);
					paymentSendType.setBtfVop(btfVop);
					paymentSendType.setOrderTypeVop(orderTypeVop);
					paymentSendType.setScheme(scheme);
					paymentSendType.update();
				}
			}
			// The payment tables and the EBICS 2.5 send orders are rewritten with the new working
			// BTF and order type whether the row was inserted, updated or deleted.
			SendParameters.updatePaymentTables(bank, pmtType, btf, orderType); 
			Send.updateFileTypeOfEbics25Orders(bank, pmtType, btf);
			// Resetting the originals makes a second save without further changes a no-op.
			originalOrderType = orderType;
			originalBtf = btf;
			originalOrderTypeVop = orderTypeVop;
			originalBtfVop = btfVop;
			originalScheme = scheme;
		}				
	}

	/**
	 * Null-aware comparison: two nulls are equal, and null differs from any scheme.
	 */
	private boolean schemesDiffer(PaymentTransferType.Scheme scheme, PaymentTransferType.Scheme originalScheme) {
		if (scheme == null) {
			return originalScheme != null;
		}
		return !scheme.equals(originalScheme);
	}
	
	/**
	 * Order types longer than three characters after trimming are stored as "FUL" in the payment
	 * tables. For example, "XE2X" becomes "FUL", while "CCT" and null pass through unchanged.
	 */
	private static void updatePaymentTables(BankSettings bank, PaymentTransferType.PmtType pmtType, String btf, String orderType) {
		if ((orderType != null) && (orderType.trim().length() > 3)) {
			orderType = "FUL";
		}
		OpenPayment.updateFileTypeAndOrderType(bank, pmtType, btf, orderType);
		PeriodicPayment.updateFileTypeAndOrderType(bank, pmtType, btf, orderType);
		PaymentTemplate.updateFileTypeAndOrderType(bank, pmtType, btf, orderType);
	}

	public static void updateDefaultTransferTypesInPaymentTables(BankSettings bank, String oldCountryCode) {
		String countryCode = StringUtils.checkNullAndTrim(bank.getCountryCode());
		oldCountryCode = StringUtils.checkNullAndTrim(oldCountryCode);
		// Runs only when both the old and the new code are exactly two characters long and differ,
		// for example "DE" to "AT". An empty or malformed code on either side skips the update.
		if ((oldCountryCode.length() == 2) && (countryCode.length() == 2) && !oldCountryCode.equals(countryCode)) {
			// Only payment types without their own configuration follow the country-dependent defaults
			Map<PaymentTransferType.PmtType, PaymentTransferType> paymentSendTypeMap = PaymentTransferType.findMapByBank(bank);
			// Payment types that have a stored row keep their explicit settings. The tables are
			// rewritten only when the order type default or the BTF default actually changes with
			// the country.
			for (PmtType pmtType : activePmtTypes) {
				if (paymentSendTypeMap.get(pmtType) == null) {
					String oldDefaultOrderType = SendParameterUtil.getDefaultOrderType(pmtType, oldCountryCode);
					String oldDefaultBTF  = SendParameterUtil.getDefaultBTF(pmtType, oldCountryCode);
					String defaultOrderType = SendParameterUtil.getDefaultOrderType(pmtType, countryCode);
					String defaultBTF  = SendParameterUtil.getDefaultBTF(pmtType, countryCode);
					if (!defaultOrderType.equals(oldDefaultOrderType) || !defaultBTF.equals(oldDefaultBTF)) {
						updatePaymentTables(bank, pmtType, defaultBTF,  defaultOrderType);
					}
				}
			}
		}
	}
	
	public PaymentTransferType.PmtType getPmtType() {
		return pmtType;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getOrderTypeVop() {
		return orderTypeVop;
	}

	public void setOrderTypeVop(String orderTypeVop) {
		this.orderTypeVop = orderTypeVop;
	}

	public String getBtf() {
		return btf;
	}

	public void setBtf(String btf) {
		this.btf = btf;
	}

	public String getBtfVop() {
		return btfVop;
	}

	public void setBtfVop(String btfVop) {
		this.btfVop = btfVop;
	}

	/**
	 * Falls back to the default when the working scheme is null, which the deprecated explicit
	 * constructor can leave behind.
	 */
	public PaymentTransferType.Scheme getScheme() {
		if (scheme == null) {
			return defaultScheme;
		}
		return scheme;
	}

	/**
	 * A null argument resets the scheme to the default rather than clearing it.
	 */
	public void setScheme(PaymentTransferType.Scheme scheme) {
		if (scheme != null) {
			this.scheme = scheme;
		} else {
			this.scheme = defaultScheme;
		}
	}

	/**
	 * Builds one instance per active type whose group is in allowedGroups. The stored row is used
	 * when present, else the defaults for the bank's country. The list order follows the HashSet
	 * iteration order.
	 */
	public static List<SendParameters> getSendParameters(BankSettings bank, Set<PmtTypeGroup> allowedGroups) {
		List<SendParameters> sendParametersList = new ArrayList<SendParameters>();
		Map<PmtType, PaymentTransferType> paymentSendTypeMap = PaymentTransferType.findMapByBank(bank);
		SendParameters sendParameters;
		for (PmtType pmtType : activePmtTypes) {
			if (allowedGroups.contains(pmtTypeGroupMap.get(pmtType))) {
				if (paymentSendTypeMap.containsKey(pmtType)) {
					sendParameters = new SendParameters(paymentSendTypeMap.get(pmtType), bank.getCountryCode());
				} else {
					sendParameters = new SendParameters(pmtType, bank.getCountryCode());
				}
				sendParametersList.add(sendParameters);
			}
		}
		return sendParametersList;
	}
	
	/**
	 * Unlike getSendParameters, this applies no group filter and keeps the caller's order. A type
	 * listed twice yields two independent instances.
	 */
	public static List<SendParameters> getSendParametersForPmtTypes(BankSettings bank, List<PmtType> pmtTypes) {
		List<SendParameters> sendParametersList = new ArrayList<SendParameters>();
		Map<PmtType, PaymentTransferType> paymentSendTypeMap = PaymentTransferType.findMapByBank(bank);
		for (PmtType pmtType : pmtTypes) {
			if (paymentSendTypeMap.containsKey(pmtType)) {
				sendParametersList.add(new SendParameters(paymentSendTypeMap.get(pmtType), bank.getCountryCode()));
			} else {
				sendParametersList.add(new SendParameters(pmtType, bank.getCountryCode()));
			}
		}
		return sendParametersList;
	}
	
	public static Set<PmtType> getPmtTypesForImport(Set<PmtTypeGroup> allowedGroups) {
		return getAllowedPmtTypes(importPmtTypes, allowedGroups);
	}
	
	public static Set<PmtType> getPmtTypesForFilter(Set<PmtTypeGroup> allowedGroups) {
		return getAllowedPmtTypes(activePmtTypes, allowedGroups);
	}
	
	/**
	 * Keeps only the types whose registered group is in allowedGroups. A type with no group maps
	 * to null and is kept only if the set contains null.
	 */
	private static Set<PmtType> getAllowedPmtTypes(Collection<PmtType> pmtTypes, Set<PmtTypeGroup> allowedGroups) {
		Set<PmtType> allowedPmtTypes = new HashSet<>();
		for (PmtType pmtType: pmtTypes) {
			if (allowedGroups.contains(pmtTypeGroupMap.get(pmtType))) {
				allowedPmtTypes.add(pmtType);
			}
		}
		return allowedPmtTypes;
	}
	
	/**
	 * Registration order matters: for handler keys and default BTFs that repeat, the later entries
	 * replace the earlier ones in the lookup maps.
	 */
	private static void initializeDefaultMaps() {
		addToDefaultMaps(PmtType.SEPA_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_CONFIDENTAL_TRANSFER, PmtType.SEPA_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_URGENT_CONFIDENTAL_TRANSFER, PmtType.SEPA_URGENT_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_URGENT_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_INSTANT_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_FOREIGN_CURRENCY_TRANSFER, PmtType.SEPA_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_FOREIGN_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_URGENT_FOREIGN_TRANSFER, PmtType.SEPA_FOREIGN_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_CORE_DIRECT_DEBIT, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.SEPA_B2B_DIRECT_DEBIT, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.DTAZV_TRANSFER, PmtTypeGroup.DTAZV);
		addToDefaultMaps(PmtType.MT101_TRANSFER, PmtTypeGroup.MT101);
		addToDefaultMaps(PmtType.C55_CALLBACK, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.C55_SDD_CALLBACK, PmtTypeGroup.SEPA);
        addToDefaultMaps(PmtType.SWISS_DOMESTIC_TRANSFER_3, PmtTypeGroup.SEPA_CH);
        addToDefaultMaps(PmtType.AUSTRIAN_TAX_PAYMENT, PmtType.SEPA_TRANSFER, PmtTypeGroup.SEPA_AT);
		addToDefaultMaps(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT, PmtType.SEPA_URGENT_TRANSFER, PmtTypeGroup.SEPA_AT);
		addToDefaultMaps(PmtType.AUSTRIAN_POSTBAR_PAYMENT, PmtType.SEPA_TRANSFER, PmtTypeGroup.SEPA_AT);
		addToDefaultMaps(PmtType.AUSTRIAN_FOREIGN, PmtType.AUSTRIAN_FOREIGN, PmtTypeGroup.SEPA_AT_FOREIGN);
		addToDefaultMaps(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE, PmtType.AUSTRIAN_FOREIGN, PmtTypeGroup.SEPA_AT_FOREIGN);
		addToDefaultMaps(PmtType.SEPA_FOREIGN_CHEQUE, PmtType.SEPA_FOREIGN_TRANSFER, PmtTypeGroup.SEPA);
		addToDefaultMaps(PmtType.BBK_HBV_FOREIGN_TRANSFER_EUR, PmtTypeGroup.BBK);
		addToDefaultMaps(PmtType.BBK_HBV_FOREIGN_TRANSFER_NON_EUR, PmtTypeGroup.BBK);
		addToDefaultMaps(PmtType.BBK_HBV_DOMESTIC_SWIFT_TRANSFER, PmtTypeGroup.BBK);
		addToDefaultMaps(PmtType.CFONB320_TRANSFER, PmtTypeGroup.CFONB);
		addToDefaultMaps(PmtType.CFONB160_TRANSFER, PmtTypeGroup.CFONB);
		addToDefaultMaps(PmtType.CFONB160_URGENT_TRANSFER, PmtTypeGroup.CFONB);
		addToDefaultMaps(PmtType.CFONB160_DIRECT_DEBIT, PmtTypeGroup.CFONB);
		addToDefaultMaps(PmtType.CFONB160_URGENT_DIRECT_DEBIT, PmtTypeGroup.CFONB);
		addToDefaultMaps(PmtType.CFONB160_BILL_OF_EXCHANGE, PmtTypeGroup.CFONB);
	}
	
	/**
	 * Registers a type as its own default, which also makes it eligible for the import set.
	 */
	private static void addToDefaultMaps(PmtType pmtType, PmtTypeGroup group) {
		addToDefaultMaps(pmtType, pmtType,group);
	}
	
	/**
	 * The default BTF is computed with a null country code, so the BTF and handler key maps never
	 * depend on a bank's country.
	 */
	private static void addToDefaultMaps(PmtType pmtType, PmtType defaultPmtType, PmtTypeGroup group) {
		String handlerKey = pmtType.getHandlerKey();
		String btf = SendParameterUtil.getDefaultBTF(pmtType, null);
		activePmtTypes.add(pmtType);
		pmtTypeGroupMap.put(pmtType, group);
		if (pmtType.supportsImport() && pmtType.equals(defaultPmtType)) {
			importPmtTypes.add(pmtType);
		}
		defaultPmtTypeMap.put(pmtType, defaultPmtType);
		// Either way the key is overwritten. The first registration stores the type itself; a
		// repeated key is redirected to this registration's default type.
		if (handlerKeyPmtTypeMap.containsKey(handlerKey)) {
			handlerKeyPmtTypeMap.put(handlerKey, defaultPmtType);
		} else {
			handlerKeyPmtTypeMap.put(handlerKey, pmtType);
		}
		btfOrderTypeMap.put(btf, handlerKey);
		orderTypeBtfMap.put(handlerKey, btf);
	}
	
	public static PmtType getPmtTypeFromHandlerKey(String handlerKey) {
		return handlerKeyPmtTypeMap.get(handlerKey);
	}
	
	/**
	 * Resolves the handler key to a type and then to the effective BTF; an unknown key yields
	 * null.
	 */
	public static String getBTFFromHandlerKey(BankSettings bank,String handlerKey) {
		PmtType pmtType = handlerKeyPmtTypeMap.get(handlerKey);;
		if (pmtType!=null) {
			return getBTF(bank, pmtType);
		}
		return null;
	}
	
	/**
	 * A stored non-empty BTF wins; otherwise the default for the bank's country is used, or for a
	 * null country when bank is null.
	 */
	public static String getBTF(BankSettings bank, PmtType pmtType) {
		PaymentTransferType vo = PaymentTransferType.findByBankAndPmtType(bank, pmtType);
		if (vo != null) {
			String btf = vo.getBtf();
			if ((btf != null) && !btf.equals("")) return btf;
		}
		return SendParameterUtil.getDefaultBTF(pmtType, ((bank != null) ? bank.getCountryCode() : null));
	}
	
	public static String getDefaultBTF(PmtType pmtType, String countryCode) {
		return SendParameterUtil.getDefaultBTF(pmtType, countryCode);
	}

	public static String getBTFVopFromHandlerKey(BankSettings bank,String handlerKey) {
		PmtType pmtType = handlerKeyPmtTypeMap.get(handlerKey);;
		if (pmtType!=null) {
			return getBTFVop(bank, pmtType);
		}
		return null;
	}
	
    /**
     * Same fallback rule as getBTF, applied to the VOP BTF.
     */
    public static String getBTFVop(BankSettings bank, PmtType pmtType) {
        PaymentTransferType vo = PaymentTransferType.findByBankAndPmtType(bank, pmtType);
        if (vo != null) {
            String btfVop = vo.getBtfVop();
            if ((btfVop != null) && !btfVop.equals("")) return btfVop;
        }
        return SendParameterUtil.getDefaultBTFVop(pmtType, ((bank != null) ? bank.getCountryCode() : null));
    }

    public static String getDefaultBTFVop(PmtType pmtType, String countryCode) {
        return SendParameterUtil.getDefaultBTFVop(pmtType, countryCode);
    }

    public static String getOrderTypeFromHandlerKey(BankSettings bank,String handlerKey) {
		PmtType pmtType = handlerKeyPmtTypeMap.get(handlerKey);;
		if (pmtType!=null) {
			return getOrderType(bank, pmtType);
		}
		return null;
	}
	
	/**
	 * Same fallback rule as getBTF, applied to the order type.
	 */
	public static String getOrderType(BankSettings bank, PmtType pmtType) {
		PaymentTransferType vo = PaymentTransferType.findByBankAndPmtType(bank, pmtType);
		if (vo != null) {
			String orderType = vo.getOrderType();
			if ((orderType != null) && !orderType.equals("")) return orderType;
		}
		return SendParameterUtil.getDefaultOrderType(pmtType, ((bank != null) ? bank.getCountryCode() : null));
	}
	
	public static String getDefaultOrderType(PmtType pmtType, String countryCode) {
		return SendParameterUtil.getDefaultOrderType(pmtType, countryCode);
	}

    public static String getOrderTypeVopFromHandlerKey(BankSettings bank, String handlerKey) {
        PmtType pmtType = handlerKeyPmtTypeMap.get(handlerKey);
        if (pmtType != null) {
            return getOrderTypeVop(bank, pmtType);
        }
        return null;
    }

    /**
     * Same fallback rule, applied to the VOP order type.
     */
    public static String getOrderTypeVop(BankSettings bank, PmtType pmtType) {
        PaymentTransferType vo = PaymentTransferType.findByBankAndPmtType(bank, pmtType);
        if (vo != null) {
            String orderTypeVop = vo.getOrderTypeVop();
            if ((orderTypeVop != null) && !orderTypeVop.equals(""))
                return orderTypeVop;
        }
        return SendParameterUtil.getDefaultOrderTypeVop(pmtType, ((bank != null) ? bank.getCountryCode() : null));
    }

    public static String getDefaultOrderTypeVop(PmtType pmtType, String countryCode) {
        return SendParameterUtil.getDefaultOrderTypeVop(pmtType, countryCode);
    }

    /**
     * Banks on protocol H005 or newer address orders by BTF; older ones use order types.
     */
    public static String getTransferTypeFromHandlerKey(BankSettings bank,String handlerKey) {
	    if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
	        return getBTFFromHandlerKey(bank, handlerKey);
	    }
	    return getOrderTypeFromHandlerKey(bank, handlerKey);
	}
	
	public static String getTransferTypeVopByBank(BankSettings bank, PmtType pmtType) {
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            return getBTFVop(bank, pmtType);
        }
        return getOrderTypeVop(bank, pmtType);
    }
	
	public static String getTransferTypeByBank(BankSettings bank, PmtType pmtType) {
        if (BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion())) {
            return getBTF(bank, pmtType);
        }
        return getOrderType(bank, pmtType);
    }
	
	/**
	 * Returns null for a null id or when no bank with that id exists.
	 */
	public static String getTransferTypeByBank(Integer bankId, PmtType pmtType) {
		if (bankId != null) {
			BankSettings bank = DB.find(BankSettings.class).where().eq("id", bankId).findOne();
			if (bank != null) {
				return getTransferTypeByBank(bank, pmtType);
			}
		}
		return null;
	}
	
	/**
	 * A non-numeric id such as "12a" yields null rather than an exception.
	 */
	public static String getTransferTypeByBank(String bankId, PmtType pmtType) {
		if (bankId == null) {
			return null;
		}
		Integer bankIdNumeric;
		try {
			bankIdNumeric = Integer.parseInt(bankId);
		} catch (NumberFormatException e) {
			return null;
		}
		return getTransferTypeByBank(bankIdNumeric,pmtType);
	}
	
	public static String getTransferTypeByAccount(Account account, PmtType pmtType) {
		if (account != null) {
			BankSettings bank = account.getBank();
			if (bank != null) {
				return getTransferTypeByBank(bank, pmtType);
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null id, a missing account or an account without a bank.
	 */
	public static String getTransferTypeByAccount(Integer accountId, PmtType pmtType) {
		if (accountId != null) {
			Account account = DB.find(Account.class).where().eq("id", accountId).findOne();
			if (account != null) {
				return getTransferTypeByAccount(account, pmtType);
			}
		}
		return null;
	}
	
	public static String getTransferTypeByAccount(String accountId, PmtType pmtType) {
		if (accountId == null) {
			return null;
		}
		Integer accountIdNumeric;
		try {
			accountIdNumeric = Integer.parseInt(accountId);
		} catch (NumberFormatException e) {
			return null;
		}
		return getTransferTypeByAccount(accountIdNumeric, pmtType);
	}

	/**
	 * Accepts the configured transfer type, or for types that support VOP also the configured VOP
	 * transfer type; anything else throws. transferType must be non-null.
	 */
	public static void checkTransferType(String transferType, BankSettings bank, PmtType pmtType, Locale locale)
			throws WrongTransferTypeException {
		String configuredTransferType = getTransferTypeByBank(bank, pmtType);
		if (!transferType.equals(configuredTransferType)
		        && (!pmtType.supportsVop() || !transferType.equals(getTransferTypeVopByBank(bank, pmtType)))) {
			throw new WrongTransferTypeException(transferType, configuredTransferType, bank, pmtType, locale);
		}
	}
	
	
	@Deprecated
	public static String getHandlerKey(PmtType pmtType) {
		return pmtType.getHandlerKey();
	}

	@Deprecated
	public static String getDefaultBtf(PmtType pmtType) {
		return SendParameterUtil.getDefaultBTF(pmtType, null);
	}
	
	/**
	 * Collects every active type whose effective transfer type for this bank matches the string,
	 * then reduces the matches to one type. BTF strings are compared with BTF values and anything
	 * else with order types. For an SCT or SCI pain.001 BTF, otherBTF is its counterpart with the
	 * VOO option toggled, so either form of the service matches.
	 */
	public static PmtType getPmtType(BankSettings bank,String transferType) {
		Map<PmtType, PaymentTransferType> pmtTypePaymentTransferTypeMap = PaymentTransferType.findMapByBank(bank);
		String countryCode = bank.getCountryCode();
		Set<PmtType> pmtTypes = new HashSet<>();
		boolean isBTF = BTFTranslator.isBTFString(transferType);
		RestrictedServiceType rst = ((isBTF) ? BTFTranslator.convertFromStringToBTF(transferType).getService() : null);
		String otherBTF = ((rst != null) && isVOO(rst)) ? reverseVOO(rst).toString() : null;
		for (PmtType pmtType : activePmtTypes) {
			if (pmtTypePaymentTransferTypeMap.containsKey(pmtType)) {
				PaymentTransferType vo = pmtTypePaymentTransferTypeMap.get(pmtType);
				// Stored branch: the row's BTF or order type, then the stored VOP BTF against the
				// toggled form, then the VOP value for types that support VOP.
				if (transferType.equals((isBTF) ? vo.getBtf() : vo.getOrderType())) {
					pmtTypes.add(pmtType);
				} else if ((otherBTF != null) && otherBTF.equals(vo.getBtfVop())) {
				    pmtTypes.add(pmtType);
				} else if (pmtType.supportsVop() && transferType.equals(((isBTF) ? vo.getBtfVop() : vo.getOrderTypeVop()))) {
				    pmtTypes.add(pmtType);
				}
			} else {
				// Default branch: the same checks against the country defaults, where the toggled
				// form is compared with the plain default BTF.
				String defaultSendType = ((isBTF) ? SendParameterUtil.getDefaultBTF(pmtType, countryCode) : SendParameterUtil.getDefaultOrderType(pmtType, countryCode));
				if (transferType.equals(defaultSendType)) {
					pmtTypes.add(pmtType);
				} else if ((otherBTF != null) && otherBTF.equals(defaultSendType)) {
					pmtTypes.add(pmtType);
				} else if (pmtType.supportsVop()) {
					defaultSendType = ((isBTF) ? SendParameterUtil.getDefaultBTFVop(pmtType, countryCode) : SendParameterUtil.getDefaultOrderTypeVop(pmtType, countryCode));
					if (transferType.equals(defaultSendType)) {
						pmtTypes.add(pmtType);
					}
				}
			}
		}
		return getPmtType(pmtTypes);
	}

    /**
     * True for service SCT or SCI with message pain.001 and either no service option or option
     * VOO.
     */
    private static boolean isVOO(RestrictedServiceType btf) {
	    if (btf == null) {
	        return false;
        }
        return (("SCT".equals(btf.getServiceName().getValue()) || "SCI".equals(btf.getServiceName().getValue())) && ((btf.getServiceOption() == null) || "VOO".equals(btf.getServiceOption().getValue())) && "pain.001".equals(btf.getMsgName().getValue()));
    }

    /**
     * Copies the service name, message, container and scope. The option becomes VOO only when it
     * was absent, so "VOO" maps to no option and no option maps to "VOO".
     */
    private static RestrictedServiceType reverseVOO(RestrictedServiceType existing) {
	    RestrictedServiceType service = new RestrictedServiceType(existing.getServiceName(), existing.getMsgName());
        service.setContainer(existing.getContainer());
        service.setScope(existing.getScope());
        if (existing.getServiceOption() == null) {
            service.setServiceOption(new ServiceOptionStringType("VOO"));
        }
        return service;
    }

    /**
     * Resolves the matches: none gives null and one gives that type. Several give their shared
     * default type when all collapse to a single one; otherwise the default of an arbitrary
     * element (HashSet order) is returned, which is null if that element has no registered
     * default.
     */
    private static PmtType getPmtType(Set<PmtType> pmtTypes) {
		int countPmtTypes = pmtTypes.size();
		if (countPmtTypes == 0) return null;
		if (countPmtTypes == 1) return pmtTypes.iterator().next();
		PmtType defaultPmtType = getDefaultPmtType(pmtTypes);
		if (defaultPmtType != null) return defaultPmtType;
		return getDefaultPmtType(pmtTypes.iterator().next());
	}
	
	/**
	 * Replaces each type with its registered default, or itself when none exists. Returns a result
	 * only when exactly one distinct type remains; for example, SEPA_TRANSFER and
	 * SEPA_CONFIDENTAL_TRANSFER both give SEPA_TRANSFER.
	 */
	private static PmtType getDefaultPmtType(Set<PmtType> pmtTypes) {
		Set<PmtType> defaultPmtTypes = new HashSet<>();
		for (PmtType pmtType: pmtTypes) {
			PmtType defaultPmtType = defaultPmtTypeMap.get(pmtType);
			if (defaultPmtType != null) {
				defaultPmtTypes.add(defaultPmtType);
			} else {
				defaultPmtTypes.add(pmtType);
			}
		}
		if (defaultPmtTypes.size() == 1) return defaultPmtTypes.iterator().next();
		return null;
	}
	
	public static PmtType getDefaultPmtType(PmtType pmtType) {
		return defaultPmtTypeMap.get(pmtType);
	}
	
	/**
	 * Falls back in order: the handler key of the matched type, then the order type translated
	 * from a BTF string, then the transfer type string itself, so a non-null input never yields
	 * null.
	 */
	public static String getHandlerKey(BankSettings bank, String transferType) {
		String handlerKey = null;
		PmtType pmtType = getPmtType(bank, transferType);
		if (pmtType != null) {
			handlerKey = pmtType.getHandlerKey();
		} else if (BTFTranslator.isBTFString(transferType)) {
			handlerKey = BTFTranslator.getSendOrderTypeFromBTF(transferType);
		}
		return ((handlerKey != null) ? handlerKey : transferType);
	}

    /**
     * Looks up only country-independent default BTFs; configured or country-specific BTFs are not
     * in this map.
     */
    public static String getHandlerKeyFromDefaultBTF(String btf) {
        return btfOrderTypeMap.get(btf);
    }

    public static String getDefaultBTFFromHandlerKey(String handlerKey) {
        return orderTypeBtfMap.get(handlerKey);
    }
}

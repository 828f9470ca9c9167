/*
 * Maps payment types and bank country codes to the default order type or BTF string used when
 * sending, and maps container import order types back to payment types. The four public getters
 * pass a flag into one of two private switch methods. A true flag selects the plain order type and
 * a false flag selects the BTF. Each branch either returns a fixed literal pair or hands an order
 * type to the generic, Austrian or Swiss translator to get the BTF. The import map is filled once
 * in the static initializer and is only read afterwards, and payment types that match no case
 * yield null.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.ebics.client.AustrianBTFTranslator;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.client.SwissBTFTranslator;

import java.util.HashMap;
import java.util.Map;

public class SendParameterUtil
{
	private static final String AT = "AT";
	private static final String CH = "CH";
	private static final String FR = "FR";
	private static final String DE = "DE";
	
	/**
	 * Country codes that get special treatment in the switches; any other code, including null,
	 * takes the generic branch.
	 */
	public static final String[] BANK_COUNTRIES = { AT, CH, FR, DE };
	
	/**
	 * Keyed both by container order type and by its generic BTF where one exists. It must be
	 * declared before the static block, because static initializers run in textual order and the
	 * block writes into this map.
	 */
	private static final Map<String, PmtType> containerTansferTypeImportPmtTypeMap = new HashMap<String, PmtType>();

	static
	{
		// Three groups of three codes all map onto the same three payment types: SEPA_TRANSFER,
		// SEPA_CORE_DIRECT_DEBIT and SEPA_B2B_DIRECT_DEBIT.
		addContainerTransferType( "CCC", PmtType.SEPA_TRANSFER );
		addContainerTransferType( "CDC", PmtType.SEPA_CORE_DIRECT_DEBIT );
		addContainerTransferType( "C2C", PmtType.SEPA_B2B_DIRECT_DEBIT );

		addContainerTransferType( "CCS", PmtType.SEPA_TRANSFER );
		addContainerTransferType( "CDS", PmtType.SEPA_CORE_DIRECT_DEBIT );
		addContainerTransferType( "C2S", PmtType.SEPA_B2B_DIRECT_DEBIT );

		addContainerTransferType( "CCX", PmtType.SEPA_TRANSFER );
		addContainerTransferType( "CDX", PmtType.SEPA_CORE_DIRECT_DEBIT );
		addContainerTransferType( "C2X", PmtType.SEPA_B2B_DIRECT_DEBIT );
	}

	/**
	 * Registers the order type and, when the generic translator returns a non-null BTF for it,
	 * that BTF as well, so getPmtTypeForContainerImport accepts either form. If two codes yield
	 * the same BTF, put keeps the later mapping.
	 */
	private static void addContainerTransferType( String genericOrderType, PmtType pmtType )
	{
		containerTansferTypeImportPmtTypeMap.put( genericOrderType, pmtType );
		
		String btfForGenericOrderType = BTFTranslator.getBTFFromSendOrderType( genericOrderType );
		if ( btfForGenericOrderType != null )
		{
			containerTansferTypeImportPmtTypeMap.put( btfForGenericOrderType, pmtType );
		}
	}

	/**
	 * Returns null for any string that the static block did not register, so callers must handle
	 * unknown container types.
	 */
	public static PmtType getPmtTypeForContainerImport( String genericOrderType )
	{
		return containerTansferTypeImportPmtTypeMap.get( genericOrderType );
	}
	
	/**
	 * The order type getters pass true and the BTF getters pass false; otherwise each pair shares
	 * its switch.
	 */
	public static String getDefaultOrderType( PmtType pmtType, String countryCode )
	{
		return getDefaultSendParameter( pmtType, countryCode, true );
	}
	
	/**
	 * The Vop getters cover only the transfer and instant types listed in
	 * getDefaultSendParameterVop and return null for all other types.
	 */
	public static String getDefaultOrderTypeVop( PmtType pmtType, String countryCode )
	{
		return getDefaultSendParameterVop( pmtType, countryCode, true );
	}
	
	public static String getDefaultBTF( PmtType pmtType, String countryCode )
	{
		return getDefaultSendParameter( pmtType, countryCode, false );
	}
	
	public static String getDefaultBTFVop( PmtType pmtType, String countryCode )
	{
		return getDefaultSendParameterVop( pmtType, countryCode, false );
	}

	/**
	 * Chooses the send parameter first by payment type and then by country. Country codes are
	 * compared with constant.equals, so a null country code lands in the final else branch, while
	 * a null pmtType makes the switch throw NullPointerException. Types not listed fall out of the
	 * switch and return null.
	 */
	private static String getDefaultSendParameter( PmtType pmtType, String countryCode, boolean useOrderType )
	{
		switch ( pmtType )
		{
			case SEPA_TRANSFER:
			case SEPA_VIRTUAL_ACCOUNT_TRANSFER:
			case SEPA_NON_SEPA_COUNTRY_TRANSFER:
			case AUSTRIAN_TAX_PAYMENT:
			case AUSTRIAN_POSTBAR_PAYMENT:
				// Example: SEPA_TRANSFER with "AT" and useOrderType false passes "CCT" to the
				// Austrian translator. With "DE", the payment type's handler key goes to the
				// generic translator instead.
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CCT" );
				}
				else if ( CH.equals( countryCode ) )
				{
					return getDefaultSwissSendParameter( useOrderType, "XET" );
				}
				else if ( FR.equals( countryCode ) )
				{
					// French branches return fixed literals for both forms rather than calling a
					// translator.
					return useOrderType ? "pain.001.001.03.sct" : "SCT:GLB_pain.001";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_CONFIDENTAL_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return useOrderType ? "CCT" : "SCT:AT:CFD_pain.001";
				}
				else if ( CH.equals( countryCode ) )
				{
					return getDefaultSwissSendParameter( useOrderType, "XET" );
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.001.001.03.sct.vcf" : "SCT:GLB:CFD_pain.001";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			// These cases ignore the country code entirely.
			case SEPA_FOREIGN_CURRENCY_TRANSFER:
				return useOrderType ? "XCT" : "XCT_pain.001";
			case AUSTRIAN_FOREIGN:
			case AUSTRIAN_FOREIGN_SEPA_CHEQUE:
				return useOrderType ? "ATX" : "XCT:AT_pain.001";
			
			case SEPA_FOREIGN_TRANSFER:
			case SEPA_FOREIGN_CHEQUE:
				if ( CH.equals( countryCode ) )
				{
					return getDefaultSwissSendParameter( useOrderType, "XG1" );
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.001.001.03.xct" : "XCT:GLB_pain.001";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_URGENT_FOREIGN_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return useOrderType ? "CCU" : "XCT:AT:URG_pain.001";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_URGENT_TRANSFER:
			case AUSTRIAN_URGENT_TAX_PAYMENT:
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CCU" );
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_URGENT_CONFIDENTAL_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return useOrderType ? "CCU" : "SCT:AT:UCF_pain.001";
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.001.001.03.sct.vcf" : "SCT:GLB:UCF_pain.001";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_INSTANT_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CIP" );
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.001.001.03.sct.inst" : "SCI:GLB_pain.001";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SWISS_DOMESTIC_TRANSFER_3:
			case SWISS_ES1_TRANSFER:
			case SWISS_ES2_TRANSFER:
			case SWISS_ESR_TRANSFER:
			case SWISS_DOMESTIC_TRANSFER_4:
			case SWISS_QR_TRANSFER:
			case SWISS_SEPA_TRANSFER:
			case SWISS_FOREIGN_TRANSFER:
				// All listed Swiss types share one fixed pair, whatever the country code.
				return useOrderType ? "XE2" : "MCT:CH_pain.001";
			
			case SEPA_CORE_DIRECT_DEBIT:
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CDD" );
				}
				else if ( CH.equals( countryCode ) )
				{
					return getDefaultSwissSendParameter( useOrderType, "CDD" );
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.008.001.02.sdd" : "SDD:GLB_pain.008";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_B2B_DIRECT_DEBIT:
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CDB" );
				}
				else if ( CH.equals( countryCode ) )
				{
					return getDefaultSwissSendParameter( useOrderType, "SDD" );
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.008.001.02.sbb" : "SDD:GLB:B2B_pain.008";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case SEPA_COR1_DIRECT_DEBIT:
				// COR1 direct debits have no country-specific variant and always go through the
				// generic translator with the handler key.
				return getDefaultSendParameter( useOrderType, pmtType );
			case SWISS_SEPA_CORE_DIRECT_DEBIT:
				return useOrderType ? "XE3" : "SDD:CH_pain.008";
			case SWISS_SEPA_B2B_DIRECT_DEBIT:
				return useOrderType ? "XE4" : "SDD:CH:XB2B_pain.008";
			case MT101_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return useOrderType ? "RFT" : "RFT_mt101";
				}
				else if ( CH.equals( countryCode ) )
				{
					return getDefaultSwissSendParameter( useOrderType, "RFT" );
				}
				else if ( FR.equals( countryCode ) )
				{
					return useOrderType ? "pain.fin.mt101.mct" : "RFT:GLB_mt101";
				}
				else
				{
					return getDefaultSendParameter( useOrderType, pmtType );
				}
			case DTAZV_TRANSFER:
				return getDefaultSendParameter( useOrderType, pmtType );
			case C55_CALLBACK:
				return getDefaultSendParameter( useOrderType, pmtType );
			case C55_SDD_CALLBACK:
				// For this type the order type is the handler key itself; only the BTF form is
				// built from another type's result.
				if ( useOrderType )
				{
					return pmtType.getHandlerKey();
				}
				// derived from the C55_CALLBACK BTF by exchanging the service
				String defaultBTF = getDefaultSendParameter( false, PmtType.C55_CALLBACK );
				// String.replace substitutes every occurrence of "SCT", not only the first.
				return defaultBTF.replace( "SCT", "SDD" );
			
			case CFONB320_TRANSFER:
				return useOrderType ? "pain.xxx.cfonb320.xct" : "XCT:FR_cfonb320";
				
			case CFONB160_TRANSFER:
				return useOrderType ? "pain.xxx.cfonb160.dct" : "DCT:FR_cfonb160";
			case CFONB160_URGENT_TRANSFER:
				return useOrderType ? "pain.xxx.cfonb160.ict" : "ICT:FR_cfonb160";
				
			case CFONB160_DIRECT_DEBIT:
				return useOrderType ? "pain.xxx.cfonb160.ddd" : "DDD:FR_cfonb160";
			case CFONB160_URGENT_DIRECT_DEBIT:
				return useOrderType ? "pain.xxx.cfonb160.dda" : "DDD:FR:URG_cfonb160";
			
			case CFONB160_BILL_OF_EXCHANGE:
				return useOrderType ? "pain.xxx.cfonb160.dco" : "DCO:FR_cfonb160";
			case BBK_HBV_FOREIGN_TRANSFER_EUR:
				return useOrderType ? "XDT" : "XCT:BIL:URG_dtbbksw";
			case BBK_HBV_FOREIGN_TRANSFER_NON_EUR:
				return useOrderType ? "XWT" : "XCT:BIL:URG_wtbbksw";
			case BBK_HBV_DOMESTIC_SWIFT_TRANSFER:
				return useOrderType ? "XG2" : "DCT:BIL:URG_gtbbksw";
			case BBK_HBV_DOMESTIC_DTA_TRANSFER:
				return useOrderType ? "XG1" : "DCT:BIL:URG_gtdta";
			case BBK_HBV_TARGET2_TRANSFER:
				return useOrderType ? "XTG" : "XCT:BIL:URG_tgbbksw";
			case BBK_EMZ_DTA_TRANSFER:
				return useOrderType ? "XGK" : "DCT:BIL_gkdta";
			case BBK_EMZ_DTA_DIRECT_DEBIT:
				return useOrderType ? "XLK" : "DDD:BIL_lkdta";
			case BBK_EMZ_STEP2_TRANSFER:
				return useOrderType ? "XGS" : "DCT:BIL_gsbbksw";
			case BBK_EMZ_PACKED_DTA_TRANSFER:
				return useOrderType ? "XCG" : "DCT:BIL_cgdta";
			case BBK_EMZ_PACKED_DTA_DIRECT_DEBIT:
				return useOrderType ? "XCL" : "DDD:BIL_cldta";
			case BBK_EMZ_PACKED_STEP2_TRANSFER:
				return useOrderType ? "XCS" : "DCT:BIL_csdta";
		}
		// Reached for payment types absent from the switch, which has no default case, so callers
		// get null rather than an exception.
		return null;
	}

	/**
	 * For Austrian banks this uses the Austrian translator; every other country code uses the
	 * generic one with the same literal. Types outside the two groups return null.
	 */
	private static String getDefaultSendParameterVop( PmtType pmtType, String countryCode, boolean useOrderType )
	{
		switch ( pmtType )
		{
			case SEPA_TRANSFER:
			case SEPA_NON_SEPA_COUNTRY_TRANSFER:
			case AUSTRIAN_TAX_PAYMENT:
			case AUSTRIAN_POSTBAR_PAYMENT:
			case SEPA_CONFIDENTAL_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CTV" );
				}
				return getDefaultSendParameter( useOrderType, "CTV" );
			case SEPA_INSTANT_TRANSFER:
				if ( AT.equals( countryCode ) )
				{
					return getDefaultAustrianSendParameter( useOrderType, "CIV" );
				}
				return getDefaultSendParameter( useOrderType, "CIV" );
			default:
				return null;
		}
	}

	/**
	 * This overload is told apart from the switch method by parameter order, and it uses the
	 * payment type's handler key as the order type.
	 */
	private static String getDefaultSendParameter( boolean useOrderType, PmtType pmtType )
	{
		return getDefaultSendParameter( useOrderType, pmtType.getHandlerKey() );
	}

	private static String getDefaultSendParameter( boolean useOrderType, String orderType )
	{
		// Only the BTF path consults a translator; the order type path returns its input
		// unchanged.
		return useOrderType ? orderType : BTFTranslator.getBTFFromSendOrderType( orderType );
	}

	/**
	 * Same pattern as the generic helper but with the Austrian translator; it is called only from
	 * AT branches.
	 */
	private static String getDefaultAustrianSendParameter( boolean useOrderType, String orderType )
	{
		return useOrderType ? orderType : AustrianBTFTranslator.getBTFFromSendOrderType( orderType );
	}

	/**
	 * Swiss counterpart of the helpers above; it is called only from CH branches.
	 */
	private static String getDefaultSwissSendParameter( boolean useOrderType, String orderType )
	{
		return useOrderType ? orderType : SwissBTFTranslator.getBTFFromSendOrderType( orderType );
	}
}

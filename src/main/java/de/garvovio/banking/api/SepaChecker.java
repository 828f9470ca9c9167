/*
 * Validates parts of a SEPA payment file against the payment type fixed at construction: the debit
 * type, the local instrument codes and the service level. The constructor rejects payment types
 * outside a fixed SEPA, Austrian and Swiss list, so every check method runs against an accepted
 * type. Each check either returns silently or throws KnownFormatException with a message from
 * Messages in the stored locale. The checks share no state beyond pmtType and locale, and can be
 * called in any order.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.Messages;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.format.sepa.CCTTicketWrapper;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALocalInstrument;
import de.garvovio.util.StringUtils;

import java.text.MessageFormat;
import java.util.Locale;

public class SepaChecker implements Util.CheckServiceLevel, Util.CheckLocalInstruments, Util.CheckDebitType
{
	private final PmtType pmtType;
	private final Locale locale;
	
	/**
	 * Resolves the payment type from the bank settings and order type through SendParameters, then
	 * applies the same validation as the other constructor.
	 */
	public SepaChecker( BankSettings bank, String orderType, Locale locale )
	{
		this( SendParameters.getPmtType( bank, orderType ), locale );
	}
	
	public SepaChecker( PmtType pmtType, Locale locale )
	{
		super();
		this.locale = locale;
		// A null pmtType makes this switch throw NullPointerException, and an unlisted type throws
		// RuntimeException, so no instance is created for either.
		switch( pmtType )
		{
			case SEPA_B2B_DIRECT_DEBIT:
			case SEPA_CONFIDENTAL_TRANSFER:
			case SEPA_COR1_DIRECT_DEBIT:
			case SEPA_CORE_DIRECT_DEBIT:
			case SEPA_FOREIGN_CURRENCY_TRANSFER:
			case SEPA_FOREIGN_TRANSFER:
			case SEPA_FOREIGN_CHEQUE:
			case SEPA_INSTANT_TRANSFER:
			case SEPA_NON_SEPA_COUNTRY_TRANSFER:
			case SEPA_TRANSFER:
			case SEPA_URGENT_CONFIDENTAL_TRANSFER:
			case SEPA_URGENT_TRANSFER:
			case SEPA_VIRTUAL_ACCOUNT_TRANSFER:
			case AUSTRIAN_POSTBAR_PAYMENT:
			case AUSTRIAN_FOREIGN:
			case AUSTRIAN_FOREIGN_SEPA_CHEQUE:
			case AUSTRIAN_TAX_PAYMENT:
			case AUSTRIAN_URGENT_TAX_PAYMENT:
			case SWISS_SEPA_TRANSFER:
				break;
			
			default:
				throw new RuntimeException( "SepaChecker is not usable for PmtType: " + pmtType );
		}
		this.pmtType = pmtType;
	}
	
	@Override
	public void checkDebitType( String debitType )
		throws KnownFormatException
	{
		SEPALocalInstrument expectedDebitType;
		// Only the three direct debit types produce an expected instrument; for all other types
		// the method accepts any debitType, including null.
		switch ( pmtType )
		{
			case SEPA_B2B_DIRECT_DEBIT:
				expectedDebitType = SEPALocalInstrument.B2B;
				break;
			case SEPA_COR1_DIRECT_DEBIT:
				expectedDebitType = SEPALocalInstrument.COR1;
				break;
			case SEPA_CORE_DIRECT_DEBIT:
				expectedDebitType = SEPALocalInstrument.CORE;
				break;
			default:
				// the check for DebitType is only valid for these three PmtTypes
				expectedDebitType = null;
		}
		// Example: a SEPA_CORE_DIRECT_DEBIT checker given "B2B" finds that CORE differs. It maps
		// "B2B" to order type "CDB" and throws the otherDebitType message naming that order type.
		// Given null or an unrecognised value, it throws the unknownDebitType message with that
		// value instead.
		if ( ( expectedDebitType != null ) && ! expectedDebitType.name().equals( debitType ) )
		{
			String orderTypeForDebitType;
			if ( "B2B".equals( debitType ) )
			{
				orderTypeForDebitType = "CDB";
			}
			else if ( "COR1".equals( debitType ) )
			{
				orderTypeForDebitType = "CD1";
			}
			else if ( "CORE".equals( debitType ) )
			{
				orderTypeForDebitType = "CDD";
			}
			else
			{
				orderTypeForDebitType = null;
			}
			if ( orderTypeForDebitType != null )
			{
				throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.otherDebitType" ),
						orderTypeForDebitType ) );
			}
			throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.unknownDebitType" ),
					debitType ) );
		}
	}
	
	@Override
	public void checkLocalInstruments( CCTTicketWrapper message )
		throws KnownFormatException
	{
		// For SEPA_INSTANT_TRANSFER exactly one non-empty INST entry is required. Zero entries, or
		// a single empty or null entry, throw the missing message, and two or more entries throw
		// the multiple message.
		String[] localInstrument = message.getLocalInstruments();
		switch ( pmtType )
		{
			case SEPA_INSTANT_TRANSFER:
				if ( localInstrument.length == 1 )
				{
					if ( localInstrument[0] != null && ! localInstrument[0].isEmpty() )
					{
						if ( ! SEPALocalInstrument.INST.name().equals( localInstrument[0] ) )
						{
							throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.invalidLocalInstrument" ),
									localInstrument[0] ) );
						}
					}
					else
					{
						throw new KnownFormatException( Messages.getString( locale, "SEPADisplayFileHandler.missingLocalInstrumentINST" ) );
					}
				}
				else if ( localInstrument.length == 0 )
				{
					// no LocalInstrument exists
					throw new KnownFormatException( Messages.getString( locale, "SEPADisplayFileHandler.missingLocalInstrumentINST" ) );
				}
				else
				{
					throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.multipleLocalInstruments" ),
							StringUtils.asString( localInstrument ) ) );
				}
				break;
			
			case SEPA_TRANSFER:
			case SEPA_URGENT_TRANSFER:
				// Plain and urgent transfers accept a single entry unless it is INST, accept an
				// empty array, and reject two or more entries.
				if ( localInstrument.length == 1 )
				{
					if ( SEPALocalInstrument.INST.name().equals( localInstrument[0] ) )
					{
						throw new KnownFormatException( Messages.getString( locale, "SEPADisplayFileHandler.instantCreditFound" ) );
					}
					// else accept this localInstrument
				}
				else if ( localInstrument.length <= 1 )
				{
					// no LocalInstrument exists
					break;
				}
				else
				{
					throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.multipleLocalInstruments" ),
							StringUtils.asString( localInstrument ) ) );
				}
				break;

			// All other accepted types skip the local instrument check.
			default:
				break;
		}
	}
	
	@Override
	public void checkServiceLevel( String serviceLevelCode )
		throws KnownFormatException
	{
		// A null or empty code passes for every type. Otherwise each group accepts one code and
		// gives a specific hint when the code is the one another group expects.
		switch ( pmtType )
		{
			case SEPA_FOREIGN_CHEQUE:
			case AUSTRIAN_FOREIGN_SEPA_CHEQUE:
				// Cheques accept only NURG. SEPA gets the useServiceLevelNURG hint, and any other
				// code gets the unknownPaymentType message with the code.
				if ( serviceLevelCode != null && serviceLevelCode.length() > 0
						&& ! GeneralSEPAExtractor.NURG.equals( serviceLevelCode ) )
				{
					if ( GeneralSEPAExtractor.SEPA.equals( serviceLevelCode ) )
					{
						throw new KnownFormatException( Messages.getString( locale, "SEPADisplayFileHandler.useServiceLevelNURG" ) );
					}
					throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.unknownPaymentType" ),
							serviceLevelCode ) );
				}
				break;
			
			case SEPA_INSTANT_TRANSFER:
			case SEPA_TRANSFER:
				// Instant and plain transfers accept only SEPA, and URGP triggers the
				// urgentCreditFound message.
				if ( serviceLevelCode != null && serviceLevelCode.length() > 0
						&& ! GeneralSEPAExtractor.SEPA.equals( serviceLevelCode ) )
				{
					if ( GeneralSEPAExtractor.URGP.equals( serviceLevelCode ) )
					{
						throw new KnownFormatException( Messages.getString( locale, "SEPADisplayFileHandler.urgentCreditFound" ) );
					}
					throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.unknownPaymentType" ),
							serviceLevelCode ) );
				}
				break;
				
			case SEPA_URGENT_TRANSFER:
				// Urgent transfers work the other way round: only URGP passes, and SEPA gets the
				// useServiceLevelURGP hint.
				if ( serviceLevelCode != null && serviceLevelCode.length() > 0
						&& ! GeneralSEPAExtractor.URGP.equals( serviceLevelCode ) )
				{
					if ( GeneralSEPAExtractor.SEPA.equals( serviceLevelCode ) )
					{
						throw new KnownFormatException( Messages.getString( locale, "SEPADisplayFileHandler.useServiceLevelURGP" ) );
					}
					throw new KnownFormatException( MessageFormat.format( Messages.getString( locale, "SEPADisplayFileHandler.unknownPaymentType" ),
							serviceLevelCode ) );
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Static and independent of any instance, so it also works for types the constructor would
	 * reject.
	 */
	public static String getExpectedServiceLevel( PmtType pmtType )
	{
		return pmtType.getServiceLevel();
	}
}

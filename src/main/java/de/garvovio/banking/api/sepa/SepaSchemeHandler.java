package de.garvovio.banking.api.sepa;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.PaymentTransferType.FormatType;
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType;
import de.garvovio.banking.database.vo.PaymentTransferType.Scheme;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.GeneralSEPAWriter.Version;
import de.garvovio.util.StringUtils;

/**
 * Handler to get the SEPA scheme used depending on the bank and the payment
 * transfer type
 */
public class SepaSchemeHandler {

  /**
   * Get the SEPA version for the given bank
   *
   * @param bank
   * @param pmtType
   * @return the SEPA version
   */
  public static GeneralSEPAWriter.Version getSepaVersion(BankSettings bank, PmtType pmtType) {
    // A stored scheme wins over the default. The default is used only when there is no
    // PaymentTransferType for the bank and type, or its scheme is null. A stored NONE is not null,
    // so it skips the default and yields a null version.
    Scheme scheme = getScheme(bank, pmtType);
    // if scheme is not set use the default one
    if (scheme == null) {
      scheme = getDefaultScheme(bank, pmtType);
    }

    return getVersionFromScheme(scheme);
  }

  /**
   * Credit (pain.001) and debit (pain.008) schemes of the same generation share one Version. For
   * example, pain00100103 and pain00800102 both give V25Iso. A null, NONE or unlisted scheme gives
   * null.
   */
  private static Version getVersionFromScheme(Scheme scheme) {
    Version version;

    if (scheme != null) {
      // set version by scheme
      if (Scheme.pain00100109.equals(scheme)) {
        version = Version.Iso00100109;
      } else if (Scheme.pain00800108.equals(scheme)) {
        version = Version.Iso00800108;
      } else if (Scheme.pain00100108.equals(scheme)) {
        version = Version.Iso00100108;
      } else if (Scheme.pain00100103.equals(scheme) || Scheme.pain00800102.equals(scheme)) {
        version = Version.V25Iso;
      } else if (Scheme.pain00100102.equals(scheme) || Scheme.pain00800101.equals(scheme)) {
        version = Version.V24Iso;
      } else if (Scheme.pain00100103dk.equals(scheme) || Scheme.pain00800102dk.equals(scheme)) {
        version = Version.V30;
      } else if (Scheme.pain00100303dk.equals(scheme) || Scheme.pain00800302dk.equals(scheme)) {
        version = Version.V27;
      } else if (Scheme.pain00100203dk.equals(scheme) || Scheme.pain00800202dk.equals(scheme)) {
        version = Version.V25;
      } else if (Scheme.pain00100202dk.equals(scheme) || Scheme.pain00800201dk.equals(scheme)) {
        version = Version.V24;
      } else if (Scheme.pain00100103ch.equals(scheme) || Scheme.pain00800102ch.equals(scheme)) {
        version = Version.V30Ch;
      } else if (Scheme.NONE.equals(scheme)) {
        version = null;
      } else {
        version = null;
      }
    } else {
      version = null;
    }
    
    return version;
  }

  /**
   * Get the SEPA format to use for the combination of bank and payment transfer type
   *
   * @param bank
   * @param pmtType
   * @return the scheme to use
   */
  public static Scheme getScheme(BankSettings bank, PmtType pmtType) {
    // Returns null when no transfer type is stored for this bank and type. The stored scheme
    // itself may also be null.
    PaymentTransferType pmtTransferType = PaymentTransferType.findByBankAndPmtType(bank, pmtType);
    if (pmtTransferType != null) {
      return pmtTransferType.getScheme();
    }

    return null;
  }

  /**
   * Get the default scheme for the given bank and payment transfer type
   *
   * @param bank
   * @param pmtType
   * @return the default scheme to use
   */
  private static Scheme getDefaultScheme(BankSettings bank, PmtType pmtType) {
    // "DE" applies only when there is no bank. A bank whose country code is null matches none of
    // the country checks and falls into the final else branches.
    String countryCode = "DE";
    if (bank != null) {
      countryCode = bank.getCountryCode();
    }

    return getDefaultScheme(pmtType, countryCode);
  }

  /**
   * Get the default scheme for the given payment transfer type and country
   *
   * @param pmtType
   * @param countryCode
   * @return the default scheme to use
   */
  public static Scheme getDefaultScheme(PmtType pmtType, String countryCode) {
    // Direct debits (pain008 format) are resolved by country alone, before the type switch. A null
    // pmtType throws NullPointerException here.
    if (FormatType.pain008.equals(pmtType.getFormatType())) {
      if ("CH".equals(countryCode) || "FR".equals(countryCode)) {
        return Scheme.pain00800102;
      } else {
        return Scheme.pain00800102dk;
      }
    }

    switch (pmtType) {
      // Special types to always use pain.001.001.03
      case SEPA_FOREIGN_CURRENCY_TRANSFER:
      case SEPA_INSTANT_TRANSFER:
      case AUSTRIAN_POSTBAR_PAYMENT:
      case AUSTRIAN_TAX_PAYMENT:
      case AUSTRIAN_URGENT_TAX_PAYMENT:
        return Scheme.pain00100103;

      // Type that uses scheme depending on country
      case SEPA_FOREIGN_TRANSFER:
      case SEPA_URGENT_FOREIGN_TRANSFER:
      case SEPA_FOREIGN_CHEQUE:
        // Only German banks get pain.001.001.09 for these types. Every country other than CH,
        // including a null code, gets ISO pain.001.001.03.
        if ("DE".equals(countryCode)) {
          return Scheme.pain00100109;
        } else if ("CH".equals(countryCode)) {
          return Scheme.pain00100103ch;
        } else {
          return Scheme.pain00100103;
        }

      // Types that always use pain.001.001.03.ch.02
      case SWISS_SEPA_TRANSFER:
      case SWISS_ESR_TRANSFER:
      case SWISS_ES1_TRANSFER:
      case SWISS_ES2_TRANSFER:
      case SWISS_DOMESTIC_TRANSFER_3:
        return Scheme.pain00100103ch;

      // Other pain001 types use the country: CH gets the Swiss variant, FR and AT get ISO 03, and
      // all others get the DK variant. Types of any other format get null, so getSepaVersion also
      // returns null for them.
      default:
        if (FormatType.pain001.equals(pmtType.getFormatType())) {
          if ("CH".equals(countryCode)) {
            return Scheme.pain00100103ch;
          } else if ("FR".equals(countryCode) || "AT".equals(countryCode)) {
            return Scheme.pain00100103;
          } else {
            return Scheme.pain00100103dk;
          }
        } else {
          return null;
        }

    }
  }

  /**
   * Get the default SEPA version for credit or debit payments of the given bank
   *
   * @param isCredit
   * @param bank
   * @return the default version
   */
  @Deprecated
  public static Version getDefaultVersion(boolean isCredit, BankSettings bank) {
    // Uses only the bank's country flags and ignores any scheme stored per transfer type. With no
    // bank, it returns V30.
    if (bank == null) {
      return Version.V30; // Standard Version
    } else {
      if (isCredit) { // CREDIT
        if (bank.isSwissBank()) {
          return Version.V30Ch; // Switz
        } else if (bank.isFrenchBank()) {
          return Version.V25Iso; // France
        } else {
          return Version.V30; // Standard Version
        }
      } else { // DEBIT
        if (bank.isSwissBank() || bank.isFrenchBank()) {
          return Version.V25Iso; // Switz+France
        } else {
          return Version.V30; // Standard Version
        }
      }
    }
  }

  /**
   * Get the list of schemes available for the given payment transfer type
   *
   * @param pmtType
   * @return the list of available schemes
   */
  public static Scheme[] getSchemes(PmtType pmtType) {
    // Returns a new array on each call, so callers may change it. The order is the order offered
    // to the user. Types not listed here, including SWISS_SEPA_TRANSFER, get null.
    switch (pmtType) {
      case SEPA_INSTANT_TRANSFER:
        return new Scheme[] {
            Scheme.pain00100103,
            Scheme.pain00100108,
            Scheme.pain00100109
        };

      case SEPA_FOREIGN_CURRENCY_TRANSFER:
      case AUSTRIAN_POSTBAR_PAYMENT:
      case AUSTRIAN_TAX_PAYMENT:
      case AUSTRIAN_URGENT_TAX_PAYMENT:
      case SEPA_FOREIGN_TRANSFER:
      case SEPA_URGENT_FOREIGN_TRANSFER:
      case SEPA_FOREIGN_CHEQUE:
        return new Scheme[] {
            Scheme.pain00100103,
            Scheme.pain00100103ch,
            Scheme.pain00100109,
        };

      // Swiss types offer pain.001.001.03.ch.02 first
      case SWISS_ESR_TRANSFER:
      case SWISS_ES1_TRANSFER:
      case SWISS_ES2_TRANSFER:
      case SWISS_DOMESTIC_TRANSFER_3:
        return new Scheme[] {
            Scheme.pain00100103ch,
            Scheme.pain00100103,
            Scheme.pain00100109,
        };
      case SEPA_TRANSFER:
      case SEPA_CONFIDENTAL_TRANSFER:
      case SEPA_URGENT_TRANSFER:
      case SEPA_URGENT_CONFIDENTAL_TRANSFER:
      case SEPA_NON_SEPA_COUNTRY_TRANSFER:
        return new Scheme[] {
            Scheme.pain00100103ch,
            Scheme.pain00100102,
            Scheme.pain00100103,
            Scheme.pain00100103dk,
            Scheme.pain00100109
        };
      case SEPA_CORE_DIRECT_DEBIT:
      case SEPA_B2B_DIRECT_DEBIT:
        return new Scheme[] {
            Scheme.pain00800101,
            Scheme.pain00800102,
            Scheme.pain00800102dk,
            Scheme.pain00800108
        };
      default:
        return null;
    }
  }

  /**
   * Get the list of scheme names to show to the user for the given schemes
   * 
   * @param schemes
   * @return the list of displayable names
   */
  public static String[] getSchemeNames(Scheme[] schemes) {
    // A null array gives null, and names keep the order of the input. A null element throws in
    // getSchemeName.
    String[] schemeNames;
    if (schemes != null) {
      schemeNames = new String[schemes.length];
      for (int i = 0; i < schemes.length; i++) {
        schemeNames[i] = getSchemeName(schemes[i]);
      }
    } else {
      schemeNames = null;
    }

    return schemeNames;
  } // end method getSchemeNames

  /**
   * Get the display string for the given scheme
   * 
   * @param scheme
   * @return the display string
   */
  public static String getSchemeName(Scheme scheme) {
    String schemeName;

    // The scheme must not be null, because a switch on a null enum throws NullPointerException.
    switch (scheme) {
      case pain00100109:
        schemeName = "pain.001.001.09 (ISO, DK V 3.7 - V 3.9)";
        break;
      case pain00100108:
        schemeName = "pain.001.001.08 (ISO)";
        break;
      case pain00100103:
        schemeName = "pain.001.001.03 (ISO)";
        break;
      case pain00100102:
        schemeName = "pain.001.001.02 (ISO)";
        break;
      case pain00100103dk:
        schemeName = "pain.001.001.03 (DK V 3.0 - V 3.6)";
        break;
      case pain00100303dk:
        schemeName = "pain.001.003.03 (DK V 2.7 - V 2.9)";
        break;
      case pain00100203dk:
        schemeName = "pain.001.002.03 (DK V 2.5)";
        break;
      case pain00100202dk:
        schemeName = "pain.001.002.02 (DK V 2.4)";
        break;
      case pain00100103ch:
        schemeName = "pain.001.001.03.ch.02 (CH)";
        break;
      case pain00800108:
        schemeName = "pain.008.001.08 (ISO, DK V 3.7 - V 3.9)";
        break;
      case pain00800102:
        schemeName = "pain.008.001.02 (ISO)";
        break;
      case pain00800101:
        schemeName = "pain.008.001.01 (ISO)";
        break;
      case pain00800102dk:
        schemeName = "pain.008.001.02 (DK V 3.0 - V 3.6)";
        break;
      case pain00800302dk:
        schemeName = "pain.008.003.02 (DK V 2.7 - V 2.9)";
        break;
      case pain00800202dk:
        schemeName = "pain.008.002.02 (DK V 2.5)";
        break;
      case pain00800201dk:
        schemeName = "pain.008.002.01 (DK V 2.4)";
        break;
      case pain00800102ch:
        schemeName = "pain.008.001.02.ch.01 (CH)";
        break;
      case NONE:
        // NONE shows as an empty label. Only enum constants missing from this switch give null.
        schemeName = "";
        break;
      default:
        schemeName = null;
        break;
    }

    return schemeName;
  }

  /** All schemes considered outdated */
  private static final String[] outdatedSchemes = new String[] {
      "pain.001.003.03", "pain.001.002.03", "pain.001.002.02", "pain.001.001.02",
      "pain.008.003.02", "pain.008.002.02", "pain.008.002.01" };

  /**
   * Check if a scheme should be considered outdated and a new scheme to be used instead
   * @param scheme
   * @return <code>true</code> if outdated
   */
  public static boolean isOutdatedScheme(String scheme) {
    // The list holds dotted message identifiers such as "pain.001.002.03", not Scheme constant
    // names, so the argument must be in that dotted form.
    return StringUtils.isContainedInArray(scheme, outdatedSchemes);
  }
}

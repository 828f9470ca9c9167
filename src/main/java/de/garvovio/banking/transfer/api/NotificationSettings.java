/*
 * Wraps a bank's stored NotificationSetting record and decides which fetch types a notification
 * fetch should request. The constructor loads the bank's record or, if none exists, builds one
 * from the static defaults and saves it at once, so every instance holds a persisted record.
 * Setters change only the in-memory record, and save writes it back. getFetchTypes combines the
 * per-category switches, the fetch type resolved for each category and the user's fetch
 * permissions into the list to request. The resolved type is either the stored value or a
 * FetchParameterUtil default, and both depend on whether the bank's protocol is H005 or newer.
 */
package de.garvovio.banking.transfer.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.FetchParameterUtil;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.CmBank;
import de.garvovio.banking.database.vo.NotificationSetting;
import de.garvovio.bcs.core.YYMMDD;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.util.StringUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class NotificationSettings
{
    /**
     * Bundesbank order types; used unchanged for older protocols and translated to BTF strings for
     * H005 or newer, see getFetchTypesForBBktNotifications.
     */
    private static final String[] bbkOrderTypes = { "YM3", "YM6", "YM7", "YM8", "YM9" };

    /**
     * Backing record; every getter and setter below reads or writes it, so changes stay in memory
     * until save is called.
     */
    private NotificationSetting settings;

    /**
     * Same as the constructor: each call loads the record anew, and may create and save one; no
     * instance is cached.
     */
    public static NotificationSettings getForBank(BankSettings bank)
    {
        return new NotificationSettings(bank);
    }

    public NotificationSettings(BankSettings bank)
    {
        // A missing record is replaced by a new one filled from the getDefault methods and saved
        // immediately, so later lookups for this bank find it and the defaults are applied only
        // once.
        NotificationSetting vo = NotificationSetting.get(bank);
        if (vo == null)
        {
            vo = new NotificationSetting();
            vo.setBank(bank);
            vo.setActive(NotificationSettings.getDefaultActive());
            vo.setFetchMode(NotificationSettings.getDefaultFetchMode());
            vo.setCreditNotifications(NotificationSettings.getDefaultFetchCreditNotifications());
            vo.setForeignNotifications(NotificationSettings.getDefaultFetchForeignNotifications());
            vo.setInstantNotifications(NotificationSettings.getDefaultFetchInstantNotifications());
            vo.setDebitNotifications(NotificationSettings.getDefaultFetchDebitNotifications());
            vo.setVopNotifications(NotificationSettings.getDefaultFetchVopNotifications());
            vo.setCallbackNotifications(NotificationSettings.getDefaultFetchCallbackNotifications());
            vo.setBundesbank(NotificationSettings.getDefaultFetchBundesbankNotifications());
            vo.save();
        }
        this.settings = vo;
    }

    public void save()
    {
        this.settings.save();
    }

    public BankSettings getBank()
    {
        return this.settings.getBank();
    }

    /**
     * Builds the list in a fixed order: credit, foreign, instant, debit, VoP, callback, then the
     * Bundesbank types. A category is included only when the whole setting is active, its switch
     * is on and the user has fetch permission for its resolved type. An inactive setting yields an
     * empty list, not null, and duplicates are kept, so two categories resolving to the same type
     * add it twice.
     */
    public List<String> getFetchTypes(BankUser bankUser, boolean isBundesbankClient)
    {
        List<String> permittedFetchTypes = new ArrayList<String>();
        if (isActivated())
        {
            if (fetchCreditNotifications())
            {
                checkPermissionForFetchType(bankUser, getFetchTypeForCreditNotifications(), permittedFetchTypes);
            }
            if (fetchForeignNotifications())
            {
                checkPermissionForFetchType(bankUser, getFetchTypeForForeignNotifications(), permittedFetchTypes);
            }
            if (fetchInstantNotifications())
            {
                checkPermissionForFetchType(bankUser, getFetchTypeForInstantNotifications(), permittedFetchTypes);
            }
            if (fetchDebitNotifications())
            {
                checkPermissionForFetchType(bankUser, getFetchTypeForDebitNotifications(), permittedFetchTypes);
            }
            if (fetchVopNotifications())
            {
                checkPermissionForFetchType(bankUser, getFetchTypeForVopNotifications(), permittedFetchTypes);
            }
            if (fetchCallbackNotifications())
            {
                checkPermissionForFetchType(bankUser, getFetchTypeForCallbackNotifications(), permittedFetchTypes);
            }
            // Bundesbank types need both the caller's client flag and the stored switch; the
            // switch alone adds nothing.
            if (isBundesbankClient && fetchBundesbankNotifications())
            {
                for (String bbkFetchType : getFetchTypesForBBktNotifications())
                {
                    checkPermissionForFetchType(bankUser, bbkFetchType, permittedFetchTypes);
                }
            }
        }
        return permittedFetchTypes;
    }

    /**
     * Appends fetchType only when Util.hasFetchPermission allows it for this user; otherwise the
     * type is dropped without notice.
     */
    private void checkPermissionForFetchType(BankUser bankUser, String fetchType, List<String> permittedOrderTypes)
    {
        if (Util.hasFetchPermission(bankUser, fetchType))
        {
            permittedOrderTypes.add(fetchType);
        }
    }

    public boolean isActivated()
    {
        return this.settings.isActive();
    }

    public void setIsActivated(boolean isActivated)
    {
        this.settings.setActive(isActivated);
    }

    /**
     * Converts the stored java.sql.Date to YYMMDD through its millisecond value; null means no
     * fetch date is recorded.
     */
    public YYMMDD getLastFetchDate()
    {
        Date dbLastFetch = this.settings.getLastFetch();
        if (dbLastFetch == null)
        {
            return null;
        }
        return new YYMMDD(dbLastFetch.getTime());
    }

    /**
     * Inverse of getLastFetchDate; null clears the stored date. Nothing is persisted until save.
     */
    public void setLastFetchDate(YYMMDD lastFetch)
    {
        if (lastFetch == null)
        {
            this.settings.setLastFetch(null);
        }
        else
        {
            this.settings.setLastFetch(new Date(lastFetch.getTime()));
        }
    }

    public CmBank.FetchMode getFetchMode()
    {
        return this.settings.getFetchMode();
    }

    public void setFetchMode(CmBank.FetchMode fetchMode)
    {
        this.settings.setFetchMode(fetchMode);
    }

    /**
     * The category switches map one-to-one onto the record's flags and are checked by
     * getFetchTypes before any permission check.
     */
    public boolean fetchCreditNotifications()
    {
        return this.settings.isCreditNotifications();
    }

    public void setFetchCreditNotifications(boolean fetchCreditNotifications)
    {
        this.settings.setCreditNotifications(fetchCreditNotifications);
    }

    public boolean fetchForeignNotifications()
    {
        return this.settings.isForeignNotifications();
    }

    public void setFetchForeignNotifications(boolean fetchForeignNotifications)
    {
        this.settings.setForeignNotifications(fetchForeignNotifications);
    }

    public boolean fetchInstantNotifications()
    {
        return this.settings.isInstantNotifications();
    }

    public void setFetchInstantNotifications(boolean fetchInstantNotifications)
    {
        this.settings.setInstantNotifications(fetchInstantNotifications);
    }

    public boolean fetchDebitNotifications()
    {
        return this.settings.isDebitNotifications();
    }

    public void setFetchDebitNotifications(boolean fetchDebitNotifications)
    {
        this.settings.setDebitNotifications(fetchDebitNotifications);
    }

    public boolean fetchVopNotifications()
    {
        return this.settings.isVopNotifications();
    }

    public void setFetchVopNotifications(boolean fetchVopNotifications)
    {
        this.settings.setVopNotifications(fetchVopNotifications);
    }

    public boolean fetchCallbackNotifications()
    {
        return this.settings.isCallbackNotifications();
    }

    public void setFetchCallbackNotifications(boolean fetchCallbackNotifications)
    {
        this.settings.setCallbackNotifications(fetchCallbackNotifications);
    }

    public boolean fetchBundesbankNotifications()
    {
        return this.settings.isBundesbank();
    }

    public void setFetchBundesbankNotifications(boolean fetchBundesbankNotifications)
    {
        this.settings.setBundesbank(fetchBundesbankNotifications);
    }

    /**
     * Defaults are used only when the constructor creates a new record: active, fetch mode DATE
     * and every category switch on, the Bundesbank one included.
     */
    public static boolean getDefaultActive()
    {
        return true;
    }

    public static CmBank.FetchMode getDefaultFetchMode()
    {
        return CmBank.FetchMode.DATE;
    }

	public static boolean getDefaultFetchCreditNotifications()
	{
		return true;
	}

    public static boolean getDefaultFetchForeignNotifications()
    {
        return true;
    }

    public static boolean getDefaultFetchVopNotifications()
    {
        return true;
    }

    public static boolean getDefaultFetchInstantNotifications()
    {
        return true;
    }

    public static boolean getDefaultFetchDebitNotifications()
    {
        return true;
    }

    public static boolean getDefaultFetchCallbackNotifications()
    {
        return true;
    }

    public static boolean getDefaultFetchBundesbankNotifications()
    {
        return true;
    }

	/**
	 * A stored value, after null-to-empty conversion and trimming, wins if non-empty and is passed
	 * through BankUtils.getProperFetchType with the protocol flag and the bank's country code. A
	 * null, empty or blank value falls back to the default. The foreign, instant, debit, VoP and
	 * callback getters follow the same pattern with their own field and default.
	 */
	public String getFetchTypeForCreditNotifications()
	{
		String fetchTypeFromDb = StringUtils.checkNullAndTrim(this.settings.getCreditFetchType());
		if (fetchTypeFromDb.length() > 0)
		{
            return BankUtils.getProperFetchType(this.isEbics30OrNewer(), fetchTypeFromDb, getBank().getCountryCode());
		}
		return getDefaultFetchTypeForCreditNotifications();
	}

	/**
	 * The getter trims on read, so a null or blank value set here makes it return the default.
	 */
	public void setFetchTypeForCreditNotifications(String fetchType)
	{
		this.settings.setCreditFetchType(fetchType);
	}

    public String getFetchTypeForForeignNotifications()
    {
		String fetchTypeFromDb = StringUtils.checkNullAndTrim(this.settings.getForeignFetchType());
		if (fetchTypeFromDb.length() > 0)
		{
            return BankUtils.getProperFetchType(this.isEbics30OrNewer(), fetchTypeFromDb, getBank().getCountryCode());
		}
		return getDefaultFetchTypeForForeignNotifications();
    }

	public void setFetchTypeForForeignNotifications(String fetchType)
	{
		this.settings.setForeignFetchType(fetchType);
	}

    public String getFetchTypeForInstantNotifications()
    {
		String fetchTypeFromDb = StringUtils.checkNullAndTrim(this.settings.getInstantFetchType());
		if (fetchTypeFromDb.length() > 0)
		{
            return BankUtils.getProperFetchType(this.isEbics30OrNewer(), fetchTypeFromDb, getBank().getCountryCode());
		}
		return getDefaultFetchTypeForInstantNotifications();
    }

	public void setFetchTypeForInstantNotifications(String fetchType)
	{
		this.settings.setInstantFetchType(fetchType);
	}

    public String getFetchTypeForDebitNotifications()
    {
		String fetchTypeFromDb = StringUtils.checkNullAndTrim(this.settings.getDebitFetchType());
		if (fetchTypeFromDb.length() > 0)
		{
            return BankUtils.getProperFetchType(this.isEbics30OrNewer(), fetchTypeFromDb, getBank().getCountryCode());
		}
		return getDefaultFetchTypeForDebitNotifications();
    }

	public void setFetchTypeForDebitNotifications(String fetchType)
	{
		this.settings.setDebitFetchType(fetchType);
	}

    public String getFetchTypeForVopNotifications()
    {
		String fetchTypeFromDb = StringUtils.checkNullAndTrim(this.settings.getVopFetchType());
		if (fetchTypeFromDb.length() > 0)
		{
            return BankUtils.getProperFetchType(this.isEbics30OrNewer(), fetchTypeFromDb, getBank().getCountryCode());
		}
		return getDefaultFetchTypeForVopNotifications();
    }

	public void setFetchTypeForVopNotifications(String fetchType)
	{
		this.settings.setVopFetchType(fetchType);
	}

    public String getFetchTypeForCallbackNotifications()
    {
		String fetchTypeFromDb = StringUtils.checkNullAndTrim(this.settings.getCallbackFetchType());
		if (fetchTypeFromDb.length() > 0)
		{
            return BankUtils.getProperFetchType(this.isEbics30OrNewer(), fetchTypeFromDb, getBank().getCountryCode());
		}
		return getDefaultFetchTypeForCallbackNotifications();
    }

	public void setFetchTypeForCallbackNotifications(String fetchType)
	{
		this.settings.setCallbackFetchType(fetchType);
	}

	/**
	 * Category defaults differ only in the FetchParameterUtil statement type (pain002ReportSCT
	 * here, AXS, SCI, SDD and VOP below, camt029Report for callbacks). Each also depends on the
	 * protocol flag and the bank's country code.
	 */
	public String getDefaultFetchTypeForCreditNotifications()
	{
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCT, this.isEbics30OrNewer(), this.settings.getBank().getCountryCode());
	}

    public String getDefaultFetchTypeForForeignNotifications()
    {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportAXS, this.isEbics30OrNewer(), this.settings.getBank().getCountryCode());
    }

    public String getDefaultFetchTypeForInstantNotifications()
    {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSCI, this.isEbics30OrNewer(), this.settings.getBank().getCountryCode());
    }

    public String getDefaultFetchTypeForDebitNotifications()
    {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportSDD, this.isEbics30OrNewer(), this.settings.getBank().getCountryCode());
    }

    public String getDefaultFetchTypeForVopNotifications()
    {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pain002ReportVOP, this.isEbics30OrNewer(), this.settings.getBank().getCountryCode());
    }

    public String getDefaultFetchTypeForCallbackNotifications()
    {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.camt029Report, this.isEbics30OrNewer(), this.settings.getBank().getCountryCode());
    }

    // private methods
    private boolean isEbics30OrNewer()
    {
        // This flag selects between the BTF form and the order-type form of fetch types throughout
        // the class.
        return BankUtils.isProtocolH005OrNewer(this.settings.getBank().getProtocolVersion());
    }

    /**
     * Returns the Bundesbank fetch types in the form the bank's protocol needs.
     */
    private String[] getFetchTypesForBBktNotifications()
    {
        // Each order type is translated to its BTF string. Types without a translation (null) are
        // left out, so the result can be shorter than bbkOrderTypes, or even empty.
        if (isEbics30OrNewer())
        {
            List<String> bbkBTFs = new ArrayList<String>();
            for (String orderType : bbkOrderTypes)
            {
                String btf = BTFTranslator.getBTFFromFetchOrderType(orderType);
                if (btf != null)
                {
                    bbkBTFs.add(btf);
                }
            }
            return bbkBTFs.toArray(new String[0]);
        }
        // The static array itself is returned, so a caller writing into it would change the shared
        // constant for every instance.
        return bbkOrderTypes;
    }
}

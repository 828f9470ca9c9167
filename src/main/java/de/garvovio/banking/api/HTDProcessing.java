/*
 * Synchronizes stored bank, account, order-type and permission data with parsed
 * HTDResponseOrderData or HKDResponseOrderData. Both entry points parse the stream using the
 * bank's protocol version and run handleHtd once per user, then recompute effective permissions.
 * handleHtd first updates the bank's transfer-system flag and the user's stored partner and user
 * details. It then upserts OrderType rows into a map keyed "orderType/fileType", and matches or
 * creates Account rows into a map keyed by the response's account ID. Finally it drops permissions
 * for accounts that were not seen and builds user permissions from both maps, so that order is
 * required.
 */
package de.garvovio.banking.api;

import de.garvovio.account.iban.SEPABankConnection;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.AccountPermission;
import de.garvovio.banking.database.vo.ApOverwrite;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.BankUserHtdInfo;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.Preference;
import de.garvovio.banking.database.vo.UserPermission.AuthorizationLevel;
import de.garvovio.banking.preferences.CmPreferenceConstants;
import de.garvovio.ebics.client.BTFTranslator;
import de.garvovio.ebics.schema.EbicsHandler;
import de.garvovio.ebics.schema.EbicsRootParser;
import de.garvovio.ebics.schema.ListElement;
import de.garvovio.ebics.schema.SimpleStringElement;
import de.garvovio.ebics.schema.h005.RestrictedServiceType;
import de.garvovio.ebics.schema.h005.ServiceOptionStringType;
import de.garvovio.ebics.schema.h005.UsageOrderType;
import de.garvovio.ebics.schema.orders.AccountInfo;
import de.garvovio.ebics.schema.orders.HKDResponseOrderData;
import de.garvovio.ebics.schema.orders.HTDResponseOrderData;
import de.garvovio.ebics.schema.orders.OrderInfo;
import de.garvovio.ebics.schema.orders.PartnerInfo;
import de.garvovio.ebics.schema.orders.UserInfo;
import de.garvovio.ebics.schema.orders.UserPermission;
import de.garvovio.ebics.schema.types.Parameter;
import de.garvovio.ebics.schema.types.ProtocolVersion;
import de.garvovio.ebics.schema.types.TransferType;
import de.garvovio.util.BLLogger;
import de.garvovio.util.Currency;
import de.garvovio.util.StringUtils;
import de.garvovio.validation.RegularExpressions;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Apart from the optional logger, instances keep no state between calls; every lookup list and map
 * is local to one handleHtd run.
 */
public class HTDProcessing {

	/**
	 * When true, checkHtdAccount also copies the account holder from the response into the account
	 * name, but only while that name is unset or still equals the previously received holder. It
	 * is a mutable static shared by all instances.
	 */
	public static boolean USE_ACCOUNT_HOLDER_AS_NAME = false;

	/**
	 * Every use checks for null, so warnings are dropped when no logger is set.
	 */
	protected BLLogger logger;

	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null. findAccount
	 * relies on this so that a field missing from the response only matches a field that is also
	 * missing in the database.
	 */
	private static boolean areObjectsEqual(Object obj1, Object obj2) {
		if(obj1 == null) {
			return obj2 == null;
		} else {
			if(obj2 != null) {
				return obj1.equals(obj2);
			} else {
				return false;
			}
		}
	}

	/**
	 * Left-pads with zeros to at least ten characters, so numbers stored with and without leading
	 * zeros compare equal. For example, "12345" becomes "0000012345", and longer input is returned
	 * unchanged. Callers pass non-null values only.
	 */
	private static String normalizeGermanAccountNumber(String accountNumber) {
		StringBuilder result = new StringBuilder(accountNumber);
		while(result.length() < 10) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * Returns null for a missing element or value. The GERMAN_BANK_CODE pattern is tested first.
	 * Next, six letters plus two alphanumerics with an optional three more (for example "ABCDEF12"
	 * or "ABCDEF12XYZ") counts as BIC. Anything else is NATIONAL.
	 */
	private static BankCodeType getBankCodeType(SimpleStringElement bankCodeElement) {
		if(bankCodeElement == null || bankCodeElement.getValue() == null) {
			return null;
		}

		if(RegularExpressions.GERMAN_BANK_CODE.matches(bankCodeElement.getValue())) {
			return BankCodeType.GERMAN;
		} else if(bankCodeElement.getValue().matches("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?")) {
			return BankCodeType.BIC;
		} else {
			return BankCodeType.NATIONAL;
		}
	}

	/**
	 * Returns null for a missing element or value. The digit test runs first, so 1 to 10 digits
	 * such as "0012345678" is always GERMAN and never IBAN. Two letters, two digits and 1 to 30
	 * uppercase alphanumerics count as IBAN. Anything else is NATIONAL.
	 */
	private static AccountNumberType getAccountNumberType(SimpleStringElement accountNumberElement) {
		if(accountNumberElement == null || accountNumberElement.getValue() == null) {
			return null;
		}

		if(accountNumberElement.getValue().matches("\\d{1,10}")) {
			return AccountNumberType.GERMAN;
		} else if(accountNumberElement.getValue().matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{1,30}")) {
			return AccountNumberType.IBAN;
		} else {
			return AccountNumberType.NATIONAL;
		}
	}

	/**
	 * Parse errors surface as SAXException or IOException before any database change. Effective
	 * permissions are recalculated for this one user only after handleHtd has written everything.
	 */
	public void handleHtdFromInputStream(BankUser bankUser, InputStream inputStream) throws SAXException, IOException {
		HTDResponseOrderData htd = new HTDResponseOrderData(ProtocolVersion.getInstance(bankUser.getBank().getProtocolVersion()));
		EbicsRootParser parser = new EbicsRootParser(null, htd);
		EbicsHandler.parse(inputStream, parser);
		handleHtd(bankUser, htd.getPartnerInfo(), htd.getUserInfo());
		UserEffectivePermissions.updatePermissions(bankUser);
	}

	/**
	 * The shared partner info is re-processed once per user, so order types and accounts are
	 * checked again for each user. A user ID with no matching BankUser yields null, which
	 * handleHtd ignores. Effective permissions are recalculated once for the whole bank after all
	 * users.
	 */
	public void handleHkdFromInputStream(BankSettings bank, InputStream inputStream) throws SAXException, IOException {
		HKDResponseOrderData hkd = new HKDResponseOrderData(ProtocolVersion.getInstance(bank.getProtocolVersion()));
		EbicsRootParser parser = new EbicsRootParser(null, hkd);
		EbicsHandler.parse(inputStream, parser);

		for(UserInfo userInfo : hkd.getUserInfos()) {
			BankUser user = BankUser.findBankUser(bank, userInfo.getUserID().getValue());
			handleHtd(user, hkd.getPartnerInfo(), userInfo);
		}
		UserEffectivePermissions.updatePermissions(bank);
	}

	protected void handleHtd(BankUser bankUser, PartnerInfo partnerInfo, UserInfo userInfo) {
		// An unknown user causes no writes at all, not even the general HTD info.
		if(bankUser == null) {
			return; // TODO: How to proceed in this case; raise an exception?
		}

		final BankSettings bank = bankUser.getBank();

		checkForTransferSystem(bank, partnerInfo);
		checkGeneralInformation(bankUser, partnerInfo, userInfo);

		// When this user preference is set, accounts on which the user holds no usable permission
		// are skipped below. Skipped accounts are then treated as absent by
		// deactivateDeprecatedAccounts.
		boolean checkSendPermissions = new DatabasePreferenceStore(Preference.ApplicationId.CM, bankUser.getUser(), null)
				.getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
		boolean isH005OrNewer = BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion());

		// Keys must be built exactly as in checkUserPermission, or permissions will not find their
		// order type. For example, order type "BTU" with file type "X" gives "BTU/X", and with no
		// file type just "BTU".
		Map<String, OrderType> knownOrderTypes = new HashMap<>();
		for(OrderInfo orderInfo : partnerInfo.getOrders()) {
			String orderFileType;
			if(orderInfo.getOrderType() != null) {
				orderFileType = orderInfo.getOrderType().getValue();
			} else {
				orderFileType = "";
			}
			String generalizedFileType = getGeneralizedFileType(isH005OrNewer, orderInfo);
			if(generalizedFileType != null) {
				orderFileType += "/" + generalizedFileType;
			}
			knownOrderTypes.put(orderFileType, checkHtdOrderType(bank, orderInfo, generalizedFileType));

			// Create virtual order type BTU/pain.001 if necessary
			if(isH005OrNewer) {
				OrderInfo vooInfo = getVOOOderInfo(orderInfo);
				if(vooInfo != null) {
					String general = getGeneralizedFileType(true, vooInfo);
					knownOrderTypes.put("BTU/" + general, checkHtdOrderType(bank, vooInfo, general));
				}
			}
		}

		// Loaded once per run. checkHtdAccount appends newly created accounts to this list, so
		// later entries in the same response can match them.
		List<Account> allAccountsList = Account.findAccountsForBank(bank);
		Map<String, Account> knownAccountIds = new HashMap<>();
		for(AccountInfo accountInfo : partnerInfo.getAccounts()) {
			// An account whose usage order types or service list is empty is skipped entirely. It
			// is neither updated nor recorded, so it counts as not present.
			if((accountInfo.getUsageOrderTypes() instanceof ListElement && ((ListElement) accountInfo.getUsageOrderTypes()).isEmpty())
					|| (accountInfo.getUsageOrderTypes() instanceof UsageOrderType && ((UsageOrderType) accountInfo.getUsageOrderTypes()).getServices().isEmpty())) {
				continue;
			}
			if(checkSendPermissions) {
				boolean isProtocolH005OrNewer = BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion());
				boolean foundAtLeastOnePermission = false;
				for(UserPermission userPermission : userInfo.getPermissions()) {
					// A permission only counts when its authorisation level is non-empty and it
					// either names no account (which covers all accounts) or names this account's
					// ID. Before H005 it must also list at least one non-admin order type; from
					// H005 on, having any service is enough.
					if(userPermission.getAuthorisationLevel() != null && !userPermission.getAuthorisationLevel().isEmpty()) {
						if(userPermission.getAccount() == null || userPermission.getAccount().getValue().equals(accountInfo.getID())) {
							if(!isProtocolH005OrNewer) {
								for(SimpleStringElement s : userPermission.getOrderTypes()) {
									if(!OrderTypeUtil.isAdminOrderType(s.getValue())) {
										foundAtLeastOnePermission = true;
										break;
									}
								}
							} else {
								if(userPermission.getService() != null) {
									foundAtLeastOnePermission = true;
									break;
								}
							}
						}
					}
				}
				if(!foundAtLeastOnePermission) {
					continue;
				}
			}
			// The account is recorded under the response's ID so permissions referring to that ID
			// can resolve it in checkUserPermission.
			Account account = checkHtdAccount(bank, allAccountsList, accountInfo);
			knownAccountIds.put(accountInfo.getID(), account);
			checkAccountPermission(bankUser, account);
		}

		// This must run after the account loop, because any account not recorded there loses this
		// user's account permissions.
		deactivateDeprecatedAccounts(bankUser, allAccountsList, knownAccountIds);

		// Everything collected here survives deleteUnknownUserPermissions; every other permission
		// of this user is deleted.
		List<de.garvovio.banking.database.vo.UserPermission> knownUserPermissions = new ArrayList<>();
		for(UserPermission permission : userInfo.getPermissions()) {
			knownUserPermissions.addAll(checkUserPermission(bankUser, permission, knownOrderTypes, knownAccountIds,
					isH005OrNewer));
			if(isH005OrNewer) {
				UserPermission vooPermission = getVOOPermission(permission);
				if(vooPermission != null) {
					knownUserPermissions.addAll(checkUserPermission(bankUser, vooPermission, knownOrderTypes,
							knownAccountIds, true));
				}
			}
		}
		de.garvovio.banking.database.vo.UserPermission.deleteUnknownUserPermissions(bankUser, knownUserPermissions);
	}

	/**
	 * True for service name SCT or SCI with message pain.001 and either no option or the option
	 * "VOO"; a null service gives false.
	 */
	private boolean isVOO(RestrictedServiceType btf) {
		if(btf == null) {
			return false;
		}
		return ("SCT".equals(btf.getServiceName().getValue()) || "SCI".equals(btf.getServiceName().getValue()))
				&& (btf.getServiceOption() == null || "VOO".equals(btf.getServiceOption().getValue()))
				&& "pain.001".equals(btf.getMsgName().getValue());
	}

	/**
	 * The option is not copied. An original without an option therefore yields a copy with VOO,
	 * and an original with VOO (the only option isVOO accepts) yields a copy with no option. Name,
	 * message, container and scope are kept.
	 */
	private RestrictedServiceType reverseVOO(RestrictedServiceType existing) {
		RestrictedServiceType service = new RestrictedServiceType(existing.getServiceName(), existing.getMsgName());
		service.setContainer(existing.getContainer());
		service.setScope(existing.getScope());
		// always use BTU with VOO option
		if(existing.getServiceOption() == null) {
			service.setServiceOption(new ServiceOptionStringType("VOO"));
		}
		return service;
	}

	/**
	 * Returns a copy carrying the same order type, description and signature count but the
	 * counterpart service, or null when the service is not a VOO candidate.
	 */
	private OrderInfo getVOOOderInfo(OrderInfo orderInfo) {
		if(isVOO(orderInfo.getService())) {
			OrderInfo voo = new OrderInfo(orderInfo.getOrderType(), orderInfo.getDescription(),
					orderInfo.getNumSigRequired());
			voo.setService(reverseVOO(orderInfo.getService()));
			return voo;
		} else {
			return null;
		}
	}

	/**
	 * Copies the admin order type, account, maximum amount and authorisation level, and swaps in
	 * the counterpart service. The per-order-type list and file format are left out, which suits
	 * this copy because it is only passed to checkUserPermission in H005 mode.
	 */
	private UserPermission getVOOPermission(UserPermission permission) {
		if(isVOO(permission.getService())) {
			UserPermission voo = new UserPermission(permission.getAdminOrderType(), permission.getAccount(),
					permission.getMaxAmount(), permission.getAuthorisationLevel());
			voo.setService(reverseVOO(permission.getService()));
			return voo;
		} else {
			return null;
		}
	}

	/**
	 * From H005 on, the result is the BTF service rendered by BTFTranslator. Before H005, it is
	 * the file format value. It is null when the respective element is absent.
	 */
	private String getGeneralizedFileType(boolean isH005OrNewer, OrderInfo orderInfo) {
		String fileType = null;
		if(isH005OrNewer) {
			if(orderInfo.getService() != null) {
				fileType = BTFTranslator.convertToString(orderInfo.getService());
			}
		} else {
			if(orderInfo.getFileFormat() != null) {
				fileType = orderInfo.getFileFormat().getValue();
			}
		}
		return fileType;
	}

	/**
	 * The flag is true only if some parameter is named exactly "BL-Transfersystem". A null or
	 * empty list, or no match, resets it to false.
	 */
	private void checkForTransferSystem(final BankSettings bank, final PartnerInfo partnerInfo) {
		List<Parameter> parameters = partnerInfo.getBankInfo().getParameters();
		if(parameters == null || parameters.isEmpty()) {
			setTransferSystemFlag(bank, false);
			return;
		}
		for (Parameter parameter : parameters) {
			if(parameter.getName() != null) {
				if (parameter.getName().getValue() != null && parameter.getName().getValue().equals("BL-Transfersystem")) {
					setTransferSystemFlag(bank, true);
					return;
				}
			}
		}
		setTransferSystemFlag(bank, false);
	}

	/**
	 * The bank is saved only when the value actually changes.
	 */
	private void setTransferSystemFlag(final BankSettings bank, final boolean flag) {
		if(bank.isTransferSystem() != flag) {
			bank.setTransferSystem(flag);
			bank.save();
		}
	}

	/**
	 * Keeps one info row per user, creating it on first use. Every optional field is overwritten,
	 * with null when absent, so values the bank no longer sends are cleared. The host ID is read
	 * without a null check, and the receive time is stamped on each run.
	 */
	private void checkGeneralInformation(BankUser bankUser, PartnerInfo partnerInfo, UserInfo userInfo) {
		BankUserHtdInfo bankUserHtdInfo = BankUserHtdInfo.findForBankUser(bankUser);
		if(bankUserHtdInfo == null) {
			bankUserHtdInfo = new BankUserHtdInfo();
			bankUserHtdInfo.setBankUser(bankUser);
		}

		bankUserHtdInfo.setEbicsHostId(partnerInfo.getBankInfo().getHostID().getValue());

		if(partnerInfo.getAddressInfo().getName() != null) {
			bankUserHtdInfo.setName(partnerInfo.getAddressInfo().getName().getValue());
		} else {
			bankUserHtdInfo.setName(null);
		}

		if(partnerInfo.getAddressInfo().getStreet() != null) {
			bankUserHtdInfo.setStreet(partnerInfo.getAddressInfo().getStreet().getValue());
		} else {
			bankUserHtdInfo.setStreet(null);
		}

		if(partnerInfo.getAddressInfo().getPostCode() != null) {
			bankUserHtdInfo.setPostCode(partnerInfo.getAddressInfo().getPostCode().getValue());
		} else {
			bankUserHtdInfo.setPostCode(null);
		}

		if(partnerInfo.getAddressInfo().getCity() != null) {
			bankUserHtdInfo.setCity(partnerInfo.getAddressInfo().getCity().getValue());
		} else {
			bankUserHtdInfo.setCity(null);
		}

		if(partnerInfo.getAddressInfo().getRegion() != null) {
			bankUserHtdInfo.setRegion(partnerInfo.getAddressInfo().getRegion().getValue());
		} else {
			bankUserHtdInfo.setRegion(null);
		}

		if(partnerInfo.getAddressInfo().getCountry() != null) {
			bankUserHtdInfo.setCountry(partnerInfo.getAddressInfo().getCountry().getValue());
		} else {
			bankUserHtdInfo.setCountry(null);
		}

		if(userInfo.getUserID() != null) {
			bankUserHtdInfo.setUserId(userInfo.getUserID().getValue());
		} else {
			bankUserHtdInfo.setUserId(null);
		}

		if(userInfo.getName() != null) {
			bankUserHtdInfo.setUserName(userInfo.getName().getValue());
		} else {
			bankUserHtdInfo.setUserName(null);
		}

		bankUserHtdInfo.setHtdTime(new Timestamp(System.currentTimeMillis()));

		bankUserHtdInfo.save();
	}

	/**
	 * An explicit download maps to FETCH and an upload to SEND. Otherwise the transfer type comes
	 * from the order type string, falling back to SEND with a warning. The row is found by bank,
	 * transfer type, order type and file type, or created. Format, signature count and description
	 * are then overwritten on every run.
	 */
	private OrderType checkHtdOrderType(BankSettings bank, OrderInfo orderInfo, String generalizedFileType) {
		String orderTypeString = orderInfo.getOrderType().getValue();
		OrderType.TransferType transferType;
		if(TransferType.DOWNLOAD.equals(orderInfo.getTransferType())) {
			transferType = OrderType.TransferType.FETCH;
		} else if(TransferType.UPLOAD.equals(orderInfo.getTransferType())) {
			transferType = OrderType.TransferType.SEND;
		} else {
			transferType = OrderTypeUtil.getTransferType(orderTypeString);
			if(transferType == null) {
				transferType = OrderType.TransferType.SEND;
				if(logger != null) {
					logger.logWarning("Unexpected order type " + orderTypeString + ". Setting transfer type to "
							+ transferType);
				}
			}
		}

		OrderType orderType = OrderType.findOrderType(bank, transferType, orderTypeString, generalizedFileType);
		if(orderType == null) {
			orderType = new OrderType();
			orderType.setBank(bank);
			orderType.setOrderType(orderInfo.getOrderType().getValue());
			orderType.setTransferType(transferType);
			orderType.setFileFormat(generalizedFileType);
		}

		if(orderInfo.getOrderFormat() != null) {
			orderType.setOrderFormat(orderInfo.getOrderFormat().getValue());
		} else {
			orderType.setOrderFormat(null);
		}

		if(orderInfo.getNumSigRequired() != null) {
			orderType.setNumSigRequired(orderInfo.getNumSigRequired().intValue());
		} else {
			orderType.setNumSigRequired(null);
		}

		if(orderInfo.getDescription() != null && orderInfo.getDescription().getValue() != null) {
			// Descriptions are capped at 255 characters; for example, a 300-character text keeps
			// its first 255.
			if(orderInfo.getDescription().getValue().length() > 255) {
				// TODO: Implement a generic method for this one
				orderType.setDescription(orderInfo.getDescription().getValue().substring(0, 255));
			} else {
				orderType.setDescription(orderInfo.getDescription().getValue());
			}
		} else {
			orderType.setDescription(null);
		}

		orderType.save();

		// This runs after save, so the helpers receive a persisted order type.
		BankUser.setPermissionsForLocalUser(orderType);
		BankUser.setPermissionsForNotInitializedUser(orderType);

		return orderType;
	}

	/**
	 * Sorts the two bank codes and two account numbers by kind, with the second slot overriding
	 * the first of the same kind. It then demotes or completes values, matches an existing account
	 * or creates one, and overwrites all identifiers on it.
	 */
	private Account checkHtdAccount(BankSettings bank, List<Account> allAccountsList, AccountInfo accountInfo) {
		String germanBankCode = null;
		String bic = null;
		String nationalBankCode = null;

		BankCodeType bankCodeType = getBankCodeType(accountInfo.getBankCode());
		if(bankCodeType == BankCodeType.GERMAN) {
			germanBankCode = accountInfo.getBankCode().getValue();
		} else if(bankCodeType == BankCodeType.BIC) {
			bic = accountInfo.getBankCode().getValue();
		} else if(bankCodeType == BankCodeType.NATIONAL) {
			nationalBankCode = accountInfo.getBankCode().getValue();
		}

		bankCodeType = getBankCodeType(accountInfo.getBankCode2());
		if(bankCodeType == BankCodeType.GERMAN) {
			germanBankCode = accountInfo.getBankCode2().getValue();
		} else if(bankCodeType == BankCodeType.BIC) {
			bic = accountInfo.getBankCode2().getValue();
		} else if(bankCodeType == BankCodeType.NATIONAL) {
			nationalBankCode = accountInfo.getBankCode2().getValue();
		}

		String germanAccountNumber = null;
		String iban = null;
		String nationalAccountNumber = null;

		AccountNumberType accountNumberType = getAccountNumberType(accountInfo.getAccountNumber());
		// A digit-only number counts as German only when a German bank code was found. In that
		// case leading zeros are stripped, so "0012345" becomes "12345". Without a German bank
		// code the number is kept as given in the national field.
		if(accountNumberType == AccountNumberType.GERMAN) {
			if(germanBankCode != null) {
				germanAccountNumber = StringUtils.removeLeadingChars(accountInfo.getAccountNumber().getValue(), '0');
			} else {
				nationalAccountNumber = accountInfo.getAccountNumber().getValue();
			}
		} else if(accountNumberType == AccountNumberType.IBAN) {
			iban = accountInfo.getAccountNumber().getValue();
		} else if(accountNumberType == AccountNumberType.NATIONAL) {
			nationalAccountNumber = accountInfo.getAccountNumber().getValue();
		}

		accountNumberType = getAccountNumberType(accountInfo.getAccountNumber2());
		if(accountNumberType == AccountNumberType.GERMAN) {
			if(germanBankCode != null) {
				germanAccountNumber = StringUtils.removeLeadingChars(accountInfo.getAccountNumber2().getValue(), '0');
			} else {
				nationalAccountNumber = accountInfo.getAccountNumber2().getValue();
			}
		} else if(accountNumberType == AccountNumberType.IBAN) {
			iban = accountInfo.getAccountNumber2().getValue();
		} else if(accountNumberType == AccountNumberType.NATIONAL) {
			nationalAccountNumber = accountInfo.getAccountNumber2().getValue();
		}

		// A German bank code without a German account number is treated as national.
		if(germanBankCode != null && germanAccountNumber == null) {
			nationalBankCode = germanBankCode;
			germanBankCode = null;
		}

		// A non-German IBAN demotes the German values to national. Without an IBAN, the same
		// happens when the BIC's country letters (characters 5 and 6, for example "FR" in
		// "ABCDFRPP") are not "DE".
		if((iban != null && !"DE".equals(iban.substring(0, 2)))
				|| (iban == null && bic != null && !"DE".equals(bic.substring(4, 6)))) {
			if(germanBankCode != null) {
				nationalBankCode = germanBankCode;
				germanBankCode = null;
			}
			if(germanAccountNumber != null) {
				nationalAccountNumber = germanAccountNumber;
				germanAccountNumber = null;
			}
		}

		// The lookup fills only whichever of IBAN or BIC is missing; a null result leaves both
		// unchanged.
		if(germanBankCode != null && germanAccountNumber != null && (iban == null || bic == null)) {
			SEPABankConnection sepaBankConnection = BLZCache.getSEPABankConnection(germanBankCode, germanAccountNumber);
			if(sepaBankConnection != null) {
				if(iban == null) {
					iban = sepaBankConnection.getIban();
				}
				if(bic == null) {
					bic = sepaBankConnection.getBic();
				}
			}
		}

		String frenchBankCode = null;
		String frenchBranchCode = null;
		String frenchAccountNumber = null;
		String frenchCheckCode = null;
		// A French IBAN is split after its two check digits into a 5-digit bank code, a 5-digit
		// branch code, an 11-character account and a 2-digit key. Any other IBAN leaves all four
		// null, and they are written as null below.
		if(iban != null) {
			Matcher frIbanMatcher = Pattern.compile("FR[0-9]{2}([0-9]{5})([0-9]{5})([A-Z0-9]{11})([0-9]{2})").matcher(iban);
			if(frIbanMatcher.matches()) {
				frenchBankCode = frIbanMatcher.group(1);
				frenchBranchCode = frIbanMatcher.group(2);
				frenchAccountNumber = frIbanMatcher.group(3);
				frenchCheckCode = frIbanMatcher.group(4);
			}
		}

		// An unknown currency is replaced by EUR. An existing account stored under the invalid
		// code is also searched for, but it is used only when no EUR match exists, and it is then
		// re-saved with EUR.
		String currency = accountInfo.getCurrency();
		String invalidCurrency = null;
		Account accountWithInvalidCurrency = null;
		try {
			Currency.getInstance(currency);
		} catch(Exception e) {
			invalidCurrency = currency;
			currency = "EUR";
			accountWithInvalidCurrency = findAccount(allAccountsList, iban, bic, germanAccountNumber,
					germanBankCode, nationalAccountNumber, nationalBankCode, invalidCurrency);
		}
		Account account = findAccount(allAccountsList, iban, bic, germanAccountNumber, germanBankCode,
				nationalAccountNumber, nationalBankCode, currency);
		if(account == null && accountWithInvalidCurrency != null) {
			if(logger != null && invalidCurrency != null) {
				logger.logWarning("Account " + getAccountNumber(iban, nationalAccountNumber, germanAccountNumber,
						frenchAccountNumber) + " has invalid currency " + invalidCurrency + ". Change the account currency to "
						+ currency);
			}
			account = accountWithInvalidCurrency;
		}
		if(account == null) {
			account = new Account();
			account.setBank(bank);
			allAccountsList.add(account);
			if(logger != null && invalidCurrency != null) {
				logger.logWarning("Account " + getAccountNumber(iban, nationalAccountNumber, germanAccountNumber,
						frenchAccountNumber) + " has invalid currency " + invalidCurrency
						+ ". Create account with currency " + currency);
			}
		}

		// The HTD copy of the holder is updated whenever a non-empty value arrives. The visible
		// holder follows only if it was never set or still equals the previous HTD value, so a
		// manually edited holder is kept.
		account.setDescription(accountInfo.getDescription());
		if(accountInfo.getAccountHolder() != null && accountInfo.getAccountHolder().getValue() != null
				&& !accountInfo.getAccountHolder().getValue().isEmpty()) {
			String old = account.getAccountHolderHTD();
			account.setAccountHolderHTD(accountInfo.getAccountHolder().getValue());
			if(old == null && account.getAccountHolder() == null) {
				account.setAccountHolder(accountInfo.getAccountHolder().getValue());
			} else if(old != null && old.equals(account.getAccountHolder())) {
				account.setAccountHolder(accountInfo.getAccountHolder().getValue());
			}
			if(USE_ACCOUNT_HOLDER_AS_NAME) {
				if(account.getName() == null || old == null || account.getName().equals(old)) {
					account.setName(account.getAccountHolderHTD());
				}
			}
		}
		// All identifiers are written even when null, so values absent from this response are
		// cleared.
		account.setGermanBankCode(germanBankCode);
		account.setGermanAccountNumber(germanAccountNumber);
		account.setFrenchBankCode(frenchBankCode);
		account.setFrenchBranchCode(frenchBranchCode);
		account.setFrenchAccountNumber(frenchAccountNumber);
		account.setFrenchCheckCode(frenchCheckCode);
		account.setIban(iban);
		account.setBic(bic);
		account.setNationalBankCode(nationalBankCode);
		account.setNationalAccountNumber(nationalAccountNumber);
		account.setCurrency(currency);

		// Every account handled here is typed HTD, whatever its type was before.
		account.setType(Account.Type.HTD);

		account.save();
		return account;
	}

	/**
	 * Used only for log text: the first non-null of IBAN, national, German and French number, or
	 * "" if none.
	 */
	private String getAccountNumber(String iban, String nationalAccountNumber, String germanAccountNumber,
			String frenchAccountNumber) {
		if(iban != null) {
			return iban;
		} else if(nationalAccountNumber != null) {
			return nationalAccountNumber;
		} else if(germanAccountNumber != null) {
			return germanAccountNumber;
		} else if(frenchAccountNumber != null) {
			return frenchAccountNumber;
		} else {
			return "";
		}
	}

	/**
	 * First hit wins. Stage one needs all seven fields equal. Stage two looks for an IBAN and
	 * currency match: a single match is returned; with several matches and a BIC given, the first
	 * with the same BIC, else the first with no BIC. Stage three compares German code and
	 * zero-padded number plus currency. Stage four looks for a national number, code and currency
	 * match: a single one is returned, or among several the first with an equal BIC. Null means
	 * the caller creates a new account.
	 */
	private Account findAccount(List<Account> allAccountsList, String iban, String bic, String germanAccountNumber,
			String germanBankCode, String nationalAccountNumber, String nationalBankCode, String currency) {
		for(Account account : allAccountsList) {
			if(areObjectsEqual(iban, account.getIban()) && areObjectsEqual(bic, account.getBic())
					&& areObjectsEqual(germanAccountNumber, account.getGermanAccountNumber())
					&& areObjectsEqual(germanBankCode, account.getGermanBankCode())
					&& areObjectsEqual(nationalAccountNumber, account.getNationalAccountNumber())
					&& areObjectsEqual(nationalBankCode, account.getNationalBankCode())
					&& areObjectsEqual(currency, account.getCurrency())) {
				return account;
			}
		}

		if(iban != null) {
			List<Account> ibanAccountsList = new ArrayList<>();
			for(Account account : allAccountsList) {
				if(iban.equals(account.getIban())) {
					if(areObjectsEqual(currency, account.getCurrency())) {
						ibanAccountsList.add(account);
					}
				}
			}
			if(ibanAccountsList.size() == 1) {
				return ibanAccountsList.get(0);
			}
			// With several IBAN matches but no BIC, or none that qualifies, the search falls
			// through to the German and national stages.
			if(bic != null && ibanAccountsList.size() > 1) {
				List<Account> ibanBicAccountsList = new ArrayList<>();
				for(Account account : ibanAccountsList) {
					if(bic.equals(account.getBic())) {
						ibanBicAccountsList.add(account);
					}
				}
				if(ibanBicAccountsList.size() != 0) {
					return ibanBicAccountsList.get(0);
				} else {
					// No account with this BIC; return the account which has no BIC yet
					for(Account account : ibanAccountsList) {
						if(account.getBic() == null) {
							return account;
						}
					}
				}
			}
		}

		if(germanBankCode != null && germanAccountNumber != null) {
			// For example, stored "0000012345" and received "12345" both pad to "0000012345" and
			// match.
			String normalizedAccountNumber = normalizeGermanAccountNumber(germanAccountNumber);
			for(Account account : allAccountsList) {
				if(account.getGermanAccountNumber() != null
						&& normalizedAccountNumber.equals(normalizeGermanAccountNumber(account.getGermanAccountNumber()))
						&& germanBankCode.equals(account.getGermanBankCode())) {

					if(account.getCurrency() != null && currency.equals(account.getCurrency())) {
						return account;
					}
				}
			}
		}

		if(nationalAccountNumber != null) {
			List<Account> nationalAccountsList = new ArrayList<>();
			for(Account account : allAccountsList) {
				if(nationalAccountNumber.equals(account.getNationalAccountNumber())
						&& currency.equals(account.getCurrency())
						&& areObjectsEqual(nationalBankCode, account.getNationalBankCode())) {
					nationalAccountsList.add(account);
				}
			}
			if(nationalAccountsList.size() == 1) {
				return nationalAccountsList.get(0);
			} else if(nationalAccountsList.size() > 1) {
				// TODO: This is not the ideal solution:
				for(Account account : nationalAccountsList) {
					if(areObjectsEqual(bic, account.getBic())) {
						return account;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the existing permission, or creates and saves one. When an ApOverwrite exists for
	 * the user and account, nothing is created and null is returned, so an overwrite prevents
	 * automatic re-granting.
	 */
	private AccountPermission checkAccountPermission(BankUser bankUser, Account account) {
		AccountPermission accountPermission = AccountPermission.findAccountPermissionForBank(bankUser, account);
		if(accountPermission == null) {
			ApOverwrite overwrite = ApOverwrite.findByBankAndAccount(bankUser, account);
			if(overwrite == null) {
				accountPermission = new AccountPermission();
				accountPermission.setBankUser(bankUser);
				accountPermission.setAccount(account);
				accountPermission.save();
			}
		}
		return accountPermission;
	}

	/**
	 * The set is the bank's accounts minus those recorded from the response, leaving out manual
	 * and CM accounts. Only this user's account permissions on them are deleted; the accounts
	 * themselves remain.
	 */
	private void deactivateDeprecatedAccounts(BankUser bankUser, List<Account> allAccounts,
			Map<String, Account> activeAccounts) {
		HashSet<Account> toDelete = new HashSet<>(allAccounts);
		toDelete.removeAll(activeAccounts.values());
		if(!toDelete.isEmpty()) {
			toDelete.removeIf(a -> a.isManualAccount() || a.isCMAccount());
			AccountPermission.deleteForUser(bankUser, new ArrayList<>(toDelete));
		}
	}

	/**
	 * Before H005, one key is built per listed order type, all sharing the permission's file
	 * format. From H005 on, exactly one key is built from the admin order type and service. Keys
	 * with no known order type are ignored. An account ID missing from knownAccountIds yields a
	 * null account, just like a permission without an account.
	 */
	private List<de.garvovio.banking.database.vo.UserPermission> checkUserPermission(BankUser bankUser,
			UserPermission permission, Map<String, OrderType> knownOrderTypes, Map<String, Account> knownAccountIds,
			boolean isProtocolH005OrNewer) {
		List<de.garvovio.banking.database.vo.UserPermission> userPermissions = new ArrayList<>();
		int countOrderTypes = isProtocolH005OrNewer ? 1 : permission.getOrderTypes().size();
		for(int i = 0; i < countOrderTypes; i++) {
			String orderFileType;
			if(isProtocolH005OrNewer) {
				orderFileType = permission.getAdminOrderType().getValue();
				if(permission.getService() != null) {
					orderFileType += "/" + BTFTranslator.convertToString(permission.getService());
				}
			} else {
				orderFileType = permission.getOrderTypes().get(i).getValue();
				if(permission.getFileFormat() != null) {
					orderFileType += "/" + permission.getFileFormat().getValue();
				}
			}

			OrderType orderType = knownOrderTypes.get(orderFileType);
			if(orderType != null) {
				Account account;
				if(permission.getAccount() != null) {
					account = knownAccountIds.get(permission.getAccount().getValue());
				} else {
					account = null;
				}

				AuthorizationLevel authLevel;
				// "A" maps to FIRST, "B" to SECOND, "E" to SINGLE and "T" to TRANSPORT; any other
				// value gives null.
				if("A".equals(permission.getAuthorisationLevel())) {
					authLevel = AuthorizationLevel.FIRST;
				} else if("B".equals(permission.getAuthorisationLevel())) {
					authLevel = AuthorizationLevel.SECOND;
				} else if("E".equals(permission.getAuthorisationLevel())) {
					authLevel = AuthorizationLevel.SINGLE;
				} else if("T".equals(permission.getAuthorisationLevel())) {
					authLevel = AuthorizationLevel.TRANSPORT;
				} else {
					authLevel = null;
				}

				BigDecimal maxAmount;
				String maxAmountCurrency;
				// A maximum amount without a currency is recorded in EUR; without a maximum
				// amount, both values stay null.
				if(permission.getMaxAmount() != null) {
					maxAmount = permission.getMaxAmount().getValue();
					if(permission.getMaxAmount().getCurrency() != null) {
						maxAmountCurrency = permission.getMaxAmount().getCurrency().getCurrencyCode();
					} else {
						maxAmountCurrency = "EUR";
					}
				} else {
					maxAmount = null;
					maxAmountCurrency = null;
				}

				// Matching existing permissions are kept by adding them to the result. The size
				// comparison detects that none were found, and only then is a new permission
				// created.
				int userPermissionsSize = userPermissions.size();
				userPermissions.addAll(de.garvovio.banking.database.vo.UserPermission.findUserPermission(bankUser,
						orderType, account, authLevel, maxAmount));
				if(userPermissions.size() == userPermissionsSize) {
					// Create the user permission only if no equivalent permission exists!
					AccountPermission ap = null;
					if(account != null) {
						ap = AccountPermission.findAccountPermissionForBank(bankUser, account);
						if(ap == null) {
							// Don't create a user permission if no equivalent account permission exists. This
							// user permission would be deleted by deleteUnknownUserPermissions().
							continue;
						}
					}
					de.garvovio.banking.database.vo.UserPermission newUserPermission = new de.garvovio.banking.database.vo.UserPermission();
					newUserPermission.setBankUser(bankUser);
					newUserPermission.setOrderType(orderType);
					newUserPermission.setAuthLevel(authLevel);
					newUserPermission.setMaxAmount(maxAmount);
					newUserPermission.setMaxAmountCurrency(maxAmountCurrency);
					newUserPermission.setAccountPermission(ap);
					newUserPermission.save();
					userPermissions.add(newUserPermission);
				}
			}
		}
		return userPermissions;
	}

	/**
	 * Result kinds of getBankCodeType; null stands for an absent code.
	 */
	private enum BankCodeType {
		GERMAN, BIC, NATIONAL
	}

	/**
	 * Result kinds of getAccountNumberType; null stands for an absent number.
	 */
	private enum AccountNumberType {
		GERMAN, IBAN, NATIONAL
	}
}

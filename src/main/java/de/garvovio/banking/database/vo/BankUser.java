package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "bank_user")
public class BankUser {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@Lob
	private byte[] authCert;
	@Lob
	private byte[] authKey;
	private int authKeyLength;
	@ManyToOne
	private BankSettings bank;
	private String bundesbankFileNumber;
	private boolean deactivated;
	private String defaultUser;
	private Integer dtausReferenceNumber;
	@Lob
	private byte[] encrCert;
	@Lob
	private byte[] encrKey;
	private int encrKeyLength;
	@Lob
	private byte[] iniLetter;
	@Lob
	private byte[] lockUserSignature;
	private String orderNumber;
	private Integer sepaMessageId;
	@Lob
	private byte[] sigCert;
	@Lob
	private byte[] sigKey;
	private int sigKeyLength;
	private String signatureVersion;
	private BankUser.UserState state;
	@ManyToOne
	private User user;
	private boolean withCerts;

	public BankUser() {
	}

	/**
	 * A new bank access of the user, not yet initialised.
	 */
	public static BankUser createBankUser(BankSettings bank, User user) {
		BankUser bankUser = new BankUser();
		bankUser.setBank(bank);
		bankUser.setUser(user);
		bankUser.setState(UserState.CREATED);
		DB.save(bankUser);
		return bankUser;
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(BankUser.class).where().eq("bank", bank).delete();
	}

	/**
	 * The bank's accesses of login users that are not deleted, switched on or off.
	 */
	public static List<BankUser> findActiveBankUsersForBank(BankSettings bank) {
		return DB.find(BankUser.class).where().eq("bank", bank).eq("user.deleted", false).orderBy("id").findList();
	}

	/**
	 * The user's bank accesses that are switched on and initialised.
	 */
	public static List<BankUser> findActiveBanksConnection(User user) {
		return DB.find(BankUser.class).where().eq("user", user).eq("deactivated", false).eq("state", UserState.READY).orderBy("id").findList();
	}

	/**
	 * The user's bank accesses that are switched on.
	 */
	public static List<BankUser> findActiveBanksForUser(User user) {
		return DB.find(BankUser.class).where().eq("user", user).eq("deactivated", false).orderBy("id").findList();
	}

	/**
	 * The bank's switched-on accesses of users who are no local users.
	 */
	public static List<BankUser> findActiveNonLocalBankUsersForBank(BankSettings bank) {
		return DB.find(BankUser.class).where().eq("bank", bank).eq("deactivated", false)
			.or(Expr.isNull("user.securityMedium"), Expr.ne("user.securityMedium", User.SecurityMedium.DUMMY)).orderBy("id").findList();
	}

	public static List<BankUser> findAllBankUsersForBank(BankSettings bank) {
		return DB.find(BankUser.class).where().eq("bank", bank).orderBy("id").findList();
	}

	public static List<BankUser> findAllWithUserID() {
		return DB.find(BankUser.class).where().isNotNull("defaultUser").findList();
	}

	public static BankUser findBankUser(BankSettings bank, User user) {
		return DB.find(BankUser.class).where().eq("bank", bank).eq("user", user).setMaxRows(1).findOne();
	}

	public static List<BankUser> findBanksForUser(User user) {
		return DB.find(BankUser.class).where().eq("user", user).orderBy("id").findList();
	}

	public static BankUser findById(int n) {
		return DB.find(BankUser.class, n);
	}

	public static BankUser findById(Integer id) {
		return DB.find(BankUser.class, id);
	}

	public static List<BankUser> findForBankAndStates(BankSettings bank, BankUser.UserState[] userStates) {
		return DB.find(BankUser.class).where().eq("bank", bank).in("state", (Object[]) userStates).orderBy("id").findList();
	}

	/**
	 * The login user whose access to the bank has this EBICS user and customer id, or null.
	 */
	public static User findLoginUserByUserIdAndCustomerId(BankSettings bank, String userId, String customerId) {
		BankUser bankUser = DB.find(BankUser.class).where().eq("bank", bank).eq("defaultUser", userId).eq("bank.customerId", customerId)
			.setMaxRows(1).findOne();
		return bankUser == null ? null : bankUser.getUser();
	}

	/**
	 * The name of the one login user with this EBICS user and customer id at any bank; null if there is none or more than one.
	 */
	public static String findUniqueLoginUserNameByUserIdAndCustomerId(String userId, String customerId) {
		String name = null;
		for (BankUser bankUser : DB.find(BankUser.class).where().eq("defaultUser", userId).eq("bank.customerId", customerId).findList()) {
			if (bankUser.getUser() == null) continue;
			if (name != null && !name.equals(bankUser.getUser().getName())) return null;
			name = bankUser.getUser().getName();
		}
		return name;
	}

	public static Expression getFilterExpression(String text) {
		String like = "%" + text + "%";
		return Expr.or(Expr.or(Expr.ilike("defaultUser", like), Expr.ilike("user.name", like)),
			Expr.or(Expr.ilike("bank.displayName", like), Expr.ilike("bank.customerId", like)));
	}

	public static boolean hasUserInitializedBanks(User user) {
		return DB.find(BankUser.class).where().eq("user", user).eq("deactivated", false).eq("state", UserState.READY).findCount() > 0;
	}

	/**
	 * After a password reset the keys, encrypted with the old password, are of no use: every bank access
	 * of the user starts again uninitialised.
	 */
	public static void resetAllBanks(User user) {
		for (BankUser bankUser : findBanksForUser(user)) {
			bankUser.resetKeys();
			DB.save(bankUser);
		}
	}

	/* Ebean tracks changes made by the bean's own instance methods, so the fields are set here. */
	private void resetKeys() {
		sigKey = null;
		sigCert = null;
		authKey = null;
		authCert = null;
		encrKey = null;
		encrCert = null;
		lockUserSignature = null;
		iniLetter = null;
		state = UserState.CREATED;
	}

	/**
	 * Local users get no permissions from the bank; they may use every order type of their banks.
	 */
	public static void setPermissionsForLocalUser(OrderType orderType) {
		for (BankUser bankUser : findAllBankUsersForBank(orderType.getBank())) {
			if (bankUser.getUser() != null && bankUser.getUser().isLocalUser()) {
				UserPermission.grant(bankUser, orderType);
			}
		}
	}

	/**
	 * Until its keys are initialised, an access gets the bank's order types, so that orders can be prepared.
	 */
	public static void setPermissionsForNotInitializedUser(OrderType orderType) {
		for (BankUser bankUser : findAllBankUsersForBank(orderType.getBank())) {
			if (bankUser.getUser() != null && !bankUser.getUser().isLocalUser() && bankUser.getState() != UserState.READY) {
				UserPermission.grant(bankUser, orderType);
			}
		}
	}

	public void delete() {
		DB.delete(this);
	}

	public byte[] getAuthCert() {
		return authCert;
	}

	public byte[] getAuthKey() {
		return authKey;
	}

	public int getAuthKeyLength() {
		return authKeyLength;
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getBundesbankFileNumber() {
		return bundesbankFileNumber;
	}

	public String getDefaultUser() {
		return defaultUser;
	}

	public Integer getDtausReferenceNumber() {
		return dtausReferenceNumber;
	}

	public byte[] getEncrCert() {
		return encrCert;
	}

	public byte[] getEncrKey() {
		return encrKey;
	}

	public int getEncrKeyLength() {
		return encrKeyLength;
	}

	public Integer getId() {
		return id;
	}

	public byte[] getIniLetter() {
		return iniLetter;
	}

	public byte[] getLockUserSignature() {
		return lockUserSignature;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public Integer getSepaMessageId() {
		return sepaMessageId;
	}

	public byte[] getSigCert() {
		return sigCert;
	}

	public byte[] getSigKey() {
		return sigKey;
	}

	public int getSigKeyLength() {
		return sigKeyLength;
	}

	public String getSignatureVersion() {
		return signatureVersion;
	}

	public BankUser.UserState getState() {
		return state;
	}

	public User getUser() {
		return user;
	}

	/**
	 * True when the access is initialised and holds a signature key.
	 */
	public boolean hasActiveEBICSKeys() {
		return state == UserState.READY && sigKey != null;
	}

	public boolean isDeactivated() {
		return deactivated;
	}

	public boolean isWithCerts() {
		return withCerts;
	}

	public void save() {
		DB.save(this);
	}

	public void setAuthCert(byte[] bytes) {
		this.authCert = bytes;
	}

	public void setAuthKey(byte[] bytes) {
		this.authKey = bytes;
	}

	public void setAuthKeyLength(int n) {
		this.authKeyLength = n;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setBundesbankFileNumber(String value) {
		this.bundesbankFileNumber = value;
	}

	public void setDeactivated(boolean flag) {
		this.deactivated = flag;
	}

	public void setDefaultUser(String value) {
		this.defaultUser = value;
	}

	public void setDtausReferenceNumber(Integer id) {
		this.dtausReferenceNumber = id;
	}

	public void setEncrCert(byte[] bytes) {
		this.encrCert = bytes;
	}

	public void setEncrKey(byte[] bytes) {
		this.encrKey = bytes;
	}

	public void setEncrKeyLength(int n) {
		this.encrKeyLength = n;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Stores the INI letter file's content.
	 */
	public void setIniLetter(java.io.File file) throws java.io.IOException {
		this.iniLetter = java.nio.file.Files.readAllBytes(file.toPath());
	}

	public void setLockUserSignature(byte[] bytes) {
		this.lockUserSignature = bytes;
	}

	public void setOrderNumber(String value) {
		this.orderNumber = value;
	}

	public void setSepaMessageId(Integer id) {
		this.sepaMessageId = id;
	}

	public void setSigCert(byte[] bytes) {
		this.sigCert = bytes;
	}

	public void setSigKey(byte[] bytes) {
		this.sigKey = bytes;
	}

	public void setSigKeyLength(int n) {
		this.sigKeyLength = n;
	}

	public void setSignatureVersion(String value) {
		this.signatureVersion = value;
	}

	public void setState(BankUser.UserState userState) {
		this.state = userState;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setWithCerts(boolean flag) {
		this.withCerts = flag;
	}

	/** True if one of the user's bank accesses holds a signature key. */
	public static boolean hasAnySignature(User user) {
		return DB.find(BankUser.class).where().eq("user", user).isNotNull("sigKey").findCount() > 0;
	}

	/** The bank's access with this EBICS user id, or null. */
	public static BankUser findBankUser(BankSettings bank, String userId) {
		return DB.find(BankUser.class).where().eq("bank", bank).eq("defaultUser", userId).setMaxRows(1).findOne();
	}

	public static enum UserState {
		CREATED, READY, LOCKED, USED_NO_INI, NOT_USED, KEY_CHANGE_REQUIRED;
	}
}

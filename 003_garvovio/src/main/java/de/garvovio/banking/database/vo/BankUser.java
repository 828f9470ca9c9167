package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Table;
import javax.persistence.Transient;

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
	@Transient
	private java.io.File iniLetter;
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

	public static BankUser createBankUser(BankSettings bank, User user) {
		// IMPL-PENDING
		return null;
	}

	public static int deleteAll(BankSettings bank) {
		return DB.find(BankUser.class).where().eq("bank", bank).delete();
	}

	public static List<BankUser> findActiveBankUsersForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<BankUser> findActiveBanksConnection(User user) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<BankUser> findActiveBanksForUser(User user) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<BankUser> findActiveNonLocalBankUsersForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<BankUser> findAllBankUsersForBank(BankSettings bank) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<BankUser> findAllWithUserID() {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static BankUser findBankUser(BankSettings bank, User user) {
		// IMPL-PENDING
		return null;
	}

	public static List<BankUser> findBanksForUser(User user) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static BankUser findById(int n) {
		return DB.find(BankUser.class, n);
	}

	public static BankUser findById(Integer id) {
		return DB.find(BankUser.class, id);
	}

	public static List<BankUser> findForBankAndStates(BankSettings bank, BankUser.UserState[] userStates) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static User findLoginUserByUserIdAndCustomerId(BankSettings bank, String value, String value2) {
		// IMPL-PENDING
		return null;
	}

	public static String findUniqueLoginUserNameByUserIdAndCustomerId(String value, String value2) {
		// IMPL-PENDING
		return null;
	}

	public static Expression getFilterExpression(String value) {
		// IMPL-PENDING
		return null;
	}

	public static boolean hasUserInitializedBanks(User user) {
		// IMPL-PENDING
		return false;
	}

	public static void resetAllBanks(User user) {
		// IMPL-PENDING
	}

	public static void setPermissionsForLocalUser(OrderType orderType) {
		// IMPL-PENDING
	}

	public static void setPermissionsForNotInitializedUser(OrderType orderType) {
		// IMPL-PENDING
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

	public java.io.File getIniLetter() {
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

	public boolean hasActiveEBICSKeys() {
		// IMPL-PENDING
		return false;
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

	public void setIniLetter(java.io.File file) {
		this.iniLetter = file;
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

	public static enum UserState {
		CREATED, READY, LOCKED, USED_NO_INI, NOT_USED, KEY_CHANGE_REQUIRED;
	}
}

/*
 * Records one document fetched from a bank: a protocol entry (PTK or HAC), a payment status
 * report, or an answer to a recall. Each record keeps the fetch time, the stored file, the Send it
 * answers, and summary figures of the original message. Static queries count or list the status
 * reports of a Send, newest or oldest first. Verification-of-payee reports (Pain002Vop) are
 * queried separately from the other pain.002 types. exists checks whether a notification with the
 * same md5Hash is already stored for a bank. delete removes the per-transaction and
 * per-payment-information rows before the notification itself.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Query;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "notification")
public class Notification {
	private static final long serialVersionUID = 1L;

	@Id
	private Integer id;
	@ManyToOne
	private BankSettings bank;
	private String fetchType;
	private Timestamp fetched;
	@ManyToOne
	private WorkspaceFile file;
	private String fileType;
	private String grpSts;
	private Integer nbOfRjct;
	private String orderInfo;
	private String orderType;
	private BigDecimal orgnlCtrlSum;
	private String orgnlMsgId;
	private String orgnlMsgNmId;
	private int orgnlNbOfTxs;
	@ManyToOne
	private Send send;
	private Long size;
	private Notification.Type type;
	private String md5Hash;

	public Notification() {
	}

	public static int countByBank(BankSettings bank) {
		return DB.find(Notification.class).where().eq("bank", bank).findCount();
	}

	public static boolean exists(BankSettings bank, String md5Hash) {
		return DB.find(Notification.class).where().eq("bank", bank).eq("md5Hash", md5Hash).findCount() > 0;
	}

	public static Notification findNewestPain002Notification(SignedPayment signedPayment) {
		// A payment without a Send has no reports, and returning null here keeps a null send out
		// of the query.
		if (signedPayment.getSend() == null) return null;
		List<Notification> list = findPain002Notifications(signedPayment.getSend(), true);
		return list.isEmpty() ? null : list.get(0);
	}

	public static Notification findNewestPain002VopNotification(SignedPayment signedPayment) {
		if (signedPayment.getSend() == null) return null;
		List<Notification> list = findPain002VopNotifications(signedPayment.getSend(), true);
		return list.isEmpty() ? null : list.get(0);
	}

	public static List<Notification> findPain002Notifications(Send send, boolean newestFirst) {
		// Ties on fetched are broken by id, so the order is stable; with newestFirst the first
		// element is the latest report, which the findNewest methods take.
		return DB.find(Notification.class).where().eq("send", send).in("type", PAIN002_TYPES).orderBy(newestFirst ? "fetched desc, id desc" : "fetched, id").findList();
	}

	public static List<Notification> findPain002VopNotifications(Send send, boolean newestFirst) {
		return DB.find(Notification.class).where().eq("send", send).eq("type", Type.Pain002Vop).orderBy(newestFirst ? "fetched desc, id desc" : "fetched, id").findList();
	}

	public static int getNotificationCount(Send send) {
		return DB.find(Notification.class).where().eq("send", send).in("type", PAIN002_TYPES).findCount();
	}

	/**
	 * The notifications of the user's banks (administrators: all), newest first.
	 */
	public static Query<Notification> getNotificationQuery(User user) {
		// Administrators get every notification, with no bank condition.
		if (user.isAdmin()) return DB.find(Notification.class).orderBy("fetched desc, id desc");
		List<BankSettings> banks = BankSettings.findBanksForUser(user);
		// With no banks, the raw 1=0 condition returns no rows and avoids an IN over an empty
		// list; this branch sets no ordering.
		if (banks.isEmpty()) return DB.find(Notification.class).where().raw("1=0").query();
		return DB.find(Notification.class).where().in("bank", banks).query().orderBy("fetched desc, id desc");
	}

	public static int getVopNotificationCount(Send send) {
		return DB.find(Notification.class).where().eq("send", send).eq("type", Type.Pain002Vop).findCount();
	}

	public void delete() {
		// The transaction and payment-information rows point at this notification, so they are
		// deleted before it.
		DB.deleteAll(NotificationTrx.find(this));
		DB.deleteAll(NotificationPmtInf.find(this));
		DB.delete(this);
	}

	public BankSettings getBank() {
		return bank;
	}

	public String getFetchType() {
		return fetchType;
	}

	public Timestamp getFetched() {
		return fetched;
	}

	public WorkspaceFile getFile() {
		return file;
	}

	public String getGrpSts() {
		return grpSts;
	}

	public Integer getId() {
		return id;
	}

	public Integer getNbOfRjct() {
		return nbOfRjct;
	}

	public String getOrderInfo() {
		return orderInfo;
	}

	public String getOrderType() {
		return orderType;
	}

	public BigDecimal getOrgnlCtrlSum() {
		return orgnlCtrlSum;
	}

	public String getOrgnlMsgId() {
		return orgnlMsgId;
	}

	public String getOrgnlMsgNmId() {
		return orgnlMsgNmId;
	}

	public int getOrgnlNbOfTxs() {
		return orgnlNbOfTxs;
	}

	public Send getSend() {
		return send;
	}

	public Long getSize() {
		return size;
	}

	public Notification.Type getType() {
		return type;
	}

	/**
	 * A HAC entry with additional information rather than an order's error.
	 */
	public boolean isAdditionalInfoFromHAC() {
		// Example: type HAC with orderInfo "SEND.x" is an error notification, with "ABC" it is
		// additional information, and with null orderInfo it is neither.
		return type == Type.HAC && orderInfo != null && !orderInfo.startsWith(ERROR_PREFIX);
	}

	public boolean isAdditionalInfoFromPTK() {
		return type == Type.PTK && orderInfo != null && !orderInfo.startsWith(ERROR_PREFIX);
	}

	/**
	 * A HAC entry reporting an error of a sent order (its order info starts with "SEND.").
	 */
	public boolean isErrorNotificationFromHAC() {
		return type == Type.HAC && orderInfo != null && orderInfo.startsWith(ERROR_PREFIX);
	}

	public boolean isErrorNotificationFromPTK() {
		return type == Type.PTK && orderInfo != null && orderInfo.startsWith(ERROR_PREFIX);
	}

	public boolean isProtocolType() {
		return type == Type.PTK || type == Type.HAC;
	}

	public void save() {
		DB.save(this);
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public void setFetched(Timestamp date) {
		this.fetched = date;
	}

	public void setFile(WorkspaceFile workspaceFile) {
		this.file = workspaceFile;
	}

	public void setFileType(String value) {
		this.fileType = value;
	}

	public void setGrpSts(String value) {
		this.grpSts = value;
	}

	public void setNbOfRjct(Integer n) {
		this.nbOfRjct = n;
	}

	public void setOrderInfo(String value) {
		this.orderInfo = value;
	}

	public void setOrderType(String value) {
		this.orderType = value;
	}

	public void setOrgnlCtrlSum(BigDecimal bigDecimal) {
		this.orgnlCtrlSum = bigDecimal;
	}

	public void setOrgnlMsgId(String value) {
		this.orgnlMsgId = value;
	}

	public void setOrgnlMsgNmId(String value) {
		this.orgnlMsgNmId = value;
	}

	public void setOrgnlNbOfTxs(int n) {
		this.orgnlNbOfTxs = n;
	}

	public void setSend(Send send) {
		this.send = send;
	}

	public void setType(Notification.Type type) {
		this.type = type;
	}

	public String getFileType() {
		return fileType;
	}

	public String getMd5Hash() {
		return md5Hash;
	}

	public void setMd5Hash(String md5Hash) {
		this.md5Hash = md5Hash;
	}

	/** Start of the order info of the protocol entries that report an error of a sent order. */
	static final String ERROR_PREFIX = "SEND.";

	/**
	 * Pain002Vop is left out, so getNotificationCount and findPain002Notifications never include
	 * verification-of-payee reports, which have their own methods.
	 */
	private static final List<Type> PAIN002_TYPES = List.of(Type.Pain002Credit, Type.Pain002Debit, Type.Pain002Inst, Type.Pain002Foreign);

	public static enum Type {
		PTK, HAC, Pain002Credit, Pain002Debit, Pain002Inst, Camt029, UNKNOWN, Pain002Vop, Pain002Foreign;


		/**
		 * The key of the notification's format: PTK and HAC for the protocols, the type's name for
		 * status reports (which tells the printout credit transfers, direct debits, instant payments
		 * and verification of payee apart), camt.029 for answers to recalls; null if unknown.
		 */
		public String getHandlerKey() {
			// Example: Pain002Inst gives "Pain002Inst", Camt029 gives "camt.029", and UNKNOWN
			// gives null.
			if (this == PTK || this == HAC || isPain002Notification()) return name();
			if (this == Camt029) return "camt.029";
			return null;
		}

		public boolean isPain002Notification() {
			// This is a prefix check on the constant name, so Pain002Vop and Pain002Foreign count
			// too, and any new constant starting with Pain002 would also count.
			return name().startsWith("Pain002");
		}
	}
}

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
	private int nbOfRjct;
	private String orderInfo;
	private String orderType;
	private BigDecimal orgnlCtrlSum;
	private String orgnlMsgId;
	private String orgnlMsgNmId;
	private int orgnlNbOfTxs;
	@ManyToOne
	private Send send;
	private long size;
	private Notification.Type type;

	public Notification() {
	}

	public static int countByBank(BankSettings bank) {
		// IMPL-PENDING
		return 0;
	}

	public static boolean exists(BankSettings bank, String value) {
		// IMPL-PENDING
		return false;
	}

	public static Notification findNewestPain002Notification(SignedPayment signedPayment) {
		// IMPL-PENDING
		return null;
	}

	public static Notification findNewestPain002VopNotification(SignedPayment signedPayment) {
		// IMPL-PENDING
		return null;
	}

	public static List<Notification> findPain002Notifications(Send send, boolean flag) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static List<Notification> findPain002VopNotifications(Send send, boolean flag) {
		// IMPL-PENDING
		return new ArrayList<>();
	}

	public static int getNotificationCount(Send send) {
		// IMPL-PENDING
		return 0;
	}

	public static Query<Notification> getNotificationQuery(User user) {
		// IMPL-PENDING
		return null;
	}

	public static int getVopNotificationCount(Send send) {
		// IMPL-PENDING
		return 0;
	}

	public void delete() {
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

	public int getNbOfRjct() {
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

	public long getSize() {
		return size;
	}

	public Notification.Type getType() {
		return type;
	}

	public boolean isAdditionalInfoFromHAC() {
		// IMPL-PENDING
		return false;
	}

	public boolean isAdditionalInfoFromPTK() {
		// IMPL-PENDING
		return false;
	}

	public boolean isErrorNotificationFromHAC() {
		// IMPL-PENDING
		return false;
	}

	public boolean isErrorNotificationFromPTK() {
		// IMPL-PENDING
		return false;
	}

	public boolean isProtocolType() {
		// IMPL-PENDING
		return false;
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

	public void setNbOfRjct(int n) {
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

	public static enum Type {
		PTK, HAC, Pain002Credit, Pain002Debit, Pain002Inst, Camt029, UNKNOWN, Pain002Vop, Pain002Foreign;


		public int getHandlerKey() {
			// IMPL-PENDING
			return 0;
		}

		public boolean isPain002Notification() {
			// IMPL-PENDING
			return false;
		}
	}
}

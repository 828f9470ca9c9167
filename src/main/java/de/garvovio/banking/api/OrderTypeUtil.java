/*
 * Classifies order type codes from a fixed table and builds and parses the labels the transfer
 * dialogs show for them. Each code in the table is marked as a fetch or send transfer, and some
 * are also flagged for display in those dialogs. A static map keyed by code is filled from the
 * enum when the class loads, and each lookup refills it if it is empty. The dialog lists take
 * order types from the database (send types through the user's send permissions, fetch types per
 * bank) and keep only those the display filter admits. That filter's rule depends on whether the
 * bank's protocol version is H005 or newer. getTransferTypeFromDescription turns a label produced
 * by the description methods back into a code.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.OrderType;
import de.garvovio.banking.database.vo.OrderType.TransferType;
import de.garvovio.banking.database.vo.PaymentTransferType;
import de.garvovio.banking.database.vo.UserPermission;
import de.garvovio.ebics.client.BTFTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderTypeUtil {
	public final static String BTU = "BTU";
	public final static String BTD = "BTD";
	
	/**
	 * Fixed table of known codes. The two-argument constructor leaves the dialog flag false, so
	 * only entries that pass true are flagged.
	 */
	private enum OrderTypes {
		BTD(OrderTypeUtil.BTD, TransferType.FETCH),
		BTU(OrderTypeUtil.BTU, TransferType.SEND),
		HAA("HAA", TransferType.FETCH, true),
		HAC("HAC", TransferType.FETCH, true),
		HCA("HCA", TransferType.SEND),
		HCS("HCS", TransferType.SEND),
		HEV("HEV", TransferType.FETCH),
		HIA("HIA", TransferType.SEND),
		HKD("HKD", TransferType.FETCH, true),
		HPB("HPB", TransferType.FETCH),
		HPD("HPD", TransferType.FETCH, true),
		HTD("HTD",TransferType.FETCH, true),
		HVD("HVD",TransferType.FETCH),
		HVE("HVE",TransferType.SEND),
		HVS("HVS",TransferType.SEND),
		HVT("HVT",TransferType.FETCH),
		HVU("HVU",TransferType.FETCH),
		HVZ("HVZ",TransferType.FETCH),
		H3K("H3K",TransferType.SEND),
		INI("INI",TransferType.SEND),
		PTK("PTK",TransferType.FETCH, true),
		PUB("PUB",TransferType.SEND),
		SPR("SPR",TransferType.SEND),
		FDL("FDL",TransferType.FETCH),		
		FUL("FUL",TransferType.SEND),	
		HSA("HSA",TransferType.SEND);
		
		private final String orderType;
		private final TransferType transferType;
		private final boolean displayInTransferDialog;
		
		private OrderTypes(final String orderType, final TransferType transferType) {
			this(orderType, transferType, false);
		}
		private OrderTypes(final String orderType, final TransferType transferType, final boolean displayInTransferDialog) {
			this.orderType = orderType;
			this.transferType = transferType;
			this.displayInTransferDialog = displayInTransferDialog;
		}
		
		private String getOrderType() {
			return orderType;
		}
		
		private TransferType getTransferType() {
			return transferType;
		}
		
		private boolean displayInTransferDialog() {
			return displayInTransferDialog;
		}
	}
	
	/**
	 * Index from code to table entry. isAdminOrderType treats any key here as an admin type, so
	 * adding an enum constant also changes that answer.
	 */
	private static final Map<String,OrderTypes> map = new HashMap<String, OrderTypes>();
	
	static {
		initializeMap();
	}
	
	/**
	 * Returns the fetch or send direction of a code in the table, or null for any other code.
	 */
	public static TransferType getTransferType(String orderType) {
		// The static initializer already fills the map; this check only refills it if it is empty.
		if (map.size() == 0)
			initializeMap();
		OrderTypes ot = map.get(orderType);
		if (ot != null)
			return ot.getTransferType();
		else
			return null;
	}
	
	@SuppressWarnings("deprecation")
	public static List<OrderType> findOrderTypesForSendDialog(BankUser bankUser) {
		if (map.size() == 0)
			initializeMap();
		boolean isProtocolH005OrNewer = BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion());
		
		List<OrderType> orderTypes = new ArrayList<OrderType>();
		// Only order types the user holds a send permission for are candidates; each one then goes
		// through the same filter as fetch types.
		List<UserPermission> permissions = UserPermission.findSendPermissionsForBankUser(bankUser).findList();
		
		for (UserPermission permission : permissions) {
			OrderType orderType = permission.getOrderType();
			if (displayInTransferDialog(isProtocolH005OrNewer, orderType))
				orderTypes.add(orderType);
		}
		
		return orderTypes;
	}
	
	public static List<OrderType> findOrderTypesForFetchDialog(BankSettings bank) {
		return getOrderTypesForDialog(bank, OrderType.findFetchOrderTypesForBank(bank));
	}
	
	private static List<OrderType> getOrderTypesForDialog(BankSettings bank, List<OrderType> allOrderTypes) {
		if (map.size() == 0)
			initializeMap();
		boolean isProtocolH005OrNewer = BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion());
		
		List<OrderType> orderTypes = new ArrayList<OrderType>();
		
		for (OrderType vo : allOrderTypes)
			if (displayInTransferDialog(isProtocolH005OrNewer, vo))
				orderTypes.add(vo);
		
		return orderTypes;
	}
	
	/**
	 * With H005 or newer, only codes in the table pass, and of those only flagged ones or BTU and
	 * BTD: HAC passes, HCA does not, and an unknown code is dropped. With an older protocol, any
	 * code not in the table passes, while a table code passes only if it is flagged, so BTU is
	 * dropped. A null entry never passes.
	 */
	private static boolean displayInTransferDialog(boolean isProtocolH005OrNewer, OrderType vo) {
		if (vo != null) {
			String orderType = vo.getOrderType();
			OrderTypes ot = map.get(orderType);
			if (isProtocolH005OrNewer) {
				return ot != null && (ot.displayInTransferDialog() || OrderTypeUtil.BTU.equals(orderType) || OrderTypeUtil.BTD.equals(orderType));
			} else
				return ot == null || ot.displayInTransferDialog();
		} else
			return false;
	}
	
	private static void initializeMap() {
		for (OrderTypes ot : OrderTypes.values())
			map.put(ot.getOrderType(), ot);		
	}

	public static String getSendOrderTypeDescription(OrderType vo, boolean isProtocolH005OrNewer) {
		if (isProtocolH005OrNewer) {
			// For H005 or newer the label centers on the generalized type. If the bank maps that
			// type to a payment type with a localized name, the label is that name followed by the
			// type in parentheses; otherwise it falls back to the stored description and then to
			// the bare type.
			String transferType = vo.getGeneralizedOrderType();
			String pmtTypeName = null;
			PaymentTransferType.PmtType pmtType = SendParameters.getPmtType(vo.getBank(), transferType);
			if (pmtType != null)
				pmtTypeName = PaymentTypeUtil.getUniquePaymentName(Locale.getDefault(), pmtType);
			if (pmtTypeName != null)
				return pmtTypeName + " (" + transferType + ")";
			else if (vo.getDescription() != null)
				return vo.getDescription() + " (" + transferType + ")";
			else
				return transferType;
		} else if (vo.getDescription() != null)
			return vo.getOrderType() + " - " + vo.getDescription();
		else
			return vo.getOrderType();
	}
	
	/**
	 * Builds the same label shapes as the send variant, without the payment type lookup.
	 */
	public static String getFetchOrderTypeDescription(OrderType vo, boolean isProtocolH005OrNewer) {
		if (isProtocolH005OrNewer) {
			if (vo.getDescription() != null)
				return vo.getDescription() + " (" + vo.getGeneralizedOrderType() + ")";
			else
				return vo.getGeneralizedOrderType();
		} else if (vo.getDescription() != null)
			return vo.getOrderType() + " - " + vo.getDescription();
		else
			return vo.getOrderType();
	}
	
	public static String getTransferTypeFromDescription(String description, boolean isProtocolH005OrNewer) {
		if (isProtocolH005OrNewer) {
			// For "Name (XYZ)", lastIndexOf('(') is 5, so pos1 is 6 and pos2 is 9, giving "XYZ".
			// Without a '(' pos1 becomes 0, which the pos1 >= 1 test rejects, and an empty or
			// reversed pair fails pos2 > pos1. The extracted text is returned only if it is an
			// order type or BTF string; otherwise the whole description comes back.
			int pos1 = description.lastIndexOf("(") + 1;		
			int pos2 = description.lastIndexOf(")");
			if (pos2 > pos1 && pos1 >= 1) {
				String s = description.substring(pos1, pos2);
				if (Util.isOrderType(s) || BTFTranslator.isBTFString(s))
					return s;
			}
			return description;
		} else {
			// Older-protocol labels start with the code followed by " - ", so the first three
			// characters are taken; "HAC - text" yields "HAC". Every code in the table is three
			// characters long.
			if (description.length() > 3)
				return description.substring(0, 3);
			else
				return description;
		}
	}
	
	/**
	 * True for any code in the table, whether fetch or send, and false for null or unknown codes.
	 */
	public static boolean isAdminOrderType(String orderType) {
		if (orderType != null) {
			if (map.size() == 0)
				initializeMap();
			return map.containsKey(orderType);
		} else
			return false;
	}
}

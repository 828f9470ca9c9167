/*
 * Pairs a bank order with its open payments, and turns a map of orders and payments into such
 * pairs in a list sorted by payment type.
 */
package models;

import controllers.util.BankOrder;

import de.garvovio.banking.database.vo.OpenPayment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class BankOrderWithPayments {

    private final BankOrder bankOrder;
    private final List<OpenPayment> openPayments;

    /**
     * Returns null for null input; otherwise returns a new unmodifiable list from Stream.toList,
     * sorted stably by getPmtType so orders of equal type keep their input order.
     */
    public static List<BankOrderWithPayments> sortByPmtType(List<BankOrderWithPayments> bankOrders) {
        if (bankOrders == null) {
            return null;
        }
        else {
            return bankOrders.stream().sorted(Comparator.comparing(bo -> bo.getBankOrder().getPmtType())).toList();
        }
    }

    /**
     * Wraps each map entry and then sorts, so orders with the same payment type keep the map's
     * iteration order.
     */
    public static List<BankOrderWithPayments> getListFromMap(Map<BankOrder, List<OpenPayment>> bankOrdersMap) {
        List<BankOrderWithPayments> result = new ArrayList<>();

        for (Map.Entry<BankOrder, List<OpenPayment>> entry : bankOrdersMap.entrySet()) {
            result.add(new BankOrderWithPayments(entry.getKey(), entry.getValue()));
        }

        return sortByPmtType(result);
    }

    public BankOrderWithPayments(BankOrder bankOrder, List<OpenPayment> openPayments) {
        this.bankOrder = bankOrder;

        // A null payment list stays null rather than becoming an empty list.
        if (openPayments == null)
            this.openPayments = null;
        else
            // copy list here so we don't do modifications to the map
            this.openPayments = new ArrayList<>(openPayments);
    }

    public BankOrder getBankOrder() {
        return bankOrder;
    }

    public List<OpenPayment> getOpenPayments() {
        return openPayments;
    }

    @Override
    public String toString() {
        return bankOrder.toString();
    }

}

package de.garvovio.banking.database.vo;

import io.ebean.Expr;
import io.ebean.Expression;

import javax.persistence.Column;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * A date filter that can also select one bank and an order type. The order type text matches
 * either the order type or the file type (BTF) of a row.
 */
@MappedSuperclass
public abstract class BaseFilterWithOrderTypeBank extends BaseFilter {

	@ManyToOne
	private BankSettings bank;

	private String orderType;

	@Column(name = "order_type_comp")
	private FilterComparator.Text orderTypeComparator;

	protected BaseFilterWithOrderTypeBank() {
	}

	protected BaseFilterWithOrderTypeBank(User user) {
		super(user);
		this.orderTypeComparator = FilterComparator.Text.CONTAINS;
	}

	public BankSettings getBank() {
		return bank;
	}

	public void setBank(BankSettings bank) {
		this.bank = bank;
	}

	public String getOrderType() {
		return orderType;
	}

	/**
	 * An empty string is stored as null, which means no order type condition.
	 */
	public void setOrderType(String orderType) {
		if (orderType == null || orderType.isEmpty()) this.orderType = null;
		else this.orderType = orderType;
	}

	public FilterComparator.Text getOrderTypeComparator() {
		return orderTypeComparator;
	}

	public void setOrderTypeComparator(FilterComparator.Text orderTypeComparator) {
		this.orderTypeComparator = orderTypeComparator;
	}

	/**
	 * An index outside the Text constants, or null, clears the comparator, which then matches as
	 * CONTAINS.
	 */
	public void setOrderTypeComparator(Integer index) {
		if (index == null || index < 0 || index >= FilterComparator.Text.values().length) orderTypeComparator = null;
		else orderTypeComparator = FilterComparator.Text.values()[index];
	}

	protected Expression getBankExpression(String property) {
		return bank == null ? null : Expr.eq(property, bank);
	}

	/**
	 * The order type text compared with the order type or the file type property, or null when no
	 * order type is set.
	 */
	protected Expression getOrderTypeExpression(String orderTypeProperty, String fileTypeProperty) {
		if (orderType == null) {
			return null;
		}
		Expression byOrderType = textExpression(orderTypeProperty);
		Expression byFileType = textExpression(fileTypeProperty);
		if (orderTypeComparator == FilterComparator.Text.CONTAINS_NOT) {
			// neither of the two may contain the text; rows without a value count as not containing
			return Expr.and(Expr.or(Expr.isNull(orderTypeProperty), byOrderType),
					Expr.or(Expr.isNull(fileTypeProperty), byFileType));
		}
		return Expr.or(byOrderType, byFileType);
	}

	private Expression textExpression(String property) {
		if (orderTypeComparator == FilterComparator.Text.STARTS_WITH) {
			return Expr.istartsWith(property, orderType);
		}
		if (orderTypeComparator == FilterComparator.Text.ENDS_WITH) {
			return Expr.iendsWith(property, orderType);
		}
		Expression contains = Expr.ilike(property, "%" + orderType + "%");
		if (orderTypeComparator == FilterComparator.Text.CONTAINS_NOT) {
			return Expr.not(contains);
		}
		return contains;
	}
}

package de.garvovio.banking.mt940;

import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.CmStatement;

import java.math.BigDecimal;

/**
 * Counts and sums the credits and debits of a statement or page, with the smallest and largest
 * amount of each side. Debits are counted by their absolute amounts and stored negative, as the
 * pages and prints add the sums and show debits positive only by preference.
 */
public class BookingStatistics {

	private int countCredit;
	private int countDebit;
	private BigDecimal sumCredit = BigDecimal.ZERO;
	private BigDecimal sumDebit = BigDecimal.ZERO;
	private BigDecimal minCredit;
	private BigDecimal maxCredit;
	private BigDecimal minDebit;
	private BigDecimal maxDebit;

	public BookingStatistics() {
	}

	/**
	 * Starts from the figures already stored on the statement, so that further bookings are added
	 * to them.
	 */
	public void addStatement(CmStatement s) {
		Integer credits = s.getCountCredit();
		Integer debits = s.getCountDebit();
		countCredit = credits == null ? 0 : credits;
		countDebit = debits == null ? 0 : debits;
		sumCredit = s.getSumCredit() == null ? BigDecimal.ZERO : s.getSumCredit();
		sumDebit = s.getSumDebit() == null ? BigDecimal.ZERO : s.getSumDebit().abs();
		minCredit = s.getMinCredit();
		maxCredit = s.getMaxCredit();
		minDebit = s.getMinDebit() == null ? null : s.getMinDebit().abs();
		maxDebit = s.getMaxDebit() == null ? null : s.getMaxDebit().abs();
	}

	/**
	 * A positive amount counts as credit, a negative one as debit; zero and null count as nothing.
	 */
	public void addBooking(BigDecimal amount) {
		if (amount == null || amount.signum() == 0) {
			return;
		}
		if (amount.signum() > 0) {
			countCredit++;
			sumCredit = sumCredit.add(amount);
			minCredit = minCredit == null || amount.compareTo(minCredit) < 0 ? amount : minCredit;
			maxCredit = maxCredit == null || amount.compareTo(maxCredit) > 0 ? amount : maxCredit;
		} else {
			BigDecimal debit = amount.abs();
			countDebit++;
			sumDebit = sumDebit.add(debit);
			minDebit = minDebit == null || debit.compareTo(minDebit) < 0 ? debit : minDebit;
			maxDebit = maxDebit == null || debit.compareTo(maxDebit) > 0 ? debit : maxDebit;
		}
	}

	/**
	 * Writes the figures to the statement and saves it.
	 */
	public void storeStatistics(CmStatement s) {
		s.setCountCredit(countCredit);
		s.setCountDebit(countDebit);
		s.setCountBookings(countCredit + countDebit);
		s.setSumCredit(sumCredit);
		s.setSumDebit(sumDebit.negate());
		s.setMinCredit(minCredit);
		s.setMaxCredit(maxCredit);
		s.setMinDebit(minDebit == null ? null : minDebit.negate());
		s.setMaxDebit(maxDebit == null ? null : maxDebit.negate());
		DB.save(s);
	}
}

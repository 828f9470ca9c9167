package de.garvovio.banking.mt940;

import java.util.Date;

/**
 * A period of statements, for example the range chosen for an export. Either end may be null.
 */
public interface StatementsPeriodProvider {

	Date getStatementsPeriodStartDate();

	Date getStatementsPeriodEndDate();

}

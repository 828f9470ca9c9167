/*
 * Deletes banks together with the data that five module-specific BankDelete instances own. The
 * instances are static and shared by both entry points. prepareDeleteQuestion asks each deleter,
 * in a fixed order, what it would remove and gathers their messages. deleteBanks runs the same
 * deleters for each bank, then BankUtils.prepareDeleteBank, and finally deletes the bank itself.
 * The class only offers static methods and cannot be instantiated.
 */
package models.banks;

import controllers.util.BLLoggerAdmin;

import de.garvovio.banking.api.AdminLogger;
import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.ProgressMonitorDummy;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.ds.api.BankDelete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BankDeleteHandler
	{

	private static final BankDelete dsBankDelete = new BankDelete();
	private static final de.garvovio.banking.mt940.api.BankDelete cmBankDelete = new de.garvovio.banking.mt940.api.BankDelete();
	private static final de.garvovio.banking.payments.api.BankDelete paymentBankDelete = new de.garvovio.banking.payments.api.BankDelete();
	private static final de.garvovio.banking.transfer.api.BankDelete transferBankDelete = new de.garvovio.banking.transfer.api.BankDelete();
	/**
	 * This anonymous subclass gives refresh an empty body, so the bka deleter does no refresh work
	 * when it is used here.
	 */
	private static final de.garvovio.banking.mt940.bka.api.BankDelete bkaBankDelete = new de.garvovio.banking.mt940.bka.api.BankDelete()
	{
		@Override
		protected void refresh()
			{
			}
	};

	/**
	 * Messages appear in deleter order: ds, mt940, payments, transfer, bka. The result is an empty
	 * list when no deleter reports anything.
	 */
	public static List<String> prepareDeleteQuestion(List<BankSettings> banksList, Locale locale) {
		List<String> result = new ArrayList<>();
		BankSettings[] banks = banksList.toArray(new BankSettings[0]);
		appendInfo(result, dsBankDelete.checkDataToBeDeleted(banks, locale));
		appendInfo(result, cmBankDelete.checkDataToBeDeleted(banks, locale));
		appendInfo(result, paymentBankDelete.checkDataToBeDeleted(banks, locale));
		appendInfo(result, transferBankDelete.checkDataToBeDeleted(banks, locale));
		appendInfo(result, bkaBankDelete.checkDataToBeDeleted(banks, locale));
		return result;
	}

	/**
	 * A deleter that returns null adds nothing, so no null check is needed on the caller's side.
	 */
	private static void appendInfo(List<String> list, String[] info)
		{
		if (info != null)
			{
			list.addAll(Arrays.asList(info));
			}
		}

	public static void deleteBanks(List<BankSettings> banks, User user) {

			for (BankSettings bank : banks) {
			// When the caller already has a transaction open, this work joins it and is left for
			// the caller to commit. Otherwise each bank gets its own transaction, so banks
			// finished earlier stay committed if a later one throws.
			boolean ownTransaction = (DB.currentTransaction() == null);
			if (ownTransaction)
				{
				DB.beginTransaction();
				}
			try
				{
				ProgressMonitorDummy monitor = ProgressMonitorDummy.getInstance();
				dsBankDelete.deleteBank(bank, monitor);
				cmBankDelete.deleteBank(bank, monitor);
				paymentBankDelete.deleteBank(bank, monitor);
				transferBankDelete.deleteBank(bank, monitor);
				bkaBankDelete.deleteBank(bank, monitor);
				BankUtils.prepareDeleteBank(bank);
				// The bank row is deleted last, after every module has removed its dependent data.
				bank.delete();
				if (ownTransaction)
					{
					DB.commitTransaction();
					}
				// This line is reached only after all deletions and the commit succeed, so failed
				// deletions are not logged as done.
				AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
				logger.logBankDeleted(user, bank);
				}
			finally
				{
				// endTransaction runs even when an exception skipped the commit.
				if (ownTransaction)
					{
					DB.endTransaction();
					}
				}
			}
		}

	private BankDeleteHandler()
		{

		}

	}

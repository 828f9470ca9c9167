/*
 * Works out which of a user's banks a SEPA payment file belongs to. detect calls getBanks, which
 * calls getIBANs to parse the file into logical files and collect every transaction's originator
 * IBAN. getBanks then keeps each bank of the user that is ready and whose accounts hold all of
 * those IBANs. Parsing also stores the file's handler key in a field, and detect reads that field
 * once getBanks returns, so the two calls must stay in this order. Each failure is raised as one
 * of the inner exception types, which look up their text by message key.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.api.BankUtils;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.Account;
import de.garvovio.banking.database.vo.BankSettings;
import de.garvovio.banking.database.vo.BankUser;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.transfer.api.SendFileAutoDetect;
import de.garvovio.banking.transfer.api.SendFileAutoDetectException;
import de.garvovio.format.sepa.GeneralSEPAExtractor;
import de.garvovio.format.sepa.SEPALogicalFile;
import de.garvovio.format.sepa.SEPAPaymentData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Try to determine bank from given file
 */
@Deprecated
public class SendFileAutoDetectImpl implements SendFileAutoDetect {
	
	/**
	 * Set by getIBANsFromLogicalFileList during each detect call and read by detect right after,
	 * so it always holds the key of the file parsed last on this instance.
	 */
	private GeneralSEPAExtractor.SepaHandlerKey sepaHandlerKey;
	
	@Override
	public Result detect(File file, User user) throws SendFileAutoDetectException {
		// When the file yields no IBANs or mixed order types, getBanks throws before returning, so
		// sepaHandlerKey is non-null by the time detect builds the Result.
		List<BankSettings> banksList = getBanks(file, user);
		
		if (banksList.isEmpty()) {
			// An empty list means the user has no ready bank, or no ready bank holds every IBAN of
			// the file.
			throw new NoBankFoundException();
		}
		
		return new Result(banksList, sepaHandlerKey.name());
	}
	
	
	/**
	 * @return bank settings list
	 */
	private List<BankSettings> getBanks(File file, User user) throws SendFileAutoDetectException {
		List<BankSettings> fileBanks = new ArrayList<BankSettings>();
		
		//get ibans from file
		Set<String> ibans = getIBANs(file);
		// getIBANsFromLogicalFileList itself returns a set, possibly empty when the file has no
		// logical files or no transactions.
		if (ibans == null || ibans.isEmpty()) {
			throw new NoSepaPaymentDataFoundException();
		}
		
		//check ibans of every "ready" bank of the user
		for (BankUser bankUser : BankUser.findBanksForUser(user)) {
			//ready?
			if (BankUtils.isReady(bankUser)) {
				List<Account> accounts = Account.findAccountsForBank(bankUser.getBank());
				
				HashSet<String> accountIbans = new HashSet<String>();
				
				for (Account account : accounts) {
					// Accounts without an IBAN and cash management accounts are left out, so an
					// IBAN found only on such accounts never matches.
					if (account.getIban() != null && !Account.Type.CASH_MANAGEMENT.equals(account.getType())) {
						accountIbans.add(account.getIban());
					}
				}
				
				// A bank matches only when it holds every IBAN of the file. For file IBANs {A, B},
				// a bank with {A, B, C} matches and a bank with {A} does not. Every matching bank
				// is added, so more than one may be returned.
				if (accountIbans.containsAll(ibans)) {
					//bank found
					fileBanks.add(bankUser.getBank());
				}
			}
		}
		
		return fileBanks;
	}

	
	private Set<String> getIBANs(File file) throws SendFileAutoDetectException {
		InputStream in = null;
		try {
			in = new FileInputStream(file); 
			return getIBANsFromLogicalFileList(GeneralSEPAExtractor.getLogicalFiles(in));
		} catch (IOException ioe) {
			// IO and SAX parse failures are both wrapped in GeneralException, whose localized
			// message is the cause's message.
			throw new GeneralException(ioe);
		} catch (SAXException saxe) {
			throw new GeneralException(saxe);
		} finally {
			Util.closeStream(in);
		}
	}
	
	
	private Set<String> getIBANsFromLogicalFileList(List<SEPALogicalFile> logicalFileList) throws DifferentOrderTypeException {
		HashSet<String> ibans = new HashSet<String>();
		List<SEPAPaymentData> trxs = null;
		
		// A null key from findHandlerKey is reported as different order types in one file.
		sepaHandlerKey = GeneralSEPAExtractor.findHandlerKey(logicalFileList);
		
		if (sepaHandlerKey == null) {
			throw new DifferentOrderTypeException();
		}
		
		//now find the IBANs
		for (SEPALogicalFile lgFile : logicalFileList) {
			trxs = lgFile.getTransactions();
			for (SEPAPaymentData sepaData : trxs) {
				// The set drops repeated IBANs. A null originator IBAN goes into the set as a null
				// element, and then no bank can match, because the account IBAN sets never contain
				// null.
				ibans.add(sepaData.getOriginatorIban());
			}
		}
				
		return ibans;
	}
	
	
	// INNER CLASSES
	
	/**
	 * Different order types found in file
	 */
	private final class DifferentOrderTypeException extends SendFileAutoDetectException {
		private static final long serialVersionUID = 2465038316320613071L;

		@Override
		public String getMessage(Locale locale) {
			return SepaApiMessages.getString(locale, "sendFileAutoDetect.differentOrderTypesFound");
		}

		@Override
		public String getMessage() {
			// Without a locale, the message uses the JVM default locale. The other message-key
			// exceptions below follow the same pattern.
			return getMessage(Locale.getDefault());
		}
		
	}
	
	
	/**
	 * Either no sepa files or no SEPA payment data found in file
	 */
	private final class NoSepaPaymentDataFoundException extends SendFileAutoDetectException {
		private static final long serialVersionUID = -4976667795999396387L;

		@Override
		public String getMessage(Locale locale) {
			return SepaApiMessages.getString(locale, "sendFileAutoDetect.noSepaPaymentDataFound");
		}

		@Override
		public String getMessage() {
			return getMessage(Locale.getDefault());
		}
		
	}
	
	
	/**
	 * No matching bank could be found
	 */
	private final class NoBankFoundException extends SendFileAutoDetectException {
		private static final long serialVersionUID = 1236014028225229638L;

		@Override
		public String getMessage(Locale locale) {
			return SepaApiMessages.getString(locale, "sendFileAutoDetect.noBankCouldBeFound");
		}

		@Override
		public String getMessage() {
			return getMessage(Locale.getDefault());
		}

		
	}
	
	
	private final class GeneralException extends SendFileAutoDetectException {
		private static final long serialVersionUID = -8719472773391215019L;
		
		public GeneralException(final Throwable cause) {
			super(cause);
		}


		@Override
		public String getMessage(Locale locale) {
			// The locale is ignored: the cause's message is passed through unchanged, and the
			// inherited message is used only when there is no cause.
			if (getCause() != null) {
				return getCause().getMessage();
			}
			
			return super.getMessage();
		}
	}

}

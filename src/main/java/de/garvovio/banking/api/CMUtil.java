/*
 * Builds a localized one-line label for an account statement, or for one page of it. Both
 * overloads branch the same way. File-type statements get a type prefix, their reference and an
 * optional page number. Other statements get an advice or statement heading, the statement number,
 * a page number and, for advices, a time of day. The page overload takes its page number and time
 * from the page rather than the statement, and it has no separate CFONB120 date label.
 */
package de.garvovio.banking.api;

import de.garvovio.banking.database.vo.CmPage;
import de.garvovio.banking.database.vo.CmStatement;
import de.garvovio.banking.database.vo.CmStatement.Type;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CMUtil {

	public static String getDisplayText(CmStatement stmt, Locale locale) {
		if(stmt.isDtiFile()){
			StringBuffer sb = null;
			Type type = stmt.getType();
			if(Type.LOGICAL_PAYMENT_FILE.equals(type)){
				// Payment files are labelled by their send order name, derived from the original
				// file name, and skip the reference and page suffix entirely.
				return SignedPaymentsUtil.getSendOrderName(locale, stmt.getOriginalFilename());
			}else if(Type.CAMT054.equals(type)) {
				sb = new StringBuffer("camt.054");
				sb.append('-');
				sb.append(BankingApiMessages.getString(locale, "AccountStatement.fileWithRefNumber"));
			}else{
				// The enum constant name is the prefix. DTI files use the reference-number label
				// and every other file type the sequence-number label, giving for example
				// "DTI-<ref label> R1".
				sb = new StringBuffer(type.name());
				sb.append('-');
				if(Type.DTI.equals(type)){
					sb.append(BankingApiMessages.getString(locale, "AccountStatement.fileWithRefNumber"));
				}else{
					sb.append(BankingApiMessages.getString(locale, "AccountStatement.fileWithSeqNumber"));
				}
			}
			sb.append(' ');
			sb.append(stmt.getReference1());
			// The page is appended only when the statement has no separate pages, so statement
			// "R1" with page number 2 ends in "R1 / 2".
			if(!stmt.isHasPages() && stmt.getPageNumber() != null) {
				sb.append(" / ");
				sb.append(stmt.getPageNumber());
			}
			return sb.toString();
		}
		// Only non-file statements reach here. A CFONB120 statement is labelled by its creation
		// date in the locale's default date style, with no number or page.
		if(Type.CFONB120.equals(stmt.getType())){
			return MessageFormat.format(
				BankingApiMessages.getString(locale, "AccountOverviewLabelProvider.statementFromDate"),
				DateFormat.getDateInstance(DateFormat.DEFAULT, locale).format(stmt.getCreationDate()));
		}
		
		StringBuffer sb = null;
		if(stmt.isAdvice()){
			if(Type.CAMT054Advice.equals(stmt.getType())){
				sb = new StringBuffer(
					BankingApiMessages.getString(locale, "AccountOverviewLabelProvider.creditAdviceCamt054"));
			}else{
				sb = new StringBuffer(BankingApiMessages.getString(locale, "GeneralMessages.advice")); 
			}
		}else{
			sb = new StringBuffer(BankingApiMessages.getString(locale, "GeneralMessages.accountStatement")); 
		}
		sb.append(": "); 
		if(stmt.getStatementNumberToDisplay() != null) {
			sb.append(stmt.getStatementNumberToDisplay());
			if(!stmt.isHasPages() && stmt.getPageNumber() != null) {
				sb.append(" / ");
				sb.append(stmt.getPageNumber());
			}
		}
		// Only advices without pages that carry a creation date get the time, separated by three
		// spaces, as 24-hour "HH:mm" in the default time zone.
		if(!stmt.isHasPages() && stmt.isAdvice()
			&& stmt.getCreationDate() != null) { 
			sb.append("   ");
			sb.append(new SimpleDateFormat("HH:mm").format(stmt.getCreationDate()));
		}
		
		return sb.toString();
	}

	public static String getDisplayText(CmPage page, Locale locale) {
		StringBuffer sb = null;
		CmStatement stmt = page.getStatement();
		if(stmt.isDtiFile()){
			Type type = stmt.getType();
			if(Type.LOGICAL_PAYMENT_FILE.equals(type)){
				return SignedPaymentsUtil.getSendOrderName(locale, stmt.getOriginalFilename());
			}else if(Type.CAMT054.equals(type)) {
				sb = new StringBuffer("camt.054");
				sb.append('-');
				sb.append(BankingApiMessages.getString(locale, "AccountStatement.fileWithRefNumber"));
			}else{
				sb = new StringBuffer(type.name());
				sb.append('-');
				if(Type.DTI.equals(type)){
					sb.append(BankingApiMessages.getString(locale, "AccountStatement.fileWithRefNumber"));
				}else{
					sb.append(BankingApiMessages.getString(locale, "AccountStatement.fileWithSeqNumber"));
				}
			}
			sb.append(' ');
			sb.append(stmt.getReference1());
			// Unlike the statement overload, the page's own number is appended whenever present,
			// regardless of the statement's page flag.
			if(page.getPageNumber() != null) {
				sb.append(" / ");
				sb.append(page.getPageNumber());
			}
			return sb.toString();
		}
		
		if(stmt.isAdvice()){
			if(Type.CAMT054Advice.equals(stmt.getType())){
				sb = new StringBuffer(
					BankingApiMessages.getString(locale, "AccountOverviewLabelProvider.creditAdviceCamt054"));
			}else{
				sb = new StringBuffer(BankingApiMessages.getString(locale, "GeneralMessages.advice")); 
			}
		}else{
			sb = new StringBuffer(BankingApiMessages.getString(locale, "GeneralMessages.accountStatement")); 
		}
		sb.append(": "); 
		if(stmt.getStatementNumberToDisplay() != null) {
			sb.append(stmt.getStatementNumberToDisplay());
		}
		// The page number is appended even when there is no statement number, which yields a label
		// ending in ": / 3".
		if(page.getPageNumber() != null) {
			sb.append(" / ");
			sb.append(page.getPageNumber());
		}
		// The time comes from the page's creation date, not the statement's.
		if(stmt.isAdvice() && page.getCreationDate() != null) { 
			sb.append("   ");
			sb.append(new SimpleDateFormat("HH:mm").format(page.getCreationDate()));
		}
		
		return sb.toString();
	}
}

/*
 * Callback interface that receives check results for a bank order: an invalid connection, an
 * unknown originator account, an exceeded amount, or an exception, plus an overall error flag.
 */
package controllers.util;

public interface BankOrderCheckHandler {
	
	public abstract void invalidBankConnection(String bankConnection);

	public abstract void unknownOriginatorAccount(String originatorAccount);

	public abstract void exceededAmount(String amount);

	public abstract void handleException(Exception e);
	
	public abstract boolean hasError();
	
}

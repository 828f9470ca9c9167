/*
 * Protocol kinds whose names become order types in error notifications.
 */
package de.garvovio.banking.transfer.api;

public enum ProtocolFormat {
	
	PTK, PSR, HAC;

}

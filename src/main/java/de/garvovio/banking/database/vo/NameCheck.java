package de.garvovio.banking.database.vo;

/**
 * The result of checking a new name of a folder, value group or conversion: it is valid, empty, or
 * another one of the tenant has it already.
 */
public enum NameCheck {
	VALID, EMPTY, EXISTS;
}

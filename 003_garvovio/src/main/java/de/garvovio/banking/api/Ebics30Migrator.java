package de.garvovio.banking.api;

public class Ebics30Migrator {
}

package de.garvovio.format.sepa.pain00200103;

public class Max15NumericText {
}

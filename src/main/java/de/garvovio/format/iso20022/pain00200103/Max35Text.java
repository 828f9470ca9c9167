/*
 * Text value of the report, such as an identification, scheme name or reason code.
 */
package de.garvovio.format.iso20022.pain00200103;

import de.garvovio.ebics.schema.SimpleStringElement;

public class Max35Text extends SimpleStringElement {

	private static final long serialVersionUID = 1L;

	protected Max35Text() {
	}
}

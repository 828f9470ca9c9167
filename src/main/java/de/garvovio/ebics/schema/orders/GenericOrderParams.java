package de.garvovio.ebics.schema.orders;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Order parameters given as a list of named parameters.
 */
public class GenericOrderParams extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/** The parameter that names the uploaded file. */
	public static final String FILENAME = "FILENAME";

	private final List<Parameter> parameters = new ArrayList<>();

	public GenericOrderParams() {
	}

	public List<Parameter> getParameters() {
		return parameters;
	}
}

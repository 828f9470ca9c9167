package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The order parameters of an upload with the order type FUL: the file format and further
 * parameters.
 */
public class FULOrderParams extends EbicsElement {

	private static final long serialVersionUID = 1L;

	private final List<Parameter> parameters = new ArrayList<>();
	private FileFormat fileFormat;

	protected FULOrderParams() {
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}
}

package de.garvovio.ebics.schema.h003;

import de.garvovio.ebics.schema.EbicsElement;
import de.garvovio.ebics.schema.types.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The order parameters of a download with the order type FDL: the file format and, optionally,
 * the range of dates.
 */
public class FDLOrderParams extends EbicsElement {

	private static final long serialVersionUID = 1L;

	/**
	 * A range of dates.
	 */
	public static class DateRange extends EbicsElement {

		private static final long serialVersionUID = 1L;

		private String start;
		private String end;

		protected DateRange() {
		}
	}

	private final List<Parameter> parameters = new ArrayList<>();
	private FileFormat fileFormat;
	private DateRange dateRange;

	protected FDLOrderParams() {
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}
}

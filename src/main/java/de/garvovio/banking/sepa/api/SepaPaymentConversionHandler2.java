/*
 * Adapts the generic CSV/XLS payment conversion to SEPA formats, selected by the converter type
 * given at construction. Stored ConverterFormat entities become Format2 objects that carry the
 * constructor's SEPA version. File checks delegate to Converter2 on the file held by the
 * superclass. getFormats makes sure a user always gets at least one format by creating and saving
 * a default one when none exist.
 */
package de.garvovio.banking.sepa.api;

import de.garvovio.banking.database.vo.ConverterFormat;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.payments.api.PaymentConversionHandler2;
import de.garvovio.format.sepa.GeneralSEPAWriter;
import de.garvovio.format.sepa.csv.Converter2;
import de.garvovio.format.sepa.csv.Format2;
import de.garvovio.format.sepa.csv.XLSColumHandler;
import de.garvovio.util.BLLogger;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Payment conversion for SEPA payments.
 */
public final class SepaPaymentConversionHandler2 extends PaymentConversionHandler2<Format2> {

	private final GeneralSEPAWriter.Version sepaVersion;

	/**
	 * Decides both the default format and which stored format entities are loaded for the user.
	 */
	private final ConverterFormat.Type type;

	public SepaPaymentConversionHandler2(final GeneralSEPAWriter.Version sepaVersion,
			final ConverterFormat.Type type, final BLLogger logger, final File file) {
		super(logger, file);
		this.sepaVersion = sepaVersion;
		this.type = type;
	}

	/**
	 * Public Constructor
	 *
	 * @param isCredit If true, a converter for SEPA Credit, if false for SEPA Debit
	 *        will be used.
	 */
	@Deprecated
	public SepaPaymentConversionHandler2(final GeneralSEPAWriter.Version sepaVersion,
			final boolean isCredit, final BLLogger logger, final File file) {
		super(logger, file);
		this.sepaVersion = sepaVersion;
		// The boolean can only map to SEPA_CREDIT or SEPA_DEBIT, so this constructor cannot select
		// PAIN_001_INTERNATIONAL.
		this.type = isCredit ? ConverterFormat.Type.SEPA_CREDIT : ConverterFormat.Type.SEPA_DEBIT;
	}

	/** Returns the default format for the selected payment type. */
	@Override
	public Format2 getDefaultFormat() {
		// Every type other than the international or debit type, SEPA_CREDIT included, falls
		// through to the credit default.
		if (ConverterFormat.Type.PAIN_001_INTERNATIONAL.equals(this.type)) {
			return Format2.DEFAULT_PAIN_001_INTERNATIONAL;
		} else if (ConverterFormat.Type.SEPA_DEBIT.equals(this.type)) {
			return Format2.DEFAULT_DEBIT;
		} else {
			return Format2.DEFAULT_CREDIT;
		}
	}

	/** Returns the sepa format object which corresponds to the given format entity. */
	@Override
	protected Format2 getFormat(final ConverterFormat format) {
		final Format2 result = new Format2(format.getFormat(), format.getCountryCode(),
				new XLSColumHandler());
		// The international flag comes from the entity's own type, not from this handler's type.
		result.setCreateInternationalPayments(ConverterFormat.Type.PAIN_001_INTERNATIONAL
				.equals(format.getType()));
		result.setSepaVersion(this.sepaVersion);
		return result;
	}

	@Override
	protected int checkXls(final Format2 format, final boolean hasHeader) {
		return Converter2.checkXLS(this.file, format, hasHeader);
	}

	@Override
	protected boolean checkCSVFile(final Format2 format, final boolean hasHeader) {
		return Converter2.checkCSVFile(this.file, format, hasHeader);
	}

	/** Returns a List of {@link ConverterFormat} entities for the selected payment type. */
	@Override
	protected List<ConverterFormat> getFormats(final User user) {
		// An empty result means nothing is stored yet for this type, so a default format entity is
		// created.
		final List<ConverterFormat> formats = ConverterFormat.findAllByType(this.type, user);
		if (formats.isEmpty()) {
			final ConverterFormat format = new ConverterFormat();
			format.setType(this.type);
			format.setFormat(getDefaultFormat().toString());
			format.setEncoding(Charset.defaultCharset().name());
			format.setFieldSeparator(";");
			format.setHasHeader(true);
			// The user must have at least one tenant, since the first list entry is taken.
			format.setTenant(user.getTenants().get(0));
			// The entity is saved before it is returned, so later calls find it through
			// findAllByType and do not create another one.
			format.save();
			formats.add(format);
		}
		return formats;
	}
}

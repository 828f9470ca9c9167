/*
 * Export form that also supplies the statement period through StatementsPeriodProvider. The "all"
 * radio value makes both period dates null. Any other radio value converts fromDate and toDate to
 * java.sql.Date.
 */
package models.cm;

import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.User;
import de.garvovio.banking.mt940.StatementsPeriodProvider;

import java.util.Date;

import play.data.validation.Constraints;

public class CmExportForm implements StatementsPeriodProvider {
	public static final String RADIO_ALL = "all";
	public static final String RADIO_TIME_RANGE = "timerange";
	
    @Constraints.Required
    public String exportradio;
    @Constraints.Required
    public String exportConverter;
    @Constraints.Required
    public String exportIds;
    @Constraints.Required
    public Date fromDate = null;
    @Constraints.Required
    public Date toDate = null;
    
    public boolean isExportAll() {
    	return RADIO_ALL.equals(exportradio);
    }

    public boolean isPdfExport() {
    	return "pdfConversion".equals(exportConverter);
    }
    
    /**
     * "noConversion" and "pdfConversion" both return null, so callers check isPdfExport to tell
     * them apart. Any other value is parsed as a conversion id and throws NumberFormatException if
     * it is not numeric.
     */
    public Conversion getConversion(User user) {
    	if ("noConversion".equals(exportConverter) || "pdfConversion".equals(exportConverter)) {
    		return null;
    	}
    	else {
    		return Conversion.findById(Integer.parseInt(exportConverter), user);
    	}
    }

	@Override
	public java.sql.Date getStatementsPeriodStartDate() {
		// Outside "all" mode, fromDate must be set, because getTime is called on it.
		if (isExportAll()) {
			return null;
		}
		else {
			return new java.sql.Date(fromDate.getTime());
		}
	}

	@Override
	public java.sql.Date getStatementsPeriodEndDate() {
		// Outside "all" mode, toDate must be set, because getTime is called on it.
		if (isExportAll()) {
			return null;
		}
		else {
			return new java.sql.Date(toDate.getTime());
		}
	}

}

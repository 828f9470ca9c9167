/*
 * Form for a booking export. exportConverter holds "noConversion", "pdfConversion" or a numeric
 * conversion id.
 */
package models.cm;

import de.garvovio.banking.database.vo.Conversion;
import de.garvovio.banking.database.vo.User;

import play.data.validation.Constraints;

public class BookingExportForm {
    @Constraints.Required
    public String exportConverter;
    public String exportIds;
    public String accountId;
    public String cmPageId;
    public String bookingId;
    public String printDtiOnly;
    
	public boolean isDTI()
		{
		// Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
		// false.
		return Boolean.valueOf(this.printDtiOnly).booleanValue();
		}
	
	/**
	 * Returns null instead of throwing when bookingId is missing or not a number.
	 */
	public Integer getBookingId() {
		try {
			return Integer.valueOf(bookingId);
		}
		catch(Exception ex) {
			return null;
		}
	}
	
    public boolean isPdfExport() {
    	return "pdfConversion".equals(exportConverter);
    }

    public Conversion getConversion(User user) {
    	if ("noConversion".equals(exportConverter) || "pdfConversion".equals(exportConverter)) {
    		return null;
    	}
    	else {
    		// Any other converter value must be a numeric id; non-numeric text throws
    		// NumberFormatException.
    		return Conversion.findById(Integer.parseInt(exportConverter), user);
    	}
    }
    
}

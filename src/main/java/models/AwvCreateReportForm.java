/*
 * Form for requesting an AWV report. validate checks the month and year passed in by the caller,
 * the required sender and the optional originator, and it accumulates errors on the form. Only
 * when there are no errors does it build a ReportCreationInfo, which getReportCreationInfo then
 * returns.
 */
package models;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.awzel.data.ReportCreationInfo;
import de.garvovio.banking.database.api.DB;
import de.garvovio.banking.database.vo.AwzelParticipantContactPerson;

import java.text.MessageFormat;

import play.data.Form;
import play.i18n.Messages;

public final class AwvCreateReportForm {

    public String monthString;
    public Integer sender;
    public Integer originator;
    public String comment;
    
    /**
     * Stays null until validate has run without any errors.
     */
    private ReportCreationInfo reportCreationInfo;
    
    /**
     * Each check adds to the returned copy instead of returning early, so one call reports every
     * problem at once.
     */
    public Form<AwvCreateReportForm> validate(Messages messages, Form<AwvCreateReportForm> form, int month, int year) {
        
        Form<AwvCreateReportForm> result = form;
        
        // check month and year
        if ((month < 1) || (month > 12) || (year < 0)) {
            result = result.withGlobalError(MessageFormat.format(
                    BankingApiMessages.getString(messages.lang().locale(),
                            "GeneralMessages.invalidMonth"),
                    month));
        }
        
        AwzelParticipantContactPerson senderContactPerson = null;
        AwzelParticipantContactPerson originatorContactPerson = null;

        if (sender == null) {
            result = result.withError("sender", "error.required");
        }else {
            senderContactPerson = DB.find(AwzelParticipantContactPerson.class, sender);
            if (senderContactPerson == null) {
                result = result.withError("sender", "error.invalid");
            } 
        }
        
        // The originator is optional. Only an id that cannot be found counts as an error.
        if(originator != null) {
            originatorContactPerson = DB.find(AwzelParticipantContactPerson.class, originator);
            if (originatorContactPerson == null) {
                result = result.withError("originator", "error.invalid");
            }  
        }

        
        // An empty comment is normalized to null before it goes into the report info.
        if(comment != null && comment.isEmpty()) {
            comment = null;
        }

        // Errors already present on the incoming form also block creation. The report's tenant is
        // taken from the sender's company.
        if(senderContactPerson != null && !result.hasErrors()) {
            reportCreationInfo = new ReportCreationInfo(
                    senderContactPerson.getCompany().getTenant(),
                    senderContactPerson,
                    originatorContactPerson,
                    null,
                    null,
                    comment,
                    month,
                    year);
        }
        
        return result;
    }
    
    public ReportCreationInfo getReportCreationInfo() {
        return reportCreationInfo;
    }

}

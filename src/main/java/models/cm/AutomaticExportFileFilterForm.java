/*
 * Binds an export file filter to a form. The constructor copies an ExportFileFilter into public
 * fields and stores the comparators as indexes. validate writes the fields back into the filter,
 * normalises partial date ranges and adds errors to the form.
 */
package models.cm;

import de.garvovio.banking.database.vo.ExportFileFilter;
import de.garvovio.banking.database.vo.FilterComparator;

import java.util.Date;

import play.data.Form;

public final class AutomaticExportFileFilterForm
	{	
	public Integer automaticExport;
	public Integer fileNameComparator;
	public String fileName;
	public Integer dateComparator;
	public Date dateFrom;
	public Date dateTo;
	
	public AutomaticExportFileFilterForm()
		{
		}
	
	public AutomaticExportFileFilterForm(ExportFileFilter fetchFilter)
		{
		this.automaticExport = fetchFilter.getAutomaticExportId();
		if (fetchFilter.getFileNameComparator() != null)
			{
			// The enum ordinal is used as the form value; a null comparator leaves this field
			// null.
			this.fileNameComparator = fetchFilter.getFileNameComparator().ordinal();
			}
		this.fileName = fetchFilter.getFileName();
		this.dateComparator = fetchFilter.getDateComparatorIndex();
		// A negative index from the filter means no date comparator, which the form represents as
		// null.
		if (this.dateComparator < 0)
			{
			this.dateComparator = null;
			}
		
		this.dateFrom = fetchFilter.getFromDate();
		this.dateTo = fetchFilter.getToDate();
		}

	/**
	 * The filter is changed even when errors are added. Callers must check the returned form, not
	 * the one they passed in.
	 */
	public Form<AutomaticExportFileFilterForm> validate(Form<AutomaticExportFileFilterForm> form, ExportFileFilter fetchFilter) {
		fetchFilter.setAutomaticExportId(this.automaticExport);
		fetchFilter.setFileNameComparator(this.fileNameComparator);
		fetchFilter.setFileName(this.fileName);
		
		if ((this.dateComparator != null) && (this.dateComparator >= 0))
			{
			fetchFilter.setDateComparatorIndex(this.dateComparator);
			// A partial BETWEEN range is turned into a simpler rule. Only dateFrom gives GREATER
			// than dateFrom. Only dateTo gives LESS, with dateTo stored in the from slot. Neither
			// date clears the comparator and both dates.
			if (fetchFilter.getDateComparator() == FilterComparator.Date.BETWEEN)
				{
				if ((this.dateFrom == null) && (this.dateTo == null))
					{
					fetchFilter.setFromDate(null);
					fetchFilter.setToDate(null);
					fetchFilter.setDateComparator(null);
					}
				else
					{
					if (this.dateFrom == null)
						{
						fetchFilter.setFromDate(null);
						}
					else
						{
						fetchFilter.setFromDate(new java.sql.Date(this.dateFrom.getTime()));
						}
					if (this.dateTo == null)
						{
						fetchFilter.setDateComparator(FilterComparator.Date.GREATER);
						fetchFilter.setToDate(null);
						}
					else
						{
						if (this.dateFrom == null)
							{
							fetchFilter.setDateComparator(FilterComparator.Date.LESS);
							// The LESS comparator reads its bound from the from date, so dateTo
							// goes into the from slot and the to date is cleared.
							fetchFilter.setFromDate(new java.sql.Date(this.dateTo.getTime()));
							fetchFilter.setToDate(null);
							}
						else
							{
							fetchFilter.setToDate(new java.sql.Date(this.dateTo.getTime()));
							}
						}
					}
				}
			else
				{
				// Comparators other than BETWEEN use a single date. dateFrom is required for them
				// and dateTo is discarded.
				if (this.dateFrom == null)
					{
					form = form.withError("dateFrom", "error.invalid");
					fetchFilter.setFromDate(null);
					}
				else
					{
					fetchFilter.setFromDate(new java.sql.Date(this.dateFrom.getTime()));
					}
				fetchFilter.setToDate(null);
				}
			}
		else
			{
			// Without a comparator every date is cleared, and a date entered anyway is reported as
			// an error on dateComparator.
			fetchFilter.setDateComparator(null);
			fetchFilter.setFromDate(null);
			fetchFilter.setToDate(null);
			if ((dateFrom != null) || (dateTo != null))
				{
				form = form.withError("dateComparator", "error.invalid");
				}
			}
		return form;
		}
	}

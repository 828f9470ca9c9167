/*
 * Holds one user's saved export-file filter and turns its criteria into an Ebean query expression.
 * getFilter loads the user's stored row or builds a new instance whose file-name comparator
 * defaults to CONTAINS. The setters turn empty text into null and turn comparator indexes that are
 * out of range into null. getExpression starts from the lastUpdate date range inherited from
 * BaseFilter. It then adds the automatic export id and the file-name match on workspaceFile.path
 * through addFilter.
 */
package de.garvovio.banking.database.vo;

import de.garvovio.banking.database.api.DB;

import io.ebean.Expr;
import io.ebean.Expression;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "exportfile_filter")
public class ExportFileFilter extends BaseFilter
{
	
	private static final long serialVersionUID = 1L;
	
	private boolean exportFileActive;
	
	@Column
	private Integer automaticExportId;
	
	private String fileName;
	
	@Column(name = "file_name_comp", nullable = false)
	private FilterComparator.Text fileNameComparator;
	
	public String getFileName()
	{
		return fileName;
	}
	
	public void setFileName(final String fileName)
	{
		// An empty string is stored as null, so isEmpty and getFileNameExpression both treat it as
		// no criterion.
		if (fileName == null || fileName.length() == 0) this.fileName = null;
		else this.fileName = fileName;
	}
	
	public FilterComparator.Text getFileNameComparator()
	{
		return fileNameComparator;
	}
	
	public void setFileNameComparator(final int fileNameComparator)
	{
		// The index follows the order of Text.values(): 2 gives STARTS_WITH, while -1 or 4 gives
		// null, which getFileNameExpression handles like CONTAINS.
		if (fileNameComparator < 0 || fileNameComparator >= FilterComparator.Text.values().length) setFileNameComparator(null);
		else setFileNameComparator(FilterComparator.Text.values()[fileNameComparator]);
	}
	
	public void setFileNameComparator(final FilterComparator.Text fileNameComparator)
	{
		this.fileNameComparator = fileNameComparator;
	}
	
	
	/**
	 * Returns null when no file name is set, so getExpression adds nothing; every branch matches
	 * without regard to case.
	 */
	protected Expression getFileNameExpression() {
		final String columnName = "workspaceFile.path";

		Expression fileNameExpression;
		if (fileName != null) {
			fileNameExpression = null;
			// For example, "abc" becomes "%abc%", which matches the name anywhere in the path.
			final String masked = "%" + fileName + "%";

			if (fileNameComparator == FilterComparator.Text.STARTS_WITH) {
				fileNameExpression = Expr.istartsWith(columnName, fileName);
			}
			else if (fileNameComparator == FilterComparator.Text.ENDS_WITH) {
				fileNameExpression = Expr.iendsWith(columnName, fileName);
			}
			else {
				if (fileNameComparator == FilterComparator.Text.CONTAINS_NOT) {
					// rows without a path also count as "not containing"
					final Expression orderTypeExpr =  
							Expr.and(
									Expr.isNotNull(columnName), 
									Expr.ilike(columnName, masked)
							);
					fileNameExpression = Expr.not(orderTypeExpr);
				}
				else {
					// Both CONTAINS and a null comparator end up here.
					fileNameExpression =  Expr.ilike(columnName, masked);
				}
			}
		} 
		else {
			fileNameExpression = null;
		}

		return fileNameExpression;
	}

	public static ExportFileFilter getFilter(final User user)
	{
		final ExportFileFilter f = DB.find(ExportFileFilter.class).where().eq("user", user).findOne();
		// When no row is stored, callers get a fresh filter instead of null.
		if (f == null) return new ExportFileFilter(user);
		return f;
	}
	
	/**
	 * Returns the number of rows removed, which is 0 or 1.
	 */
	public static int deleteByUser(final User user)
	{
		final ExportFileFilter filter = DB.find(ExportFileFilter.class).where().eq("user", user).findOne();
		if (filter != null) {
			DB.delete(filter);
			return 1;
		}
		return 0;
	}
	
	public Integer getAutomaticExportId() {
		return automaticExportId;
	}

	public void setAutomaticExportId(Integer automaticExportId) {
		this.automaticExportId = automaticExportId;
	}

	/**
	 * Used only by getFilter, to give new filters the CONTAINS default.
	 */
	private ExportFileFilter(final User user)
	{
		super(user);
		this.fileNameComparator = FilterComparator.Text.CONTAINS;
	}
	
	public final boolean isEmpty()
	{
		// Ids below 1 count as unset, the same check getExpression applies.
		return isDateFilterEmpty() && 
				(getAutomaticExportId() == null || getAutomaticExportId() < 1) &&
				getFileName() == null;
	}
	
	public boolean isExportFileActive() {
		return exportFileActive;
	}

	public void setExportFileActive(boolean exportFileActive) {
		this.exportFileActive = exportFileActive;
	}

	public Expression getExpression()
	{
		Expression toReturn = getDateExpression("lastUpdate");

		if(getAutomaticExportId() != null && getAutomaticExportId() > 0)
		{
			// Matches through the id of the exports association, not a column on this entity.
			toReturn = this.addFilter(toReturn, Expr.eq("exports.id", getAutomaticExportId()));
		}
		
		final Expression fileNameExpression = getFileNameExpression();
		if (fileNameExpression != null) {
			toReturn = addFilter(toReturn, fileNameExpression);
		}
		
		return toReturn;
	}
	
	// Needed for Ebean for retrieving
	public ExportFileFilter()
	{
	}													

}

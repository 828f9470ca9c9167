/*
 * Plain mutable holder of spreadsheet column and row numbers, filled in by a branding.
 */
package controllers.branding;

public class TenantFromExcel {
  public int tenantNameColumn;
  public int tenantNameRow;
  public int customerIdColumn;
  public int customerIdRow;
  public int userStartingRow;
  public int userIdColumn;
  public int loginNameColumn;
}

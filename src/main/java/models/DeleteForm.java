package models;

/**
 * <p>
 * Helper model to hold the whole list of IDs to delete. As form object, we can also use the {@link #referer} field to store
 * the referer URL while showing the &quot;vote to delete&quot; page. This needs to be in the form as otherwise, it would
 * be lost on the next request which confirms the deletion. If deletion is approved, the form object is not needed any more
 * and the URL can be forwarded to the browser in order to navigate to the page that initialized deletion.
 * </p>
 */
public class DeleteForm {
	/** All IDs of entries that are to be deleted */
	public String selectionIds;

	/** URL of the page that initialized change, and to which the browser should be forwarded when changes are made. */
	public String referer;
}

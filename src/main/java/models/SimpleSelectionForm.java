/*
 * Carries one nullable Integer identifier in a public field and has no behavior.
 */
package models;

public class SimpleSelectionForm
{
    public Integer id;
}

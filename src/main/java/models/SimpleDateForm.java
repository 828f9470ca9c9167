/*
 * Carries one date value in a public field and has no behavior.
 */
package models;

import java.util.Date;

public class SimpleDateForm
{
    public Date date;
}

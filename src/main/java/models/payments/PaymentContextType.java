package models.payments;

import views.Menu;

/**
 *  Enumeration used for specifying which context an object is displayed in.
 *  <p>
 *    Used for example by the logic for the context-sensitive menu item highlighting.
 */
public enum PaymentContextType 
{
   OPEN_PAYMENT(Menu.OpenPayments),
   SIGNED_PAYMENT(Menu.SignedPayments),
   PERIODIC_PAYMENT(Menu.PeriodicPayments),
   PAYMENT_TEMPLATE(null),
   OPEN_DES_DETAILS(null),
   DES_HISTORY_DETAILS(null),
   /**
    * Conversions to periodic payments highlight the menu of the list they started from.
    */
   OPEN_TO_PERIODIC_PAYMENT(Menu.OpenPayments),
   SIGNED_TO_PERIODIC_PAYMENT(Menu.SignedPayments),
   SENT_PAYMENT(Menu.Sent), 
   OPEN_FROM_BOOKING(null); // open payment created from a booking

   /**
    * A null menu means the context highlights no menu item, so getMenu may return null.
    */
   private final Menu menu;

   private PaymentContextType(final Menu menu)
   {
      this.menu = menu;
   }

   public Menu getMenu()
   {
      return menu;
   }
}

/*
 * Renders the payment-folder picker as a navbar dropdown button for one payment context. `apply`
 * labels the button with the current folder's name and builds the menu in three parts: fixed
 * entries for all payments and payments without a folder, one entry per folder of the current
 * user, then create, rename and delete actions. Each menu link is routed to the list page that
 * matches the payment context, keeping the current page number and page size. The user is looked
 * up again from the request each time a helper needs it.
 */
package views.html

import controllers.routes
import controllers.util.SortingHandler
import de.garvovio.banking.api.BankingApiMessages.getString
import de.garvovio.banking.database.vo.PaymentFolder._
import de.garvovio.banking.database.vo.{PaymentFolder, User}
import models.payments.PaymentContextType
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.TwirlFeatureImports.defining
import models.payments.PaymentContextType._

import scala.jdk.CollectionConverters._

object folderselection extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[PaymentFolder, PaymentContextType, SortingHandler, Request, play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The item order matters: fixed entries first, user folders in the order `findAll` returns them,
   * actions last. `buttonClass` is passed as a trailing option pair after the dropdown settings.
   */
  def apply(folder : PaymentFolder, paymentContext: PaymentContextType, sorting: SortingHandler)(implicit request: Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    // the raw parts are the whitespace around the template's definitions
    _display_(Seq[Any](format.raw("    "), format.raw("\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
      format.raw("\n\n    "), format.raw("\n\n    "),
      _display_(navbarbutton(folderName(folder).toString, "", Symbol("prefix") -> "openpayments.folders", Symbol("id") -> "folder_select_button", Symbol("dropdownItems") -> (firstMenuItems(folder, paymentContext, sorting) ++ selectFolderItems(folder, paymentContext, sorting) ++ lastMenuItems(folder)).toArray, Symbol("dropdownRight") -> true, buttonClass)),
      format.raw("\n")))
  }

  /**
   * Reads the username that `Security` stored in the request attributes. Each call does a fresh
   * lookup, so a single render may fetch the user several times.
   */
  private def user(implicit request: Request) = User.getUser(request.attrs.get(Security.USERNAME))

  /**
   * A null folder means "all payments". A folder with a null id means "without folder". Both get
   * fixed message texts rather than a stored name.
   */
  private def folderName(paymentFolder: PaymentFolder)(implicit messages: play.i18n.Messages, request: Request) = {
    paymentFolder match {
      case null => play.api.i18n.Messages("openpayments.folders.all")(messages)
      case _ if paymentFolder.getId() == null => play.api.i18n.Messages("openpayments.folders.without")(messages)
      case _ =>
        // The tenant suffix is added only when the user can see more than one tenant. For example,
        // folder "Rent" of tenant "Main", seen by a user with 2 visible tenants, gives "Rent
        // (Main)". With 1 visible tenant it gives just "Rent".
        defining(if (user.getVisibleTenants().size() > 1) s" (${paymentFolder.getTenant().getName()})" else "") { suffix =>
          s"${paymentFolder.getName()}${suffix}"
        }
    }
  }

  // folder id -1 lists the payments of all folders
  private def selectAllPaymentsRoute(paymentContext: PaymentContextType, sorting: SortingHandler) = {
    paymentContext match {
      case PERIODIC_PAYMENT => routes.PeriodicPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
      case SIGNED_PAYMENT => routes.SignedPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
      case PAYMENT_TEMPLATE => routes.PaymentTemplates.indexPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
      case _ => routes.OpenPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -1)
    }
  }

  // folder id -2 lists the payments without a folder
  private def selectNoFolderRoute(paymentContext: PaymentContextType, sorting: SortingHandler) = {
    paymentContext match {
      case PERIODIC_PAYMENT => routes.PeriodicPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
      case SIGNED_PAYMENT => routes.SignedPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
      case PAYMENT_TEMPLATE => routes.PaymentTemplates.indexPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
      case _ => routes.OpenPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), -2)
    }
  }

  /**
   * Uses the same context-to-controller mapping as the two routes above, but with a real folder
   * id. Payment templates use `indexPage`; every other context not listed falls back to open
   * payments.
   */
  private def selectFolderRoute(id: Integer, paymentContext: PaymentContextType, sorting: SortingHandler) = {
    paymentContext match {
      case PERIODIC_PAYMENT => routes.PeriodicPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), id)
      case SIGNED_PAYMENT => routes.SignedPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), id)
      case PAYMENT_TEMPLATE => routes.PaymentTemplates.indexPage(sorting.getPageNumber(), sorting.getPageSize(), id)
      case _ => routes.OpenPayments.indexWithPage(sorting.getPageNumber(), sorting.getPageSize(), id)
    }
  }

  /**
   * The labels here are message keys passed through unresolved, unlike the resolved folder names
   * below. The divider is hidden when the user has no folders, since no folder entries would
   * follow it.
   */
  private def firstMenuItems(folder : PaymentFolder, paymentContext: PaymentContextType, sorting: SortingHandler)(implicit request: Request): Seq[Seq[(Symbol, Any)]] = List(
    List(Symbol("_label") -> "openpayments.folders.all", Symbol("link") -> selectAllPaymentsRoute(paymentContext, sorting), Symbol("active") -> (folder == null)),
    List(Symbol("_label") -> "openpayments.folders.without", Symbol("link") -> selectNoFolderRoute(paymentContext, sorting), Symbol("active") -> PaymentFolder.NULL_FOLDER.equals(folder)),
    List(Symbol("divider") -> true, Symbol("hidden") -> !PaymentFolder.hasFolders(user))
  )
  private def selectFolderItems(folder : PaymentFolder, paymentContext: PaymentContextType, sorting: SortingHandler)(implicit messages: play.i18n.Messages, request: Request) =
    // The null checks keep the "all" case (null folder) and the "without" case (null id) from
    // marking any stored folder as active. Ids are compared with `equals` because they are boxed
    // `Integer`s.
    findAll(user).asScala.map(f => List(Symbol("_label") -> folderName(f), Symbol("link") -> selectFolderRoute(f.getId(), paymentContext, sorting), Symbol("active") -> (folder != null && folder.getId() != null && folder.getId().equals(f.getId()))))

  /**
   * The divider and the "create folder" entry are always shown. Rename and delete are added only
   * for a stored folder, meaning one that is non-null and has an id. Their labels include that
   * folder's display name.
   */
  private def lastMenuItems(folder : PaymentFolder)(implicit messages: play.i18n.Messages, request: Request) = {
      List(
        List(Symbol("divider") -> true),
        List(Symbol("_label") -> getString(messages.lang().locale, "GeneralMessages.createNewFolder"), Symbol("modal") -> "new_folder_modal")
      ) ++ {
        folder match {
          case null => Nil
          case _ if folder.getId() == null => Nil
          case _ => Seq(List(Symbol("_label") -> play.api.i18n.Messages("openpayments.folders.rename", folderName(folder))(messages), Symbol("modal") -> "change_folder_name_modal"),
            List(Symbol("_label") -> play.api.i18n.Messages("openpayments.folders.delete", folderName(folder))(messages), Symbol("modal") -> "delete_folder_modal"))
        }
      }
  }

  /**
   * The dark style marks that the user has at least one folder; otherwise the button uses the
   * secondary style.
   */
  private def buttonClass(implicit request: Request): (Symbol, Any) = if (PaymentFolder.hasFolders(user)) {
      Symbol("prefixClass") -> "btn-dark"
    } else {
      Symbol("prefixClass") -> "btn-secondary"
    }

  /**
   * Takes the implicit parameters explicitly and delegates to `apply`, which satisfies
   * `Template5`.
   */
  def render(folder:PaymentFolder,paymentContext:PaymentContextType,sorting:SortingHandler,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(folder,paymentContext,sorting)(request,messages)

  /**
   * Curried function form of `apply`, with the implicit parameter list as the second function.
   */
  def f:((PaymentFolder,PaymentContextType,SortingHandler) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (folder,paymentContext,sorting) => (request,messages) => apply(folder,paymentContext,sorting)(request,messages)

  def ref: this.type = this

}

/*
 * Renders the HTML page shown once bank initialization has run, as an HTML string built from a
 * main layout wrapping a success card. The card lists every bank with a button that opens its INI
 * letter in a new tab, then a footer with a continue button and, when the flash map reports an
 * error, a retry button. The same failure check also picks the page title. The render and f
 * members only reshape the arguments and forward them to apply.
 */
package views.html.banks

import models.BankDetailsForm
import play.i18n.Messages
import de.garvovio.banking.api.BankingApiMessages
import play.mvc.Http.Request
import views.Menu
import views.html.{bankiconandname, flash, main}
import views.html.forms.free

import java.util
import play.core.j.PlayMagicForJava._

/**
 * Template over five inputs in order (bank list, bank id, flash map, request, messages), producing
 * escaped HTML through HtmlFormat.
 */
object iniComplete extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[util.List[de.garvovio.banking.database.vo.BankSettings],Integer,util.Map[String, String],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.Utils.{getFormFieldConstructor, hasErrorFlash}

  /*
   * @param banks a list of all banks which should be initialized
   * @param bankId If only 1 bank, the id. Otherwise null => link to bank index
   */
  def apply(banks: util.List[de.garvovio.banking.database.vo.BankSettings], bankId: Integer, flashMap: util.Map[String, String] = null)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Output follows the order of the Seq fragments inside; raw fragments are emitted unescaped,
    // while _display_ values are escaped or nested as HTML.
    _display_ {
      {

        // Supplies the implicit field constructor that form helpers in this template resolve,
        // built with the flag false.
        implicit def implicitField = getFormFieldConstructor(false)

        // Checks for null before calling hasErrorFlash, so the default null flash map counts as
        // "no failures" instead of reaching the helper.
        def someInisFailed(flashMap: util.Map[String, String]) =
          // Evaluated twice per render: once to choose the layout title and once to decide whether
          // the retry button appears.
          flashMap != null && hasErrorFlash(flashMap)

        // With failures the title is the locale-specific "GeneralMessages.doIni" text, looked up
        // with the request's locale. Otherwise it is the "bank.iniComplete.header" message. An
        // empty bank list leaves the list element empty. Continue goes to the bank's details on
        // its BANK tab when bankId is non-null, otherwise to the bank index.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(if (someInisFailed(flashMap))
    BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.doIni")
  else
    play.api.i18n.Messages("bank.iniComplete.header"), play.api.i18n.Messages("bank.iniComplete.lead"), Menu.Banks, "settings/banks/initialization-success")/*16.133*/ {_display_(Seq[Any](format.raw("""

    """),_display_(flash(flashMap)),format.raw("""

    """),_display_(free(elements = Seq())/*18.35*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="card mb-3 border-success">
            """),_display_(views.html.cardheaderinfo(
              play.api.i18n.Messages("bank.iniComplete.header"),
              play.api.i18n.Messages("bank.iniComplete.lead"),
              "card-header bg-success"
            )),format.raw("""
            """),format.raw("""<div class="card-body">
                <p>"""),_display_(play.api.i18n.Messages("bank.iniComplete.instruction")),format.raw("""</p>
            </div>
            <ul class="list-group list-group-flush">
            """),_display_(for(bank <- banks) yield /*23.29*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""<li class="list-group-item">
                """),_display_(free(elements = Seq('_class -> "form-header"))/*24.49*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<h4>"""),_display_(bankiconandname(bank)),format.raw("""
                        """),format.raw(""":<span><a href=""""),_display_(controllers.routes.Banks.showIniLetter(bank.getBankId)),format.raw("""" target="_blank"
                        class="btn btn-secondary bl-shift-left-10" role="button">
                            <i class="fa fa-file-text bl-button-icon"></i>
                            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.displayINI")),format.raw("""
                        """),format.raw("""</a></span></h4>
                """)))}),format.raw("""
                """),format.raw("""</li>
            """)))}),format.raw("""
            """),format.raw("""</ul>
            <div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                """),_display_(if (bankId != null) /*41.19*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<a href=""""),_display_(controllers.routes.BankDetails.index(bankId, BankDetailsForm.Tab.BANK.label)),format.raw("""" id="continue_button" class="btn btn-primary" role="button">
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw("""
                    """),format.raw("""</a>
                """)))}/*44.19*/else/*44.24*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<a href=""""),_display_(controllers.routes.Banks.index()),format.raw("""" id="continue_button" class="btn btn-primary" role="button">
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw("""
                    """),format.raw("""</a>
                """)))}),format.raw("""
                """),_display_(if (someInisFailed(flashMap)) /*47.19*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<a href=""""),_display_(controllers.routes.UserSetup.newUserIni()),format.raw("""" id="redo_failed_button" class="btn btn-secondary" role="button">
                    """),_display_(play.api.i18n.Messages("ini.newUserIni.retryFailed")),format.raw("""
                    """),format.raw("""</a>
                """)))}/*50.19*/else/*50.24*/ {null}),format.raw("""
            """),format.raw("""</div>
        </div>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Positional entry point required by the five-argument template interface; the implicits are
   * passed explicitly, and a null flashMap flows through unchanged.
   */
  def render(banks:util.List[de.garvovio.banking.database.vo.BankSettings],bankId:Integer,flashMap:util.Map[String, String],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(banks,bankId,flashMap)(request,messages)

  /**
   * Same rendering as a curried function: the first call takes the page data and the second takes
   * request and messages.
   */
  def f:((util.List[de.garvovio.banking.database.vo.BankSettings],Integer,util.Map[String, String]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (banks,bankId,flashMap) => (request,messages) => apply(banks,bankId,flashMap)(request,messages)

  /**
   * Returns this singleton itself, typed as its own singleton type.
   */
  def ref: this.type = this

}

/*
 * Renders an address modal for a payment form: a Twirl HTML template object whose apply builds
 * labelled text inputs and a country select, each named by modalPrefix plus a suffix, and hands
 * them with a close-button footer to the modal helper. Each input's locking and mandatory marking
 * come from private helpers that combine the editable flag, the caller's mandatoryFields set and
 * SepaPaymentForm.isFieldEnabled for the request's user and the form's pmtType. The
 * iso00100103Only flag drops the building-name and floor inputs. The recipient prefix adds an LEI
 * input, and editable adds a row of add buttons. render and f forward their arguments to apply.
 */
package views.html.payments

import de.garvovio.banking.api.BankingApiMessages
import de.garvovio.banking.database.vo.PaymentTransferType.PmtType
import de.garvovio.banking.database.vo.User
import models.payments.PaymentUtils
import models.{PaymentForm, SepaPaymentForm}
import play.core.j.PlayFormsMagicForJava._
import play.i18n.Messages
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template10}
import play.twirl.api.TwirlFeatureImports.defining
import views.Utils
import views.html.forms.{free, select, text}
import views.html.modal

import scala.jdk.CollectionConverters._
import views.html.helper.FieldConstructor

/**
 * Template10 fixes the eight data parameters plus request and messages as ten inputs in one flat
 * list, which render takes while apply splits them into a data group and an implicit group.
 */
object addressmodal extends BaseScalaTemplate[Html, Format[Html]](HtmlFormat)
  with Template10[play.data.Form[_ <: PaymentForm], String, String, String, java.lang.Boolean, java.util.Set[String], String, java.lang.Boolean, Http.Request, Messages, Html] {

  /**
   * editable and iso00100103Only are java.lang.Boolean and get unboxed by the if tests, so neither
   * may be null. mandatoryFields and infoText default to null, which their helpers read as no
   * mandatory fields and no info text. The modal call gets three argument groups: title, info text
   * and attributes first, then the field body, then a footer whose close button id is htmlId plus
   * _close_button, e.g. addr gives addr_close_button.
   */
  def apply(form: play.data.Form[_ <: PaymentForm], modalPrefix: String, htmlId: String, title: String, editable: java.lang.Boolean, mandatoryFields: java.util.Set[String] = null, infoText: String = null, iso00100103Only: java.lang.Boolean)(implicit request: Http.Request, messages: Messages): Html =
    // The data-has-error flag ORs hasErrors over the fields in modalFormFields, whose eleven names
    // include Buildingname and Floor. Errors on any of those fields therefore set the
    // flag. The list is never empty, so reduce cannot throw.
    _display_(Seq[Any](format.raw("\n"),
      // blank lines left behind by the helper definitions of the template
      format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      _display_(modal(title, infoTextArg(infoText), 'id -> htmlId, Symbol("data-has-error") -> modalFormFields(modalPrefix).map(fieldId => (form(fieldId): play.api.data.Field).hasErrors).reduce((f1, f2) => f1 || f2))(
        _display_(Seq[Any](format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Dept") { fieldId =>
            // Every input below follows this pattern: defining fixes the id once, so the form
            // lookup, readonlyArg and mandatoryClass all see the same name, e.g. prefix recipient
            // gives recipientDept. maxlength only caps what the browser lets the user type.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.departement"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Subdept") { fieldId =>
            // Like the department input, this one is rendered whether editable is true or false;
            // only its readonly attribute and class change.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.subDepartement"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Street") { fieldId =>
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.street"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Buildingnumber") { fieldId =>
            // The cap here is 16, against 70 for the street input above; Postcode further down
            // uses the same 16.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 16, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.buildingNumber"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n\n    "),
          _display_(if (!iso00100103Only) {
            // The negation unboxes iso00100103Only. When it is true, this whole block with both
            // the Buildingname and Floor inputs becomes null, which _display_ renders as nothing.
            // The matching test further down drops their add buttons too.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(defining(s"${modalPrefix}Buildingname") { fieldId =>
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.buildingName"))(FieldConstructor.defaultField, messages)),
                  format.raw("\n        ")))
              }),
              format.raw("\n\n        "),
              _display_(defining(s"${modalPrefix}Floor") { fieldId =>
                // Floor keeps a cap of 70 although it shares this optional block with the
                // 35-character building name.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.floor"))(FieldConstructor.defaultField, messages)),
                  format.raw("\n        ")))
              }),
              format.raw("\n    ")))
          } else null),
          format.raw("\n\n    "),
          _display_(defining(s"${modalPrefix}Postcode") { fieldId =>
            // Postcode comes after the optional building block and before Town, so the display
            // order differs from the order of modalFormFields, which only feeds the error flag.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 16, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.postCode"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Town") { fieldId =>
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.town"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Subcountry") { fieldId =>
            // Subcountry gets an add button further down, but Street, Buildingnumber, Postcode and
            // Town do not.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.subCountry"))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(defining(s"${modalPrefix}Country") { fieldId =>
            // The country select lists PaymentUtils.getCountries for the current locale. It is
            // locked with disabledArg rather than readonlyArg because HTML select elements do not
            // honour readonly; a disabled control is also left out of the submitted form data,
            // unlike a readonly text input.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(select(form(fieldId), PaymentUtils.getCountries(messages.lang().locale, true),
                '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.country"), disabledArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form))(FieldConstructor.defaultField, messages)),
              format.raw("\n    ")))
          }),
          format.raw("\n    "),
          _display_(if (modalPrefix == "recipient") {
            // Only the exact prefix recipient gets the LEI input; any other prefix renders nothing
            // here, while modalFormFields still lists prefix plus Lei for the error flag.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(defining(s"${modalPrefix}Lei") { fieldId =>
                // The LEI input has the smallest cap in the modal, 20.
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(text(form(fieldId), 'maxlength -> 20, readonlyArg(fieldId, editable)(request, form), mandatoryClass(fieldId, mandatoryFields, editable)(request, form), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.leiNumber"))(FieldConstructor.defaultField, messages)),
                  format.raw("\n        ")))
              }),
              format.raw("\n    ")))
          } else null),
          format.raw("\n\n    "),
          _display_(if (editable) {
            // With editable true, the modal gains a row of buttons inside free(). Each has type
            // button, so a click does not submit an enclosing form. Each id is the field id plus
            // _add, e.g. recipientFloor_add.
            _display_(Seq[Any](format.raw("\n        "),
              _display_(free()(
                _display_(Seq[Any](format.raw("\n            "),
                  _display_(defining(s"${modalPrefix}Dept_add") { fieldId =>
                    // The id goes through _display_, which HTML-escapes the string, while the
                    // surrounding markup goes out unescaped through format.raw.
                    _display_(Seq[Any](format.raw("\n                "), format.raw("<button id=\""), _display_(fieldId),
                      format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                    <i class=\"fa fa-plus bl-button-icon\"></i>\n                    "),
                      _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.departement")), format.raw("</button>\n\n            ")))
                  }),
                  format.raw("\n            "),
                  _display_(defining(s"${modalPrefix}Subdept_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                "), format.raw("<button id=\""), _display_(fieldId),
                      format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                    <i class=\"fa fa-plus bl-button-icon\"></i>\n                    "),
                      _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.subDepartement")), format.raw("</button>\n\n            ")))
                  }),
                  format.raw("\n\n            "),
                  _display_(if (!iso00100103Only) {
                    // Mirrors the test that hides the Buildingname and Floor inputs, so no add
                    // button is shown for an input that is not rendered.
                    _display_(Seq[Any](format.raw("\n                "),
                      _display_(defining(s"${modalPrefix}Buildingname_add") { fieldId =>
                        _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId),
                          format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "),
                          _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.buildingName")), format.raw("</button>\n\n                ")))
                      }),
                      format.raw("\n                "),
                      _display_(defining(s"${modalPrefix}Floor_add") { fieldId =>
                        _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId),
                          format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\" >\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "),
                          _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.floor")), format.raw("</button>\n\n                ")))
                      }),
                      format.raw("\n            ")))
                  } else null),
                  format.raw("\n            "),
                  _display_(defining(s"${modalPrefix}Subcountry_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                "), format.raw("<button id=\""), _display_(fieldId),
                      format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                    <i class=\"fa fa-plus bl-button-icon\"></i>\n                    "),
                      _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.subCountry")), format.raw("</button>\n\n            ")))
                  }),
                  format.raw("\n            "),
                  _display_(if (modalPrefix == "recipient") {
                    // Same prefix test as the LEI input above, keeping the button and its input
                    // together.
                    _display_(Seq[Any](format.raw("\n                "),
                      _display_(defining(s"${modalPrefix}Lei_add") { fieldId =>
                        _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId),
                          format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "),
                          _display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.leiNumber")), format.raw("</button>\n\n                ")))
                      }),
                      format.raw("\n            ")))
                  } else null),
                  format.raw("\n        ")))
              )(FieldConstructor.defaultField, play.api.i18n.Messages.implicitMessagesProviderToMessages(messages))),
              format.raw("\n\n    ")))
          } else null),
          format.raw("\n")))
      )(
        _display_(Seq[Any](format.raw("\n    "),
          format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\" id=\""),
          _display_(s"${htmlId}_close_button"),
          format.raw("\">\n    "),
          _display_(play.api.i18n.Messages("general.close")(messages)),
          format.raw("\n    "), format.raw("</button>\n")))
      )(play.api.i18n.Messages.implicitMessagesProviderToMessages(messages))),
      format.raw("\n")))

  /**
   * render is the Template10 entry point and takes request and messages as ordinary parameters. It
   * must pass every argument, because the defaults for mandatoryFields and infoText exist only on
   * apply.
   */
  def render(form: play.data.Form[_ <: PaymentForm], modalPrefix: String, htmlId: String, title: String, editable: java.lang.Boolean, mandatoryFields: java.util.Set[String], infoText: String, iso00100103Only: java.lang.Boolean, request: Http.Request, messages: Messages): Html =
    apply(form, modalPrefix, htmlId, title, editable, mandatoryFields, infoText, iso00100103Only)(request, messages)

  /**
   * f exposes the template as a curried function value, data arguments first and request plus
   * messages second, with each call going straight to apply.
   */
  def f: (play.data.Form[_ <: PaymentForm], String, String, String, java.lang.Boolean, java.util.Set[String], String, java.lang.Boolean) => (Http.Request, Messages) => Html =
    (form, modalPrefix, htmlId, title, editable, mandatoryFields, infoText, iso00100103Only) =>
      (request, messages) => apply(form, modalPrefix, htmlId, title, editable, mandatoryFields, infoText, iso00100103Only)(request, messages)

  def ref: this.type = this

  /**
   * user resolves the User for the username stored in the request attributes under
   * Security.USERNAME. Being a def, it repeats the lookup on every call, once for each helper call
   * whose editable check passes.
   */
  private def user(implicit req: Http.Request) = User.getUser(req.attrs().get(Security.USERNAME))

  private def fieldConstructor = Utils.getFormFieldConstructor(true)

  /**
   * Its order is not the display order; it serves only the data-has-error flag in apply.
   */
  private def modalFormFields(modalPrefix: String) = Seq(s"${modalPrefix}Dept", s"${modalPrefix}Subdept", s"${modalPrefix}Street", s"${modalPrefix}Buildingnumber", s"${modalPrefix}Town",
    s"${modalPrefix}Postcode", s"${modalPrefix}Subcountry", s"${modalPrefix}Country", s"${modalPrefix}Lei",
    s"${modalPrefix}Buildingname", s"${modalPrefix}Floor")

  /**
   * infoTextArg yields 'infoText -> infoText only for a non-null, non-empty string. Otherwise it
   * passes a pair keyed '_a in that slot, so modal gets a pair either way.
   */
  private def infoTextArg(infoText: String) = if(infoText != null && infoText.nonEmpty) 'infoText -> infoText else ('_a -> "")

  /**
   * pmtType reads the form's pmtType field as text and converts it by name with PmtType.valueOf,
   * so that value must match a constant name. It runs inside every enabled check, but only after
   * editable has passed.
   */
  private def pmtType(form: play.data.Form[_]) : PmtType =
    PmtType.valueOf(Utils.fieldValue(form, "pmtType"))

  /**
   * disabledArg, readonlyArg and mandatoryClassName share one test: editable is true and
   * isFieldEnabled approves the field for this user and payment type. Because && short-circuits, a
   * false editable skips both the user lookup and the pmtType conversion. On success the pair '_a
   * -> false fills the attribute slot; otherwise 'disabled -> true does.
   */
  private def disabledArg(fieldName: String, editable: java.lang.Boolean)(implicit req: Http.Request, form: play.data.Form[_]) = if(editable && SepaPaymentForm.isFieldEnabled(fieldName, user, pmtType(form))) '_a -> false else ('disabled -> true)

  /**
   * Same test as disabledArg, but it yields 'readonly -> true; the text inputs use it, and their
   * values are still submitted when readonly.
   */
  private def readonlyArg(fieldName: String, editable: java.lang.Boolean)(implicit req: Http.Request, form: play.data.Form[_]) = if(editable && SepaPaymentForm.isFieldEnabled(fieldName, user, pmtType(form))) '_a -> false else ('readonly -> true)
  /**
   * mandatoryClassName gives the class mandatory only when the field is also open for editing, so
   * a locked field listed as mandatory gets an empty class instead.
   */
  private def mandatoryClassName(fieldName: String, editable: java.lang.Boolean)(implicit req: Http.Request, form: play.data.Form[_]) = if(editable && SepaPaymentForm.isFieldEnabled(fieldName, user, pmtType(form))) "mandatory" else ""
  /**
   * mandatoryClass first checks the field name against mandatoryFields; asScala wraps the Java set
   * and apply tests membership. Example with editable true, set {recipientTown} and isFieldEnabled
   * true: recipientTown gets '_class -> "mandatory" and recipientStreet gets '_a -> null. With
   * editable false, recipientTown gets '_class -> "". A null set marks no field.
   */
  private def mandatoryClass(fieldName: String, mandatoryFields: java.util.Set[String], editable: java.lang.Boolean)(implicit req: Http.Request, form: play.data.Form[_]) = if(mandatoryFields != null && mandatoryFields.asScala(fieldName)) '_class -> mandatoryClassName(fieldName, editable) else ('_a -> null)

}

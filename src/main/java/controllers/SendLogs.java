/*
 * Lets a signed-in user upload diagnostic data. index shows the form, and sendLogs builds a ZIP
 * off the request thread on the class-loader execution context and streams it straight into the
 * body of an HTTPS request. The archive holds an optional README.TXT with the user's message, the
 * file of the root logger's FILE appender, and the files in the user's ebicstraces workspace
 * folder. The server's reply must match a fixed upload-done line; any other reply, or an I/O or
 * URI error, redirects home with an error flash.
 */
package controllers;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.FileAppender;

import controllers.util.BLLoggerPlay;

import de.garvovio.banking.api.BankingApiMessages;
import de.garvovio.banking.api.Util;
import de.garvovio.banking.database.vo.User;
import de.garvovio.ebics.client.EbicsHttpEngineImpl;
import de.garvovio.io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import models.SendLogsForm;

import org.slf4j.LoggerFactory;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.settings.sendlogs;

@Security.Authenticated(Authenticator.class)
public final class SendLogs extends Controller {

  private final MessagesApi messagesApi;
  private final FormFactory formFactory;
  private final ClassLoaderExecutionContext executionContext;

  @Inject
  public SendLogs(MessagesApi messagesApi,FormFactory formFactory,ClassLoaderExecutionContext executionContext) {
    this.messagesApi = messagesApi;
    this.formFactory = formFactory;
    this.executionContext = executionContext;
  }
  
  public Result index(Http.Request request) {
    return ok(sendlogs.render(formFactory.form(SendLogsForm.class),request,messagesApi.preferred(request)));
  } // index()

  /**
   * Form binding, user and messages are resolved on the request thread before going async; the
   * task uses only these final values. The web license id is appended directly to the base
   * address, so the base must end with a slash.
   */
  public CompletionStage<Result> sendLogs(Http.Request request) {
    final User user = User.getUser(request.attrs().get(Security.USERNAME));
    final Messages messages = messagesApi.preferred(request);
    final Form<SendLogsForm> form = formFactory.form(SendLogsForm.class).bindFromRequest(request);

    return CompletableFuture.supplyAsync(() -> {
      String message = form.get().buildMessage(user);

      HttpsURLConnection c = null;
      ZipOutputStream zip = null;
      try {
        URI url = new URI(System.getProperty("de.garvovio.banking.licenseServer",
                                             "https://uploads.example/license/upload/") + user.getWebLicense().getId());
        c = (HttpsURLConnection)url.toURL().openConnection();
        // The connection uses the EBICS client's SSL socket factory.
        EbicsHttpEngineImpl.setSSLSocketFactory(c);

        // Enabling output makes HttpURLConnection send a request body, which it does as a POST.
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();

        zip = new ZipOutputStream(out);
        // A non-empty message goes both into the archive comment and into README.TXT; an empty one
        // adds neither.
        if(!message.isEmpty())  zip.setComment(message);

        if(!message.isEmpty()) {
          zip.putNextEntry(new ZipEntry("README.TXT"));
          zip.write(message.getBytes(StandardCharsets.UTF_8));
          zip.closeEntry();
        } // if

        Logger root = (Logger)LoggerFactory.getLogger("ROOT");
        // The log path comes from the appender named FILE on logback's root logger, and it is
        // added only when that path is a regular file.
        FileAppender<?> appender = (FileAppender<?>)root.getAppender("FILE");

        File f = new File(appender.getFile());
        if(f.isFile()) {
          ZipEntry e = new ZipEntry(f.getName());
          e.setTime(f.lastModified());
          zip.putNextEntry(e);
          try(FileInputStream in = new FileInputStream(f)) {
            Streams.copy(in,zip,false);
          } // try

          zip.closeEntry();
        } // if

        File[] logs = null;
        File tracesDir = new File(new File(Util.WORKSPACEDIR,"ebicstraces"),
                                  String.valueOf(user.getId()));
        // listFiles is called only for an existing directory. Subdirectories are skipped and each
        // file is stored under "ebicstraces/" with its modification time.
        if(tracesDir.isDirectory())  logs = tracesDir.listFiles();
        if(logs != null) {
          for(File file: logs) {
            if(file.isDirectory())  continue;

            try(FileInputStream in = new FileInputStream(file)) {
              ZipEntry e = new ZipEntry("ebicstraces/" + file.getName());
              e.setTime(file.lastModified());
              zip.putNextEntry(e);
              Streams.copy(in,zip,false);
            } // try

            zip.closeEntry();
          } // for
        } // if

        // Closing the ZIP writes its central directory and closes the connection's output stream,
        // which ends the request body before the response is read.
        zip.close();

        InputStream response = c.getInputStream();
        String msg = new String(Streams.readAll(response),StandardCharsets.US_ASCII);
        // The reply must equal this line, CRLF included, apart from letter case. Any other text is
        // logged and shown to the user.
        if(!msg.equalsIgnoreCase("<html><body>Upload done.</body></html>\r\n")) {
          BLLoggerPlay.error("An error occurred while sending Logs: " + msg);
          return redirect(routes.Application.index())
            .flashing("error",messages.at("sendlogs.error",msg));
        } // if
        response.close();

        return redirect(routes.Application.index())
            .flashing("success",BankingApiMessages.getString(
              messages.lang().locale(),"GeneralMessages.sendTracesDone"));
      } catch(IOException | URISyntaxException e) {
        BLLoggerPlay.error("An error occurred while sending Logs",e);
        Util.closeStream(zip);
        if(c != null)  c.disconnect();
        return redirect(routes.Application.index())
          .flashing("error",messages.at("sendlogs.error",e.toString()));
      } // try/catch
    },executionContext.current());
  } // sendLogs()

} // class SendLogs

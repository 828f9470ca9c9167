package controllers;

import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.setupUnauthenticated;

/**
 * Setup wizard authenticator
 * Allows the setup process only for the first visitor, recognized by the
 * IP address stored in his session on the first visit.
 */
public class SetupAuthenticator extends Security.Authenticator {

  /**
   * Static, so it is shared by every instance and request. The first visitor's address stays
   * recorded until the application restarts.
   */
  private static String IP_ADDRESS;
  
  private static final String SESSION_KEY = "SETUP";

  private final Environment environment;
  private final MessagesApi messagesApi;

  @Inject
  public SetupAuthenticator(Environment environment,MessagesApi messagerApi) {
    this.environment = environment;
    this.messagesApi = messagerApi;
  }

  /**
   * Nobody is authenticated once setup is complete or before the first visit. Otherwise the
   * session value must equal the recorded address, and that address becomes the username.
   */
  @Override
  public Optional<String> getUsername(Http.Request req) {
    if(Setup.setupComplete(environment))  return Optional.empty();
    if(IP_ADDRESS == null)  return Optional.empty();

    final String user = req.session().get(SESSION_KEY).orElse(null);
    if(IP_ADDRESS.equals(user))  return Optional.of(user);
    return Optional.empty();
  } // getUsername()

  @Override
  public Result onUnauthorized(Http.Request request) {
    Messages messages = messagesApi.preferred(request);
    if(Setup.setupComplete(environment)) {
      String flash = messages.at("setup.alreadycompleted");
      return redirect(routes.Application.index()).flashing("info",flash);
    } // if

    // The first unauthorized request claims the setup. The address goes into the session so the
    // redirected request passes getUsername. Later visitors get the page showing the recorded
    // address.
    if(IP_ADDRESS == null) {
      // first visit, store IP address in session (cookie)
      IP_ADDRESS = request.remoteAddress();
      return redirect(routes.Setup.index()).addingToSession(request,SESSION_KEY,IP_ADDRESS);
    } // if

    return ok(setupUnauthenticated.render(IP_ADDRESS,request,messages));
  } // onUnauthorized()

} // class SetupAuthenticator

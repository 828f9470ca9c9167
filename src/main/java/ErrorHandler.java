/*
 * Turns Play client and server errors into rendered error pages in the request's preferred
 * language, each returned as an already completed future. Bad-request and other client errors
 * share one template, with the original status kept for the latter. Forbidden answers with the
 * unauthorized page, and production server errors show the exception id. Not-found gets a custom
 * page only in production and falls back to the parent handler elsewhere.
 */
import com.typesafe.config.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import play.Environment;
import play.api.OptionalSourceMapper;
import play.api.UsefulException;
import play.api.routing.Router;
import play.http.DefaultHttpErrorHandler;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

import views.html.errorPages.badRequest;
import views.html.errorPages.internalServerError;
import views.html.errorPages.notFound;
import views.html.errorPages.unauthorized;

/** Custom error handler for client and server errors */
@Singleton
public class ErrorHandler extends DefaultHttpErrorHandler {
  private final Environment environment;
  private final MessagesApi messagesApi;

  /** Create a new instance with needed parameters */
  @Inject
  public ErrorHandler(Config configuration, Environment environment, OptionalSourceMapper sourceMapper,
      Provider<Router> routes, MessagesApi messagesApi) {
    // The parent keeps configuration, source mapper and router for the default pages it still
    // renders.
    super(configuration, environment, sourceMapper, routes);
    // Kept so onNotFound can tell production from other modes.
    this.environment = environment;
    this.messagesApi = messagesApi;
  }

  /** {@inheritDoc} */
  @Override
  protected CompletionStage<Result> onBadRequest(Http.RequestHeader request, String message) {
    // withBody(null) turns the header into a full request for the template; the message text is
    // not shown.
    return CompletableFuture.completedFuture(Results.badRequest(
        badRequest.render(request.method(), request.withBody(null), messagesApi.preferred(request))));
  }

  /** {@inheritDoc} */
  @Override
  protected CompletionStage<Result> onForbidden(Http.RequestHeader request, String message) {
    return CompletableFuture.completedFuture(Results
        .forbidden(unauthorized.render(request.withBody(null), messagesApi.preferred(request))));
  }

  /** {@inheritDoc} */
  @Override
  protected CompletionStage<Result> onNotFound(Http.RequestHeader request, String message) {
    if (environment.isProd()) {
      return CompletableFuture.completedFuture(Results.notFound(
          notFound.render(request.method(), request.withBody(null), messagesApi.preferred(request))));
    } else {
      // Outside production the parent renders its own not-found page.
      return super.onNotFound(request, message);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected CompletionStage<Result> onOtherClientError(Http.RequestHeader request, int statusCode, String message) {
    // The given status passes through unchanged, so a 413 still answers 413 but with the
    // bad-request page.
    return CompletableFuture.completedFuture(Results.status(statusCode, //
        badRequest.render(request.method(), request.withBody(null), messagesApi.preferred(request))));
  }

  /** {@inheritDoc} */
  @Override
  protected CompletionStage<Result> onProdServerError(Http.RequestHeader request, UsefulException exception) {
    // Only the exception id reaches the page, so users can quote it without seeing details.
    return CompletableFuture.completedFuture(Results.internalServerError(
        internalServerError.render(exception.id, request.withBody(null), messagesApi.preferred(request))));
  }
}

/*
 * Tests of the program's error pages that fetch the HTTP error handler once from the test
 * application's injector and call it directly with fake requests rather than routing to a failing
 * page. Each test awaits the handler's result for at most 30 seconds, then checks the status and
 * that the page holds the localized text from ProgramUnderTest.message. The last test builds a
 * second handler of the same class by reflection in production mode, the only mode with the custom
 * 404 and 500 pages.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import java.util.concurrent.TimeUnit;

import com.typesafe.config.Config;

import javax.inject.Provider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.Environment;
import play.Mode;
import play.api.OptionalSourceMapper;
import play.api.routing.Router;
import play.http.HttpErrorHandler;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * The error pages of the program (views.html.errorPages) as the configured ErrorHandler returns them: each
 * keeps its status and shows its own text inside the page layout.
 */
class ErrorPagesTest {

    /**
     * Set once in start and shared by every test.
     */
    private static HttpErrorHandler handler;

    @BeforeAll
    static void start() {
        handler = ProgramUnderTest.app().injector().instanceOf(HttpErrorHandler.class);
    }

    private static Http.RequestHeader request(String method) {
        // The path is arbitrary; the English Accept-Language fixes the language the handler picks
        // its texts in.
        return Helpers.fakeRequest(method, "/somewhere").header("Accept-Language", "en").build();
    }

    private static Result clientError(String method, int status) throws Exception {
        // Waiting with a timeout makes a handler that never completes fail with a TimeoutException
        // instead of hanging the run.
        return handler.onClientError(request(method), status, "test").toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    @Test
    void badRequestSaysWhetherTheFormMustBeSentAgain() throws Exception {
        Result get = clientError("GET", 400);
        assertEquals(400, get.status());
        String getPage = contentAsString(get);
        assertTrue(getPage.contains(ProgramUnderTest.message("badRequest")), getPage);
        assertTrue(getPage.contains("href=\"/\""), getPage);

        // Same status as the GET above; only the method differs, and that switches the text to the
        // resend-the-form message.
        Result post = clientError("POST", 400);
        assertTrue(contentAsString(post).contains(ProgramUnderTest.message("badRequest.post")), contentAsString(post));
    }

    @Test
    void forbiddenShowsTheNoPermissionPage() throws Exception {
        Result result = clientError("GET", 403);
        assertEquals(403, result.status());
        assertTrue(contentAsString(result).contains(ProgramUnderTest.message("unauthorized")), contentAsString(result));
    }

    @Test
    void otherClientErrorsKeepTheirStatusWithTheBadRequestPage() throws Exception {
        // 405 stands for a client error without its own page: the status is kept while the body is
        // the bad-request page.
        Result result = clientError("GET", 405);
        assertEquals(405, result.status());
        assertTrue(contentAsString(result).contains(ProgramUnderTest.message("badRequest")), contentAsString(result));
    }

    @Test
    void inProductionUnknownPagesAndServerErrorsGetTheProgramsPages() throws Exception {
        // The custom 404 page and the 500 page with the exception id are the production server's only.
        // The program's ErrorHandler (in the default package) as the production server builds it.
        HttpErrorHandler prod = (HttpErrorHandler) handler.getClass().getConstructor(Config.class, Environment.class, OptionalSourceMapper.class,
                Provider.class, MessagesApi.class).newInstance(ProgramUnderTest.app().config(), new Environment(new java.io.File("."), Mode.PROD),
                new OptionalSourceMapper(scala.Option.empty()), (Provider<Router>) () -> ProgramUnderTest.app().injector().instanceOf(Router.class),
                ProgramUnderTest.app().injector().instanceOf(MessagesApi.class));
        // Reaching here means the constructor with exactly those five parameter types exists, or
        // getConstructor would have thrown NoSuchMethodException.
        Result notFound = prod.onClientError(request("GET"), 404, "test").toCompletableFuture().get(30, TimeUnit.SECONDS);
        assertEquals(404, notFound.status());
        assertTrue(contentAsString(notFound).contains(ProgramUnderTest.message("notFound")), contentAsString(notFound));

        Result error = prod.onServerError(request("GET"), new IllegalStateException("test")).toCompletableFuture().get(30, TimeUnit.SECONDS);
        assertEquals(500, error.status());
        String page = contentAsString(error);
        // "@@" goes in as the message argument, so splitting on it yields the text before and
        // after the exception id; "A {0} B" gives ["A ", " B"], and the check holds whatever id
        // the handler inserts.
        String[] text = ProgramUnderTest.message("internalServerError", "@@").split("@@");
        assertTrue(page.contains(text[0]) && page.contains(text[1]), page);
    }
}

package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static play.test.Helpers.contentAsString;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import play.http.HttpErrorHandler;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * The error pages of the program (views.html.errorPages) as the configured ErrorHandler returns them: each
 * keeps its status and shows its own text inside the page layout.
 */
class ErrorPagesTest {

    private static HttpErrorHandler handler;

    @BeforeAll
    static void start() {
        handler = ProgramUnderTest.app().injector().instanceOf(HttpErrorHandler.class);
    }

    private static Http.RequestHeader request(String method) {
        return Helpers.fakeRequest(method, "/somewhere").header("Accept-Language", "en").build();
    }

    private static Result clientError(String method, int status) throws Exception {
        return handler.onClientError(request(method), status, "test").toCompletableFuture().get(30, TimeUnit.SECONDS);
    }

    @Test
    void badRequestSaysWhetherTheFormMustBeSentAgain() throws Exception {
        Result get = clientError("GET", 400);
        assertEquals(400, get.status());
        String getPage = contentAsString(get);
        assertTrue(getPage.contains(ProgramUnderTest.message("badRequest")), getPage);
        assertTrue(getPage.contains("href=\"/\""), getPage);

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
        Result result = clientError("GET", 405);
        assertEquals(405, result.status());
        assertTrue(contentAsString(result).contains(ProgramUnderTest.message("badRequest")), contentAsString(result));
    }
}

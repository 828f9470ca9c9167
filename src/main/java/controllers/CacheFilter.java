/*
 * Play filter that adds a Cache-Control header to every response once the downstream stage
 * completes. Requests whose URI starts with prefixToIgnore may be cached for a day; all others are
 * marked not cacheable.
 */
package controllers;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.pekko.stream.Materializer;

import play.mvc.Filter;
import play.mvc.Http;
import play.mvc.Result;

public class CacheFilter extends Filter {

    /**
     * URIs with this prefix are the ones made cacheable. The match is a plain prefix test, so
     * "/assetsX" qualifies too.
     */
    public static String prefixToIgnore = "/assets";

    @Inject
    public CacheFilter(Materializer mat) {
        super(mat);
    }

    public CompletionStage<Result> apply(
            Function<Http.RequestHeader, CompletionStage<Result>> next,
            Http.RequestHeader rh) {
                if(rh.uri().startsWith(prefixToIgnore)) {
                    // Cache content
                    return next.apply(rh).thenApply(result -> {
                        // 86400 seconds is 24 hours.
                        return result.withHeader("Cache-Control", "max-age=86400");
                   });
                } else {
                    // don't cache
                    return next.apply(rh).thenApply(result -> {
                        return result.withHeader(
                            "Cache-Control",
                            "no-cache, no-store, must-revalidate, pre-check=0, post-check=0, max-age=0, s-maxage=0");
                    });
                }
    }
}

/*
 * Logback filter that denies any event whose exception has a direct cause that is an SSLException
 * reporting a certificate_unknown alert; every other event gets NEUTRAL, leaving the decision to
 * other filters.
 */
package controllers.util;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import javax.net.ssl.SSLException;

/**
 * A log filter for logback that drops events caused by a "certificate_unknown" TLS alert.
 */
public class LogFilter extends Filter<ILoggingEvent> {

	@Override
	public FilterReply decide(ILoggingEvent event) {
		IThrowableProxy throwableProxy = event.getThrowableProxy();
		if (throwableProxy == null) {
			return FilterReply.NEUTRAL;
		}
		
		// Only the concrete ThrowableProxy exposes the original Throwable, so other proxy
		// implementations pass through.
		if (!(throwableProxy instanceof ThrowableProxy)) {
			return FilterReply.NEUTRAL;
		}
		
		ThrowableProxy throwableProxyImpl = (ThrowableProxy) throwableProxy;
		Throwable throwable = throwableProxyImpl.getThrowable();
		if (throwable == null) {
			return FilterReply.NEUTRAL;
		}
		// Only the immediate cause is checked, not the exception itself or deeper causes; a null
		// message is ruled out before contains is called.
		Throwable cause = throwable.getCause();
		if (cause instanceof SSLException && cause.getMessage() != null &&
			cause.getMessage().contains("Received fatal alert: certificate_unknown")) {
			return FilterReply.DENY;
		}
		return FilterReply.NEUTRAL;
	}

}

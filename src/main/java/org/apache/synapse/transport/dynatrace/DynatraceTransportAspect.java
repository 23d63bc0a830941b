/*
 * Reports the passthrough ServerWorker's two request-processing methods to Dynatrace. Each around
 * advice checks a message property, so only the first advice to see a MessageContext marks it with
 * its Type. The non-entity advice then builds a DynatraceTransport and wraps the real call with
 * trackingStart, trackingError and trackingEnd. The entity advice only attaches the source request
 * URI as a custom attribute after the call. One aspect instance is created at class initialization
 * and returned by aspectOf.
 */
package org.apache.synapse.transport.dynatrace;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.transport.passthru.ServerWorker;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Aspect to hijack the life of specific methods inside ServerWorker class
 * 
 */
@Aspect
public class DynatraceTransportAspect {

	/**
	 * Logger
	 * */
	private static final Log LOGGER = LogFactory.getLog(DynatraceTransportAspect.class);
	
	/**
	 * Message property key marking a request as already tracked
	 */
	private static final String TRACKER = "__" + DynatraceTransportAspect.class.getSimpleName();
	
	/**
	 * Type of request
	 */
	protected enum Type {
		ENTITY, NON_ENTITY
	}

	/**
	 * Binds the first MessageContext argument and the executing ServerWorker, so the advice can
	 * read both.
	 */
	@Pointcut("within(org.apache.synapse.transport.passthru.ServerWorker) && execution(* processEntityEnclosingRequest(org.apache.axis2.context.MessageContext,*)) && args(message,*) && this(worker)")
	public void processEntityEnclosingRequestPointCut(MessageContext message, ServerWorker worker) {
	}
	
	/**
	 * Here the MessageContext is the second argument of the intercepted method.
	 */
	@Pointcut("within(org.apache.synapse.transport.passthru.ServerWorker) && execution(* processNonEntityEnclosingRESTHandler(*,org.apache.axis2.context.MessageContext,*)) && args(*,message,*) && this(worker)")
	public void processNonEntityEnclosingRESTHandlerPointCut(MessageContext message, ServerWorker worker) {
	}

	@Around("processEntityEnclosingRequestPointCut(message,worker)")
	public void processEntityEnclosingRequestAdvice(ProceedingJoinPoint pjp, MessageContext message, ServerWorker worker) throws Throwable {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Around start processEntityEnclosingRequestAdvice");
		}
		
		// A context already marked by either advice keeps its first Type and is not marked again.
		if (message.getProperty(TRACKER) == null) {
			message.setProperty(TRACKER, Type.ENTITY);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Processing before processEntityEnclosingRequest");
			}
		}
		
		// Any Throwable from the intercepted method is logged and rethrown, so the caller sees
		// the failure.
		try {
			pjp.proceed();
		} catch (Throwable ex) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(ex.getMessage(), ex);
			}
			throw ex;
		} finally {
			// Runs whether or not proceed failed, and reads the URI from the worker's source
			// request.
			DynatraceTransport.getOneAgentSdk().addCustomRequestAttribute("WSO2_URI", worker.getSourceRequest().getUri());
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Around stop processEntityEnclosingRequestAdvice");
		}
	}
	
	@Around("processNonEntityEnclosingRESTHandlerPointCut(message,worker)")
	public void processNonEntityEnclosingRESTHandlerAdvice(ProceedingJoinPoint pjp, MessageContext message, ServerWorker worker) throws Throwable {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Around start processNonEntityEnclosingRESTHandlerAdvice");
		}
		
		DynatraceTransport transport = null;

		// When the message is already marked, transport stays null and the call proceeds without
		// start, error or end tracking.
		if (message.getProperty(TRACKER) == null) {
			message.setProperty(TRACKER, Type.NON_ENTITY);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Processing before processNonEntityEnclosingRESTHandler");
			}
			transport = DynatraceTransport.createDynatraceTransport(message, worker.getSourceRequest().getMethod(), worker);
		}
		
		if (transport != null) {
			// Starting before proceed lets the tracked span cover the whole handler call.
			transport.trackingStart();
		}
		
		try {
			pjp.proceed();
		} catch (Throwable ex) {
			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn(ex.getMessage(), ex);
			}
			if (transport != null) {
				transport.trackingError(ex);
			}
			throw ex;
		} finally {
			if (transport != null) {
				// Ending in finally means trackingEnd follows both a normal return and the
				// trackingError path.
				transport.trackingEnd();
			}
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Around stop processNonEntityEnclosingRESTHandlerAdvice");
		}
	}

	public static DynatraceTransportAspect aspectOf() {
		// The instance is null only when its creation failed, so the stored failure is passed on
		// as the cause.
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("org.apache.synapse.transport.dynatrace.DynatraceTransportAspect", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	// Aspect implementation
	private static Throwable ajc$initFailureCause;
	public static DynatraceTransportAspect ajc$perSingletonInstance;
	static {
		try {
			ajc$postClinit();
		} catch (Throwable cause) {
			ajc$initFailureCause = cause;
		}
	}
	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new DynatraceTransportAspect();
	}
}

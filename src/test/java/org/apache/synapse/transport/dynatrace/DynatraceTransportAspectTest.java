/*
 * Tests the aspect woven around the two request-processing methods of ServerWorker. Non-entity
 * requests get a web-request trace that carries the headers and remote address and is started and
 * then ended; entity requests get a custom URI attribute instead. Each handled message is marked
 * under a property key, and a message that is already marked is not traced again. Handler failures
 * are reported on the tracer and rethrown. All tests share the static SDK and tracer mocks.
 */
package org.apache.synapse.transport.dynatrace;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;

import java.util.Collections;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.transport.passthru.ServerWorker;
import org.apache.synapse.transport.passthru.SourceRequest;
import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.MockedStatic;

import com.dynatrace.oneagent.sdk.OneAgentSDKFactory;
import com.dynatrace.oneagent.sdk.api.IncomingWebRequestTracer;
import com.dynatrace.oneagent.sdk.api.OneAgentSDK;

public class DynatraceTransportAspectTest {

	/**
	 * Message property where the aspect records a Type value for each message it has handled.
	 */
	private static final String TRACKER = "__DynatraceTransportAspect";

	private static final OneAgentSDK SDK = mock(OneAgentSDK.class);

	private static final IncomingWebRequestTracer TRACER = mock(IncomingWebRequestTracer.class);

	/**
	 * JUnit builds a new instance for each test, so every test starts with an unmarked message.
	 */
	private final MessageContext message = new MessageContext();

	@BeforeClass
	public static void handInSdk() {
		when(SDK.traceIncomingWebRequest(any(), anyString(), anyString())).thenReturn(TRACER);
		// DynatraceTransport's static fields are set when the class first initializes, so calling
		// it inside this scope stores the SDK mock for good.
		try (MockedStatic<OneAgentSDKFactory> factory = mockStatic(OneAgentSDKFactory.class)) {
			factory.when(OneAgentSDKFactory::createInstance).thenReturn(SDK);
			DynatraceTransport.getOneAgentSdk();
		}
	}

	@Before
	public void clear() {
		// Clears only the recorded calls and keeps the traceIncomingWebRequest stubbing, because
		// the mocks outlive each test.
		clearInvocations(SDK, TRACER);
	}

	@Test
	public void nonEntityRequestIsTraced() {
		message.setProperty(MessageContext.TRANSPORT_HEADERS, Collections.singletonMap("X-dynatrace", "tag"));
		message.setProperty(MessageContext.REMOTE_ADDR, "127.0.0.1");
		// A null envelope is accepted because the advice runs around the call and the worker's own
		// body is empty.
		new ServerWorker(new SourceRequest("GET", "/orders")).processNonEntityEnclosingRESTHandler(null, message, false);
		verify(SDK).traceIncomingWebRequest(any(), eq("/orders"), eq("GET"));
		verify(TRACER).addRequestHeader("X-dynatrace", "tag");
		verify(TRACER).setRemoteAddress("127.0.0.1");
		InOrder order = inOrder(TRACER);
		order.verify(TRACER).start();
		order.verify(TRACER).end();
		assertEquals(DynatraceTransportAspect.Type.NON_ENTITY, message.getProperty(TRACKER));
	}

	@Test
	public void entityRequestGetsUri() {
		new ServerWorker(new SourceRequest("POST", "/orders")).processEntityEnclosingRequest(message, false);
		verify(SDK).addCustomRequestAttribute("WSO2_URI", "/orders");
		verify(SDK, never()).traceIncomingWebRequest(any(), any(), any());
		assertEquals(DynatraceTransportAspect.Type.ENTITY, message.getProperty(TRACKER));
	}

	@Test
	public void markedMessageIsNotTracedAgain() {
		// Pre-marking the message as ENTITY must suppress tracing and leave the mark unchanged.
		message.setProperty(TRACKER, DynatraceTransportAspect.Type.ENTITY);
		new ServerWorker(new SourceRequest("GET", "/orders")).processNonEntityEnclosingRESTHandler(null, message, false);
		verify(SDK, never()).traceIncomingWebRequest(any(), any(), any());
		assertEquals(DynatraceTransportAspect.Type.ENTITY, message.getProperty(TRACKER));
	}

	@Test
	public void failingHandlerIsReportedAndRethrown() throws Throwable {
		Exception failure = new IllegalStateException("handler failed");
		ProceedingJoinPoint pjp = mock(ProceedingJoinPoint.class);
		when(pjp.proceed()).thenThrow(failure);
		// Calls the advice directly with a join point whose proceed throws, so the failure path
		// can be tested without weaving.
		DynatraceTransportAspect aspect = DynatraceTransportAspect.aspectOf();
		ServerWorker worker = new ServerWorker(new SourceRequest("GET", "/orders"));
		assertSame(failure, assertThrows(Throwable.class, () -> aspect.processNonEntityEnclosingRESTHandlerAdvice(pjp, message, worker)));
		InOrder order = inOrder(TRACER);
		order.verify(TRACER).error(failure);
		order.verify(TRACER).end();
		// The entity advice must also rethrow the same exception.
		assertSame(failure, assertThrows(Throwable.class, () -> aspect.processEntityEnclosingRequestAdvice(pjp, message, worker)));
	}
}

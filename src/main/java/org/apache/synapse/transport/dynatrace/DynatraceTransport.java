package org.apache.synapse.transport.dynatrace;

import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.synapse.transport.passthru.ServerWorker;

import com.dynatrace.oneagent.sdk.OneAgentSDKFactory;
import com.dynatrace.oneagent.sdk.api.IncomingWebRequestTracer;
import com.dynatrace.oneagent.sdk.api.OneAgentSDK;
import com.dynatrace.oneagent.sdk.api.infos.WebApplicationInfo;

/**
 * Traces one request of the ServerWorker as an incoming web request
 * 
 */
public class DynatraceTransport {

	/**
	 * OneAgent SDK of the process
	 */
	private static final OneAgentSDK ONE_AGENT_SDK = OneAgentSDKFactory.createInstance();

	/**
	 * Web application that the passthru transport's requests belong to
	 */
	private static final WebApplicationInfo WEB_APPLICATION = ONE_AGENT_SDK.createWebApplicationInfo("PassThroughHttp", "ServerWorker", "/");

	/**
	 * Tracer of the request
	 */
	private final IncomingWebRequestTracer tracer;

	/**
	 * @param tracer tracer of the request
	 */
	private DynatraceTransport(IncomingWebRequestTracer tracer) {
		this.tracer = tracer;
	}

	/**
	 * @return the OneAgent SDK of the process
	 */
	public static OneAgentSDK getOneAgentSdk() {
		return ONE_AGENT_SDK;
	}

	/**
	 * Traces the worker's source request with the given method, its transport headers and its
	 * remote address, where the message holds them.
	 */
	public static DynatraceTransport createDynatraceTransport(MessageContext message, String method, ServerWorker worker) {
		IncomingWebRequestTracer tracer = ONE_AGENT_SDK.traceIncomingWebRequest(WEB_APPLICATION, worker.getSourceRequest().getUri(), method);
		Object headers = message.getProperty(MessageContext.TRANSPORT_HEADERS);
		if (headers instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) headers).entrySet()) {
				tracer.addRequestHeader(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
			}
		}
		Object remoteAddress = message.getProperty(MessageContext.REMOTE_ADDR);
		if (remoteAddress != null) {
			tracer.setRemoteAddress(remoteAddress.toString());
		}
		return new DynatraceTransport(tracer);
	}

	/**
	 * Starts the tracer
	 */
	public void trackingStart() {
		tracer.start();
	}

	/**
	 * Reports the throwable on the tracer
	 */
	public void trackingError(Throwable ex) {
		tracer.error(ex);
	}

	/**
	 * Ends the tracer
	 */
	public void trackingEnd() {
		tracer.end();
	}
}

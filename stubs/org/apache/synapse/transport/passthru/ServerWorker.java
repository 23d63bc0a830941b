/*
 * Stands in for the host's passthru transport: the worker whose two request-processing methods
 * the aspect weaves. Their bodies stand in for the host's own processing.
 */
package org.apache.synapse.transport.passthru;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.MessageContext;

public class ServerWorker {

	private final SourceRequest request;

	public ServerWorker(SourceRequest request) {
		this.request = request;
	}

	public SourceRequest getSourceRequest() {
		return request;
	}

	public void processEntityEnclosingRequest(MessageContext msgContext, boolean isRestDispatching) {
	}

	public void processNonEntityEnclosingRESTHandler(SOAPEnvelope soapEnvelope, MessageContext msgContext, boolean isRestDispatching) {
	}
}

/*
 * Stands in for the host's passthru transport: the source request of a ServerWorker, with only
 * the method and URI that the aspect reads.
 */
package org.apache.synapse.transport.passthru;

public class SourceRequest {

	private final String method;

	private final String uri;

	public SourceRequest(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}
}

/*
 * Stands in for the host: hands each METHOD URI pair of the command line to a ServerWorker, POST
 * and PUT as entity-enclosing requests, the other methods to the non-entity REST handler.
 */
package org.apache.synapse.transport.passthru;

import org.apache.axis2.context.MessageContext;

public class Example {

	public static void main(String[] args) {
		for (int i = 0; i + 1 < args.length; i += 2) {
			ServerWorker worker = new ServerWorker(new SourceRequest(args[i], args[i + 1]));
			if ("POST".equals(args[i]) || "PUT".equals(args[i])) {
				worker.processEntityEnclosingRequest(new MessageContext(), false);
			} else {
				worker.processNonEntityEnclosingRESTHandler(null, new MessageContext(), false);
			}
		}
	}
}

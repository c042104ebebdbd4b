/*
 * Accepts connections on the given server socket in its own thread, which the constructor starts,
 * and hands each accepted socket to a new ServiceForClient thread along with the shared request
 * handler.
 */
package weltavo.transport.socket;

import weltavo.chord.IfcCallback;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class NewClientListener extends Thread {
	
	private ServerSocket server;
	private IfcCallback requestHandler;
	
	public void callStop() {
		server = null;
	}

	public NewClientListener (ServerSocket server, IfcCallback requestHandler) {
		this.server = server;
		this.requestHandler = requestHandler;
		start();
	}	
	
	@Override
	public void run() {
		// The loop ends when callStop clears the field or the socket is closed; a closed socket
		// makes accept throw, and the continue brings control back to this check.
		while(server != null && (! server.isClosed())) {

			Socket newClient;

			try {
				newClient = server.accept();
			}
			catch (IOException e) {
				continue;
			}

			/*
			 * kazdemu przybyszowi zglebiamy tozsamosc na osobnym watku:
			 */
			new ServiceForClient(newClient, requestHandler);
		}
	}
}

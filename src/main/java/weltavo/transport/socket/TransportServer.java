/*
 * Binds a ServerSocket to the given port and starts a NewClientListener thread that accepts
 * connections for the request handler. stopService closes the socket and tells the listener to
 * stop.
 */
package weltavo.transport.socket;

import weltavo.chord.IfcCallback;
import weltavo.chord.IfcTransportServer;

import java.io.IOException;
import java.net.ServerSocket;

public class TransportServer implements IfcTransportServer {

	NewClientListener ncl;
	IfcCallback requestHandler;
	ServerSocket server;

	@Override
	public Object cclone() {
		TransportServer result = new TransportServer();

		// The copy starts without a socket, handler or listener, so it must be started on its own.
		result.server = null;
		result.requestHandler = null;
		result.ncl = null;

		return(result);
	}

	@Override
	public boolean startService(Short port, IfcCallback requestHandler) {
		this.requestHandler = requestHandler;
		
		try {
			server = new ServerSocket(port);
		} catch (IOException e1) {
			// A bind failure goes both to the handler's failure and to the caller through the
			// false result.
			requestHandler.failure(e1, null);
			e1.printStackTrace();
			return(false);
		}
		
		ncl = new NewClientListener(server, requestHandler);
		return(true);
	}

	@Override
	public boolean stopService() {
		try {
			if(server != null)
				server.close();
		} catch (IOException e) {
			e.printStackTrace();
			return(false);
		}
		
		server = null;
		// Closing the socket already ends the listener's loop, and callStop also clears the
		// listener's reference to it.
		if(ncl != null)
			ncl.callStop();
		
		return(true);
	}	
}

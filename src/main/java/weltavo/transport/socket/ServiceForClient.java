/*
 * Serves one accepted connection on its own thread. It reads a single serialized TransportPacket
 * and passes its command and argument to the request handler, together with a reply callback. That
 * callback writes the answer on the same socket: a TransportPacket when it gets null data, or the
 * raw bytes when it gets a byte array. The keepService flag is shared by the read loop and the
 * reply callback, and the error paths both close the socket and clear that flag.
 */
package weltavo.transport.socket;

import weltavo.chord.IfcCallback;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

class ServiceForClient extends Thread {

	private boolean keepService = true;

	private Socket client;

	private IfcCallback requestHandler;

	public ServiceForClient (Socket client, IfcCallback requestHandler) {
		this.client = client;
		this.requestHandler = requestHandler;
		start();
	}

	@Override
	public void run() {
		while(keepService) {
			try {
				ObjectInputStream in = new ObjectInputStream( client.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Only TransportPacket may be deserialized; any other class name in the
						// stream raises InvalidClassException before that class is loaded, and the
						// IOException handler then ends the service.
						if (!TransportPacket.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class in stream");
						}
						return super.resolveClass(desc);
					}
				};

				try {
					TransportPacket receivedPacket = (TransportPacket) in.readObject();
					processRequest(receivedPacket);
				} catch (IOException e) {
					e.printStackTrace();
					keepService = false;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					keepService = false;
				} finally {
					in.close();
				}

			} catch (EOFException e) {
				keepService = false;
			} catch (IOException e) {
				keepService = false;
			} finally {
				try {
					client.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// only one request is served per connection
			keepService = false;
		}
	}
	
	public void processRequest(TransportPacket requestPacket) {
		requestHandler.success(
				requestPacket.command, requestPacket.argument,
				new IfcCallback() {

			@Override
			public void success(String command, String argument, Object callback) {
				// The third argument picks the reply form: null sends command and argument back as
				// a TransportPacket, a byte array is written unframed, and any other type fails
				// this cast with ClassCastException.
				byte[] binaryData = (byte[]) callback;
				if (binaryData == null) {
					try {
						ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
						// Flushing right after construction sends the serialization header, which
						// the client's ObjectInputStream constructor waits to read.
						out.flush();

						try {
							
							out.writeObject(new TransportPacket(command, argument));
						} catch (IOException e) {
							client.close();
							keepService = false;
						} finally {
							// Closing this stream also closes the socket output and the socket, so
							// the client's read ends after the packet.
							out.close();
						}

					} catch (IOException e) {
						try {
							client.close();
							keepService = false;
						} catch (IOException e1) {
							keepService = false;
						}
					}
				}
				else {
					try {
						// the bytes go raw, as TransportClient reads them
						OutputStream os = client.getOutputStream();
						os.write(binaryData);
						os.flush();
						// Closing the socket's stream closes the socket, so the client's byte loop
						// reaches end of stream and knows all the data has arrived.
						os.close();

					} catch (IOException e) {
						e.printStackTrace();
						try {
							client.close();
							keepService = false;
						} catch (IOException e1) {
							keepService = false;
						}
					}
				}
			}

			@Override
			public void failure(Exception e, Object reason) {
				try {
					client.close();
				} catch (IOException e1) {
				}
				finally {
					keepService = false;
				}
			}

		}
				);
	}
}

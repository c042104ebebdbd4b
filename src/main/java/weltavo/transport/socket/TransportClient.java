/*
 * Sends one TransportPacket for each call over a new TCP connection, with a new thread doing the
 * work, and reports the outcome through an IfcCallback. The reply is either a TransportPacket,
 * whose command and argument go to success, or in binary mode every byte until the server closes
 * the connection, handed over as one array. requestSync makes the asynchronous request blocking by
 * polling the result and terminated fields, which every call on one instance shares.
 */
package weltavo.transport.socket;

import weltavo.chord.IfcCallback;
import weltavo.chord.IfcTransportClient;
import weltavo.chord.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class TransportClient implements IfcTransportClient {
	
	/**
	 * Set by requestSync's callback on the worker thread and read by its polling loop; volatile
	 * makes the write visible to the waiting thread.
	 */
	private volatile Boolean terminated = false;
	
	volatile String result = null;

	@Override
	public Object cclone() {
		// The copy starts with its own result and terminated fields, so a synchronous call on it
		// does not disturb this instance.
		return(new TransportClient());
	}
	
	@Override
	public void request(final String remoteIp, final Short remotePort, String command, String argument, 
			final IfcCallback callback, final boolean binaryResponse) {
		// The packet is built on the caller's thread, while connecting, sending and reading all
		// run on the new thread, so request returns at once.
		TransportPacket toSend = new TransportPacket(command, argument);

		new Thread() {
			@Override
			public void run() {
				Socket client;
			
				try {
					SocketAddress sockaddr = new InetSocketAddress(remoteIp, remotePort);
					client = new Socket();
				    int timeoutMs = 5000;   
					// A connection attempt gives up after 5000 ms with SocketTimeoutException,
					// which goes to failure like the other connect errors.
					client.connect(sockaddr, timeoutMs);
				}
				catch (UnknownHostException e) {
					callback.failure(e, null);
					return;
				}
				catch (SocketTimeoutException e) {
					callback.failure(e, null);
					return;
				}
				catch (IOException e) {
					callback.failure(e, null);
					return;
				}
				
				try {
					ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
					// Flushing the header here lets the server's ObjectInputStream constructor
					// finish before the packet is written.
					out.flush();

					try {
						out.writeObject(toSend);
						
						if(binaryResponse) {
							InputStream is = client.getInputStream();
							
							byte[] justReceived;
							ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
							byte[] wholeData;
							int count;
							int total = 0;
							
							justReceived = new byte[1024];
							
							// read blocks until at least one byte arrives and returns -1 only at
							// end of stream, so the loop stops only when the server closes its
							// side.
							while( (count = is.read(justReceived))>0 ) {
								System.out.println("count: "+count+"; arrayLength: "+justReceived.length);
								// keep only the bytes actually read in this chunk
								bytesList.add(Arrays.copyOf(justReceived, count));
								total += count;
							}
							
							// For example, chunks of 1024, 1024 and 300 bytes give total 2348, and
							// destPos moves 0, 1024, 2048 as each chunk is copied in.
							wholeData = new byte[total];
							int destPos=0;
							for(byte[] c: bytesList) {
								System.arraycopy( c, 0, wholeData, destPos, c.length );
								destPos += c.length;
							}
														
							// Binary replies always report the command "binary", a null argument
							// and the assembled data as the third parameter.
							callback.success("binary", null, wholeData);
							is.close();
							return;
						}

						try {
							ObjectInputStream in = new ObjectInputStream(client.getInputStream()) {
								@Override
								protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
									if (!TransportPacket.class.getName().equals(desc.getName())) {
										throw new InvalidClassException(desc.getName(), "unexpected class in stream");
									}
									return super.resolveClass(desc);
								}
							};

							try {
								TransportPacket receivedPacket = (TransportPacket) in.readObject();
								// Packet replies pass null as the third parameter, which tells
								// them apart from binary replies.
								callback.success(receivedPacket.command, receivedPacket.argument, null);
							} catch (IOException e) {
								callback.failure(e, null);
							} catch (ClassNotFoundException e) {
								callback.failure(e, null);
							} finally {
								in.close();
								client.close();
							}
						} catch (IOException e1) {	
							try {
								client.close();
								callback.failure(e1, null);
							} catch (IOException e2) {
								callback.failure(e2, null);
							}
							finally {
								client.close();
							}
						}
					} catch (IOException e) {
						callback.failure(e, null);
						return;
					} finally {
						out.close();
						client.close();
					}

				} 
				catch (UnknownHostException e) {
					callback.failure(e, null);
					return;
				} 
				catch (SocketTimeoutException e) {
					callback.failure(e, null);
					return;
				}
				catch (IOException e) {
					try {
						client.close();
						callback.failure(e, null);
					} catch (IOException e2) {
						callback.failure(e2, null);
						return;
					}
				}

			}
		}.start();
	}

	@Override
	public void request(final String remoteIp, Short remotePort, String command, String argument, 
			final IfcCallback callback) {
		
		// Uses packet mode, so the callback receives the reply's command and argument.
		request(remoteIp, remotePort, command, argument, callback, false);
	}
	
	@Override
	public String requestSync(String remoteIp, Short remotePort,
			String command, String argument) {
		
		// Both are reset first so values left by an earlier call cannot end this wait at once.
		result = null;
		terminated = false;
		
		request(remoteIp, remotePort, command, argument, new IfcCallback(){

			@Override
			public void success(String command, String argument, Object callback) {
				result = argument;
				terminated = true;
			}

			@Override
			public void failure(Exception e, Object reason) {
				result = null;
				terminated = true;
			}
			
		});
		
		// Checking once a second lets the return lag the reply by up to a second; null comes back
		// both on failure and when the reply's argument is null.
		while(!terminated) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("tc.requestSync:waiting");
		}
		return(result);
	}
}

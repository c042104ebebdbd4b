/*
 * Android background service that clients talk to through a Messenger: each client registers a
 * reply Messenger, receives a counter broadcast every second, and can ask the service to start a
 * Chord DHT node together with a profile service. On creation it loads config.json and
 * friends.json, or writes defaults when they are absent; on destruction it saves the config and
 * stops the timer, the DHT and the profile service. Requests and replies share one layout: two
 * strings in a Bundle under "arg1" and "arg2", and two ints in Message.arg1 and arg2. The static
 * chord field is shared process-wide, and its being null is how the handler tells whether the DHT
 * has been started.
 */
package weltavo.bca;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import weltavo.chord.ChordDHT;
import weltavo.chord.IfcCallback;
import weltavo.security.Crypt;
import weltavo.social.FriendsModel;
import weltavo.social.ProfileModel;
import weltavo.social.ProfileService;
import weltavo.social.ProfileWallEntry;
import weltavo.transport.socket.TransportClient;
import weltavo.transport.socket.TransportServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class BCAService 
extends Service 
{

	/**
	 * Assigned by showNotification, which onCreate calls first, so onDestroy can use it to cancel
	 * the notification.
	 */
	private NotificationManager nm;
	private Timer timer = new Timer();
	/**
	 * Each timer tick adds incrementby to counter; MSG_SET_INT_VALUE changes the step.
	 */
	private int counter = 0, incrementby = 1;
	/**
	 * Static so isRunning() can be asked without an instance; true from onCreate until onDestroy.
	 */
	private static boolean isRunning = false;
	/**
	 * Guarded by the service's monitor: broadcastMessageToUI is synchronized, and the handler adds
	 * and removes clients inside synchronized(BCAService.this), because the timer thread reads the
	 * list concurrently.
	 */
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	int mValue = 0;


	/**
	 * Codes serve both as request types and as reply types; for example MSG_REGISTER_CLIENT is
	 * echoed back as an acknowledgement, and MSG_START_DHT_SERVICE is echoed with the node id.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_INT_VALUE = 3;
	static final int MSG_SET_STRING_VALUE = 4;
	static final int MSG_START_DHT_SERVICE = 5;
	static final int MSG_REPORT_NEIGHBOURS      = 6;
	static final int MSG_DHT_ALREADY_RUNING = 7;
	static final int MSG_START_DHT_SERVICE_STATUS = 8;
	static final int MSG_SOCIAL_PROFILE_PUBLISHED = 101;
	
	/**
	 * Peer listing replies in sequence: 1500 once with the local id, 1501 for each peer, and 1502
	 * carrying "FINISHED" or an error string.
	 */
	static final int MSG_DIAG_DHT_LIST_PEERS = 1500;
	static final int MSG_DIAG_DHT_LIST_PEERS_NEXT = 1501;
	static final int MSG_DIAG_DHT_LIST_PEERS_FLOW = 1502;

	/**
	 * Reset to null in onDestroy, which ends the republish loop and lets a later start request
	 * build a fresh node.
	 */
	public static ChordDHT chord = null;
	public static FriendsModel friends = null;
	public static ProfileService profileService = null; 

	/**
	 * When binding to the service, we return an interface to our messenger
	 * for sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	private synchronized void broadcastMessageToUI(int intvaluetosend) 
	{
		// Walks backwards so that removing index i does not shift the entries still to be visited.
		for (int i=mClients.size()-1; i>=0; i--) 
		{
			try {
				mClients.get(i).send(Message.obtain(null,MSG_SET_INT_VALUE,intvaluetosend,0));
			} catch (RemoteException e) 
			{
				// A RemoteException means the client can no longer be reached, so it is dropped
				// from the broadcast list.
				mClients.remove(i);
			}
		}
	}

	/**
	 * Packs the two strings into a Bundle and the two ints into the Message; a failed send is
	 * ignored, and the client stays in mClients.
	 */
	private void sendCommandToUI(Messenger msg,int command,String arg1,String arg2,int arg3, int arg4) 
	{
		try 
		{
			Bundle bundle = new Bundle();
			bundle.putString("arg1", arg1);
			bundle.putString("arg2", arg2);

			Message message = Message.obtain(null, command, arg3,arg4);
			message.setData(bundle);
			
			msg.send(message);
		} catch (RemoteException e)
		{}
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		Log.i("MyService", "Service Started.");
		showNotification(getText(R.string.service_started));
		// Starts at once and then fires every 1000 ms on the Timer's own thread, not the main
		// thread.
		timer.scheduleAtFixedRate(new TimerTask(){ public void run() {onTimerTick();}}, 0L, 1000L);
		isRunning = true;
		
		createDirIfNotExists("BCA/");
		// A null result means there is no saved config yet, so the current defaults are written;
		// otherwise the import overwrites the static Config fields.
		String configStr = AndroidFileFunctions.getFileValue("config.json",getBaseContext());
		if (configStr == null)
		{
			AndroidFileFunctions.setFileValue("config.json", Config.exportToJson(), getBaseContext());
		}else
		{
			Config.importFromJson(configStr);
		}
		// Same first-run pattern as the config: an empty FriendsModel is created and saved, or the
		// stored JSON is parsed.
		String strFriends = AndroidFileFunctions.getFileValue("friends.json",getBaseContext());
		if (strFriends == null)
		{
			friends = new FriendsModel();
			AndroidFileFunctions.setFileValue("friends.json", friends.exportAllToJson().toString(),getBaseContext());
		}else
		{
			friends = new FriendsModel(strFriends);
		}

	}

	private void showNotification(CharSequence text) 
	{
		// Reuses the id R.string.service_started, so each call replaces the previous notification
		// instead of adding another one; tapping it opens BCAActivity.
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, text,System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BCAActivity.class), 0);
		notification.setLatestEventInfo(this, getText(R.string.service_label),text, contentIntent);
		nm.notify(R.string.service_started, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) 
	{
		Log.i("MyService", "Received start id " + startid + ": " + intent);
		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY; 
	}

	public static boolean isRunning()
	{
		return isRunning;
	}

	private void onTimerTick()
	{
		// Catches every Throwable because an exception escaping a TimerTask would end the Timer's
		// thread and stop all later ticks.
		try {
			counter+=incrementby;
			broadcastMessageToUI(counter);
		}catch(Throwable t)
		{ 
			Log.e("TimerTick", "Timer Tick Failed on broadcast.",t);
		}
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Saves the config before tearing anything down, so settings changed at runtime persist.
		AndroidFileFunctions.setFileValue("config.json", Config.exportToJson(), getBaseContext());
		if (timer!=null)
		{
			timer.cancel();
		}
		counter=0;
		nm.cancel(R.string.service_started); 
		Log.i("MyService", "Service Stopped.");
		isRunning = false;
		if (chord != null)
			chord.stopChord();
		chord = null;
		if (profileService != null)
			profileService.stopService();
	}
	
	/**
	 * Returns true when the directory already exists or was created, and false only when mkdirs
	 * fails.
	 */
	public static boolean createDirIfNotExists(String path) 
	{
	    boolean ret = true;

	    File file = new File(Environment.getExternalStorageDirectory(), path);
	    if (!file.exists()) 
	    {
	        if (!file.mkdirs())
	        {
	            System.out.println("Problem creating Image folder");
	            ret = false;
	        }
	    }
	    return ret;
	} 

	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// All four values are read for every message type and kept final so the anonymous
			// callbacks below can capture them.
			Bundle extras = msg.getData();
			final String arg1 = extras.getString("arg1");
			final String arg2 = extras.getString("arg2");
			final int arg3 = msg.arg1;
			final int arg4 = msg.arg2;

			// Async callbacks reply to this Messenger, so DHT status and neighbour updates go only
			// to the client that sent the start request, not to every registered client.
			final Messenger replyTo = msg.replyTo; 
			switch (msg.what) 
			{
				case MSG_REGISTER_CLIENT:
					// After the acknowledgement, a running DHT also reports its current
					// neighbours, using "waiting" for any that are unknown.
					synchronized (BCAService.this) { mClients.add(msg.replyTo); }
					sendCommandToUI(msg.replyTo,MSG_REGISTER_CLIENT,null,null,0,0);
					if (chord != null)
					{
						String successor = (chord.getSuccessor() == null ? "waiting" :  chord.getSuccessor().toString());
						String predecessor   = (chord.getPredecessorID() == null ? "waiting" :  chord.getPredecessorID().toString());
						sendCommandToUI(msg.replyTo,MSG_REPORT_NEIGHBOURS,successor,predecessor,0,0);
					}
					break;
				case MSG_UNREGISTER_CLIENT:
					synchronized (BCAService.this) { mClients.remove(msg.replyTo); }
					break;
				case MSG_SET_INT_VALUE:
					// For example, arg1 = 5 makes the broadcast counter grow by 5 each second.
					incrementby = msg.arg1;
					break;
				case MSG_START_DHT_SERVICE:
					if (chord == null)
					{
						// The ints are cast to short, so a port above 32767 is passed as a
						// negative value; for example, 40000 becomes -25536.
						chord=new ChordDHT(arg1,(short)arg3,arg2,(short)arg4,new TransportServer(),new TransportClient());
						final ProfileModel pm;
						// Loads the saved profile, or creates a placeholder profile and saves it
						// at once.
						final String profileStr = AndroidFileFunctions.getFileValue("profile.json",getBaseContext());
						if (profileStr == null)
						{
							pm = new ProfileModel("Edit your","Name","Location",true);
							AndroidFileFunctions.setFileValue("profile.json", pm.exportAllToJson().toString(),getBaseContext());	
						}else
						{
							pm = new ProfileModel(profileStr,true);
						}
						
						// The profile service listens on the DHT port plus one (5000 becomes
						// 5001), and that port is what the republish loop advertises.
						profileService = new ProfileService(
								(short)(arg3+1),
								new TransportServer(),
								pm,
								friends,
								new IfcCallback()
								{	
									// After a success, the profile is saved again and the wall
									// entry carried in argument is shown as a notification.
									public void success(String command, String argument, Object reason) 
									{
										AndroidFileFunctions.setFileValue("profile.json", pm.exportAllToJson().toString(),getBaseContext());
										ProfileWallEntry pwe = new ProfileWallEntry(argument);
										showNotification(pwe.getName() + ": " + pwe.getMessage());
									}

									public void failure(Exception msg, Object error){}
								},
								new IfcCallback()
								{	
									public void success(String command, String argument, Object reason) 
									{
										if (command.equals("avatar"))
										{
											// For "avatar" requests, reason carries the callback
											// that receives either the file's bytes or the
											// failure.
											IfcCallback callback = (IfcCallback)reason;
											File file   = new File(pm.getAvatarPath());
											if (!file.exists())
											{
												callback.failure(new Exception(),"FileNotFound");
											} else
											{
												try (FileInputStream fis = new FileInputStream (file ))
												{

													// Reads in 1024-byte chunks and then concatenates
													// them; a 2500-byte file yields chunks of 1024, 1024
													// and 452, total 2500.
													ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
													byte[] justReceived = new byte[1024];
													int count;
													int total = 0;
													while ((count=fis.read (justReceived))>0)
													{
														// keep only the bytes actually read in this chunk
														bytesList.add(Arrays.copyOf(justReceived, count));
														total+=count;
													}
													byte[] wholeData = new byte[total];
													int toPosition=0;
													for (byte[] c:bytesList)
													{
														System.arraycopy(c, 0, wholeData, toPosition, c.length);
														toPosition+=c.length;
													}
													callback.success(null,null,wholeData);	
													return;
												}catch (FileNotFoundException e) 
												{
													e.printStackTrace();
													callback.failure(e,null);
												} catch (IOException e) 
												{
													e.printStackTrace();
													callback.failure(e,null);
												}
											}
										}
									}

									public void failure(Exception msg, Object error){}
								});

						Log.i("CHORD","My ID: " + chord.getIdHexString() + " my port:" + arg3 + " remote port:" + arg4);
						chord.onNeighbourChange=new IfcCallback()
						{	
							public void success(String successor, String predecessor, Object error) 
							{
								String s = (successor == null ? "waiting" :  successor);
								String p   = (predecessor == null ? "waiting" :  predecessor);
								sendCommandToUI(replyTo,MSG_REPORT_NEIGHBOURS,s,p,0,0);
							}

							public void failure(Exception msg, Object error){}
						};
						// The outcome of the asynchronous start is reported to the requester as
						// "OK" or "FAIL".
						chord.startChordAsync(new IfcCallback()
						{	
							public void success(String command, String argument, Object reason) 
							{
								sendCommandToUI(replyTo,MSG_START_DHT_SERVICE_STATUS,"OK",null,0,0);
								if (Config.publishProfileOnStartup)
								{
									// Republishes every republishTimePeriodMs for as long as chord
									// is non-null and running, so entries are refreshed until the
									// service stops.
									new Thread(new Runnable()
									{
										@Override
										public void run() 
										{
											while(chord != null && chord.isRuning())
											{
												final ProfileModel pm = profileService.getProfileModel();
												// The advertised value is "ip:port", using the
												// profile service port rather than the DHT port.
												final String myDHTEntry = chord.getMyIp() + ":" + profileService.getMyPort().toString();
												
												if (pm.getPublicKey() != null)
												{
													chord.dhtStore(Crypt.encodeKey(pm.getPublicKey()),myDHTEntry,new IfcCallback(){
														@Override
														public void failure(Exception msg, Object error) {}
														@Override
														public void success(String command, String argument, Object reason) 
														{
															sendCommandToUI(replyTo,MSG_SOCIAL_PROFILE_PUBLISHED,"OK",null,0,0);
														}
													});
												}

												// Stores four keys that all point to the same entry,
												// so a search by name, by surname, or by the full
												// name in either order finds it.
												if (Config.publishProfileNamesOnStartup)
												{
													chord.dhtStore(pm.getName(),				myDHTEntry,new IfcCallback(){@Override public void success(String command, String argument, Object reason) {} @Override public void failure(Exception msg, Object error) {}});
													chord.dhtStore(pm.getSurname(),				myDHTEntry,new IfcCallback(){@Override public void success(String command, String argument, Object reason) {} @Override public void failure(Exception msg, Object error) {}});
													chord.dhtStore(pm.getName() + " " + pm.getSurname(),myDHTEntry,new IfcCallback(){@Override public void success(String command, String argument, Object reason) {} @Override public void failure(Exception msg, Object error) {}});
													chord.dhtStore(pm.getSurname() + " " + pm.getName(),myDHTEntry,new IfcCallback(){@Override public void success(String command, String argument, Object reason) {} @Override public void failure(Exception msg, Object error) {}});
												}
												try {
													Thread.sleep(Config.republishTimePeriodMs);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										}
									}).start();
								}
							}

							public void failure(Exception msg, Object error) 
							{
								sendCommandToUI(replyTo,MSG_START_DHT_SERVICE_STATUS,"FAIL",null,0,0);
							}
						});
						// Runs right after the start is requested, before its asynchronous outcome
						// is known.
						showNotification("CHORD ID: "+chord.getIdHexString());
						sendCommandToUI(replyTo,MSG_START_DHT_SERVICE,chord.getIdHexString(),null,0,0);
					}else
					{
						sendCommandToUI(replyTo,MSG_DHT_ALREADY_RUNING,chord.getIdHexString(),null,0,0);
					}
					break;
				case MSG_DIAG_DHT_LIST_PEERS:
					// Requires MSG_START_DHT_SERVICE to have run first, since chord is used
					// directly.
					sendCommandToUI(msg.replyTo,MSG_DIAG_DHT_LIST_PEERS,chord.getId().toString(),null,0,0);
					// The first callback reports each peer or an error along the way; the second
					// reports completion or a final error.
					chord.loopThroughPeers(new IfcCallback()
					{
						public void success(String command, String argument, Object reason) 
						{
							sendCommandToUI(replyTo,MSG_DIAG_DHT_LIST_PEERS_NEXT,argument,null,0,0);
						}
			
						public void failure(Exception msg, Object error) 
						{
							sendCommandToUI(replyTo,MSG_DIAG_DHT_LIST_PEERS_FLOW,(String)error,null,0,0);
						}
					},
					new IfcCallback()
					{
						public void success(String command, String argument, Object reason) 
						{
							sendCommandToUI(replyTo,MSG_DIAG_DHT_LIST_PEERS_FLOW,"FINISHED",null,0,0);
						}
			
						public void failure(Exception msg, Object error) 
						{
							sendCommandToUI(replyTo,MSG_DIAG_DHT_LIST_PEERS_FLOW,(String)error,null,0,0);
						}
					});
					break;
				default:
					// Unknown codes fall through to the default Handler behaviour.
					super.handleMessage(msg);
			}
		}
	}
	
	/** Messenger for communicating with service. */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

}

/*
 * Main screen that starts and binds BCAService and follows a three-step handshake in textStatus.
 * When the binder attaches, it registers its own Messenger with the service. When the service
 * answers that registration, it sends the start command built from the IP and port fields. A later
 * status message marks the result as connected or failed. Other service messages update the
 * uptime, own-ID and neighbour labels. The search, profile, friends and debug screens open only
 * while BCAService.isRunning() is true.
 */
package weltavo.bca;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class BCAActivity extends ServiceAbstractActivity {
	Button btnStart;
	Button btnStop;
	Button btnSocial;
	Button btnProfile;
	Button btnFriends;
	Button btnBoot;
	Button btnDht;
	TextView textStatus;
	TextView textIntValue;
	TextView textMyID;
	TextView textSuccessor;
	TextView textPredecessor;
	EditText editMyIP;
	EditText editRemoteIP;
	EditText editMyPort;
	EditText editRemotePort;
	Spinner editMyIPCombo;
	/**
	 * Static reference set to the most recently created instance in onCreate.
	 */
	public static Activity activity;
	
	
	/**
	 * Null until the start button is clicked. The stop button calls stopService only when this
	 * instance created the intent.
	 */
	private Intent service;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // PRELOAD CONTROLS
        btnStart = (Button)findViewById(R.id.btnStart);
        btnStop = (Button)findViewById(R.id.btnStop);
        btnSocial = (Button)findViewById(R.id.btnSocial);
        btnProfile = (Button)findViewById(R.id.btnProfile);
        btnFriends = (Button)findViewById(R.id.btnFriends);
        btnBoot = (Button)findViewById(R.id.btnBoot);
        btnDht = (Button)findViewById(R.id.btnDht);
        textStatus = (TextView)findViewById(R.id.textStatus);
        textIntValue = (TextView)findViewById(R.id.textIntValue);
        textMyID = (TextView)findViewById(R.id.textMyID);
        textSuccessor = (TextView)findViewById(R.id.textSuccessor);
        textPredecessor = (TextView)findViewById(R.id.textPredecessor);
        editMyIP = (EditText)findViewById(R.id.editMyIP);
        editRemoteIP = (EditText)findViewById(R.id.editRemoteIP);
        editMyPort = (EditText)findViewById(R.id.editMyPort);
        editRemotePort = (EditText)findViewById(R.id.editRemotePort);
        editMyIPCombo = (Spinner)findViewById(R.id.editMyIPCombo);
        
        // On attach, the binder is wrapped in a Messenger and MSG_REGISTER_CLIENT is sent with
        // replyTo set, so the service can answer through IncomingHandler. A RemoteException is
        // ignored, which leaves the status at "1/3 Attached."
        mConnection =  new ServiceConnection() {
			
			
			@Override
			public void onServiceConnected(ComponentName arg0, IBinder service) {
				mService = new Messenger(service);
				textStatus.setText("1/3 Attached.");
				try {
					Message msg = Message.obtain(null, BCAService.MSG_REGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			
			
			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mService = null;
				textStatus.setText("Disconnected.");
			}

		};
		// Must exist before any binding happens, because onServiceConnected sends it as the reply
		// target.
		mMessenger = new Messenger(new IncomingHandler());
		
		activity = this;
		
		//IP combo editMyIPCombo
        List<String> list = new ArrayList<String>();
        try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                // Keeps non-loopback addresses whose text is at most 16 characters, so a
	                // dotted IPv4 string (at most 15) always passes. The interface name is tested
	                // by length: names of 6 or more characters must start with "rmnet",
	                // 5-character names with "wlan", and 4-character names with "eth". So "wlan0"
	                // and "eth0" pass, while "wlan10" is checked against "rmnet" and fails.
	                if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress().length()<=16 && (
	                		(intf.getName().length()>=6) ? intf.getName().substring(0,5).equals("rmnet")
	                		:
	                		(intf.getName().length()>=5) ? intf.getName().substring(0,4).equals("wlan")
	                		:
	                		((intf.getName().length()>=4) && (intf.getName().substring(0,3).equals("eth")))
	                		)) {
	                        list.add(inetAddress.getHostAddress()); 
	                	
	                }
	            }
	        }
		} catch (SocketException e) {
	        // The addresses gathered before the exception stay in the list, so the spinner may
	        // show a partial or empty list.
	        Log.e("Log", e.toString());
	    }
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
	    android.R.layout.simple_spinner_item, list);
	    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    editMyIPCombo.setAdapter(dataAdapter);
	    // The chosen address is copied into editMyIP, because the start command reads that field
	    // and not the spinner.
	    editMyIPCombo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				editMyIP.setText(arg0.getItemAtPosition(pos).toString());   	
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				editMyIP.setText("no interface");
			}
	    	
	    });
        
        // ATTACH EVENTS
        btnStart.setOnClickListener(btnStartListener);
        btnStop.setOnClickListener(btnStopListener);
        btnSocial.setOnClickListener(btnSocialListener);
        btnProfile.setOnClickListener(btnProfileListener);
        btnFriends.setOnClickListener(btnFriendsListener);
        btnBoot.setOnClickListener(btnBootListener);
        btnDht.setOnClickListener(btnDhtListener);
        
        // RESTORE ME
        restoreMe(savedInstanceState);
        
        // CHECK IF SERVICE IS RUNNING
        CheckIfServiceIsRunning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreMe. The spinner selection is not stored.
        outState.putString("textStatus",textStatus.getText().toString());
        outState.putString("textIntValue",textIntValue.getText().toString());
        outState.putString("textMyID",textMyID.getText().toString());
        outState.putString("textSuccessor",textSuccessor.getText().toString());
        outState.putString("textPredecessor",textPredecessor.getText().toString());
        outState.putString("editMyIP",editMyIP.getText().toString());
        outState.putString("editRemoteIP",editRemoteIP.getText().toString());
        outState.putString("editMyPort",editMyPort.getText().toString());
        outState.putString("editRemotePort",editRemotePort.getText().toString());
    }
    
    private void restoreMe(Bundle state) {
        // A null Bundle means a fresh start, so the four editable fields get fixed defaults
        // instead of saved values.
        if (state!=null) {
        	textStatus.setText(state.getString("textStatus"));
        	textIntValue.setText(state.getString("textIntValue"));
        	textMyID.setText(state.getString("textMyID"));
        	textSuccessor.setText(state.getString("textSuccessor"));
        	textPredecessor.setText(state.getString("textPredecessor"));
        	editMyIP.setText(state.getString("editMyIP"));
        	editRemoteIP.setText(state.getString("editRemoteIP"));
        	editMyPort.setText(state.getString("editMyPort"));
        	editRemotePort.setText(state.getString("editRemotePort"));
        } else {
        	editMyIP.setText("192.168.5.152");
        	editRemoteIP.setText("192.168.5.102");
        	editMyPort.setText("10101");
        	editRemotePort.setText("10101");
        }
    }
    
    

	private View.OnClickListener btnStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			service = new Intent(BCAActivity.this, BCAService.class);
			// Started before binding, so the service keeps running on its own after unbinding.
			startService(service);
			doBindService();
		}
    };
    
    private View.OnClickListener btnStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (service!=null) stopService(service);
        	// Unbinding runs even when no intent was created here.
        	doUnbindService();
		}
    };

    private View.OnClickListener btnSocialListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Each navigation button checks the same BCAService.isRunning() gate and shows a toast
        	// instead of opening the screen.
        	if (BCAService.isRunning()) {
        		Intent i = new Intent(getApplicationContext(), SearchActivity.class);
        		startActivity(i);
        	} else easyToast("Start the service first");
        }
    };

    private View.OnClickListener btnProfileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (BCAService.isRunning()) {
        		Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
        		startActivity(i);
        	} else easyToast("Start the service first");
        }
    };

    private View.OnClickListener btnFriendsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (BCAService.isRunning()) {
        		Intent i = new Intent(getApplicationContext(), FriendsActivity.class);
        		startActivity(i);
        	} else easyToast("Start the service first");
        }
    };
    
    private View.OnClickListener btnBootListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Copies the local address and port into the remote fields, so the start command sends
        	// the same endpoint for both.
        	editRemoteIP.setText(editMyIP.getText());
        	editRemotePort.setText(editMyPort.getText());
        }
    };
    
    private View.OnClickListener btnDhtListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (BCAService.isRunning()) {
        		Intent i = new Intent(getApplicationContext(), DebugActivity.class);
        		startActivity(i);
        	} else easyToast("Start the service first");
        }
    };
    
    class IncomingHandler extends Handler { // Handler of incoming messages from the service.
    	
    	@Override
        public void handleMessage(Message msg) {
            
            // Message.getData() creates an empty Bundle when none was attached, so arg1 and arg2
            // are null for messages that carry no strings.
            Bundle args = msg.getData();
            String arg1 = args.getString("arg1");
            String arg2 = args.getString("arg2");
            
            switch (msg.what) {
                case BCAService.MSG_REGISTER_CLIENT:
                	textStatus.setText("2/3 Registered.");
                	try {
                		// An empty or non-numeric port makes Integer.valueOf throw. Then no start
                		// command is sent and the status stays at "2/3 Registered."
                		sendCommandToService(BCAService.MSG_START_DHT_SERVICE, editMyIP.getText().toString(), editRemoteIP.getText().toString(), Integer.valueOf(editMyPort.getText().toString()), Integer.valueOf(editRemotePort.getText().toString()));
                	} catch (NumberFormatException e) {
                		easyToast("Port must be a number");
                	}
                    break;
                case BCAService.MSG_SET_INT_VALUE:
                	// arg1 holds elapsed seconds split into hours, minutes and seconds; for
                	// example 3725 shows as "1:02:05".
                	int s = msg.arg1;
                	textIntValue.setText("Service runing for: " + String.format("%d:%02d:%02d", s/3600, (s%3600)/60, (s%60)));
                    break;
                case BCAService.MSG_START_DHT_SERVICE:
                	textMyID.setText("My ID: " + arg1);
                	break;
                case BCAService.MSG_SOCIAL_PROFILE_PUBLISHED:
                	// Appends to the existing status text rather than replacing it, so repeated
                	// publications add several markers.
                	textStatus.append("[PUB]");
                	easyToast("Profile published " + arg1);
                	break;
                case BCAService.MSG_REPORT_NEIGHBOURS:
                	textSuccessor.setText("Successor: " + arg1);
                	textPredecessor.setText("Predecessor: " + arg2);
                	break;
                case BCAService.MSG_DHT_ALREADY_RUNING:
                	textMyID.setText("My ID: " + arg1);
                	easyToast("DHT is already runing. New one not created.");
                	break;
                case BCAService.MSG_START_DHT_SERVICE_STATUS:
                	// Any value other than exactly "OK" is shown as a failed connection.
                	if (arg1.equals("OK")) textStatus.setText("3/3 Connected."); else textStatus.setText("3/3 Failed to connect.");
                	break;
                default:
                    // Unknown message codes fall through to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }
    
    void easyToast(String text) {
    	// Uses the application context and the short duration for every toast.
    	Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
    }
}

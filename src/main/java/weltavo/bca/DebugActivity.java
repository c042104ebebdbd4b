/*
 * A debug screen for the DHT service. It talks to BCAService in two ways. Through messengers, it
 * calls doBindService and, once connected, registers its own Messenger; the List Peers request is
 * then answered by a series of messages that IncomingHandler turns into rows. The other buttons
 * call the static BCAService.chord directly to dump local storage, store ten sample entries and
 * look them up again. Every result lands in entries, newest first, and PeerAdapter shows each
 * entry as a two-line row.
 */
package weltavo.bca;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import weltavo.chord.ID;
import weltavo.chord.IfcCallback;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.collections.map.MultiValueMap;

public class DebugActivity extends ServiceAbstractActivity {
		
	private Button btnListPeers;
	private Button btnConnection;
	private Button btnLocalStorage;
	private Button btnInsertSample;
	private Button btnFindSamples;

	private TextView textStatus;
	
	private ListView listPeers;
	/**
	 * Rows behind listPeers, with the newest at index 0. The helpers below create the list lazily,
	 * and clearPeersList replaces it rather than emptying it.
	 */
	private ArrayList<PeerItem> entries;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dht);
    	
    	// mService is set only while the service is connected. On connect, a MSG_REGISTER_CLIENT
    	// message with replyTo set to mMessenger tells the service where to send its replies.
    	this.mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mService = new Messenger(service);
				textStatus.setText("1/2 Attached.");
				// If the send throws, the exception is dropped and the status stays at "1/2
				// Attached.".
				try {
		            Message msg = Message.obtain(null, BCAService.MSG_REGISTER_CLIENT);
		            msg.replyTo = mMessenger;
		            mService.send(msg);
		        } catch (RemoteException e) {
		        	
		        }
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				mService = null;
				textStatus.setText("Disconnected.");
			}
		};
		// The Handler is created in onCreate on the main thread, so replies are handled there and
		// may touch views directly.
		this.mMessenger = new Messenger(new IncomingHandler());
    	
		this.btnListPeers = (Button)findViewById(R.id.btnListPeers);
		this.btnConnection = (Button)findViewById(R.id.btnConnection);
		this.btnLocalStorage = (Button)findViewById(R.id.btnLocalStorage);
		this.btnInsertSample = (Button)findViewById(R.id.btnInsertSample);
		this.btnFindSamples = (Button)findViewById(R.id.btnFindSamples);
		this.textStatus = (TextView)findViewById(R.id.textStatus);
		this.listPeers = (ListView)findViewById(R.id.listPeers);
		
		this.btnListPeers.setOnClickListener(btnListPeersListener);
		this.btnConnection.setOnClickListener(btnConnectionListener);
		this.btnLocalStorage.setOnClickListener(btnLocalStorageListener);
		this.btnInsertSample.setOnClickListener(btnInsertSampleListener);
		this.btnFindSamples.setOnClickListener(btnFindSamplesListener);
		
		doBindService();
    }
    
    
    /**
     * Rows are added straight into entries, not through the adapter. Binding a fresh adapter over
     * entries is therefore what makes the ListView show them, and addToPeersList does this once
     * per added row.
     */
    private void updatePeersList() {
		if (this.entries == null) {
			this.entries = new ArrayList<PeerItem>();
		}
		PeerAdapter peersAdapter = new PeerAdapter(this, R.layout.dht_peerslist, this.entries);
		peersAdapter.setNotifyOnChange(true);
		listPeers.setAdapter(peersAdapter);
		listPeers.setTextFilterEnabled(true);
	}
	
	private void addToPeersList(PeerItem newPeer) {
		if (this.entries == null) {
			this.entries = new ArrayList<PeerItem>();
		}
		this.entries.add(0, newPeer);
		this.updatePeersList();
	}
	
	private void clearPeersList() {
		// A new list, so the previously bound adapter keeps the old one while updatePeersList
		// binds the empty list.
		this.entries = new ArrayList<PeerItem>();
		this.updatePeersList();
	}
	
	private View.OnClickListener btnListPeersListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Code here executes on main thread after user presses button        	
        	textStatus.setText("1/4 Sending request.");
        	// This only sends the request; the rows arrive later as separate messages in
        	// IncomingHandler.
        	sendCommandToService(BCAService.MSG_DIAG_DHT_LIST_PEERS, null, null, 0, 0);
        }
      };

    private View.OnClickListener btnConnectionListener = new View.OnClickListener() {
        public void onClick(View v) {
        	finish();
        }
      };

    private View.OnClickListener btnLocalStorageListener = new View.OnClickListener() {
        public void onClick(View v) {
        	textStatus.setText("Checking storage");
        	clearPeersList();
        	// Each storage key maps to a collection of values. Each value becomes one row, with
        	// the value on top and its key below.
        	MultiValueMap storage = BCAService.chord.getLocalStorage();
        	Iterator<String> i1 = storage.keySet().iterator();
        	String now;
        	
        	// An empty store yields a single "empty"/"empty" row instead of an empty list.
        	if (!i1.hasNext()) {
        		addToPeersList(new PeerItem("empty", "empty"));
        	}
        	
        	while (i1.hasNext()) {
        		now = i1.next();
            	Iterator<String> i2 = storage.getCollection(now).iterator();
            	String nowValue;
            	while (i2.hasNext()) {
            		nowValue = i2.next();
            		addToPeersList(new PeerItem(nowValue, now));
            	}
        	}
        	textStatus.setText("Storage checked");
        }
      };
      
      private View.OnClickListener btnInsertSampleListener = new View.OnClickListener() {
          public void onClick(View v) {
          	String keyb;
          	// Stores ten entries, i = 10 to 19, under the keys "Ran10dom" to "Ran19dom", each with
          	// a string ending in ":" and i. Both callbacks ignore the outcome, so nothing is shown
          	// here.
          	for (int i = 10; i < 20; i++) {
          		keyb = "192.168.5.102:"+i;
          		BCAService.chord.dhtStore("Ran"+i+"dom", keyb, new IfcCallback() {
					@Override
					public void success(String uuid, String result, Object data) {
					}
					@Override
					public void failure(Exception error, Object data) {
					}
          		});
          	}
          }
        };
        
    private View.OnClickListener btnFindSamplesListener = new View.OnClickListener() {
      public void onClick(View v) {
    	clearPeersList();
    	for (int i = 10; i < 20; i++) {
    		// The anonymous callback needs a final copy of the loop value to rebuild the looked-up
    		// name.
    		final int iBackup = i;
    		BCAService.chord.dhtGet("Ran"+i+"dom", new IfcCallback() {
				@Override
				public void success(String nodeId, String id, Object data) {
					final String key = id;
					final String value = "Ran"+iBackup+"dom";
			    	// runOnUiThread lets the callback update entries and views whatever thread
			    	// delivers the result. The status then shows the running row count.
			    	runOnUiThread(new Runnable() {
		    			public void run() {
		    				addToPeersList(new PeerItem(value, key));
		    				textStatus.setText(entries.size()+"");
		    			}
		    		});
				}
				@Override
				public void failure(final Exception error, Object data) {
			    	runOnUiThread(new Runnable() {
		    			public void run() {
		    				addToPeersList(new PeerItem("error", error.toString()));
		    			}
		    		});
				}
    		});
    	}
      }
    };
   
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// Every reply carries its payload as the "arg1" bundle string. For the two peer
        	// messages it must parse as a long, or Long.valueOf throws.
        	String arg1 = msg.getData().getString("arg1");
            switch (msg.what) {
            	// This starts a listing: old rows are cleared, and this node's own ID becomes the
            	// first row.
            	case BCAService.MSG_DIAG_DHT_LIST_PEERS:
            		textStatus.setText("2/4 Acknowledge.");
            		clearPeersList();
            		ID myId = new ID(Long.valueOf(arg1));
            		addToPeersList(new PeerItem(myId.toString(), "Me - " + myId.getIP() + ":" + myId.getPort().toString()));
            		break;
                case BCAService.MSG_REGISTER_CLIENT:
                	textStatus.setText("2/2 Registered.");
                	break;
                case BCAService.MSG_DIAG_DHT_LIST_PEERS_NEXT:
                	ID peerId = new ID(Long.valueOf(arg1));
                	addToPeersList(new PeerItem(peerId.toString(), "Peer - " + peerId.getIP() + ":" + peerId.getPort().toString()));
                	textStatus.setText("3/4 Completing ("+entries.size()+").");
                	break;
                // The count is read before the INFO row is added. For example, the own node plus
                // three peers shows "(4)", then a fifth row with arg1 on top appears.
                case BCAService.MSG_DIAG_DHT_LIST_PEERS_FLOW:
                	textStatus.setText("4/4 Completed ("+entries.size()+").");
                	addToPeersList(new PeerItem(arg1, "INFO"));
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Draws each PeerItem into a dht_peerslist row, reusing convertView when offered. A null item
     * or a missing TextView leaves the recycled row's old text in place.
     */
    private class PeerAdapter extends ArrayAdapter<PeerItem> {
		private ArrayList<PeerItem> items;

		public PeerAdapter(Context context, int textViewResourceId, ArrayList<PeerItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dht_peerslist, null);
			}
			PeerItem o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if (tt != null) {
					tt.setText(o.getTop());
				}
				if(bt != null) {
					  bt.setText(o.getBottom());
				}
			}
			return v;
		}
	}    
    
    /**
     * The setters are private and called only from the constructor, so rows don't change after
     * creation.
     */
    public class PeerItem {
    	private String top;
    	private String bottom;
    	
    	public PeerItem(String nTop, String nBottom) {
    		setTop(nTop);
    		setBottom(nBottom);
    	}

		public String getTop() {
			return top;
		}

		private void setTop(String top) {
			this.top = top;
		}

		public String getBottom() {
			return bottom;
		}

		private void setBottom(String bottom) {
			this.bottom = bottom;
		}		
    }
}

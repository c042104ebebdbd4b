/*
 * Looks up the typed text in the DHT held by the running service, fetches the profile that the
 * returned URL points to, and lists the outcome; tapping a row whose URL can be opened shows that
 * profile. onCreate wires the views, builds the service connection whose reply handler drives a
 * two-step status text, and binds to the service. A click clears the list, stores the text in
 * Config.lastSearchText for onResume, then calls dhtGet; every callback hops back to the UI thread
 * before touching entries. Rows that cannot be opened carry the URL "NO".
 */
package weltavo.bca;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import weltavo.chord.IfcCallback;
import weltavo.social.ProfileModel;
import weltavo.social.RemoteProfile;
import weltavo.transport.socket.TransportClient;

import java.util.ArrayList;

public class SearchActivity extends ServiceAbstractActivity {

	private Button btnSocialSearch;
	private TextView textStatus;
	private ListView listSearchResults;
	private EditText editSearch;
	
	/**
	 * Rows newest first; created lazily by addToPeersList or replaced by clearPeersList.
	 */
	private ArrayList<SearchItem> entries;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.social);

		// Must be assigned before doBindService at the end of onCreate, because binding hands this
		// connection to bindService.
		mConnection = new ServiceConnection() {
			// Called when the connection with the service is established
			public void onServiceConnected(ComponentName className, IBinder service) {
				mService = new Messenger(service);
				// Runs after onCreate has returned, so textStatus is already set here.
				textStatus.setText("1/2 Attached.");
				
				try {
					// Register this client with the service
					Message msg = Message.obtain(null, BCAService.MSG_REGISTER_CLIENT);
					// replyTo lets the service answer through IncomingHandlerSocial, which turns
					// that reply into the "2/2 Registered." status.
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// In this case the service has crashed before we could even do anything with it
				}
			}

			// Called when the connection with the service disconnects unexpectedly
			public void onServiceDisconnected(ComponentName className) {
				mService = null;
				textStatus.setText("Disconnected.");
			}
		};


		// Created before binding because onServiceConnected puts this messenger in the
		// registration message.
		mMessenger=new Messenger(new IncomingHandlerSocial());

		btnSocialSearch = (Button) findViewById(R.id.btnSocialSearch);
		btnSocialSearch.setOnClickListener(btnSocialSearchListener );
		
		textStatus = (TextView) findViewById(R.id.textSocialStatus);
		listSearchResults = (ListView) findViewById(R.id.listSearchResults);
		editSearch = (EditText) findViewById(R.id.editSearch);
		
		listSearchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if( BCAService.isRunning() ){

					SearchItem si = (SearchItem)listSearchResults.getItemAtPosition(position);

					// "NO" is the URL given to failure and not-found rows, so only rows built from
					// a fetched profile reach ProfileActivity.
					if( si.getUrl().equals("NO")  ){
						easyToast("Cannot preview this entry");
					} else {
						Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
						// ProfileActivity receives the URL under the key "profileUrl".
						i.putExtra("profileUrl", si.getUrl() );
						startActivity(i);
					}
				} else {
					easyToast("Start the service first");
				}
			}
		});

		doBindService();
	};

	// On resume restore the last search text
	@Override
	public void onResume(){
		super.onResume();
		
		if( Config.lastSearchText != null ){
			editSearch.setText( Config.lastSearchText );
		}
	}
	
	void easyToast(String text){
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	// Looks up the entered text in the DHT and lists the found profile
	private View.OnClickListener btnSocialSearchListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			clearPeersList();
			
			// Saved before the lookup so onResume can restore the text when the user comes back.
			Config.lastSearchText = editSearch.getText().toString();

			BCAService.chord.dhtGet(editSearch.getText().toString(), new IfcCallback() {
		
				@Override
				public void failure(Exception exception, final Object reason) {
					
					// We cannot interact with application thread outside the main thread
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The failure reason is cast to String and shown as the row's bottom
							// line under the title "NOPE".
							addToPeersList( new SearchItem("NOPE", (String)reason, "NO"));							
						}
					});					
				}
				
				@Override
				public void success(String command, final String profileUrl, Object callback) {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// A DHT value that is not a valid profile URL gives a "Not found" row
							// without any network request.
							if( RemoteProfile.isValidUrl(profileUrl) ){

								RemoteProfile rp = new RemoteProfile(profileUrl, new TransportClient() );

								rp.getProfileData(new IfcCallback(){

									@Override
									public void success(String command, final String profileJson, Object callback) {
										
										// Parsing happens inside the fetch callback; only adding
										// the row is posted to the UI thread, so the row reads
										// "name surname" over the address.
										final ProfileModel pm = new ProfileModel( profileJson );
										
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												addToPeersList( new SearchItem(pm.getName() + " " + pm.getSurname(), pm.getAddress(), profileUrl));
											}
										});
									}

									@Override
									public void failure(Exception exception, Object reason) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// The DHT had a valid URL but the profile fetch
												// failed, so the row says the profile was not
												// reachable.
												addToPeersList( new SearchItem("NOPE", "Not reachable", "NO"));
											}
										});
									}

								});
							} else {
								addToPeersList( new SearchItem("NOPE", "Not found", "NO"));
							}

						}
					});
				}

			});					
		}

	};

	// Updates the peers list
	private void updatePeersList(){
		if( entries == null ){
			entries = new ArrayList<SearchItem>();
		}
        // A new adapter is built over the same entries list on every change, which makes the list
        // show the current contents.
        SearchAdapter searchAdapter = new SearchAdapter(this, R.layout.social_searchlist, entries);
        searchAdapter.setNotifyOnChange(true);
        
        // Set the connections
        listSearchResults.setAdapter( searchAdapter );
        listSearchResults.setTextFilterEnabled(true);
	}

	private void addToPeersList( SearchItem searchItem ){

		if( entries == null ){
			entries = new ArrayList<SearchItem>();
		}

		// Inserting at index 0 puts the newest result on top: results A then B show as B, A.
		entries.add(0,searchItem);
		updatePeersList();
	}

	private void clearPeersList(){
		// A fresh list rather than clear(), so the previous adapter is dropped when
		// updatePeersList sets a new one.
		entries = new ArrayList<SearchItem>();
		updatePeersList();
	}
	
	
	// ----------------- Handle incoming messages from the Android binder
	class IncomingHandlerSocial extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only the registration reply is handled; any other message goes to the base Handler.
			switch (msg.what) {
			case BCAService.MSG_REGISTER_CLIENT:
				textStatus.setText("2/2 Registered.");
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * List selection adapter
	 */

	private class SearchAdapter extends ArrayAdapter<SearchItem> {

		/**
		 * Same list passed to super, so getView reads rows by the position the ListView asks for.
		 */
		private ArrayList<SearchItem> items;

		public SearchAdapter( Context context, int textViewResourceId,
				ArrayList<SearchItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row view when the ListView offers one and inflates the row
			// layout otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.social_searchlist, null);
			}
			SearchItem o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
				if( tt != null){
					tt.setText(o.getTop());
				}
				if( bt != null){
					// Failure rows show, for example, "Not found (NO)" here.
					bt.setText( o.getBottom() + " (" + o.getUrl() + ")");
				}
			}
			return v;
		}
	}
	
	/**
	 * Setters are private, so a row's three values are fixed once constructed.
	 */
	public class SearchItem {
		private String top;
		private String bottom;
		private String url; 

		public SearchItem( String nTop, String nBottom, String nUrl ){
			setTop(nTop);
			setBottom(nBottom);
			setUrl(nUrl);
		}

		public String getUrl() {
			return url;
		}

		private void setUrl(String url) {
			this.url = url;
		}

		public String getTop(){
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

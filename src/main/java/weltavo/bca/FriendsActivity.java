/*
 * Lists the friends held in BCAService.friends and opens a friend's profile on tap. Each onResume
 * rebuilds the rows from the model, showing full name, address and encoded public key. A tap looks
 * that key up in the DHT to find the friend's entry point and fetches the current profile from it.
 * It then saves the profile to the friends model and friends.json and opens ProfileActivity with
 * the profile JSON. If the lookup fails, the entry point isn't a valid URL, or the fetch fails,
 * ProfileActivity opens with the cached friend data and fromCache set to true.
 */
package weltavo.bca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import weltavo.chord.IfcCallback;
import weltavo.security.Crypt;
import weltavo.social.FriendsModel;
import weltavo.social.ProfileModel;
import weltavo.social.RemoteProfile;
import weltavo.transport.socket.TransportClient;

import java.util.ArrayList;
import java.util.Iterator;

public class FriendsActivity extends Activity {

	private Button btnFriendsBack;

	private ListView listWall;
	private ArrayList<FriendItem> entries;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends);
        
        this.listWall = (ListView)findViewById(R.id.listWall);
        this.btnFriendsBack = (Button)findViewById(R.id.btnFriendsBack);
        btnFriendsBack.setOnClickListener(btnProfileBackListener);
        
        listWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The DHT is queried only while the service reports running; otherwise a toast
				// asks the user to start it.
				if (BCAService.isRunning()) {
					final FriendItem fi = (FriendItem)listWall.getItemAtPosition(position);
					// The encoded public key shown in the row is both the DHT key and the key
					// passed to getFriend and updateFriend.
					BCAService.chord.dhtGet(fi.getPublicKey(), new IfcCallback() {
						@Override
						public void success(String uuid, final String entryPoint, Object data) {
							if (RemoteProfile.isValidUrl(entryPoint)) {
								RemoteProfile rp = new RemoteProfile(entryPoint, new TransportClient());
								// The request for the remote profile passes along the own profile
								// model.
								rp.getProfileData(BCAService.profileService.getProfileModel(), new IfcCallback() {
									@Override
									public void success(String uuid2, String result, Object data) {
										// The result is parsed into a new ProfileModel. It
										// replaces the friend's entry, and the whole friends list
										// is saved before the profile opens.
										ProfileModel pm = new ProfileModel(result);
										BCAService.friends.updateFriend(fi.getPublicKey(), pm);
										AndroidFileFunctions.setFileValue("friends.json", BCAService.friends.exportAllToJson().toString(), getBaseContext());
										Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
										i.putExtra("profileData", pm.exportAllToJson().toString());
										startActivity(i);
									}
									@Override
									public void failure(Exception error, Object data) {
										Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
										// This cached-data fallback, with fromCache set, also
										// appears on the other two failure paths.
										i.putExtra("profileData", BCAService.friends.getFriend(fi.getPublicKey()).exportAllToJson().toString());
										i.putExtra("fromCache", true);
										startActivity(i);
									}
								});
							} else {
								Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
								i.putExtra("profileData", BCAService.friends.getFriend(fi.getPublicKey()).exportAllToJson().toString());
								i.putExtra("fromCache", true);
								startActivity(i);
							}
						}
						@Override
						public void failure(Exception error, Object data) {
							Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
							i.putExtra("profileData", BCAService.friends.getFriend(fi.getPublicKey()).exportAllToJson().toString());
							i.putExtra("fromCache", true);
							startActivity(i);
						}
					});					
				} else {
					easyToast("Start the service first");
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume shows model changes made while away, such as a profile updated
		// by a tap.
		loadFromModel(BCAService.friends);
	}
	
    private View.OnClickListener btnProfileBackListener = new View.OnClickListener() {
        public void onClick(View v) {
        	finish();
        }
      };

      void easyToast(String text) {
      	Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
      	toast.show();
      }
      
      private void loadFromModel(FriendsModel fm) {
  		// Clearing binds an empty adapter first. The rows are then added without rebinding and
  		// bound once at the end, instead of once per friend.
  		clearFriendsList();
  		Iterator<ProfileModel> it = fm.enumFriends();
  		ProfileModel pm;
  		while(it.hasNext()) {
  			pm = it.next();
  			// Adding at index 0 reverses the enumeration order: friends A, B, C show as C, B, A.
  			addToFriendsList(new FriendItem(pm.getName() + " " + pm.getSurname(), pm.getAddress(), Crypt.encodeKey(pm.getPublicKey())), false);
  		}
  		updateFriendsList();
  	}
      
      private void updateFriendsList() {
  		if (this.entries == null) {
  			this.entries = new ArrayList<FriendItem>();
  		}
  		// The resource passed here is not used for rows, because getView inflates
  		// friends_friendslist. Since entries is changed directly, binding a fresh adapter is what
  		// refreshes the ListView.
  		FriendsAdapter friendsAdapter = new FriendsAdapter(this, R.layout.dht_peerslist, this.entries);
  		friendsAdapter.setNotifyOnChange(true);
  		listWall.setAdapter(friendsAdapter);
  		listWall.setTextFilterEnabled(true);
  	}
  	
      private void addToFriendsList(FriendItem newPost) {
    	// The one-argument form rebinds the adapter after each add.
    	addToFriendsList(newPost, true);
      }
      
  	private void addToFriendsList(FriendItem newPost, boolean update) {
  		if (this.entries == null) {
  			this.entries = new ArrayList<FriendItem>();
  		}
  		this.entries.add(0, newPost);
  		if (update) {
  			this.updateFriendsList();
  		}
  	}
  	
  	private void clearFriendsList() {
  		// A new list, so the previously bound adapter keeps the old one.
  		this.entries = new ArrayList<FriendItem>();
  		this.updateFriendsList();
  	}
  	
  	private class FriendsAdapter extends ArrayAdapter<FriendItem> {
  		private ArrayList<FriendItem> items;

  		public FriendsAdapter(Context context, int textViewResourceId, ArrayList<FriendItem> items) {
  			super(context, textViewResourceId, items);
  			this.items = items;
  		}

  		@Override
  		public View getView(int position, View convertView, ViewGroup parent) {
  			// Reuses convertView when offered. Each of the three TextViews is filled only if
  			// found, and a null item leaves a recycled row with its old text.
  			View v = convertView;
  			if (v == null) {
  				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  				v = vi.inflate(R.layout.friends_friendslist, null);
  			}
  			FriendItem o = items.get(position);
  			if (o != null) {
  				TextView tt = (TextView) v.findViewById(R.id.toptext);
  				TextView bt = (TextView) v.findViewById(R.id.bottomtext);
  				TextView pt = (TextView) v.findViewById(R.id.publickeytext);
  				if (tt != null) {
  					tt.setText(o.getTop());
  				}
  				if(bt != null) {
  					bt.setText(o.getBottom());
  				}
  				if(pt != null) {
  					pt.setText(o.getPublicKey());
  				}
  			}
  			return v;
  		}
  	}    
    
    /**
     * Row data for one friend, set only in the constructor; publicKey is the encoded key used for
     * the lookup on tap.
     */
    public class FriendItem {
    	private String top;
    	private String bottom;
    	private String publicKey;
    	
    	public FriendItem(String nTop, String nBottom, String publicKey) {
    		setTop(nTop);
    		setBottom(nBottom);
    		setPublicKey(publicKey);
    	}

    	public String getPublicKey() {
			return publicKey;
		}

		private void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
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

/*
 * Profile screen that shows either the user's own profile (started without extras) or another
 * peer's profile (fetched from a remote URL or passed as serialized data). onCreate fixes
 * isMyProfile once, and that flag drives both rendering and what each button does.
 * fillProfileScreen is the one render path: it stores the model in profileModel, builds the status
 * tags, sets button visibility and rebuilds the wall list. The other handlers read profileModel,
 * and fillProfileScreen sets isCache. Network work goes through BCAService's DHT and RemoteProfile
 * with IfcCallback, and each callback switches to the UI thread with runOnUiThread before it
 * touches views or shows a toast.
 */
package weltavo.bca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import weltavo.chord.IfcCallback;
import weltavo.security.Crypt;
import weltavo.social.ProfileModel;
import weltavo.social.ProfileWallEntry;
import weltavo.social.RemoteProfile;
import weltavo.transport.socket.TransportClient;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;

public class ProfileActivity extends Activity {
	private ListView listWall;
	private TextView textProfileName,textProfileLocation, textSignatureVerified ;
	private ImageView avatarView;
	
	private Button btnProfileBack, btnProfileEdit, btnProfilePolicy, btnProfilePublish, btnViewKey, btnWallMessage, btnInvite;

	/**
	 * Backing list for the wall ListView, with the newest row first because addToPeersList inserts
	 * at index 0.
	 */
	private ArrayList<WallItem> entries;
	/**
	 * Set once in onCreate: true when no extras were passed.
	 */
	private boolean isMyProfile = false;
	/**
	 * Updated by every fillProfileScreen call for another peer's profile; blocks posting on a wall
	 * that was loaded from cache.
	 */
	private boolean isCache = false;
	/**
	 * The model most recently passed to fillProfileScreen; it stays null if onCreate renders
	 * nothing.
	 */
	private ProfileModel profileModel;
	
	public boolean isMyProfile() {
		return isMyProfile;
	}

	public void setMyProfile(boolean isMyProfile) {
		this.isMyProfile = isMyProfile;
	}

	private OnClickListener btnProfileBackListener = new OnClickListener() {
        public void onClick(View v) {
        	finish();            
        }
    };
    
	private OnClickListener btnProfileEditListener = new OnClickListener() {
        public void onClick(View v) {
        	if (BCAService.isRunning())
        	{
    			Intent i = new Intent(getApplicationContext(), EditProfileActivity.class);
    			startActivity(i);	
        	}
        	else easyToast("Start the service first");
        }
    };
    
	private OnClickListener btnProfilePolicyListener = new OnClickListener() {
        public void onClick(View v) {
        	if (BCAService.isRunning())
        	{
    			Intent i = new Intent(getApplicationContext(), PolicyActivity.class);
    			startActivity(i);	
        	}
        	else easyToast("Start the service first");
        }
    };
    
	private OnClickListener btnProfilePublishListener = new OnClickListener() {
        public void onClick(View v) {
        	
        	// Publishes this device's contact string, the chord IP, a colon and the profile
        	// service port, under up to five DHT keys. These are the encoded public key (only when
        	// one exists), the name, the surname, "name surname" and "surname name". For name Ann
        	// and surname Lee, the keys are "Ann", "Lee", "Ann Lee" and "Lee Ann". Every callback
        	// is empty, so failures show nothing to the user.
        	ProfileModel pm = BCAService.profileService.getProfileModel();
        	String myDHTEntry = BCAService.chord.getMyIp() + ":"+BCAService.profileService.getMyPort().toString();
        	
        	if (pm.getPublicKey()!=null)
        		BCAService.chord.dhtStore(Crypt.encodeKey(pm.getPublicKey()), myDHTEntry, new IfcCallback()
        		    	 {
        			@Override
        			public void success(String what, String argument, Object result) 
        			{
        				// do nothing
        			}
	
        			@Override
        			public void failure(Exception e, Object result) 
        			{
        				// do nothing
        			}	
        		    	 }
        		);
        	BCAService.chord.dhtStore(pm.getName(), myDHTEntry, new IfcCallback()
        	 {
			@Override
			public void success(String what, String argument, Object result) 
			{
				// do nothing
			}

			@Override
			public void failure(Exception e, Object result) 
			{
				// do nothing
			}	
        	 }
        	);
        	BCAService.chord.dhtStore(pm.getSurname(), myDHTEntry, new IfcCallback()
        	 {
			@Override
			public void success(String what, String argument, Object result) 
			{
				// do nothing
			}

			@Override
			public void failure(Exception e, Object result) 
			{
				// do nothing
			}
        	 }
        	);
        	BCAService.chord.dhtStore(pm.getName()+" "+pm.getSurname(), myDHTEntry, new IfcCallback()
        	 {
			@Override
			public void success(String what, String argument, Object result) 
			{
				// do nothing
			}

			@Override
			public void failure(Exception e, Object result) 
			{
				// do nothing
			}
        	 }
        	);
        	BCAService.chord.dhtStore(pm.getSurname()+" "+pm.getName(), myDHTEntry, new IfcCallback()
        	 {
			@Override
			public void success(String what, String argument, Object result) 
			{
				// do nothing
			}

			@Override
			public void failure(Exception e, Object result) 
			{
				// do nothing
			}
        	 }
        	);
        	
        }
    };
    
    
	private OnClickListener btnViewKeyListener = new OnClickListener() {
        public void onClick(View v) {
        	// Shows the encoded key framed by RSA PUBLIC KEY header and footer lines in a short
        	// toast.
        	if (profileModel!=null)
        		if (profileModel.getPublicKey()!=null)
        			easyToast(" -----BEGIN RSA PUBLIC KEY-----\n"+Crypt.encodeKey(profileModel.getPublicKey())+"\n-----END RSA PUBLIC KEY-----");
        		else
        			easyToast("Public Key is null");
        	else
        		easyToast("Profile not defined");
        }
    };
    
	private OnClickListener btnWallMessageListener = new OnClickListener() {
        public void onClick(View v) {
        	// On the own profile the message goes straight into the local wall; on another profile
        	// it is sent to that peer over the network.
        	if (isMyProfile)
        	{
        		if (profileModel!=null)
        		{
		            AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
		            final EditText input = new EditText(ProfileActivity.this);
		            alert.setView(input);
		            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    
		                	// Input is trimmed, so empty or whitespace-only text posts nothing.
		                	String value = input.getText().toString().trim();
		                    if (value.length() > 0) {
		                    	// The author is always the local user's name and surname, read
		                    	// from the service's model.
		                    	profileModel.getWall().add(
		                    			new ProfileWallEntry(value, 
		                    					Define.getNowTimeString(), 
		                    					BCAService.profileService.getProfileModel().getName()+" "+BCAService.profileService.getProfileModel().getSurname()));
		            			// The whole own profile, wall included, is rewritten to
		            			// profile.json before re-rendering, which shows the new entry at
		            			// the top of the list.
		            			AndroidFileFunctions.setFileValue("profile.json", profileModel.exportAllToJson().toString(), getBaseContext());
		                    	fillProfileScreen(profileModel);
		                    }
		                }
		            });
		
		            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    dialog.cancel();
		                }
		            });
		
		            alert.show();       
        		}
        		else easyToast("profile is null");
        		
        	}
        	else
        	{
        		// not my profile
        		if (isCache)
        		{
        			// isCache reflects the last rendered model's fromCache flag, so a cached peer
        			// profile cannot receive posts.
        			easyToast("Cannot post on someone's wall if is offline");
        		}
        		else
        		{
		            AlertDialog.Builder alert = new AlertDialog.Builder(ProfileActivity.this);
		            final EditText input = new EditText(ProfileActivity.this);
		            alert.setView(input);
		            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    
		                	String value = input.getText().toString().trim();
		                    final ProfileWallEntry postPwe;
		                    if (value.length() > 0) {
		                    	postPwe= 
		                    			new ProfileWallEntry(value, 
		                    					Define.getNowTimeString(), 
		                    					BCAService.profileService.getProfileModel().getName()+" "+BCAService.profileService.getProfileModel().getSurname());

		                        // The peer's current URL is looked up in the DHT under its encoded
		                        // public key, the same key that the publish button stores under.
		                        BCAService.chord.dhtGet(Crypt.encodeKey(profileModel.getPublicKey()), new IfcCallback()
		                        {
		
		        					@Override
		        					public void success(String what, final String profileUrl,
		        							Object result) {
		        						
		        						// send the message

		        						runOnUiThread(new Runnable()
		        						{
		        							public void run()
		        							{
		        								// The DHT value is checked before use; an invalid
		        								// value ends with the "invalid url" toast and sends
		        								// nothing.
		        								if (RemoteProfile.isValidUrl(profileUrl))
		        								{
			        								RemoteProfile rp = new RemoteProfile(profileUrl, new TransportClient());
			        								// The entry goes as JSON text; the two result
			        								// callbacks may arrive off the UI thread, hence the
			        								// nested runOnUiThread.
			        								rp.publishWallMessage(postPwe.exportToJson().toString(), new IfcCallback()
			        								{
			
														@Override
														public void success(
																String what,
																String argument,
																Object result) {
															// success
			        						        		runOnUiThread(new Runnable()
			        						        		{
			        						        			public void run()
			        						        			{
			        						        				easyToast("Public message published successfully." );
			        						        			}
			        						        		});
														}
			
														@Override
														public void failure(
																Exception e,
																Object result) {
															// failure
					        						        		runOnUiThread(new Runnable()
					        						        		{
					        						        			public void run()
					        						        			{
					        						        				easyToast("Posting public message has failed." );
					        						        			}
					        						        		});
														}
			        								
			        								});
		        								}
		        								else {
			        								runOnUiThread(new Runnable()
			        								{
			        									public void run()
			        									{
			        										easyToast("Host not found (invalid url). Try again another time when host is online");
			        									}
			        								});
		        									
		        								}
		        							}
		        						});
		        						

		        					}
		
		        					@Override
		        					public void failure(Exception e, Object result) 
				        			{
		        						runOnUiThread(new Runnable()
		        						{
		        							public void run()
		        							{
		        								// A failed DHT lookup means no address was found for
		        								// the peer, reported as the host being offline.
		        								easyToast("Host not found. Try again another time when host is online");
		        							}
		        						});
				        			}	
		                        	 }
		                        );
		                    }
		                }
		            });
		
		            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                    dialog.cancel();
		                }
		            });
		
		            alert.show();       
        		}
        	}
        }
    };
    
	private OnClickListener btnInviteListener = new OnClickListener() {
        public void onClick(View v) {
        	if (isMyProfile)
        	{
    			// Invite is hidden on the own profile by fillProfileScreen, so this branch is
    			// reached only if that visibility is bypassed.
    			easyToast("NOT AVAILABLE HERE, report bug!");
        	}
        	else
        	{
        	
        	if (profileModel !=null ) 
        	{

        		RSAPublicKey pubKey = profileModel.getPublicKey();

	        	if (pubKey!=null)
	        	{
	        		// The friend is keyed by the encoded public key, the same key that
	        		// fillProfileScreen checks with isFriend.
	        		BCAService.friends.addFriend(Crypt.encodeKey(pubKey), profileModel);
        			// The full friends list is persisted to friends.json.
        			AndroidFileFunctions.setFileValue("friends.json", BCAService.friends.exportAllToJson().toString(), getBaseContext());
        			// Re-rendering runs the friendship check again, which sets the status tag and
        			// the Invite button visibility.
        			fillProfileScreen(profileModel);
        			easyToast("Successfully saved in your friends list");
	        	}
	        	else
	        	{
        			easyToast("Cannot invite, publicKey is null");
	        	}
        	}
        	else easyToast("profile is null");
        	}
        }
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        		
        listWall = (ListView)findViewById(R.id.listWall);
        textProfileName = (TextView)findViewById(R.id.textProfileName);
        textProfileLocation = (TextView)findViewById(R.id.textProfileLocation);
        textSignatureVerified = (TextView)findViewById(R.id.textSignatureVerified);
        avatarView = (ImageView)findViewById(R.id.avatarView);
        
        btnProfileBack = (Button)findViewById(R.id.btnProfileBack);
        btnProfileEdit = (Button)findViewById(R.id.btnProfileEdit);
        btnProfilePolicy = (Button)findViewById(R.id.btnProfilePolicy);
        btnProfilePublish = (Button)findViewById(R.id.btnProfilePublish);
        btnViewKey = (Button)findViewById(R.id.btnViewKey);
        btnWallMessage = (Button)findViewById(R.id.btnWallMessage);
        btnInvite = (Button)findViewById(R.id.btnInvite);
        
        btnProfileBack.setOnClickListener(btnProfileBackListener);
        btnProfileEdit.setOnClickListener(btnProfileEditListener);
        btnProfilePolicy.setOnClickListener(btnProfilePolicyListener);
        btnProfilePublish.setOnClickListener(btnProfilePublishListener);
        btnViewKey.setOnClickListener(btnViewKeyListener);
        btnWallMessage.setOnClickListener(btnWallMessageListener);
        btnInvite.setOnClickListener(btnInviteListener);
        
        
        // Any extras mark this as another peer's profile; profileUrl takes precedence over
        // profileData. If both are missing, nothing is rendered and profileModel stays null.
        Bundle extras = getIntent().getExtras(); 
        ProfileModel pm;
        if (extras != null) 
        {
        	// this is for viewing other peer's profile but not mine
        	setMyProfile(false);
        	String profileUrl = extras.getString("profileUrl");
        	String profileData = extras.getString("profileData");
        	// getBoolean returns false when the key is absent.
        	Boolean fromCache = extras.getBoolean("fromCache");

        	
        	if (profileUrl!=null)
        	{
        		// Editing and publishing apply only to the user's own profile, so they are hidden
        		// for a remote one.
        		btnProfileEdit.setVisibility(View.INVISIBLE);
        		btnProfilePublish.setVisibility(View.INVISIBLE);
        		
        		// A placeholder model is shown at once and later filled in place by the
        		// asynchronous fetch below.
        		pm = new ProfileModel("loading ...", "wait", profileUrl);
        		fillProfileScreen(pm);
        		// get profile data from the backend and fill
        		RemoteProfile rp = new RemoteProfile(profileUrl, new TransportClient());
	        	// The local user's model is handed to the remote fetch together with the callback.
	        	rp.getProfileData(BCAService.profileService.getProfileModel(), new IfcCallback()
	        	{

					@Override
					public void success(String what, final String argument,
							Object result)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
        		        		// Imports the fetched JSON into the same placeholder model and
        		        		// re-renders it on the UI thread.
        		        		pm.importFromJson(argument);
        		        		fillProfileScreen(pm);
							}
						});
					}

					@Override
					public void failure(Exception e, Object result)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
        		        		// On failure the placeholder is overwritten with the public JSON
        		        		// of an "error" model, so the screen shows error values instead of
        		        		// "loading ...".
        		        		pm.importFromJson(
        		        				(new ProfileModel("error","error","error")
        		        					).
        		        					exportPublicToJson().toString());
        		        		fillProfileScreen(pm);
							}
						});
					}
	        		
	        	}
        		);
	        	        	
	        	rp.getAvatar(new IfcCallback()
	        	{

					@Override
					public void success(String what, String argument,
							Object result)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								// The result is cast to byte[] and only its length is reported;
								// the image view is not changed here.
								easyToast("Avatar loaded: "+((byte[]) result).length);
							}
						});
					}

					@Override
					public void failure(Exception e, Object result)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								easyToast("Loading avatar failed");
							}
						});
					}
	        	});
        	}
        	else
        	{
        		if (profileData!=null)
        		{
                	// get profile data from cache
                	// disable some button to prevent edition
                		btnProfileEdit.setVisibility(View.INVISIBLE);
                		btnProfilePublish.setVisibility(View.INVISIBLE);
                		
                		// Builds the model from the serialized profile passed by the caller, then
                		// applies the cache flag so fillProfileScreen shows [Cache] or [Online].
                		pm = new ProfileModel(profileData);
                		if (fromCache!=null) pm.setFromCache(fromCache);
                		
                		fillProfileScreen(pm);
        		}
        	}
        } 
        else 
        {
        	setMyProfile(true);
        	// Captured as final so the long-click handler below can edit and re-save this same
        	// model.
        	final ProfileModel mypm  =BCAService.profileService.getProfileModel();
        	fillProfileScreen(mypm);
        	
        	listWall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    CharSequence[] menuItems = { "Delete","---"};
			
			    public boolean onItemLongClick(AdapterView<?> adapter, View view, final int longClickPos,
			            long id) {
			        new AlertDialog.Builder(ProfileActivity.this)
			                .setTitle("Public Message menu")
			                .setCancelable(true)
			                .setItems(menuItems, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialoginterface, int i) {
			                        switch (i) {
			                            case 0:
						        			// longClickPos is the row position in the ListView,
						        			// whose rows are in the reverse of wall order.
						        			mypm.removeFromWall(longClickPos);
						        			fillProfileScreen(mypm);
					            			// Saves the modified own profile after removal,
					            			// mirroring the own-wall posting path.
					            			AndroidFileFunctions.setFileValue("profile.json", mypm.exportAllToJson().toString(), getBaseContext());
			                                break;
			                            case 1:
			                                break;
			                            default:
			                                break;
			                        }
			
			                    }
			                }).show();
			        // Returning false leaves the long click unconsumed.
			        return false;
			    }
			
			});
        	
        }
        
		
    }
	
	public void onResume()
	{
		super.onResume();
		
        ProfileModel pm;
		// Only the own profile is re-read on resume, so changes from EditProfileActivity show on
		// return; a peer's profile is not fetched again.
		if (isMyProfile())
		{
			pm = BCAService.profileService.getProfileModel();
			fillProfileScreen(pm);
		}
	}
        
	public void fillProfileScreen(ProfileModel pm)
	{
		// Each render replaces profileModel, so later button handlers act on the last rendered
		// model.
		profileModel = pm;
		textProfileName.setText(pm.getName()+" "+pm.getSurname());
		textProfileLocation.setText(pm.getAddress());
		
		// For another peer, tags are appended in order: signature, key or friend status, [Full] if
		// restricted data exists, then cache state. A verified friend loaded online without
		// restricted data gives "[Signed OK][Friend][Online]".
		if (!isMyProfile())
    	{
    		// show signature validation
    		textSignatureVerified.setText("");
    		
    		if (pm.isSignatureVerified()) textSignatureVerified.append("[Signed OK]");
    		else textSignatureVerified.append("[Signed WRONG!]");
    		// Without a public key the peer cannot be keyed as a friend, so Invite is hidden.
    		if (pm.getPublicKey() == null) 
    		{
        		btnInvite.setVisibility(View.INVISIBLE);	 
    			textSignatureVerified.append("[noPubKey]");
    		}
    		else if (BCAService.friends.isFriend(Crypt.encodeKey(pm.getPublicKey()))) 
        	{
        		btnInvite.setVisibility(View.INVISIBLE);	 
    			textSignatureVerified.append("[Friend]");
        	}

    		else 
    		{
        		btnInvite.setVisibility(View.VISIBLE);	 
    			textSignatureVerified.append("[Stranger]");
    		}
    		
    		if (pm.getRestricted()!=null) textSignatureVerified.append("[Full]");
    		

    		if (pm.isFromCache()) 
    		{
    			textSignatureVerified.append("[Cache]");
    			// Stored for the wall-message handler, which refuses to post while this is true.
    			isCache = true;
    		}
    		else 
    		{
    			textSignatureVerified.append("[Online]");
    			isCache = false;
    		}
    		
        	// Policy settings belong only to the user's own profile.
        	btnProfilePolicy.setVisibility(View.INVISIBLE);
    	}
		else
		{
			{
				textSignatureVerified.setText("");
				btnInvite.setVisibility(View.INVISIBLE);
	        	btnProfilePolicy.setVisibility(View.VISIBLE);
				// load avatar in the view
		    	if (pm.getAvatarPath()!=null)
		    	{
					// The avatar is decoded from the local file path only for the own profile.
					Bitmap selectedImageBitmap = 
									BitmapFactory.decodeFile(pm.getAvatarPath());
					avatarView.setImageBitmap(selectedImageBitmap);
		    	}
			}
		}

		// Rebuilds the list from scratch; each entry is inserted at index 0, so wall order A, B, C
		// shows as rows C, B, A.
		clearPeersList();
		Iterator<ProfileWallEntry> iter = pm.getWall().iterator();
		while (iter.hasNext())
		{
			ProfileWallEntry pwe = iter.next();
			addToPeersList(new WallItem(pwe.getMessage(),pwe.getDate(), pwe.getName()));
		}

	}
	
    void easyToast(String text)
    {
    	Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    private void updatePeersList() 
    {
        // Creates a new adapter over the shared entries list and sets it on every call, so each
        // addToPeersList rebinds the ListView.
        if (entries == null) entries = new ArrayList<WallItem>();
        WallAdapter wallAdapter =
        		new WallAdapter(this, R.layout.dht_peerslist, entries);
        wallAdapter.setNotifyOnChange(true);
        listWall.setAdapter(wallAdapter);
        listWall.setTextFilterEnabled(true);
    }    

    private void addToPeersList(WallItem item)
    {
    	if (entries == null) entries = new ArrayList<WallItem>();
    	// Inserting at the front makes the most recently added item the first row.
    	entries.add(0, item);
    	updatePeersList();
    }
    private void clearPeersList()
    {
    	// Replaces the list rather than clearing it, so an adapter built earlier keeps its old
    	// list until updatePeersList sets a new one.
    	entries = new ArrayList<WallItem>();
    	updatePeersList();
    }

    /**
     * Renders each WallItem into the profile_walllist row layout, reusing the recycled row view
     * when one is given.
     */
    private class WallAdapter extends ArrayAdapter<WallItem> {

        private ArrayList<WallItem> items;

        public WallAdapter(Context context, int textViewResourceId, ArrayList<WallItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.profile_walllist, null);
                }
                // Reads from the same list object that ArrayAdapter holds, so positions match
                // getCount.
                WallItem o = items.get(position);
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                        TextView nt = (TextView) v.findViewById(R.id.nametext);
                        // Each text view is filled only if the row layout contains it.
                        if (tt != null) {
                              tt.setText(o.getTop());                            }
                        if(bt != null){
                              bt.setText(o.getBottom());
                        }
                        if (nt != null)
                        {
                        	nt.setText(o.getName());
                        }
                }
                return v;
        }
    }    

    
    
    
    /**
     * Row data for one wall entry: top is the message, bottom the date and name the author, all
     * set once in the constructor.
     */
    public class WallItem
    {
    	private String top, bottom, name;

		public WallItem(String nTop, String nBottom, String nname) {
			setTop(nTop);
			setBottom(nBottom);
			setName(nname);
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

		public String getName() {
			return name;
		}

		private void setName(String name) {
			this.name = name;
		}
    }
}

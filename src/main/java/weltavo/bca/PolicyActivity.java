/*
 * Settings screen for two startup-publishing flags that live in static fields of Config. Each
 * checkbox writes its flag into Config as soon as it is toggled, so the screen holds no copy of
 * its own. Save writes the whole Config to config.json. onResume reloads both checkboxes from
 * Config, and Back closes the screen without undoing flags already changed in memory. The names
 * option can only be edited while profile publishing is on.
 */
package weltavo.bca;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

public class PolicyActivity extends Activity {
	/**
	 * Two explanation buttons open static help dialogs; the two checkboxes mirror
	 * Config.publishProfileOnStartup and Config.publishProfileNamesOnStartup.
	 */
	private Button btnPolicyBack, btnPolicySave, bntExplainAutoPublish, bntExplainAutoPublishNames;
	private CheckBox cboxAutoPublish, cboxAutoPublishNames;
	private  static final int SELECT_IMAGE=0;

    
	private OnClickListener btnPolicyBackListener = new OnClickListener() {
        public void onClick(View v) {
           	finish();            
        }
    };
    
	private OnClickListener btnPolicySaveListener = new OnClickListener() {
        public void onClick(View v) {
        	// The toggles have already changed Config, so this step only persists them; without
        	// Save they hold only while the process lives.
        	AndroidFileFunctions.setFileValue("config.json", Config.exportToJson(), getBaseContext());
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);
        btnPolicyBack = (Button)findViewById(R.id.btnPolicyBack);
        btnPolicySave = (Button)findViewById(R.id.btnPolicySave);
        bntExplainAutoPublish = (Button)findViewById(R.id.bntExplainAutoPublish);
        bntExplainAutoPublishNames = (Button)findViewById(R.id.bntExplainAutoPublishNames);
        cboxAutoPublish = (CheckBox)findViewById(R.id.cboxAutoPublish);
        cboxAutoPublishNames = (CheckBox)findViewById(R.id.cboxAutoPublishNames);
        

        cboxAutoPublish.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning this off disables the names checkbox but keeps its checked state and
				// Config.publishProfileNamesOnStartup as they are.
				Config.publishProfileOnStartup = isChecked;
				cboxAutoPublishNames.setEnabled(isChecked);
			}
        	    } 
        	);
        
        cboxAutoPublishNames.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Config.publishProfileNamesOnStartup = isChecked;
			}
        	    } 
        	);
        
        bntExplainAutoPublish.setOnClickListener(new OnClickListener()
        {

			@Override
			public void onClick(View v) {
				easyAlert("Publish profile on startup", "Allow people who have saved your publicKey to find your profile while online.\nThis option also enables periodical republishing your profile in case of data loss in the P2P network.");
			}
        	    } 
        	);

        bntExplainAutoPublishNames.setOnClickListener(new OnClickListener()
        {

			@Override
			public void onClick(View v) {
				easyAlert("Publish by names", "Let your profile appear in search results (by name, surname or both).");
			}
        	    } 
        	);
        btnPolicyBack.setOnClickListener(btnPolicyBackListener);
        btnPolicySave.setOnClickListener(btnPolicySaveListener);
    }
    
    

	@Override
	public void onResume()
	{
		super.onResume();
    	// The returned model is not used here; the calls below read only Config.
    	BCAService.profileService.getProfileModel();
    	// setChecked calls the listeners above only when the state actually changes, and they
    	// write the same value back into Config.
    	cboxAutoPublish.setChecked(Config.publishProfileOnStartup);
    	cboxAutoPublishNames.setChecked(Config.publishProfileNamesOnStartup);
		// Set explicitly because the auto-publish listener, which also sets this, does not run
		// when the checkbox state is unchanged.
		cboxAutoPublishNames.setEnabled(Config.publishProfileOnStartup);
	}
    
    void easyToast(String text)
    {
    	Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
    	toast.show();
    }
    
    void easyAlert(String title, String text)
    {
		// The dialog has a single OK button whose handler is empty, so pressing it just dismisses
		// the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(PolicyActivity.this).create();   
		alertDialog.setTitle(title);   
		alertDialog.setMessage(text);   
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {     
		public void onClick(DialogInterface dialog, int which) {      
		// continue
		} }); 
		alertDialog.show();
    }
    
}

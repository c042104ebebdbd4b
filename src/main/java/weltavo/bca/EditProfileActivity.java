/*
 * Edits the shared profile model from BCAService.profileService and sets its avatar. Each onResume
 * copies name, surname and address from the model into the fields. Save copies them back and
 * writes the model's JSON to profile.json, then reports the result in a toast. The avatar button
 * opens the gallery, and onActivityResult turns the chosen picture into a 200 by 200 PNG on
 * external storage and records its path on the model.
 */
package weltavo.bca;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import weltavo.social.ProfileModel;

import java.io.File;
import java.io.FileOutputStream;

public class EditProfileActivity extends Activity {
	
	private Button btnEditProfileBack;
	private Button btnEditProfileSave;
	private Button btnSelectAvatar;
	
	private EditText editFirstName;
	private EditText editLastName;
	private EditText editLocation;
	private ImageView profileAvatarPreview;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editprofile);
        this.btnEditProfileBack = (Button)findViewById(R.id.btnEditProfileBack);
        this.btnEditProfileSave = (Button)findViewById(R.id.btnEditProfileSave);
        this.btnSelectAvatar = (Button)findViewById(R.id.btnSelectAvatar);
        this.editFirstName = (EditText)findViewById(R.id.editFirstName);
        this.editLastName = (EditText)findViewById(R.id.editLastName);
        this.editLocation = (EditText)findViewById(R.id.editLocation);
        this.profileAvatarPreview = (ImageView)findViewById(R.id.profileAvatarPreview);

        btnEditProfileBack.setOnClickListener(btnEditProfileBackListener);
        btnEditProfileSave.setOnClickListener(btnEditProfileSaveListener);
        btnSelectAvatar.setOnClickListener(btnSelectAvatarListener);
	}
	
	@Override
	public void onResume() {
		// This runs on every return to the screen, including back from the gallery picker, so the
		// fields then show the model's current values.
		super.onResume();
		ProfileModel pm = BCAService.profileService.getProfileModel();
		this.editFirstName.setText(pm.getName());
		this.editLastName.setText(pm.getSurname());
		this.editLocation.setText(pm.getAddress());
	}
	
	/**
	 * Request code passed to the gallery picker and matched in onActivityResult.
	 */
	private static final int SELECT_IMAGE = 0;

	private View.OnClickListener btnEditProfileBackListener = new View.OnClickListener() {
        public void onClick(View v) {
        	finish();
        }
      };

    private View.OnClickListener btnEditProfileSaveListener = new View.OnClickListener() {
        public void onClick(View v) {
        	ProfileModel pm = BCAService.profileService.getProfileModel();
        	pm.setName(editFirstName.getText().toString());
        	pm.setSurname(editLastName.getText().toString());
        	pm.setAddress(editLocation.getText().toString());
        	// Each save overwrites the restricted field with ".".
        	pm.setRestricted(".");
        	
        	// Within this activity only this handler writes profile.json, so an avatar path set in
        	// onActivityResult reaches the file only on a later Save.
        	boolean saved = AndroidFileFunctions.setFileValue("profile.json", pm.exportAllToJson().toString(), getBaseContext());
        	if (saved) {
        		easyToast("Profile saved successfully");
        	} else {
        		easyToast("Error occurred while saving");
        	}
        }
      };

    private View.OnClickListener btnSelectAvatarListener = new View.OnClickListener() {
        public void onClick(View v) {
        	Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	startActivityForResult(gallery, SELECT_IMAGE);
        }
      };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
        switch (requestCode) {
        case SELECT_IMAGE:
            // A cancelled pick leaves both the model and the preview unchanged.
            if (resultCode == RESULT_OK) {
	            Uri selectedImage = imageReturnedIntent.getData();
	            String[] filePathColumn = {MediaStore.Images.Media.DATA};
	
	            // Resolves the content Uri to a file path through the MediaStore DATA column of
	            // the first row.
	            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	            cursor.moveToFirst();
	
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            String filePath = cursor.getString(columnIndex);
	            cursor.close();
	                        
	            // a large photo is decoded smaller, still at least the avatar's 200 pixels
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // With inJustDecodeBounds set, the first decodeFile call only fills outWidth and
	            // outHeight and allocates no pixels.
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(filePath, options);
	            // For example, a 3000x2000 photo gives 2000/200 = 10, which the decoder rounds
	            // down to the power of two 8, yielding 375x250. A 150x150 image gives 0, which is
	            // raised to 1.
	            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 200);
	            options.inJustDecodeBounds = false;
	            Bitmap selectedImageBitmap = BitmapFactory.decodeFile(filePath, options);
	            // decodeFile returns null when the file can't be decoded; break then leaves the
	            // switch without touching the model.
	            if (selectedImageBitmap == null) {
	            	easyToast("Cannot read the image: " + filePath);
	            	break;
	            }
	            
	            int width = selectedImageBitmap.getWidth();
	            int height = selectedImageBitmap.getHeight();
	            
	            int newWidth = 200;
	            int newHeight = 200;
	            // Separate x and y factors force exactly 200x200, so the aspect ratio is not kept:
	            // 375x250 is scaled by about 0.53 and 0.8.
	            float scaleWidth = ((float) newWidth) / width;
	            float scaleHeight = ((float) newHeight) / height;
	            Matrix matrix = new Matrix();
	            
	            matrix.postScale(scaleWidth, scaleHeight);
	            Bitmap resizedBitmap = Bitmap.createBitmap(selectedImageBitmap, 0, 0, width, height, matrix,true);
	            try {
	                String path = Environment.getExternalStorageDirectory().toString();
	                File file = new File(path, "BCA/avatar.png");
	                ProfileModel pm = BCAService.profileService.getProfileModel();
	                FileOutputStream out = new FileOutputStream(file);
	                // PNG is lossless, so the quality value 90 has no effect.
	                resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	                out.flush();
	                out.close();
	                // The path is recorded only after the file is written and closed. Any
	                // exception skips this step and ends the case.
	                pm.setAvatarPath(file.getAbsolutePath());
	            } catch (Exception e) {
	                e.printStackTrace();
	                easyToast("Saving the avatar failed");
	                break;
	            }
	            BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
	            easyToast("bitmap: " + filePath);
	            profileAvatarPreview.setImageDrawable(bmd);
	            // CENTER shows the 200x200 bitmap at its own size, without scaling it to the view.
	            profileAvatarPreview.setScaleType(ImageView.ScaleType.CENTER);
            }
            break;
        }
    }
    void easyToast(String text) {
		Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		toast.show();
    }
}

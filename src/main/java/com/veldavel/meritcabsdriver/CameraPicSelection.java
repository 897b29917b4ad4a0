/*
 * Lets the user pick a picture and passes that pick straight back to the caller, optionally
 * previewing a picture chosen earlier. onCreate builds the views and wires the gallery button to
 * openImagePicker. openImagePicker opens a system chooser for any image type with request code
 * 112. onActivityResult then tags the returned intent with that request code under "type", copies
 * the result code and closes the screen.
 */
package com.veldavel.meritcabsdriver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class CameraPicSelection extends AppCompatActivity {

    private RelativeLayout previewContainer;
    private ImageView selectedImage;

    private LinearLayout uploadOptions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_pic_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        uploadOptions = (LinearLayout) findViewById(R.id.uploadOptions);
        uploadOptions.setVisibility(View.VISIBLE);

        ImageView cameraButton = (ImageView) uploadOptions.findViewById(R.id.cameraButton);
        ImageView galleryButton = (ImageView) uploadOptions.findViewById(R.id.galleryButton);

        selectedImage = (ImageView) findViewById(R.id.selectedImage);
        previewContainer = (RelativeLayout) findViewById(R.id.previewContainer);

        // A non-null "existing" extra is loaded by Glide as a bitmap into the preview, which is
        // shown only then; otherwise the preview is GONE and takes no space.
        if (this.getIntent().getStringExtra("existing") != null) {
            String imageFile = this.getIntent().getStringExtra("existing");
            Glide.with(this).load(imageFile).asBitmap().into(selectedImage);
            previewContainer.setVisibility(View.VISIBLE);
        } else
            previewContainer.setVisibility(View.GONE);

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
    }

    private void openImagePicker() {
        try {
            Intent intent_upload = new Intent();
            intent_upload.setType("image/*");
            intent_upload.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent_upload, "Select a Picture"), 112);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.install_file_manager), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Only on RESULT_OK is the request code (112 from the gallery picker) added as "type"; the
        // activity finishes in every case, forwarding whatever result code came back.
        if (resultCode == this.RESULT_OK) {
            dataIntent.putExtra("type", requestCode);
        }
        setResult(resultCode, dataIntent);
        finish();
    }

}

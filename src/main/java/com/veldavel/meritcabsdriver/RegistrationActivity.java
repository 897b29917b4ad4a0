/*
 * Receives, for RegistrationFragment, the results of the camera, gallery and permission requests
 * the fragment starts on this activity. A capture or pick is turned into an OkHttp RequestBody and
 * a file name, then handed to uploadDocument with the document type the fragment saved in
 * pendingPhotoType. The fragment must be added under its class name as tag, because results find
 * it only by that tag. The static cameraImagePath is written by the fragment and read here, so it
 * has to be set before the camera returns.
 */
package com.veldavel.meritcabsdriver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Holds RegistrationFragment. The fragment starts the camera (999) and the gallery (99) and asks
 * the camera and storage permissions (1 and 2) on this activity, so their results arrive here: a
 * picture goes to the fragment's uploadDocument for the document in pendingPhotoType, and a refused
 * permission shows a toast (the driver taps the document again once it is granted).
 */
public class RegistrationActivity extends AppCompatActivity {

    /**
     * The file the camera writes to, set by RegistrationFragment.openCamera before it starts the
     * camera ("" when the file could not be made).
     */
    public static String cameraImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding another would leave two copies under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.registrationContainer, new RegistrationFragment(), RegistrationFragment.class.getName()).commit();
        }
    }

    /**
     * A cancelled capture or pick does nothing. A file or image that cannot be read is passed on
     * as a null body, for which uploadDocument shows its own toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Looked up by the tag used in onCreate; if the fragment is gone, the result is dropped.
        RegistrationFragment registrationFragment = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag(RegistrationFragment.class.getName());
        if (registrationFragment == null) {
            return;
        }
        switch (requestCode) {
            case 999:
                File photo = new File(cameraImagePath);
                // The camera's JPEG is sent straight from the file; with no file at that path the
                // body is null.
                RequestBody photoBody = photo.exists() ? RequestBody.create(MediaType.parse("image/jpeg"), photo) : null;
                registrationFragment.uploadDocument(photoBody, cameraImagePath, RegistrationFragment.pendingPhotoType);
                break;
            case 99:
                // The picked image's content Uri; a missing intent or Uri gives a null body and a
                // null name.
                Uri imageUri = data != null ? data.getData() : null;
                RequestBody imageBody = null;
                String fileName = null;
                if (imageUri != null) {
                    fileName = imageUri.getLastPathSegment();
                    try {
                        // A null stream from openInputStream fails on the read below and lands in
                        // the catch, giving a null body like any other read failure.
                        InputStream inputStream = getContentResolver().openInputStream(imageUri);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The whole image is read into memory in 8 KB chunks before the body is
                        // built.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                        }
                        inputStream.close();
                        String mimeType = getContentResolver().getType(imageUri);
                        imageBody = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "image/*"), bytes.toByteArray());
                    } catch (Exception e) {
                        // fileName keeps the value it already has, so uploadDocument can get a
                        // name together with a null body.
                        imageBody = null;
                    }
                }
                registrationFragment.uploadDocument(imageBody, fileName, RegistrationFragment.pendingPhotoType);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 || requestCode == 2) {
            // Any refused permission shows one toast and stops; an empty grantResults, as when the
            // request is interrupted, shows nothing.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.photo_permission_needed), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }
}

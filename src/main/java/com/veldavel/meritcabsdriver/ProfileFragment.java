/*
 * The driver's profile page. newInstance supplies the session that onCreateView shows. The
 * change-photo button starts CameraPicSelection from the activity. HomeScreen then passes the
 * chosen Uri to setProfileImage, which reads the whole image, uploads it through RetrofitService's
 * api, and on success updates the booking's picture URL and asks the host to show the profile
 * again. A PromptDialog covers the upload and is dismissed on every outcome.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.utils.ErrorLog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;
import com.veldavel.meritcabsdriver.utils.StarRatingView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The drawer's Profile page: the driver's picture, name, phone, vehicle number and rating. The
 * camera icon opens CameraPicSelection on the activity with request code 106; HomeScreen hands the
 * picked image back through setProfileImage, which shows it and uploads it as the new avatar.
 */
public class ProfileFragment extends Fragment {

    /**
     * Set only through newInstance; with the plain constructor it stays null, and the view shows
     * no details.
     */
    private DriverSession session;
    private ProfileListener profileListener;
    private ImageView profileImage;

    public ProfileFragment() {
    }

    /**
     * The session is passed by reference, so the page shows whatever it holds when the view is
     * built.
     */
    public static ProfileFragment newInstance(DriverSession session) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.session = session;
        return fragment;
    }

    /**
     * Implemented by HomeScreen. showProfile opens this page again from the current booking and
     * reloads the drawer picture; it is called once a new picture is uploaded.
     */
    public interface ProfileListener {
        void showProfile();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ProfileListener.
        profileListener = (ProfileListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        profileImage = (ImageView) rootView.findViewById(R.id.profileImage);
        TextView nameView = (TextView) rootView.findViewById(R.id.profileName);
        TextView phoneView = (TextView) rootView.findViewById(R.id.profilePhone);
        TextView vehicleView = (TextView) rootView.findViewById(R.id.profileVehicle);
        LinearLayout ratingContainer = (LinearLayout) rootView.findViewById(R.id.profileRating);

        // With no session, name, phone, vehicle, picture and rating are all left empty.
        if (session != null) {
            nameView.setText(session.getName());
            phoneView.setText(session.getMobile());
            if (session.getVehicle() != null) {
                vehicleView.setText(session.getVehicle().getNumber());
            }
            // If the picture URL fails to load, or is missing, the default profile_pic drawable is
            // shown.
            Glide.with(this).load(session.getProfilePicUrl()).asBitmap().centerCrop().error(R.drawable.profile_pic).into(profileImage);
            // Five stars, as in the drawer header; a null rating shows as 3.0 there too.
            StarRatingView starRatingView = new StarRatingView(getContext(), 5, session.getRating() != null ? session.getRating().doubleValue() : 3.0d, 60);
            starRatingView.setWeightedSize(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 4.0f, false);
            ratingContainer.addView(starRatingView);
        }

        rootView.findViewById(R.id.changePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CameraPicSelection.class);
                // The current picture URL goes along as "existing", or null if there is no
                // session.
                intent.putExtra("existing", session != null ? session.getProfilePicUrl() : null);
                // Started on the activity, so the result reaches HomeScreen.onActivityResult (106).
                getActivity().startActivityForResult(intent, 106);
            }
        });
        return rootView;
    }

    /**
     * Shows the picked image and uploads it to driver/avatar as the multipart part "file", with the
     * driver's bearer token. Success keeps the reply's profile_pic_url on the booking, shows a toast
     * and calls showProfile; failure only a toast.
     */
    public void setProfileImage(Uri imageUri) {
        // Taken once, so the upload callbacks do not rely on getContext, which returns null after
        // the fragment detaches.
        final Context context = getContext();
        // profileImage is null until onCreateView runs; the upload goes ahead either way.
        if (profileImage != null) {
            Glide.with(this).load(imageUri).asBitmap().centerCrop().into(profileImage);
        }
        new PromptDialog(context).showMessage(getString(R.string.uploading_pic), false);
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole image is copied into memory in 8 KB reads before the request is built.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            inputStream.close();
            RequestBody image = RequestBody.create(MediaType.parse("image/*"), bytes.toByteArray());
            // The uploaded file name is the Uri's last path segment.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageUri.getLastPathSegment(), image);
            // A null session throws here and is handled by the catch below, like a read failure.
            String authHeader = "bearer " + session.getAccessToken();

            VeldavelApp.AppState.retrofitService.api.uploadAvatar(authHeader, filePart).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    PromptDialog.dismissAll();
                    // Any status outside 2xx shows the failure toast with the HTTP reason text.
                    if (response.isSuccessful()) {
                        // The reply names the new picture; showProfile shows the booking's.
                        JsonElement url = response.body().get("profile_pic_url");
                        // A missing or JSON-null profile_pic_url leaves the stored URL unchanged,
                        // but the success toast still shows.
                        if (url != null && !url.isJsonNull()) {
                            VeldavelApp.AppState.currentBooking.setProfilePicUrl(url.getAsString());
                        }
                        Toast.makeText(context, context.getString(R.string.profile_pic_updated), Toast.LENGTH_SHORT).show();
                        // Null once the fragment has detached, so a late reply only shows the
                        // toast.
                        if (profileListener != null) {
                            profileListener.showProfile();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.pic_upload_failed) + response.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    PromptDialog.dismissAll();
                    ErrorLog.logException(2, "upload_avatar", new Exception(t));
                    Toast.makeText(context, context.getString(R.string.pic_upload_failed) + t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Errors from opening or reading the image, or from building the request, end here and
            // dismiss the prompt.
            PromptDialog.dismissAll();
            ErrorLog.logException(2, "upload_avatar", e);
            Toast.makeText(context, context.getString(R.string.pic_upload_failed) + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late upload reply does not call into a host this fragment has left.
        profileListener = null;
    }
}

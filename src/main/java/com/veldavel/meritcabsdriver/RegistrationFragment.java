/*
 * Runs a three-step driver sign-up screen. Step one collects identity, phone, cab and city
 * details, step two uploads document photos and vehicle details, and step three takes bank and tax
 * details. Each step posts the accumulated JSON through submitRegistration, and a successful
 * response replaces the static registrationData, whose token authorises later photo uploads. Photo
 * picking goes from a popup through a permission check to a camera or gallery intent whose result
 * returns to the hosting activity, with pendingPhotoType and RegistrationActivity.cameraImagePath
 * recording which document and file are pending. uploadDocument then stores each returned file URL
 * in registrationData's "pics" object.
 */
package com.veldavel.meritcabsdriver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldavel.meritcabsdriver.data.RegistrationRequest;
import com.veldavel.meritcabsdriver.utils.ConfirmDialog;
import com.veldavel.meritcabsdriver.utils.PromptDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationFragment extends Fragment {

    /**
     * Inflated root of the screen, returned from onCreateView; the three step containers are
     * looked up inside it.
     */
    public ConstraintLayout rootLayout;
    /**
     * Inputs for steps two and three. fillFields writes server values back into them, so they must
     * be bound in onCreateView before any registration response arrives.
     */
    public EditText cabModelInput, drivingLicenseInput, panInput, ifscInput, bankAccountInput;
    /**
     * Static, so it is shared by every instance of this fragment. It stays null until the first
     * successful registration response replaces it. It holds the server's copy of the record,
     * including the "token" used by uploadDocument and the "pics" object of uploaded URLs. Steps
     * two and three refuse to continue while it is null.
     */
    static JsonObject registrationData;
    public Button registerButton;
    public RadioGroup genderGroup;
    public RadioButton maleRadio, femaleRadio;
    /**
     * One container per step; navigateForm hides the previous one and shows the next.
     */
    public RelativeLayout form1Layout, form2Layout, form3Layout;
    /**
     * Each of the twelve documents has three views: a placeholder that starts a pick, an edit icon
     * that re-picks, and a preview. After a successful upload the placeholder is hidden and the
     * other two are shown.
     */
    public ImageView dlFrontPhoto, dlFrontEdit, dlBackPhoto, dlBackEdit, policePhoto, policeEdit, aadharPhoto, aadharEdit, rcPhoto, rcEdit,
            fitnessPhoto, fitnessEdit, permitPhoto, permitEdit, insurancePhoto, insuranceEdit, nocPhoto, nocEdit, car1Photo, car1Edit,
            car2Photo, car2Edit, panCardPhoto, panCardEdit, dlFrontPreview, dlBackPreview, policePreview, aadharPreview, rcPreview, fitnessPreview, permitPreview, insurancePreview,
            nocPreview, car1Preview,car2Preview, panCardPreview;
    /**
     * Text of the checked gender radio button; null until the user checks one.
     */
    String gender;
    /**
     * Static document code, 101 to 112, of the pick in progress. PhotoClickListener sets it before
     * the picker opens, so it is still available when the activity receives the result;
     * uploadDocument uses the same codes.
     */
    public static int pendingPhotoType;
    /**
     * Sent as the company id with every step-one request through RegistrationRequest.
     */
    String companyId = "5b56e03d44edc4572389a863";
    String organisationId = "5a87f7456afcce61528d5c94";
    /**
     * Filled with three fixed categories in onCreateView; the selected one is sent as "category".
     */
    public Spinner cabCategorySpinner;


    /**
     * Launches the media-store image picker. Request code 99 and the result go to the hosting
     * activity, because the activity starts it, not to this fragment. Only choosePhotoSource calls
     * this, after the storage permissions are confirmed.
     */
    public void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Log.d("REQCODE1", String.valueOf(99));
        getActivity().startActivityForResult(gallery,99);
    }

    /**
     * Advances the visible step. id is the target that submitRegistration received, and only its
     * "Next" snackbar action calls this. Each case hides only the immediately preceding container,
     * so steps must run in order. An id not listed does nothing.
     */
    void navigateForm(int id) {
        switch (id) {
            case R.id.form2:
                form1Layout.setVisibility(View.GONE);
                form2Layout.setVisibility(View.VISIBLE);
                break;
            case R.id.form3:
                form2Layout.setVisibility(View.GONE);
                form3Layout.setVisibility(View.VISIBLE);
                break;
            case R.id.finish:
                // For the last step form3 stays visible, and the dialog's OK button is the only
                // way onward, to the login activity.
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                // contentView is reached through the class right after construction; the alert
                // icon is hidden for this success message.
                ConfirmDialog.contentView.findViewById(R.id.alert_icon).setVisibility(View.GONE);
                dialog.setContent("Congtratulations...", " Thank you for joining with Acme Rides family. Your account will be activated within next 24 hours, our representative will call you soon. For any assistance call: 5550100000", false);
                dialog.showWithButtons("OK", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The login screen is started from the hosting activity. Nothing here
                        // finishes that activity.
                        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                        getActivity().startActivity(loginIntent);
                    }
                }, null);

                break;
        }
    }

    /**
     * Anchors a camera-or-gallery popup at the tapped view and passes the choice to
     * choosePhotoSource. pendingPhotoType must already be set by the caller.
     */
    public void showPhotoMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.photo_upload_option, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.camera:
                        choosePhotoSource(true);
                        break;
                    case R.id.gallery:
                        choosePhotoSource(false);
                        break;
                }
                // Returns true to mark every item click as handled, including ids not listed.
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Uploads one picked image as multipart field "pic", tagged with a document type derived from
     * photoType. registrationData must already hold a "token" string, which only a successful
     * submitRegistration provides. On success the returned file URL is recorded under
     * registrationData's "pics" object.
     */
    public void uploadDocument(RequestBody payload, String filePath, final int photoType) {

        // The progress prompt shown here is closed by PromptDialog.dismissAll on every branch
        // below.
        new PromptDialog(getContext()).showMessage(getString(R.string.uploading_pic), false);

        // A null payload means the picked file could not be read; the method shows a toast and
        // sends nothing.
        if (payload != null) {

            // filePath becomes the part's file name in the multipart body.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("pic", filePath, payload);

            String mimeType = "multipart/form-data";

            RequestBody.create(MediaType.parse(mimeType), "fileUpload");

            // The server-side document tag. Codes outside 101 to 112 keep "default". Example:
            // photoType 104 maps to "AADHAR".
            String type = "default";

            switch (photoType) {
                case 101:
                    type = "DLFRONT";
                    break;
                case 102:
                    type = "DLBACK";
                    break;
                case 103:
                    type = "POLICE";
                    break;
                case 104:
                    type = "AADHAR";
                    break;
                case 105:
                    type = "RC";
                    break;
                case 106:
                    type = "FITNESS";
                    break;
                case 107:
                    type = "PERMIT";
                    break;
                case 108:
                    type = "INSURANCE";
                    break;
                case 109:
                    type = "NOC";
                    break;
                case 110:
                    type = "CAR1";
                    break;
                case 111:
                    type = "CAR2";
                    break;
                case 112:
                    type = "PANCARD";
                    break;
            }

            // Builds the authorisation header from the token in the last registration response.
            String authHeader = "bearer "+registrationData.get("token").getAsString();

            // Asynchronous call through the app-wide Retrofit service; results arrive in the
            // callback below.
            Call<JsonArray> call = VeldavelApp.appState.retrofitService.api.uploadIndependentDocument(authHeader, type, filePart);

            call.enqueue(new Callback<JsonArray>() {
                @Override
                public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                    // A non-2xx status goes to the else branch, which shows the HTTP status
                    // message.
                    if (response.isSuccessful()) {

                        Toast.makeText(getActivity(), getString(R.string.file_uploaded), Toast.LENGTH_SHORT).show();
                        PromptDialog.dismissAll();

                        // View and JSON updates are wrapped in runOnUiThread, which runs them at
                        // once when the callback is already on the main thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsonArray docData = response.body();
                                // The body must be a non-empty array whose first element holds
                                // extra.Location as a string, the stored file's URL.
                                String docUrl = docData.get(0).getAsJsonObject().get("extra").getAsJsonObject().get("Location").getAsString();

                                JsonObject pics;
                                // The first upload creates "pics"; later uploads change the
                                // existing object in place. Picking the same document again
                                // overwrites its key, so after code 101 is uploaded twice,
                                // "dlfront" holds the newer URL.
                                if (registrationData.get("pics") == null) {
                                    pics = new JsonObject();
                                } else {
                                    pics = registrationData.get("pics").getAsJsonObject();
                                }

                                // Each code swaps its placeholder for the edit and preview icons
                                // and stores the URL under a lowercase key. These keys must match
                                // the ones the step-two button checks before it submits.
                                switch (photoType) {
                                    case 101:
                                        dlFrontPhoto.setVisibility(View.GONE);
                                        dlFrontEdit.setVisibility(View.VISIBLE);
                                        dlFrontPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("dlfront", docUrl);
                                        break;
                                    case 102:
                                        dlBackPhoto.setVisibility(View.GONE);
                                        dlBackEdit.setVisibility(View.VISIBLE);
                                        dlBackPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("dlback", docUrl);
                                        break;
                                    case 103:
                                        policePhoto.setVisibility(View.GONE);
                                        policeEdit.setVisibility(View.VISIBLE);
                                        policePreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("police", docUrl);
                                        break;
                                    case 104:
                                        aadharPhoto.setVisibility(View.GONE);
                                        aadharEdit.setVisibility(View.VISIBLE);
                                        aadharPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("aadhar", docUrl);
                                        break;
                                    case 105:
                                        rcPhoto.setVisibility(View.GONE);
                                        rcEdit.setVisibility(View.VISIBLE);
                                        rcPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("rc", docUrl);
                                        break;
                                    case 106:
                                        fitnessPhoto.setVisibility(View.GONE);
                                        fitnessEdit.setVisibility(View.VISIBLE);
                                        fitnessPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("fitness", docUrl);
                                        break;
                                    case 107:
                                        permitPhoto.setVisibility(View.GONE);
                                        permitEdit.setVisibility(View.VISIBLE);
                                        permitPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("permit", docUrl);
                                        break;
                                    case 108:
                                        insurancePhoto.setVisibility(View.GONE);
                                        insuranceEdit.setVisibility(View.VISIBLE);
                                        insurancePreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("insurance", docUrl);
                                        break;
                                    case 109:
                                        nocPhoto.setVisibility(View.GONE);
                                        nocEdit.setVisibility(View.VISIBLE);
                                        nocPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("noc", docUrl);
                                        break;
                                    case 110:
                                        car1Photo.setVisibility(View.GONE);
                                        car1Edit.setVisibility(View.VISIBLE);
                                        car1Preview.setVisibility(View.VISIBLE);
                                        pics.addProperty("car1", docUrl);
                                        break;
                                    case 111:
                                        car2Photo.setVisibility(View.GONE);
                                        car2Edit.setVisibility(View.VISIBLE);
                                        car2Preview.setVisibility(View.VISIBLE);
                                        pics.addProperty("car2", docUrl);
                                        break;
                                    case 112:
                                        panCardPhoto.setVisibility(View.GONE);
                                        panCardEdit.setVisibility(View.VISIBLE);
                                        panCardPreview.setVisibility(View.VISIBLE);
                                        pics.addProperty("pancard", docUrl);
                                        break;
                                }

                                // Attaches a newly created "pics" object; for an existing one this
                                // puts back the same object.
                                RegistrationFragment.registrationData.add("pics", pics);
                            }
                        });

                    } else {

                        // No URL is recorded here, so the step-two check keeps blocking until this
                        // document uploads.
                        Toast.makeText(getActivity(), getString(R.string.pic_upload_failed) + response.message(), Toast.LENGTH_SHORT).show();
                        PromptDialog.dismissAll();
                    }
                }

                @Override
                public void onFailure(Call<JsonArray> call, Throwable t) {
                    // Network or I/O failure. String.valueOf prints "null" when the throwable has
                    // no message.
                    Log.e("Upload error:", String.valueOf(t.getMessage()));
                    Toast.makeText(getActivity(), "Profile pic upload failed", Toast.LENGTH_SHORT).show();
                    PromptDialog.dismissAll();
                }
            });


        } else {
            Toast.makeText(getActivity(), "Could not read selected file", Toast.LENGTH_SHORT).show();
            PromptDialog.dismissAll();
        }
    }

    /**
     * Copies known keys from a registration response into the step-two and step-three inputs. It
     * iterates over the entries present, so absent keys leave their inputs unchanged. Each value
     * is read with getAsString, which throws on a JSON null or a non-primitive; the caller catches
     * that, so filling stops without breaking the success path.
     */
    public void fillFields(JsonObject data) {

        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            switch (entry.getKey()) {
                case "driving_licence":
                    drivingLicenseInput.setText(data.get("driving_licence").getAsString());
                    break;
                case "model":
                    cabModelInput.setText(data.get("model").getAsString());
                    break;
                case "pan":
                    panInput.setText(data.get("pan").getAsString());
                    break;
                case "ifsc":
                    ifscInput.setText(data.get("ifsc").getAsString());
                    break;
                case "bank_acc":
                    bankAccountInput.setText(data.get("bank_acc").getAsString());
                    break;
                case "pics":
                    data.get("pics").getAsJsonObject();
                    break;
            }
        }

    }

    /**
     * Posts the whole record. id is the step that the success snackbar's "Next" action opens
     * through navigateForm.
     */
    public void submitRegistration(final JsonObject data, int id) {

        // Copied to a final local so the anonymous listener below can capture it.
        final int formId = id;

        // getAsJsonObject on a JsonObject returns the same object, so this sends data unchanged.
        JsonObject volleyData = data.getAsJsonObject();

        new PromptDialog(getContext()).showMessage(getString(R.string.checking_regdata), false);

        Call<JsonObject> call = VeldavelApp.appState.retrofitService.api.registerIndependent(volleyData);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {


                try {

                    // The prompt is closed before either branch, so the error dialog and the
                    // snackbar are not covered by it.
                    PromptDialog.dismissAll();

                    if (response.isSuccessful()) {
                        // 200 - ok

                        RegistrationFragment.registrationData = response.body();

                        try {
                            fillFields(RegistrationFragment.registrationData);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Indefinite snackbar: it stays until the user taps "Next", which is the
                        // only way to the next step.
                        Snackbar snackbar = Snackbar.make(form1Layout, getString(R.string.profile_updated), Snackbar.LENGTH_INDEFINITE);

                        snackbar.setAction("Next", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                navigateForm(formId);
                            }
                        });

                        // Allows the snackbar message up to five lines instead of cutting it
                        // short.
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setMaxLines(5);
                        snackbar.show();

                    } else {

                        // The error body is expected to be JSON with a "message" string. If it
                        // isn't, the outer catch shows onFailure's dialog instead.
                        String errorResponse = response.errorBody().string();
                        // Parses the error body so the server's "message" text can be shown.
                        Gson g = new Gson();
                        final JsonObject json = g.fromJson(errorResponse, JsonObject.class);

                        final ConfirmDialog dialog = new ConfirmDialog(getContext());
                        // The third argument differs from the success dialog in navigateForm,
                        // which passes false.
                        dialog.setContent("Registration failed!",json.get("message").getAsString(), true);
                        dialog.showWithButtons("OK", null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }, null);
                    }
                } catch (Exception ex) { ex.printStackTrace(); onFailure(call, ex); }
            }

            // Handles network failures and any exception passed on by onResponse's catch, with a
            // generic message. The dialog stays until OK is tapped.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setContent(getString(R.string.registration_failed_title), getString(R.string.registration_failed_msg), true);
                dialog.showWithButtons(getString(R.string.ok), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, null);
            }
        });

    }

    /**
     * One instance serves all twenty-four placeholder and edit icons. It maps the tapped view's id
     * to a document code, stores the code in the static pendingPhotoType, and anchors the popup at
     * an icon. The codes must agree with both switches in uploadDocument.
     */
    class PhotoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // An id not listed leaves pendingPhotoType unchanged and opens no menu.
            switch (v.getId()) {
                case R.id.dlBack:
                    pendingPhotoType = 102;
                    showPhotoMenu(dlBackPhoto);
                    break;
                case R.id.dlFront:
                    pendingPhotoType = 101;
                    showPhotoMenu(dlFrontPhoto);
                    break;
                case R.id.dlFrontEdit:
                    pendingPhotoType = 101;
                    showPhotoMenu(dlFrontEdit);
                    break;
                case R.id.dlBackEdit:
                    pendingPhotoType = 102;
                    showPhotoMenu(dlBackEdit);
                    break;
                case R.id.police:
                    pendingPhotoType = 103;
                    showPhotoMenu(policePhoto);
                    break;
                case R.id.policeEdit:
                    pendingPhotoType = 103;
                    showPhotoMenu(policeEdit);
                    break;
                case R.id.aadhar:
                    pendingPhotoType = 104;
                    showPhotoMenu(aadharPhoto);
                    break;
                case R.id.aadharEdit:
                    pendingPhotoType = 104;
                    showPhotoMenu(aadharEdit);
                    break;
                case R.id.rc:
                    pendingPhotoType = 105;
                    showPhotoMenu(rcPhoto);
                    break;
                case R.id.rcEdit:
                    pendingPhotoType = 105;
                    showPhotoMenu(rcEdit);
                    break;
                case R.id.fitness:
                    pendingPhotoType = 106;
                    showPhotoMenu(fitnessPhoto);
                    break;
                case R.id.fitnessEdit:
                    pendingPhotoType = 106;
                    showPhotoMenu(fitnessEdit);
                    break;
                case R.id.permit:
                    pendingPhotoType = 107;
                    showPhotoMenu(permitPhoto);
                    break;
                case R.id.permitEdit:
                    pendingPhotoType = 107;
                    showPhotoMenu(permitEdit);
                    break;
                case R.id.insurance:
                    pendingPhotoType = 108;
                    showPhotoMenu(insurancePhoto);
                    break;
                case R.id.insuranceEdit:
                    pendingPhotoType = 108;
                    showPhotoMenu(insuranceEdit);
                    break;
                case R.id.noc:
                case R.id.nocEdit:
                    pendingPhotoType = 109;
                    showPhotoMenu(nocEdit);
                    break;
                case R.id.car1:
                    pendingPhotoType = 110;
                    showPhotoMenu(car1Photo);
                    break;
                case R.id.car1Edit:
                    pendingPhotoType = 110;
                    showPhotoMenu(car1Edit);
                    break;
                case R.id.car2:
                    pendingPhotoType = 111;
                    showPhotoMenu(car2Photo);
                    break;
                case R.id.car2Edit:
                    pendingPhotoType = 111;
                    showPhotoMenu(car2Edit);
                    break;
                case R.id.panCard:
                    pendingPhotoType = 112;
                    showPhotoMenu(panCardPhoto);
                    break;
                case R.id.panCardEdit:
                    pendingPhotoType = 112;
                    showPhotoMenu(panCardEdit);
                    break;
            }
        }
    }

    public void choosePhotoSource(boolean isCamera) {
        // Both storage permissions, and for the camera the camera permission, must already be
        // granted before the source opens. Otherwise only the pair for the chosen source is
        // requested: code 1 for camera, code 2 for gallery. The permission result is delivered to
        // the activity, and the user has to tap again.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && (!isCamera || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Either launch sends its result to the activity, under code 999 for the camera or 99
            // for the gallery.
            if (isCamera) {
                openCamera();
            } else {
                openGallery();
            }
        } else {
            if (isCamera) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
    }

    public boolean isValidEmail(String target) {
        Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(target);
        return matcher.find();
    }

    /**
     * Creates the target file first and records its absolute path in
     * RegistrationActivity.cameraImagePath, so the activity can find the photo when result 999
     * arrives. The camera is told to write to that file through EXTRA_OUTPUT.
     */
    public void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            File photoFile = getImageFile();
            RegistrationActivity.cameraImagePath = photoFile.getAbsolutePath();
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(photoFile));

            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("REQCODE2", String.valueOf(999));
            getActivity().startActivityForResult(cameraIntent, 999);
        } catch (IOException e) {
            e.printStackTrace();
            RegistrationActivity.cameraImagePath = "";
        }
    }

    /**
     * Thin wrapper so callers do not depend on how the file is made.
     */
    public File getImageFile() throws IOException {
        File image = createTempImageFile();
        return image;
    }

    /**
     * createTempFile adds a random number between prefix and suffix, giving names of the form
     * IMG_yyyyMMdd_HHmmss_<random>.jpg. The timestamp uses the device's default locale and time
     * zone. The file goes in the public DCIM directory, which needs the storage permission checked
     * by choosePhotoSource, and an unwritable or missing directory throws IOException.
     */
    public File createTempImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)      /* directory */
        );
        return image;
    }

    /**
     * Binds every view, sets up the terms link, photo listeners and both spinners, starts loading
     * the city list, and wires the three step buttons. Step state lives in the static
     * registrationData rather than in savedInstanceState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_registration, container, false);

        form1Layout = rootLayout.findViewById(R.id.form1);
        form2Layout = rootLayout.findViewById(R.id.form2);
        form3Layout = rootLayout.findViewById(R.id.form3);

        registerButton = form1Layout.findViewById(R.id.registerButton);
        final EditText cabRegNoInput = form1Layout.findViewById(R.id.regNo);
        final EditText phoneNoInput = form1Layout.findViewById(R.id.phone);
        final EditText nameInput = form1Layout.findViewById(R.id.name);
        final EditText emailInput = form1Layout.findViewById(R.id.email);
        final CheckBox termsCheckbox = form1Layout.findViewById(R.id.acceptCheckbBox);
        final TextView termsLink = form1Layout.findViewById(R.id.termsLink);
        // The link works both through LinkMovementMethod and through the explicit click listener
        // below. The listener opens a browser and ignores any exception, such as no app able to
        // handle the intent.
        termsLink.setClickable(true);
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());


        String text = "<a href='https://rides.example/Terms-Conditions'><u>Terms & Conditions</u></a>";
        termsLink.setText(Html.fromHtml(text));
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://rides.example/Terms-Conditions"));
                    startActivity(myIntent);
                } catch (Exception ex) {
                }
            }
        });

        // Gender selection is tracked through the change listener set further down, not read when
        // the form is submitted.
        genderGroup = (RadioGroup) form1Layout.findViewById(R.id.radioGroup);
        maleRadio = (RadioButton) form1Layout.findViewById(R.id.radiomale);
        femaleRadio = (RadioButton) form1Layout.findViewById(R.id.radiofemale);

        dlFrontPhoto = form2Layout.findViewById(R.id.dlFront);
        dlFrontEdit = form2Layout.findViewById(R.id.dlFrontEdit);
        dlFrontPreview = form2Layout.findViewById(R.id.dlFrontImage);

        dlBackPhoto = form2Layout.findViewById(R.id.dlBack);
        dlBackEdit = form2Layout.findViewById(R.id.dlBackEdit);
        dlBackPreview = form2Layout.findViewById(R.id.dlBackImage);

        policePhoto = form2Layout.findViewById(R.id.police);
        policeEdit = form2Layout.findViewById(R.id.policeEdit);
        policePreview = form2Layout.findViewById(R.id.policeImage);

        aadharPhoto = form2Layout.findViewById(R.id.aadhar);
        aadharEdit = form2Layout.findViewById(R.id.aadharEdit);
        aadharPreview = form2Layout.findViewById(R.id.aadharImage);

        rcPhoto = form2Layout.findViewById(R.id.rc);
        rcEdit = form2Layout.findViewById(R.id.rcEdit);
        rcPreview = form2Layout.findViewById(R.id.rcImage);

        fitnessPhoto = form2Layout.findViewById(R.id.fitness);
        fitnessEdit = form2Layout.findViewById(R.id.fitnessEdit);
        fitnessPreview = form2Layout.findViewById(R.id.fitnessImage);

        permitPhoto = form2Layout.findViewById(R.id.permit);
        permitEdit = form2Layout.findViewById(R.id.permitEdit);
        permitPreview = form2Layout.findViewById(R.id.permitImage);

        insurancePhoto = form2Layout.findViewById(R.id.insurance);
        insuranceEdit = form2Layout.findViewById(R.id.insuranceEdit);
        insurancePreview = form2Layout.findViewById(R.id.insuranceImage);

        nocPhoto = form2Layout.findViewById(R.id.noc);
        nocEdit = form2Layout.findViewById(R.id.nocEdit);
        nocPreview = form2Layout.findViewById(R.id.nocImage);

        car1Photo = form2Layout.findViewById(R.id.car1);
        car1Edit = form2Layout.findViewById(R.id.car1Edit);
        car1Preview = form2Layout.findViewById(R.id.car1Image);

        car2Photo = form2Layout.findViewById(R.id.car2);
        car2Edit = form2Layout.findViewById(R.id.car2Edit);
        car2Preview = form2Layout.findViewById(R.id.car2Image);

        panCardPhoto = form2Layout.findViewById(R.id.panCard);
        panCardEdit = form2Layout.findViewById(R.id.panCardEdit);
        panCardPreview = form2Layout.findViewById(R.id.panCardImage);

        // A single listener handles every icon, telling them apart by view id.
        PhotoClickListener photoListener = new PhotoClickListener();
        dlFrontPhoto.setOnClickListener(photoListener);
        dlFrontEdit.setOnClickListener(photoListener);
        dlBackPhoto.setOnClickListener(photoListener);
        dlBackEdit.setOnClickListener(photoListener);
        policePhoto.setOnClickListener(photoListener);
        policeEdit.setOnClickListener(photoListener);
        aadharPhoto.setOnClickListener(photoListener);
        aadharEdit.setOnClickListener(photoListener);
        rcPhoto.setOnClickListener(photoListener);
        rcEdit.setOnClickListener(photoListener);
        fitnessPhoto.setOnClickListener(photoListener);
        fitnessEdit.setOnClickListener(photoListener);
        permitPhoto.setOnClickListener(photoListener);
        permitEdit.setOnClickListener(photoListener);
        insurancePhoto.setOnClickListener(photoListener);
        insuranceEdit.setOnClickListener(photoListener);
        nocPhoto.setOnClickListener(photoListener);
        nocEdit.setOnClickListener(photoListener);
        car1Photo.setOnClickListener(photoListener);
        car1Edit.setOnClickListener(photoListener);
        car2Photo.setOnClickListener(photoListener);
        car2Edit.setOnClickListener(photoListener);
        panCardPhoto.setOnClickListener(photoListener);
        panCardEdit.setOnClickListener(photoListener);

        // Fixed categories; the first, "sedan", is selected by default.
        cabCategorySpinner = (Spinner) form1Layout.findViewById(R.id.cabCategoryList);
        String[] cabCategories = new String[] {
                "sedan","compact" ,"suv"
        };

        ArrayList<String> categories = new ArrayList<>(Arrays.asList(cabCategories));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, categories);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item); // change to custom spinner layout
        cabCategorySpinner.setAdapter(spinnerAdapter);


        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            @SuppressLint("ResourceType")
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find the radiobutton by the checked id
                RadioButton radioButton = group.findViewById(checkedId);

                    // checkedId is -1 when the group is cleared; the guard keeps the previous
                    // gender in that case.
                    if (radioButton != null && checkedId > -1) {
                        gender = radioButton.getText().toString();
                    }

            }
        });

        // Step-two and step-three inputs are bound here, before any response reaches fillFields.
        cabModelInput = form2Layout.findViewById(R.id.cabModel);
        drivingLicenseInput = form2Layout.findViewById(R.id.drivingLicense);
        panInput = form3Layout.findViewById(R.id.pan);
        ifscInput = form3Layout.findViewById(R.id.ifsc);
        bankAccountInput = form3Layout.findViewById(R.id.acc);

        final Spinner citySpinner = (Spinner) form1Layout.findViewById(R.id.cityList);

        new PromptDialog(getContext()).showMessage(getString(R.string.wait), true);

        // Asynchronous load. Until it succeeds the city spinner has no adapter, its selected item
        // is null, and step one sends "Chennai".
        Call<JsonObject> call3 = VeldavelApp.appState.retrofitService.api.getCityList();
        call3.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                PromptDialog.dismissAll();
                if (response.isSuccessful()) {

                    JsonObject cities = response.body();
                    // The response must hold a "cities" array of strings. If the call fails, the
                    // city spinner keeps no adapter and registration sends Chennai.
                    JsonArray citiesArr = cities.get("cities").getAsJsonArray();

                    // Starts empty, so the spinner shows only the server's cities.
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item);
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_item); // change to custom spinner layout
                    spinnerAdapter.remove("Bengaluru");

                    // Cities are added in server order, so the first one becomes the default
                    // selection.
                    for (int i=0; i<citiesArr.size(); ++i) {
                        spinnerAdapter.add(citiesArr.get(i).getAsString());
                    }

                    citySpinner.setAdapter(spinnerAdapter);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure only the prompt closes; the spinner stays empty and the Chennai
                // fallback applies.
                PromptDialog.dismissAll();
            }
        });

        // Step-two continue button: saves vehicle details and checks required uploads before
        // resubmitting.
        Button completeForm2 = form2Layout.findViewById(R.id.completeForm2);
        completeForm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null record means step one has not succeeded yet, so the user is asked to
                // retry.
                if (registrationData != null) {

                    // Empty inputs leave any earlier value in the record, such as one filled by
                    // fillFields, untouched.
                    if (cabModelInput.getText().length() > 0) {
                        registrationData.addProperty("model", cabModelInput.getText().toString());
                    }

                    if (drivingLicenseInput.getText().length() > 0) {
                        registrationData.addProperty("driving_licence", drivingLicenseInput.getText().toString());
                    }

                    // Nine keys are required: dlfront, dlback, rc, fitness, permit, insurance,
                    // car1, car2 and pancard. The police, aadhar and noc uploads are not checked.
                    // Example: with everything but car2 uploaded, a snackbar appears and no
                    // request is sent.
                    boolean allFilesUploaded = false;

                    if (registrationData.get("pics") != null) {

                        JsonObject pics = registrationData.get("pics").getAsJsonObject();

                        allFilesUploaded = pics.get("dlfront") != null && pics.get("dlback") != null &&
                                           pics.get("rc")      != null && pics.get("fitness")!= null &&
                                           pics.get("permit")  != null && pics.get("insurance") != null &&
                                           pics.get("car1")    != null && pics.get("car2")    != null &&
                                           pics.get("pancard") != null;

                    }

                    if (allFilesUploaded) {
                        // On success the "Next" action opens step three.
                        submitRegistration(registrationData, R.id.form3);
                    } else {

                        Snackbar.make(form1Layout, "Please submit all required Documents to continue..", Snackbar.LENGTH_SHORT).show();
                    }
                } else {

                    Snackbar.make(form1Layout, getString(R.string.retry), Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // Step-three button: adds bank and tax details and makes the final submission.
        Button finishRegistration = form3Layout.findViewById(R.id.finish);
        finishRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (registrationData != null) {


                    // Only non-empty fields overwrite what the record already holds.
                    if (panInput.getText().length() > 0) {
                        registrationData.addProperty("pan", panInput.getText().toString());
                    }

                    if (ifscInput.getText().length() > 0) {
                        registrationData.addProperty("ifsc", ifscInput.getText().toString());
                    }

                    if (bankAccountInput.getText().length() > 0) {
                        registrationData.addProperty("bank_acc", bankAccountInput.getText().toString());
                    }

                    // Target R.id.finish makes the success action show the confirmation dialog
                    // instead of another step.
                    submitRegistration(registrationData, R.id.finish);
                } else {

                    Snackbar.make(form1Layout, getString(R.string.retry), Snackbar.LENGTH_SHORT).show();
                }
            }
        });


        // Step-one validation runs in order: the phone must have exactly 10 characters, then
        // registration number and name must be non-empty with terms accepted, then the email is
        // optional but must pass isValidEmail when given. At most one snackbar is shown, and a
        // later assignment replaces an earlier one.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Snackbar snackbar = null;

                String message = "";

                // Counts characters, not digits, so any ten-character entry passes this check.
                if (phoneNoInput.getText().length() == 10) {
                    if (cabRegNoInput.getText().length() != 0 &&
                            phoneNoInput.getText().length() != 0 &&
                            nameInput.getText().length() != 0 && termsCheckbox.isChecked()) {

                        // A blank email sends the request without an email field.
                        if (emailInput.getText() == null || emailInput.getText().length() == 0) {

                            RegistrationRequest data = new RegistrationRequest();
                            data.setRegNo(cabRegNoInput.getText().toString());
                            data.setName(nameInput.getText().toString());
                            data.setPhone(phoneNoInput.getText().toString());
                            data.setCompanyId(companyId);
                            // gender may still be null here. Gson's default serialisation leaves
                            // null fields out of the JSON.
                            data.setGender(gender);

                            Gson g = new Gson();
                            Gson g2 = new Gson();
                            // Serialises the request object and parses it back into a JsonObject
                            // so extra fields can be added before sending.
                            JsonObject json = g.fromJson(g2.toJson(data), JsonObject.class);
                            json.addProperty("category", "Mini Cab AC");
                            // Adding the same property again replaces its value, so the category
                            // sent is the spinner's selection.
                            json.addProperty("category", cabCategorySpinner.getSelectedItem().toString());
                            // Capacity is always sent as 4, whatever category is chosen.
                            json.addProperty("capacity", 4);
                            // Uses the selected city, or "Chennai" when the city list has not
                            // loaded.
                            json.addProperty("city", citySpinner.getSelectedItem() != null ? citySpinner.getSelectedItem().toString() : "Chennai");

                            // A successful response leads to step two.
                            submitRegistration(json, R.id.form2);
                        } else if (isValidEmail(emailInput.getText().toString())) {

                            RegistrationRequest data = new RegistrationRequest();
                            data.setRegNo(cabRegNoInput.getText().toString());
                            data.setName(nameInput.getText().toString());
                            data.setPhone(phoneNoInput.getText().toString());
                            data.setEmail(emailInput.getText().toString());
                            data.setCompanyId(companyId);
                            data.setGender(gender);

                            Gson g = new Gson();
                            Gson g2 = new Gson();
                            JsonObject json = g.fromJson(g2.toJson(data), JsonObject.class);

                            json.addProperty("category", "Mini Cab AC");
                            json.addProperty("category", cabCategorySpinner.getSelectedItem().toString());
                            json.addProperty("capacity", 4);
                            json.addProperty("city", citySpinner.getSelectedItem() != null ? citySpinner.getSelectedItem().toString() : "Chennai");

                            submitRegistration(json, R.id.form2);

                        } else {
                            // Only this message is shown and nothing is sent.
                            snackbar = Snackbar.make(form1Layout, getString(R.string.invalid_email), Snackbar.LENGTH_SHORT);
                        }

                    } else {

                        snackbar = Snackbar.make(form1Layout, getString(R.string.enter_all_fields), Snackbar.LENGTH_SHORT);
                    }
                } else {

                    snackbar = Snackbar.make(form1Layout, getString(R.string.invalid_phone), Snackbar.LENGTH_SHORT);
                }

                // This replaces the earlier message: with a ten-character phone and terms
                // unchecked, the user sees the terms prompt. Example: all fields filled and the
                // box unchecked first sets the "enter all fields" snackbar, and this line replaces
                // it.
                if (phoneNoInput.getText().length() == 10 && termsCheckbox.isChecked() == false) {

                    snackbar = Snackbar.make(form1Layout, "Please accept terms and conditions", Snackbar.LENGTH_SHORT);
                }

                // On the submit paths no snackbar is set, because submitRegistration gives its own
                // feedback.
                if (snackbar != null) {

                    snackbar.show();
                }
            }
        });

        // The caller receives the inflated root; all listeners above are already attached.
        return rootLayout;
    }
}

/*
 * Builds the dialog that ends an outstation trip. It shows the trip's start odometer reading in a
 * read-only field and takes an end reading, updating a whole-kilometre total as the driver types.
 * On OK, if the end reading is above the start, it stores the distance and end reading on the
 * current trip, completes the trip and notifies the listener. If building the dialog throws, the
 * exception is logged and the base DialogFragment dialog is returned.
 */
package com.veldavel.meritcabsdriver;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.utils.ErrorLog;

public class OutstationEndFragment extends DialogFragment {

    Button okButton;
    public static double totalKm;
    /**
     * Receives onTripEnd after a valid OK press, so it must be assigned before the driver
     * confirms.
     */
    TripEndListener endTripListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try{
        LinearLayout container= (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_outstation_prompt, null);

        EditText startKm = (EditText) container.findViewById(R.id.startKm);
        final EditText endKm = (EditText) container.findViewById(R.id.endKm);
        TextInputLayout endKmLayout = (TextInputLayout) container.findViewById(R.id.endKmLayout);

        okButton = (Button) container.findViewById(R.id.okButton);
        Button cancelButton = (Button) container.findViewById(R.id.cancelButton);
        // OK stays disabled until afterTextChanged sees at least one character in the end field,
        // so an empty end reading cannot be submitted.
        okButton.setEnabled(false);

        TextView promptView = (TextView) container.findViewById(R.id.prompt);
        TextView title = (TextView) container.findViewById(R.id.title);
        title.setText(R.string.ending_trip);
        promptView.setText(getString(R.string.enter_end_km));
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    dismiss();

            }
        });

            final TextView totalView = (TextView) container.findViewById(R.id.total);
            totalView.setVisibility(View.VISIBLE);
            endKmLayout.setVisibility(View.VISIBLE);

            startKm.setHint("Initial reading:");
            // Disabled because the start reading comes from the current trip, filled in further
            // down.
            startKm.setEnabled(false);


            endKm.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field disables OK again and leaves the last total text on
                    // screen.
                    if (s.length() > 0) {
                        okButton.setEnabled(true);

                        Double a = Double.valueOf(((EditText) startKm).getText().toString());
                        Double b = Double.valueOf(((EditText) endKm).getText().toString());
                        // The difference is truncated, not rounded: start 1200.0 and end 1345.7
                        // give 145.7, shown as "Total Distance: 145 KM"; an end below the start
                        // shows a negative total.
                        Integer c = ((Double) (b - a)).intValue();
                        totalView.setText("Total Distance: " + c + " " + "KM");

                    } else {
                        okButton.setEnabled(false);

                    }
                }
            });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                        Double a = Double.valueOf(((EditText) startKm).getText().toString());
                        Double b = Double.valueOf(((EditText) endKm).getText().toString());
                        double totalDistance = (b - a);
                        // Only a strictly larger end reading is accepted; an equal reading gives
                        // zero distance and gets the same error as a smaller one.
                        if (b - a > 0) {
                            dismiss();
                            // Distance is stored in meters
                            VeldavelApp.AppState.currentTrip.setDistance(totalDistance * 1000);
                            // The end reading is saved as the raw text the driver typed, not the
                            // parsed number.
                            VeldavelApp.AppState.currentTrip.setEndKm(endKm.getText().toString());
                            VeldavelApp.AppState.currentTrip.completeTrip();
                            endTripListener.onTripEnd();

                        } else {
                            endKm.setError("Closing KM should be more than start KM");

                        }
                    }
            });

            // The start reading is written after both listeners exist, so the start field already
            // holds it when the total is first computed.
            startKm.setText(VeldavelApp.AppState.currentTrip.getStartKm());

        startKm.setHint("Start Reading:");




        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(container);

        return builder.create();
        }
        catch (Exception e){
            // Any failure while building the views is logged under "outstation_end", and control
            // falls through to the default dialog below.
            ErrorLog.logException(0,"outstation_end",e);
        }
        return super.onCreateDialog(savedInstanceState);

    }
}

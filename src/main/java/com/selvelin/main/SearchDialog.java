/*
 * Inflates the search layout and wires its two buttons. Search closes the dialog and passes the
 * typed text to the host activity through Communicator, while Cancel only closes it. The text is
 * passed as typed, with no trimming or empty check.
 */
package com.selvelin.main;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.example.selvelin.R;

/**
 * Asks for an exam number and hands it to the activity that shows it.
 */
public class SearchDialog extends DialogFragment {

    /**
     * Implemented by the activity that opens the dialog.
     */
    public interface Communicator {
        void onDialogMessage(String examnumber);
    }

    Communicator communicator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Communicator, or this cast throws ClassCastException
        // when the dialog attaches. Setting the field here makes it ready before any button can be
        // clicked.
        communicator = (Communicator) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_dialog, container, false);
        // txtSearch is final so the click listener can read it; the text is read at click time,
        // not when the view is built.
        final EditText txtSearch = (EditText) view.findViewById(R.id.txtSearch);
        Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the activity is told, so whatever the activity shows
                // next is not covered by the dialog.
                dismiss();
                communicator.onDialogMessage(txtSearch.getText().toString());
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}

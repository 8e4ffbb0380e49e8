/*
 * Drives the screen where an operator picks a state, custodian point, exam center, subject and
 * paper from a local database file, then opens VerificationActivity with an Attendance record
 * built from those choices. The spinners cascade: picking a state reloads the custodian spinner, a
 * custodian reloads the center spinner, and a subject reloads the paper spinner, and each reload
 * installs a fresh listener on the child spinner. The activity starts AttendanceExportService and
 * binds to both it and FleetBioService on each onStart, then unbinds both in onStop or on Back
 * through unRegister. The options menu shows an attendance count report and triggers manual
 * attendance and malpractice pushes through the bound export service. Both service connections
 * share the single mBound flag.
 */
package com.selvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvelin.dbcontoller.Attendance;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.CustodianPont;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.ExamCenter;
import com.selvelin.dbcontoller.Global;
import com.selvelin.dbcontoller.Paper;
import com.selvelin.dbcontoller.State;
import com.selvelin.dbcontoller.StateDetail;
import com.selvelin.dbcontoller.Subject;
import com.selvelin.services.AttendanceExportService;
import com.selvelin.services.FleetBioService;
import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LaunchActivity extends Activity {
    public static final String TAG = LaunchActivity.class.getSimpleName();
    Spinner ddCenter;
    Spinner ddCustodianCenter;
    Button btnVerify;
    TextView lblState;
    Spinner ddsubjects;
    Spinner ddPapers;
    /**
     * Set true by whichever connection connects last and false by either disconnect or by
     * unRegister, so true does not prove that both services are bound.
     */
    boolean mBound = false;
    /**
     * Assigned only in mConnection.onServiceConnected; Click and unRegister check it for null
     * before use.
     */
    FleetBioService mService;
    private AttendanceExportService attService;
    Handler mainMenuHandler;
    Handler malpracticeSyncHandler;
    Spinner ddStates;
    /**
     * Static, so every instance of this activity sees the StateDetail read by the most recent
     * onCreate.
     */
    static StateDetail state;
    /**
     * Updated by the paper spinner listener to the selected paper's name each time a paper is
     * chosen.
     */
    String paperName;
    Attendance atten;
    /**
     * Overwritten with the selected center's id each time the center spinner fires a selection,
     * through either the custodian-driven or the state-driven listener chain.
     */
    String centerid;
    Handler attendanceSynchHander;
    SharedPreferences preferences;

    /**
     * Receives the FleetBioService binder; the cast only succeeds because that service returns a
     * LocalBinder from its bind.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            FleetBioService.LocalBinder binder = (FleetBioService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Receives the AttendanceExportService binder and stores the service so the menu sync actions
     * can call it.
     */
    private ServiceConnection mAttConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AttendanceExportService.LocalAttSrvBinder binder = (AttendanceExportService.LocalAttSrvBinder) service;
            attService = binder.getService();
            mBound = true;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);
        ddCenter = (Spinner) findViewById(R.id.ddCenter);
        ddCustodianCenter = (Spinner) findViewById(R.id.ddCenterArea);
        btnVerify = (Button) findViewById(R.id.btnverify);
        ddsubjects = (Spinner) findViewById(R.id.ddSubjects);
        ddPapers = (Spinner) findViewById(R.id.ddPaper);
        mainMenuHandler = new Handler();
        malpracticeSyncHandler = new Handler();
        ddStates = (Spinner) findViewById(R.id.ddState);
        attendanceSynchHander = new Handler();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        // The spinners are filled only when the stored state has both an id and a name; otherwise
        // all five stay empty, getSelectedItem returns null, and Click answers with the center
        // toast.
        state = StateDetail.getStateDetail();
        if (state.get_id() != null && state.get_name() != null) {
            loadStateSpinner();
            // The custodian list is first loaded for the stored state's id; a later pick in the
            // state spinner replaces this adapter and its listener.
            loadCustodiancombo(state.get_id());
            loadSubjectSpinner();
            loadcenterspinner();
            loadPaperspinner();
        }

        // The export service is started as well as bound, so it keeps running after this activity
        // unbinds in onStop.
        Intent serviceIntent2 = new Intent(LaunchActivity.this, AttendanceExportService.class);
        startService(serviceIntent2);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to LocalService
        Intent intent = new Intent(this, FleetBioService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running, so binding works even
        // before anything started it.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Both services are bound on every onStart and unbound in onStop, so each stop and
        // restart cycle rebinds them.
        registerAttSrv();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Unbinding here clears mBound, so the unRegister in the following onStop finds nothing
        // bound and skips the second unbind.
        unRegister();
        // The posted runnable runs after this callback returns; it opens the main menu and
        // finishes this activity.
        mainMenuHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent malp = new Intent(LaunchActivity.this, MainMenuActivity.class);
                startActivity(malp);
                finish();


            }
        });


    }


    private void registerAttSrv() {
        Log.i(TAG, "Binding to attendance service....");
        Intent intent = new Intent(this, AttendanceExportService.class);
        bindService(intent, mAttConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "Attendance Service binding completed");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.launch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.cand_data) {
            launchAttendanceReport();
            return true;
        }
        if (id == R.id.synchAttendance) {
            SynchAttendanceReport();
            return true;
        }
        if (id == R.id.syncMalpractice) {
            SynchMalpracticeReport();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing for a null state id; otherwise fills the custodian spinner from a new database
     * helper on the dynamic database file and wires custodian picks to refill the center spinner.
     */
    public void loadCustodiancombo(String stateid) {

        if (stateid != null) {
            File dbstring = DbFileManager.dynamicDbfile();
            List<CustodianPont> custs = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getCenterCustodians(stateid);
            ArrayAdapter<CustodianPont> spinneradapter = new ArrayAdapter<CustodianPont>(this, R.layout.spinner_multiline, custs);
            spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ddCustodianCenter.setAdapter(spinneradapter);
            ddCustodianCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is handled as no custodian chosen, so the center spinner falls
                    // back to the default list from loadcenterspinner.
                    if (position != 0) {
                        CustodianPont selecteditem = (CustodianPont) parent.getItemAtPosition(position);
                        String custid = selecteditem.get_id();
                        File dbstring = DbFileManager.dynamicDbfile();
                        // A new helper is opened on each selection, so the center list always
                        // reflects the current database file.
                        List<ExamCenter> centers = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getCenter(custid);
                        ArrayAdapter<ExamCenter> spinneradapter2 = new ArrayAdapter<ExamCenter>(parent.getContext(), R.layout.spinner_multiline, centers);
                        spinneradapter2.setDropDownViewResource(R.layout.spinner_multiline);
                        ddCenter.setAdapter(spinneradapter2);
                        ddCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ExamCenter selectedcenter = (ExamCenter) parent.getItemAtPosition(position);
                                // Only the field is updated here; Click reads the center from the
                                // spinner itself.
                                centerid = selectedcenter.get_id();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                // do nothing
                            }
                        });
                    } else {
                        loadcenterspinner();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });
        }
    }


    /**
     * Builds the default center list by handing an empty list to InitializeCenter and using the
     * list it returns; every parent spinner that goes back to position 0 calls this.
     */
    private void loadcenterspinner() {
        List<ExamCenter> aList = new ArrayList<ExamCenter>();
        File dbstring = DbFileManager.dynamicDbfile();
        List<ExamCenter> centers = new DradeTixOpenHelper(dbstring.getAbsolutePath()).InitializeCenter(aList);
        ArrayAdapter<ExamCenter> spinneradapter2 = new ArrayAdapter<ExamCenter>(this, R.layout.spinner_multiline, centers);
        spinneradapter2.setDropDownViewResource(R.layout.spinner_center_multiline);
        ddCenter.setAdapter(spinneradapter2);
    }

    /**
     * Same pattern as loadcenterspinner for papers; loadSubjectSpinner falls back to it when the
     * subject spinner is at position 0.
     */
    private void loadPaperspinner() {
        List<Paper> aList = new ArrayList<Paper>();
        File dbstring = DbFileManager.dynamicDbfile();
        List<Paper> papers = new DradeTixOpenHelper(dbstring.getAbsolutePath()).InitializePaper(aList);
        ArrayAdapter<Paper> spinneradapter = new ArrayAdapter<Paper>(this, R.layout.spinner_multiline, papers);
        spinneradapter.setDropDownViewResource(R.layout.spinner_center_multiline);
        ddPapers.setAdapter(spinneradapter);
    }


    /**
     * Fills the state spinner with every state and sets up the full state to custodian to center
     * cascade, with each level's listener replaced whenever its parent changes.
     */
    private void loadStateSpinner() {
        File dbstring = DbFileManager.dynamicDbfile();
        List<State> states = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getAllStates();
        ArrayAdapter<State> spinneradapter2 = new ArrayAdapter<State>(this, R.layout.spinner_multiline, states);
        spinneradapter2.setDropDownViewResource(R.layout.spinner_multiline);
        ddStates.setAdapter(spinneradapter2);
        ddStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 counts as no state chosen, which resets only the center spinner; the
                // custodian spinner keeps its previous list.
                if (position != 0) {

                    State selecteditem = (State) parent.getItemAtPosition(position);

                    File dbstring = DbFileManager.dynamicDbfile();
                    // Custodians are looked up with the picked state's getStateID, not with the
                    // stored StateDetail used in onCreate.
                    List<CustodianPont> custodians = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getCenterCustodians(selecteditem.getStateID());
                    ArrayAdapter<CustodianPont> spinneradapter2 = new ArrayAdapter<CustodianPont>(parent.getContext(), R.layout.spinner_multiline, custodians);
                    spinneradapter2.setDropDownViewResource(R.layout.spinner_multiline);
                    ddCustodianCenter.setAdapter(spinneradapter2);
                    ddCustodianCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Same rule one level down: custodian position 0 restores the default
                            // center list.
                            if (position != 0) {
                                CustodianPont selecteditem = (CustodianPont) parent.getItemAtPosition(position);
                                File dbstring = DbFileManager.dynamicDbfile();
                                List<ExamCenter> centers = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getCenter(selecteditem.get_id());
                                ArrayAdapter<ExamCenter> spinneradapter2 = new ArrayAdapter<ExamCenter>(parent.getContext(), R.layout.spinner_multiline, centers);
                                spinneradapter2.setDropDownViewResource(R.layout.spinner_center_multiline);
                                ddCenter.setAdapter(spinneradapter2);

                                ddCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        ExamCenter selectedcenter = (ExamCenter) parent.getItemAtPosition(position);
                                        centerid = selectedcenter.get_id();

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                        // do nothing
                                    }
                                });

                            } else {
                                loadcenterspinner();
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // do nothing
                        }
                    });
                } else {
                    loadcenterspinner();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }


    private void loadSubjectSpinner() {
        File dbstring = DbFileManager.dynamicDbfile();
        List<Subject> subs = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getSubjects();
        // String.compareTo sorts by char code, so uppercase names come first: "Biology" sorts
        // before "agriculture". The sort runs before the adapter is built, so position 0 is
        // whatever name sorts lowest.
        Collections.sort(subs, new Comparator<Subject>() {
            @Override
            public int compare(Subject sub1, Subject sub2) {
                return sub1.getSubjectName().compareTo(sub2.getSubjectName());
            }
        });

        ArrayAdapter<Subject> spinneradapter2 = new ArrayAdapter<Subject>(this, R.layout.spinner_multiline, subs);
        ddsubjects.setAdapter(spinneradapter2);
        ddsubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Position 0 is handled as no subject chosen and restores the default paper list;
                // any other pick reloads papers for that subject code.
                if (position != 0)
                {


                    Subject selectedSubject = (Subject) parent.getItemAtPosition(position);
                    String subjectCode = selectedSubject.getSubjectCode();
                    File dbstring = DbFileManager.dynamicDbfile();
                    List<Paper> papers = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getPapersBySubject(subjectCode);
                    ArrayAdapter<Paper> spinneradapter = new ArrayAdapter<Paper>(parent.getContext(), R.layout.spinner_multiline, papers);
                    spinneradapter.setDropDownViewResource(R.layout.spinner_multiline);
                    ddPapers.setAdapter(spinneradapter);

                    ddPapers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            Paper selectedPaper = (Paper) adapterView.getItemAtPosition(i);
                            // Click reads the paper's code from the spinner's selected item.
                            paperName = selectedPaper.getPaperName();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                }else
                {
                    loadPaperspinner();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The matching unbind for the binds made in onStart, so each visible cycle binds and
        // unbinds once.
        unRegister();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void unRegister() {
        // The guard lets this run twice, once from Back and once from onStop, without a second
        // unbind.
        if (mBound) {
            try {
                // mService is still null when only the attendance connection had set mBound.
                if (mService != null) mService.setCallbacks(null); // unregister
                // The attendance connection is unbound first; both unbinds share one try, so if
                // the first throws, the second is skipped, mBound stays true, and the exception is
                // dropped.
                unbindService(mAttConnection);
                mBound = false;

                unbindService(mConnection);
                mBound = false;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Reads the current selection of all four spinners and either starts verification or shows one
     * toast naming the first missing choice.
     */
    public void Click(View view) {

        ExamCenter sel = (ExamCenter) ddCenter.getSelectedItem();
        Subject sub = (Subject) ddsubjects.getSelectedItem();
        State curState = (State) ddStates.getSelectedItem();
        Paper selectedPaper = (Paper) ddPapers.getSelectedItem();


        // An id or code of "-1" counts as no selection. Example: center "12", subject "-1" and any
        // paper fail here, and the else branch shows the subject toast.
        if (sel != null && !sel.get_id().equals("-1") && sub != null && !sub.getSubjectCode().equals("-1") && selectedPaper != null && !selectedPaper.getPaperCode().equals("-1")  ) {

            // The state, subject code and centre code come from the spinners; matching type,
            // paper, country, exam type and year are filled in below.
            atten = new Attendance(0L, curState.getStateID(), sub.getSubjectCode(), null, null, 0, sel.getCentreCode());
            atten.setMatchingType(DbFileManager.MATCHING_TYPE_CROSSMATCH);
            atten.setPaperCode(selectedPaper.getPaperCode());
            atten.setCountryId(String.valueOf(Global.getInstance().getSetting().getCountryID()));
            // Country id and exam type come from the global settings singleton and are stored as
            // strings.
            atten.setExamType(String.valueOf(Global.getInstance().getSetting().getExamType()));
            // The year is the four-digit year from the device clock at the moment of the click.
            atten.setExamYear(new SimpleDateFormat("yyyy").format(new Date()));

            CustodianPont cust = (CustodianPont) ddCustodianCenter.getSelectedItem();
            SharedPreferences.Editor editor = preferences.edit();
            // The custodian and center ids are saved before the bound check, so they persist even
            // when verification does not open.
            editor.putString("custid", cust.get_id());
            editor.putString("centerid", sel.get_id());
            editor.apply();

            // The verification screen opens only while the verification service is bound;
            // otherwise the click does nothing further, though the custodian and center were
            // already saved to preferences.
            if (mBound && mService != null) {
                // Clears the service's loaded-templates flag before the verification screen opens.
                mService.setFingerTemplatesLoaded(false);
                Log.i(TAG, "Matching Type - LoadFingers() :" + atten.getMatchingType());
                Intent verificationActivity = new Intent(this, VerificationActivity.class);
                // Attendance must be Serializable or Parcelable for putExtra to accept it; the
                // receiver also gets the center id, matching type and centre code as separate
                // extras.
                verificationActivity.putExtra("attendance", atten);
                verificationActivity.putExtra("id", sel.get_id());
                verificationActivity.putExtra("MatchingType", atten.getMatchingType());
                verificationActivity.putExtra("centreCode", sel.getCentreCode());
                startActivity(verificationActivity);
            }
        } else {
            // Checks run in order of center, then subject, then paper, so only the first missing
            // choice is reported.
            if (sel == null || sel.get_id().equals("-1")) {
                Toast.makeText(getApplicationContext(), "Please select an Examination Center", Toast.LENGTH_LONG).show();
            } else {
                if (sub == null || sub.getSubjectCode().equals("-1")) {
                    Toast.makeText(getApplicationContext(), "Please select an Examination Subject", Toast.LENGTH_LONG).show();
                } else {
                    if (selectedPaper == null || selectedPaper.getPaperCode().equals("-1")) {
                        Toast.makeText(getApplicationContext(), "Please select a Paper", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), " Please ensure Complete details", Toast.LENGTH_LONG).show();
                    }
                }

            }

        }
    }

    /**
     * Opens three helpers and runs three queries, counting each returned list with size().
     * Example: 10 records, 3 unsynched and 7 synched give three lines: "Total number of
     * Candidates: 10", "Unsynched Records: 3", "Synched Records: 7".
     */
    public void launchAttendanceReport() {
        File dbstring = DbFileManager.dynamicDbfile();
        int totalattn = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getAttendanceList().size();
        int unsynched =
                new DradeTixOpenHelper(dbstring.getAbsolutePath()).getAttendanceNonSynchList().size();
        int synched = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getAttendanceSynchList().size();
        String total = "Total number of Candidates: " + totalattn;
        // The report lists total, then unsynched, then synched.
        String sync = "Synched Records: " + synched;
        String unsync = "Unsynched Records: " + unsynched;
        // Uses the platform line separator so each count shows on its own line in the dialog.
        String lineseperator = System.getProperty("line.separator");
        String report = total + lineseperator + unsync + lineseperator + sync;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LaunchActivity.this);

        alertDialogBuilder.setMessage(report);
        // Cancelable, so Back or a tap outside dismisses the dialog; no buttons are added.
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle("Attendance Report");
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs the migration task directly on the thread that delivered the menu click, so the
     * completion log prints only after doAttendanceMigrationTask returns.
     */
    public void SynchAttendanceReport() {
        Log.d(TAG, "Manually sending attendance data");
        // attService is set only once the attendance connection has connected; a menu tap before
        // that sends nothing.
        if (attService != null) attService.doAttendanceMigrationTask();
        Log.d(TAG, "Manual attendance push completed");
    }

    /**
     * Unlike the attendance push, this one is posted to a Handler created in onCreate, so it runs
     * on the main thread after the menu callback has returned.
     */
    public void SynchMalpracticeReport() {
        malpracticeSyncHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Manually sending malpractice data");
                // Skipped when the attendance service has not connected yet, and both log lines
                // still print.
                if (attService != null) attService.doAttendanceMalpracticeTask();
                Log.d(TAG, "Manual malpractice push completed");
            }
        });
    }
}//End of LaunchActivity

/*
 * Identifies an exam candidate either by fingerprint or, in search mode, by exam number. In
 * fingerprint mode, onCreate starts LoadFingerTemplatesTask, which fetches a centre's finger
 * templates off the UI thread into candidateFingerScore and reveals the verify button. A verify
 * click grabs a print, and onFingerprintGrabbed hands the image, the templates and the static
 * attendance to the bound FleetBioService, which answers through LoadCandidata to fill the
 * candidate panel. In search mode, SearchDialog returns an exam number to onDialogMessage, which
 * looks the candidate up in the local database instead. The service is bound in onStart and
 * unbound in onStop or on back, and a single ProgressDialog is shown and dismissed across all
 * these stages.
 */
package com.selvelin.main;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetix.crossmatch.UareUBiomericWrapper;
import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsActivity;
import com.selvelin.dbcontoller.Attendance;
import com.selvelin.dbcontoller.CandidateDetail;
import com.selvelin.dbcontoller.DradeTixOpenHelper;
import com.selvelin.dbcontoller.DbFileManager;
import com.selvelin.dbcontoller.Subject;
import com.selvelin.services.FleetBioService;
import com.selvelin.services.ServciceCallback;
import com.example.selvelin.MainMenuActivity;
import com.example.selvelin.R;
import com.telsano.neurotecfleet.CandidateFingerScore;
import com.telsano.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the callback target both for FleetBioService results (LoadCandidata) and for
 * SearchDialog input (onDialogMessage).
 */
public class VerificationActivity extends BiometricsActivity implements ServciceCallback ,SearchDialog.Communicator {
    public static final String APPLICATION_DATABASE_FOLDER = "DradeTixApp";
    public static final String STUDENT_IMAGE_FOLDER       = "StudentPassport";
    public static final String FINGERS_FOLDER             = "FingerTempale";
    public static final String FINGERS_ANSI_FOLDER        = "FingerTemplateANSI";
    private static final String TAG = VerificationActivity.class.getSimpleName();


    TextView lblname, lblexamnum, lblgender, lbldob ,lblcentrecode;
    ListView listsubject;
    ImageView  imgPassport;
    LinearLayout data_layout;
    ProgressDialog progress;
     Button btnverify;
    static String centerid;
    /**
     * Static, so it is shared by all instances; it is read by the subject check in
     * loadCandidateData and sent to the service with each Verify call.
     */
    static Attendance attendance;
    Bitmap btmap;
    ReceiveMessages myReceiver = null;
    TextView lblmsg;
    String msgStatus;
    /**
     * Set true by a verify click and false once LoadCandidata receives a result; passed to
     * FleetBioService.Verify together with the templates.
     */
    private static boolean allowrefresh;
    /**
     * True between onPause and onResume.
     */
    boolean needExit;
    /**
     * Taken from the launch intent's search extra; it chooses between the search dialog and
     * template loading, skips the subject check, and picks the screen opened on back.
     */
    boolean search;
    byte [] fmdimage;
    List<CandidateFingerScore> fingertemplates;
    Handler mainMenuHandler;
    SharedPreferences spref;
    UareUBiomericWrapper m_crossmatch;
    static String saveCentreid="";


    /**
     * Tracks only the context-wide registerReceiver call in onResume; the LocalBroadcastManager
     * registration is not reflected here.
     */
    Boolean myReceiverIsRegistered = false;
    private FleetBioService mService;
    /**
     * True from onServiceConnected until unRegister or a disconnect; checked before mService is
     * used outside the connection callback.
     */
    private boolean mBound;

    /**
     * Replaced wholesale by LoadFingerTemplatesTask; while it is empty, the verify button stays
     * hidden.
     */
    List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>() ;
    /**
     * elapsedRealtime taken at the start of loading, used only to log how long loading took.
     */
    long start_time;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            FleetBioService.LocalBinder binder = (FleetBioService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Registers this activity so the service can report back to LoadCandidata;
            // onFingerprintGrabbed registers again before each Verify.
            mService.setCallbacks(VerificationActivity.this); // register
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and mService keeps its old reference, so callers must test
            // mBound rather than mService.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        lblname = (TextView) findViewById(R.id.lblCandidateName);
        lblexamnum = (TextView) findViewById(R.id.lblExamno);
        lblgender = (TextView) findViewById(R.id.lblGender);
        lbldob = (TextView) findViewById(R.id.lblDobt);
        listsubject = (ListView) findViewById(R.id.listSubjects);
        imgPassport = (ImageView) findViewById(R.id.imgPassport);
        data_layout = (LinearLayout) findViewById(R.id.cand_data);
        // Hidden until loadCandidateData has a matched candidate to show.
        data_layout.setVisibility(View.INVISIBLE);
        progress = new ProgressDialog(this);
        lblmsg = (TextView)findViewById(R.id.lblmessage);
        btnverify = (Button) findViewById(R.id.btnverify);
        spref = PreferenceManager.getDefaultSharedPreferences(this);
        // The custodian id is read here only for the log line.
        String custid = spref.getString("custid", "0");
        Log.i(TAG, "CUSTODIAN ID: " + custid);
        lblcentrecode = (TextView)findViewById(R.id.lblCentreCode);
        mainMenuHandler = new Handler();
        btnverify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyClick(v);
            }
        });
        Intent lanchintent = getIntent();
        search =  lanchintent.getBooleanExtra("search", false);
        // Both branches hide the verify button; in the loading branch it reappears only after
        // templates arrive, through onPostExecute or ReceiveMessages.
        if(search)
        {
            btnverify.setVisibility(View.GONE);
            showSearchDialog();
        }
        else
        {
            btnverify.setVisibility(View.GONE);
            progress.setTitle("Please Wait!");
            progress.setMessage("Loading Candidates' Fingerprint.......");
            progress.setCanceledOnTouchOutside(false);
            // Dismissed later by onPostExecute or by the broadcast receiver, whichever runs.
            progress.show();
        }
        if (lanchintent.hasExtra("attendance")) {
            // Stored in a static field, so the last launched attendance is shared by every
            // instance and survives this activity; loadCandidateData reads it when not in search
            // mode, so a search launch without this extra leaves it null or stale.
            attendance = (Attendance) lanchintent.getSerializableExtra("attendance");
            // This id is what loadFingerTemplates passes as the centre id to NueroFleetUtil.
            String id = lanchintent.getStringExtra("id");
            int matchingType = lanchintent.getIntExtra("MatchingType",0); //int to load finger & pix path
            String centercode = lanchintent.getStringExtra("centreCode");
            lblcentrecode.setText(attendance.getCentercode());

            // The receiver is created only on this path, so myReceiver stays null for launches
            // without the attendance extra.
            myReceiver = new ReceiveMessages();

            // Cleared so that a stale list is never used while the new load runs.
            candidateFingerScore.clear();
            Log.i(TAG, "Start loading finger template");
            start_time = SystemClock.elapsedRealtime();

            //Loading thread
            new LoadFingerTemplatesTask( matchingType, id, centercode ).execute();

        }


    }

     /**
      * Loads one centre's templates on a worker thread and, back on the UI thread, reveals the
      * verify button or toasts when nothing was found.
      */
     class LoadFingerTemplatesTask extends AsyncTask<String, String, String> {
        int matchingType;
        String id, centercode;
        public LoadFingerTemplatesTask(int matchingType, String id, String centercode ){
            this.matchingType =matchingType;
            this.id =id;
            this.centercode = centercode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();        }
        @Override
        protected String doInBackground( String... params ) {
            // Runs off the UI thread; AsyncTask makes this field write visible to onPostExecute.
            candidateFingerScore = loadFingerTemplates( id, matchingType, centercode);
            return null;
        }
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try {

                Message m3 = new Message();
                int size = candidateFingerScore.size();
                long duration = SystemClock.elapsedRealtime() - start_time;
                Log.i(TAG, " fingerdata loading Duration: " + duration + "ms");
                Log.i(TAG, "no of fingertemplate: " + size);
                // The dialog is dismissed before the size check, so it closes whether or not any
                // templates came back.
                progress.dismiss();

                // For example, 40 loaded templates show the button, while 0 leave it hidden and
                // raise the "No candidate registered" toast below.
                if(size!= 0) {   btnverify.setVisibility( View.VISIBLE );
                }


                if (candidateFingerScore.size() != 0) {

                    m3.what = 1;
                } else {

                    Toast.makeText(VerificationActivity.this, "No candidate registered for this center", Toast.LENGTH_LONG).show();

                    m3.what = 2;
                }

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "An error occurred", Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Runs on the AsyncTask's worker thread. Only CenterID selects the templates; MatchingType is
     * used just for the folder shown in the log.
     */
    private List<CandidateFingerScore> loadFingerTemplates(String CenterID, int MatchingType, String centreCode) {
        Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(MatchingType)+ " - Matching Type :"+ MatchingType);
        Log.i(TAG, "getFingerTemplates() - Crossmatch");
        List<CandidateFingerScore> templates = NueroFleetUtil.getFingerTemplatesByCenterID( CenterID );
        int count = templates.size();

        // Announces the count to ReceiveMessages. LocalBroadcastManager delivers it on the main
        // thread, so the receiver can touch views even though this code runs in the background.
        Intent intent = new Intent();
        intent.setAction("com.telsano.dradetix.FINGERPRINT_TEMPLATES_LOADED");
        intent.putExtra("count", count);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        return templates;
    }


    /**
     * Binding on every start matches the unbinding in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        register();

    }

    private void register() {
        // Bind to LocalService
        Intent intent = new Intent(this, FleetBioService.class);
        // BIND_AUTO_CREATE starts the service if needed. The connection arrives asynchronously, so
        // a print grabbed before then takes the not-bound branch in onFingerprintGrabbed.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.verification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.cand_data) {
            showSearchDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Unbinds and clears the service callback before finishing, so no result is delivered to
        // this activity afterwards.
        unRegister();
        super.onBackPressed();
        // Search launches return to MainMenuActivity through a posted Runnable, which runs after
        // the current back handling; other launches go to SplashScreenActivity.
        if (search) {
            mainMenuHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent malpractice = new Intent(VerificationActivity.this, MainMenuActivity.class);
                    startActivity(malpractice);

                }
            });
        }
        else {
            Intent malpractice = new Intent(this, SplashScreenActivity.class);
            startActivity(malpractice);

        }

    }

    /**
     * Receives the result of grabFingerprint. Only OK moves on to matching; FAIL and INTERMEDIATE
     * hand control back to the user through the button.
     */
    @Override
    public void onFingerprintGrabbed(Biometrics.ResultCode result, Bitmap bm, byte[] iso, String filepath, String hint) {
        data_layout.setVisibility(View.INVISIBLE);
        Log.i(TAG, "OnFingerGrabbedResultcode:" + result);
        lblmsg.setText( hint );
        Message msg = new Message();

            // The dialog text was set by verifyClick; if show throws, the user is told to retry.
            try {
               progress.show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Try again. Verification failed", Toast.LENGTH_LONG).show();
                }

        switch (result) {
            case OK:
                msg.what = 1;
                lblmsg.setText( hint );
                // Message 1 shows the dialog again through the handler queue, so it is processed
                // after this callback returns.
                verifyResponseHandler.sendMessage(msg);
                Log.i(TAG, hint + " OK");
                if (mBound) {
                    Log.i(TAG, "verification started");
                    // Registered again right before each Verify, since unRegister clears the
                    // callback whenever the activity stops.
                    mService.setCallbacks( this );
                    // Matches the grabbed image against the current template list; the outcome
                    // comes back through LoadCandidata.
                    mService.Verify( candidateFingerScore, bm, attendance, allowrefresh );

                } else {
                    // Nothing will answer, so the dialog goes and the button comes back.
                    verifyResponseHandler.sendEmptyMessage(2);
                    btnverify.setEnabled( true );
                }
                break;
            case FAIL:
                Log.i(TAG, hint + "  FAIL");
                progress.dismiss();
                Toast.makeText(this, "Fingerprint not loaded", Toast.LENGTH_LONG).show();
                btnverify.setActivated(true);
                btnverify.setEnabled( true );
                break;

            // The dialog stays up; only the hint changes, and the button is re-enabled so the user
            // can try again.
            case INTERMEDIATE:
                lblmsg.setText(hint);
                btnverify.setEnabled( true );
                break;
        }
    }


    /**
     * Created during field initialisation on the main thread, so it runs on the main looper. what
     * 1 shows the progress dialog, 2 dismisses it, and any other value is ignored.
     */
    private Handler verifyResponseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    progress.show();
                    break;
                case 2:
                    progress.dismiss();
                    break;
            }
        }

    };

    @Override
    protected void onPause() {
        needExit = true;
        super.onPause();


            // Only the context-wide receiver is removed here, and only outside search mode; the
            // local registration is removed in onStop.
            if(myReceiverIsRegistered && !search &&  myReceiver != null) {
                try {
                    unregisterReceiver(myReceiver);
                    myReceiverIsRegistered = false;
                } catch (Exception e) {
                    // not registered
                }
            }
    }

    /**
     * Performs the same steps as verifyClick(View) for callers without a view. The dialog text set
     * here is what onFingerprintGrabbed displays.
     */
    public void verifyClick() {

        allowrefresh=true;
        data_layout.setVisibility(View.INVISIBLE);
        // Disabled so that no second grab can start; it is re-enabled on FAIL, on INTERMEDIATE,
        // when the service is not bound, or in LoadCandidata.
        btnverify.setEnabled( false );
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 mnuites, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);
        grabFingerprint();
    }


    public void verifyClick(View view) {

        allowrefresh=true;
        data_layout.setVisibility(View.INVISIBLE);
        btnverify.setEnabled( false );
        progress.setTitle("Please Wait!");
        progress.setMessage("Place your finger and Please wait. If device does not respond in 3 mnuites, click back and and continue again");
        progress.setCanceledOnTouchOutside(false);
        grabFingerprint();

    }

    /**
     * The dialog reports the entered exam number back through onDialogMessage.
     */
    public void showSearchDialog(){
        data_layout.setVisibility(View.INVISIBLE);
        FragmentManager manager = getFragmentManager();
        SearchDialog dialog = new SearchDialog();
        dialog.show(manager, "SearchDialog");

    }


    /**
     * Handles FINGERPRINT_TEMPLATES_LOADED. A missing count extra reads as 0, which leaves the
     * verify button hidden.
     */
    public class ReceiveMessages extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "received from service "+ action);

            int count = intent.getIntExtra("count", 0);
            Toast.makeText(VerificationActivity.this, "Finger Loaded Broadcast", Toast.LENGTH_LONG).show();
            progress.dismiss();
            if(count!= 0){
                //allows verification
               btnverify.setVisibility(View.VISIBLE);
           }
        }
    }
    /**
     * The local registration runs on every resume and is paired with the unregister in onStop; the
     * context-wide one is guarded by myReceiverIsRegistered.
     */
    @Override
    protected void onResume()
    {

        needExit = false;

        super.onResume();


            IntentFilter intentFilter = new IntentFilter("com.telsano.dradetix.FINGERPRINT_TEMPLATES_LOADED");
            LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, intentFilter);
        if(!myReceiverIsRegistered ) {
            registerReceiver(myReceiver,new IntentFilter("com.telsano.dradetix.FINGERPRINT_TEMPLATES_LOADED"));
            myReceiverIsRegistered = true;
        }

    }

    /**
     * Looks a candidate up by exam number in the database file chosen by
     * DbFileManager.dynamicDbfile. A null result counts as not found.
     */
    protected void verifyByExamnum(String examnum) {

        progress.show();

        File dbstring= DbFileManager.dynamicDbfile();
        CandidateDetail candidate = new DradeTixOpenHelper(dbstring.getAbsolutePath()).getCandidateDetailByExamnumber(examnum);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (candidate != null) {

            //there's no login from this app, needs to login to pref
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("custid", "0");
            editor.putString("centerid", candidate.getCentreID());
            // commit writes synchronously, so getPassportPix, which reads "centerid", sees this
            // centre when loadCandidateData runs right after.
            editor.commit();

            loadCandidateData(candidate);

        } else {
            progress.dismiss();
            Toast.makeText(this, "Candidate not found", Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Shared by the search path and the service callback. An id of "0" is treated as "no match"
     * and gets the retry dialog instead of the panel.
     */
    private void loadCandidateData(CandidateDetail candidate) {
        progress.dismiss();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (!"0".equals(candidate.getId())) {
            String isRegisteredstr="";
            lblname.setText(candidate.getName());
            lblexamnum.setText(candidate.getExamNum());
            Log.d("CavdidateInfo", candidate.getCandid() + "");
            ArrayList<Subject> subs = (ArrayList<Subject>) candidate.getRegisteredSubjectDetails();
            // The subject check runs only in fingerprint mode, since it relies on the static
            // attendance from the launch intent.
            if (!search) {
                boolean isRegistered = attendance.isSubjectRegistered(subs, attendance.getSubjectCode());
                if (isRegistered) {
                    isRegisteredstr = "Candidate registered for the subject.";
                }
                else
                {
                    isRegisteredstr = "Candidate did not register for the subject.";
                }
            }

            imgPassport.setImageBitmap(getPassportPix(candidate.getCandid()));
            // The exam number must have at least seven characters, or substring throws; for
            // example, "1234567890" shows "1234567".
            lblcentrecode.setText(candidate.getExamNum().substring(0,7));
            lbldob.setText(candidate.getDob());
            lblgender.setText(candidate.getGender());
            ArrayAdapter<Subject> subjectAdapter = new ArrayAdapter<Subject>(this, android.R.layout.simple_spinner_item, subs);
            listsubject.setAdapter(subjectAdapter);
            // The button comes back so another candidate can be verified.
            btnverify.setActivated(true);
            btnverify.setEnabled( true );
            data_layout.setVisibility(View.VISIBLE);


            progress.dismiss();

              alertDialogBuilder.setMessage("Verification Completed!\n"+ isRegisteredstr);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Information!");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        } else {
            data_layout.setVisibility(View.INVISIBLE);
            alertDialogBuilder.setMessage("No matching fingerprint found, please try again");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setTitle("Information!");
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            progress.dismiss();
        }
    }

    /**
     * Reads the photo bytes from the database opened for the stored "centerid" (default "0"). A
     * non-numeric id, a null byte array or an undecodable image all fall into the catch and return
     * null, which leaves the ImageView empty.
     */
    private Bitmap getPassportPix( String id ) {
        Bitmap bitmap;
        try {
            int idn = Integer.parseInt( id );

            spref = PreferenceManager.getDefaultSharedPreferences(this);
            String centerid = spref.getString("centerid", "0");
            long start_time = SystemClock.elapsedRealtime();
            byte[] bytearray = new DradeTixOpenHelper( centerid, 0 ).getCandidatePixFromDb( idn );
            long duration = SystemClock.elapsedRealtime() - start_time;
            Log.i( TAG, "pixload loading Duration: " + duration + "ms" );

            bitmap = BitmapFactory.decodeByteArray( bytearray, 0, bytearray.length );
        } catch ( Exception e ) {
            Log.e("vatebra", e.getMessage(), e );
            bitmap = null;
        }
        return bitmap;
    }


    @Deprecated
    private Bitmap getPassportPath(String id) {
        // File(parent, child) joins the leading separator into a path under the passport folder;
        // the method returns null when the file is missing or cannot be decoded.
        File student_photo = new File(DbFileManager.getPassportFolder(), File.separator + id);
        String path = student_photo.getAbsolutePath();

        Bitmap bitmap = null;
        if (student_photo.exists()) {
            bitmap = BitmapFactory.decodeFile(path);

        }
        return bitmap;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbroadcast when activity is not in view
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        unRegister();

        }

    /**
     * The mBound check means that calling this from both onBackPressed and onStop unbinds only
     * once. The callback is cleared before unbinding so that the service keeps no reference to
     * this activity.
     */
    private void unRegister() {
        // Unbind from the service
        if (mBound) {
            mService.setCallbacks( null ); // un-register
            unbindService(mConnection);
            mBound = false;
        }

    }

    /**
     * Service callback that ends a verification. It shows the candidate, resets allowrefresh and
     * re-enables the button.
     */
    @Override
    public void LoadCandidata(CandidateDetail candidateDetail) {
        progress.dismiss();
        loadCandidateData(candidateDetail );
        allowrefresh=false;
        btnverify.setActivated(true);
        btnverify.setEnabled( true );
        // Message 2 is queued behind any message 1 still pending from onFingerprintGrabbed, so the
        // dialog ends up dismissed even if that show has not run yet.
        Message msg = new Message();
        msg.what = 2;
        verifyResponseHandler.sendMessage(msg);
    }


    /**
     * SearchDialog.Communicator entry: the exam number typed in the dialog starts the database
     * lookup.
     */
    @Override
    public void onDialogMessage(String examnumber) {
        verifyByExamnum(examnumber);
    }
}

/*
 * Implements the Biometrics interface by exchanging Android Messages with two bound services: a
 * main service for devices and conversions, and an algorithms service for licensing, quality,
 * enrolment and matching. Each request method stores the caller's listener in a field, builds a
 * Message with an integer what code and a Bundle, and sends it. Asynchronous replies come back
 * through localMessenger to handleMessage, which dispatches on the what code to a result method;
 * that method unpacks the Bundle and calls the stored listener. The synchronous calls instead
 * route replies to one of four SyncLooperThread handlers and block on a CountDownLatch with a
 * timeout. Nothing reaches the main service until initializeBiometrics has bound it and the
 * configuration reply has filled the capability fields and fired onInitialized.
 */
package com.zalrafen.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** 
 * Main class for accessing and using the Biometrics API. Supports access to 
 *   card reader, fingerprint, iris, and face.
 */
@SuppressLint("NewApi")
public class BiometricsManager implements Biometrics {

    //------------------------------------------------------------------------
	// Private Attributes
	//------------------------------------------------------------------------
	
	private static final String TAG = BiometricsManager.class.getName();
	
	/**
	 * Passed to onInitialized beside the version name the service reports, so the caller receives
	 * both strings; it does not affect the result code.
	 */
	private static final String MINIMUM_VERSION_NAME = "1.03";  
	/**
	 * getConfigurationResult reports OK only when the service's VERSION_CODE is at least this
	 * value: 3 or 5 gives OK, 2 gives FAIL.
	 */
	private static final int MINIMUM_VERSION_CODE = 3;
	private static final String DEVICE_LIBRARY_VERSION = "2.0.1";

    private static final int RESULT_CODE_FIRST = 9000; //Result codes are 9000+
    private static final int RESULT_CODE_LAST  = 9099;
    private static final int RC_TAKE_PHOTO = 9001;

    private static int DEFAULT_FACE_PREVIEW_WIDTH = 320;
    private static int DEFAULT_FACE_PREVIEW_HEIGHT = 240;

	/**
	 * These device-description fields keep their initial values until the configuration reply
	 * overwrites them, so the getters return "???", false, or true for hasUsbCamera if they are
	 * called before initialization completes.
	 */
	private String version_name = "???";	
	private String deviceId = "???";
	private String productName = "???";
	private int versionCode;
	private boolean hasCardReader = false;
	private boolean hasFingerprintScanner = false;
	private boolean hasFaceCamera = false;
	private boolean hasIrisScanner = false;
	/**
	 * Starts true, unlike the other capability flags; the configuration reply overwrites it like
	 * the rest.
	 */
	private boolean hasUsbCamera = true;
	private boolean hasUsbFileAccessEnabling = false;
	private boolean hasFmdMatcher = false;
	private boolean hasNfcCard = false;
	/**
	 * Set when the main service connects, before its configuration reply is handled. Nothing in
	 * this class sets it back to false.
	 */
	private boolean biometricsInitialized = false;
	private boolean hasMrzReader = false;
	/**
	 * Used to start, bind, unbind and stop both services.
	 */
	private Context context;
	/**
	 * Each request method stores its listener in one of these fields before sending, and the
	 * matching reply handler reads it. A second request of the same kind replaces the first
	 * listener, so a reply to the earlier request is delivered to the newer listener.
	 */
	private OnCardCommandListener cardCommandListener;
	private OnGetFingerQualityListener getFingerQualityListener;
	/**
	 * Receives a FingerQuality object, whereas getFingerQualityListener receives a bare int score.
	 * Each getFingerQuality overload sets its own field and clears the other one.
	 */
	private OnFingerQualityListener oldFingerQualityListener;
	private OnGetFaceQualityListener getFaceQualityListener;
	private OnIrisesCapturedListener irisesCapturedListener;
	private OnCheckAlgorithmLicensesListener checkAlgorithmLicensesListener;
	private OnConvertToFmdListener convertToFmdListener;
	private OnConvertToJpegListener convertToJpegListener;
    private OnConvertToWsqListener convertToWsqListener;
    private OnCompareFmdListener compareFmdListener;
    private OnEnrollListener enrollListener;
    private OnMatchListener matchListener;
    private FingerprintReaderStatusListener fingerprintStatusListener;
    private PreferencesListener preferencesListener;
    private MRZStatusListener mrzReaderStatusListener;
    private EpassportReaderStatusListner epReaderStatusListner;
    private OnEpassportCommandListener epCommandListener;
    private OnMrzReadListener mrzReadListener;
    private OnEktpCardReadListener ektpCardReadListner=null;
    private OnCardStatusListener cardStatusListener=null;
    private OnNfcUpdateListener nfcUpdateListener=null;
    private OnEpassportCardStatusListener ePassportCardStatusListener = null;
    private OnMrzDocumentStatusListener mrzDocumentStatusListner = null;
    /**
     * Cleared by a close reply or a close notification. It also receives a SYSTEM_OFF close when
     * either bound service disconnects.
     */
    private CardReaderStatusListner cardReaderStatusListener;
    /**
     * Also acts as the "initialization was requested" marker: sendMessageToService queues messages
     * and reconnects only while this field is non-null, and finalizeBiometrics clears it.
     */
    private OnInitializedListener initializedListener;

    /**
     * Used to convert FMD (ISO or ANSI) to a CCF template and vice-versa.
     */
    private OnFmdToCcfConversionListener onFmdToCcfConversionListener;
    private OnCcfToFmdConverionListener onCcfToFmdConverionListener;
    /**
     * Used to decompress WSQ.
     */
    private OnDecompressWsqListener onDecompressWsqListener;

    private OnConvertToKind7Listener convertToKind7Listener;

    //Fingerprint image raw bytes
    private byte[] rawImageFirst;
    /**
     * Hold the two halves of a split raw fingerprint image between reply messages. Both
     * grabFingerprintResult and onFingerprintSyncCommandResult write these fields and clear them
     * after joining the halves.
     */
    private byte[] rawImageSecond;
    //Fingerprint raw bytes decompressed from WSQ
    private byte[] decompressedWSQFirst;
    /**
     * Hold the halves of a split WSQ decompression result until onDecompressWsq has both. That
     * method clears them after joining.
     */
    private byte[] decompressedWSQSecond;

    //------------------------------------------------------------------------
	// Private Methods
	//------------------------------------------------------------------------

	private String fmdFormatToString(FmdFormat format) {
		// A null format, or any format other than the two tested below, produces the ANSI name, so
		// the service always receives one of two strings.
		String fmd_format = "ANSI_378_2004";
		if (format == FmdFormat.ANSI_378_2004) {
			fmd_format = "ANSI_378_2004";
		} else if (format == FmdFormat.ISO_19794_2_2005) {
			fmd_format = "ISO_19794_2_2005";
		}
		return fmd_format;
	}
	
	/**
	 * Maps the service's arg1 status to a ResultCode: 1 becomes OK, 3 becomes INTERMEDIATE, and
	 * anything else becomes FAIL. For example, arg1 = 0 or arg1 = 2 both give FAIL. enrollResult
	 * and matchResult bypass this mapping and pass arg1 through raw.
	 */
	private ResultCode getResultCode(Message msg) {
		ResultCode resultCode = ResultCode.FAIL;
		int serviceResult = msg.arg1;
		if (serviceResult == 1) {
			resultCode = ResultCode.OK;
		} else if (serviceResult == 3) {
			resultCode = ResultCode.INTERMEDIATE ;
		} else {
			resultCode = ResultCode.FAIL;
		}
		return resultCode;
	}
	
	/**
	 * Maps arg2 of a close reply to a CloseReasonCode: 95 gives TIMEDOUT, 96 gives SCREEN_OFF, 97
	 * gives SYSTEM_OFF, and any other value gives NORMAL. The 96 and 97 values match the what
	 * codes that handleMessage sends to onCloseNotification with the same reasons.
	 */
	private CloseReasonCode getReasonCode(Message msg) {
		CloseReasonCode reasonCode = CloseReasonCode.NORMAL;
		switch (msg.arg2) {
		case 96:
			reasonCode = CloseReasonCode.SCREEN_OFF;
			break;
		case 97:
			reasonCode = CloseReasonCode.SYSTEM_OFF;
			break;
		case 95:
			reasonCode = CloseReasonCode.TIMEDOUT;
			break;
		}
		return reasonCode;
	}



	/**
	 * Handles the reply to the configuration request (what = 1) that onServiceConnected sends. It
	 * overwrites every capability field from the Bundle. A missing key yields the Bundle default,
	 * which is null for strings and false or 0 otherwise, so an absent VERSION_CODE reads as 0 and
	 * the result is FAIL.
	 */
	private void getConfigurationResult(Message msg) {
		Bundle bundle = msg.getData();
		version_name = bundle.getString("VERSION_NAME");
		versionCode = bundle.getInt("VERSION_CODE");
		deviceId = bundle.getString("DEVICE_ID");
		productName = bundle.getString("PRODUCT_NAME");
		hasCardReader = bundle.getBoolean("CARD_READER");
		hasFingerprintScanner = bundle.getBoolean("FINGERPRINT_SCANNER");
		hasFaceCamera = bundle.getBoolean("FACE_CAMERA");
		hasUsbCamera = bundle.getBoolean("USB_CAMERA");
		hasUsbFileAccessEnabling = bundle.getBoolean("USB_FILE_ACCESS");
		hasIrisScanner = bundle.getBoolean("IRIS_SCANNER");
		hasNfcCard = bundle.getBoolean("NFC_CARD");
		hasMrzReader = bundle.getBoolean("MRZ_READER");

		// Only the four exact, case-sensitive names map to a scanner type. Null, an unknown name
		// or a different letter case all leave NONE.
		String fp_type=bundle.getString("FINGERPRINT_SCANNER_TYPE");
		fingerprintScannerType = FingerprintScannerType.NONE;
		if(fp_type==null){
			fingerprintScannerType = FingerprintScannerType.NONE;
		}else if(fp_type.equals("FAP10")){
			fingerprintScannerType = FingerprintScannerType.FAP10;
		}else if(fp_type.equals("FAP20")){
			fingerprintScannerType = FingerprintScannerType.FAP20;
		}else if(fp_type.equals("FAP30")){
			fingerprintScannerType = FingerprintScannerType.FAP30;
		}else if(fp_type.equals("FAP45")){
			fingerprintScannerType = FingerprintScannerType.FAP45;
		}

		hasFmdMatcher = bundle.getBoolean("FMD_MATCHER");
		Log.d(TAG, "handleGetVersion - code: " + versionCode + ", name: " + version_name);
		// Only the numeric code is compared. version_name is passed through for display even when
		// it is null.
		ResultCode resultCode = versionCode >= MINIMUM_VERSION_CODE ? ResultCode.OK : ResultCode.FAIL;
		// The capability fields are already filled by this point, so a listener may call
		// hasFingerprintScanner and the other getters from inside onInitialized.
		if (initializedListener != null) {
		    initializedListener.onInitialized(resultCode, version_name, MINIMUM_VERSION_NAME);
		}
	}

	/**
	 * Callback method for accepting the instantaneous fingerprint quality score
	 * of a grab request.
	 *
	 * @param msg Android message containing the result of grabbing a fingerprint. Extract the data
	 *            from this message.
	 */
	private void getFingerQualityResult(Message msg) {
		Log.d(TAG, "getFingerQualityResult");
		// Does nothing unless one of the two quality listeners is registered. Normally only one is
		// set, because each getFingerQuality overload clears the other.
		if ((getFingerQualityListener != null) || (oldFingerQualityListener != null)) {
			ResultCode resultCode = getResultCode(msg);
			int quality = -1;
            String[] fq = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// The same key is read both as an int and as a string array. A typed Bundle getter
				// returns its default when the stored value has the other type, so either quality
				// is 0 and fq carries the full result, or fq is null and quality carries the
				// score.
				quality = bundle.getInt("FINGER_QUALITY");
                fq = bundle.getStringArray("FINGER_QUALITY");
			}
			if (getFingerQualityListener != null) {
				getFingerQualityListener.onGetFingerQuality(resultCode, quality);
			}
			if (oldFingerQualityListener != null) {
                FingerQuality fingerQuality;
			    // When no array came back, a FingerQuality holding only the int score is built, so
			    // the object-style listener still receives an object rather than null.
			    if (fq != null) {
                    fingerQuality = FingerQuality.fromArray(fq);
                }
                else {
                    fingerQuality = new FingerQuality();
                    fingerQuality.setQualityScore(quality);
                }

				oldFingerQualityListener.onGetFingerQuality(resultCode, fingerQuality);
			}
			Log.d(TAG, "Fingerprint Quality: " + quality);
		}
	}

	/**
	 * Callback method for accepting the instantaneous face quality score
	 * of a grab request.
	 *
	 * @param msg Android message containing the result of grabbing a face. Extract the data
	 *            from this message.
	 */
	private void getFaceQualityResult(Message msg) {
		Log.d(TAG, "getFaceQualityResult");
		if (getFaceQualityListener != null) {
			ResultCode resultCode = getResultCode(msg);
			FaceQuality face_quality = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
			    // The listener is called even when no quality array came back; in that case it
			    // receives null.
			    double[] fq = bundle.getDoubleArray("FACE_QUALITY");
			    if (fq != null) {
                    face_quality = FaceQuality.fromArray(fq);
                }
			}
			getFaceQualityListener.onGetFaceQuality(resultCode, face_quality);
		}
	}
	
	/**
	 * Callback method for accepting the results of a fingerprint capture request.
	 *
	 * @param msg Android message containing the result of grabbing a fingerprint. Extract the data
	 *            from this message.
	 */
	private void grabFingerprintResult(Message msg) {
		Log.v(TAG, "grabFingerprintResult");

		// Returns early when no fingerprint listener is registered. Because the halves are stored
		// further down, a raw-image half in such a message is not kept either.
		if ( (fingerprintGrabbedListener == null) &&
			 (fingerprintGrabbedFullListener == null) &&
			 (fingerprintGrabbedWSQListener == null) &&
			 (fingerprintGrabbedRawListener == null) )
		{
			Log.e(TAG, "grabFingerprintResult: No Listener available");
			return;
		}
		ResultCode resultCode = getResultCode(msg);
		String status = null;
		Bitmap fingerprint_bitmap = null;
		Bitmap fingerprint_bitmap_finger1 = null;
		Bitmap fingerprint_bitmap_finger2 = null;
		byte[] fingerprint_iso = null;
		byte[] fingerprint_iso_finger1 = null;
		byte[] fingerprint_iso_finger2 = null;
		byte[] fingerprint_raw_image = null;
		String filepath = null;
		String filepath_finger1 = null;
		String filepath_finger2 = null;
		String filepathWSQ = null;
		String raw_image_hint = "";
		int nfiqScore = -1;
		Bundle bundle = msg.getData();
		if (bundle != null) {
			status = bundle.getString("FP_HINT");
			fingerprint_bitmap = (Bitmap) bundle.getParcelable("FP_BITMAP");
			fingerprint_bitmap_finger1 = (Bitmap) bundle.getParcelable("FP_BITMAP_FINGER1");
			fingerprint_bitmap_finger2 = (Bitmap) bundle.getParcelable("FP_BITMAP_FINGER2");
			fingerprint_iso = bundle.getByteArray("FP_ISO");
			fingerprint_iso_finger1 = bundle.getByteArray("FP_ISO_FINGER1");
			fingerprint_iso_finger2 = bundle.getByteArray("FP_ISO_FINGER2");
			filepath = bundle.getString("FP_FILEPATH");
			filepath_finger1 = bundle.getString("FP_FINGER1_FILEPATH");
			filepath_finger2 = bundle.getString("FP_FINGER2_FILEPATH");
			filepathWSQ = bundle.getString("WSQ_FILEPATH");
			// getData supplies an empty Bundle when none was attached, so a missing key gives 0
			// here rather than the initial -1.
			nfiqScore = bundle.getInt("NFIQ_SCORE_DATA");
			fingerprint_raw_image = bundle.getByteArray("FP_RAW_IMAGE");
			// Every later comparison checks this hint for null first, because getString returns
			// null when the key is missing.
			raw_image_hint = bundle.getString("FP_RAW_IMAGE_HINT");
			Log.v(TAG, "FP_RAW_IMAGE_HINT: " + raw_image_hint);
			// Halves are stored here, before any listener runs, so the message carrying the second
			// half completes the pair within this same call. Hint matching ignores letter case.
			if (raw_image_hint != null && raw_image_hint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
				rawImageFirst = bundle.getByteArray("FP_RAW_IMAGE");
				if (rawImageFirst != null) {
					Log.v(TAG, "rawImageFirst " + rawImageFirst.length);
				}
			}
			if (raw_image_hint != null && raw_image_hint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
				rawImageSecond = bundle.getByteArray("FP_RAW_IMAGE");
				if (rawImageSecond != null) {
					Log.v(TAG, "rawImageSecond " + rawImageSecond.length);
				}
			}
		}

		// Listeners run in a fixed order: full, basic, raw, then WSQ. In practice only one is set,
		// because each grabFingerprint overload clears the other three.
		if (fingerprintGrabbedFullListener != null) {
			fingerprintGrabbedFullListener.onFingerprintGrabbed(resultCode,
																fingerprint_bitmap,
																fingerprint_bitmap_finger1,
																fingerprint_bitmap_finger2,
																fingerprint_iso,
																fingerprint_iso_finger1,
																fingerprint_iso_finger2,
																filepath,
																filepath_finger1,
																filepath_finger2,
																status);
		}
		if (fingerprintGrabbedListener != null) {
			fingerprintGrabbedListener.onFingerprintGrabbed(resultCode,
															fingerprint_bitmap,
															fingerprint_iso,
															filepath,
															status);
		}
		if (fingerprintGrabbedRawListener != null) {
			// The FP_RAW_IMAGE hint means the whole image arrived in one message. Any stored
			// halves are dropped so they cannot combine with parts of a later split image.
			if (raw_image_hint != null && raw_image_hint.equalsIgnoreCase("FP_RAW_IMAGE")) {
				rawImageFirst = null;
				rawImageSecond = null;
				fingerprintGrabbedRawListener.onFingerprintGrabbed(resultCode,
																   fingerprint_bitmap,
																   fingerprint_iso,
																   filepath,
																   fingerprint_raw_image,
																   status);
			}
			else if (rawImageFirst != null && rawImageSecond != null) {
				// The raw image arrives in two halves; join them before reporting.
				byte[] rawImage1 = new byte[rawImageFirst.length + rawImageSecond.length];
				// Example: a 40000-byte first half and a 40000-byte second half produce an
				// 80000-byte array, with the second half copied in starting at offset 40000.
				System.arraycopy(rawImageFirst, 0, rawImage1, 0, rawImageFirst.length);
				System.arraycopy(rawImageSecond, 0, rawImage1, rawImageFirst.length, rawImageSecond.length);
				Log.v(TAG, "rawImage " + rawImage1.length);
				// Clearing both halves right after the join means the next split image starts from
				// an empty pair.
				rawImageFirst = null;
				rawImageSecond = null;

				fingerprintGrabbedRawListener.onFingerprintGrabbed(resultCode,
																   fingerprint_bitmap,
																   fingerprint_iso,
																   filepath,
																   rawImage1,
				 												   status);
			}
			else {
				// Until both halves are present, the raw listener is told INTERMEDIATE whatever
				// code the service sent. It receives only this message's raw part, or null.
				fingerprintGrabbedRawListener.onFingerprintGrabbed(ResultCode.INTERMEDIATE,
																   fingerprint_bitmap,
																   fingerprint_iso,
																   filepath,
																   fingerprint_raw_image,
				 												   status);
			}
		}

		// Only this listener form receives the WSQ file path and the NFIQ score read above.
		if (fingerprintGrabbedWSQListener != null) {
			fingerprintGrabbedWSQListener.onFingerprintGrabbed(resultCode,
															   fingerprint_bitmap,
															   fingerprint_iso,
															   filepath,
															   filepathWSQ,
															   status,
															   nfiqScore);
		}
	}

	/**
	 * Callback method for accepting the results of an iris capture request.
	 *
	 * @param msg Android message containing the result of grabbing an iris. Extract the data
	 *            from this message.
	 */
	private void captureIrisesResult(Message msg) {
		Log.v(TAG, "captureIrisesResult");
		// Every output stays null when its key is missing. Once a listener is registered it is
		// called for every reply, whatever the result code.
		if (irisesCapturedListener != null) {
			ResultCode resultCode = getResultCode(msg);
			String status = null;
			Bitmap leftIris = null;
			Bitmap rightIris = null;
			String filepathLeftIris = null;
			String filepathRightIris = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				status = bundle.getString("IRIS_STATUS");
				leftIris = (Bitmap) bundle.getParcelable("IRIS_LEFT_BITMAP");
				rightIris = (Bitmap) bundle.getParcelable("IRIS_RIGHT_BITMAP");
				filepathLeftIris = bundle.getString("IRIS_LEFT_FILEPATH");
				filepathRightIris = bundle.getString("IRIS_RIGHT_FILEPATH");
			}
			irisesCapturedListener.onIrisesCaptured(resultCode, leftIris, rightIris, 
					filepathLeftIris, filepathRightIris, status);
		}
	}

	private void convertToFmdResult(Message msg) {
		Log.d(TAG, "convertToFmdResult");
		if (convertToFmdListener != null) {
			ResultCode resultCode = getResultCode(msg);
			byte[] fmd_data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// The template comes back under FMD_DATA_1, the same key compareFmd uses for its
				// first input.
				fmd_data = bundle.getByteArray("FMD_DATA_1");
			}
			convertToFmdListener.onConvertToFmd(resultCode, fmd_data);
		}
	}

	private void compareFmdResult(Message msg) {
		Log.d(TAG, "compareFmdResult");
		if (compareFmdListener != null) {
			ResultCode resultCode = getResultCode(msg);
			// The 1.0 starting value is replaced by getFloat's default of 0 when FP_SCORE is
			// absent, because getData never yields a null Bundle.
			float score = 1.0f;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				score = bundle.getFloat("FP_SCORE");
			}
			compareFmdListener.onCompareFmd(resultCode, score);
		}
	}

	private void convertToJpegResult(Message msg) {
		if (convertToJpegListener != null) {
			ResultCode resultCode = getResultCode(msg);
			String output_pathname = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// The output path comes back under FACE_PNG, the same key convertToJpeg uses to
				// send its input path.
				output_pathname = bundle.getString("FACE_PNG");
			}
			convertToJpegListener.onConvertToJpeg(resultCode, output_pathname);
		}
	}

	private void convertToWsqResult(Message msg) {
		Log.d(TAG, "convertWsqResult");
		if (convertToWsqListener != null) {
			ResultCode resultCode = getResultCode(msg);
			String wsq_pathname = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				wsq_pathname = bundle.getString("WSQ_FILEPATH");
			}
			convertToWsqListener.onConvertToWsq(resultCode, wsq_pathname);
		}
	}

	/**
	 * Each eye's quality object is built only when that eye's int array is present, so one side
	 * can be null while the other is filled.
	 */
	private void convertToKind7Result(Message msg) {
		if (convertToKind7Listener != null) {
			ResultCode resultCode = getResultCode(msg);
			String kind7_filepath_left = null;
			String kind7_filepath_right = null;
			IrisQuality irisQualityDataLeft = null;
			IrisQuality irisQualityDataRight = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				kind7_filepath_left = bundle.getString("KIND7_LEFT_FILEPATH");
				kind7_filepath_right = bundle.getString("KIND7_RIGHT_FILEPATH");
				int[] qualityDataLeft = bundle.getIntArray("IRIS_QUALITY_LEFT");
				if (qualityDataLeft != null) {
				    irisQualityDataLeft = IrisQuality.fromArray(qualityDataLeft);
                }
				int[] qualityDataRight = bundle.getIntArray("IRIS_QUALITY_RIGHT");
				if (qualityDataRight != null) {
                    irisQualityDataRight = IrisQuality.fromArray(qualityDataRight);
                }
			}
			convertToKind7Listener.onConvertToKind7(resultCode, kind7_filepath_left, irisQualityDataLeft,
					kind7_filepath_right, irisQualityDataRight);
		}
	}

	private void checkAlgorithmLicensesResult(Message msg) {
		Log.d(TAG, "checkAlgorithmLicensesResult");
		if (checkAlgorithmLicensesListener != null) {
			ResultCode resultCode = getResultCode(msg);
			checkAlgorithmLicensesListener.onCheckAlgorithmLicenses(resultCode);
		}
	}

	/**
	 * Passes arg1 as a raw int, not through getResultCode, so the listener sees the service's own
	 * status numbers.
	 */
	private void enrollResult(Message msg) {
		Log.d(TAG, "convertWsqResult");
		if (enrollListener != null) {
			int resultCode = msg.arg1;
			String status = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				status = bundle.getString("STATUS STRING");
			}
			enrollListener.onEnroll(resultCode, status);
		}
	}

	/**
	 * arg1 is passed raw, as in enrollResult. Missing keys fall back to 0 for the id and the three
	 * match values and to null for the strings. Both branches assign the three ints because
	 * definite assignment requires it before onMatch.
	 */
	private void matchResult(Message msg) {
		int resultCode, fpmatch, irismatch, facematch;
		long id = 0;
		String name = null, gps = null, faceimage = null;
		Log.d(TAG, "matchResult");
		if (matchListener != null) {
			resultCode = msg.arg1;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				id = bundle.getLong("SUBJECT ID", id);
				name = bundle.getString("SUBJECT NAME", name);
				gps = bundle.getString("GPS", gps);
				fpmatch = bundle.getInt("FPMATCH", 0);
				irismatch = bundle.getInt("IRISMATCH", 0);
				facematch = bundle.getInt("FACEMATCH", 0);
				faceimage = bundle.getString("FACEIMAGE", faceimage);
			}
			else {
				fpmatch = 0;
				irismatch = 0;
				facematch = 0;
			}
			matchListener.onMatch(resultCode, name, id, gps, fpmatch, irismatch, facematch, faceimage);
		}

	}

	private void onFingerprintOpenStatusResult(Message msg) {
		Log.d(TAG, "onFingerprintOpenStatusResult");
		ResultCode resultCode = getResultCode(msg);
		String status = null;
		Bundle bundle = msg.getData();
		if (bundle != null) {
			status = bundle.getString("FP_HINT");
		}
		if (fingerprintStatusListener != null) {
			fingerprintStatusListener.onOpenFingerprintReader(resultCode, status);
		}
	}

	/**
	 * Tells every registered fingerprint listener, capture and status alike, about the close. Each
	 * one is cleared only on OK, so after a failed close it stays registered and still receives
	 * later capture or close replies.
	 */
	private void onFingerprintCloseStatusResult(Message msg) {
		Log.d(TAG, "onFingerprintCloseStatusResult");
		ResultCode resultCode = getResultCode(msg);
		CloseReasonCode reasonCode = getReasonCode(msg);

		if (fingerprintGrabbedListener != null) {
			fingerprintGrabbedListener.onCloseFingerprintReader(resultCode, reasonCode);
			if (resultCode == ResultCode.OK) {
				fingerprintGrabbedListener = null;
				Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintGrabbedListener to null");
			}
			else {
				Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
			}
		}
		if (fingerprintGrabbedRawListener != null) {
			fingerprintGrabbedRawListener.onCloseFingerprintReader(resultCode, reasonCode);
			if (resultCode == ResultCode.OK) {
				fingerprintGrabbedRawListener = null;
				Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
			}
			else {
				Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
			}
		}
		if (fingerprintGrabbedWSQListener != null) {
			fingerprintGrabbedWSQListener.onCloseFingerprintReader(resultCode, reasonCode);
			if (resultCode == ResultCode.OK) {
				fingerprintGrabbedWSQListener = null;
				Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
			}
			else {
				Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
			}
		}
		if (fingerprintGrabbedFullListener != null) {
			fingerprintGrabbedFullListener.onCloseFingerprintReader(resultCode, reasonCode);
			if (resultCode == ResultCode.OK) {
				fingerprintGrabbedFullListener = null;
				Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
			}
			else {
				Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
			}
		}
		if (fingerprintStatusListener != null) {
			fingerprintStatusListener.onCloseFingerprintReader(resultCode, reasonCode);
			if (resultCode == ResultCode.OK) {
				fingerprintStatusListener = null;
				Log.d(TAG, "onFingerprintCloseStatusResult. Setting fingerprintStatusListener to null");
			}
			else {
				Log.d(TAG, "onFingerprintCloseStatusResult. ResultCode is not ok");
			}
		}
	}

	/**
	 * The iris listener stays registered after being told of the close, unlike the MRZ and
	 * card-reader close handlers, which clear theirs.
	 */
	private void onIrisScannerCloseStatusResult(Message msg) {
		Log.d(TAG, "onIrisScannerCloseStatusResult");
		ResultCode resultCode = getResultCode(msg);
		CloseReasonCode reasonCode = getReasonCode(msg);
		if (irisesCapturedListener != null) {
			irisesCapturedListener.onCloseIrisScanner(resultCode, reasonCode);
			Log.d(TAG, "onIrisScannerCloseStatusResult. Setting irisesCapturedListener to null");
		}
	}

	private void onMrzOpenStatusResult(Message msg) {
		if (mrzReaderStatusListener != null) {
			ResultCode resultCode = getResultCode(msg);
			mrzReaderStatusListener.onMRZOpen(resultCode);
		}
	}

	/**
	 * The listener is called only when it is set. data and status may each be null if the service
	 * left out the key.
	 */
	private void grabNfcResult(Message msg) {
		ResultCode resultCode = getResultCode(msg);
		Log.d(TAG, "grabNfc result code is:" + resultCode);
		Bundle bundle = msg.getData();
		if (bundle != null) {
			byte[] data = bundle.getByteArray("NFC_DATA");
			String status = bundle.getString("NFC_STATUS_STRING");
			if (ektpCardReadListner != null) {
				ektpCardReadListner.OnEktpCardRead(resultCode, status, data);
			}
		}
	}

	private void updateNfcResult(Message msg) {
		ResultCode resultCode = getResultCode(msg);
		Log.d(TAG, "updateNfcResult result code is:" + resultCode);
		Bundle bundle = msg.getData();
		if (bundle != null) {
			String status = bundle.getString("NFC_STATUS_STRING");
			if (nfcUpdateListener != null) {
				nfcUpdateListener.onNfcUpdateStatus(resultCode, status);
			}
		}
	}

	private void onMrzDocumentStatusChanged(int prevState, int currentState) {
	    if (mrzDocumentStatusListner != null) {
	        Log.d(TAG, "Invoking the registered card status change listener");
	        mrzDocumentStatusListner.onMrzDocumentStatusChange(prevState, currentState);
        }
        else {
	        Log.d(TAG, "Card status changed no listener registered.");
        }
    }

	/**
	 * Clears the MRZ listener after reporting, so an openMRZ session receives at most one close
	 * callback. A second close reply finds no listener and is ignored.
	 */
	private void onMrzCloseStusResult(Message msg) {
		if (mrzReaderStatusListener != null) {
			ResultCode resultCode = getResultCode(msg);
			CloseReasonCode reasonCode = getReasonCode(msg);
			mrzReaderStatusListener.onMRZClose(resultCode, reasonCode);
			mrzReaderStatusListener = null;
		}
	}

    private void onCardStatusChanged(String atr, int prevState, int currentState) {
        if (cardStatusListener != null) {
            Log.d(TAG, "Invoking the registered card status change listener");
            cardStatusListener.onCardStatusChange(atr, prevState, currentState);
        }
        else {
            Log.d(TAG, "Card status changed no listener registered.");
        }
    }

    private void onCardReaderOpenStatusResult(Message msg) {
		if (cardReaderStatusListener != null) {
			ResultCode resultCode = getResultCode(msg);
			cardReaderStatusListener.onCardReaderOpen(resultCode);
		}
	}

	/**
	 * Clears the listener after reporting, as the MRZ close does. A new cardOpenCommand registers
	 * the next one.
	 */
	private void onCardCloseStusResult(Message msg) {
		if (cardReaderStatusListener != null) {
			ResultCode resultCode = getResultCode(msg);
			CloseReasonCode reasonCode = getReasonCode(msg);
			cardReaderStatusListener.onCardReaderClosed(resultCode, reasonCode);
			cardReaderStatusListener = null;
		}
	}

	private void onEpReaderOpenStatusResult(Message msg) {
		if (epReaderStatusListner != null) {
			ResultCode resultCode = getResultCode(msg);
			epReaderStatusListner.onEpassportReaderOpen(resultCode);
		}
	}

	/**
	 * Unlike the card-reader close, this leaves the ePassport listener registered.
	 */
	private void onEpReaderCloseStatusResult(Message msg) {
		if (epReaderStatusListner != null) {
			ResultCode resultCode = getResultCode(msg);
			CloseReasonCode reasonCode = getReasonCode(msg);
			epReaderStatusListner.onEpassportReaderClosed(resultCode, reasonCode);
		}
	}

	/**
	 * Serves both the get (28) and set (29) replies, so the key/value pair is whatever the service
	 * returns for either request.
	 */
	private void onPreferences(Message msg) {
		Log.d(TAG, "onPreferences");
		if (preferencesListener != null) {
			ResultCode resultCode = getResultCode(msg);
			String value = null;
			String key = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
			    key = bundle.getString("PREFERENCES_KEY");
				value = bundle.getString("PREFERENCES_VALUE");
			}
			preferencesListener.onPreferences(resultCode, key, value);
		}
	}

    /**
     * Handles three hint values. WSQ_ARRAY carries the whole result; WSQ_ARRAY_1 and WSQ_ARRAY_2
     * carry halves that are kept in fields across messages. The listener fires on a whole result,
     * on FAIL, or once both halves are present; otherwise the message is only logged and the
     * method waits for the next one.
     */
    private void onDecompressWsq(Message msg) {
        Log.d(TAG, "onDecompressWsq");
        if (onDecompressWsqListener != null) {
            ResultCode resultCode = getResultCode(msg);
            byte[] wsqArray = null;
            String status = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                status = bundle.getString("FP_HINT");
                Log.v(TAG, "FP_HINT: " + status);

                if (status != null && status.equalsIgnoreCase("WSQ_ARRAY")) {
                    wsqArray = bundle.getByteArray("FP_ARRAY");
                }
                if (status != null && status.equalsIgnoreCase("WSQ_ARRAY_1")) {
                    decompressedWSQFirst = bundle.getByteArray("FP_ARRAY");
                    if (decompressedWSQFirst != null) {
                        Log.v(TAG, "decompressedWSQFirst " + decompressedWSQFirst.length);
                    }
                }
                if (status != null && status.equalsIgnoreCase("WSQ_ARRAY_2")) {
                    decompressedWSQSecond = bundle.getByteArray("FP_ARRAY");
                    if (decompressedWSQSecond != null) {
                        Log.v(TAG, "decompressedWSQSecond " + decompressedWSQSecond.length);
                    }
                }
            }

            if (status != null && status.equalsIgnoreCase("WSQ_ARRAY")) {
                onDecompressWsqListener.onDecompressWsq(resultCode, wsqArray);
            }
            else if (resultCode == ResultCode.FAIL) {
                onDecompressWsqListener.onDecompressWsq(resultCode, wsqArray);
            }
            else if (decompressedWSQFirst != null && decompressedWSQSecond != null) {
                // The decompressed data arrives in two halves; join them before reporting.
                wsqArray = new byte[decompressedWSQFirst.length + decompressedWSQSecond.length];
                // Example: halves of 3 and 5 bytes yield an 8-byte array, with the second half
                // copied in starting at offset 3.
                System.arraycopy(decompressedWSQFirst, 0, wsqArray, 0, decompressedWSQFirst.length);
                System.arraycopy(decompressedWSQSecond, 0, wsqArray, decompressedWSQFirst.length, decompressedWSQSecond.length);
                Log.v(TAG, "originalData " + wsqArray.length);
                decompressedWSQFirst = null;
                decompressedWSQSecond = null;
                onDecompressWsqListener.onDecompressWsq(resultCode, wsqArray);
            }
            else {
                Log.v(TAG, "onDecompressWsq: ResultCode: " + resultCode + ", pathHint: " + status);
            }
        }
    }

	// C-Service
	private final Handler handler = new IncomingHandler(this);

	/**
	 * Holds the manager only through a WeakReference, so queued messages and the Messenger do not
	 * keep the manager reachable. After the manager has been collected, incoming messages are
	 * logged and dropped.
	 */
	private static class IncomingHandler extends Handler {
		private final WeakReference<BiometricsManager> outer;

		IncomingHandler(BiometricsManager service) {
			outer = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
		    if (msg == null) {
                Log.d(TAG, "BiometricsManager:: Got NULL message");
            }
            else if (outer.get() != null) {
                outer.get().handleMessage(msg);
            } else {
                Log.d(TAG, "BiometricsManager:: BiometricsManager is NULL");
            }
		}
	}

	/**
	* Callback method for accepting the results of a service request.
	*
	* @param msg Android message sent from the service.
	*/
	private void handleMessage(Message msg) {
        if (msg == null) {
            Log.d(TAG, "BiometricsManager:: Got NULL message");
            return;
        }
		// Each case is a reply or notification code, and each handler method looks up the listener
		// stored by the matching request. Unknown codes fall to default and are only logged. The
		// sync reply codes 47, 49, 50 and 51 are dispatched by handleSyncMessage instead.
		switch (msg.what) {			
		case 1:
			getConfigurationResult(msg);
			break;
		case 12:
			cardCommandResult(msg);
			break;
		case 4:
			Log.d(TAG, "GOT THE GRAB_FINGERPRINT MESSAGE");
			grabFingerprintResult(msg);
			break;
		case 5:
			captureIrisesResult(msg);
			break;
		case 16:
			Log.d(TAG, "GOT THE CONVERT_FMD MESSAGE");
			convertToFmdResult(msg);
			break;
		case 14:
			convertToJpegResult(msg);
			break;
		case 17:
			Log.d(TAG, "GOT THE COMPARE_FMD MESSAGE");
			compareFmdResult(msg);
			break;
		case 6:
			convertToWsqResult(msg);
			break;
		case 7:
			convertToKind7Result(msg);
			break;
		case 13:
			checkAlgorithmLicensesResult(msg);
			break;
		case 8:
			getFaceQualityResult(msg);
			break;
		case 9:
			getFingerQualityResult(msg);
			break;
		case 18:
			Log.d(TAG, "GOT THE READ_NFC MESSAGE");
			grabNfcResult(msg);
			break;
		case 19:
			Log.d(TAG, "GOT THE NFC_STATUS_UPDATE MESSAGE");
			updateNfcResult(msg);
			break;
		case 20:
			Log.d(TAG, "GOT THE ENROLL_BIOMETRICS message back");
			enrollResult(msg);
			break;
		case 21:
			Log.d(TAG, "GOT THE MATCH_BIOMETRICS message back");
			matchResult(msg);
			break;
		case 24:
			Log.d(TAG, "GOT THE CARD_OPEN_COMMAND MESSAGE");
			onCardReaderOpenStatusResult(msg);		
			break;
		case 26:
			Log.d(TAG, "GOT THE READ_MRZ MESSAGE");
			readMrzResult(msg);
			break;
		case 30:
			Log.d(TAG, "GOT THE OPEN_MRZ MESSAGE");
			onMrzOpenStatusResult(msg);
			break;
		case 31:
			Log.d(TAG, "GOT THE CLOSE_MRZ MESSAGE");
			onMrzCloseStusResult(msg);
			break;
		case 27:
    				Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
    				onCardCloseStusResult(msg);
    				break;
    	case 52:
    				Log.d(TAG, "GOT THE OPEN_FINGERPRINT MESSAGE");
    				onFingerprintOpenStatusResult(msg);
    				break;
    	case 36:
    				Log.d(TAG, "GOT THE CLOSE_FINGERPRINT MESSAGE");
    				onFingerprintCloseStatusResult(msg);
    				break;
    	case 41:
    				Log.d(TAG, "GOT THE CLOSE_IRIS MESSAGE");
    				onIrisScannerCloseStatusResult(msg);
    				break;
    	case 22:
    				cardStatusChangeResult(msg);
    				break;
    	case 35:
    	            Log.d(TAG, "GOT THE MRZ_STATUS_CHANGE MESSAGE");
    	            mrzDocumentStatusChangeResult(msg);
    	            break;
    	case 28:
    	        Log.d(TAG, "GOT THE GET_PREFERENCES MESSAGE");
    	        onPreferences(msg);
    	        break;
    	// The set reply shares onPreferences with the get reply, and therefore shares its
    	// listener.
    	case 29:
    	        Log.d(TAG, "GOT THE SET_PREFERENCES MESSAGE");
    	        onPreferences(msg);
    	        break;
    	case 32:
    	        Log.d(TAG, "GOT THE EPASS_CARD_OPEN MESSAGE");
    	        onEpReaderOpenStatusResult(msg);
    	        break;
    	case 34:
    	        Log.d(TAG, "GOT THE CARD_CLOSE_COMMAND MESSAGE");
    	        onEpReaderCloseStatusResult(msg);
    	        break;
    	case 33:
    	        Log.d(TAG, "GOT THE EPASS_CARD_COMMAND MESSAGE");
    	        ePassportCommandResult(msg);
    	        break;
    	case 37:
                Log.d(TAG, "GOT THE SCARD_STATUS_CHANGE MESSAGE");
                epassportCardChangeResult(msg);
                break;
    	case 48:
                onDecompressWsq(msg);
                break;
        case 43:
                onBcFmdToCcfConversion(msg);
                break;
        case 44:
                onBcCcfToFmdConversion(msg);
                break;
    	// No request in this class sends 96 or 97. Either code closes every MRZ, card-reader and
    	// fingerprint session at once through onCloseNotification.
    	case 96:
				Log.d(TAG, "GOT THE SCREEN_OFF message back");
				onCloseNotification(CloseReasonCode.SCREEN_OFF);
				break;
		case 97:
			Log.d(TAG, "GOT THE SYSTEM_OFF message back");
			onCloseNotification(CloseReasonCode.SYSTEM_OFF);
			break;
    	default:
                Log.w(TAG, "handleMessage - unexpected message: " + msg.what);
				break;
		}
	}

	//-------------------------------------------------------------

	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		Log.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
	}

    /**
     * Missing keys read as a null ATR and status values of 0, and the listener is called with
     * those values.
     */
    private void cardStatusChangeResult(Message msg) {
        Log.d(TAG, "cardStatusChangeResult");
        Bundle bundle = msg.getData();
        int prevStatus = 0;
        int currentStatus = 0;
        String ATR = null;
        if (bundle != null) {
            ATR = bundle.getString("CARD_ATR");
			prevStatus = bundle.getInt("CARD_PREVIOUS_STATUS");
            currentStatus = bundle.getInt("CARD_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onCardStatusChanged(ATR, prevStatus, currentStatus);
        }
        else {
            Log.d(TAG, "bundle is null");
        }
    }

    private void mrzDocumentStatusChangeResult(Message msg) {
        Log.d(TAG, "mrzDocumentStatusChangeResult");
        Bundle bundle = msg.getData();
        int prevStatus = 0;
        int currentStatus = 0;
        if (bundle != null) {
            prevStatus = bundle.getInt("MRZ_PREVIOUS_STATUS");
            currentStatus = bundle.getInt("MRZ_CURRENT_STATUS");
            Log.d(TAG, "prevStatus " + prevStatus + " currentStatus " + currentStatus);
            onMrzDocumentStatusChanged(prevStatus, currentStatus);
        }
        else {
            Log.d(TAG, "bundle is null");
        }
    }

	/**
	 * Replaces any earlier listener. Passing null unregisters it, after which status changes are
	 * only logged.
	 */
	@Override
	public void registerCardStatusListener(OnCardStatusListener cardStatusListener) {
	    Log.d(TAG, "registerCardStatusListener");
		this.cardStatusListener = cardStatusListener;
    }

	/**
	 * Writes the same field readMRZ sets, so each of the two calls replaces the other's listener.
	 */
	@Override
	public void registerMrzReadListener(OnMrzReadListener mrzReadListener){
	    Log.d(TAG, "registerMrzReadListener");
	    this.mrzReadListener = mrzReadListener;
	}

	@Override
	public void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener mrzDocumentStatusListener) {
        Log.d(TAG, "registerMrzDocumentStatusListener");
	    this.mrzDocumentStatusListner = mrzDocumentStatusListener;
    }

    @Override
    public void registerEpassportCardStatusListener(OnEpassportCardStatusListener epassportCardStatusListener) {
        Log.d(TAG, "registerEpassportCardStatusListener");
        this.ePassportCardStatusListener = epassportCardStatusListener;
    }

    //-------------------------------------------------------------
	// Service Connection

	private Messenger algorithmsMessenger;
	private Messenger remoteMessenger;

	/**
	 * Holds at most one message waiting for a connection. A second send while disconnected
	 * replaces it, and onServiceConnected sends it in place of the configuration request.
	 */
	private Message delayedMsg = null;
	/**
	 * Records an unexpected loss of a connection. The next send while it is set restarts
	 * initialization, and finalizeBiometrics clears it.
	 */
	private boolean disconnected = false;

	/**
	 * Names the main service component for startService and stopService. Binding uses a separate
	 * Intent built from an action and a package.
	 */
	private Intent credenceServiceIntent = new Intent();

	/**
	 * One connection object serves both bindings. The callbacks tell the two services apart by the
	 * component's package name.
	 */
	private ServiceConnection service_connection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className,
										   IBinder service) {
				Log.d(TAG, "onServiceConnected - " + className.getClassName() + ", " +
									className.getPackageName());

				// Only the algorithms package is tested; any other package is treated as the main
				// service.
				if (className.getPackageName().equals("com.zalrafen.algorithms")) {
					algorithmsMessenger = new Messenger(service);
				} else {
					biometricsInitialized = true;
					remoteMessenger = new Messenger(service);

                    //Used to send message after rebinding and onServiceConnection()
					Message msg;
					if (delayedMsg != null) {
						msg = delayedMsg;	
						delayedMsg = null;
                    }
					else {
						// With nothing pending, the first message after connecting is the
						// configuration request (what = 1), whose reply reaches
						// getConfigurationResult and fires onInitialized. If a message was
						// pending, it is sent instead and no configuration request follows.
						msg = Message.obtain(null,
											 1,
											 0,
											 0);
                    }
                    // sendMessageToService fills replyTo with localMessenger unless the pending
                    // message already carries a sync handler's Messenger.
                    sendMessageToService(msg);
                }
            }

			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.d(TAG, "onServiceDisconnected - " + className.getClassName() + ", " +
									  className.getPackageName());
				// This is called when the connection with the service has been
				// unexpectedly disconnected.
				disconnected = true;
				if (className.getPackageName().equals("com.zalrafen.algorithms")) {
					algorithmsMessenger = null;
				} else {
					remoteMessenger = null;
				}
				// Both bindings reach this line, so losing either service reports a SYSTEM_OFF
				// close to the card-reader listener. The listener is not cleared here.
				if (cardReaderStatusListener != null) {
					cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, CloseReasonCode.SYSTEM_OFF);
				}
			}
		};

	/**
	 * One looper thread per synchronous command kind: card APDU, fingerprint, card connect and
	 * card disconnect. Each kind's reply is handled on its own thread while the calling thread
	 * waits on a latch.
	 */
	private SyncLooperThread syncLooper;
    private SyncLooperThread fingerprintSyncLooper;
    private SyncLooperThread cardConnectLooper;
    private SyncLooperThread cardDisconnectLooper;
    //------------------------------------------------------------------------
	// Public Methods
	//------------------------------------------------------------------------

	/**
	 * Constructor method. Create a Biometric Manager object.
	 * 
	 * @param activity - activity context used for accessing application 
	 * 					 resources. 
	 */
	public BiometricsManager(Activity activity) {
	    // All four threads start here and then run Looper.loop. Nothing in this class quits their
	    // Loopers, so the threads keep running after the manager is finished with.
	    syncLooper = new SyncLooperThread(this);
	    syncLooper.start();
        fingerprintSyncLooper = new SyncLooperThread(this);
        fingerprintSyncLooper.start();

        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();
        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();

		// Stores the activity's base context, which is used for every service call.
		context = activity.getBaseContext();
		// Get the main service object.
		credenceServiceIntent.setComponent(new ComponentName("com.zalrafen.service",
															 "com.zalrafen.service.SERVICE"));
	}

	/**
	 * Constructor method. Create a Biometric Manager object. It is required to
	 *   call {@link Biometrics#initializeBiometrics(OnInitializedListener)} prior to using 
	 *   other methods to use the library.
	 * 
	 * @param context the application context.
	 */
	public BiometricsManager(Context context) {
        // Same thread start-up as the Activity constructor. No service is contacted until
        // initializeBiometrics runs.
        syncLooper = new SyncLooperThread(this);
        syncLooper.start();
        fingerprintSyncLooper = new SyncLooperThread(this);
        fingerprintSyncLooper.start();
        cardConnectLooper = new SyncLooperThread(this);
        cardConnectLooper.start();
        cardDisconnectLooper = new SyncLooperThread(this);
        cardDisconnectLooper.start();
		this.context = context;
		// Get the main service object.
		credenceServiceIntent.setComponent(new ComponentName("com.zalrafen.service",
															 "com.zalrafen.service.SERVICE"));
	}

	/**
	 * Call to initialize the library biometric subsystems.
	 * <p>
	 *   Within the callback, call {@link Biometrics#getSDKVersion()} and
	 *   {@link Biometrics#getDeviceLibraryVersion()} to get the versions of the SDK and
	 *   device libraries.
	 * </p>
	 *
	 * @param listener to get the Initialized callback.
	 */
	@Override
	public void initializeBiometrics(OnInitializedListener listener) {
        // The listener is stored before the early return. Calling again while connected therefore
        // replaces the listener but produces no new onInitialized callback, because no
        // configuration request is sent.
        initializedListener = listener;

		if ((remoteMessenger != null) ) {
			// Already connected, don't continue.
			Log.d(TAG, "initializeBiometrics - already connected");
			return;
		}

		// The main service is first started through its component and then bound through an
		// action-and-package Intent. Because it was started, finalizeBiometrics can stop it
		// separately from unbinding.
		Log.d(TAG, "initializeBiometrics");

		// Start the main C-Service.
		context.startService(credenceServiceIntent);
		Intent intent = new Intent();
		intent.setAction("com.zalrafen.service.SERVICE");
		intent.setPackage("com.zalrafen.service");
		// Establish a connection with the service.
		context.bindService(intent, service_connection,
							Context.BIND_AUTO_CREATE);
		
		// Start the algorithms service.
		context.startService(new Intent().setComponent(new ComponentName("com.zalrafen.algorithms",
																		 "com.zalrafen.algorithms.SERVICE")));
		// The algorithms service is started and bound the same way, with the same connection
		// object; its connection only sets algorithmsMessenger.
		Intent intent1 = new Intent();
		intent1.setAction("com.zalrafen.algorithms.SERVICE");
		intent1.setPackage("com.zalrafen.algorithms");
		context.bindService(intent1, service_connection,
							Context.BIND_AUTO_CREATE);
	}

	/**
	 * Call to shutdown the library biometric subsystems. 
	 *   Initialize should be called following this call to re-enable the library.
	 * 
	 * @param stop_service - true to stop the associated service.
	 */
	@Override
	public void finalizeBiometrics(boolean stop_service) {
		Log.d(TAG, "finalizeBiometrics - stop_service: " + stop_service);

		// A non-null remoteMessenger means the main service is bound; after an unexpected
		// disconnect the binding stays too. Clearing it makes later sends take the no-connection
		// path.
		if (remoteMessenger != null || disconnected) {
			Log.d(TAG, "finalizeBiometrics - requesting Unbind Service:" +
								  service_connection.toString());
			context.unbindService(service_connection);
			remoteMessenger = null;
			disconnected = false;
		}
		// Stops the service through the same component Intent that started it. This happens
		// whether or not an unbind took place above.
		if (stop_service == true) {
			context.stopService(credenceServiceIntent);
			Log.d(TAG, "finalizeBiometrics - requesting Stop Service");
		}
		// Once this is cleared, later sends are dropped with a warning instead of being queued or
		// triggering a reconnect.
		initializedListener = null;
	}

	/**
	 * Sends msg to the main service. With no connection, it queues msg in delayedMsg, but only
	 * while initialization has been requested, and after an unexpected disconnect it restarts
	 * initialization. A RemoteException is logged and the message is lost. Callers learn nothing
	 * of the outcome either way.
	 */
	private void sendMessageToService(Message msg) {
		Log.d(TAG, "sendMessageToService(Message)");
		if (remoteMessenger == null) {
            Log.w(TAG, "sendMessageToService - no remoteMessenger");
		    if (initializedListener != null) {
                if (disconnected) {
                    disconnected = false;
                    // Clearing the flag first means repeated sends during a reconnect start
                    // initialization once, not once per message. Because remoteMessenger is null,
                    // initializeBiometrics does not take its early return.
                    initializeBiometrics(initializedListener);
                }
                // Only the latest message survives. For example, grabFingerprint followed by
                // cancelCapture while disconnected leaves only the cancel to be sent on
                // connection.
                delayedMsg = msg; // Set this to be send when initialized
            }
			return;
		}
		try {
			// Replies to every async request come back through localMessenger, so they reach
			// handleMessage on the handler's thread. A parked sync request keeps its own replyTo.
			if (msg.replyTo == null) {
				msg.replyTo = localMessenger;
			}
			Log.d(TAG, "sending message to service");
			remoteMessenger.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "sendMessageToService exception - " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Works like sendMessageToService but always overwrites replyTo with the sync handler's
	 * Messenger, so the reply reaches handleSyncMessage on that looper thread. When the message is
	 * queued instead of sent, the caller still waits only for its own timeout.
	 */
	private void sendSyncMessageToService(Message msg, Messenger localM) {
        Log.d(TAG, "sendSyncMessageToService(Message)");
        msg.replyTo = localM;
        if (remoteMessenger == null) {
            Log.w(TAG, "sendSyncMessageToService - no remoteMessenger");
            if (initializedListener != null) {
                if (disconnected) {
                    disconnected = false;
                    initializeBiometrics(initializedListener);
                }
                delayedMsg = msg; // Set this to be send when initialized
            }
            return;
        }
        try {
            remoteMessenger.send(msg);
            Log.d(TAG, "sent sync message to service");
        } catch (RemoteException e) {
            Log.e(TAG, "sendSyncMessageToService exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Nothing is queued for the algorithms service. Returns false when it is not connected or the
	 * send throws. Among callers, only matchBiometric acts on the result.
	 */
	private boolean sendMessageToAlgorithms(Message msg) {
		boolean sent = false;
		if (algorithmsMessenger == null) {
			Log.w(TAG, "sendMessageToAlgorithms - no algorithmsMessenger");
		}
		else {
			try {
				msg.replyTo = localMessenger;
				algorithmsMessenger.send(msg);
				sent = true;
			} catch (RemoteException e) {
				Log.e(TAG, "sendMessageToAlgorithms exception- " + e.getMessage());
			}
		}
		return sent;
	}

	/**
	 * Declared after handler because its initializer needs that field to be already set.
	 */
	final private Messenger localMessenger = new Messenger(handler);

	/**
	 * Runs on fingerprintSyncLooper's thread. It fills fingerprintSyncResponseData and releases
	 * grabFingerprintSync's latch once a complete image with a bitmap arrives, whole or as joined
	 * halves, or when the service reports FAIL. INTERMEDIATE replies and lone halves only update
	 * state and leave the caller waiting.
	 */
	private void onFingerprintSyncCommandResult(Message msg) {
		Log.v(TAG, "onFingerprintSyncCommandResult");
		ResultCode resultCode = getResultCode(msg);
		String status = null;
		Bitmap fingerprint_bitmap = null;
		byte[] fingerprint_raw_image = null;

		Bundle bundle = msg.getData();
		if (resultCode == ResultCode.OK && bundle != null) {
			Log.v(TAG, "onFingerprintSyncCommandResult: OK");

			status = bundle.getString("FP_HINT");
			fingerprint_bitmap = (Bitmap) bundle.getParcelable("FP_BITMAP");

			String raw_image_hint = bundle.getString("FP_RAW_IMAGE_HINT");
			Log.v(TAG, "FP_RAW_IMAGE_HINT: " + raw_image_hint);

			// A whole-image message that has no bitmap is ignored, so the caller keeps waiting.
			if (raw_image_hint != null && (raw_image_hint.equalsIgnoreCase("FP_RAW_IMAGE"))) {
				if (fingerprint_bitmap != null) {
					fingerprint_raw_image = bundle.getByteArray("FP_RAW_IMAGE");
					rawImageFirst = null;
					rawImageSecond = null;

					fingerprintSyncResponseData =
							new FingerprintSyncResponse(fingerprint_bitmap,
														fingerprint_raw_image,
														resultCode,
														status);
					// The count check prevents a second release. A later reply can still overwrite
					// the data field before the caller reads it.
					if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
						Log.i(TAG, "Counting down fingerprintSyncResponse");
						fingerprintSyncResponse.countDown();
					}
					else {
						Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
					}
				}
			}
			else {

				// Halves are stored before the bitmap check, so a half that arrives without a
				// bitmap is kept and can be joined when the other half arrives with one.
				if (raw_image_hint != null && (raw_image_hint.equalsIgnoreCase("FP_RAW_IMAGE_1"))) {
					rawImageFirst = bundle.getByteArray("FP_RAW_IMAGE");
					if (rawImageFirst != null) {
						Log.v(TAG, "rawImageFirst " + rawImageFirst.length);
					}
				}

				if (raw_image_hint != null && (raw_image_hint.equalsIgnoreCase("FP_RAW_IMAGE_2"))) {
					rawImageSecond = bundle.getByteArray("FP_RAW_IMAGE");
					if (rawImageSecond != null) {
						Log.v(TAG, "rawImageSecond " + rawImageSecond.length);
					}
				}

				if (fingerprint_bitmap != null) {
					if (rawImageFirst != null && rawImageSecond != null) {
						byte[] rawImage1 = new byte[rawImageFirst.length + rawImageSecond.length];
						System.arraycopy(rawImageFirst, 0, rawImage1, 0, rawImageFirst.length);
						System.arraycopy(rawImageSecond, 0, rawImage1, rawImageFirst.length, rawImageSecond.length);
						Log.v(TAG, "rawImage " + rawImage1.length);
						rawImageFirst = null;
						rawImageSecond = null;

						fingerprintSyncResponseData =
								new FingerprintSyncResponse(fingerprint_bitmap,
															rawImage1,
															resultCode,
															status);
						if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
							Log.i(TAG, "Counting down fingerprintSyncResponse");
							fingerprintSyncResponse.countDown();
						}
						else {
							Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
						}
					}
				}
			}
		}
		else if (resultCode == ResultCode.FAIL) {
			Log.v(TAG, "onFingerprintSyncCommandResult: Fail");

			// Only the status is kept on FAIL. getData returns an empty Bundle rather than null,
			// so status is null when FP_HINT is missing, and grabFingerprintSync then substitutes
			// "Capture Fail".
			status = bundle.getString("FP_HINT");
			fingerprintSyncResponseData =
					new FingerprintSyncResponse(null,
												null,
												resultCode,
												status);
			if (fingerprintSyncResponse != null && fingerprintSyncResponse.getCount() > 0) {
					Log.i(TAG, "Counting down fingerprintSyncResponse");
					fingerprintSyncResponse.countDown();
			}
			else {
					Log.i(TAG, "fingerprintSyncResponse count is < 0, can't count down further");
			}
		}
	}

	/**
	 * Shared entry point for all four looper threads. A reply arrives on whichever thread's
	 * Messenger was its replyTo, but dispatch here depends only on the what code.
	 */
	private void handleSyncMessage(Message msg) {
        switch (msg.what) {
            case 47:
                Log.d(TAG,"Got sync CARD_SYNC_COMMAND message");
                onCardSyncCommandResult(msg);
                break;
            case 49:
                Log.d(TAG,"Got sync GRAB_FINGERPRINT_SYNC message");
                onFingerprintSyncCommandResult(msg);
                break;
            case 50:
                Log.d(TAG,"Got card connect command message");
                onCardConnectCommandResult(msg);
                break;
            case 51:
                Log.d(TAG,"Got card disconnect command message");
                onCardDisconnectCommandResult(msg);
                break;
            default:
                Log.i(TAG, "Received unknown sync message, and the message is: " + msg.what);
                break;
        }
    }

	/**
	 * Package-private. Sends what 98 with no listener and no reply handling in this class.
	 */
	void onPause() {
		Log.d(TAG, "onPause");
		Message msg = Message.obtain(null,
							98,
						 	0,
						 	0);
		sendMessageToService(msg);
	}
	
	/**
	 * Cancel an ongoing capture request.
	 */
	@Override
	public void cancelCapture() {
		// Sends what 99 to the main service. No listener is involved, and grabFingerprintSync also
		// calls this after every wait.
		Log.d(TAG, "cancelCapture");
		Message msg = Message.obtain(null,
						99,
					 	0,
					 	0);
		sendMessageToService(msg);
	}

	/**
	 * Turn the reader flash on or off.
	 * 
	 * @param flash_state	boolean specifying on (true) or off (false)
	 * @return true	if flash command sent.
	 */
	@Override
	public boolean cameraFlashControl(boolean flash_state) {
		Message msg = Message.obtain(null,
									 25,
									 0,
									 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("FLASH_STATE", flash_state);
		msg.setData(bundle);
		sendMessageToService(msg);
		// Returns true unconditionally, because sendMessageToService does not report whether the
		// message was sent, queued or dropped.
		return true;
	}

	/**
	 * Check for the presence of library feature licenses.
	 * 
	 * @param listener interface for receiving results of the operation.
	 */
	@Override
	public void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener) {
		// Goes to the algorithms service, which queues nothing, so if that service is not
		// connected no callback follows. The reply arrives as what 13 through localMessenger.
		checkAlgorithmLicensesListener = listener;
		Message msg = Message.obtain(null, 13, 0, 0);
		sendMessageToAlgorithms(msg);
	}

	/**
	 * Returns the version name reported by the service.
	 * 
	 * @return the library version string.
	 */
	@Override
	public String getSDKVersion() {
		// Returns "???" until the configuration reply arrives, and null if that reply lacked the
		// key.
		return version_name;
	}

	@Override
	public String getDeviceLibraryVersion() {
		// Returns a fixed string, independent of the service.
		return "1.20.0";
	}

	/**	
	 * Returns the device identifier reported by the service.
	 * 		
	 * @return identifier string for this device.
	 */
	@Override
	public String getDeviceId_2() {
		// Returns DEVICE_ID from the configuration reply, or "???" before that reply arrives.
		return deviceId;
	}
	
	/**
	 * Returns status of onboard card reader.
	 * 
	 * @return true if card reader available.
	 */
	@Override
	public boolean hasCardReader() {
		return hasCardReader;
	}

	/**
	 * Returns status of onboard or attached fingerprint scanner.
	 * 
	 * @return true if fingerprint scanner available.
	 */
	@Override
	public boolean hasFingerprintScanner() {
		return hasFingerprintScanner;
	}

	/**
	 * Null until the configuration reply arrives; afterwards it is NONE or one of the four matched
	 * types.
	 */
	private FingerprintScannerType fingerprintScannerType;

	/**
	 * Returns {@link FingerprintScannerType}.
	 *
	 * @return Enum specifying brand of Fingerprint scanner.
	 */
	@Override
	public FingerprintScannerType getFingerprintScannerType() {
		return fingerprintScannerType;
	}

	/**
	 * Returns status of onboard or attached iris camera.
	 * 
	 * @return true if iris scanner available.
	 */
	@Override
	public boolean hasIrisScanner() {
		return hasIrisScanner;
	}

	/**
	 * Returns status of NFC card reader
	 *
	 * @return true if NFC is available.
     */
	@Override
	public boolean hasNfcCard() {return hasNfcCard;}

	/**
	 * Returns status of MRZ reader
	 *
	 * @return true if MRZ reader is available.
     */
	@Override
	public boolean hasMrzReader() {return hasMrzReader;}

	/**
	 * Check if this device has been initialized for use with the Biometrics subsystems.
	 *
	 * @return true if Biometrics subsystems has been initialized and is ready for use.
	 */
	public boolean biometricsInitialized() {return biometricsInitialized;}
	
	/**
	 * Returns status of usb camera
	 *
	 * @return true if usb camera is available.
	 */
	@Override
	public boolean hasUsbCamera() {return hasUsbCamera;}
	
	/**
	 * Returns status of fmd matcher
	 *
	 * @return true if fmd matcher is available.
	 */
	@Override
	public boolean hasFmdMatcher() {return hasFmdMatcher;}
	
	/**
	 * returns status of usb file access enabling
	 *  
	 * @return true if usb file access enabling is available.
	 */
	@Override
	public boolean hasUsbFileAccessEnabling() {return hasUsbFileAccessEnabling;}
	
	/**
	 * Returns the name of the product containing this library.
	 * 
	 * @return the name of the current device.
	 */
	@Override
	public String getProductName() {
		return productName;
	}

	//-------------------------------------------------------------------------------------------------
	// Card Reader command Methods
	//-------------------------------------------------------------------------------------------------

	/**
	 * Open a card reader session and register the session listener. Call before
	 *   calling {@link #cardCommand(ApduCommand, boolean, 
	 *   OnCardCommandListener)}.
	 * 
	 * @param listener for obtaining the results of the operation.
	 * 
	 * @see #cardCloseCommand()
	 */
	@Override
	public void cardOpenCommand(CardReaderStatusListner listener) {
		// The reply (what 24) reports the open to this listener. The same listener later receives
		// the close and is cleared then.
		this.cardReaderStatusListener = listener;
		Message msg = Message.obtain(null, 24, 0, 0);
		sendMessageToService(msg);
	}
	
	/**
	 * Close an already open card reader session. Call after calling 
	 * {@link #cardOpenCommand(CardReaderStatusListner)}.
	 */
	@Override
	public void cardCloseCommand() {
		// Takes no listener. The close reply (what 27) goes to the listener given to
		// cardOpenCommand, which is then cleared.
		Message msg = Message.obtain(null, 27, 0, 0);
		sendMessageToService(msg);
	}
	
	/**
	 * Send an APDU command to the card reader and register
	 *   a callback interface for the device response.
	 * 
	 * @param apduCommand  command to send
	 * @param protocolT0T1 selects the protocol: true selects T0, false selects T1.
	 * @param listener     to get the  callback when commands execution completes.
	 * @see #cardOpenCommand(CardReaderStatusListner)
	 */
	@Override
	public void cardCommand(ApduCommand apduCommand,
							boolean protocolT0T1,
							OnCardCommandListener listener) {
		// The reply (what 12) reaches cardCommandResult. A later cardCommand replaces this
		// listener even if the earlier reply has not yet arrived.
		cardCommandListener = listener;
		Message msg = Message.obtain(null, 12, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putParcelable("APDU", apduCommand);
		bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
		msg.setData(bundle);
		sendMessageToService(msg);
	}


    /**
     * Both are replaced on every cardCommandSync call. The data is written on syncLooper's thread
     * and read on the waiting thread; volatile makes that write visible.
     */
    private CountDownLatch cardSyncResponse;
    private volatile CardCommandResponse cardSyncResponseData;

    /**
     * Send an APDU command and wait up to the given time for the response.
     *
     * @param apduCommand  command to send
     * @param protocolT0T1 selects the protocol
     * @param timeOut      time to wait in milliseconds
     * @return the card response, or null if none arrived
     */
    public CardCommandResponse cardCommandSync(final ApduCommand apduCommand,
                                               final boolean protocolT0T1,
                                               final int timeOut)
    {
        // A fresh latch with a count of 1 is created for each call. The first reply handled by
        // onCardSyncCommandResult releases it.
        cardSyncResponse = new CountDownLatch(1);
        // Cleared so that a response stored by an earlier call is not taken as this call's result.
        cardSyncResponseData = null;

        // Building and sending happen on a separate thread, which may block in getSyncHandler
        // until syncLooper is ready. Meanwhile the calling thread goes straight into the timed
        // wait.
        Thread cardSyncCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 47, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putParcelable("APDU", apduCommand);
                bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
                msg.setData(bundle);
                // With this replyTo, the reply is handled by handleSyncMessage on syncLooper's
                // thread and never passes through handleMessage.
                Messenger syncMessenger = new Messenger(syncLooper.getSyncHandler());
                Log.d(TAG, "Prepared card sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });

        cardSyncCommandThread.start();

        try {
            Log.d(TAG, "Waiting for " + timeOut + "ms until the cardSyncResponse counts down");
            // The wait lasts at most timeOut ms. A timeout is not reported separately: the method
            // then returns null.
            cardSyncResponse.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "cardSyncResponse timed out after waiting for " + timeOut + " ms ");
            e.printStackTrace();
        }

        try {
            // The join is not bounded by timeOut. It ends once the sender thread has sent or
            // queued the message.
            cardSyncCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the cardSyncCommandThread");
            e.printStackTrace();
        }

        // Returns null when no reply arrived in time. A response whose data is null is returned
        // unchanged; only the log line differs.
        if (cardSyncResponseData == null || cardSyncResponseData.data == null) {
            Log.w(TAG, "Returning card sync command response data as null");
        } else {
            Log.d(TAG, "Returning card sync command response data of length " + cardSyncResponseData.data.length);
        }
        return cardSyncResponseData;
    }

    /**
     * Send an APDU command as a sync card command.
     *
     * @param apduCommand  command to send
     * @param protocolT0T1 selects the protocol
     * @param listener     not used
     */
    @Override
    public void cardCommand(ApduCommand apduCommand,
                            boolean protocolT0T1,
                            OnCardCommandSyncResultListener listener)
    {
        // Sends the same what 47 as cardCommandSync, but through sendMessageToService, so replyTo
        // is localMessenger and the reply goes to handleMessage rather than handleSyncMessage.
        Message msg = Message.obtain(null, 47, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", apduCommand);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        msg.setData(bundle);
        sendMessageToService(msg);
    }


	private CountDownLatch cardConnectResponse;
	private volatile boolean cardConnectResponseData;

	/**
	 * Connect to the card and wait up to the given time for the result.
	 *
	 * @param timeout time to wait in milliseconds
	 * @return true if the card connected
	 */
    @Override
    public boolean cardConnectSync(final int timeout) {
		cardConnectResponse = new CountDownLatch(1);
		// Resetting to false makes a timeout return false rather than a value left by an earlier
		// call.
		cardConnectResponseData = false;

		Thread cardConnectCommandThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain(null, 50, 0, 0);
				// Connect replies go to cardConnectLooper's thread. There
				// onCardConnectCommandResult sets the flag and releases this latch.
				Messenger syncMessenger = new Messenger(cardConnectLooper.getSyncHandler());
				Log.d(TAG, "Prepared card connect sync message to Service");
				sendSyncMessageToService(msg, syncMessenger);
			}
		});
		cardConnectCommandThread.start();
		try {
			Log.d(TAG, "Waiting for " + timeout + "ms until the cardConnectResponse counts down");
			// Example: with a timeout of 2000 and no reply, await returns after about two seconds,
			// the flag is still false, and the method returns false.
			cardConnectResponse.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(TAG, "cardConnectResponse timed out after waiting for " + timeout + " ms ");
			e.printStackTrace();
		}
		try {
			cardConnectCommandThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "unable to join the cardConnectCommandThread");
			e.printStackTrace();
		}
		Log.w(TAG, "Returning card connect command response data as: " + cardConnectResponseData);
		// This is the value set by this call's connect reply, or false when none arrived.
		return cardConnectResponseData;
    }

	private CountDownLatch cardDisconnectResponse;
	private volatile boolean cardDisconnectResponseData;

	/**
	 * Disconnect from the card and wait up to the given time for the result.
	 *
	 * @param timeout time to wait in milliseconds
	 * @return true if the card disconnected
	 */
	@Override
	public boolean cardDisconnectSync(final int timeout) {
		cardDisconnectResponse = new CountDownLatch(1);
		// Reset for the same reason as in cardConnectSync: a timeout then yields false.
		cardDisconnectResponseData = false;

		Thread cardDisconnectCommandThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain(null, 51, 0, 0);
				// Disconnect replies go to cardDisconnectLooper's thread and are handled by
				// onCardDisconnectCommandResult.
				Messenger syncMessenger = new Messenger(cardDisconnectLooper.getSyncHandler());
				Log.d(TAG, "Prepared card disconnect sync message to Service");
				sendSyncMessageToService(msg, syncMessenger);
			}
		});
		cardDisconnectCommandThread.start();
		try {
			Log.d(TAG, "Waiting for " + timeout + "ms until the cardDisconnectResponse counts down");
			// Example: with a timeout of 500 and a FAIL reply after 100 ms, the latch is released
			// early and the method returns false. An OK reply would return true.
			cardDisconnectResponse.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(TAG, "cardDisconnectResponse timed out after waiting for " + timeout + " ms ");
			e.printStackTrace();
		}
		try {
			cardDisconnectCommandThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "unable to join the cardDisconnectCommandThread");
			e.printStackTrace();
		}
		Log.w(TAG, "Returning card disconnect command response data as: " + cardDisconnectResponseData);
		// This is the value set by this call's disconnect reply, or false when none arrived.
		return cardDisconnectResponseData;
	}

	/**
	 * Send an eKTP card read command.
	 *
	 * @param command  command code
	 * @param nfc_data command data
	 * @param listener to obtain the results of the operation.
	 */
	@Override
	public void ektpCardReadCommand(int command, byte[] nfc_data, final OnEktpCardReadListener listener){
		Log.d(TAG, "BiometricsManager sendNfcReadCommand Invoked.");
		// The NFC reply (what 18) goes to grabNfcResult, which calls this listener.
		ektpCardReadListner = listener;
		Message msg = Message.obtain(null, 18, 0, 0);
		// The command code travels in arg1 and its data in the Bundle.
		msg.arg1 = command;
		Bundle bundle = new Bundle();
		bundle.putByteArray("NFC_DATA", nfc_data);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	@Override
	public void updateNfcStatus(final OnNfcUpdateListener listener) {
	    Log.d(TAG, "BiometricsManager update nfc Invoked.");
	}

    /**
     * Written on fingerprintSyncLooper's thread and read by the thread waiting in
     * grabFingerprintSync.
     */
    private volatile FingerprintSyncResponse fingerprintSyncResponseData;
    private CountDownLatch fingerprintSyncResponse;

    /**
     * Capture a single fingerprint and wait up to the given time for the result.
     */
    @Override
    public FingerprintSyncResponse grabFingerprintSync(final int timeout) {
        // Cleared before the send, so a missing reply leaves null and is turned into the Timeout
        // response below.
        fingerprintSyncResponse = new CountDownLatch(1);
		fingerprintSyncResponseData = null;

        Thread fingerprintSyncCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain(null, 49, 0, 0);
                Bundle bundle = new Bundle();
                // Always requests a single-finger scan that is not saved to disk, with the raw
                // image returned. The image may arrive whole or in two halves, which
                // onFingerprintSyncCommandResult joins.
                String scan_type_str = "SINGLE_FINGER";
                bundle.putString("ScanType", scan_type_str);
                bundle.putBoolean("SaveToDisk", false);
				bundle.putBoolean("ReturnRawImage", true);
				msg.setData(bundle);
                Messenger syncMessenger = new Messenger(fingerprintSyncLooper.getSyncHandler());
                Log.d(TAG, "Prepared fingerprint sync message to Service");
                sendSyncMessageToService(msg, syncMessenger);
            }
        });
        fingerprintSyncCommandThread.start();
        try {
            Log.d(TAG, "Waiting for " + timeout + "ms until the fingerprintSyncResponse counts down");
            fingerprintSyncResponse.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "fingerprintSyncResponse timed out after waiting for " + timeout + " ms ");
            e.printStackTrace();
        }
        try {
            fingerprintSyncCommandThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "unable to join the fingerprintSyncCommandThread");
            e.printStackTrace();
        }
        // Sent after every wait, whether the capture succeeded or timed out, so a capture still
        // running in the service is stopped before returning.
        cancelCapture();

		// Never returns null. No reply gives FAIL with "Timeout"; OK has its status replaced by
		// "Capture Success"; FAIL keeps the service's status, or gets "Capture Fail" when none was
		// sent.
		if (fingerprintSyncResponseData == null) {
			fingerprintSyncResponseData = new FingerprintSyncResponse(null, null, ResultCode.FAIL, "Timeout");
		}
		else if (fingerprintSyncResponseData.resultCode == ResultCode.OK) {
			fingerprintSyncResponseData.resultCode = ResultCode.OK;
			fingerprintSyncResponseData.status = "Capture Success";
		}
		else  if (fingerprintSyncResponseData.resultCode == ResultCode.FAIL && fingerprintSyncResponseData.status == null) {
			fingerprintSyncResponseData.status = "Capture Fail";
		}
        Log.w(TAG, "Returning fingerprint sync response data as: " + fingerprintSyncResponseData.status);
        return fingerprintSyncResponseData;
    }

	/**
     * Capture a fingerprint. Fingerprint data is saved to disk if using this API call.
     *
     * @param scanType specify single, multi or roll capture mode.
     * @param listener for obtaining the results of the operation.
     */
    @Override
    public void grabFingerprint(ScanType scanType,
								final OnFingerprintGrabbedListener listener) {
		// Each grabFingerprint overload keeps exactly one of the four capture listeners and nulls
		// the rest, so grabFingerprintResult reports only in the chosen form.
		fingerprintGrabbedListener = listener;
		fingerprintGrabbedRawListener = null;
		fingerprintGrabbedFullListener = null;
		fingerprintGrabbedWSQListener = null;
		Message msg = Message.obtain(null, 4, 0, 0);
		Bundle bundle = new Bundle();
		// TWO_FINGERS, TWO_FINGERS_SPLIT and ROLL_SINGLE_FINGER are sent by name. Any other value,
		// including null, is sent as SINGLE_FINGER. Every overload uses this same mapping.
		String scan_type_str = "SINGLE_FINGER";
		if (scanType == ScanType.TWO_FINGERS) {
			scan_type_str = "TWO_FINGERS";
		} else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
			scan_type_str = "TWO_FINGERS_SPLIT";
		} else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
			scan_type_str = "ROLL_SINGLE_FINGER";
		}
		bundle.putString("ScanType", scan_type_str);
		// This overload always saves to disk and never asks for raw image bytes.
		bundle.putBoolean("SaveToDisk", true);
		bundle.putBoolean("ReturnRawImage", false);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
     * Capture a fingerprint, optionally saving fingerprint data to disk.
     *   
     * @param scanType specify single, multi or roll capture mode.
     * @param saveToDisk set to true to save the fingerprint to disk.
     * @param listener for obtaining the results of the operation.
     */
    @Override
    public void grabFingerprint(ScanType scanType, 
    							boolean saveToDisk, 
				                final OnFingerprintGrabbedListener listener) {
		fingerprintGrabbedListener = listener;
		fingerprintGrabbedRawListener = null;
		fingerprintGrabbedFullListener = null;
		fingerprintGrabbedWSQListener = null;
		Message msg = Message.obtain(null, 4, 0, 0);
		Bundle bundle = new Bundle();
		String scan_type_str = "SINGLE_FINGER";
		if (scanType == ScanType.TWO_FINGERS) {
			scan_type_str = "TWO_FINGERS";
		} else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
			scan_type_str = "TWO_FINGERS_SPLIT";
		} else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
			scan_type_str = "ROLL_SINGLE_FINGER";
		}
		bundle.putString("ScanType", scan_type_str);
		// The caller decides whether to save; raw bytes are still not requested.
		bundle.putBoolean("SaveToDisk", saveToDisk);
		bundle.putBoolean("ReturnRawImage", false);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
     * Get the fingerprint raw data.
     *
     * @param scanType specify single, multi or roll capture mode.
     * @param saveToDisk set to true to save the fingerprint to disk.
     * @param listener for obtaining the results of the operation.
     */
	@Override
	public void grabFingerprint(ScanType scanType,
								boolean saveToDisk,
								final OnFingerprintGrabbedRawListener listener) {
		fingerprintGrabbedListener = null;
		fingerprintGrabbedRawListener = listener;
		fingerprintGrabbedFullListener = null;
		fingerprintGrabbedWSQListener = null;
		Message msg = Message.obtain(null, 4, 0, 0);
		Bundle bundle = new Bundle();
		String scan_type_str = "SINGLE_FINGER";
		if (scanType == ScanType.TWO_FINGERS) {
			scan_type_str = "TWO_FINGERS";
		} else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
			scan_type_str = "TWO_FINGERS_SPLIT";
		} else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
			scan_type_str = "ROLL_SINGLE_FINGER";
		}
		bundle.putString("ScanType", scan_type_str);
		bundle.putBoolean("SaveToDisk", saveToDisk);
		// Only this overload sets ReturnRawImage, so only this listener form can receive raw
		// bytes, possibly split across two replies that grabFingerprintResult joins.
		bundle.putBoolean("ReturnRawImage", true);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

    /**
     * Capture a fingerprint. This overloaded method always does a save to disk.
     */
    @Override
    public void grabFingerprint(ScanType scanType,
                                final OnFingerprintGrabbedFullListener listener) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        // The full listener receives per-finger bitmaps, templates and file paths, used by the
        // two-finger scan types.
        fingerprintGrabbedFullListener = listener;
		fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        bundle.putString("ScanType", scan_type_str);
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

	/**
     * Get the fingerprint data.
     *
     * @param scanType specify single, multi or roll capture mode.
     * @param saveToDisk set to true to save the fingerprint to disk.
     * @param listener for obtaining the results of the operation.
     */
	@Override
	public void grabFingerprint(ScanType scanType,
								boolean saveToDisk,
								final OnFingerprintGrabbedFullListener listener) {
		fingerprintGrabbedListener = null;
		fingerprintGrabbedRawListener = null;
		fingerprintGrabbedFullListener = listener;
		fingerprintGrabbedWSQListener = null;
		Message msg = Message.obtain(null, 4, 0, 0);
		Bundle bundle = new Bundle();
		String scan_type_str = "SINGLE_FINGER";
		if (scanType == ScanType.TWO_FINGERS) {
			scan_type_str = "TWO_FINGERS";
		} else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
			scan_type_str = "TWO_FINGERS_SPLIT";
		} else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
			scan_type_str = "ROLL_SINGLE_FINGER";
		}
		bundle.putString("ScanType", scan_type_str);
		bundle.putBoolean("SaveToDisk", saveToDisk);
		bundle.putBoolean("ReturnRawImage", false);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

    /**
     * Capture a fingerprint with WSQ output. Fingerprint data is saved to disk.
     *
     * @param scanType specify single, multi or roll capture mode.
     * @param listener for obtaining the results of the operation.
     */
    @Override
    public void grabFingerprint(ScanType scanType,
                                final OnFingerprintGrabbedWSQListener listener) {
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        // The WSQ listener is the only form that receives the WSQ file path and NFIQ score from
        // the capture reply.
        fingerprintGrabbedWSQListener = listener;
        Message msg = Message.obtain(null, 4, 0, 0);
        Bundle bundle = new Bundle();
        String scan_type_str = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan_type_str = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan_type_str = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan_type_str = "ROLL_SINGLE_FINGER";
        }
        bundle.putString("ScanType", scan_type_str);
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

	/**
     * Get the fingerprint data with WSQ output.
     *
     * @param scanType specify single, multi or roll capture mode.
     * @param saveToDisk set to true to save the fingerprint to disk.
     * @param listener for obtaining the results of the operation.
     */
	@Override
	public void grabFingerprint(ScanType scanType,
								boolean saveToDisk,
								final OnFingerprintGrabbedWSQListener listener) {
		fingerprintGrabbedListener = null;
		fingerprintGrabbedRawListener = null;
		fingerprintGrabbedFullListener = null;
		fingerprintGrabbedWSQListener = listener;
		Message msg = Message.obtain(null, 4, 0, 0);
		Bundle bundle = new Bundle();
		String scan_type_str = "SINGLE_FINGER";
		if (scanType == ScanType.TWO_FINGERS) {
			scan_type_str = "TWO_FINGERS";
		} else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
			scan_type_str = "TWO_FINGERS_SPLIT";
		} else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
			scan_type_str = "ROLL_SINGLE_FINGER";
		}
		bundle.putString("ScanType", scan_type_str);
		bundle.putBoolean("SaveToDisk", saveToDisk);
		bundle.putBoolean("ReturnRawImage", false);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

    /**
     * Open the fingerprint reader.
     *
     * @param listener for obtaining the results of the operation.
     */
    @Override
    public void openFingerprintReader(final FingerprintReaderStatusListener listener) {
        // Opening clears every capture listener, so replies to an earlier grab reach no stale
        // listener. The status listener receives the open reply (what 52) and, later, the close.
        fingerprintStatusListener = listener;
        fingerprintGrabbedListener = null;
        fingerprintGrabbedRawListener = null;
        fingerprintGrabbedFullListener = null;
        fingerprintGrabbedWSQListener = null;
        Message msg = Message.obtain(null, 52, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * Close the fingerprint reader.
     */
    @Override
    public void closeFingerprintReader() {
        // The close reply (what 36) notifies every registered fingerprint listener and clears them
        // only when the result is OK.
        Message msg = Message.obtain(null, 36, 0, 0);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    /**
     * grabFingerprintResult checks all four of these fields; onFingerprintCloseStatusResult and
     * onCloseNotification notify and clear them.
     */
    private OnFingerprintGrabbedListener fingerprintGrabbedListener;
    private OnFingerprintGrabbedRawListener fingerprintGrabbedRawListener;
	private OnFingerprintGrabbedWSQListener fingerprintGrabbedWSQListener;
	private OnFingerprintGrabbedFullListener fingerprintGrabbedFullListener;

	@Override
	public void convertFmdToCcf(byte[] fmdTemplate, OnFmdToCcfConversionListener listener) {
		// The converted template returns as what 43 and reaches onBcFmdToCcfConversion.
		onFmdToCcfConversionListener = listener;

		// Message.obtain with only a what code leaves arg1 and arg2 at 0.
		Message message = Message.obtain(null, 43);
		Bundle bundle = new Bundle();
		bundle.putByteArray("BC_FMD_TO_CCF_INPUT", fmdTemplate);
		message.setData(bundle);

		sendMessageToService(message);
	}

	@Override
	public void convertCcfToFmd(byte[] ccfTemplate, OnCcfToFmdConverionListener listener) {
		onCcfToFmdConverionListener = listener;

		Message message = Message.obtain(null, 44);
		Bundle bundle = new Bundle();
		bundle.putByteArray("BC_CCF_TO_FMD_INPUT", ccfTemplate);
		message.setData(bundle);

		sendMessageToService(message);
	}

	@Override
	public void convertCcfToFmd(byte[] ccfTemplate,
								short sizeX,
								short sizeY,
								short resolutionX,
								short resolutionY,
								OnCcfToFmdConverionListener listener) {
		onCcfToFmdConverionListener = listener;

		Message message = Message.obtain(null, 44);
		Bundle bundle = new Bundle();
		bundle.putByteArray("BC_CCF_TO_FMD_INPUT", ccfTemplate);
		// The four dimensions travel as separate short values next to the template. The shorter
		// overload sends the template alone.
		bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_X", sizeX);
		bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", sizeY);
		bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", resolutionX);
		bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", resolutionY);
		message.setData(bundle);

		sendMessageToService(message);
	}

	/**
	* Capture one or both irises.
	*
     * @param eye       select which iris to capture
     * @param listener  to obtain the results of the operation.
     */
	@Override
	public void captureIrises(EyeSelection eye, OnIrisesCapturedListener listener) {
		// The capture reply (what 5) reaches captureIrisesResult with this listener.
		irisesCapturedListener = listener;
		Log.d(TAG, "BiometricsManager::captureIrises");
		Message msg = Message.obtain(null, 5, 0, 0);
		Bundle bundle = new Bundle();
		// A null selection, or BOTH_EYES, is sent as BOTH_EYES.
		String eye_str = "BOTH_EYES";
		if (eye == EyeSelection.LEFT_EYE) {
			eye_str = "LEFT_EYE";
		} else if (eye == EyeSelection.RIGHT_EYE) {
			eye_str = "RIGHT_EYE";
		}
		bundle.putString("EyeSelection", eye_str);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	 * Close the iris scanner.
	 */
	@Override
	public void closeIrisScanner() {
		// The close reply (what 41) reaches onIrisScannerCloseStatusResult, which keeps the iris
		// listener registered.
		Message msg = Message.obtain(null, 41, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	* Retrieve the quality of a fingerprint bitmap image as an NFIQ score.
	*
	* @param bitmap    to examine for quality.
	* @param listener  to obtain the results of the operation.
	*/
	@Override
	public void getFingerQuality(Bitmap bitmap, OnGetFingerQualityListener listener) {
		Log.v(TAG, "getFingerQuality is called");
		// The object-style listener is cleared so that the reply (what 9) reaches only the
		// int-score listener.
		getFingerQualityListener = listener;
        oldFingerQualityListener = null;
        Message msg = Message.obtain(null, 9, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putParcelable("FP_BITMAP", bitmap);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

    /**
     * Retrieve the quality of a fingerprint image file.
     *
     * @param filePath    path to the image.
     * @param listener  to obtain the results of the operation.
     */
    @Override
    public void getFingerQuality(String filePath, OnFingerQualityListener listener) {
        Log.v(TAG, "getFingerQuality is called with filePath " + filePath);
        // The int-score listener is cleared so that the reply is delivered only as a FingerQuality
        // object.
        getFingerQualityListener = null;
        oldFingerQualityListener = listener;
        Message msg = Message.obtain(null, 9, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_FILEPATH", filePath);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

	/**
	* Compress a face image to jpeg format. 
	*   
	* @param inputPathname the file to convert
	* @param quality       jpeg quality factor parameter
	* @param listener      to obtain the results of the operation.
	*/
	@Override
	public void convertToJpeg(String inputPathname, int quality, OnConvertToJpegListener listener) {
		// Validate parameters
		if (listener != null) {
			// With a null listener nothing is sent and no error is reported.
			convertToJpegListener = listener;
			Message msg = Message.obtain(null, 14, 0, 0);
			Bundle bundle = new Bundle();
			bundle.putString("FACE_PNG", inputPathname);
			bundle.putInt("FACE_QUALITY", quality);
			msg.setData(bundle);
			sendMessageToService(msg);
		}
	}

	/**
	 * Enable or disable file access over USB.
	 */
	@Override
	public void enableFileAccessOverUsb(boolean enable) {
		// Sends what 15 with no listener attached.
		Message msg = Message.obtain(null, 15, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putBoolean("USB_FILE_ACCESS", enable);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	 * Convert a fingerprint bitmap into the specified FMD template format.
	 * 
	 * @param inputBitmapImage bitmap to convert to an FMD template.
	 * @param format    	   ANSI_378_2004 or ISO_19794_2_2005 FMD template format.
	 * @param listener         to obtain the results of the operation.
	 */
	@Override
	public void convertToFmd(Bitmap inputBitmapImage, FmdFormat format, OnConvertToFmdListener listener) {
		// The reply (what 16) reaches convertToFmdResult, which reads the template from
		// FMD_DATA_1.
		convertToFmdListener = listener;
		Log.d(TAG, "convertToFmd");
		Message msg = Message.obtain(null, 16, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putParcelable("FP_BITMAP", inputBitmapImage);
		bundle.putString("FP_FORMAT", fmdFormatToString(format));
		msg.setData(bundle);
		sendMessageToService(msg);
	}

    /**
     * Convert a byte array of WSQ data into the specified FMD template format.
     * 
     * @param wsqArray     Byte array of WSQ compressed data to convert to an FMD template.
     * @param format       FmdFormat.ANSI_378_2004 or FmdFormat.ISO_19794_2_2005 FMD template format.
     * @param listener     to obtain the results of the operation.
     */
    @Override
    public void convertToFmd(byte[] wsqArray, FmdFormat format, OnConvertToFmdListener listener) {
        Log.d(TAG, "convertToFmd(WSQ BYTE ARRAY)");
        convertToFmdListener = listener;
        Log.d(TAG, "creating message to send to C-Service");
        Message msg = Message.obtain(null, 16, 0, 0);
        Bundle bundle = new Bundle();
        Log.d(TAG, "adding wsq array to bundle");
        // Uses the same what 16 as the bitmap overload; only the Bundle key differs, WSQ_ARRAY
        // instead of FP_BITMAP.
        bundle.putByteArray("WSQ_ARRAY", wsqArray);
        bundle.putString("FP_FORMAT", fmdFormatToString(format));
        msg.setData(bundle);
        sendMessageToService(msg);
    }

	/**
	 * Compare two FMD templates, producing a similarity score.
	 * 
	 * @param fmd1		FMD template in byte array format
	 * @param fmd2		FMD template in byte array format
	 * @param format	FmdFormat.ANSI_378_2004 or FmdFormat.ISO_19794_2_2005 format
	 * @param listener	for obtaining the results of the operation
	 */
	@Override
	public void compareFmd(byte[] fmd1, byte[] fmd2, FmdFormat format, OnCompareFmdListener listener) {
		compareFmdListener = listener;
		Message msg = Message.obtain(null, 17, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putByteArray("FMD_DATA_1", fmd1);
		bundle.putByteArray("FMD_DATA_2", fmd2);
		// One format string is sent for both templates.
		bundle.putString("FP_FORMAT", fmdFormatToString(format));
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	 * Read the MRZ of a document. Receive raw and parsed data.
	 */
	@Override
	public void readMRZ(OnMrzReadListener listener) {
		Log.d(TAG, "Biometrics Manager : readMRZ()");
		// This field is shared with registerMrzReadListener. The read reply (what 26) goes to
		// readMrzResult.
		mrzReadListener = listener;
		Message msg = Message.obtain(null, 26, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	 * Open an MRZ reader session and register a callback listener for receiving
	 *  status or error messages.
	 *  
	 *  @param listener to obtain the results of the operation.
	 */
	@Override
	public void openMRZ(MRZStatusListener listener)
	{
		// The MRZ status listener receives the open reply (what 30), then one close, either from
		// closeMRZ's reply (what 31) or from a close notification, each of which clears it.
		mrzReaderStatusListener = listener;
		Message msg = Message.obtain(null, 30, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessageToService(msg);
	}
	
	/**
	 * Close the MRZ reader session.
	 */
	@Override
	public void closeMRZ() {
		Message msg = Message.obtain(null, 31, 0, 0);
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	 * Store a key-value property pair in the library's preferences.
	 */
	@Override
	public void setPreferences(String key, String value, PreferencesListener listener)
	{
		// get and set share one listener field and one reply handler, so the most recent call's
		// listener receives the replies to both.
		preferencesListener  = listener;
		Message msg = Message.obtain(null, 29, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString("PREFERENCES_KEY", key);
		bundle.putString("PREFERENCES_VALUE", value);
		msg.setData(bundle);
		sendMessageToService(msg);
	}
	
	/**
	 * Get a property key-value pair from the library's preferences.
	 */
	@Override
	public void getPreferences(String key, PreferencesListener listener)
	{
		preferencesListener  = listener;
		Message msg = Message.obtain(null, 28, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString("PREFERENCES_KEY", key);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	/**
	 * Open an ePassport reader session and register a callback listener for receiving status or 
	 *   error messages.
	 *
	 * @param listener to send status
	 */
	@Override
	public void ePassportOpenCommand(EpassportReaderStatusListner listener) {
		// The open reply (what 32) goes to this listener. The close reply (what 34) also reaches
		// it, and it stays registered afterwards.
		epReaderStatusListner = listener;
		Message msg = Message.obtain(null, 32, 0, 0);
		sendMessageToService(msg);
	}

	/**
	 * Close the ePassport reader session.
	 */
	@Override
	public void ePassportCloseCommand() {
		// Takes no listener; the close is reported to the listener from ePassportOpenCommand.
		Message msg = Message.obtain(null, 34, 0, 0);
		sendMessageToService(msg);
	}

	/**
	 * Send an APDU command to the ePassport card reader and register a callback 
	 *   interface for the device response.
	 */
	@Override
	public void ePassportCommand(ApduCommand apduCommand, boolean protocolT0T1, OnEpassportCommandListener listener) {
		// The reply (what 33) reaches ePassportCommandResult.
		epCommandListener = listener;
		Message msg = Message.obtain(null, 33, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putParcelable("APDU", apduCommand);
		bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
		msg.setData(bundle);
		sendMessageToService(msg);
	}

	//-----------------------------------------------------------
    // Card Reader callback methods
    //-----------------------------------------------------------

	private void onEpassportCardStatusChanged(int prevState, int currentState) {
		if (ePassportCardStatusListener != null) {
			Log.d(TAG, "Invoking the registered epass status change listener");
			ePassportCardStatusListener.onEpassportCardStatusChange(prevState, currentState);
		} else {
			Log.d(TAG, "ePassport status changed no listener registered.");
		}
	}

	private void ePassportCommandResult(Message msg) {
		Log.d(TAG, "ePassportCommandResult");
		if ((epCommandListener != null) && (msg != null)) {
			ResultCode resultCode = getResultCode(msg);
			byte[] data = null;
			// sw1 and sw2 stay 0 when the service sends no status bytes, and the listener is
			// called with whatever result code came back.
			byte sw1 = 0, sw2 = 0;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
				sw1 = bundle.getByte("sw1");
				sw2 = bundle.getByte("sw2");
			}
			if (resultCode == ResultCode.OK) {
				if ((data == null) || (data.length == 0)) {
					String s = new String("{no data}");
				} else {
					String s = new String("data.length=" + data.length);
				}
			} else {
				Log.d(TAG, "ePassportCommandResult: " + resultCode.name());
			}
			epCommandListener.onEpassportCommandComplete(resultCode, sw1, sw2, data);
		}
	}

	private void epassportCardChangeResult(Message msg) {
		Log.d(TAG, "epassportCardChangeResult");
		Bundle bundle = msg.getData();
		int prevStatus = 0;
		int currentStatus = 0;
		if (bundle != null) {
			// ePassport card changes are read from the MRZ status keys, the same keys
			// mrzDocumentStatusChangeResult reads.
			prevStatus = bundle.getInt("MRZ_PREVIOUS_STATUS");
			currentStatus = bundle.getInt("MRZ_CURRENT_STATUS");
			Log.d(TAG, "epassportCardChangeResult: prevStatus " + prevStatus + " currentStatus " + currentStatus);
			onEpassportCardStatusChanged(prevStatus, currentStatus);
		}
		else {
			Log.d(TAG, "bundle is null");
		}
	}

	/**
     * Handles the result of an FMD to CCF template conversion.
     */
    private void onBcFmdToCcfConversion(Message msg) {
        ResultCode rc = getResultCode(msg);
        // getData yields an empty Bundle when none was attached, so a missing output key gives
        // null rather than an exception.
        byte[] ccfTemplate = msg.getData().getByteArray("BC_FMD_TO_CCF_OUTPUT");
        if (onFmdToCcfConversionListener != null) {
            onFmdToCcfConversionListener.onFmdToCcfConversion(rc, ccfTemplate);
        }
    }

	/**
     * Handles the result of a CCF to FMD template conversion.
     */
    private void onBcCcfToFmdConversion(Message msg) {
        ResultCode rc = getResultCode(msg);
        byte[] fmdTemplate = msg.getData().getByteArray("BC_CCF_TO_FMD_OUTPUT");
        if (onCcfToFmdConverionListener != null) {
            onCcfToFmdConverionListener.onCcfToFmdConversion(rc, fmdTemplate);
        }
    }

	/**
	 * Handles the result of an MRZ read request.
     */
    private void readMrzResult(Message msg) {
		Log.d(TAG, "readMrzResult");
		if (mrzReadListener == null) {
			Log.d(TAG, "readMrzResult: no listener registered");
		} else {
			ResultCode resultCode = getResultCode(msg);
			byte[] raw_data = null;
			String raw_data_string = null;
			String parsed_data_string = null;
			String status = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				status = bundle.getString("MRZ_STATUS_STRING");
				raw_data = bundle.getByteArray("MRZ_DATA_RAW_BYTES");
				raw_data_string = bundle.getString("MRZ_DATA_RAW_STRING");
				parsed_data_string = bundle.getString("MRZ_DATA_PARSED_STRING");
			}
			mrzReadListener.onMrzRead(resultCode, status, raw_data, raw_data_string, parsed_data_string);
		}
	}

	/**
	 * Always builds a response object, even from an empty Bundle (sw1 = sw2 = 0, data null), so
	 * once any reply arrives, cardCommandSync returns a non-null response.
	 */
	private void onCardSyncCommandResult(Message msg) {
        Log.d(TAG, "onCardSyncCommandResult");
        ResultCode resultCode = getResultCode(msg);
        byte sw1 = 0, sw2 = 0;
        byte[] data = null;
		Bundle bundle = msg.getData();
        if (bundle != null) {
            data = bundle.getByteArray("data");
            sw1 = bundle.getByte("sw1");
            sw2 = bundle.getByte("sw2");
			if (data != null) {
				Log.d(TAG, "Received data from card sync command " + data + " of length " + data.length);
			} else {
				Log.d(TAG, "Received data from card sync command as null");
			}
        } else {
            Log.e(TAG, "Received null bundle from card sync command");
        }
        cardSyncResponseData = new CardCommandResponse(sw1, sw2, data,resultCode);
        // The count check keeps a duplicate reply from releasing the latch again; countDown on a
        // zero count has no effect in any case.
        if (cardSyncResponse != null && cardSyncResponse.getCount() > 0) {
            Log.i(TAG, "Counting down cardSyncResponse");
            cardSyncResponse.countDown();
        }
        else {
            Log.i(TAG, "cardSyncResponse count is < 0, can't count down further");
        }
    }

	private void onCardConnectCommandResult(Message msg) {
		Log.d(TAG, "onCardConnectCommandResult");
		Bundle bundle = msg.getData();
		// The flag is true only for an OK reply. INTERMEDIATE and FAIL both give false and still
		// release the latch.
		ResultCode resultCode = getResultCode(msg);
		if (bundle != null) {
			if (resultCode == ResultCode.OK) {
				cardConnectResponseData = true;
			} else {
				cardConnectResponseData = false;
			}
		} else {
			cardConnectResponseData = false;
			Log.e(TAG, "Received null bundle from card connect command");
		}
		Log.d(TAG, "Received data from card connect command as: " + cardConnectResponseData);
		if (cardConnectResponse != null && cardConnectResponse.getCount() > 0) {
			Log.i(TAG, "Counting down cardConnectResponse");
			cardConnectResponse.countDown();
		} else {
			Log.i(TAG, "cardConnectResponse count is < 0, can't count down further");
		}
	}

	/**
	 * Mirrors onCardConnectCommandResult: only an OK reply gives true, and every reply releases
	 * the latch.
	 */
	private void onCardDisconnectCommandResult(Message msg) {
		Log.d(TAG, "onCardDisconnectCommandResult");
		Bundle bundle = msg.getData();
		ResultCode resultCode = getResultCode(msg);
		if (bundle != null) {
			if (resultCode == ResultCode.OK) {
				cardDisconnectResponseData = true;
			} else {
				cardDisconnectResponseData = false;
			}
		} else {
			cardDisconnectResponseData = false;
			Log.e(TAG, "Received null bundle from card disconnect command");
		}
		Log.d(TAG, "Received data from card disconnect command as: " + cardDisconnectResponseData);

		if (cardDisconnectResponse != null && cardDisconnectResponse.getCount() > 0) {
			Log.i(TAG, "Counting down cardDisconnectResponse");
			cardDisconnectResponse.countDown();
		} else {
			Log.i(TAG, "cardDisconnectResponse count is < 0, can't count down further");
		}
	}

	private void cardCommandResult(Message msg) {
		Log.d(TAG, "cardCommandResult");
		if ((cardCommandListener != null) && (msg != null)) {
			ResultCode resultCode = getResultCode(msg);
			byte[] data = null;
			// sw1 and sw2 stay 0 when absent. The listener is called for every result code.
			byte sw1 = 0, sw2 = 0;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
				sw1 = bundle.getByte("sw1");
				sw2 = bundle.getByte("sw2");
			}
			if (resultCode == ResultCode.OK) {
				if ((data == null) || (data.length == 0)) {
					String s = new String("{no data}");
				} else {
					String s = new String("data.length");
				}
			} else {
				Log.d(TAG, "cardCommandResult: " + resultCode.name());
			}
			cardCommandListener.onCardCommandComplete(resultCode, sw1, sw2, data);
		}
	}

    /**
     * Reports OK with the given reason to the MRZ, card-reader and every fingerprint listener,
     * clearing each so that its session receives one close. Iris and ePassport listeners are left
     * untouched.
     */
    private void onCloseNotification(CloseReasonCode reasonCode) {
	    if (mrzReaderStatusListener != null) {
	        mrzReaderStatusListener.onMRZClose(ResultCode.OK, reasonCode);
	        mrzReaderStatusListener = null;
        }
        if (cardReaderStatusListener != null) {
            cardReaderStatusListener.onCardReaderClosed(ResultCode.OK, reasonCode);
            cardReaderStatusListener = null;
        }
        if (fingerprintGrabbedWSQListener != null) {
            fingerprintGrabbedWSQListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedWSQListener = null;
        }
        if (fingerprintGrabbedListener != null) {
            fingerprintGrabbedListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedListener = null;
        }
        if (fingerprintGrabbedRawListener != null) {
            fingerprintGrabbedRawListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedRawListener = null;
        }
        if (fingerprintGrabbedFullListener != null) {
            fingerprintGrabbedFullListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintGrabbedFullListener = null;
        }
        if (fingerprintStatusListener != null) {
            fingerprintStatusListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            fingerprintStatusListener = null;
        }
    }

	/**
	 * Goes to the algorithms service without queueing. The reply (what 7) reaches
	 * convertToKind7Result through localMessenger.
	 */
	@Override
    public void convertToKind7(String leftInputPathname, String rightInputPathname, OnConvertToKind7Listener listener) {
        convertToKind7Listener = listener;
        Message msg = Message.obtain(null, 7, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("IRIS_LEFT_FILEPATH", leftInputPathname);
        bundle.putString("IRIS_RIGHT_FILEPATH", rightInputPathname);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
    }

	/**
	 * Goes to the algorithms service. The reply (what 8) reaches getFaceQualityResult; if that
	 * service is not connected, nothing is sent and no reply follows.
	 */
	@Override
	public void getFaceQuality(String inputPathname, OnGetFaceQualityListener listener) {
        getFaceQualityListener = listener;
        Message msg = Message.obtain(null, 8, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FACE_FILEPATH", inputPathname);
        msg.setData(bundle);
        sendMessageToAlgorithms(msg);
	}

	@Override
	public void convertToWsq(String inputPathname, float bitrate, OnConvertToWsqListener listener) {
		convertToWsqListener = listener;
		// The bitrate must lie within 0 to 1 inclusive: 0.75 is sent, while 1.5 or -0.1 is
		// answered at once with FAIL and a null path without contacting the service. The listener
		// is stored first so that this immediate callback reaches it.
		if (bitrate < 0 || bitrate > 1 ) {
			Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate) + " failed");
			convertToWsqListener.onConvertToWsq(ResultCode.FAIL, null);
		} else {
			Log.d(TAG, "convertToWsq - bitrate " + String.valueOf(bitrate));
			Message msg = Message.obtain(null, 6, 0, 0);
			Bundle bundle = new Bundle();
			bundle.putString("FP_FILEPATH", inputPathname);
			bundle.putFloat("WSQ_BITRATE", bitrate);
			msg.setData(bundle);
			sendMessageToService(msg);
		}
	}

    @Override
    public void decompressWsq(String inputPathname, OnDecompressWsqListener listener) {
        // The reply (what 48) may arrive whole or in two halves; onDecompressWsq joins the halves
        // before calling this listener.
        onDecompressWsqListener = listener;
        Message msg = Message.obtain(null, 48, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("WSQ_FILEPATH", inputPathname);
        msg.setData(bundle);
        sendMessageToService(msg);
    }

    @Override
    public void enrollBiometric(String subjectName, String gps, String fingerprint_filename_scan, String irisLeft_filename_scan, String irisRight_filename_scan, String face_file_name, OnEnrollListener listener) {
        // Each file name is resolved against the external storage directory, so "fp.png" becomes
        // that directory's path followed by "/fp.png". Null names are left out of the Bundle.
        String prefix = Environment.getExternalStorageDirectory().getPath() + "/";
        enrollListener = listener;
        Message msg = Message.obtain(null, 20, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("SUBJECT NAME", subjectName);
        bundle.putString("GPS", gps);
        if (fingerprint_filename_scan != null) {
            bundle.putString("FP_FILEPATH", prefix + fingerprint_filename_scan);
        }
        if (irisLeft_filename_scan != null) {
            bundle.putString("IRIS_LEFT_FILEPATH", prefix + irisLeft_filename_scan);
        }
        if (irisRight_filename_scan != null) {
            bundle.putString("IRIS_RIGHT_FILEPATH", prefix + irisRight_filename_scan);
        }
        if (face_file_name != null) {
            bundle.putString("FACE_FILEPATH", prefix + face_file_name);
        }
        msg.setData(bundle);
        // The send result is not checked here, so if the algorithms service is not connected no
        // enroll callback follows.
        sendMessageToAlgorithms(msg);
    }

	@Override
	public void matchBiometric(String fingerprint_filename_scan, String leftIris_filename_scan, String rightIris_filename_scan, String face_file_name, OnMatchListener listener) {
		String prefix = Environment.getExternalStorageDirectory().getPath() + "/";
		matchListener = listener;
		Message msg = Message.obtain(null, 21, 0, 0);
		Bundle bundle = new Bundle();
		bundle.putString("FP_FILEPATH", prefix + fingerprint_filename_scan);
		bundle.putString("IRIS_LEFT_FILEPATH", prefix + leftIris_filename_scan);
		bundle.putString("IRIS_RIGHT_FILEPATH", prefix + rightIris_filename_scan);
		bundle.putString("FACE_FILEPATH", prefix + face_file_name);
		msg.setData(bundle);
		boolean bMsgSent = sendMessageToAlgorithms(msg);
		// Unlike enrollBiometric, a failed send is reported at once: onMatch receives result code
		// 2, null strings and zero scores.
		if (bMsgSent == false) {
			matchListener.onMatch(2, null, 0, null, 0, 0, 0, null);
		}

	}

    /**
     * Each instance runs its own Looper, so sync replies are handled on that thread and not on the
     * caller's thread. mSyncHandler is created inside run, so getSyncHandler waits until the
     * thread has reached that point.
     */
    private static class SyncLooperThread extends Thread {

        /**
         * Written in run on the looper thread and read by getSyncHandler callers on other threads;
         * the ready latch orders the write before those reads.
         */
        private Handler mSyncHandler;
        private final CountDownLatch ready = new CountDownLatch(1);
        private final WeakReference<BiometricsManager> outer;

        /**
         * Blocks until run has created the handler. If the wait is interrupted, it returns
         * whatever mSyncHandler holds, which may still be null.
         */
        private Handler getSyncHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                Log.e(TAG, "SyncLooperThread:: interrupted waiting for the handler");
            }
            return mSyncHandler;
        }

        SyncLooperThread(BiometricsManager service) {
            outer = new WeakReference<>(service);
        }

        @Override
        public void run() {
            // Looper.prepare must come before the Handler is created, because Handler's
            // no-argument constructor binds to the current thread's Looper.
            Looper.prepare();
            mSyncHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg == null) {
                        Log.d(TAG, "SyncLooperThread:: Got NULL message");
                    }
                    else {
                        outer.get().handleSyncMessage(msg);
                    }
                }
            };
            // Released only after mSyncHandler is assigned. Looper.loop then blocks, processing
            // sync replies on this thread for as long as the Looper runs.
            ready.countDown();
            Looper.loop();
        }
    }
}

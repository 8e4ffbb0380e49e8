/*
 * Most requests return void and answer later through the listener passed with the call. Capability
 * checks, version getters, grabFingerprintSync and the card connect and disconnect calls return
 * their answer directly instead. Peripherals come in open/close pairs (fingerprint reader, card
 * reader, MRZ, ePassport), and each one's listener has a close callback carrying a
 * CloseReasonCode. BiometricsActivity calls initializeBiometrics in onCreate and then captures
 * with the single-finger grabFingerprint overload.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;

/**
 * The Biometrics API that BiometricsManager implements: the requests it sends to the device's
 * service, the enums they take and the listeners that get the replies.
 */
public interface Biometrics {

	/**
	 * Most listener methods report a ResultCode first. OnEnrollListener and OnMatchListener report
	 * an int result instead, and the card, MRZ-document and ePassport-card status listeners report
	 * only int states.
	 */
	enum ResultCode { OK, FAIL, INTERMEDIATE }

	/**
	 * This is passed to every close callback: onCloseFingerprintReader, onCloseIrisScanner,
	 * onCardReaderClosed, onMRZClose and onEpassportReaderClosed.
	 */
	enum CloseReasonCode { NORMAL, SCREEN_OFF, SYSTEM_OFF, TIMEDOUT }

	/**
	 * getFingerprintScannerType reports this value alongside the boolean hasFingerprintScanner.
	 */
	enum FingerprintScannerType { NONE, FAP10, FAP20, FAP30, FAP45 }

	/**
	 * Chosen per grabFingerprint call; BiometricsActivity always passes SINGLE_FINGER.
	 */
	enum ScanType { SINGLE_FINGER, TWO_FINGERS, TWO_FINGERS_SPLIT, ROLL_SINGLE_FINGER }

	enum EyeSelection { LEFT_EYE, RIGHT_EYE, BOTH_EYES }

	/**
	 * Tells convertToFmd and compareFmd which template standard the bytes follow. compareFmd takes
	 * one format for both templates.
	 */
	enum FmdFormat { ANSI_378_2004, ISO_19794_2_2005 }

	interface OnInitializedListener {
		void onInitialized(ResultCode result, String sdkVersion, String requiredVersion);
	}

	/**
	 * The four grab listeners differ only in what their first callback carries, and they share one
	 * onCloseFingerprintReader signature. The listener's type picks the grabFingerprint overload.
	 * BiometricsActivity implements this plain one.
	 */
	interface OnFingerprintGrabbedListener {
		void onFingerprintGrabbed(ResultCode result, Bitmap bm, byte[] iso, String filepath, String hint);

		void onCloseFingerprintReader(ResultCode result, CloseReasonCode reason);
	}

	interface OnFingerprintGrabbedRawListener {
		void onFingerprintGrabbed(ResultCode result, Bitmap bm, byte[] iso, String filepath, byte[] rawImage, String hint);

		void onCloseFingerprintReader(ResultCode result, CloseReasonCode reason);
	}

	/**
	 * Adds a bitmap, template and path for each of two fingers beside the combined image, template
	 * and path.
	 */
	interface OnFingerprintGrabbedFullListener {
		void onFingerprintGrabbed(ResultCode result, Bitmap bm, Bitmap bmFinger1, Bitmap bmFinger2, byte[] iso,
				byte[] isoFinger1, byte[] isoFinger2, String filepath, String filepathFinger1, String filepathFinger2,
				String hint);

		void onCloseFingerprintReader(ResultCode result, CloseReasonCode reason);
	}

	/**
	 * Adds a WSQ file path and an int NFIQ score to the capture.
	 */
	interface OnFingerprintGrabbedWSQListener {
		void onFingerprintGrabbed(ResultCode result, Bitmap bm, byte[] iso, String filepath, String filepathWsq,
				String hint, int nfiqScore);

		void onCloseFingerprintReader(ResultCode result, CloseReasonCode reason);
	}

	/**
	 * The listener for openFingerprintReader: opening reports a result and a hint, and closing
	 * reports a reason.
	 */
	interface FingerprintReaderStatusListener {
		void onOpenFingerprintReader(ResultCode result, String hint);

		void onCloseFingerprintReader(ResultCode result, CloseReasonCode reason);
	}

	interface OnIrisesCapturedListener {
		void onIrisesCaptured(ResultCode result, Bitmap leftIris, Bitmap rightIris, String filepathLeftIris,
				String filepathRightIris, String status);

		void onCloseIrisScanner(ResultCode result, CloseReasonCode reason);
	}

	interface OnCardCommandListener {
		void onCardCommandComplete(ResultCode result, byte sw1, byte sw2, byte[] data);
	}

	interface OnCardCommandSyncResultListener {
	}

	interface CardReaderStatusListner {
		void onCardReaderOpen(ResultCode result);

		void onCardReaderClosed(ResultCode result, CloseReasonCode reason);
	}

	interface OnCardStatusListener {
		void onCardStatusChange(String atr, int prevState, int currentState);
	}

	interface OnEktpCardReadListener {
		void OnEktpCardRead(ResultCode result, String status, byte[] data);
	}

	interface OnNfcUpdateListener {
		void onNfcUpdateStatus(ResultCode result, String status);
	}

	interface OnGetFingerQualityListener {
		void onGetFingerQuality(ResultCode result, int quality);
	}

	interface OnFingerQualityListener {
		void onGetFingerQuality(ResultCode result, FingerQuality quality);
	}

	interface OnGetFaceQualityListener {
		void onGetFaceQuality(ResultCode result, FaceQuality quality);
	}

	interface OnCheckAlgorithmLicensesListener {
		void onCheckAlgorithmLicenses(ResultCode result);
	}

	interface OnConvertToFmdListener {
		void onConvertToFmd(ResultCode result, byte[] fmd);
	}

	interface OnConvertToJpegListener {
		void onConvertToJpeg(ResultCode result, String outputPathname);
	}

	interface OnConvertToWsqListener {
		void onConvertToWsq(ResultCode result, String wsqPathname);
	}

	interface OnConvertToKind7Listener {
		void onConvertToKind7(ResultCode result, String kind7FilepathLeft, IrisQuality qualityLeft,
				String kind7FilepathRight, IrisQuality qualityRight);
	}

	/**
	 * The score comes as a raw float; no match threshold is defined in this interface, so callers
	 * decide what counts as a match.
	 */
	interface OnCompareFmdListener {
		void onCompareFmd(ResultCode result, float score);
	}

	interface OnDecompressWsqListener {
		void onDecompressWsq(ResultCode result, byte[] wsqArray);
	}

	interface OnFmdToCcfConversionListener {
		void onFmdToCcfConversion(ResultCode result, byte[] ccfTemplate);
	}

	interface OnCcfToFmdConverionListener {
		void onCcfToFmdConversion(ResultCode result, byte[] fmdTemplate);
	}

	interface OnEnrollListener {
		void onEnroll(int result, String status);
	}

	/**
	 * Reports an int result plus a name, an id, a GPS string, one int per modality and a face
	 * image string.
	 */
	interface OnMatchListener {
		void onMatch(int result, String name, long id, String gps, int fpMatch, int irisMatch, int faceMatch,
				String faceImage);
	}

	interface MRZStatusListener {
		void onMRZOpen(ResultCode result);

		void onMRZClose(ResultCode result, CloseReasonCode reason);
	}

	interface OnMrzReadListener {
		void onMrzRead(ResultCode result, String status, byte[] rawData, String rawDataString, String parsedData);
	}

	interface OnMrzDocumentStatusListener {
		void onMrzDocumentStatusChange(int prevState, int currentState);
	}

	interface EpassportReaderStatusListner {
		void onEpassportReaderOpen(ResultCode result);

		void onEpassportReaderClosed(ResultCode result, CloseReasonCode reason);
	}

	interface OnEpassportCommandListener {
		void onEpassportCommandComplete(ResultCode result, byte sw1, byte sw2, byte[] data);
	}

	interface OnEpassportCardStatusListener {
		void onEpassportCardStatusChange(int prevState, int currentState);
	}

	interface PreferencesListener {
		void onPreferences(ResultCode result, String key, String value);
	}

	/**
	 * BiometricsActivity's listener only logs the result and the device version string it gets
	 * back.
	 */
	void initializeBiometrics(OnInitializedListener listener);

	void finalizeBiometrics(boolean stop_service);

	void cancelCapture();

	boolean cameraFlashControl(boolean flash_state);

	void checkAlgorithmLicenses(OnCheckAlgorithmLicensesListener listener);

	String getSDKVersion();

	String getDeviceLibraryVersion();

	String getDeviceId_2();

	boolean hasCardReader();

	boolean hasFingerprintScanner();

	FingerprintScannerType getFingerprintScannerType();

	boolean hasIrisScanner();

	boolean hasNfcCard();

	boolean hasMrzReader();

	boolean hasUsbCamera();

	boolean hasFmdMatcher();

	boolean hasUsbFileAccessEnabling();

	String getProductName();

	void registerCardStatusListener(OnCardStatusListener cardStatusListener);

	void registerMrzReadListener(OnMrzReadListener mrzReadListener);

	void registerMrzDocumentStatusListener(OnMrzDocumentStatusListener mrzDocumentStatusListener);

	void registerEpassportCardStatusListener(OnEpassportCardStatusListener epassportCardStatusListener);

	void cardOpenCommand(CardReaderStatusListner listener);

	void cardCloseCommand();

	/**
	 * The two cardCommand overloads differ only by listener type. A bare null listener matches
	 * both and does not compile without a cast.
	 */
	void cardCommand(ApduCommand apduCommand, boolean protocolT0T1, OnCardCommandListener listener);

	void cardCommand(ApduCommand apduCommand, boolean protocolT0T1, OnCardCommandSyncResultListener listener);

	/**
	 * The connect and disconnect calls block for up to the given timeout and return success as a
	 * boolean, with no listener.
	 */
	boolean cardConnectSync(int timeout);

	boolean cardDisconnectSync(int timeout);

	void ektpCardReadCommand(int command, byte[] nfc_data, OnEktpCardReadListener listener);

	void updateNfcStatus(OnNfcUpdateListener listener);

	/**
	 * The blocking counterpart of grabFingerprint returns the bitmap, raw bytes, result code and
	 * status together in one FingerprintSyncResponse.
	 */
	FingerprintSyncResponse grabFingerprintSync(int timeout);

	/**
	 * Each grab listener type has an overload with and without saveToDisk. A bare null listener is
	 * ambiguous between the overloads and does not compile.
	 */
	void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener listener);

	void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedListener listener);

	void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedRawListener listener);

	void grabFingerprint(ScanType scanType, OnFingerprintGrabbedFullListener listener);

	void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedFullListener listener);

	void grabFingerprint(ScanType scanType, OnFingerprintGrabbedWSQListener listener);

	void grabFingerprint(ScanType scanType, boolean saveToDisk, OnFingerprintGrabbedWSQListener listener);

	void openFingerprintReader(FingerprintReaderStatusListener listener);

	void closeFingerprintReader();

	void convertFmdToCcf(byte[] fmdTemplate, OnFmdToCcfConversionListener listener);

	void convertCcfToFmd(byte[] ccfTemplate, OnCcfToFmdConverionListener listener);

	/**
	 * The image width, height and resolutions are shorts, so each must fit within 32767.
	 */
	void convertCcfToFmd(byte[] ccfTemplate, short sizeX, short sizeY, short resolutionX, short resolutionY,
			OnCcfToFmdConverionListener listener);

	void captureIrises(EyeSelection eye, OnIrisesCapturedListener listener);

	void closeIrisScanner();

	/**
	 * A Bitmap gives an int quality, while a file path gives a FingerQuality object through a
	 * different listener.
	 */
	void getFingerQuality(Bitmap bitmap, OnGetFingerQualityListener listener);

	void getFingerQuality(String filePath, OnFingerQualityListener listener);

	void convertToJpeg(String inputPathname, int quality, OnConvertToJpegListener listener);

	void enableFileAccessOverUsb(boolean enable);

	void convertToFmd(Bitmap inputBitmapImage, FmdFormat format, OnConvertToFmdListener listener);

	/**
	 * The byte[] input has the same name and type that OnDecompressWsqListener delivers.
	 */
	void convertToFmd(byte[] wsqArray, FmdFormat format, OnConvertToFmdListener listener);

	void compareFmd(byte[] fmd1, byte[] fmd2, FmdFormat format, OnCompareFmdListener listener);

	void readMRZ(OnMrzReadListener listener);

	void openMRZ(MRZStatusListener listener);

	void closeMRZ();

	/**
	 * Both preference calls answer through PreferencesListener with the key and value.
	 */
	void setPreferences(String key, String value, PreferencesListener listener);

	void getPreferences(String key, PreferencesListener listener);

	void ePassportOpenCommand(EpassportReaderStatusListner listener);

	void ePassportCloseCommand();

	void ePassportCommand(ApduCommand apduCommand, boolean protocolT0T1, OnEpassportCommandListener listener);

	void convertToKind7(String leftInputPathname, String rightInputPathname, OnConvertToKind7Listener listener);

	void getFaceQuality(String inputPathname, OnGetFaceQualityListener listener);

	void convertToWsq(String inputPathname, float bitrate, OnConvertToWsqListener listener);

	void decompressWsq(String inputPathname, OnDecompressWsqListener listener);

	/**
	 * Each modality is given as a file name of an earlier scan. The reply comes through
	 * OnEnrollListener as an int and a status string.
	 */
	void enrollBiometric(String subjectName, String gps, String fingerprint_filename_scan,
			String irisLeft_filename_scan, String irisRight_filename_scan, String face_file_name,
			OnEnrollListener listener);

	/**
	 * Takes the same scan file names as enrollBiometric, without subject name or GPS. The reply
	 * carries the matched identity and a score per modality.
	 */
	void matchBiometric(String fingerprint_filename_scan, String leftIris_filename_scan,
			String rightIris_filename_scan, String face_file_name, OnMatchListener listener);
}

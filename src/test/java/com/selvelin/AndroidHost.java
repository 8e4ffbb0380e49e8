package com.selvelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.example.selvelin.MainMenuActivity;
import com.examserver.SyncServer;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.selvelin.services.AttendanceExportService;
import com.selvelin.services.FleetBioService;
import com.zalrafen.service.DeviceService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays what Android and the world around the device give the app: the provisioned centre
 * database, the permissions, the bound and started services, the biometric device's service, the
 * exam body's server (the stand-in in stubs/) and the activities the app starts.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final SyncServer server;
	public final File databases = new File(Environment.getExternalStorageDirectory(), "DradeTixApp/Databases");
	/**
	 * Service controllers keyed by class name: the bound services are added at construction, any
	 * others on demand by pump.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Class names of services already created, so pump runs onCreate once per service however many
	 * start commands arrive.
	 */
	private final Set<String> created = new HashSet<>();
	/**
	 * Every launched screen, so stop can pause, stop and destroy them in launch order.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Set by offline and restored by online. If online runs before any offline, it sets no network
	 * at all.
	 */
	private NetworkInfo network;

	public AndroidHost() throws IOException {
		server = new SyncServer();
		// The URLs are set before anything starts, so the app reaches this server.
		System.setProperty("attendance.service.url", server.syncUrl());
		System.setProperty("devicetracker.service.url", server.deviceTrackerUrl());
		// The app's own bound services: created when the app first starts or binds them (pump)
		for (Class<? extends Service> type : Arrays.asList(FleetBioService.class, AttendanceExportService.class)) {
			ServiceController<? extends Service> controller = Robolectric.buildService(type);
			services.put(type.getName(), controller);
			Intent intent = new Intent(app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					controller.get().onBind(intent));
		}
		// The biometric device's main and algorithms services
		DeviceService device = Robolectric.setupService(DeviceService.class);
		// Both actions bind to the one DeviceService, so main and algorithm calls share its state.
		for (String name : new String[] { "com.zalrafen.service", "com.zalrafen.algorithms" }) {
			Intent intent = new Intent(name + ".SERVICE").setPackage(name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(name, name + ".SERVICE"), device.onBind(intent));
		}
		// A fixed device id, so the app reads the same value on every run.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
	}

	/** Closes the screens the run opened, as Android does when the app goes away. */
	public void stop() {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		// Runs the callbacks posted during teardown before the server stops.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** The centre's database from the shipped schema and the given data files, as provisioned. */
	public void provision(String... dataFiles) throws IOException {
		// Also creates the Databases folder, which passport writes into.
		new File(databases, "StudentPassport").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(databases, "fulldb.db3"), null);
		// Schema first, then the data files in the given order, since data rows need the tables.
		execute(db, "src/main/sql/fulldb.sql");
		for (String data : dataFiles) {
			execute(db, data);
		}
		db.close();
	}

	private static void execute(SQLiteDatabase db, String sqlFile) throws IOException {
		// Whole-line -- comments are removed first, so a ; inside one cannot split a statement.
		// Comments at the end of a line stay.
		String sql = new String(Files.readAllBytes(Paths.get(sqlFile))).replaceAll("(?m)^--.*$", "");
		// Splits only at a ; that ends a line. The \s* also takes a \r, so CRLF files split too.
		for (String statement : sql.split(";\\s*\n")) {
			// Blank pieces, such as the text after the last ;, are skipped.
			if (!statement.trim().isEmpty()) {
				db.execSQL(statement);
			}
		}
	}

	public void sql(String statement, Object... args) {
		// Flag 0 opens read-write without creating, so provision must run first. Closing after
		// each statement puts the change on disk before the app reads.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(databases, "fulldb.db3").getPath(), null, 0);
		db.execSQL(statement, args);
		db.close();
	}

	/** A candidate's passport photo in the centre's passport file. */
	public void passport(String centreId, int candid, Bitmap photo) throws IOException {
		File file = new File(databases, "StudentPassport/" + centreId + ".db3");
		// The schema loads only when the file is new, so later photos for that centre go into the
		// same file.
		boolean fresh = !file.exists();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (fresh) {
			execute(db, "src/main/sql/passport.sql");
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Stored as JPEG at quality 90, so the app reads back a lossy copy, not the exact pixels.
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ContentValues row = new ContentValues();
		row.put("id", candid);
		row.put("Pix", jpeg.toByteArray());
		// If the schema rejects a duplicate id, insert returns -1 without throwing and the call
		// carries on.
		db.insert("CandidatePix", null, row);
		db.close();
	}

	public void grantAll() {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network so online can put it back.
		network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	public void online() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	/** Launches the app as the launcher does and lets the splash's 5 s pass. */
	public MainMenuActivity startApp() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		pump();
		// Fails with ClassCastException if the splash started anything other than
		// MainMenuActivity.
		return (MainMenuActivity) startNext();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent) {
		try {
			// The intent must name its component; an implicit one has none and fails here with a
			// NullPointerException.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, resume and visible, so the screen is live when returned.
			ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
			screens.add(screen);
			pump();
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the app asked for last. */
	public <T extends Activity> T startNext() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("the app started no activity");
		}
		return start(intent);
	}

	/** Hands the caller the result its child screen finished with, as Android does. */
	public void returnResult(Activity caller, Activity child) {
		// Takes the caller's oldest unanswered start-for-result request, so results must be
		// returned in the order the children were started.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		pump();
	}

	/** Creates the app's services it started or bound, and hands them their start commands. */
	public void pump() {
		// Idle first, so services started by posted work are queued before the loop.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			// Starts aimed at other packages, or with no component, are dropped.
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				continue;
			}
			ServiceController<? extends Service> controller = services.computeIfAbsent(component.getClassName(),
					name -> {
						try {
							// Services not registered at construction are built here with no
							// intent.
							return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), null);
						} catch (ClassNotFoundException e) {
							throw new AssertionError(e);
						}
					});
			if (created.add(component.getClassName())) {
				controller.create();
			}
			// Every start intent arrives with flags 0 and start id 1.
			controller.withIntent(intent).startCommand(0, 1);
		}
		// Idle again, so work posted by the start commands runs before pump returns.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** Runs the main looper, the app's services and real time until done, or fails after 20 s. */
	public void waitFor(BooleanSupplier done) {
		// The deadline uses wall-clock time, so real background threads get 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pump();
			try {
				// The short sleep gives background threads time between pumps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * An 8-bit grey synthetic finger: ridges in rings of 9 px about the centre, bent around 14
	 * random singular points. The same seed gives the same finger.
	 */
	public static byte[] finger(long seed, int width, int height) {
		Random random = new Random(seed);
		// Each point holds x, y and a sign of +1 or -1 that sets which way it bends the ridges.
		double[][] points = new double[14][3];
		for (double[] point : points) {
			point[0] = random.nextDouble() * width;
			point[1] = random.nextDouble() * height;
			point[2] = random.nextBoolean() ? 1 : -1;
		}
		byte[] grey = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Distance divided by 9 px, times 2π: 18 px from the centre is two full turns.
				double phase = 2 * Math.PI * Math.hypot(x - width / 2.0, y - height / 2.0) / 9;
				for (double[] point : points) {
					// Each point adds or subtracts its angle about itself, bending the rings
					// around it.
					phase += point[2] * Math.atan2(y - point[1], x - point[0]);
				}
				// Grey runs from 40 to 220 (130 ± 90). Values above 127 wrap negative in the byte,
				// so readers must mask with 0xff.
				grey[y * width + x] = (byte) (130 - 90 * Math.sin(phase));
			}
		}
		return grey;
	}

	public static Bitmap bitmap(byte[] grey, int width, int height) {
		int[] pixels = new int[grey.length];
		for (int i = 0; i < grey.length; i++) {
			// The mask undoes the sign: (byte) 220 is -36, and -36 & 0xff is 220 again.
			int g = grey[i] & 0xff;
			// The same grey in red, green and blue with alpha 255 gives an opaque grey pixel.
			pixels[i] = 0xff000000 | g << 16 | g << 8 | g;
		}
		// grey must hold at least width * height bytes, row after row.
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** The ANSI 378-2004 template that enrolment makes of a finger. */
	public static byte[] template(byte[] grey, int width, int height) {
		// Read at 500 dpi; width and height must match the grey array.
		return FingerprintCompatibility.toAnsiIncits378v2004(new FingerprintTemplate(
				new FingerprintImage(width, height, grey, new FingerprintImageOptions().dpi(500))));
	}

	/** Lays a finger on the biometric device's sensor. */
	public void touchSensor(Bitmap finger) throws IOException {
		// Each touch overwrites the sensor file, replacing the previous finger.
		try (FileOutputStream png = new FileOutputStream(new File(app.getFilesDir(), DeviceService.SENSOR_FILE))) {
			// PNG is lossless whatever the quality number, so the pixels arrive exactly, unlike
			// the JPEG passport photos.
			finger.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}

/*
 * Stand-in for the biometric device's services, hosts that are not rebuilt here: the main service
 * (package com.zalrafen.service, bound by the action com.zalrafen.service.SERVICE) and the
 * algorithms service (com.zalrafen.algorithms), which BiometricsManager talks to by Messenger.
 * It plays a device with a fingerprint scanner only: the configuration request says so, a
 * fingerprint grab (code 4, and the synchronous grab 49 with its raw image) answers with the image
 * lying on the sensor, the file sensor.png in the app's files folder that the run provides, and
 * every other request gets a FAIL reply under its own code, as a device without that hardware
 * would. It answers from its own thread, as the device's process would.
 */
package com.zalrafen.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DeviceService extends Service {
	private static final String TAG = DeviceService.class.getSimpleName();
	public static final String SENSOR_FILE = "sensor.png";
	private static final int OK = 1, FAIL = 2;

	private Messenger messenger;

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("zalrafen-device");
		thread.start();
		messenger = new Messenger(new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message request) {
				answer(request);
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	void answer(Message request) {
		Message reply = Message.obtain(null, request.what, FAIL, 0);
		Bundle data = new Bundle();
		if (request.what == 1) {
			reply.arg1 = OK;
			data.putString("VERSION_NAME", "1.03");
			data.putInt("VERSION_CODE", 3);
			data.putString("PRODUCT_NAME", "Fingerprint scanner");
			data.putBoolean("FINGERPRINT_SCANNER", true);
			data.putString("FINGERPRINT_SCANNER_TYPE", "FAP20");
		} else if (request.what == 4 || request.what == 49) {
			Bitmap finger = sensor();
			if (finger == null) {
				data.putString("FP_HINT", "No finger on the sensor");
			} else {
				reply.arg1 = OK;
				data.putString("FP_HINT", "Capture complete");
				data.putParcelable("FP_BITMAP", finger);
				if (request.getData().getBoolean("ReturnRawImage")) {
					data.putString("FP_RAW_IMAGE_HINT", "FP_RAW_IMAGE");
					data.putByteArray("FP_RAW_IMAGE", grey(finger));
				}
			}
		}
		reply.setData(data);
		try {
			request.replyTo.send(reply);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/** The image lying on the sensor, or null when there is none. */
	private Bitmap sensor() {
		try {
			byte[] png = Files.readAllBytes(new File(getFilesDir(), SENSOR_FILE).toPath());
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		} catch (IOException e) {
			return null;
		}
	}

	/** One byte of grey a pixel, row by row. */
	private static byte[] grey(Bitmap image) {
		byte[] raw = new byte[image.getWidth() * image.getHeight()];
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int pixel = image.getPixel(x, y);
				raw[y * image.getWidth() + x] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
			}
		}
		return raw;
	}
}

package com.selvelin.dbcontoller;

import android.graphics.Bitmap;

/**
 * An evidence photo and the path it is saved under.
 */
public class BitmapModel {
	/**
	 * Photo and path are set separately; nothing here keeps them in step.
	 */
	Bitmap bmp;
	String path;

	public Bitmap getBmp() {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}

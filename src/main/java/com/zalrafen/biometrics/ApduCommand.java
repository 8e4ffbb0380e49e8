/*
 * Holds a smart-card APDU command, the card's reply and its status bytes, and carries them across
 * Android Parcels. A command is built from separate header bytes plus data, from a hex string, or
 * from raw bytes. The last two set every header byte to -1, so getCommandBytes sends the stored
 * bytes unchanged. setResponse later splits a reply into data and the trailing status word.
 */
package com.zalrafen.biometrics;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ApduCommand implements Parcelable {

	private static String TAG = ApduCommand.class.getName();

	public byte cla;
	public byte ins;
	public byte p1;
	public byte p2;
	public byte[] command;
	public byte[] response;
	public byte sw1;
	public byte sw2;
	/**
	 * Stays false until setResponse receives at least two bytes or a parcel restores it.
	 */
	boolean success;

	public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] command) {
		this.success = false;

		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.command = command;
	}

	public static final Parcelable.Creator<ApduCommand> CREATOR = new Parcelable.Creator<ApduCommand>() {

		public ApduCommand createFromParcel(Parcel in) {
			return new ApduCommand(in);
		}

		public ApduCommand[] newArray(int size) {
			return new ApduCommand[size];
		}
	};

	private ApduCommand(Parcel in) {
		this.cla = in.readByte();
		this.ins = in.readByte();
		this.p1 = in.readByte();
		this.p2 = in.readByte();
		this.command = in.createByteArray();
		this.response = in.createByteArray();
		this.sw1 = in.readByte();
		this.sw2 = in.readByte();
		this.success = in.readByte() != 0;
	}

	public ApduCommand(String APDU) {
		this.success = false;
		// -1 marks the header as unset; a real header of four 0xFF bytes looks the same and is
		// treated as a complete APDU.
		this.cla = (byte) -1;
		this.ins = (byte) -1;
		this.p1 = (byte) -1;
		this.p2 = (byte) -1;

		int len = APDU.length();

		// An odd-length string drops its last character; "00A4" becomes {0x00, 0xA4}.
		if (len % 2 != 0)
			--len;

		this.command = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			command[i / 2] = (byte) ((Character.digit(APDU.charAt(i), 16) << 4) + Character
					.digit(APDU.charAt(i + 1), 16));
		}

	}

	public ApduCommand(byte[] command) {
		this.success = false;
		this.cla = (byte) -1;
		this.ins = (byte) -1;
		this.p1 = (byte) -1;
		this.p2 = (byte) -1;
		this.command = command;

	}

	public byte[] getCommandBytes() {
		byte cmd[] = null;

		Log.d(TAG, "getCommandBytes()");

		int cmd_length = (command == null) ? 0 : command.length;
		
		Log.d(TAG, "XXX there is a complete APDU in the command object");
		//check to see if byte cla, ins, p1, p2
		if (cla != -1 || ins != -1 || p1 != -1 || p2 != -1) { //header fields are set; build a legacy APDU
			Log.d(TAG, "getCommandBytes(1): using legacy APDU, cmd_length = " + cmd_length);
			cmd = new byte[cmd_length + 5];
			cmd[0] = cla;
			cmd[1] = ins;
			cmd[2] = p1;
			cmd[3] = p2;
			// Only the low eight bits of the data length survive the cast, so 300 data bytes would
			// be written as 44.
			cmd[4] = (byte) cmd_length;

			if (cmd_length > 0) {
				System.arraycopy(command, 0, cmd, 5, cmd_length);
			}
		} else { //there is a complete APDU in the command object
			Log.d(TAG, "getCommandBytes(1): using full APDU, cmd_length = " + cmd_length);
			// An empty or null command makes this branch return null.
			if (cmd_length > 0) {
				cmd = new byte[cmd_length];
				System.arraycopy(command, 0, cmd, 0, cmd_length);
			}
		}
		return cmd;
	}
	

	public void setResponse(byte[] response_data) {
		int len = response_data.length;

		if (len == 0 || len == 1) {
			sw1 = 0;
			sw2 = 0;
			success = false;
			return;
		}

		success = true;

		// The status word is always the last two bytes: {0x01, 0x90, 0x00} gives response {0x01},
		// sw1 0x90 and sw2 0x00. success only means a status word was present, not what it says.
		sw1 = response_data[len - 2];
		sw2 = response_data[len - 1];

		if (len == 2) {
			response = new byte[0];
		} else {
			int response_length = len - 2;
			response = new byte[response_length];
			System.arraycopy(response_data, 0, response, 0, response_length);
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor exactly, since parcel data carries no field
	 * names.
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeByte(cla);
		dest.writeByte(ins);
		dest.writeByte(p1);
		dest.writeByte(p2);
		dest.writeByteArray(command);
		dest.writeByteArray(response);
		dest.writeByte(sw1);
		dest.writeByte(sw2);
		dest.writeByte((byte) (success ? 1 : 0));
	}

}

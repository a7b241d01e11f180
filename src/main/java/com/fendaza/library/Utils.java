/*
 * Static helpers for the watch link: framing a payload behind an 8-byte header, turning bytes and
 * MAC text into readable strings, and reading a file whole into a byte array.
 */
package com.fendaza.library;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Utils {

	/**
	 * One frame to the watch: 0xFE, 0x01, total length with the 8-byte header, cmdId and seq, each
	 * 2 bytes big-endian, then the payload.
	 */
	public static byte[] mergeFromFac(byte[] payload, int cmdId, int seq) {
		// A 3-byte payload with cmdId 4005 and seq 0 gives FE 01 00 0B 0F A5 00 00 and then the
		// payload; a cmdId or seq above 0xFFFF keeps only its low 16 bits.
		byte[] merged = new byte[8 + payload.length];
		merged[0] = (byte) 0xFE;
		merged[1] = 0x01;
		merged[2] = (byte) ((merged.length >> 8) & 0xff);
		merged[3] = (byte) ((merged.length >> 0) & 0xff);
		merged[4] = (byte) ((cmdId >> 8) & 0xff);
		merged[5] = (byte) ((cmdId >> 0) & 0xff);
		merged[6] = (byte) ((seq >> 8) & 0xff);
		merged[7] = (byte) ((seq >> 0) & 0xff);
		System.arraycopy(payload, 0, merged, 8, payload.length);
		return merged;
	}

	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : src) {
			// Two lower-case hex digits per byte, so { 0x0F, 0xA5 } gives "0fa5".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * "f406a5112233" gives "F4:06:A5:11:22:33".
	 */
	public static String addColons(String mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length(); i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			// An odd length leaves a one-character last group, so "abc" gives "AB:C".
			sb.append(mac.substring(i, Math.min(i + 2, mac.length())));
		}
		return sb.toString().toUpperCase();
	}

	public static boolean checkFileExistence(String path) {
		return new File(path).exists();
	}

	public static long getFileSize(File f) {
		return f.length();
	}

	/**
	 * Gives null if the file holds fewer than size bytes or reading fails; a longer file is read
	 * only up to size bytes.
	 */
	public static byte[] readFileBinary(String path, int size) {
		byte[] buf = new byte[size];
		try (FileInputStream in = new FileInputStream(path)) {
			int read = 0;
			while (read < size) {
				int n = in.read(buf, read, size - read);
				if (n < 0) {
					return null;
				}
				read += n;
			}
			return buf;
		} catch (IOException e) {
			return null;
		}
	}
}

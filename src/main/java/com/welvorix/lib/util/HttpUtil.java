package com.welvorix.lib.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking HTTP calls for the worker threads. Every call returns null on any failure.
 */
public class HttpUtil {
	private static final int TIMEOUT = 15000;
	private static final String BOUNDARY = "----CloudLifeFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";

	/**
	 * Multipart POST of the fields and of each bitmap, as JPEG, under fileNames[i]. The arrays may
	 * be null.
	 */
	public static String httpPost(String url, Map<String, String> fields, Bitmap[] bitmaps, String[] fileNames) {
		return post(url, fields, bitmaps, fileNames);
	}

	/**
	 * Multipart POST of the fields and of each local file localFilePaths[i] under uploadNames[i].
	 */
	public static String httpPost(String url, Map<String, String> fields, String[] localFilePaths, String[] uploadNames) {
		return post(url, fields, localFilePaths, uploadNames);
	}

	/** Each part is a Bitmap, sent as JPEG, or the path of a local file, sent as it is. */
	private static String post(String url, Map<String, String> fields, Object[] parts, String[] names) {
		HttpURLConnection conn = null;
		try {
			conn = openMultipart(url);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeFields(out, fields);
			if (parts != null) {
				for (int i = 0; i < parts.length; i++) {
					writeFileHeader(out, names[i]);
					if (parts[i] instanceof Bitmap) {
						((Bitmap) parts[i]).compress(Bitmap.CompressFormat.JPEG, 100, out);
					} else {
						InputStream in = new FileInputStream((String) parts[i]);
						try {
							copy(in, out);
						} finally {
							in.close();
						}
					}
					out.writeBytes(LINE_END);
				}
			}
			return finish(conn, out);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET returning the body bytes, or null unless the reply is 200.
	 */
	public static byte[] httpGetBytes(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection openMultipart(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		return conn;
	}

	private static void writeFields(DataOutputStream out, Map<String, String> fields) throws IOException {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, String> e : fields.entrySet()) {
			out.writeBytes("--" + BOUNDARY + LINE_END);
			out.writeBytes("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LINE_END);
			out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
			out.write(String.valueOf(e.getValue()).getBytes("UTF-8"));
			out.writeBytes(LINE_END);
		}
	}

	private static void writeFileHeader(DataOutputStream out, String name) throws IOException {
		out.writeBytes("--" + BOUNDARY + LINE_END);
		out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"" + LINE_END)
				.getBytes("UTF-8"));
		out.writeBytes("Content-Type: image/jpeg" + LINE_END + LINE_END);
	}

	/**
	 * Closes the body and returns the reply text, or null unless the reply is 200.
	 */
	private static String finish(HttpURLConnection conn, DataOutputStream out) throws IOException {
		out.writeBytes("--" + BOUNDARY + "--" + LINE_END);
		out.flush();
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		return new String(readAll(conn.getInputStream()), "UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}

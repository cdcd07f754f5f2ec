/*
 * Performs the program's HTTP exchanges: a GET that returns raw bytes, a form POST that returns
 * text, and a POST whose request and reply both use DataOutput's length-prefixed UTF format. It
 * also has helpers to read bundled resources, build form queries and split replies. Every request
 * carries the client and application headers with values from Strings. The request methods are
 * static and synchronized on the class, so only one of them runs at a time. readBody is the shared
 * loop that drains a response body.
 */
package app.net.http;

import app.msn.ui.Strings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class HttpUtil {

	public static String serverUrl;

	/**
	 * Header names under which Strings.MIDP_VERSION and Strings.APP_NAME are sent with each
	 * request.
	 */
	public static String clientHeader = "Client";

	public static String applicationHeader = "Client-Application";

	/**
	 * Written after every pair by buildQuery, including the last one.
	 */
	public static String pairSeparator = "&";

	public static String lastResponse;

	public static synchronized byte[] fetchBytes(String urlStr) throws Exception {
		InputConnection c;
		DataInputStream is;
		byte data[];

		c = (InputConnection) Connector.open(urlStr);
		((HttpConnection) c).setRequestProperty(clientHeader, Strings.MIDP_VERSION);
		((HttpConnection) c).setRequestProperty(applicationHeader, Strings.APP_NAME);
		((HttpConnection) c).setRequestProperty("Content-Language", "zh");
		((HttpConnection) c).setRequestProperty("Connection", "keep-alive");

		// getLength returns -1 when the server sends no length, so both an unknown and a zero
		// length make this method fail with a plain Exception before any body is read.
		if ((int) ((ContentConnection) c).getLength() <= 0) {
			c.close();
			throw new Exception();
		}

		is = c.openDataInputStream();

		try {
			// With a known positive length, exactly that many bytes are read, or EOFException is
			// thrown if the stream ends first.
			data = readBody(is, ((ContentConnection) c).getLength());
		} finally {
			is.close();
			c.close();
		}

		return data;
	}

	public static synchronized String postForm(String urlStr, String query) throws Exception {

		HttpConnection c = null;
		DataInputStream is = null;
		DataOutputStream dos = null;
		String res = "";

		try {
			c = (HttpConnection) Connector.open(urlStr);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty(clientHeader, Strings.MIDP_VERSION);
			c.setRequestProperty(applicationHeader, Strings.APP_NAME);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Content-Language", "zh");
			c.setRequestProperty("Connection", "keep-alive");

			dos = ((OutputConnection) c).openDataOutputStream();
			// The query goes out as bytes in the platform's default encoding, with no length
			// prefix.
			dos.write(query.getBytes());
			dos.flush();
			dos.close();
			dos = null;

			is = ((InputConnection) c).openDataInputStream();

			// A negative length here means unknown, and readBody then reads until the stream ends.
			int len = (int) c.getLength();
			byte data[] = readBody(is, len);

			// Each stream or connection is set to null once closed, so the finally block closes
			// only what is still open after an error.
			is.close();
			is = null;
			c.close();
			c = null;

			res = HttpUtil.bytesToString(data);

		} catch (Exception e) {
			throw e;
		} finally {
			// what a failure left open
			if (dos != null) dos.close();
			if (is != null) is.close();
			if (c != null) c.close();
		}

		return res;

	}

	public static synchronized String postUtf(String urlStr, String query) throws Exception {

		HttpConnection c = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		String res = "";

		try {
			c = (HttpConnection) Connector.open(urlStr);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty(clientHeader, Strings.MIDP_VERSION);
			c.setRequestProperty(applicationHeader, Strings.APP_NAME);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Accept", "application/octet-stream");

			c.setRequestProperty("Content-Language", "zh");

			c.setRequestProperty("Connection", "keep-alive");

			dos = ((OutputConnection) c).openDataOutputStream();
			// writeUTF sends a two-byte length followed by modified UTF-8, so the server must read
			// that format, and readUTF below expects a reply framed the same way.
			dos.writeUTF(query);

			dos.flush();
			dos.close();
			dos = null;

			dis = ((InputConnection) c).openDataInputStream();

			res = dis.readUTF();

			dis.close();
			dis = null;

			c.close();
			c = null;

		} catch (Exception e) {
			throw e;
		} finally {
			// what a failure left open
			if (dos != null) dos.close();
			if (dis != null) dis.close();
			if (c != null) c.close();
		}
		return res;

	}

	public static synchronized byte[] readResource(String filePath) throws Exception {
		HttpUtil b = new HttpUtil();

		InputStream is = b.getClass().getResourceAsStream(filePath);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int n = 0;
		byte buffer[] = new byte[1024];
		// Copies the resource in 1024-byte chunks until read returns -1.
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		is.close();
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * A length below zero means read until end of stream; otherwise exactly length bytes are read.
	 * Example: length 2500 gives reads capped at 1024, 1024 and 452, the last capped by remaining,
	 * and a stream ending early throws EOFException.
	 */
	private static byte[] readBody(InputStream is, long length) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte buffer[] = new byte[1024];
		long remaining = length;
		while (length < 0 || remaining > 0) {
			int max = buffer.length;
			if (length >= 0 && remaining < max) {
				max = (int) remaining;
			}
			int n = is.read(buffer, 0, max);
			if (n == -1) {
				if (length >= 0) {
					throw new EOFException();
				}
				break;
			}
			bos.write(buffer, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	public static String bytesToString(byte[] data) {

		String response;

		if (data.length == 0) {
			response = "";
		} else {

			// Decodes with the platform's default encoding.
			response = new String(data);
		}

		return response;
	}

	/**
	 * Splits s at each occurrence of delim. Text after the last delimiter is
	 * not returned.
	 */
	public static Vector splitString(final String s, final String delim) {
		int lastPos = 0;

		Vector vector = new Vector();
		int sLength = s.length();
		int dLength = delim.length();
		// Example: "u=x&v=y&" split on "&" gives "u=x" and "v=y", so a query from buildQuery
		// splits back into its pairs; "a&&b" gives "a" and "" and drops "b".
		for (int i = 0; i < sLength; i++) {
			if (i + dLength > sLength) {
				break;
			}
			String substr = s.substring(i, i + dLength);
			if (substr.equals(delim)) {
				substr = s.substring(lastPos, i);
				vector.addElement(substr);
				lastPos = i + dLength;
			}
		}

		return vector;
	}

	public static String buildQuery(Hashtable vars) {
		String query = "";

		String varName = "";
		String varValue = "";

		Enumeration eleVarNames = vars.keys();

		while (eleVarNames.hasMoreElements()) {
			varName = (String) eleVarNames.nextElement();
			varValue = (String) vars.get(varName);
			// Names and values are joined unencoded, in the Hashtable's enumeration order; {u: x,
			// v: y} gives "u=x&v=y&" or "v=y&u=x&", and an empty table gives "".
			query += varName + "=" + varValue +HttpUtil.pairSeparator;
		}

		return query;

	}
}

/*
 * Sends one HTTP request as a GET, a form-encoded POST or a multipart POST, turns a 200 response
 * into a JSONObject or Bitmap, and hands the result or an error type to a listener. postRequest
 * stores the URL, parameter list and type and calls execute. execute waits briefly for
 * connectivity, adds app and device values from the static fields to the parameter list, sends the
 * request, maps any exception to connectionErrorType, and retries with pauses by calling itself.
 * didMessageFinished then reads what execute left in the instance fields, calls the listener, and
 * clears the instance through destory. execute blocks on sleeps and network I/O.
 */
package com.telroren.app.framework.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.telroren.app.framework.Localization.LocalizationHelper;
import com.telroren.app.framework.connection.authorization.AppExceptionLogHelper;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class ETUrlConnection extends ETConnection {

	/**
	 * Shared by every instance. execute copies these into each request under keys such as
	 * AppVersion, BuildVersion, osVersion and androidID, and the connectivity check uses sContext,
	 * so all of them must be set before the first request.
	 */
	public static int sAppBuildVersion;
	public static String sAppVersion;
	public static String sAppPackageName;
	public static String sDeviceMedel;
	public static String sDeviceOSVersion;
	public static String sDeviceVendorID;
	public static String sAndroidID;
	public static Context sContext;

	/**
	 * Number of retries after the first attempt. With 3, a failing request runs up to four times,
	 * and AppExceptionLogHelper receives the exception only from the last attempt.
	 */
	public static int Max_Retry_Connection = 3;// Max retry times when
												// connection fail.

	// Buffer state used while streaming multipart data
	byte[] buffer;
	int bufferSize;
	int bytesAvailable;
	int bytesRead;
	/**
	 * Upload bodies are copied into the request in chunks of at most 102400 bytes. bufferSize,
	 * bytesAvailable and bytesRead hold the state of the current chunk.
	 */
	int maxBufferSize = 102400;

	String defaultImageName = "AndroidUploadImage.JPG";

	public ConnectionMethod connectionMethod = ConnectionMethod.POST;
	public ConnectionResponseType connectionResponseType = ConnectionResponseType.JSON;
	public ConnectionErrorType connectionErrorType = null;
	public int connectionTimeout = 5000;
	public ETKeyValuePairList keyPairValues = null;
	public String urlString = null;

	// request with files
	public Boolean isPostFiles = false;

	public int connectionType = -1;

	// Response Values
	public JSONObject resultJObject = null;
	public Bitmap resultBitmap = null;

	/**
	 * mRetried counts failed attempts across the recursive execute calls, and postRequest does not
	 * reset it. mNetworkDetectRetry counts waits for connectivity and is reset on each
	 * postRequest.
	 */
	public int mRetried = 0;
	public int mNetworkDetectRetry = 0;

	/**
	 * The listener is set only here and destory clears it, so after didMessageFinished a second
	 * request on this instance only logs "Listener Class un-defined".
	 */
	public ETUrlConnection(ETConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops the parameter list, listener and result references.
	 */
	public void destory() {
		keyPairValues = null;
		listener = null;
		if (resultJObject != null) {
			resultJObject = null;
		}
		if (resultBitmap != null) {
			if (resultBitmap.isRecycled()) {
				resultBitmap.recycle();
				resultBitmap = null;
				System.gc();
			}
			resultBitmap = null;
		}

	}

	@Override
	public String toString() {
		String string = "<" + this.getClass().getSimpleName() + ">";
		string += " Site: " + this.urlString;
		string += " Request: " + this.connectionResponseType.toString();
		return string;
	}

	/**
	 * Resets only the connectivity counter before running the request synchronously.
	 */
	@Override
	public void postRequest(String urlString, ETKeyValuePairList keyValues,
			int type) {
		this.urlString = urlString;
		this.keyPairValues = keyValues;
		this.connectionType = type;
		this.mNetworkDetectRetry = 0;

		execute();

	}

	@Override
	public void execute() {

		// While offline, the check repeats with 333 ms pauses. The counter goes 0, 1 and 2 through
		// three waits, and the fourth check, at 3, records NoNetwork. This path returns before the
		// retry block.
		if (!Connectivity.isNetworkConnected(sContext)) {
			// no connectivity
			if (mNetworkDetectRetry++ < 3) {
				try {
					Thread.sleep(333);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					connectionErrorType = ConnectionErrorType.NoNetwork;
					return;
				}

				execute();
				return;
			} else {
				connectionErrorType = ConnectionErrorType.NoNetwork;
				return;
			}

		} else {
			// A null URL or listener is only logged. connectionErrorType stays as it was, so no
			// retry is triggered from here.
			if (this.urlString == null) {
				Log.w(this.getClass().getSimpleName(), "Invalid URL");
			} else if (listener == null) {
				Log.w(this.getClass().getSimpleName(),
						"Listener Class un-defined");
			} else {

				// Connecting to web
				connectionErrorType = null;

				Log.i(this.getClass().getSimpleName(), "Starting Connection");

				Log.i(this.getClass().getSimpleName(), "Connecting to("
						+ connectionMethod.toString() + ")" + this.urlString);

				// use default value if keyValues is null
				if (keyPairValues == null) {
					// Each default is added only if the caller has not supplied that key. On a
					// retry the keys are already present, so nothing is duplicated.
					keyPairValues = new ETKeyValuePairList();
				}
				if (!keyPairValues.contains("AppVersion")) {
					keyPairValues.add("AppVersion", sAppVersion);
				}
				if (!keyPairValues.contains("BuildVersion")) {
					keyPairValues.add("BuildVersion", sAppBuildVersion);
				}
				if (!keyPairValues.contains("Localization")) {
					keyPairValues.add("Localization",
							LocalizationHelper.getCurrentAppLocale());
				}
				// android packge name as appbundle
				if (!keyPairValues.contains("AppBundle")) {
					keyPairValues.add("AppBundle", sAppPackageName);
				}
				if (!keyPairValues.contains("PackageName")) {
					keyPairValues.add("PackageName", sAppPackageName);
				}
				if (!keyPairValues.contains("device")) {
					keyPairValues.add("device", "Android");
				}
				if (!keyPairValues.contains("osType")) {
					keyPairValues.add("osType", "Android");
				}
				if (!keyPairValues.contains("osVersion")) {
					keyPairValues.add("osVersion", sDeviceOSVersion);
				}
				if (!keyPairValues.contains("deviceModel")) {
					keyPairValues.add("deviceModel", sDeviceMedel);
				}
				if (!keyPairValues.contains("vendorID")) {
					keyPairValues.add("vendorID", sDeviceVendorID);
				}
				if (!keyPairValues.contains("androidID")) {
					keyPairValues.add("androidID", sAndroidID);
				}
				if (!keyPairValues.contains("Culture")) {
					keyPairValues.add("Culture",LocalizationHelper.getCurrentAppLocale());
				}
				Log.i(this.getClass().getSimpleName(),
						"Value:" + keyPairValues.toString());

				Log.i(this.getClass().getSimpleName(), "isPosting Files:"
						+ this.isPostFiles);

				HttpURLConnection conn = null;

				try {

					// If HTTP method is "GET", append data
					// to the URL:
					String serviceEntry = "";
					Log.d("URL",this.urlString);
					if (connectionMethod == ConnectionMethod.GET) {

						serviceEntry = this.urlString
								+ "?"
								+ this.convertToHttpRequestString(keyPairValues);

					} else {
						// URL has no data appended. Appended data will be sent
						// later.
						serviceEntry = this.urlString;
					}

					// Configure and open connection:

					URL url = new URL(serviceEntry);

					conn = (HttpURLConnection) url
							.openConnection();

					conn.setUseCaches(false);

					// Configure input:
					conn.setDoInput(true);

					// Set the timeout in milliseconds.
					conn.setConnectTimeout(20000); // Timeout 20 seconds.
					// Both limits are fixed at 20 seconds. A SocketTimeoutException from either
					// goes to the TimeOut branch and can cause a retry.
					conn.setReadTimeout(20000);
					// Chunk length 0 asks for the platform's default chunk size, so multipart bodies are
					// streamed without buffering the whole request.
					if (this.isPostFiles) {
						conn.setChunkedStreamingMode(0);
					}

					if (connectionMethod == ConnectionMethod.POST) {
						// If POST, set the method to POST
						conn.setDoOutput(true);
						conn.setRequestMethod(connectionMethod.toString());

						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("Cache-Control", "no-cache");
					}

					// Authorization
					if (isUseAuthorization
							&& TokenHelper.Selected_TokenInfo != null) {
						// The header is sent only when isUseAuthorization is set and a token has
						// been selected. Its value is whatever authorizationString() returns.
						conn.setRequestProperty("Authorization",
								TokenHelper.Selected_TokenInfo
										.authorizationString());

					}

					// If POST, write data to connection.
					if (connectionMethod == ConnectionMethod.POST) {
						if (this.isPostFiles) {

							conn.setRequestProperty(
									"Content-Type",
									"multipart/form-data;boundary="
											+ this.boundary);

							// Headers must all be set before connect. After getOutputStream opens
							// the body, they can no longer be changed.
							conn.connect();

							DataOutputStream request = new DataOutputStream(
									conn.getOutputStream());
							try {

							request.writeBytes("");

							// Loop to add String data, images and files
							for (ETKeyValuePair item : keyPairValues) {

								request.writeBytes(this.twoHyphens
										+ this.boundary + this.crlf);

								if (item.value instanceof Bitmap) {

									Bitmap bitmap = (Bitmap) item.value;

									// Write content headers
									// and start the content.
									String disposition = "Content-Disposition: form-data; "
											+ "name=\""
											+ item.key
											+ "\";"
											+ "filename=\""
											+ this.defaultImageName + "\"";

									disposition += this.crlf;
									request.writeBytes(disposition);

									String contentType = "Content-Type: image/jpeg";
									contentType += this.crlf;// "\r\n";
									request.writeBytes(contentType);

									String header = this.crlf;
									request.writeBytes(header);

									// Convert bitmap to array of bytes.
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									// Every Bitmap goes up as a JPEG at quality 100 under the
									// fixed filename AndroidUploadImage.JPG, whatever its source.
									bitmap.compress(
											Bitmap.CompressFormat.JPEG,
											100, bos);
									byte[] bitmapBytes = bos.toByteArray();
									// Create an image input stream
									InputStream inputStream = new ByteArrayInputStream(bitmapBytes);
									
									bytesAvailable = inputStream.available();

									bufferSize = Math.min(bytesAvailable, maxBufferSize);

									buffer = new byte[bufferSize];

									// Read input stream
									bytesRead = inputStream.read(buffer, 0, bufferSize);

									// The copy ends when available() reports 0, because then
									// bufferSize and the read both become 0. For example, a
									// 250000-byte image is written as 102400, 102400 and 45200
									// bytes.
									while (bytesRead > 0) {

										try {
											// An OutOfMemoryError is rethrown as IOException so
											// the request ends in the ErrorResponse branch and can
											// be retried.
											request.write(buffer, 0, bufferSize);
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
											throw new IOException(e);
										}

										bytesAvailable = inputStream.available();
										bufferSize = Math.min(bytesAvailable, maxBufferSize);

										bytesRead = inputStream.read(buffer,	0, bufferSize);

									}

									// Flush and clean the byte stream.
									bos.flush();
									bos.close();
									inputStream.close();

									request.writeBytes(this.crlf);

								} else if (item.value instanceof File) {
									// The extension is taken from the file URI. For "report.PDF"
									// it gives "PDF", which is lower-cased below before the MIME
									// lookup.
									String mediatype = MimeTypeMap
											.getFileExtensionFromUrl(Uri
													.fromFile(
															(File) item.value)
													.toString());
									// The extension is lower-cased before the MIME lookup. If no
									// type is known, mimeType is null and the header uses
									// "application/octet-stream".
									String mimeType = MimeTypeMap
											.getSingleton()
											.getMimeTypeFromExtension(
													mediatype.toLowerCase());

									// Open a stream to your file.
									FileInputStream fileInputStream = new FileInputStream(
											(File) item.value);
									try {

									// Write content headers
									// and start the content.
									String disposition = "Content-Disposition: form-data; "
											+ "name=\""
											+ item.key
											+ "\";"
											+ "filename=\""
											+ ((File) item.value).getName()
											+ "\"";
									disposition += this.crlf;
									request.writeBytes(disposition);

									String contentType = "Content-Type: "
											+ (mimeType != null ? mimeType : "application/octet-stream");
									contentType += this.crlf;// "\r\n";
									request.writeBytes(contentType);

									String header = this.crlf;
									request.writeBytes(header);

									bytesAvailable = fileInputStream.available();

									bufferSize = Math.min(bytesAvailable, maxBufferSize);

									buffer = new byte[bufferSize];

									// Read file and write to the stream
									bytesRead = fileInputStream.read(buffer, 0,	bufferSize);
									while (bytesRead > 0) {
										try{
											request.write(buffer, 0, bufferSize);
										}catch(OutOfMemoryError e){
											 e.printStackTrace();
											 throw new IOException(e);
										}
										bytesAvailable = fileInputStream.available();
										bufferSize = Math.min(
												bytesAvailable, maxBufferSize);
										bytesRead = fileInputStream.read(buffer, 0,	bufferSize);

									}

									} finally {
										// Close the input stream
										fileInputStream.close();
									}

									request.writeBytes(this.crlf);

								} else {
									// Any other value is sent as text through String.valueOf, so a
									// null value is sent as "null". The body is written as UTF-8
									// bytes with no Content-Type header on the part.
									String value = String
											.valueOf(item.value);

									String disposition = "Content-Disposition: form-data; "
											+ "name=\"" + item.key + "\"";
									disposition += this.crlf;
									request.writeBytes(disposition);

									String header = this.crlf;
									request.writeBytes(header);
									request.write(value.getBytes("UTF-8"));

									String footer = this.crlf;// "\r\n";
									request.writeBytes(footer);

								}

							}

							// Closes current request
							request.writeBytes(this.twoHyphens
									+ this.boundary + this.twoHyphens
									+ this.crlf);
							// The terminator "--*****--" plus CRLF written above ends the body.
							// The finally block closes the stream even if a part fails midway.
							request.flush();
							} finally {
								request.close();
							}
							
						} else {

							// The form body is the same key=value&... string that GET would
							// append. Keys are sent as they are and only values are URL-encoded.
							byte[] postData = this
									.convertToHttpRequestString(keyPairValues)
									.getBytes();
							// connection
							conn.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");
							// A Content-length header is set; chunked streaming is enabled only
							// for multipart posts.
							conn.setRequestProperty("Content-length", ""
									+ postData.length);

							conn.connect();

							DataOutputStream writer = new DataOutputStream(
									conn.getOutputStream());
							writer.write(postData);
							writer.flush();
							writer.close();
						}

					}

					// Reading the response code completes the request. Any code other than 200
					// goes to the IOException thrown below, so it is recorded as ErrorResponse and
					// retried.
					int serverResponseCode = conn.getResponseCode();

					this.connectionResponseCode = serverResponseCode;

					// retrieve the response from server
					// receive
					if (conn.getResponseCode() == 200) {

						InputStream is = new BufferedInputStream(
								conn.getInputStream());
						try {

						if (connectionResponseType == ConnectionResponseType.JSON) {
							// After a successful JSON request, pending exception logs are sent
							// before the body is parsed.
							AppExceptionLogHelper.SharedHelper().uploadExceptionLogData();
						}
						
						switch (connectionResponseType) {
						case JSON:
						{
							// The whole body is read as one string. An empty body gives "", which
							// JSONObject rejects with a JSONException, recorded as JSONParseError.
							String streamString = this
									.convertStreamToString(is);
							Log.i(this.getClass().getSimpleName(),
									"<Connection Json response>:"
											+ streamString);
							resultJObject = new JSONObject(streamString);
						}
							break;
						case XML:
							Log.w("ETConnection", "XML Not support");
							break;

						case Image: {
							// If the bytes cannot be decoded, decodeStream returns null. No error
							// type is set, so the listener receives a null Bitmap.
							resultBitmap = BitmapFactory.decodeStream(is);
						}
							break;
						}

						} finally {
							is.close();
						}
					} else {
						throw new IOException("HTTP error code: "
								+ serverResponseCode);
					}

				} catch (SocketTimeoutException e) {
					// SocketTimeoutException and FileNotFoundException subclass IOException, so
					// their handlers must stay above the IOException handler or they would be
					// reported as ErrorResponse.
					Log.e(this.getClass().getSimpleName(), e.toString());
					connectionErrorType = ConnectionErrorType.TimeOut;
					
					if (mRetried >= Max_Retry_Connection) {
						AppExceptionLogHelper.SharedHelper().addException(urlString, e);
					}
				} catch (ProtocolException e) {
					Log.e(this.getClass().getSimpleName(), e.toString());
					// A ProtocolException, for example from setRequestMethod, is reported with the
					// same TimeOut type as a socket timeout.
					connectionErrorType = ConnectionErrorType.TimeOut;
					
					if (mRetried >= Max_Retry_Connection) {
						AppExceptionLogHelper.SharedHelper().addException(urlString, e);
					}
				} catch (FileNotFoundException e) {

					Log.e(this.getClass().getSimpleName(), e.toString());
					// This is reached, for example, when an upload file cannot be opened by
					// FileInputStream.
					connectionErrorType = ConnectionErrorType.FileNotFound;
					
					if (mRetried >= Max_Retry_Connection) {
						AppExceptionLogHelper.SharedHelper().addException(this.urlString, e);
					}
				} catch (IOException e) {
					Log.e(this.getClass().getSimpleName(), e.toString());

					connectionErrorType = ConnectionErrorType.ErrorResponse;
					
					if (mRetried >= Max_Retry_Connection) {
						AppExceptionLogHelper.SharedHelper().addException(this.urlString, e);
					}
				} catch (JSONException e) {
					Log.e(this.getClass().getSimpleName(), e.toString());
					// JSONException is not an IOException, so only malformed JSON bodies arrive
					// here.
					connectionErrorType = ConnectionErrorType.JSONParseError;
					
					if (mRetried >= Max_Retry_Connection) {
						AppExceptionLogHelper.SharedHelper().addException(this.urlString, e);
					}
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(), e.toString());
					// Runtime failures, such as a null pointer while building the request, still
					// set an error type and go through the retry logic.
					connectionErrorType = ConnectionErrorType.Unknown;
					
					if (mRetried >= Max_Retry_Connection) {
						AppExceptionLogHelper.SharedHelper().addException(this.urlString, e);
					}
				} finally {
					if (conn != null) {
						// The connection is released on every path, including before a retry, so
						// each attempt opens a new connection.
						conn.disconnect();
					}
				}

				//若超时次数小于最大次数,则重试
				if (connectionErrorType != null && mRetried < Max_Retry_Connection) {
					//间隔1,3秒再试
					//第一次重试间隔为1秒,第二次重试间隔为3秒
					try {
						// Trace with Max_Retry_Connection at 3. Failure 1 (mRetried 0) waits 1 s,
						// failure 2 (mRetried 1) and failure 3 (mRetried 2) wait 3 s each, and
						// failure 4 (mRetried 3) stops with its error kept.
						if (0 == mRetried) {
							Thread.sleep(1000);
						}else {
							Thread.sleep(3000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// An interrupt during the pause restores the flag and keeps the last error
						// type instead of retrying.
						Thread.currentThread().interrupt();
						return;
					}
					mRetried++;
					//重试
					execute();
					return;
				}

			}
		}
		// Reached after a finished request, a wait that ran out of tries, or an invalid URL or
		// listener.
		System.gc();
	}

	@Override
	public void didMessageFinished() {
		// Reads only the fields left by execute, so it must run after execute has returned.
		Log.w(this.getClass().getSimpleName(),
				"didMessageFinished: " + this.connectionResponseType.toString());
		
		if (connectionErrorType == null) {

			switch (this.connectionResponseType) {
			case JSON:
				// The reference is cleared after the hand-off, so the result now belongs to the
				// listener and destory does not touch it.
				this.listener.didConnectionFinished(this, resultJObject);
				resultJObject = null;
				break;
			case Image:
				// resultBitmap may be null here when the image could not be decoded.
				this.listener.didConnectionFinished(this, resultBitmap);
				resultBitmap = null;
				break;
			case XML:
				// For XML with no error, neither listener callback is called. destory still runs
				// below.
				Log.w(this.getClass().getSimpleName(), "XML Not support");
				break;

			}

		} else {
			Log.w(this.getClass().getSimpleName(),
					"connectionErrorType: " + this.connectionErrorType.toString());
			// Every error path, including NoNetwork, reaches the listener through this single
			// callback.
			this.listener.didConnectionFailed(this, this.connectionErrorType);
		}
		
		// Clears the listener and parameter list, which ends this instance's use for further
		// requests.
		this.destory();
	}

	/* Connection Helper Function */

	// Convert the InputStream into a string
	private String convertStreamToString(InputStream is) {

		// The \A delimiter matches only at the start of input, so the next token is the whole
		// stream. An empty stream has no token and gives "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/* post header and data */

	private final String crlf = "\r\n";
	private final String twoHyphens = "--";
	/**
	 * These three strings build the multipart framing. A part starts with "--*****" and the body
	 * ends with "--*****--".
	 */
	private final String boundary = "*****";

	/**
	 * Builds one text part in memory with a text/plain UTF-8 header. Content-Length is the
	 * character count of value: "abc" gives 3.
	 */
	private byte[] addPostString(String key, String value) throws IOException {
		Log.w(this.getClass().getSimpleName(), "Adding Value:" + key + ":"
				+ value);
		String values = "";

		values += twoHyphens + boundary + this.crlf;
		values += "Content-Disposition: form-data; name=\"" + key + "\""
				+ this.crlf;
		values += "Content-Type: text/plain; charset=UTF-8" + this.crlf;
		values += "Content-Length: " + value.length() + this.crlf;
		values += this.crlf;
		values += value;
		values += this.crlf;

		return values.getBytes();

	}

	/**
	 * Builds an image part as header bytes, then the bitmap compressed as PNG at quality 100, then
	 * a CRLF.
	 */
	private byte[] addPostImage(String key, String fileName, Bitmap value)
			throws IOException {
		Log.w(this.getClass().getSimpleName(), "Adding Image:" + key + ":");

		String values = "";
		values += twoHyphens + boundary + this.crlf;
		values += "Content-Disposition: form-data; name=\"" + key + "\";"
				+ "filename=\"" + fileName + "\"" + this.crlf;
		values += "Content-Type: image/jpeg" + this.crlf;

		values += this.crlf;

		byte[] imgData = values.getBytes();
		// write image data here
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		value.compress(Bitmap.CompressFormat.PNG, 100, stream);

		imgData = this.combineByteArray(imgData, stream.toByteArray());

		imgData = this.combineByteArray(imgData, this.crlf.getBytes());

		return imgData;
	}

	/**
	 * Assembles a whole multipart body in memory. Every combineByteArray call copies all earlier
	 * bytes, and the body ends with the closing boundary. It returns an empty array when the
	 * keyPairValues field is null.
	 */
	private byte[] convertToHttpPostMultipart(ETKeyValuePairList _keyPairValues)
			throws IOException {
		byte[] keyValueString = "".getBytes();

		if (keyPairValues == null) {
			return keyValueString;
		}
		keyValueString = "".getBytes();

		for (ETKeyValuePair item : _keyPairValues) {

			if (item.value instanceof Bitmap) {
				keyValueString = this.combineByteArray(keyValueString,
						this.addPostImage(item.key, defaultImageName,
								(Bitmap) item.value));
			} else {
				keyValueString = this.combineByteArray(
						keyValueString,
						this.addPostString(item.key, "" + item.value));
			}

		}

		String values = "";

		values += twoHyphens + boundary + twoHyphens + this.crlf;

		keyValueString = this.combineByteArray(keyValueString, values.getBytes());

		return keyValueString;
	}

	/**
	 * Skips Bitmap and File entries and joins the rest as key=value with "&" between pairs. It
	 * returns "" when the keyPairValues field is null.
	 */
	private String convertToHttpRequestString(
			ETKeyValuePairList _keyPairValues)
			throws UnsupportedEncodingException {
		if (keyPairValues == null) {
			return "";
		}
		String keyValueString = "";

		for (ETKeyValuePair item : _keyPairValues) {
			if (item.value instanceof Bitmap) {
				continue;
			}
			if (item.value instanceof File) {
				continue;
			}

			if (keyValueString.length() > 0) {
				keyValueString += "&";
			}
			keyValueString += item.key + "="
					+ URLEncoder.encode((item.value + ""), "UTF-8");
		}

		return keyValueString;
	}

	/**
	 * Concatenates into a new array of combined length: arrays of 3 and 2 bytes give 5 bytes, with
	 * the second array starting at index 3.
	 */
	private byte[] combineByteArray(byte[] byte1, byte[] byte2) {
		byte[] res = new byte[byte1.length + byte2.length];
		System.arraycopy(byte1, 0, res, 0, byte1.length);
		System.arraycopy(byte2, 0, res, byte1.length, byte2.length);

		return res;
	}

}

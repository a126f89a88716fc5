/*
 * Sends one HTTP GET or POST over HttpURLConnection and keeps the outcome for the caller to read.
 * A caller queues fields, request headers and file paths with the Add methods, may change the
 * timeouts, then calls Execute; the results come back through getResponseCode, getErrorMessage and
 * getResponse rather than as return values. Execute routes to performGET, which moves the fields
 * into the URL, or to performPOST; both open the connection through openConnection and hand it to
 * performRequest. performRequest sends the headers, writes a form or multipart body through
 * addBodyIfExists for POST, and reads the status, message, body and response headers, logging
 * failures instead of throwing them.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSRestClient {
	/**
	 * Each constant's toString is the exact HTTP method name passed to setRequestMethod, and
	 * addBodyIfExists compares against the "GET" text.
	 */
	public enum RequestMethod {
		GET {
			public String toString() {
				return "GET";
			}
		},
		POST {
			public String toString() {
				return "POST";
			}
		}
	}

	/**
	 * Each constant's toString is the Content-Type header value; getBodyContentType appends the
	 * boundary only for MULTIPART.
	 */
	public enum POSTType {
		PLAIN {
			public String toString() {
				return "text/plain";
			}
		},
		FORM {
			public String toString() {
				return "application/x-www-form-urlencoded";
			}
		},
		MULTIPART {
			public String toString() {
				return "multipart/form-data; charset=utf-8";
			}
		}
	}

	/**
	 * Fields are kept in insertion order and duplicates are kept; they become the query string for
	 * GET and the form or multipart text parts for POST.
	 */
	private final List<MRGSPair<String,String>> params = new ArrayList<MRGSPair<String,String>>();
	private final List<MRGSPair<String,String>> headers = new ArrayList<MRGSPair<String,String>>();
	/**
	 * Each pair is a multipart field name and a file system path; the files are read only when a
	 * multipart body is written.
	 */
	private final List<MRGSPair<String,String>> files = new ArrayList<MRGSPair<String,String>>();
	
	private final String url;
	
	private int responseCode;
	private String message;
	private String response;
	
	/**
	 * Each request appends to this list; a failed request replaces it with null.
	 */
	private List<MRGSPair<String, String>> responseHeaders = new ArrayList<MRGSPair<String, String>>();
	/**
	 * Both timeouts are in milliseconds, so the defaults are 30 and 35 seconds.
	 */
	private int timeoutConnection = 30000;
	private int timeoutSocket = 35000;
	
	private Optional<SSLSocketFactory> sslFactory = Optional.empty();

    private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String twoHyphens = "--";
	private static final String lineEnd = "\r\n";
	/**
	 * The boundary is fixed once per instance from the clock, so every multipart body this client
	 * writes uses the same delimiter.
	 */
	private final String boundary = "mrgsclient-" + System.currentTimeMillis();
	
	/**
	 * The factory is applied only to https URLs, in openConnection; plain http connections ignore
	 * it.
	 */
	public MRGSRestClient(String url, SSLSocketFactory sslSocketFactory) {
		this.url = url;
		this.sslFactory = Optional.of(sslSocketFactory);
	}

    /**
     * Stays null until a 200 response body has been read, and is set back to null when a request
     * fails.
     */
    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }
	
	public MRGSRestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new MRGSPair<String, String>(name, value));
	}
	
	public void AddHeader(String name, String value) {
		headers.add(new MRGSPair<String, String>(name, value));
	}
	
	public void AddFile(String name, String value) {
		files.add(new MRGSPair<String, String>(name, value));
	}
	
	public void setConnectionTimeout(int timeout) {
		timeoutConnection = timeout;
	}
	
	public void setSocketTimeout(int timeout) {
		timeoutSocket = timeout;
	}
	
	/**
	 * POST without an explicit type is sent as multipart. Errors from the request itself are
	 * caught in performRequest, so only building the URL or opening the connection can throw from
	 * here.
	 */
	public void Execute(RequestMethod method) throws IOException {
		switch (method) {
		case GET:
			this.performGET(method);
			break;
		case POST:
			this.performPOST(method, POSTType.MULTIPART);
			break;
		}
	}
	
	public void Execute(RequestMethod method, POSTType postType) throws IOException {
		switch (method) {
		case GET:
			this.performGET(method);
			break;
		case POST:
			this.performPOST(method, postType);
			break;
		}
	}

	private void performGET(RequestMethod method) throws IOException {
		// Params go in the query string, written as the form body is: a=1&b=2.
		ByteArrayOutputStream query = new ByteArrayOutputStream();
		addFormBody(new DataOutputStream(query));
		String target = params.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query.toString("ISO-8859-1");
		final HttpURLConnection connection = openConnection(new URL(target));
		connection.setRequestMethod(method.toString());
		
		// A GET carries no body, so addBodyIfExists skips it.
		performRequest(connection, POSTType.PLAIN);
	}

	private void performPOST(RequestMethod method, POSTType postType) throws UnsupportedEncodingException, MalformedURLException, IOException {
		final HttpURLConnection connection = openConnection(new URL(url));
		connection.setRequestMethod(method.toString());
		
		performRequest(connection, postType);
	}
	
	private void performRequest(HttpURLConnection connection, POSTType postType) {
		MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());
		// Request properties must be set before the connection connects, which happens when the
		// body stream is opened or the response code is requested, so the headers are added first.
		for (MRGSPair<String, String> h : headers) {
			connection.addRequestProperty(h.first, h.second);
		}
		InputStream instream = null;
		try {
			try {
				addBodyIfExists(connection, postType);

				// getResponseCode sends the request and waits for the status line if nothing has
				// been sent yet.
				responseCode = connection.getResponseCode();
				if (responseCode == -1) {
					throw new IOException(
							"Could not retrieve response code from HttpUrlConnection.");
				}

				message = connection.getResponseMessage();

				// Only a 200 status reads the body; for any other code the error stream is not
				// read and response keeps its earlier value.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					MRGSIntegrationCheck.getInstance().setAtLeastOneNetworkRequestCompleted();
					instream = connection.getInputStream();
				}

				if (instream != null) {
					response = convertStreamToString(instream);
				}

				// Only the first value of each header name is kept; the entry with a null key
				// holds the status line and is skipped.
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if (header.getKey() != null) {
						MRGSPair<String, String> h = new MRGSPair<String, String>(
								header.getKey(), header.getValue().get(0));
						responseHeaders.add(h);
					}
				}
			} catch (Throwable t) {
				// Any exception from writing the body or reading the response ends up here, so
				// Execute returns normally and the caller must check the stored results.
				MRGSLog.error(t.getMessage(), t);
				response = null;
				responseHeaders = null;
			}
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (Exception e) {
				MRGSLog.error(e.getMessage(), e);
			}
		}
	}

	private HttpURLConnection openConnection(final URL url) throws IOException {
		final HttpURLConnection connection = createConnection(url);
		connection.setConnectTimeout(timeoutConnection);
		connection.setReadTimeout(timeoutSocket);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		// The cast to HttpsURLConnection only happens for the https protocol, which is what
		// URL.openConnection returns for that scheme.
		if ("https".equals(url.getProtocol()) && sslFactory.isPresent()) {
			((HttpsURLConnection)connection).setSSLSocketFactory(sslFactory.get());
		}
		return connection;
	}

	private HttpURLConnection createConnection(URL url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Copies the process-wide redirect default onto this connection.
		connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
		return connection;
	}

	private String getBodyContentType(POSTType postType) {
		if (postType == POSTType.MULTIPART) {
			// For example, this gives "multipart/form-data; charset=utf-8;boundary=mrgsclient-"
			// followed by the instance's millisecond stamp.
			return postType.toString() + ";boundary=" + boundary;
		}
		return postType.toString();
	}

	private void addBodyIfExists(final HttpURLConnection connection, POSTType postType) throws IOException {
		// For a GET, or with no params and no files, no Content-Type is set and no output stream is
		// opened.
		if (!"GET".equals(connection.getRequestMethod()) && (params.size() > 0 || files.size() > 0)) {
			// For PLAIN, the Content-Type is set and the output stream is opened, but the switch
			// below writes nothing.
			connection.setDoOutput(true);
			final String contentType = getBodyContentType(postType);
			connection.addRequestProperty(HEADER_CONTENT_TYPE, contentType);
			DataOutputStream outputStream = null;
			try {
				outputStream = new DataOutputStream(connection.getOutputStream());

				switch (postType) {
					case FORM:
						this.addFormBody(outputStream);
						break;
					case MULTIPART:
						this.addMultipartBody(outputStream);
						break;
				}
			} catch (IOException e) {
				MRGSLog.error("Error adding POST body", e);
				// A body that could not be written whole is not sent.
				throw e;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						MRGSLog.error(e);
					}
				}
			}
		}
	}
	
	private void addFormBody(DataOutputStream outputStream) throws IOException {
		Iterator<MRGSPair<String,String>> iterator = params.iterator();
		// Pairs are written as name=value joined by "&", with no URL encoding; writeBytes keeps
		// only the low byte of each char. No fields writes nothing.
		if (iterator.hasNext()) {
			MRGSPair<String,String> param = iterator.next();
			outputStream.writeBytes(param.first);
			outputStream.writeBytes("=");
			outputStream.writeBytes(param.second);
			
			while(iterator.hasNext()) {
				param = iterator.next();
				outputStream.writeBytes("&");
				outputStream.writeBytes(param.first);
				outputStream.writeBytes("=");
				outputStream.writeBytes(param.second);
			}
		}
	}
	
	private void addMultipartBody(DataOutputStream outputStream) throws IOException {
		writeMultipartText(outputStream);
    	writeMultipartFiles(outputStream);
    	// The final delimiter carries two trailing hyphens, which ends the multipart body after
    	// the text and file parts.
    	outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	}

	private void writeMultipartText(DataOutputStream outputStream) throws IOException {
    	for (MRGSPair<String, String> param : params) {
    		outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + param.first + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
            // Only the value is encoded as UTF-8; the part header and the name go through
            // writeBytes, which keeps only the low byte of each char.
            outputStream.write((param.second + lineEnd).getBytes("UTF-8"));
    	}
    }

	/**
	 * A missing file throws FileNotFoundException, which ends the body; addBodyIfExists logs it and
	 * the request is not sent.
	 */
	private void writeMultipartFiles(DataOutputStream outputStream) throws IOException {
    	for (MRGSPair<String, String> param : files) {
    		String name = param.first;
    		File file = new File(param.second);
    		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            try {
                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                // The filename sent is only the last segment of the path, as given by
                // File.getName.
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + lineEnd);
                outputStream.writeBytes("Content-Type: application/octet-stream" + lineEnd);
                outputStream.writeBytes(lineEnd);
                // File bytes are copied unchanged and followed by CRLF before the next part's
                // delimiter.
                MRGSStreamUtils.copy(inputStream, outputStream);
                outputStream.writeBytes(lineEnd);
            } finally {
                inputStream.close();
            }
    	}
    }
	
	private static String convertStreamToString(InputStream is) {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		final StringBuilder sb = new StringBuilder();

		String line;
		try {
			try {
				// Lines are read with the platform default charset; each line gets "\n", so CRLF
				// endings become LF and a final newline is added even when the body had none.
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (IOException e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
			}
		}
		// After a read error the text read so far is returned rather than null.
		return sb.toString();
	}
}

/*
 * Runs one HTTP GET, POST or DELETE at a time on a worker thread through a MIDP HttpConnection and
 * leaves the outcome in public fields: responseCode, responseMessage, responseBytes, responseText
 * in text mode, responseHeaders and failed. send waits until any earlier request stops running,
 * clears the old results and starts run on a new thread; callers poll isRunning and then read the
 * results. cancel may be called from any thread and closes the streams and connection. A 302 reply
 * is followed by the worker calling send again with the Location header.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable {
	HttpConnection connection;
	String query;
	String tag;
	String contentType;
	Vector responseHeaderNames;
	/**
	 * run writes into this table without creating it, so it has to be set whenever
	 * responseHeaderNames lists names.
	 */
	public Hashtable responseHeaders;
	Hashtable requestHeaders;
	String url;
	// 0 = GET, 1 = POST, 2 = DELETE
	int method;
	/**
	 * Set only while a 302 is being followed, so that run's finally does not cancel the request
	 * send has just started.
	 */
	boolean redirecting;
	public byte[] responseBytes;
	public int responseCode;
	public String responseMessage;
	public String responseText;
	public boolean failed;
	/**
	 * True from send until the worker ends; after a successful request it is cleared by the cancel
	 * in run's finally.
	 */
	boolean running;
	/**
	 * Checked by the worker before connecting, before opening the input stream and before each
	 * read.
	 */
	boolean cancelled;
	InputStream inputStream;
	OutputStream outputStream;
	Thread worker;
	boolean prefixQuery;
	public static String userAgent;
	// When set, the body is read straight into a buffer sized by the response length
	boolean binary;

	public HttpRequest() {
		this(true);
	}

	public HttpRequest(boolean prefixQuery) {
		this.prefixQuery = prefixQuery;
		contentType = "application/x-www-form-urlencoded";
		tag = "" + hashCode();
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Made idempotent by cancelled. The input stream and connection are closed under the
	 * connection's lock, the one run holds while opening the input stream, then the output stream;
	 * close errors are ignored, and the fields are cleared even when nothing was open.
	 */
	public final synchronized void cancel() {
		if (cancelled) {
			return;
		}
		cancelled = true;
		if (connection != null) {
			IceAgeCanvas.logMessage("HTTP:[" + tag + "]: cancel");
			if (inputStream != null) {
				try {
					synchronized (connection) {
						inputStream.close();
					}
				} catch (Exception ignored) {
				}
			}
			if (connection != null) {
				try {
					synchronized (connection) {
						connection.close();
					}
				} catch (Exception ignored) {
				}
			}
			if (outputStream != null) {
				try {
					synchronized (outputStream) {
						outputStream.close();
					}
				} catch (Exception ignored) {
				}
			}
			outputStream = null;
		}
		inputStream = null;
		connection = null;
		running = false;
	}

	private void reset() {
		// cancel clears running, so send has to set running to true after this call.
		cancel();
		failed = false;
		responseText = null;
		responseBytes = null;
	}

	public final void send(String url, String query, int method) {
		this.method = method;
		String[] methodNames = {"GET", "POST", "DELETE"};

		// method indexes methodNames, so a value outside 0 to 2 throws before anything else
		// happens.
		IceAgeCanvas.logMessage("HTTP:[" + tag + "]: " + methodNames[method] + ": url [" + url + "] [" + query + "] ");
		System.currentTimeMillis();
		// On a redirect run clears running before calling send from the worker, so this wait
		// returns at once.
		waitUntilIdle();
		// A cancelled request's worker may still be running; it ends before this request's fields
		// are set, so that it cannot close or fail them.
		if (worker != null && worker != Thread.currentThread()) {
			try {
				// Joining is skipped when send runs on the worker itself during a redirect, which
				// would otherwise wait on its own thread forever.
				worker.join();
			} catch (InterruptedException ignored) {
			}
		}
		reset();
		running = true;
		cancelled = false;
		if (method == 1) {
			this.url = url;
			this.query = query;
		} else {
			// GET and DELETE carry the query in the URL
			this.query = null;
			if (query == null || "".equals(query)) {
				this.url = url;
			} else {
				// A url ending /p with query a=1 becomes /p?a=1; a query starting with ? or a url
				// ending with ? is joined as is.
				if (!query.startsWith("?") && !url.endsWith("?")) {
					query = "?" + query;
				}
				this.url = url + query;
			}
			this.url += "&bbinfo=;DeviceSide=true;ConnectionUID=WAP2 trans";
		}
		failed = false;
		worker = new Thread(this);
		worker.start();
	}

	private void waitUntilIdle() {
		// Polls every 50 ms; no notify is called in this class, so each wait ends on its timeout.
		while (running) {
			try {
				synchronized (this) {
					wait(50L);
				}
			} catch (Exception ignored) {
			}
		}
	}

	public final void run() {
		// A missing URL, or a POST with no query, fails at once with failed true and running
		// false.
		if (url == null) {
			IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: URL is null");
			cancel();
			failed = true;
			running = false;
			return;
		} else if (method == 1 && query == null) {
			IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: Query is null");
			cancel();
			failed = true;
			running = false;
			return;
		} else {
			try {
				failed = false;
				IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run:connecting to [" + url + "]");
				if (cancelled) {
					running = false;
					return;
				}
				// Mode 3 is Connector.READ_WRITE, which the POST body needs.
				connection = (HttpConnection) Connector.open(url, 3);
				if (method == 1) {
					connection.setRequestMethod("POST");
				} else if (method == 0) {
					connection.setRequestMethod("GET");
				}
				connection.setRequestProperty("Connection", "close");
				if (userAgent != null) {
					connection.setRequestProperty("User-Agent", userAgent);
				}
				// Request headers are sent once and then cleared, so each request has to set them
				// again.
				if (requestHeaders != null && requestHeaders.size() > 0) {
					Enumeration requestKeys = requestHeaders.keys();
					while (requestKeys.hasMoreElements()) {
						String headerField = (String) requestKeys.nextElement();
						String headerValue = (String) requestHeaders.get(headerField);
						connection.setRequestProperty(headerField, headerValue);
						IceAgeCanvas.logMessage("HTTP:[" + tag + "]: Set header field " + headerField + ":" + headerValue);
					}
					clearRequestHeaders();
				}

				// The POST body is the query, or b= plus the query when prefixQuery is set: query
				// x=1 is sent as b=x=1 with Content-Length 5.
				if (method == 1) {
					connection.setRequestProperty("Content-Type", contentType);
					String encodedQuery = query;
					if (prefixQuery) {
						encodedQuery = "b=" + query;
					}
					connection.setRequestProperty("Content-Length", String.valueOf(encodedQuery.length()));
					outputStream = connection.openOutputStream();
					outputStream.write(encodedQuery.getBytes(), 0, encodedQuery.length());
					outputStream.flush();
				}
				IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: receive");
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				connection.getDate();
				// The worker itself calls send with the Location header and the same query and
				// method; send starts a new worker and this one returns, its finally skipping
				// cancel because redirecting is set.
				if (responseCode == 302) {
					running = false;
					redirecting = true;
					send(connection.getHeaderField("Location"), query, method);
					return;
				}
				// Only names in responseHeaderNames are read, absent ones are skipped, and the
				// list is emptied afterwards.
				if (responseHeaderNames != null && responseHeaderNames.size() > 0) {
					for (int i = 0; i < responseHeaderNames.size(); i++) {
						String headerName = (String) responseHeaderNames.elementAt(i);
						String headerValue = connection.getHeaderField(headerName);
						if (headerValue != null) {
							IceAgeCanvas.logMessage("HTTP:[" + tag + "]: Get header field " + headerName + ":" + headerValue);
							responseHeaders.put(headerName, headerValue);
						}
					}
					clearResponseHeaderNames();
				}
				// Only 200 and 202 count as success; any other code closes the connection and sets
				// failed.
				if (responseCode != 200 && responseCode != 202) {
					IceAgeCanvas.logMessage("HTTP:[" + tag + "]:  Error: response code: " + responseCode);
					IceAgeCanvas.logMessage("HTTP:[" + tag + "]:  Error: message: " + responseMessage);
					cancel();
					failed = true;
					running = false;
					return;
				}
				if (cancelled) {
					running = false;
					return;
				}
				synchronized (connection) {
					inputStream = connection.openInputStream();
				}
				Thread.yield();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] data = new byte[256];
				int length = 0;
				int size = data.length;
				// In binary mode the declared length caps what is kept: a chunk that would pass it
				// is logged and dropped, while a length of 0 or less keeps everything.
				if (binary) {
					length = (int) connection.getLength();
				}
				int startPosition = 0;
				int read = 0;
				while (read != -1) {
					// A cancel seen here ends the worker with failed still false and the result
					// fields left null.
					if (cancelled) {
						running = false;
						return;
					}
					read = inputStream.read(data, 0, size);
					if (read == -1) {
						break;
					}
					if (!binary) {
						output.write(data, 0, read);
					} else if (read > 0) {
						if (length <= 0 || startPosition + read <= length) {
							output.write(data, 0, read);
							startPosition += read;
						} else {
							IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: file size [ " + length + " ] is smaller than the file received [ " + (startPosition + read) + " ]");
						}
					}
				}
				if (!binary) {
					IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: received [" + output.toString() + "]");
					IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: total bytes read: [" + output.size() + "]");
				} else {
					IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: total bytes read: [" + startPosition + "]");
				}
				if (!binary) {
					responseBytes = output.toByteArray();
					// Text mode decodes the body as UTF-8; binary mode leaves responseText null.
					responseText = new String(responseBytes, "UTF-8");
				} else {
					responseBytes = output.toByteArray();
				}
			} catch (Exception e) {
				IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: exception : " + e.toString());
				e.printStackTrace();
				failed = true;
				running = false;
			} finally {
				IceAgeCanvas.logMessage("HTTP:[" + tag + "]: run: finally");
				// Every exit but a redirect ends in cancel, which closes the streams and
				// connection and clears running.
				if (!redirecting) {
					cancel();
				}
				redirecting = false;
			}

		}
	}

	private void clearRequestHeaders() {
		requestHeaders.clear();
	}

	private void clearResponseHeaderNames() {
		responseHeaderNames.removeAllElements();
	}

	public final String toString() {
		return tag + ": " + url;
	}
}

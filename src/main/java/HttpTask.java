/*
 * Runs one HTTP request at a time on a background thread through the MIDP Generic Connection
 * Framework. open waits until no request is busy, joins the old worker, clears results and builds
 * the URL, keeping the body for POST and otherwise appending it as a query plus a fixed suffix. It
 * then starts a thread that executes run. run sends headers and an optional form body, reopens
 * itself on a 302, copies the requested response headers and reads the body into data and text.
 * Callers poll busy and failed, while cancel may close the connection from any thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask implements Runnable {
    /**
     * When true, a POST body is sent as "b=" followed by the body.
     */
    boolean wrapForm;
    String url;
    String body;
    /**
     * The connection and both streams are shared with cancel, which may close them from another
     * thread.
     */
    HttpConnection c;
    InputStream i;
    OutputStream o;
    public String text;
    public byte[] data;
    int method;
    /**
     * Set by open and cleared when run finishes, fails or is cancelled; waitIdle and callers poll
     * it.
     */
    boolean busy;
    /**
     * Set only while handing over to a redirect, so that run's finally block does not cancel the
     * new request.
     */
    boolean redirected;
    boolean cancelled;
    /**
     * When true, the body goes only into data and text stays null.
     */
    boolean binaryMode;
    public boolean failed;
    public int responseCode;
    String tag;
    public static String userAgent;
    String contentType;
    /**
     * Sent only when non-null and non-empty, and emptied after sending, so headers apply to one
     * request.
     */
    Hashtable requestHeaders;
    /**
     * Names of headers to copy into responseHeaders, which must then be non-null; the list is
     * emptied after use.
     */
    Vector responseHeaderNames;
    public Hashtable responseHeaders;
    Thread worker;

    private void clearRequestHeaders( ) {
        requestHeaders.clear( );
    }

    private void clearResponseHeaderNames( ) {
        responseHeaderNames.removeAllElements( );
    }

    public HttpTask() {
        this( true );
    }

    public HttpTask( boolean wrapForm ) {
        this.wrapForm = wrapForm;
        contentType = "application/x-www-form-urlencoded";
        // Appending to an empty string turns the hash code into its decimal text, used as a label
        // in logs and toString.
        tag = new StringBuffer( ).append( "" ).append( hashCode( ) ).toString( );
    }

    public final boolean isBusy( ) {
        return busy;
    }

    /**
     * A second call does nothing until open clears cancelled. Each close swallows its own
     * exception, so one failed close does not stop the others.
     */
    public final synchronized void cancel( ) {
        if ( !cancelled ) {
            cancelled = true;
            if ( c != null ) {
                if ( i != null )
                    try {
                        synchronized( c ) {
                            i.close( );
                        }
                    } catch ( Exception e ) { }

                if ( c != null )
                    try {
                        synchronized( c ) {
                            c.close( );
                        }
                    } catch ( Exception e ) { }

                if ( o != null )
                    try {
                        synchronized( o ) {
                            o.close( );
                        }
                    } catch ( Exception e ) { }

                o = null;
            }

            i = null;
            c = null;
            busy = false;
        }
    }

    private void reset( ) {
        // Any running request is stopped before its results are cleared.
        cancel( );
        failed = false;
        text = null;
        data = null;
    }

    public final void open( String url, String body, int method ) {
        this.method = method;
        System.currentTimeMillis( );
        waitIdle( );
        // A cancelled request's worker may still be running; it ends before this request's
        // fields are set, so that it cannot close or fail them.
        if ( worker != null && worker != Thread.currentThread( ) )
            try {
                worker.join( );
            } catch ( InterruptedException e ) { }

        reset( );
        busy = true;
        cancelled = false;
        // Method 1 is POST. Every other method sends the body in the URL instead.
        if ( method == 1 ) {
            this.url = url;
            this.body = body;
        } else {
            this.body = null;
            if ( body != null && !"".equals( body ) ) {
                if ( !body.startsWith( "?" ) && !url.endsWith( "?" ) ) body = new StringBuffer( ).append( "?" ).append( body ).toString( );

                this.url = new StringBuffer( ).append( url ).append( body ).toString( );
            } else {
                this.url = url;
            }

            // Appended to every non-POST URL, even when the body was empty.
            this.url = new StringBuffer( ).append( this.url ).append( "&bbinfo=;DeviceSide=true;ConnectionUID=WAP2 trans" ).toString( );
        }

        failed = false;
        // Each request gets a fresh thread running this object's run.
        worker = new Thread( this );
        worker.start( );
    }

    private void waitIdle( ) {
        // Polls every 50 ms instead of being notified, because busy is cleared with no notify.
        while ( busy )
            try {
                synchronized( this ) {
                    wait( 50L );
                }
            } catch ( Exception e ) { }

    }

    public final void run( ) {
        // A missing URL, or a POST with no body, fails at once without opening a connection.
        if ( url == null ) {
            cancel( );
            failed = true;
            busy = false;
        } else if ( method == 1 && body == null ) {
            cancel( );
            failed = true;
            busy = false;
        } else {
            try {
                failed = false;
                // cancel may have been called between open and the start of the thread.
                if ( cancelled ) {
                    busy = false;
                } else {
                    // Mode 3 is Connector.READ_WRITE, needed so a POST body can be written.
                    c = ( HttpConnection )Connector.open( url, 3 );
                    if ( method == 1 ) {
                        c.setRequestMethod( "POST" );
                    } else {
                        // Methods other than 0 and 1 keep the connection's default request method.
                        if ( method == 0 ) c.setRequestMethod( "GET" );
                    }

                    c.setRequestProperty( "Connection", "close" );
                    if ( userAgent != null ) c.setRequestProperty( "User-Agent", userAgent );
                    if ( requestHeaders != null && requestHeaders.size( ) > 0 ) {
                        Enumeration en = requestHeaders.keys( );
                        while ( en.hasMoreElements( ) ) {
                            String key = ( String )en.nextElement( );
                            String value = ( String )requestHeaders.get( key );
                            c.setRequestProperty( key, value );
                            DebugLog.log( new StringBuffer( ).append( "HTTP:[" ).append( tag ).append( "]: Set header field " ).append( key ).append( ":" ).append( value ).toString( ) );
                        }

                        // Headers are cleared once applied, so each request must set them again.
                        clearRequestHeaders( );
                    }

                    if ( method == 1 ) {
                        c.setRequestProperty( "Content-Type", contentType );
                        String x;
                        if ( wrapForm ) {
                            x = new StringBuffer( ).append( "b=" ).append( body ).toString( );
                        } else {
                            x = body;
                        }

                        c.setRequestProperty( "Content-Length", String.valueOf( x.length( ) ) );
                        o = c.openOutputStream( );
                        o.write( x.getBytes( ), 0, x.length( ) );
                        o.flush( );
                    }

                    // Reading the status makes the request go out and waits for the response line.
                    responseCode = c.getResponseCode( );
                    c.getResponseMessage( );
                    c.getDate( );
                    // busy is cleared first so that open's waitIdle does not block on this same
                    // request. open then cancels this connection and starts a new worker. For a
                    // GET the body field is null, so the Location URL gets only the suffix.
                    if ( responseCode == 302 ) {
                        busy = false;
                        redirected = true;
                        open( c.getHeaderField( "Location" ), body, method );
                    } else {
                        // Only the listed names are captured; a header the response lacks is
                        // skipped.
                        if ( responseHeaderNames != null && responseHeaderNames.size( ) > 0 ) {
                            for ( int j = 0; j < responseHeaderNames.size( ); j++ ) {
                                String s = ( String )responseHeaderNames.elementAt( j );
                                String header;
                                if ( ( header = c.getHeaderField( s ) ) != null ) responseHeaders.put( s, header );
                            }

                            clearResponseHeaderNames( );
                        }

                        // Only 200 and 202 count as success; any other code closes the connection
                        // and fails.
                        if ( responseCode != 200 && responseCode != 202 ) {
                            cancel( );
                            failed = true;
                            busy = false;
                        } else if ( cancelled ) {
                            busy = false;
                        } else {
                            // Locked on c like the close in cancel, so the stream is not opened
                            // while cancel is closing it.
                            synchronized( c ) {
                                i = c.openInputStream( );
                            }

                            Thread.yield( );
                            ByteArrayOutputStream b = new ByteArrayOutputStream( );
                            int l;
                            // In binary mode with a known positive length, data is sized up front
                            // and filled in place; with no known length the body is collected whole.
                            if ( binaryMode && ( l = ( int )c.getLength( ) ) > 0 ) data = new byte[l];
                            // Reads in 256-byte chunks until the stream reports end.
                            byte[] buf = new byte[256];
                            int bytesRead = 0;
                            int offset = 0;
                            while ( bytesRead != -1 ) {
                                // Checked before every chunk so that cancel stops the read,
                                // leaving data and text as they were.
                                if ( cancelled ) {
                                    busy = false;
                                    return;
                                }

                                if ( ( bytesRead = i.read( buf, 0, 256 ) ) == -1 ) break;
                                if ( !binaryMode || data == null ) b.write( buf, 0, bytesRead );
                                else if ( bytesRead > 0 && offset + bytesRead <= data.length ) {
                                    System.arraycopy( buf, 0, data, offset, bytesRead );
                                    offset += bytesRead;
                                }
                            }

                            // Text is decoded as UTF-8 only outside binary mode; in binary mode
                            // with no known length, the collected bytes become data.
                            if ( !binaryMode ) {
                                data = b.toByteArray( );
                                text = new String( data, "UTF-8" );
                            } else if ( data == null ) {
                                data = b.toByteArray( );
                            }
                        }
                    }
                }
            } catch ( Exception e ) {
                // Any exception, including an I/O, connection or encoding error, ends the request
                // as failed.
                failed = true;
                busy = false;
            } finally {
                // Always closes the connection unless this run handed off to a redirect; the flag
                // is then cleared for the next run.
                if ( !redirected ) cancel( );

                redirected = false;
            }

        }
    }

    public final String toString( ) {
        return new StringBuffer( ).append( tag ).append( ": " ).append( url ).toString( );
    }
}

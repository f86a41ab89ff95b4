package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Class that encapsulates the definition of a service call to the
 * remote security service.
 *
 */
public final class ServiceCall implements Runnable
{

    public String host; // The name of the host to contact
    private static String contentType =
        "application/octet-stream";

    /**
     * Sent as the first byte of every request.
     */
    private static byte protocolVersion = 4; // Protocol version

    /**
     * Static, so the totals add up across all calls for the life of the application.
     */
    private static long bytesSent, bytesReceived; // Statistics

    /**
     * When set, sent as a session header on every request.
     */
    public static String sessionToken;

    /**
     * The request sent to the server.
     */
    private int sessionId; // Security session identifier
    private byte command; // Type of service
    private int paramCount;
    private byte[] payload; // The serialized method arguments

    /**
     * The result returned from the server.
     */
    private boolean succeeded; // True if the call was successfull
    private Exception error; // Any exception that occured

    /**
     * Private constructor. Service calls should be performed using the
     * <code>send</code> method.
     *
     * @param sessionId <code>int</code>. The identifier of the security session.
     * @param command <code>byte</code>. The type of service required.
     * @param paramCount <code>int</code>. The number of method parameters.
     * @param payload <code>byte[]</code>. The serialized parameters
     */
    private ServiceCall(int sessionId, byte command, int paramCount,
        byte[] payload)
    {
        this.sessionId = sessionId;
        this.command = command;
        this.paramCount = paramCount;
        this.payload = payload;
    }

    /**
     * Performs the actual service call by sending a HTTP POST request to the
     * service host.
     */
    public final void run()
    {
        // Declared outside the try so the finally block can close whatever was opened.
        HttpConnection httpConnection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        StreamConnection streamConnection = null;

        try
        {
            // Serialize the call parameters into a byte array
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataWriter dataWriter = new DataWriter(out);
            // Request layout: a version byte, an int session id, a command byte, a parameter-count
            // byte, then the serialized parameters.
            dataWriter.writeByte(protocolVersion);
            dataWriter.writeInt(sessionId);
            dataWriter.writeByte(command);
            dataWriter.writeByte(paramCount);
            dataWriter.writeBytes(payload);
            dataWriter.close();

            // Send a HTTP POST containing the service parameters
            String url = new StringBuffer("http://").append(host).toString();
            byte[] serviceCall = out.toByteArray();
            // Counted before the connection opens, so requests that later fail are included.
            bytesSent += serviceCall.length; // Store statistics
            streamConnection = (StreamConnection)Connector.open(url);
            httpConnection = (HttpConnection)streamConnection;
            // HttpConnection accepts the method and headers only before the request body is
            // written, so they come first.
            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("content-type", contentType);
            httpConnection.setRequestProperty("content-length",
              new StringBuffer().append(serviceCall.length).toString());
            // Add the IX-M4J session header
            if (sessionToken!=null)
            {
                httpConnection.setRequestProperty("IX-M4J", sessionToken);
            }
            outputStream = ((OutputConnection)streamConnection).
               openDataOutputStream();
            outputStream.write(serviceCall);
            outputStream.flush();

            // Parse the response from the server
            succeeded =
                httpConnection.getResponseCode() == HttpConnection.HTTP_OK;
            inputStream = ((InputConnection)streamConnection).openInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 200-byte chunks until the stream reports -1.
            byte[] data = new byte[200];
            int len = inputStream.read(data);
            while(len != -1)
            {
                buffer.write(data, 0, len);
                len = inputStream.read(data);
            }
            data = buffer.toByteArray();
            // The text is used only to detect a status line. The payload itself stays the raw
            // bytes.
            String message = new String(data).trim();

            // Strip HTTP headers if they appear in the response body
            if (message.startsWith("HTTP/"))
            {
                // Some connections hand back the raw HTTP headers in the body. Success is then
                // taken from the status line, and the body starts 4 bytes after the blank-line
                // separator. For a separator at index 40, the body starts at 44.
                succeeded = message.startsWith("HTTP/1.0 200") ||
                    message.startsWith("HTTP/1.1 200");
                int pos = message.indexOf("\r\n\r\n");
                if (pos == -1)
                {
                    throw new Exception("Internal error: " +
                        "HTTP headers detected in stream");
                }
                byte[] newData = new byte[data.length - (pos + 4)];
                System.arraycopy(data, pos + 4, newData, 0, newData.length);
                data = newData;
            }
            payload = data;
            bytesReceived += payload.length;
            buffer.close();
        }
        catch(Exception e)
        {
            // The error is stored, not thrown, because this runs on a separate thread. getResult
            // rethrows it on the caller's thread.
            e.printStackTrace();
            // Store the error and mark the connection as a failure
            error = e;
            succeeded = false;
        }
        finally
        {
            // Close all streams and the connection, each even if another fails
            try { if (outputStream != null) outputStream.close(); } catch(Exception ignore) {}
            try { if (inputStream != null) inputStream.close(); } catch(Exception ignore) {}
            try { if (streamConnection != null) streamConnection.close(); } catch(Exception ignore) {}
        } // finally
    } // run

    /**
     * Checks to see if the server call completed successfully
     *
     * @return <code>Object</code>. The result returned from the server
     * @exception if a failure was encountered whilst contacting the server.
     */
    private Object getResult() throws Exception
    {
        // A failed reply with a non-empty body is still deserialized, so the service's own message
        // can be reported.
        if (!succeeded)
        {
            if (error != null) throw error;
            // A non-OK reply that holds the service's message is read below
            if (payload.length == 0) throw new Exception("Unable to connect to service");
        }
        Object result = Serializer.deserialize(payload);
        // The service may return a serialized Exception. It is rethrown as-is.
        if (result instanceof Exception) throw (Exception)result;
        else
        {
            if (!succeeded) throw new Exception(result.toString());
        }
        return result;
    }

    /**
     * Sends a request to the remote Security service. The caller
     * will be blocked until the request is complete.
     *
     * @param host <code>String</code>. The name of the host to contact.
     * @param sessionId <code>int</code>. The identifier of the security session.
     * @param command <code>int</code>. The type of service required.
     * @param parameters <code>Object[]</code>. The method parameters to pass.
     * @return <code>Object</code>. The result returned by the remote
     * Security service.
     * @exception if the request did not complete successfully.
     */
    public static Object send(
        String host, int sessionId, int command, Object[] parameters)
    throws Exception
    {
        // Serialize the parameters into an array of bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parameters are serialized in order and concatenated. Their count travels separately in
        // the header.
        for (int i=0;i<parameters.length;i++)
        {
            out.write(Serializer.serialize(parameters[i]));
        }
        byte[] parmData = out.toByteArray();
        out.close();

        // Perform the service call and return the result
        ServiceCall call = new ServiceCall(sessionId,
            (byte)command, parameters.length, parmData);
        call.host = host;
        // The call runs on its own thread, but send joins it, so the caller blocks. After join,
        // the results written by run are visible here.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        return call.getResult();
    }

    /**
     * Gets the total number of bytes that were sent to the server.
     * This is updated every time a service call is made.
     *
     * @return <code>long</code>. The byte count.
     */
    public static long getBytesSent()
    {
        return bytesSent;
    }

    /**
     * Gets the total number of bytes that were received from the server.
     * This is updated every time a service call is made.
     *
     * @return <code>long</code>. The byte count.
     */
    public static long getBytesReceived()
    {
        return bytesReceived;
    }

} // ServiceCall

/*
 * Checks the app's Serializer encoding without the emulator: a type tag byte, then little-endian
 * numbers, and strings whose byte length is written seven bits a byte, plus vectors, objects and
 * exception replies. It also serves a reply from a loopback HTTP server whose body begins with a
 * status line and headers, to check that ServiceCall.send strips them, and sets the received byte
 * counter by reflection to check the data usage text.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import PeldaVio.SecurityCam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The wire format the service calls rest on, and the data usage line built from their byte counts. */
public class ProtocolTest
{
    @Test
    public void valuesAreLittleEndianWithSevenBitLengths() throws Exception
    {
        // 258 is 0x0102, so after the tag 17 come its four bytes lowest first: 2, 1, 0, 0.
        assertArrayEquals(new byte[] { 17, 2, 1, 0, 0 }, Serializer.serialize(new Integer(258)));
        StringBuffer name = new StringBuffer();
        while (name.length() < 200) name.append("webcam ");
        name.setLength(200);
        byte[] bytes = Serializer.serialize(name.toString());
        // 200 needs two length bytes: its low seven bits, 72, with the high bit set give 200, and
        // the next byte holds 200 >> 7, which is 1.
        assertEquals((byte)(200 | 0x80), bytes[1]);
        assertEquals(1, bytes[2]);
        assertEquals(name.toString(), Serializer.deserialize(bytes));
        String[] info = (String[])Serializer.deserialize(Serializer.serialize(new String[] { "demo", "host:8215", "host/cam" }));
        assertEquals("host/cam", info[2]);
        assertArrayEquals(new int[] { 4, 25 }, (int[])Serializer.deserialize(Serializer.serialize(new int[] { 4, 25 })));

        // a length counts the encoded bytes, not the characters (the JVM's encoding is UTF-8, as the build sets it)
        assertEquals("J\u00e9r\u00f4me", Serializer.deserialize(Serializer.serialize("J\u00e9r\u00f4me")));
        String[] names = (String[])Serializer.deserialize(Serializer.serialize(new String[] { "Caf\u00e9", "Entr\u00e9e" }));
        assertArrayEquals(new String[] { "Caf\u00e9", "Entr\u00e9e" }, names);
    }

    @Test
    public void objectsVectorsAndExceptionsAreRead() throws Exception
    {
        SecurityCam cam = new SecurityCam();
        cam.cameraName = "Garden";
        cam.cameraKey = 8;
        cam.enabled = true;
        byte[] one = Serializer.serialize(cam);
        // A vector reply built by hand: the tag, a two-byte little-endian count of 2 (byte 2 stays
        // 0), then two copies of the serialized camera.
        byte[] vector = new byte[3 + 2 * one.length];
        vector[0] = Serializer.TYPE_VECTOR;
        vector[1] = 2;
        System.arraycopy(one, 0, vector, 3, one.length);
        System.arraycopy(one, 0, vector, 3 + one.length, one.length);
        Vector cams = (Vector)Serializer.deserialize(vector);
        assertEquals(2, cams.size());
        SecurityCam read = (SecurityCam)cams.elementAt(1);
        assertTrue(read.enabled && read.cameraKey == 8 && read.cameraName.equals("Garden"));

        byte[] error = Serializer.serialize("Invalid user name or password");
        // An exception reply is a string reply with its tag byte replaced, and it reads back as an
        // Exception carrying that text.
        error[0] = Serializer.TYPE_EXCEPTION;
        assertEquals("Invalid user name or password", ((Exception)Serializer.deserialize(error)).getMessage());
    }

    /** A phone whose HTTP stack hands the reply's headers on in its body: an HTTP/1.1 200 there is a success. */
    @Test
    public void headersInTheBodyAreStrippedAndTheirStatusKept() throws Exception
    {
        final ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The body's own status line and headers come first, then the serialized Long that the
        // call should return.
        reply.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
        reply.write(Serializer.serialize(new Long(1001L)));
        // Port 0 lets the system pick a free port, which is read back to build the host.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                x.sendResponseHeaders(200, reply.size());
                reply.writeTo(x.getResponseBody());
                x.close();
            }
        });
        server.start();
        String host = "localhost:" + server.getAddress().getPort();
        // Command 3 with user name and password is the login call; the reply is the account id.
        assertEquals(new Long(1001L), ServiceCall.send(host, 0, 3, new Object[] { "demo", "secret" }));
        server.stop(0);
    }

    @Test
    public void dataUsageIsShownInBytesKilobytesOrMegabytes() throws Exception
    {
        Field received = ServiceCall.class.getDeclaredField("bytesReceived");
        received.setAccessible(true);
        // The field is static, so null is passed in place of an instance.
        received.setLong(null, 1000L);
        assertEquals("1000 bytes", ServiceTask.formatDataUsage());
        received.setLong(null, 5000L);
        // 5000 bytes is about 4.88 KB, shown as 4, so the fraction is dropped rather than rounded.
        assertEquals("4 KB", ServiceTask.formatDataUsage());
        received.setLong(null, 3L * 1048576L + 5L);
        // 3 MB plus 5 bytes shows as 3 MB; the remainder is dropped the same way.
        assertEquals("3 MB", ServiceTask.formatDataUsage());
    }
}

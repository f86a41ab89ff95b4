/*
 * Holds one alert record: a camera key, a timestamp and a byte payload. It reads and writes that
 * record in the Serializer format as a SerialObject. writeTo and readFrom handle the three fields
 * in the same fixed order, and that order is the format.
 */
package PeldaVio;

import java.io.ByteArrayOutputStream;

import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.SerialObject;
import unnamed.Serializer;

public class SecurityAlert implements SerialObject {
    public final String typeName() {
       return "PeldaVio.SecurityAlert";
    }
    
    public final void writeTo(DataWriter dw) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Each field gets its own tagged encoding, so readFrom can recover it with readValue and a
        // cast; a null payload is written as the single TYPE_NULL byte.
        bos.write( Serializer.serialize( new Integer( this.cameraKey ) ) );
        bos.write( Serializer.serialize( new Long( this.timestamp ) ) );
        bos.write( Serializer.serialize( this.payload ) );
        byte[] array = bos.toByteArray();
        dw.writeRange( array, 0, ( array.length ) );
    }

    /**
     * Fields must be read in the order writeTo wrote them, or a cast fails with
     * ClassCastException.
     */
    public final void readFrom(DataReader dr) throws Exception {
        this.cameraKey = ( ( Integer )Serializer.readValue( dr ) ).intValue();
        this.timestamp = ( ( Long )Serializer.readValue( dr ) ).longValue();
        this.payload = ( ( byte[] )Serializer.readValue( dr ) );
    }
    
    public int cameraKey;
    public long timestamp;
    public byte[] payload;
}

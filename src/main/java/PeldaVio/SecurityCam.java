/*
 * Carries one camera's settings to and from the Serializer format as a SerialObject: name, alert
 * delay, snapshot bytes, key, location, sensitivity and an enabled flag. writeTo appends each
 * field's own tagged encoding to a buffer and hands the whole buffer to the writer at once.
 * readFrom takes the fields back with one readValue each, in the same order.
 */
package PeldaVio;

import java.io.ByteArrayOutputStream;

import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.SerialObject;
import unnamed.Serializer;

public class SecurityCam implements SerialObject {
    public final String typeName() {
       return "PeldaVio.SecurityCam";
    }
    
    public final void writeTo(DataWriter dw) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null name or location is written as the lone TYPE_NULL byte and read back as null,
        // which the String cast in readFrom accepts.
        bos.write( Serializer.serialize(  this.cameraName ) );
        bos.write( Serializer.serialize( new Integer( this.alertDelay ) ) );
        bos.write( Serializer.serialize( this.snapshot ) );
        bos.write( Serializer.serialize( new Integer( this.cameraKey ) ) );
        bos.write( Serializer.serialize(  this.location ) );
        bos.write( Serializer.serialize( new Integer( this.sensitivity ) ) );
        bos.write( Serializer.serialize( new Boolean( this.enabled ) ) );
        byte[] array = bos.toByteArray();
        dw.writeRange( array, 0, ( array.length ) );
    }

    /**
     * Reads must follow the seven-field order of writeTo exactly. A swap makes a cast fail with
     * ClassCastException, or silently exchanges two fields of the same type, such as alertDelay
     * and cameraKey.
     */
    public final void readFrom(DataReader dr) throws Exception {
        this.cameraName = ( ( String )Serializer.readValue( dr ) );
        this.alertDelay = ( ( Integer )Serializer.readValue( dr ) ).intValue();
        this.snapshot = ( ( byte[] )Serializer.readValue( dr ) );
        this.cameraKey = ( ( Integer )Serializer.readValue( dr ) ).intValue();
        this.location = ( ( String )Serializer.readValue( dr ) );
        this.sensitivity = ( ( Integer )Serializer.readValue( dr ) ).intValue();
        this.enabled = ( ( Boolean )Serializer.readValue( dr ) ).booleanValue();
    }
        
    public String cameraName;
    public int alertDelay;
    public byte[] snapshot;
    public int cameraKey;
    public String location;
    public int sensitivity;    
    public boolean enabled;
}

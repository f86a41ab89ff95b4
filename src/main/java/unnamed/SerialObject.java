/*
 * Contract for objects that Serializer writes and rebuilds by type name.
 */
package unnamed;

public interface SerialObject {
    public String typeName();
    
    public void writeTo( final DataWriter dw ) throws Exception;

    public void readFrom( final DataReader dr ) throws Exception;
}

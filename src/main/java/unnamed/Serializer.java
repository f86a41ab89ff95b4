/*
 * Encodes values as a type code followed by their data and decodes them back. Strings and type
 * names are prefixed by a variable-length byte count of 7-bit groups. Arrays carry an element
 * code, a dimension byte and an int count. serialize builds a fresh buffer for each call and calls
 * SerialObject.writeTo, whose fields call serialize in turn. readValue reads from one shared
 * DataReader and recurses through vectors and objects, rebuilding objects from the class name in
 * the stream. The TYPE_ constants are the codes shared by both directions.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Serializer {
    public static byte[] serialize(final Object obj) throws Exception {
        if (obj == null) {
            // Nothing follows this byte, and readValue turns it back into null.
            return new byte[] { Serializer.TYPE_NULL };
        }
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataWriter dw = new DataWriter(bos);
        final Class cls = obj.getClass();
        // Arrays are tested first because they match none of the instanceof checks below.
        if (cls.isArray()) {
            writeArray(obj, dw);
        }
        else if (obj instanceof Byte) {
            dw.writeByte(Serializer.TYPE_BYTE);
            dw.writeByte(((Byte)obj).byteValue());
        }
        else if (obj instanceof Boolean) {
            dw.writeByte(Serializer.TYPE_BOOLEAN);
            dw.writeBoolean(((Boolean) obj).booleanValue());
        }
        else if (obj instanceof Character) {
            dw.writeByte(Serializer.TYPE_CHAR);
            dw.writeShort(((Character)obj).charValue());
        }
        else if (obj instanceof Integer) {
            dw.writeByte(Serializer.TYPE_INT);
            dw.writeInt(((Integer)obj).intValue());
        }
        else if (obj instanceof Short) {
            dw.writeByte(Serializer.TYPE_SHORT);
            dw.writeChar(((Short)obj).shortValue());
        }
        else if (obj instanceof Long) {
            dw.writeByte(Serializer.TYPE_LONG);
            dw.writeLong(((Long)obj).longValue());
        }
        else if (obj instanceof String) {
            dw.writeByte(Serializer.TYPE_STRING);
            final String s = (String)obj;
            // getBytes uses the platform default encoding, so the prefix counts bytes, not chars:
            // "ab" gets a prefix of 2 on an ASCII-compatible default.
            final byte[] bytes = s.getBytes();
            writeLength(bytes.length, dw);
            dw.writeRange(bytes, 0, bytes.length);
        }
        else {
            // Any other value must implement SerialObject. A Vector, for instance, is rejected
            // here, although readValue can decode one.
            if (!(obj instanceof SerialObject)) {
                throw new Exception("Unsupported type: " + obj.getClass().getName());
            }
            dw.writeByte(Serializer.TYPE_OBJECT);
            final SerialObject so = (SerialObject)obj;
            // The name must be a loadable class name, because readValue passes it to Class.forName
            // and instantiates the result.
            final String s2 = so.typeName();
            writeLength(s2.length(), dw);
            dw.writeRange(s2.getBytes(), 0, s2.length());
            // The object appends its own fields after its name, so its readFrom must consume
            // exactly what this writes.
            so.writeTo(dw);
        }
        return bos.toByteArray();
    }
    
    /**
     * Writes TYPE_ARRAY, an element code, the dimension byte, an int count and then each element.
     * Only one-dimensional arrays of String, byte, char, int, long, short or boolean are accepted;
     * anything else throws.
     */
    private static void writeArray(final Object array, final DataWriter dw) throws Exception {
        // The dimension is the count of leading '[' in the class name: int[][] is [[I, giving 2,
        // which throws.
        final byte arrayDimensions = (byte) dimensionsOf(array);
        if (arrayDimensions > 1) {
            throw new Exception("Array has too many dimensions");
        }
        final String elementType = elementTypeName(array.getClass());
        dw.writeByte(Serializer.TYPE_ARRAY);
        // Names longer than one character are object element types, taken from the L...; form; a
        // single letter is a primitive code.
        if (elementType.length() > 1) {
            if (elementType.equals("java.lang.String")) {
                dw.writeRawByte(Serializer.TYPE_STRING);
                dw.writeRawByte(arrayDimensions);
                if (arrayDimensions == 1) {
                    final String[] a = (String[])array;
                    dw.writeInt(a.length);
                    for (int i = 0; i < a.length; ++i) {
                        final byte[] bytes = a[i].getBytes();
                        writeLength(bytes.length, dw);
                        dw.writeRange(bytes, 0, bytes.length);
                    }
                    return;
                }
            }
            else {
                throw new Exception("Unsupported array type " + elementType);
            }
        }
        else if (elementType.length() == 1) {
            // The letters are the JVM descriptor codes lowercased: b byte, c char, i int, j long,
            // s short, z boolean. Float and double reach the default branch and throw.
            switch (elementType.charAt(0)) {
                case 'b': {
                    dw.writeByte(Serializer.TYPE_BYTE);
                    dw.writeRawByte(arrayDimensions);
                    if (arrayDimensions == 1) {
                        final byte[] a2 = (byte[])array;
                        dw.writeInt(a2.length);
                        for (int j = 0; j < a2.length; ++j) {
                            dw.writeByte(a2[j]);
                        }
                        return;
                    }
                    break;
                }
                case 'c': {
                    dw.writeByte(Serializer.TYPE_CHAR);
                    dw.writeRawByte(arrayDimensions);
                    if (arrayDimensions == 1) {
                        final char[] a3 = (char[])array;
                        dw.writeInt(a3.length);
                        for (int k = 0; k < a3.length; ++k) {
                            dw.writeShort(a3[k]);
                        }
                        return;
                    }
                    break;
                }
                case 'i': {
                    dw.writeByte(Serializer.TYPE_INT);
                    dw.writeRawByte(arrayDimensions);
                    if (arrayDimensions == 1) {
                        final int[] a4 = (int[])array;
                        dw.writeInt(a4.length);
                        for (int l = 0; l < a4.length; ++l) {
                            dw.writeInt(a4[l]);
                        }
                        return;
                    }
                    break;
                }
                case 'j': {
                    dw.writeByte(Serializer.TYPE_LONG);
                    dw.writeRawByte(arrayDimensions);
                    if (arrayDimensions == 1) {
                        final long[] a5 = (long[])array;
                        dw.writeInt(a5.length);
                        for (int i2 = 0; i2 < a5.length; ++i2) {
                            dw.writeLong(a5[i2]);
                        }
                    }
                    break;
                }
                case 's': {
                    dw.writeByte(Serializer.TYPE_SHORT);
                    dw.writeRawByte(arrayDimensions);
                    if (arrayDimensions == 1) {
                        final short[] a6 = (short[])array;
                        dw.writeInt(a6.length);
                        for (int i3 = 0; i3 < a6.length; ++i3) {
                            dw.writeChar(a6[i3]);
                        }
                        return;
                    }
                    break;
                }
                case 'z': {
                    dw.writeByte(Serializer.TYPE_BOOLEAN);
                    dw.writeRawByte(arrayDimensions);
                    if (arrayDimensions == 1) {
                        final boolean[] a7 = (boolean[])array;
                        dw.writeInt(a7.length);
                        for (int i4 = 0; i4 < a7.length; ++i4) {
                            dw.writeBoolean(a7[i4]);
                        }
                        return;
                    }
                    break;
                }
                default: {
                    throw new Exception("Unsupported array type: " + elementType);
                }
            }
        }
    }
    
    /**
     * Reads what follows TYPE_ARRAY, mirroring writeArray: the element code, the dimension byte,
     * the int count, then the elements into a new primitive or String array.
     */
    private static Object readArray(final DataReader dr) throws Exception {
        final byte elementType = dr.readByte();
        final byte dim = dr.readByte();
        if (dim > 1) {
            throw new Exception("Only single dimension arrays supported");
        }
        final int size = dr.readInt();
        // A negative count from the stream is rejected before any array is allocated.
        if (size < 0) {
            throw new Exception("Invalid array size");
        }
        if (elementType == Serializer.TYPE_BYTE) {
            final byte[] a = new byte[size];
            for (int i = 0; i < size; ++i) {
                a[i] = dr.readByte();
            }
            return a;
        }
        if (elementType == Serializer.TYPE_CHAR) {
            final char[] a2 = new char[size];
            for (int i = 0; i < size; ++i) {
                a2[i] = dr.readChar();
            }
            return a2;
        }
        if (elementType == Serializer.TYPE_BOOLEAN) {
            final boolean[] a3 = new boolean[size];
            for (int i = 0; i < size; ++i) {
                a3[i] = dr.readBoolean();
            }
            return a3;
        }
        if (elementType == Serializer.TYPE_SHORT) {
            final short[] a4 = new short[size];
            for (int i = 0; i < size; ++i) {
                a4[i] = dr.readShort();
            }
            return a4;
        }
        if (elementType == Serializer.TYPE_INT) {
            final int[] a5 = new int[size];
            for (int i = 0; i < size; ++i) {
                a5[i] = dr.readInt();
            }
            return a5;
        }
        if (elementType == Serializer.TYPE_LONG) {
            final long[] a6 = new long[size];
            for (int i = 0; i < size; ++i) {
                a6[i] = dr.readLong();
            }
            return a6;
        }
        if (elementType == Serializer.TYPE_STRING) {
            final String[] a7 = new String[size];
            for (int i = 0; i < size; ++i) {
                a7[i] = readString(dr);
            }
            return a7;
        }
        throw new Exception("Supported array type");
    }
    
    /**
     * Decodes one value from the start of the buffer; any bytes after it are ignored.
     */
    public static Object deserialize(final byte[] array) throws Exception {
        final ByteArrayInputStream bis = new ByteArrayInputStream(array);
        final DataReader dr = new DataReader(bis);
        final Object ret = Serializer.readValue(dr);
        dr.close();
        return ret;
    }
    
    /**
     * Reads one type code and dispatches on it. The reader is left just after the value, which
     * lets SerialObject.readFrom call this once per field.
     */
    public static Object readValue(final DataReader dr) throws Exception {
        final byte type = dr.readByte();
        if (type == Serializer.TYPE_NULL) {
            return null;
        }
        if (type == Serializer.TYPE_BYTE) {
            return new Byte(dr.readByte());
        }
        if (type == Serializer.TYPE_BOOLEAN) {
            return new Boolean(dr.readBoolean());
        }
        if (type == Serializer.TYPE_CHAR) {
            return new Character(dr.readChar());
        }
        if (type == Serializer.TYPE_SHORT) {
            return new Short(dr.readShort());
        }
        // The three unsigned codes are recognised only so they can be rejected.
        if (type == Serializer.TYPE_UNSIGNED_1 || type == Serializer.TYPE_UNSIGNED_3 || type == Serializer.TYPE_UNSIGNED_2) {
            throw new Exception("Unsigned values not supported on Java");
        }
        if (type == Serializer.TYPE_INT) {
            return new Integer(dr.readInt());
        }
        if (type == Serializer.TYPE_LONG) {
            return new Long(dr.readLong());
        }
        // Strings and exceptions share one layout, a length-prefixed byte string, handled together
        // in the else branch.
        if (type != Serializer.TYPE_STRING && type != Serializer.TYPE_EXCEPTION) {
            if (type == Serializer.TYPE_VECTOR) {
                final Vector v = new Vector();
                // The element count is a signed short, so a negative count yields an empty vector.
                // Each element is a full tagged value, possibly another vector or object.
                final short size = dr.readShort();
                for (int i = 0; i < size; ++i) {
                    final Object nextVal = readValue(dr);
                    v.addElement(nextVal);
                }
                return v;
            }
            if (type == Serializer.TYPE_ARRAY) {
                return readArray(dr);
            }
            if (type != Serializer.TYPE_OBJECT) {
                throw new Exception("Unsupported type, IX-M cannot derialize");
            }
            String className = readString(dr);
            className = className.replace('+', '.');
            final Class cls = Class.forName(className);
            // Only concrete SerialObject classes are built. newInstance needs a public no-argument
            // constructor, which SecurityAlert and SecurityCam have by default.
            if (cls.isInterface() || !SerialObject.class.isAssignableFrom(cls)) {
                throw new Exception("Unsupported type: " + className);
            }
            final SerialObject so = (SerialObject)cls.newInstance();
            so.readFrom(dr);
            return so;
        }
        else {
            final String msg = readString(dr);
            if (type == Serializer.TYPE_STRING) {
                return msg;
            }
            // An exception value is returned as an Exception object carrying the message, not
            // thrown, so callers must test for it.
            return new Exception(msg);
        }
    }
    
    /**
     * The length comes from the 7-bit prefix that writeLength produces, and the bytes are decoded
     * with the platform default charset.
     */
    private static String readString(final DataReader dr) throws Exception {
        final int size = readLength(dr);
        final byte[] bytes = new byte[size];
        dr.readRaw(bytes, 0, bytes.length);
        return new String(bytes);
    }
    
    private static int countDimensions(final Class cls) {
        final String typeName = cls.getName();
        int count = 0;
        final char[] chars = typeName.toCharArray();
        for (int i = 0; i < chars.length && chars[i] == '['; ++i) {
            ++count;
        }
        return count;
    }
    
    private static int dimensionsOf(final Object obj) {
        final Class cls = obj.getClass();
        return countDimensions(cls);
    }
    
    /**
     * Skips the '[' prefix. For [Ljava.lang.String; it cuts off the L and the trailing ';' to get
     * java.lang.String, and for [B it returns the lowercased letter b.
     */
    private static String elementTypeName(final Class cls) throws Exception {
        final String typeName = cls.getName();
        final char[] chars = typeName.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] != '[') {
                switch (chars[i]) {
                    case 'L': {
                        return typeName.substring(i + 1, typeName.length() - 1);
                    }
                    default: {
                        return new StringBuffer().append(chars[i]).toString().toLowerCase();
                    }
                }
            }
        }
        throw new Exception("Internal parser exception");
    }
    
    /**
     * Writes the length seven bits at a time, low group first, with the high bit set on every byte
     * but the last. For 300 it writes 300|0x80, carrying low bits 44 with the continuation flag,
     * then 300>>7 = 2.
     */
    private static void writeLength(final int length, final DataWriter dw) throws Exception {
        int num;
        for (num = length; num >= 128; num >>= 7) {
            dw.writeByte(num | 0x80);
        }
        dw.writeByte(num);
    }
    
    /**
     * Reverses writeLength: the bytes 0xAC and 0x02 give 44 + (2 << 7) = 300.
     */
    private static int readLength(final DataReader dr) throws Exception {
        int num = 0;
        int shift = 0;
        byte sbyte;
        do {
            // Five 7-bit groups already cover 32 bits, so reaching a sixth byte, at shift 35, is
            // reported as a malformed length.
            if (shift == 35) {
                throw new Exception("Format_Bad7BitInt32");
            }
            sbyte = dr.readByte();
            num |= (sbyte & 0x7F) << shift;
            shift += 7;
        } while ((sbyte & 0x80) != 0x0);
        return num;
    }
    
    /**
     * These codes are shared by the writer and the reader. Changing any value breaks data encoded
     * with the old value.
     */
    public static byte TYPE_BYTE = 1;
    public static byte TYPE_BOOLEAN = 3;
    public static byte TYPE_CHAR = 4;
    public static byte TYPE_SHORT = 8;
    public static byte TYPE_UNSIGNED_1 = 9;
    public static byte TYPE_LONG = 10;
    public static byte TYPE_UNSIGNED_2 = 11;
    public static byte TYPE_STRING = 12;
    public static byte TYPE_OBJECT = 13;
    public static byte TYPE_ARRAY = 14;
    public static byte TYPE_NULL = 16;
    public static byte TYPE_INT = 17;
    public static byte TYPE_UNSIGNED_3 = 18;
    public static byte TYPE_EXCEPTION = 19;
    public static byte TYPE_VECTOR = 20;
}

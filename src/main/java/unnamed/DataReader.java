/*
 * Wraps an input stream so that short, char, int and long values are read low byte first, while
 * single-byte and boolean reads pass straight through to DataInputStream. Each multi-byte read
 * fills the shared eight-byte buffer with readFully and rebuilds the value from it. readFully
 * throws at end of stream rather than returning part of a value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads multi-byte values in little-endian order.
public final class DataReader
{
  public final InputStream source;
  public final DataInputStream data;
  public final byte[] workBuffer;

  public DataReader(InputStream dataInput)
  {
    this.source = dataInput;
    this.data = new DataInputStream(dataInput);
    this.workBuffer = new byte[8];
  }

  public final void close()
    throws IOException
  {
    this.data.close();
  }

  /**
   * Reads from the underlying stream and bypasses the data wrapper. It may return fewer bytes than
   * asked for, or -1 at end of stream.
   */
  public final int readRaw(byte[] dest, int offset, int length)
    throws IOException
  {
    return this.source.read(dest, offset, length);
  }

  public final boolean readBoolean()
    throws IOException
  {
    return this.data.readBoolean();
  }

  public final byte readByte()
    throws IOException
  {
    return this.data.readByte();
  }

  public final char readChar()
    throws IOException
  {
    this.data.readFully(this.workBuffer, 0, 2);
    // Example: the bytes 0x34 then 0x12 give the char 0x1234.
    return (char)((this.workBuffer[1] & 0xFF) << 8 | this.workBuffer[0] & 0xFF);
  }

  public final int readInt()
    throws IOException
  {
    this.data.readFully(this.workBuffer, 0, 4);
    // The top byte is left unmasked so its sign carries into the result; the bytes FF FF FF FF
    // give -1.
    return this.workBuffer[3] << 24 | (this.workBuffer[2] & 0xFF) << 16 | (this.workBuffer[1] & 0xFF) << 8 | this.workBuffer[0] & 0xFF;
  }

  public final long readLong()
    throws IOException
  {
    this.data.readFully(this.workBuffer, 0, 8);

    return (long)this.workBuffer[7] << 56 | (long)(this.workBuffer[6] & 0xFF) << 48 | (long)(this.workBuffer[5] & 0xFF) << 40 | (long)(this.workBuffer[4] & 0xFF) << 32 | (long)(this.workBuffer[3] & 0xFF) << 24 | (long)(this.workBuffer[2] & 0xFF) << 16 | (long)(this.workBuffer[1] & 0xFF) << 8 | this.workBuffer[0] & 0xFF;
  }

  public final short readShort()
    throws IOException
  {
    this.data.readFully(this.workBuffer, 0, 2);
    return (short)((this.workBuffer[1] & 0xFF) << 8 | this.workBuffer[0] & 0xFF);
  }
}

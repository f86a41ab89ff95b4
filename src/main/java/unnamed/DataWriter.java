/*
 * Mirrors DataReader. Multi-byte values are split into the eight-byte buffer lowest byte first and
 * written in a single call, while bytes, booleans and byte arrays go straight to DataOutputStream.
 * The same buffer is reused by every multi-byte write, so its contents only matter during the call
 * that fills it.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Writes multi-byte values in little-endian order.
public final class DataWriter
{
  public final DataOutputStream out;
  public final byte[] workBuffer;

  public DataWriter(OutputStream dataOutput)
  {
    this.out = new DataOutputStream(dataOutput);
    this.workBuffer = new byte[8];
  }

  public final void close()
    throws IOException
  {
    this.out.close();
  }

  public final synchronized void writeRawByte(int value)
    throws IOException
  {
    this.out.write(value);
  }

  public final void writeBytes(byte[] value)
    throws IOException
  {
    this.out.write(value, 0, value.length);
  }

  public final synchronized void writeRange(byte[] buffer, int offset, int length)
    throws IOException
  {
    this.out.write(buffer, offset, length);
  }

  public final void writeBoolean(boolean b)
    throws IOException
  {
    this.out.writeBoolean(b);
  }

  public final void writeByte(int value)
    throws IOException
  {
    this.out.writeByte(value);
  }

  public final void writeShort(int value)
    throws IOException
  {
    this.workBuffer[0] = (byte)value;
    // Only the low 16 bits of value are written; 0x1234 goes out as 0x34 and then 0x12.
    this.workBuffer[1] = (byte)(value >> 8);
    this.out.write(this.workBuffer, 0, 2);
  }

  public final void writeInt(int value)
    throws IOException
  {
    // Example: 0x01020304 is written as 04 03 02 01, and DataReader.readInt turns those bytes back
    // into the same int.
    this.workBuffer[0] = (byte)value;
    this.workBuffer[1] = (byte)(value >> 8);
    this.workBuffer[2] = (byte)(value >> 16);
    this.workBuffer[3] = (byte)(value >> 24);
    this.out.write(this.workBuffer, 0, 4);
  }

  public final void writeLong(long value)
    throws IOException
  {
    // Casting to byte keeps only the low eight bits of each shift, so byte i holds bits 8i through
    // 8i+7 of the value.
    this.workBuffer[0] = (byte)value;
    this.workBuffer[1] = (byte)(value >> 8);
    this.workBuffer[2] = (byte)(value >> 16);
    this.workBuffer[3] = (byte)(value >> 24);
    this.workBuffer[4] = (byte)(value >> 32);
    this.workBuffer[5] = (byte)(value >> 40);
    this.workBuffer[6] = (byte)(value >> 48);
    this.workBuffer[7] = (byte)(value >> 56);
    this.out.write(this.workBuffer, 0, 8);
  }

  public final void writeChar(int value)
    throws IOException
  {
    // Uses the same layout as writeShort: a char is stored as two little-endian bytes.
    this.workBuffer[0] = (byte)value;
    this.workBuffer[1] = (byte)(value >> 8);
    this.out.write(this.workBuffer, 0, 2);
  }
}

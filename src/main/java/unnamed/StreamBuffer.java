package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;

/**
 * Manages a buffer containing frames for a live video stream. The
 * buffer is continually refreshed via a thread.
 *
 */
public final class StreamBuffer implements Runnable
{
    /**
     * Volatile because stop is called from the UI thread while run polls the flag.
     */
    private volatile boolean stopped;
    private Vector frames = new Vector();

    public Throwable error;
    private long accountId;
    private int cameraKey;

    /**
     * Creates a buffer that fetches a live video stream from
     * a security sensor. This will startup a thread to contact
     * the security service and continually download
     * data into the buffer.
     *
     * @param cameraKey <code>int</code>. The camera to display.
     */
    public StreamBuffer(int cameraKey)
    {
        accountId = ServiceTask.accountId;
        this.cameraKey = cameraKey;
        new Thread(this).start();
    }

    /**
     * Gets the next video frame in the stream.
     *
     * @return <code>byte[]</code>. The frame data.
     */
    public final byte[] nextFrame()
    {
        // Works as a queue: frames are removed as they are read. Returns null when none are
        // waiting.
        if (frames.size() == 0) return null;
        byte[] frame = null;
        synchronized(frames)
        {
            frame = (byte[])frames.elementAt(0);
            frames.removeElementAt(0);
        }
        return frame;
    }

    /**
     * Stops the live video feed and frees up all resources.
     */
    public final void stop()
    {
        stopped = true;
    }

    public final void run()
    {
        boolean firstTime = true;
        // The stop flag is checked at the start of each pass. The stream is closed on the next
        // pass, up to about a second after stop.
        while(true)
        {
            try
            {
                if (stopped)
                {
                    SecurityService.stopStream(accountId, cameraKey);
                    return;
                }
                if (firstTime)
                {
                    // The stream is started once, before the first snapshot is requested.
                    SecurityService.startStream(accountId, cameraKey);
                    firstTime = false;
                }
                byte[] data = SecurityService.getSnapshot(
                    accountId, cameraKey, (byte)5);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataReader dataReader = new DataReader(bis);
                // Snapshot layout: a byte frame count, then for each frame a short length and that
                // many bytes.
                int numFrames = dataReader.readByte();
                for (int i=0;i<numFrames;i++)
                {
                    int frameLen = dataReader.readShort();
                    byte[] frameData = new byte[frameLen];
                    dataReader.readRaw(frameData, 0, frameData.length);
                    synchronized(frames)
                    {
                        frames.addElement(frameData);
                    }
                }
                // One snapshot request per second.
                Thread.sleep(1000);
            }
            catch(Throwable t)
            {
                // An error ends the stream; its closing call is made once
                if (stopped) return;
                // CameraCanvas reads this error to show it. Setting stopped makes the next pass
                // close the stream and return.
                error = t;
                stopped = true;
            }
        }
    }
}

/*
 * Fetches an alert's movie clip in a background thread started by the constructor. It asks the
 * service to prepare the clip, polls until it is ready, then downloads it in chunks and appends
 * each decoded frame to frames. Readers walk that vector by frameIndex through nextFrame without
 * removing anything, so rewind can replay loaded frames. Progress is published through status,
 * completion through finished and failure through error.
 */
package unnamed;

import PeldaVio.SecurityAlert;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class MovieLoader implements Runnable
{
    private volatile boolean stopped, finished;
    private Vector frames = new Vector();

    public String status = "Connecting...";
    /**
     * Count of frames handed out, which is also the index of the next one.
     */
    public int frameIndex;
    public Throwable error;
    private long accountId;
    private SecurityAlert alert;

    public MovieLoader(SecurityAlert alert)
    {
        this.alert = alert;
        accountId = ServiceTask.accountId;
        new Thread(this).start();
    }

    public final byte[] nextFrame()
    {
        // Returns null both before any frame arrives and when playback has caught up with loading.
        if (frames.size() == 0 || frameIndex >= frames.size())
        {
            return null;
        }
        byte[] frame = null;
        synchronized(frames)
        {
            frame = (byte[])frames.elementAt(frameIndex);
            frameIndex++;
        }
        return frame;
    }

    public final void stop()
    {
        stopped = true;
    }

    public final void rewind()
    {
        frameIndex = 0;
    }

    public final boolean isAtEnd()
    {
        // True only when downloading is over and every loaded frame has been handed out.
        return finished && frameIndex >= frames.size();
    }

    public final void run()
    {
        try
        {
            // Prepare a movie clip for the alert on the server
            SecurityService.updateAlert(accountId, alert);

            // Wait for the movie clip to be ready
            boolean clipReady = false;
            int attempts = 0;
            status = "Waiting for movie clip";
            while(!clipReady)
            {
                clipReady =
                    SecurityService.checkAlert(accountId, alert);
                Thread.sleep(500);
                // Check for a timeout condition
                if (++attempts > 30) // 15s
                {
                    throw new Exception("Timeout waiting for movie");
                }
            }

            // pos and end both advance by 5 per chunk, giving 0 and 5, then 5 and 10, until the
            // service returns an empty reply.
            int pos = 0;
            int end = 5;
            // Buffer the frames in chunks, caching the data
            status = "Loading movie clip...";
            int width = SplashCanvas.width;
            while(!stopped)
            {
                byte[] data = SecurityService.getAlertClip(
                    accountId, width, alert, pos, end);
                if (data.length == 0)
                {
                    status = "Movie loaded";
                    finished = true;
                    break;
                }
                else
                {
                    pos += 5;
                    end += 5;
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    DataReader dataReader = new DataReader(bis);
                    // Chunk layout is an int frame count, then for each frame an int length
                    // followed by that many bytes.
                    int numFrames = dataReader.readInt();
                    for (int i=0;i<numFrames;i++)
                    {
                        int frameLen = dataReader.readInt();
                        byte[] frameData = new byte[frameLen];
                        dataReader.readRaw(frameData, 0, frameData.length);
                        synchronized(frames)
                        {
                            frames.addElement(frameData);
                        }
                    }
                }
                status = "Buffering...";
                Thread.sleep(250);
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            // Kept for the canvas to report.
            error = t;
        }
    }
}

/*
 * Gives each remote operation a typed static method. Every call passes ServiceCall.send the
 * current host, the session number, an operation code and its arguments boxed in an Object array,
 * then casts the reply to the expected type. ServiceTask changes serviceHost at run time, first
 * while probing and then to the host named in the account info, so each call goes wherever the
 * last assignment points. The byte counters come straight from ServiceCall.
 */
package unnamed;

import PeldaVio.SecurityAlert;
import PeldaVio.SecurityCam;

import java.util.Vector;

public final class SecurityService
{
  /**
   * ServiceTask sets this before its first request, either while probing or after login.
   */
  public static String serviceHost = "devhost.example";

  /**
   * Sent unchanged with every request.
   */
  private static int sessionId = -205174154;

  public static long getBytesReceived()
  {
    return ServiceCall.getBytesReceived();
  }

  public static long getBytesSent() {
    return ServiceCall.getBytesSent();
  }

  public static long login(String userName, String password) throws Exception {
    // Unboxes the Long reply. A reply of any other type throws ClassCastException, and ServiceTask
    // reports that as an error.
    return ((Long)ServiceCall.send(serviceHost, sessionId, 3, new Object[] { userName, password })).longValue();
  }

  public static void setCamActive(long accountId, int cameraKey, boolean enabled) throws Exception {
    // Primitives are wrapped because the argument array holds only objects.
    ServiceCall.send(serviceHost, sessionId, 7, new Object[] { new Long(accountId), new Integer(cameraKey), new Boolean(enabled) });
  }

  public static Vector getCameras(long accountId) throws Exception {
    return (Vector)ServiceCall.send(serviceHost, sessionId, 9, new Object[] { new Long(accountId) });
  }

  public static void uploadSettings(long accountId, int cameraKey, int[] aData) throws Exception {
    ServiceCall.send(serviceHost, sessionId, 13, new Object[] { new Long(accountId), new Integer(cameraKey), aData });
  }

  public static void startStream(long accountId, int cameraKey) throws Exception {
    ServiceCall.send(serviceHost, sessionId, 15, new Object[] { new Long(accountId), new Integer(cameraKey) });
  }

  public static void stopStream(long accountId, int cameraKey) throws Exception {
    ServiceCall.send(serviceHost, sessionId, 16, new Object[] { new Long(accountId), new Integer(cameraKey) });
  }

  public static byte[] getSnapshot(long accountId, int cameraKey, byte maxFrames) throws Exception {
    // maxFrames is sent as a Byte, so it is limited to the range -128 to 127.
    return (byte[])ServiceCall.send(serviceHost, sessionId, 18, new Object[] { new Long(accountId), new Integer(cameraKey), new Byte(maxFrames) });
  }

  public static long getLastAlertTime(long accountId) throws Exception
  {
    // The poll compares this value with the one it got before in order to notice new alerts.
    return ((Long)ServiceCall.send(serviceHost, sessionId, 19, new Object[] { new Long(accountId) })).longValue();
  }

  public static SecurityAlert getAlert(long accountId) throws Exception {
    return (SecurityAlert)ServiceCall.send(serviceHost, sessionId, 20, new Object[] { new Long(accountId) });
  }

  public static Vector getAlerts(long accountId) throws Exception {
    return (Vector)ServiceCall.send(serviceHost, sessionId, 21, new Object[] { new Long(accountId) });
  }

  public static void updateAlert(long accountId, SecurityAlert alert) throws Exception {
    ServiceCall.send(serviceHost, sessionId, 28, new Object[] { new Long(accountId), alert });
  }

  public static boolean checkAlert(long accountId, SecurityAlert alert) throws Exception {
    return ((Boolean)ServiceCall.send(serviceHost, sessionId, 30, new Object[] { new Long(accountId), alert })).booleanValue();
  }

  public static byte[] getAlertClip(long accountId, int screenWidth, SecurityAlert alert, int startFrame, int endFrame) throws Exception {
    return (byte[])ServiceCall.send(serviceHost, sessionId, 32, new Object[] { new Long(accountId), new Integer(screenWidth), alert, new Integer(startFrame), new Integer(endFrame) });
  }

  public static String[] getCameraInfo(long accountId) throws Exception {
    return (String[])ServiceCall.send(serviceHost, sessionId, 37, new Object[] { new Long(accountId) });
  }

  public static SecurityCam connect()
    throws Exception
  {
    // Sends no arguments. ServiceTask uses this call only to check that the current host answers,
    // and ignores the returned camera.
    return (SecurityCam)ServiceCall.send(serviceHost, sessionId, 22, new Object[0]);
  }
}

package unnamed;

import PeldaVio.SecurityAlert;
import PeldaVio.SecurityCam;

import java.util.Vector;

public final class SecurityService
{
  public static String serviceHost = "devhost.example";

  private static int channelKey = -205174154;

  public static long getStorageUsed()
  {
    return ServiceCall.getBytesReceived();
  }

  public static long getStorageFree() {
    return ServiceCall.getBytesSent();
  }

  public static long login(String userName, String password) throws Exception {
    return ((Long)ServiceCall.send(serviceHost, channelKey, 3, new Object[] { userName, password })).longValue();
  }

  public static void setCamActive(long accountId, int camIndex, boolean enabled) throws Exception {
    ServiceCall.send(serviceHost, channelKey, 7, new Object[] { new Long(accountId), new Integer(camIndex), new Boolean(enabled) });
  }

  public static Vector getCameras(long accountId) throws Exception {
    return (Vector)ServiceCall.send(serviceHost, channelKey, 9, new Object[] { new Long(accountId) });
  }

  public static void uploadSettings(long accountId, int camIndex, int[] aData) throws Exception {
    ServiceCall.send(serviceHost, channelKey, 13, new Object[] { new Long(accountId), new Integer(camIndex), aData });
  }

  public static void acknowledgeAlert(long accountId, int alertId) throws Exception {
    ServiceCall.send(serviceHost, channelKey, 15, new Object[] { new Long(accountId), new Integer(alertId) });
  }

  public static void dismissAlert(long accountId, int alertId) throws Exception {
    ServiceCall.send(serviceHost, channelKey, 16, new Object[] { new Long(accountId), new Integer(alertId) });
  }

  public static byte[] getSnapshot(long accountId, int camIndex, byte imageId) throws Exception {
    return (byte[])ServiceCall.send(serviceHost, channelKey, 18, new Object[] { new Long(accountId), new Integer(camIndex), new Byte(imageId) });
  }

  public static long getLastAlertTime(long accountId) throws Exception
  {
    return ((Long)ServiceCall.send(serviceHost, channelKey, 19, new Object[] { new Long(accountId) })).longValue();
  }

  public static SecurityAlert getAlert(long accountId) throws Exception {
    return (SecurityAlert)ServiceCall.send(serviceHost, channelKey, 20, new Object[] { new Long(accountId) });
  }

  public static Vector getAlerts(long accountId) throws Exception {
    return (Vector)ServiceCall.send(serviceHost, channelKey, 21, new Object[] { new Long(accountId) });
  }

  public static void updateAlert(long accountId, SecurityAlert alert) throws Exception {
    ServiceCall.send(serviceHost, channelKey, 28, new Object[] { new Long(accountId), alert });
  }

  public static boolean checkAlert(long accountId, SecurityAlert alert) throws Exception {
    return ((Boolean)ServiceCall.send(serviceHost, channelKey, 30, new Object[] { new Long(accountId), alert })).booleanValue();
  }

  public static byte[] getAlertClip(long accountId, int camIndex, SecurityAlert alert, int startTime, int endTime) throws Exception {
    return (byte[])ServiceCall.send(serviceHost, channelKey, 32, new Object[] { new Long(accountId), new Integer(camIndex), alert, new Integer(startTime), new Integer(endTime) });
  }

  public static String[] getCameraInfo(long accountId) throws Exception {
    return (String[])ServiceCall.send(serviceHost, channelKey, 37, new Object[] { new Long(accountId) });
  }

  public static SecurityCam connect()
    throws Exception
  {
    return (SecurityCam)ServiceCall.send(serviceHost, channelKey, 22, new Object[0]);
  }
}

/*
 * Stand-in for the camera security service that the app's SecurityService posts to.
 * It is not that service: a small working replacement, written from the client's own calls,
 * so that the app can be run and tested on this machine.
 *
 * Start (after the build):  java -cp target/classes stubs/CamService.java stubs/accounts.txt
 * It listens on 127.0.0.1:8215; the app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8215.
 * Accounts and webcams come from the data file. A line on standard input naming a webcam raises a
 * motion alert on it. With --no-direct it turns the direct address away, so that the app falls back to /cam/.
 */

import PeldaVio.SecurityAlert;
import PeldaVio.SecurityCam;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.Serializer;

public class CamService implements Runnable
{
    static final int PORT = 8215;
    // 100-nanosecond ticks from 0001-01-01 to 1970-01-01
    static final long EPOCH_TICKS = 621355968000000000L;
    static final int CLIP_FRAMES = 12;

    private Vector accounts = new Vector();
    private Hashtable clips = new Hashtable();
    private Hashtable lastSnapshot = new Hashtable();
    private boolean noDirect;
    private ServerSocket server;

    static class Account
    {
        String userName, password;
        long id;
        Vector cams = new Vector();
        Vector alerts = new Vector(); // newest first
    }

    static class Clip
    {
        long readyAt;
        Vector frames = new Vector();
    }

    public static void main(String[] args) throws Exception
    {
        CamService service = new CamService();
        service.noDirect = args.length > 1 && args[1].equals("--no-direct");
        service.load(args[0]);
        service.server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(service).start();
        System.out.println("Camera service stand-in listening on 127.0.0.1:" + PORT);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.trim().length() > 0) service.raiseAlert(line.trim());
        }
    }

    void load(String fileName) throws Exception
    {
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        String line;
        while ((line = in.readLine()) != null)
        {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("account"))
            {
                Account a = new Account();
                a.userName = f[1];
                a.password = f[2];
                a.id = Long.parseLong(f[3]);
                accounts.addElement(a);
            }
            else if (f[0].equals("camera"))
            {
                SecurityCam cam = new SecurityCam();
                cam.cameraKey = Integer.parseInt(f[2]);
                cam.cameraName = f[3];
                cam.sensitivity = Integer.parseInt(f[4]);
                cam.alertDelay = Integer.parseInt(f[5]);
                cam.enabled = f[6].equals("on");
                cam.location = "";
                account(Long.parseLong(f[1])).cams.addElement(cam);
            }
        }
        in.close();
    }

    synchronized void raiseAlert(String cameraName) throws Exception
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            Account a = (Account)accounts.elementAt(i);
            for (int j = 0; j < a.cams.size(); j++)
            {
                SecurityCam cam = (SecurityCam)a.cams.elementAt(j);
                if (!cam.cameraName.equals(cameraName)) continue;
                long now = System.currentTimeMillis();
                SecurityAlert alert = new SecurityAlert();
                alert.cameraKey = cam.cameraKey;
                alert.timestamp = EPOCH_TICKS + now * 10000L;
                alert.payload = render(cam.cameraName, now, 0);
                a.alerts.insertElementAt(alert, 0);
                System.out.println("alert raised on " + cameraName);
                return;
            }
        }
        System.out.println("no webcam named " + cameraName);
    }

    // One HTTP request a connection; the request line holds the full address, as a client sends it to a proxy.
    public void run()
    {
        try
        {
            Socket socket = server.accept();
            new Thread(this).start();
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            String path = request[1].substring(request[1].indexOf("//") + 2);
            path = path.indexOf('/') < 0 ? "" : path.substring(path.indexOf('/'));
            String host = null;
            int length = 0;
            String header;
            while ((header = readLine(in)).length() > 0)
            {
                String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
                String value = header.substring(header.indexOf(':') + 1).trim();
                if (name.equals("host")) host = value;
                if (name.equals("content-length")) length = Integer.parseInt(value);
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            OutputStream out = socket.getOutputStream();
            if (noDirect && !path.startsWith("/cam/"))
            {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            }
            else
            {
                byte[] reply = handle(body, host, path);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes());
                out.write(reply);
            }
            out.flush();
            socket.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    synchronized byte[] handle(byte[] body, String host, String path) throws Exception
    {
        DataReader in = new DataReader(new ByteArrayInputStream(body));
        in.readByte(); // protocol version
        in.readInt(); // session key
        int command = in.readByte();
        int count = in.readByte();
        Object[] p = new Object[count];
        for (int i = 0; i < count; i++) p[i] = Serializer.readValue(in);
        System.out.println("command " + command + " to " + host + path);
        try
        {
            return encode(call(command, p, host));
        }
        catch (Exception e)
        {
            // an exception reply: type 19, then the message as a string is written
            byte[] reply = Serializer.serialize(e.getMessage());
            reply[0] = Serializer.TYPE_EXCEPTION;
            return reply;
        }
    }

    Object call(int command, Object[] p, String host) throws Exception
    {
        if (command == 22) return null;
        if (command == 3)
        {
            for (int i = 0; i < accounts.size(); i++)
            {
                Account a = (Account)accounts.elementAt(i);
                if (a.userName.equals(p[0]) && a.password.equals(p[1])) return Long.valueOf(a.id);
            }
            throw new Exception("Invalid user name or password");
        }
        Account a = account(((Long)p[0]).longValue());
        switch (command)
        {
        case 37:
            String name = host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
            return new String[] { a.userName, name + ":" + PORT, name + "/cam" };
        case 9:
            return a.cams;
        case 7:
            cam(a, p[1]).enabled = ((Boolean)p[2]).booleanValue();
            return null;
        case 13:
            int[] data = (int[])p[2];
            SecurityCam cam = cam(a, p[1]);
            cam.sensitivity = data[0];
            cam.alertDelay = data[1];
            return null;
        case 15:
            System.out.println("stream opened on " + cam(a, p[1]).cameraName);
            return null;
        case 16:
            System.out.println("stream closed on " + cam(a, p[1]).cameraName);
            return null;
        case 18:
            cam = cam(a, p[1]);
            if (!cam.enabled) throw new Exception("Webcam " + cam.cameraName + " is offline");
            // the webcam takes two frames a second: the frames since the last call, at most as many as asked for
            long now = System.currentTimeMillis();
            Long last = (Long)lastSnapshot.get(cam);
            lastSnapshot.put(cam, Long.valueOf(now));
            int frames = (int)Math.min(((Byte)p[2]).byteValue(), last == null ? 1 : Math.max(1, (now - last.longValue()) / 500));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataWriter dw = new DataWriter(bos);
            dw.writeByte(frames);
            for (int i = 0; i < frames; i++)
            {
                byte[] frame = render(cam.cameraName, now - (frames - 1 - i) * 500L, i);
                dw.writeShort(frame.length);
                dw.writeBytes(frame);
            }
            return bos.toByteArray();
        case 19:
            return Long.valueOf(a.alerts.size() == 0 ? 0L : ((SecurityAlert)a.alerts.elementAt(0)).timestamp);
        case 20:
            return a.alerts.size() == 0 ? null : a.alerts.elementAt(0);
        case 21:
            return a.alerts;
        case 28:
            SecurityAlert alert = alert(a, p[1]);
            Clip clip = new Clip();
            long at = (alert.timestamp - EPOCH_TICKS) / 10000L;
            for (int i = 0; i < CLIP_FRAMES; i++)
            {
                clip.frames.addElement(render(camName(a, alert.cameraKey), at + (i - CLIP_FRAMES / 2) * 500L, i));
            }
            clip.readyAt = System.currentTimeMillis() + 1000L;
            clips.put(Long.valueOf(alert.timestamp), clip);
            return null;
        case 30:
            clip = (Clip)clips.get(Long.valueOf(alert(a, p[1]).timestamp));
            return Boolean.valueOf(clip != null && System.currentTimeMillis() >= clip.readyAt);
        case 32:
            clip = (Clip)clips.get(Long.valueOf(alert(a, p[2]).timestamp));
            if (clip == null) throw new Exception("No movie clip prepared for this alert");
            int start = ((Integer)p[3]).intValue();
            int end = Math.min(((Integer)p[4]).intValue(), clip.frames.size());
            if (start >= end) return new byte[0];
            bos = new ByteArrayOutputStream();
            dw = new DataWriter(bos);
            dw.writeInt(end - start);
            for (int i = start; i < end; i++)
            {
                byte[] frame = (byte[])clip.frames.elementAt(i);
                dw.writeInt(frame.length);
                dw.writeBytes(frame);
            }
            return bos.toByteArray();
        }
        throw new Exception("Unknown command " + command);
    }

    Account account(long id) throws Exception
    {
        for (int i = 0; i < accounts.size(); i++)
        {
            Account a = (Account)accounts.elementAt(i);
            if (a.id == id) return a;
        }
        throw new Exception("Unknown account " + id);
    }

    SecurityCam cam(Account a, Object key) throws Exception
    {
        for (int i = 0; i < a.cams.size(); i++)
        {
            SecurityCam cam = (SecurityCam)a.cams.elementAt(i);
            if (cam.cameraKey == ((Integer)key).intValue()) return cam;
        }
        throw new Exception("Unknown webcam " + key);
    }

    String camName(Account a, int key) throws Exception
    {
        return cam(a, Integer.valueOf(key)).cameraName;
    }

    SecurityAlert alert(Account a, Object sent) throws Exception
    {
        for (int i = 0; i < a.alerts.size(); i++)
        {
            SecurityAlert alert = (SecurityAlert)a.alerts.elementAt(i);
            if (alert.timestamp == ((SecurityAlert)sent).timestamp) return alert;
        }
        throw new Exception("Unknown alert");
    }

    // Encodes a reply as Serializer.readValue reads it; a vector is written here, since the client can't write one.
    static byte[] encode(Object value) throws Exception
    {
        if (!(value instanceof Vector)) return Serializer.serialize(value);
        Vector v = (Vector)value;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataWriter dw = new DataWriter(bos);
        dw.writeByte(Serializer.TYPE_VECTOR);
        dw.writeShort(v.size());
        for (int i = 0; i < v.size(); i++) dw.writeBytes(Serializer.serialize(v.elementAt(i)));
        return bos.toByteArray();
    }

    // A webcam picture: the camera's name and the time, on a background that moves with the frame.
    static byte[] render(String cameraName, long time, int frame) throws Exception
    {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 60, 80));
        g.fillRect(0, 0, 160, 120);
        g.setColor(new Color(90, 140, 90));
        g.fillRect((int)((time / 100 + frame * 13) % 140), 70, 20, 20);
        g.setColor(Color.WHITE);
        g.drawString(cameraName, 8, 30);
        g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(time)), 8, 50);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bos);
        return bos.toByteArray();
    }

    static String readLine(InputStream in) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char)c);
        return sb.toString();
    }
}

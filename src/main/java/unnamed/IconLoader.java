/*
 * Loads five icon images from the application's resources into shared static fields that other
 * screens read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconLoader {
    public static void loadIcons() {
        try {
            IconLoader.camsIcon = Image.createImage("/icons/cams.png");
            IconLoader.alertsIcon = Image.createImage("/icons/alerts.png");
            IconLoader.soundIcon = Image.createImage("/icons/sound.png");
            IconLoader.refreshIcon = Image.createImage("/icons/refresh.png");
            IconLoader.dataIcon = Image.createImage("/icons/data.png");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public static Image camsIcon;
    public static Image alertsIcon;
    public static Image soundIcon;
    public static Image refreshIcon;
    public static Image dataIcon;
}

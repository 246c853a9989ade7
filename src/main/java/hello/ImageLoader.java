package hello;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads image resources by name from the root of the jar.
 */
public class ImageLoader
{
    public static Image load(String name) throws IOException
    {
        return Image.createImage("/" + name);
    }
}

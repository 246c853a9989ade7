package hello;

/**
 * Key codes of the device's soft keys and clear key (the emulator's values).
 */
public class KeyCodes
{
    public static final int leftSoftKey = -6;
    public static final int rightSoftKey = -7;
    public static final int clearKey = -8;
}

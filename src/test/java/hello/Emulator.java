package hello;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts hello.Bomber once in MicroEmulator, with no window and an in-memory record store, and
 * hands out its own GameCanvas, whose frame loop runs as in the program.
 */
class Emulator
{
    static synchronized GameCanvas canvas() throws InterruptedException
    {
        if (MIDletBridge.getCurrentMIDlet() == null)
            Headless.main(new String[] {"--appclassloader", "system", "hello.Bomber"});
        // startApp makes the canvas current after main returns
        for (int i = 0; i < 100 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null; i++)
            Thread.sleep(50);
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key, then lets the frame loop run a few frames. */
    static void press(GameCanvas canvas, int key) throws InterruptedException
    {
        canvas.keyPressed(key);
        Thread.sleep(100);
        canvas.keyReleased(key);
        Thread.sleep(100);
    }

    /** Leaves a game through the pause popup's third row, back to the menu. */
    static void quitToMenu(GameCanvas canvas) throws InterruptedException
    {
        press(canvas, KeyCodes.leftSoftKey);
        press(canvas, -2);
        press(canvas, -2);
        press(canvas, -5);
        awaitMenu(canvas);
    }

    /** Waits up to 3 s for the menu, then for returnToMenu, which sets the state before it reads the store. */
    static void awaitMenu(GameCanvas canvas) throws InterruptedException
    {
        for (int i = 0; i < 150 && canvas.state != 1; i++)
            Thread.sleep(20);
        Thread.sleep(100);
    }
}

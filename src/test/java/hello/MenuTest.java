/*
 * Runs the MIDlet's live GameCanvas in the emulator, sending keys through Emulator.press and
 * polling, because the frame loop acts on them on its own schedule. The tests observe state 1
 * while the menu shows and state 2 once a game runs, with menu.screen telling the screens apart.
 * Settings, saved progress and rank records persist between tests. Tests that change them either
 * write them back or leave state the next test's setup can reset.
 */
package hello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Drives the menu through the running program's own GameCanvas: keys go in through keyPressed
 * and the frame loop's updateMenu acts on them.
 */
public class MenuTest
{
    /**
     * The canvas the running MIDlet shows, shared by all tests.
     */
    private GameCanvas canvas;

    @Before
    public void toMainList() throws InterruptedException
    {
        canvas = Emulator.canvas();
        // Waits only for the menu state, on whatever screen is showing, then resets to the main
        // list at cursor 0, so tests don't depend on where the last one stopped.
        await(1, canvas.menu.screen);
        canvas.menu.screen = 0;
        canvas.menu.cursor = 0;
    }

    // Polls until the loop shows the state and menu screen, for up to 5 s.
    private void await(int state, int screen) throws InterruptedException
    {
        for (int i = 0; i < 250 && (canvas.state != state || canvas.menu.screen != screen); i++)
            Thread.sleep(20);
        // After a timeout, these asserts report which of the two values differs.
        assertEquals(state, canvas.state);
        assertEquals(screen, canvas.menu.screen);
    }

    @Test
    public void startsOnMainList()
    {
        assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == canvas);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.menu.screen);
        // FullCanvas puts the canvas in full-screen mode, so it has the whole 220-pixel height.
        assertEquals(220, canvas.getHeight()); // full screen
    }

    @Test
    public void newGameStartsAndPauseReturnsToMenu() throws InterruptedException
    {
        // Cursor 0 and key -5 start a new game: level 1, score 0, 2 lives, health 80.
        Emulator.press(canvas, -5);
        await(2, 0);
        assertEquals(1, canvas.game.levelInfo.index);
        assertEquals(0, canvas.game.score);
        assertEquals(2, canvas.game.player.lives);
        assertEquals(80, canvas.game.player.health);
        // The pause popup opens only once the game is built and playing (phase 0).
        for (int i = 0; i < 250 && (canvas.game == null || canvas.game.phase != 0); i++)
            Thread.sleep(20);
        Emulator.quitToMenu(canvas);
        await(1, 0);
    }

    @Test
    public void continueWithNothingSavedStaysInMenu() throws InterruptedException
    {
        // saveProgress runs from the menu before Continue (cursor 1) is chosen, and the menu must
        // stay on screen 0 instead of starting a game.
        canvas.saveProgress();
        canvas.menu.cursor = 1;
        Emulator.press(canvas, -5);
        await(1, 0);
    }

    @Test
    public void exitQuits()
    {
        Menu menu = new Menu();
        menu.cursor = 6;
        // A standalone Menu, without the canvas: handleInput returns 6 for cursor 6 when only the
        // fifth flag is set.
        assertEquals(6, menu.handleInput(999, false, false, false, false, true, false, false));
    }

    @Test
    public void settingsAreWrittenAndReadBack() throws InterruptedException
    {
        // Cursor 2 opens screen 8. Key -3 lowers the level by one, and volume follows as level
        // times 25; for example, level 3 gives 75.
        canvas.menu.cursor = 2;
        Emulator.press(canvas, -5);
        await(1, 8);
        int level = Menu.soundLevel - 1;
        Emulator.press(canvas, -3);
        assertEquals(level * 25, SoundManager.volume);
        Emulator.press(canvas, -2);
        // Keys -2 and -5 pick the first action key entry, and the next key pressed, '#', is bound
        // to it.
        Emulator.press(canvas, -5);
        Emulator.press(canvas, Canvas.KEY_POUND);
        // Leaving screen 8 writes the settings; a new Menu then reads the key back, and soundLevel
        // is static.
        Emulator.press(canvas, KeyCodes.rightSoftKey);
        await(1, 0);

        Menu menu = new Menu();
        assertEquals(Canvas.KEY_POUND, menu.firstActionKey);
        assertEquals(level, Menu.soundLevel);

        // Puts the settings back for later tests: leaving screen 8 writes them again.
        canvas.menu.firstActionKey = Canvas.KEY_NUM5;
        Menu.soundLevel = level + 1;
        canvas.menu.screen = 8;
        Emulator.press(canvas, KeyCodes.rightSoftKey);
        await(1, 0);
        assertEquals(Canvas.KEY_NUM5, new Menu().firstActionKey);
    }

    @Test
    public void lastScoreLandsInItsPlace() throws InterruptedException
    {
        // Rank slots 2 to 4 read back as entries 0 to 2 of loadRanks.
        GameCanvas.saveRank(2, "STAR", 5000);
        GameCanvas.saveRank(3, "STAR", 3000);
        GameCanvas.saveRank(4, "STAR", 1000);
        canvas.menu.lastScore = 4000;
        canvas.menu.screen = 7;
        // The loop consumes lastScore when it ranks it; 4000 goes between 5000 and 3000 and pushes
        // 1000 out.
        for (int i = 0; i < 250 && canvas.menu.lastScore > 0; i++)
            Thread.sleep(20);

        StringBuffer names[] = { new StringBuffer(), new StringBuffer(), new StringBuffer() };
        int scores[] = new int[3];
        GameCanvas.loadRanks(names, scores);
        assertEquals(5000, scores[0]);
        assertEquals(4000, scores[1]);
        assertEquals(3000, scores[2]);
        assertEquals("STAR", names[1].toString());

        // A restart keeps the saved ranks
        new GameCanvas((Bomber) MIDletBridge.getCurrentMIDlet());
        GameCanvas.loadRanks(names, scores);
        assertEquals(4000, scores[1]);
    }

    @Test
    public void helpPagesTurnAndBackReturns() throws InterruptedException
    {
        // Cursor 4 opens screen 4, where keys -4 and -3 turn the page forward and back.
        canvas.menu.cursor = 4;
        Emulator.press(canvas, -5);
        await(1, 4);
        Emulator.press(canvas, -4);
        assertEquals(1, canvas.menu.page);
        Emulator.press(canvas, -3);
        assertEquals(0, canvas.menu.page);
        Emulator.press(canvas, KeyCodes.rightSoftKey);
        await(1, 0);
    }
}

/*
 * Plays through the MIDlet's live canvas and frame loop. newGame starts from the main list, and
 * skipStage forces a stage's end and waits for the loop to load the next one. Those two steps
 * drive the checkpoint and Continue, the end of the last stage, and the pause popup. Progress and
 * ranks persist, so a later test can read what an earlier one saved.
 */
package hello;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play through the MIDlet's own canvas and frame loop: checkpoints, Continue, the last stage and
 * the pause popup.
 */
public class PlayTest
{
    private GameCanvas canvas;

    private void newGame() throws InterruptedException
    {
        canvas = Emulator.canvas();
        // Resets the menu to the main list at cursor 0, so key -5 starts a new game whatever
        // screen the last test left.
        canvas.menu.screen = 0;
        canvas.menu.cursor = 0;
        Emulator.press(canvas, -5);
        assertEquals(2, canvas.state);
    }

    private void skipStage(int next) throws InterruptedException
    {
        // Phase 300 is past the summary's end at 240, so the loop moves on. It waits up to 1 s for
        // the next index, or for levelInfo to go null after the last stage, then gives the loop
        // 100 ms more.
        canvas.game.phase = 300;
        for (int i = 0; i < 50 && canvas.game.levelInfo != null && canvas.game.levelInfo.index != next; i++)
            Thread.sleep(20);
        Thread.sleep(100);
    }

    @Test
    public void clearedStageIsCheckpointedAndContinued() throws InterruptedException
    {
        newGame();
        Cursor hero = canvas.game.player;
        // Armour, item 3 and score 700 are set before stage 1 is cleared; after Continue they must
        // come back with stage 2.
        hero.armorLevel = 3;
        hero.addItem(3);
        canvas.game.score = 700;
        skipStage(2);
        assertEquals(2, canvas.game.levelInfo.index);
        Emulator.quitToMenu(canvas);
        assertEquals(1, canvas.state);
        assertTrue(canvas.menu.canContinue);

        canvas.menu.cursor = 1;
        Emulator.press(canvas, -5);
        assertEquals(2, canvas.state);
        assertEquals(2, canvas.game.levelInfo.index);
        assertEquals(700, canvas.game.score);
        assertEquals(3, canvas.game.player.armorLevel);
        assertEquals(3, canvas.game.player.items[0][0]);

        // Game over: the checkpoint is reset and Continue is gone
        canvas.game.player.lives = 0;
        canvas.game.player.health = 0;
        Emulator.awaitMenu(canvas);
        assertEquals(1, canvas.state);
        assertFalse(canvas.menu.canContinue);
    }

    @Test
    public void lastStageOpensTheRankingWithTheScore() throws InterruptedException
    {
        newGame();
        canvas.game.score = 999999;
        skipStage(2);
        skipStage(3);
        // Index 0 is never reached, so this waits out the full second while the last stage ends
        // and the ranking screen 7 opens.
        skipStage(0);
        assertEquals(1, canvas.state);
        assertEquals(7, canvas.menu.screen);
        StringBuffer names[] = {new StringBuffer(), new StringBuffer(), new StringBuffer()};
        int scores[] = new int[3];
        GameCanvas.loadRanks(names, scores);
        assertEquals(999999, scores[0]);
        // Leaves the ranking, so later tests start from the menu.
        canvas.saveProgress();
        Emulator.press(canvas, KeyCodes.rightSoftKey);
    }

    @Test
    public void pausePopupFreezesTogglesSoundAndCloses() throws Exception
    {
        newGame();
        int level = Menu.soundLevel;
        Emulator.press(canvas, KeyCodes.leftSoftKey);
        int[] enemy = canvas.game.enemies[0];
        int row = enemy[0], col = enemy[1];
        Thread.sleep(200);
        // With the popup open, enemy 0 stays put for 200 ms.
        assertTrue(row == enemy[0] && col == enemy[1]);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        // Keys -2 and -5 in the popup switch sound off, or to the maximum if it was off; pressing
        // -5 again restores the level.
        assertEquals(level > 0 ? 0 : Menu.maxSoundLevel, Menu.soundLevel);
        Emulator.press(canvas, -5);
        assertEquals(level, Menu.soundLevel);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, KeyCodes.rightSoftKey);
        Thread.sleep(200);
        assertFalse(row == enemy[0] && col == enemy[1]);

        ((Bomber) org.microemu.MIDletBridge.getCurrentMIDlet()).pauseApp();
        canvas.showNotify();
        row = enemy[0];
        col = enemy[1];
        Thread.sleep(200);
        assertTrue(row == enemy[0] && col == enemy[1]);
        Emulator.press(canvas, KeyCodes.rightSoftKey);
        Emulator.quitToMenu(canvas);
        assertEquals(1, canvas.state);
    }
}

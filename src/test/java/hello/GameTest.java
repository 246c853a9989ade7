/*
 * Runs a Game without its canvas loop, stepping it one frame at a time through update, handleKeys
 * and advance, then reading the field, player and tallies directly. Each test first sets the
 * hero's tile, stats or the enemy table by hand, then counts the frames that movement, fuses,
 * flames or stage changes take. setUp rebuilds everything per test, so no game state is carried
 * from one test to the next. The only state shared between tests is the static SoundManager data.
 */
package hello;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the Game frame by frame as GameCanvas.updateGame does.
 */
public class GameTest
{
    private Game game;
    /**
     * Offscreen target, so drawSummary and drawPlaying can run without the display.
     */
    private Graphics g;

    @Before
    public void setUp() throws InterruptedException
    {
        Emulator.canvas(); // lcdui and the loaded sounds
        // Volume is static and MenuTest changes it, so each test here starts from the same level.
        SoundManager.volume = SoundManager.MAX_VOLUME;
        game = new Game(0);
        // Starts with no enemies, so nothing hurts or blocks the hero unless a test places enemies
        // itself.
        game.enemyCount[0] = 0;
        g = Image.createImage(176, 220).getGraphics();
    }

    /**
     * Keys are applied after update and before advance, so their effect shows up in the state that
     * the next frame reads.
     */
    private void frame(boolean left, boolean up, boolean right, boolean down, boolean first, boolean second)
    {
        game.update();
        game.handleKeys(left, up, right, down, first, second);
        game.advance();
    }

    private void frames(int n)
    {
        for (int i = 0; i < n; i++)
            frame(false, false, false, false, false, false);
    }

    /**
     * Tiles are 16 pixels, so (1, 3) puts the hero at pixelRow 16 and pixelCol 48.
     */
    private void putHero(int row, int col)
    {
        game.player.pixelRow = row * 16;
        game.player.pixelCol = col * 16;
    }

    @Test
    public void wallsBlocksAndBombsStopTheHero()
    {
        // Eight frames move the hero one tile, which is 2 pixels a frame: the second block of
        // eight moves the hero from col 16 to 32 and the third from 32 to 48.
        for (int i = 0; i < 8; i++) frame(false, true, false, false, false, false);
        assertEquals(16, game.player.pixelRow); // wall above
        for (int i = 0; i < 8; i++) frame(false, false, true, false, false, false);
        // The bomb lands on the hero's tile (1, 2); the hero may walk off it, but walking back
        // left is refused.
        frame(false, false, false, false, true, false);
        for (int i = 0; i < 8; i++) frame(false, false, true, false, false, false);
        assertEquals(48, game.player.pixelCol); // stepped off its bomb on (1, 2)
        for (int i = 0; i < 8; i++) frame(false, false, false, true, false, false);
        assertEquals(16, game.player.pixelRow); // block below
        for (int i = 0; i < 8; i++) frame(true, false, false, false, false, false);
        assertEquals(48, game.player.pixelCol); // its bomb
    }

    @Test
    public void aSoundThatFailedToLoadIsSkipped()
    {
        Sound loaded[] = SoundManager.sounds;
        SoundManager.sounds = new Sound[3];
        try
        {
            new SoundManager().loadSound("/wave/none.wav", 1);
            SoundManager.playSound(1);
        }
        finally
        {
            SoundManager.sounds = loaded;
        }
    }

    @Test
    public void bombFlamesSpreadStopAtWallsDestroyBlocksAndDie()
    {
        // Hero at (1, 3) with weaponLevel 2, so the flames reach two cells to the left: (1, 2) and
        // (1, 1).
        putHero(1, 3);
        game.player.weaponLevel = 2;
        frame(false, false, false, false, true, false);
        assertEquals(1, game.field.bombCount[0]);
        int n = 0;
        while (game.field.bombCount[0] > 0 && n++ < 100) frames(1);
        // The loop allows up to 100 frames; the fuse must last more than 30 of them.
        assertTrue(n > 30);
        assertSame(SoundManager.sounds[1], SoundManager.currentSound);
        BombField f = game.field;
        assertTrue(f.cellEventCounts[1][3] > 0 && f.cellEventCounts[1][2] > 0 && f.cellEventCounts[1][1] > 0);
        assertTrue(f.cellEventCounts[2][3] > 0 && f.cellEventCounts[1][4] > 0);
        // The blocks at (2, 3) and (1, 4) are cleared to kind 0 and take flames, but the flames go
        // no further past them.
        assertEquals(0, f.tileKinds[2][3]);
        assertEquals(0, f.tileKinds[1][4]);
        assertEquals(-1, f.bombGrid[1][4]);
        assertEquals(0, f.cellEventCounts[0][3]); // wall
        assertEquals(0, f.cellEventCounts[3][3] + f.cellEventCounts[1][5]); // beyond the blocks
        assertEquals(3, f.tileKinds[0][3]);
        // Twenty frames after the blast, no flame events are left.
        frames(20);
        assertEquals(0, f.eventCount[0]);
    }

    @Test
    public void blastSetsOffBombsAndSecondKeyDetonates()
    {
        frame(false, false, false, false, true, false);
        frames(20);
        putHero(1, 2);
        // The second bomb sits one tile from the first, at (1, 2), so the first blast reaches it.
        frame(false, false, false, false, true, false);
        assertEquals(2, game.field.bombCount[0]);
        while (game.field.bombCount[0] == 2) frames(1);
        assertEquals(0, game.field.bombCount[0]); // the later bomb went off with the first

        // A fresh bomb plus the second key, then one frame, leaves no bombs but live flame events.
        frame(false, false, false, false, true, false);
        frame(false, false, false, false, false, true);
        frames(1);
        assertEquals(0, game.field.bombCount[0]);
        assertTrue(game.field.eventCount[0] > 0);
    }

    @Test
    public void enemyInFlamesDies()
    {
        frame(false, false, false, false, true, false);
        frame(false, false, false, false, false, true);
        // Pixel coordinates: entry 0 at (32, 16) is tile (2, 1), which is in the blast; entry 1 at
        // (144, 144) is tile (9, 9), which is outside it.
        game.enemyCount[0] = 2;
        game.enemies[0][0] = 32; // (2, 1), under the blast
        game.enemies[0][1] = 16;
        game.enemies[1][0] = 144; // (9, 9), out of it
        game.enemies[1][1] = 144;
        frames(1);
        assertEquals(1, game.enemyCount[0]);
        // After the kill, slot 0 holds the surviving enemy's coordinates.
        assertTrue(game.enemies[0][0] > 100); // the other one is left
        assertEquals(100, game.score);
        game.enemyCount[0] = 0;
        // With no enemies left, the stage ends; each drawSummary call moves phase on until 240,
        // and the tallies are filled by then.
        frames(150);
        while (game.phase < 240) game.drawSummary(g);
        assertEquals(1, game.killTally[0]);
        assertEquals(100, game.scoreTally[0]);
    }

    @Test
    public void hurtCostsLivesThenTheGameEnds()
    {
        game.enemyCount[0] = 1;
        game.enemies[0][0] = 16;
        game.enemies[0][1] = 16;
        game.player.armorLevel = 2;
        frames(1);
        // The enemy shares the hero's tile (1, 1), and health 80 drops to 70.
        assertEquals(70, game.player.health); // 20 halved by armour
        game.player.armorLevel = 1;
        game.player.lives = 1;
        game.player.health = 5;
        int n = 0;
        boolean over = false;
        boolean respawned = false;
        // The enemy is put back on the hero every frame. When the last life is used, health
        // refills to 80 once; the run ends when drawPlaying reports true, with a cap of 400
        // frames.
        while (!over && n++ < 400) {
            game.enemies[0][0] = game.player.pixelRow;
            game.enemies[0][1] = game.player.pixelCol;
            frames(1);
            if (game.player.lives == 0 && !respawned) {
                respawned = true;
                assertEquals(80, game.player.health);
            }
            over = game.drawPlaying(g, 20);
        }
        assertTrue(over);
        assertEquals(0, game.player.lives);
        assertEquals(0, game.player.health);
    }

    @Test
    public void pickupFromABlockRaisesItsStat()
    {
        putHero(3, 3); // beside the block at (3, 4) that hides pickup 1
        game.player.armorLevel = 4;
        frame(false, false, false, false, true, false);
        frame(false, false, false, false, false, true);
        frames(20);
        // The blast clears the block and leaves pickup kind 1 on its tile.
        assertEquals(1, game.field.pickups[3][4]);
        // Walking one tile right picks it up: bombs become 3, the item is recorded, and the tile
        // is emptied.
        for (int i = 0; i < 8; i++) frame(false, false, true, false, false, false);
        assertEquals(3, game.player.bombs);
        assertEquals(1, game.player.itemCount[0]);
        assertEquals(1, game.player.items[0][0]);
        assertEquals(0, game.field.pickups[3][4]);
    }

    @Test
    public void clearedStagesLeadToTheNextAndEnd()
    {
        // With no enemies, 160 frames reach phase 150.
        frames(160);
        assertEquals(150, game.phase);
        while (game.phase < 240) game.drawSummary(g);
        // initStage returns false while a stage loads (index 2, phase 0). The second call loads
        // another stage, and the third returns true, past the last stage.
        assertFalse(game.initStage());
        assertEquals(2, game.levelInfo.index);
        assertEquals(0, game.phase);
        assertFalse(game.initStage());
        assertTrue(game.initStage());

        game.dispose();
        // After dispose, loadLevel(1) starts over: the next initStage goes to stage 2 with 2
        // lives.
        game.loadLevel(1);
        assertFalse(game.initStage());
        assertEquals(2, game.levelInfo.index);
        assertEquals(2, game.player.lives);
    }
}

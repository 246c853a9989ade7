/*
 * Full-screen canvas that drives a menu-or-game loop on its own thread, turns key events into
 * flags, and keeps saved progress and high scores in a six-record RecordStore. The loop in run
 * ticks about every 30 ms: it calls updateMenu or updateGame depending on state (1 or 2), clears
 * one-frame press flags when no key arrived, renders into an off-screen back buffer through
 * renderState, then blits it in paint. keyPressed and keyReleased run on the UI thread and only
 * set flags that the next tick consumes. Record 1 holds a one-byte level marker, records 2 to 4
 * the three ranked scores, record 5 the player stats and record 6 key bindings and sound level.
 */
package hello;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas
    implements Runnable {

    Menu menu;
    Game game;

    /**
     * Only used to quit the application when the menu returns action 6.
     */
    private final Bomber owner;

    /**
     * Set once by startLoop; a non-null value stops a second loop thread from starting.
     */
    private volatile Thread gameThread;
    private final int firstSlot = 1;
    private final int secondSlot = 2;

    /**
     * Filled from getWidth/getHeight in the constructor and used to size the back buffer.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * renderState draws each frame into this image and paint copies it to the screen at (0, 0).
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean repaintPending;
    private boolean active;
    /**
     * While true, every loop tick renders and repaints; pauseGame clears it and showNotify or
     * startLoop set it again.
     */
    public boolean repaintRequested;

    /**
     * Held flags stay true from keyPressed until the matching keyReleased, so updateGame can move
     * the player continuously.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Set true at the start of each tick and false by keyPressed; if it is still true after the
     * update, the one-shot flags below are cleared.
     */
    private boolean keyIdle;

    /**
     * One-shot flags: set by keyPressed and cleared by the loop on the first tick that sees no new
     * key, so every press reaches at least one update.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean fireKey;
    private boolean selectKey;
    private boolean backKey;
    private boolean firstActionPressed;
    private boolean secondActionPressed;
    /**
     * 999 means no key; the loop resets to it together with the one-shot flags.
     */
    private int lastKey;

    /**
     * While true, paint shows only the loading screen instead of the back buffer.
     */
    private boolean loading;

    SoundManager soundBank;

    /**
     * Pause popup over the game; while open, updateGame skips all game updates.
     */
    private boolean popupOpen;
    /**
     * Selected popup row, kept in 1..3 with wrap-around: 1 resumes, 2 toggles sound, 3 returns to
     * the menu.
     */
    private byte menuIndex;

    private Image pauseImage;
    private Image menuImage;
    private final short gridWidth;
    private final short gridHeight;

    short grid[];

    /**
     * Copied from the menu in startLevel and compared with raw key codes in keyPressed.
     */
    private int firstActionKey;
    private int secondActionKey;
    private boolean checkRank;

    /**
     * fpsAccum sums the instant rate 1000 / frame time; after 30 frames fps becomes the average,
     * e.g. 30 frames of 33 ms each add 30 apiece, giving fps 30.
     */
    private long frameStart;
    private long fps;
    private int tick;
    private int fpsAccum;
    private int frameCount;

    /**
     * 1 runs the menu, 2 runs the game; run, renderState and paint all branch on it.
     */
    public int state;
    /**
     * Horizontal bounds of the frames in the pause image: frame k uses frameOffsets[k] and
     * frameOffsets[k + 1], e.g. frame 2 spans 14 to 48, so the nine entries cover frames 0 to 7.
     */
    private static final short frameOffsets[] = {
        0, 7, 14, 48, 100, 130, 181, 194, 207
    };



    public GameCanvas(Bomber bomber)
    {
        super();
        menu = null;
        game = null;
        gameThread = null;
        backBuffer = null;
        backGraphics = null;
        repaintPending = true;
        active = true;
        repaintRequested = false;
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        downHeld = false;
        keyIdle = true;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        fireKey = false;
        selectKey = false;
        backKey = false;
        firstActionPressed = false;
        secondActionPressed = false;

        // Same "no key" sentinel the loop restores each idle tick.
        lastKey = 999;
        loading = false;

        soundBank = null;
        popupOpen = false;
        menuIndex = 1;
        pauseImage = null;
        menuImage = null;
        gridWidth = 85;
        gridHeight = 90;
        // Indexed as column + row * gridWidth.
        grid = new short[gridWidth * gridHeight];
        checkRank = false;

        frameStart = 0L;
        fps = 0L;
        tick = 0;
        fpsAccum = 0;
        frameCount = 0;
        // Starts in the menu state.
        state = 1;
        owner = bomber;

        // Three sounds are loaded into slots 0 to 2 before anything can play them.
        soundBank = new SoundManager();
        soundBank.loadSound("/wave/sj.wav", 0);
        soundBank.loadSound("/wave/tankattack.wav", 1);
        soundBank.loadSound("/wave/hj.wav", 2);

        // A store that does not exist yet gets ranks 5000, 3000 and 1000 over the defaults that
        // initRecordStore writes; the ranks of an existing store are kept.
        boolean newStore = RecordStore.listRecordStores() == null;
        // The newStore check must come before this call, because loadMenu opens the store with
        // create set and would make it exist; loadMenu must also precede initRecordStore, which
        // reads the menu's key bindings.
        loadMenu();
        initRecordStore();
        if (newStore)
        {
            saveRank(2, "STAR", 5000);
            saveRank(3, "STAR", 3000);
            saveRank(4, "STAR", 1000);
        }
        // The back buffer is sized to the real screen, while paint's fixed rectangles assume a
        // 176-pixel-wide display.
        screenWidth = getWidth();
        screenHeight = getHeight();

        try
        {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
            pauseImage = ImageLoader.load("pause.png");
            menuImage = Image.createImage("/menuEx.png");

            // Every grid cell starts as Short.MIN_VALUE.
            for (int i = 0; i < gridWidth; i++)
                {
                for (int j = 0; j < gridHeight; j++)
                    grid[i + j * gridWidth] = Short.MIN_VALUE;

             }
            System.gc();
        }
        catch (Exception exception)
        {
            // Any failure here is only printed, so the back buffer or images may stay null and
            // later drawing calls then fail inside their own try blocks.
            System.out.println(exception.toString());
        }
    }

    public void requestRepaint()
    {
        repaintRequested = true;
    }

    /**
     * synchronized together with the null check so showNotify calls never start two loop threads.
     */
    public synchronized void startLoop()
    {
        if (gameThread != null)
            return;
        gameThread = new Thread(this);
        gameThread.start();
        repaintRequested = true;
    }

    public synchronized void pauseGame()
    {
        // The popup only opens in the game state, so returning from the background shows the game
        // paused; rendering stops until showNotify sets the flag again.
        if (state == 2) popupOpen = true;
        repaintRequested = false;
    }

    private void startLevel(int level)
    {
        
        // The loading flag plus repaint and serviceRepaints force the loading screen onto the
        // display before the slow level setup begins.
        loading = true;
        repaint();
        serviceRepaints();
        firstActionKey = menu.firstActionKey;
        secondActionKey = menu.secondActionKey;
        System.gc();
        state = 2;
        // The first level creates the Game; later levels reuse the same object through loadLevel
        // and initStage.
        if (game == null) game = new Game(level);
        else
        {
            game.loadLevel(level);
            game.initStage();
        }

        try
        {
            System.gc();
            Thread.sleep(20L);
        }
        catch (Exception exception) { }
        // Cleared only after the short sleep, so paint keeps showing the loading screen until the
        // level is ready.
        loading = false;
    }

    private void loadMenu()
    {
        state = 1;
        if (menu == null) menu = new Menu();
                try
        {
            // The stored level marker minus 1 must be positive to allow continuing: a stored 1, as
            // written by initRecordStore and saveProgress, gives 0 and disables it; a stored 3
            // enables continuing at level 2.
            if (loadGame() - 1 <= 0) menu.canContinue = false;
            else menu.canContinue = true;
            System.gc();
            Thread.sleep(20L);
        }
        catch (Exception exception)
        {
        }
     }


    /**
     * Called when the canvas becomes visible; starts the loop if needed and resumes rendering.
     */
    protected void showNotify()
    {
        startLoop();
        repaintRequested = true;
    }

    /**
     * Called when the canvas is hidden; opens the pause popup during play.
     */
    protected void hideNotify()
    {
        pauseGame();
    }

    public void run()
    {
         try
        {
            frameStart = System.currentTimeMillis();
            fpsAccum = 0;
            frameCount = 0;
            fps = 0L;
            long frameTime = 0L;

            // The do-while never ends on its own; only an exception stops the loop.
            do
            {
                // continue in a do-while jumps to the always-true condition, so this spins until
                // at least 29 ms have passed since the last frame started.
                if (System.currentTimeMillis() - frameStart < 29L) continue;
                // Adds this frame's instant rate, e.g. a 40 ms gap adds 1000 / 40 = 25.
                fpsAccum = (int)((1000L / (System.currentTimeMillis() - frameStart) + fpsAccum));
                frameCount++;
                if (frameCount >= 30)
                {
                    fps = fpsAccum / frameCount;
                    fpsAccum = 0;
                    frameCount = 0;
                }
                frameStart = System.currentTimeMillis();
                // Reset before the update so any keyPressed arriving during this tick keeps the
                // one-shot flags alive for the next tick.
                keyIdle = true;

                switch (state)
                {
                    case 1:
                        updateMenu();
                        break;
                         case 2:
                        updateGame();
                        break;
                }
                if (keyIdle)
                {
                    selectKey = false;
                    backKey = false;
                    fireKey = false;

                    leftPressed = false;
                    rightPressed = false;
                    upPressed = false;
                    downPressed = false;

                    firstActionPressed = false;
                    secondActionPressed = false;
                    lastKey = 999;
                }

                // Rendering goes to the back buffer first; serviceRepaints then blocks until paint
                // has copied it.
                if (repaintRequested)
                {
                    renderState();
                    repaint();
                    serviceRepaints();
                }

                // Sleeps the rest of a 30 ms budget, e.g. a 12 ms frame sleeps 18 ms; longer
                // frames go straight on.
                frameTime = System.currentTimeMillis() - frameStart;
                if (frameTime < 30L)
                    Thread.sleep(30L - frameTime);
            } while (true);
        }
        catch (Exception exception)
        {
            System.out.println(exception.toString());
        }
    }


    /**
     * Rebuilds the store whenever it does not hold exactly six records, then writes default ranks
     * 10000, 5000 and 2000, default player stats and the current bindings; menu must already exist
     * because record 6 reads its key fields.
     */
    public void initRecordStore()
    {
        try{
        RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
        int i = recordstore.getNumRecords();
        System.out.println("RMS Record number: " + i);
        byte bedit[] = new byte[1];
        bedit[0] = 1;

        // An existing store with six records is left untouched.
        if (i != 6) 
        {
             for (int i0 = 0; i0 < i; i0 ++) recordstore.deleteRecord(i0 + 1);   
             // Six placeholder records make ids 1 to 6 exist, so the later setRecord calls have
             // targets.
             for (int i1 = 0; i1 < 6; i1 ++) recordstore.addRecord(bedit, 0, 1);
             recordstore.setRecord(1, bedit, 0, 1);  

             saveRank(2, "STAR", 10000);
             saveRank(3, "STAR", 5000);
             saveRank(4, "STAR", 2000);

             ByteArrayOutputStream bytearrayoutputstream3 = new ByteArrayOutputStream();
             DataOutputStream dataoutputstream3 = new DataOutputStream(bytearrayoutputstream3);
             // Default player stats in the order saveScore writes and loadScore reads: score 0,
             // lives 2, health 80, weapon level 1, armor level 1, bombs 2, item count 0.
             dataoutputstream3.writeInt(0);
             dataoutputstream3.writeInt(2);
             dataoutputstream3.writeInt(80);
             dataoutputstream3.writeInt(1);
             dataoutputstream3.writeInt(1);
             dataoutputstream3.writeInt(2);
             dataoutputstream3.writeInt(0);
             byte bedit1[] = bytearrayoutputstream3.toByteArray();
             recordstore.setRecord(5, bedit1, 0, bedit1.length);

              ByteArrayOutputStream bytearrayoutputstream4 = new ByteArrayOutputStream();
             DataOutputStream dataoutputstream4 = new DataOutputStream(bytearrayoutputstream4);
             // Record 6 layout: first action key, second action key, sound level, each an int.
             dataoutputstream4.writeInt(menu.firstActionKey);
             dataoutputstream4.writeInt(menu.secondActionKey);
             dataoutputstream4.writeInt(Menu.soundLevel);
             byte bedit2[] = bytearrayoutputstream4.toByteArray();
             recordstore.setRecord(6, bedit2, 0, bedit2.length);
        }
        recordstore.closeRecordStore();  
        } 
        catch (Exception e) 
        {
            System.out.println("Init RMS error!");
        }
    }

    /**
     * Marks progress as not continuable by storing 1 in record 1 and restores record 5 to the
     * default stats; used when drawPlaying reports the run is over.
     */
    public void saveProgress()
    {
        try{
        RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
        int i = recordstore.getNumRecords();
        System.out.println("RMS Record number: " + i);      
        // A store without exactly six records is first rebuilt by initRecordStore.
        if (i != 6) {
            initRecordStore();
        } 
        byte bedit[] = new byte[1];
        bedit[0] = 1;
        recordstore.setRecord(1, bedit, 0, 1);  
         
       ByteArrayOutputStream bytearrayoutputstream3 = new ByteArrayOutputStream();
             DataOutputStream dataoutputstream3 = new DataOutputStream(bytearrayoutputstream3);
             dataoutputstream3.writeInt(0);
             dataoutputstream3.writeInt(2);
             dataoutputstream3.writeInt(80);
             dataoutputstream3.writeInt(1);
             dataoutputstream3.writeInt(1);
             dataoutputstream3.writeInt(2);
             dataoutputstream3.writeInt(0);
             byte bedit1[] = bytearrayoutputstream3.toByteArray();
             recordstore.setRecord(5, bedit1, 0, bedit1.length);
    

        recordstore.closeRecordStore();  
        } 
        catch (Exception e) 
        {
            System.out.println("Init RMS error!");
        }
    }

    /**
     * Writes one high-score slot as an int score followed by a UTF name, the order loadRanks reads
     * back; indices outside 2 to 4 are ignored so other records are never overwritten.
     */
    public static void saveRank(int index, String name, int value)
    {
        if (index < 2 || index > 4) return;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(value);
            dataoutputstream.writeUTF(name);
        }
        catch (IOException ioexception)
        {
            System.out.println(ioexception);
            ioexception.printStackTrace();
        }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
            byte bedit[] = bytearrayoutputstream.toByteArray();
            recordstore.setRecord(index, bedit, 0, bedit.length);
            recordstore.closeRecordStore();
        }
        catch (RecordStoreException ioexception)
        {
            System.out.println(ioexception);
            ioexception.printStackTrace();
        }
    }

    /**
     * Inserts a score into the descending three-entry table: the first slot holding a strictly
     * lower score takes the new entry and the slots below shift down, dropping the last. With
     * 5000, 3000, 1000, a value of 4000 gives 5000, 4000, 3000; a value of 3000 lands in the third
     * slot because ties keep the older entry above.
     */
    public static void insertScore(String name, int value)
    {
        int scores[] = new int[3];
        StringBuffer stringbuffer[] = new StringBuffer[3];
        stringbuffer[0] = new StringBuffer(10);
        stringbuffer[1] = new StringBuffer(10);
        stringbuffer[2] = new StringBuffer(10);
        loadRanks(stringbuffer, scores);
        boolean flag = false;
        for (int i = 0; i < 3; i++)
        {
            if (scores[i] >= value)
                continue;
            flag = true;
            // Shifts from the bottom up so each entry is copied before it is overwritten.
            for (int j = 2; j > i; j--)
            {
                scores[j] = scores[j - 1];
                stringbuffer[j].delete(0, stringbuffer[j].length() + 1);
                stringbuffer[j].append(stringbuffer[j - 1]);
                     }

            scores[i] = value;
            stringbuffer[i].delete(0, stringbuffer[i].length() + 1);
            stringbuffer[i].append(name);
            break;
        }

        // Nothing is written when the value did not beat any slot.
        if (flag)
        {
            for (int k = 2; k <= 4; k++)
                saveRank(k, stringbuffer[k - 2].toString(), scores[k - 2]);
        }
    }

    /**
     * Fills three caller-supplied buffers and a three-element array from records 2 to 4; index i
     * goes to slot i - 2. An error stops the reading and is only printed, so later slots keep what
     * the caller put there.
     */
    public static void loadRanks(StringBuffer names[], int scores[])
    {
        try
        {
    
            RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
            for (int i = 2; i <= 4; i++)
            {
                byte bedit[] = new byte[recordstore.getRecordSize(i)];
                recordstore.getRecord(i, bedit, 0);
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(bedit);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                scores[i - 2] = datainputstream.readInt();
                names[i - 2].delete(0, names.length + 1);
                names[i - 2].append(datainputstream.readUTF());
                System.gc();
            }

            recordstore.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println("Load Rank error!");
        }
    }

    /**
     * Stores the current level index as the one-byte marker in record 1, adding the record when
     * the store is empty; no-op without a game.
     */
    public void saveGame()
    {
        try
        {
            if (game == null)  return;
            else
            {
               RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
               int i = recordstore.getNumRecords();
               System.out.println("Record number: " + i);
               byte bedit[] = new byte[1];
               byte bedit1[] = new byte[1];
               bedit[0] = (byte)game.levelInfo.index;
                      
              if (i == 0)
                recordstore.addRecord(bedit, 0, 1);
                 else
                recordstore.setRecord(1, bedit, 0, 1);
               recordstore.closeRecordStore();   
           }
         }
          catch (Exception exception)
         {
            System.out.println("Save Game error!");
         }
     }

    /**
     * Record 5 layout: score, lives, health, weapon level, armor level, bombs, item count, then
     * one int per item; nothing is written when the player has no health left.
     */
    public void saveScore()
    {
        if (game.player.health <= 0) return;
        if (game == null) return;
        try
        {
            RecordStore recordstore2 = RecordStore.openRecordStore("manasoft", true);
            ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1);
            dataoutputstream1.writeInt(game.score);
            dataoutputstream1.writeInt(game.player.lives);
            dataoutputstream1.writeInt(game.player.health);
            dataoutputstream1.writeInt(game.player.weaponLevel);
            dataoutputstream1.writeInt(game.player.armorLevel);
            dataoutputstream1.writeInt(game.player.bombs);
            dataoutputstream1.writeInt(game.player.itemCount[0]);
            for (int k = 0; k < game.player.itemCount[0]; k++)
            dataoutputstream1.writeInt(game.player.items[k][0]);
            byte bedit1[] = bytearrayoutputstream1.toByteArray();
            recordstore2.setRecord(5, bedit1, 0, bedit1.length);
            recordstore2.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println("Load Score error!");
        }
    } 

    /**
     * Returns the byte in record 1, or 0 when the store is empty or reading fails, since the
     * buffer starts zeroed.
     */
    public byte loadGame()
    {
        byte load[]=new byte[1];
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
           
            if (recordstore.getNumRecords() == 0)
            {
                recordstore.closeRecordStore();
                return 0;
            }
            recordstore.getRecord(1, load, 0);
            System.out.println("The Load: " + load[0]);
            recordstore.closeRecordStore();
        }
        catch (Exception exception)
        {
            System.out.println("Load Game error!");
        }
        return load[0];
    }
    
    /**
     * Restores player stats from record 5 in the order saveScore writes them; the byte-sized
     * fields are narrowed from their stored ints and items are re-added one by one through
     * addItem.
     */
    public void loadScore()
    {
        try
        {
            
            RecordStore recordstore = RecordStore.openRecordStore("manasoft", true);
            byte bedit[]=new byte[recordstore.getRecordSize(5)];
            recordstore.getRecord(5, bedit, 0);
            ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(bedit);
            DataInputStream datainputstream1 = new DataInputStream(bytearrayinputstream1);
            game.score = datainputstream1.readInt();
            game.player.lives = (byte)datainputstream1.readInt();
            game.player.health = datainputstream1.readInt();
            game.player.weaponLevel = (byte)datainputstream1.readInt();
            game.player.armorLevel = (byte)datainputstream1.readInt();
            game.player.bombs = (byte)datainputstream1.readInt();
            int k = datainputstream1.readInt();
            for(int i = 0; i < k; i++) game.player.addItem(datainputstream1.readInt());
            System.gc();
            recordstore.closeRecordStore();
      }
        catch (Exception exception)
        {
            System.out.println("Load Score error!");
        }
    }


    /**
     * Draws the current state into the back buffer only; paint adds overlays later.
     */
    public void renderState()
    {
        try
        {
            switch (state)
               {
           case 1:
                 menu.draw(backGraphics);
                 break;
           case 2:
                // Phases below 150 are active play; from 150 on the stage summary is shown.
                if (game.phase < 150)
                    {
                        // A true result from drawPlaying ends the run: progress is reset and the
                        // menu returns before any more drawing.
                        if (game.drawPlaying(backGraphics, 20))
                           {
                                saveProgress();
                                returnToMenu();
                                return;
                            }
                     }else
                     {
                       Menu.prepareGraphics(backGraphics, true);
                       game.drawSummary(backGraphics);
                   }
                   break;
              }
        }
        catch (Exception exception)
        {
            System.out.println(exception.getMessage());
        }
    }
    
    public void paint(Graphics g)
    {
        try
        {
            // The loading screen covers a fixed 176 by 208 area and hides everything else.
            if (loading)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(255, 255, 255);
                g.drawString( "\u8BFB\u53D6\u4E2D...", 65, 95, 20);
                return;
            }

            if (popupOpen) 
            {  
            g.setColor(0, 0, 0);
            g.fillRect(40, 50, 136, 150);
            }

            // Overlays below are drawn straight on the screen graphics after this copy, so they
            // never end up in the back buffer.
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Menu screens 4 and 5 get their fixed text drawn here on top of the menu image.
            if (state == 1)
            {
               if (menu.screen == 4)
               {
                   Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                   g.setFont(font);
                   g.setColor(250, 250, 250);
                   if (menu.page == 0)
                   {
                       int i2 = 150;
                       g.drawString("\u84DD\u6D77\u7684\u5BA2\u670D\u7535\u8BDD: 000-00000000", 5, i2, 20);
                       i2 += font.getHeight() + 2;
                       g.drawString("\u84DD\u6D77\u7684\u5BA2\u670DEMAIL:", 5, i2, 20); 
                       i2 += font.getHeight() + 2;
                       g.drawString("support@publisher.example", 5, i2, 20); 

                       // Five horizontal lines, each starting one pixel further right and shorter
                       // by two: lengths 8, 6, 4, 2, 0 on rows 202 to 206, forming a small
                       // triangle.
                       for (int i3 = 0; i3 < 5; i3++)
                            g.drawLine(1 + i3, 202 + i3, 1 + i3 + (4 - i3) * 2, 202 + i3);
                   }
                   else
                   {
                       int i2 = 20;
                       Menu.prepareGraphics(g, true);
                       g.drawString("\u6E38\u620F\u89C4\u5219\uFF1A\u8FD9\u662F\u4E00\u6B3E\u52A8\u4F5C\u6E38\u620F\uFF0C",  5, i2, 20);
                       i2 += 15;
                       g.drawString("\u4EE5\u7A81\u7834\u654C\u4EBA\u9632\u7EBF\u6467\u6BC1\u654C\u4EBA\u6700\u7EC8\u5175", 5, i2, 20);
                       i2 += 15;
                       g.drawString("\u5668\u4E3A\u4E3B\u8981\u76EE\u7684\u3002", 5, i2, 20);
                       i2 += 15;
                       g.drawString("\u6E38\u620F\u63CF\u8FF0\uFF1A\u6839\u636E\u53EF\u9760\u60C5\u62A5\uFF0C\u654C\u4EBA",  5, i2, 20);
                       i2 += 15;
                       g.drawString("\u6B63\u5728\u8BD5\u9A8C\u4E00\u79CD\u5F3A\u5927\u7684\u6218\u7565\u5175\u5668\u3002",  5, i2, 20);
                       i2 += 15;
                       g.drawString("\u4E3A\u6B64\uFF0C\u6211\u65B9\u7279\u79CD\u90E8\u961F\u6DF1\u5165\u654C\u9635\u6467",  5, i2, 20);
                       i2 += 15;
                       g.drawString("\u6BC1\u654C\u4EBA\u7684\u6218\u7565\u5175\u5668\u3002", 5, i2, 20);
                       i2 += 20;
                       g.drawString("\u3000\u3000\u3000 \u6309\u952E\u63A7\u5236\u8BF4\u660E\u3000\u3000\u3000\u3000",  5, i2, 20);
                       i2 += 13;
                       g.drawString("\u3000\u3000\u3000\u3000\u30002 - \u4E0A\u3000\u3000\u3000\u3000\u3000",  5, i2, 20);
                       i2 += 13;
                       g.drawString("\u3000\u30004 - \u5DE6\u3000\u3000\u30006 - \u53F3\u3000\u3000\u3000", 5, i2, 20);
                       i2 += 13;
                       g.drawString("\u3000\u3000\u3000\u3000\u30008 - \u4E0B\u3000\u3000\u3000\u3000\u3000",  5, i2, 20);
                       i2 += 13;
                       g.drawString(" \u4E5F\u53EF\u4EE5\u7528\u65B9\u5411\u952E\u63A7\u5236\u4E3B\u89D2\u79FB\u52A8 ",  5, i2, 20);
                   }
               }
               if (menu.screen == 5)
               {
                   Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                   g.setFont(font);
                   g.setColor(250, 250, 250);
                   int i2 = 20;
                   int j2 = 4;
                   // Each line is centered on a 176-pixel width using its measured string width
                   // and moves down by the font height plus 4.
                   g.drawString("\u661F\u8FB0\u6E38\u620F\u5236\u4F5C", (176 - font.stringWidth("\u661F\u8FB0\u6E38\u620F\u5236\u4F5C")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("\u5DE5\u4F5C\u5BA4 \u51FA\u54C1", (176 - font.stringWidth("\u5DE5\u4F5C\u5BA4 \u51FA\u54C1")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("www.studio.example", (176 - font.stringWidth("www.studio.example")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("\u00A9 2006 \u661F\u8FB0\u6E38\u620F", (176 - font.stringWidth("\u00A9 2006 \u661F\u8FB0\u6E38\u620F")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   i2 += 20;
                   g.drawString("\u84DD\u6D77\u79FB\u52A8\u4EE3\u7406\u53D1\u884C", (176 - font.stringWidth("\u84DD\u6D77\u79FB\u52A8\u4EE3\u7406\u53D1\u884C")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("\u53D1\u884C\u5546\u7F51\u7AD9:", (176 - font.stringWidth("\u53D1\u884C\u5546\u7F51\u7AD9:")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("http://games.publisher.example", (176 - font.stringWidth("http://games.publisher.example")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("\u5BA2\u670D\u7535\u8BDD:", (176 - font.stringWidth("\u5BA2\u670D\u7535\u8BDD:")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
                   g.drawString("000-00000000", (176 - font.stringWidth("000-00000000")) / 2, i2, 20);
                   i2 += font.getHeight() + j2;
               }
            }

            // Popup: frame, title and row buttons; the sound row shows frame 7 when sound level is
            // 0 and frame 6 otherwise.
            if (popupOpen)
            {
                g.setColor(0, 0, 0);
                Menu.drawFrame(g, 50, 55, 126, 135);
                drawButton(g, 72, 60, 2);
                drawButton(g, 62, 85, 3);

                drawButton(g, 62, 100, 4);
                drawButton(g, 62, 115, 5);

                if (Menu.soundLevel == 0) drawButton(g, 102, 100, 7);
                else drawButton(g, 102, 100, 6);

                // Frames 0 and 1 bracket the selected row: rows at y 85, 100 and 115 match
                // menuIndex 1, 2 and 3.
                switch (menuIndex)
                {
                case 1:
                    drawButton(g, 53, 85, 0);
                    drawButton(g, 117, 85, 1);
                    break;

                case 2:
                    drawButton(g, 53, 100, 0);
                    drawButton(g, 117, 100, 1);
                    break;

                case 3:
                    drawButton(g, 53, 115, 0);
                    drawButton(g, 117, 115, 1);
                    break;
                }
                Menu.drawImageRegion(g, menuImage, 3, 195, 0, 0, 23, 13);
                Menu.drawImageRegion(g, menuImage, 150, 195, 23, 0,46,  13);
            } 
            else
            {
             // Soft-key labels from the menu image: none while menu.phase is above 150, left only
             // on screen 0, both on screen 8, right only on other screens.
             switch (state)
                {
                case 1: if (menu.phase > 150) break;
                        if (menu.screen == 0) 
                      	Menu.drawImageRegion(g, menuImage, 3, 195, 0, 0, 23, 13);     // Left
                        else 
                        if (menu.screen == 8)
                       { 
                        Menu.drawImageRegion(g, menuImage, 3, 195, 0, 0, 23, 13);
                        Menu.drawImageRegion(g, menuImage, 150, 195, 23, 0, 46, 13);
                        }
                        else
                        Menu.drawImageRegion(g, menuImage, 150, 195, 23, 0, 46, 13);   // Right
                        break;
                // During play (phase 0) the left label uses a different image region than during
                // other game phases.
                case 2: if (game.phase == 0) 
                        Menu.drawImageRegion(g, menuImage, 3, 195, 46, 0, 69, 13);
                        else
                        Menu.drawImageRegion(g, menuImage, 3, 195, 0, 0, 23, 13);
                        break;
                }
            }
            // Finishes by blanking the strip from y 214 to 220 in black.
            g.setClip(0, 0, 176, 220);
            g.setColor(0, 0, 0);
            g.fillRect(0, 214, 176, 6);
            g.setColor(0xffffff);
        }
        catch (Exception exception)
        {
            System.out.println(exception.getMessage());
        }
    }

    /**
     * Runs one menu tick with the current key flags and acts on the returned code: 1 starts level
     * 0 with score 0, 2 continues from the saved marker minus 1 and restores record 5, 6 quits;
     * other codes do nothing here.
     */
    public void updateMenu()
    {
        int action = menu.handleInput(lastKey, leftPressed, upPressed, rightPressed, downPressed, fireKey, selectKey, backKey);
        
        switch(action)
          {
            case 1:            // New Game
                startLevel(0);
                // Set after startLevel because a reused Game may still hold the last run's score.
                game.score = 0;
                return; 
            case 2:          // Continue Game   
                int j = loadGame() - 1;
                // Same threshold as canContinue: a marker of 1 or less cannot be continued.
                if (j <= 0) return;
                startLevel(j);
                loadScore();
                break;
            case 6:               
                owner.quit();
                break;
         }

    }

    
    /**
     * One game tick: handles popup confirmation first, freezes the game while the popup is open,
     * and otherwise steps play or finishes a stage once the summary phase reaches 240.
     */
    public void updateGame()
    {
        if ((fireKey || selectKey) && popupOpen)  
            { 
                    // Cleared so the same press is not also handled as fire by the game on the
                    // next tick.
                    fireKey = false;
                    if (menuIndex == 1) popupOpen = false;
                if (menuIndex == 2)
                    {
                        // Sound toggles between off and the maximum level; the volume is the level
                        // times 25.
                        if (Menu.soundLevel > 0) Menu.soundLevel = 0;
                        else Menu.soundLevel = Menu.maxSoundLevel;
                        SoundManager.volume = Menu.soundLevel * 25;
                  }
                if (menuIndex == 3)
                {
                    menuIndex = 1;
                    returnToMenu();
                    return;
                }
                }
        if (popupOpen) return;
        
        if (game.phase < 150)  
            {
                // Order per tick: game update, then key input with held movement flags and
                // one-shot action flags, then advance.
                game.update();
                game.handleKeys(leftHeld, upHeld, rightHeld, downHeld, firstActionPressed, secondActionPressed);
                game.advance();
                if (checkRank)
                {
                checkRank = false;
                if (game.initStage()) 
                {
                    menu.lastScore = game.score;
                    returnToMenu();
                    menu.screen = 0;
                    menu.cursor = 0;
                }
                }   
            }
            else
            {
             // Phases 150 to 239 only show the summary; at 240 or above, or when keyPressed jumps
             // to 300, the stage ends.
             if (game.phase >= 240)
             {
                 // A true result from initStage ends the run: the score is passed to the menu,
                 // which opens on screen 7; otherwise the level marker and stats are saved for
                 // continuing.
                 if (game.initStage())
                 {
                      menu.lastScore = game.score;
                      returnToMenu();
                      menu.screen = 7;
                      menu.cursor = 0;
                  }
                  else
                  {
                  saveGame();
                  saveScore();
                  }
              }
        }
    }

   
    /**
     * Shows the loading screen, disposes the game resources (the Game object itself is kept for
     * reuse by startLevel), resets the menu to its first screen and recomputes whether continuing
     * is possible.
     */
    protected void returnToMenu()
    {
        loading = true;
        repaint();
        serviceRepaints();
        game.dispose();
        System.gc();
        popupOpen = false;
        state = 1;
        menu.needsRefresh = true;
        menu.reset();
        menu.phase = 0;
        menu.mode = 1;
        menu.screen = 0;
        
        try
        {
            if (loadGame() - 1 <= 0) menu.canContinue = false;
            else menu.canContinue = true;
            
           
            System.gc();
            Thread.sleep(20L);
        }
        catch (Exception exception)
        {
        }
        loading = false;
    }

    /**
     * Only the held flags are cleared here. The negative codes are the arrow keys that match the
     * digit keys.
     */
    protected void keyReleased(int keyCode)
    {
        switch (keyCode)
        {
            case KEY_NUM4:
            case -3: 
                leftHeld = false;
                break;
            case KEY_NUM6:
            case -4: 
                rightHeld = false;
                break;
            case KEY_NUM2:
            case -1: 
                upHeld = false;
                break;
            case KEY_NUM8:
            case -2: 
                downHeld = false;
                break;
        }
    }

    /**
     * Records the key for the next loop tick; the negative codes are the arrow and center keys
     * paired with the digit keys.
     */
    protected void keyPressed(int keyCode)
    {
        keyIdle = false;
        lastKey = keyCode;
        if (state == 2)
        {
            // Action keys are compared before the switch, so a binding that is also a direction
            // key sets both flags.
            if (keyCode == firstActionKey) firstActionPressed = true;
            if (keyCode == secondActionKey) secondActionPressed = true;
        }
        switch (keyCode)
        {
            case KEY_NUM4:
            case -3: 
                leftHeld = true;
                leftPressed = true;
                break;
             case KEY_NUM6:
            case -4: 
                rightHeld = true;
                rightPressed = true;
                break;
            case KEY_NUM2:
            case -1:
                 // While the popup is open, up and down move the selection with wrap-around, e.g.
                 // up from row 1 goes to row 3.
                 if (popupOpen)
                 { 
                    menuIndex--;
                    if (menuIndex < 1)
                     menuIndex = 3;
                     }
                upHeld = true;
                upPressed = true;
                break;
                
            case KEY_NUM8:
            case -2:
                if (popupOpen)
                    {
                    menuIndex++;
                    if (menuIndex > 3)
                    menuIndex = 1;
                     }
                downHeld = true;
                downPressed = true;
                break;
            case -5: 
                fireKey = true;
                break;
            // In play (phase 0) the right soft key closes the popup and is still reported as back.
            case KeyCodes.rightSoftKey:
               if (state == 2)
               {
                 if (game.phase == 0)
                  popupOpen = false;
                }
                backKey = true;
                break;
            case KeyCodes.leftSoftKey:
                 // In play with no popup, the left soft key opens the popup and returns early, so
                 // that press is not seen as select.
                 if (state == 2 && game.phase == 0 && !popupOpen)
                {
                    popupOpen = true;
                    return;
                }
               selectKey = true;  
            break;
        }
        // Left soft always means select and right soft or clear always mean back, even in states
        // the switch handles differently.
        if (keyCode == KeyCodes.leftSoftKey) selectKey = true;
        if (keyCode == KeyCodes.rightSoftKey) backKey = true;
        if (keyCode == KeyCodes.clearKey) backKey = true;
        // A second select press with unchanged tallies skips the summary
        if (selectKey && state == 2 && game.phase > 150)
        if (game.lastKillTally == (short)(game.killTally[0] << 1) && game.lastBonusTally == (short)(game.bonusTally[0] << 1) && game.lastScoreTally == (short)(game.scoreTally[0] << 1))
              game.phase = 300;
        else
        {
          // Snapshots are kept shifted left by one and cut to short, so the next select compares
          // against the same transformed values.
          game.lastKillTally = (short)(game.killTally[0] << 1);
          game.lastBonusTally = (short)(game.bonusTally[0] << 1);
          game.lastScoreTally = (short)(game.scoreTally[0] << 1);
        }
    }

   
    /**
     * Draws the given pause-image frame, 19 pixels high, at (x, y).
     */
    private void drawButton(Graphics g, int x, int y, int frame)
    {
        Menu.drawImageRegion(g, pauseImage, x, y, frameOffsets[frame], 0, frameOffsets[frame + 1], 19);
    }

}

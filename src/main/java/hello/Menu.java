package hello;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Menu screens that GameCanvas drives in state 1: 0 main list, 4 help, 5 about, 7 ranking and
 * 8 settings. GameCanvas.paint draws the help and about text and the soft-key labels on top.
 */
public class Menu
{
    // 10 * 25 = 250 stays within SoundManager.MAX_VOLUME
    public static final int maxSoundLevel = 10;
    public static int soundLevel = maxSoundLevel;

    public int firstActionKey;
    public int secondActionKey;
    public boolean canContinue;
    /** Score of the last run; entered once in the ranking when screen 7 is shown. */
    public int lastScore;
    public int screen;
    public int cursor;
    public int page;
    // Set by GameCanvas when it comes back from a game; draw repaints every frame anyway.
    public int phase;
    public int mode;
    public boolean needsRefresh;

    // Settings row (1 or 2) waiting for a key, 0 when none
    private int waitRow;
    // Key that started the wait, ignored until a frame without a key (999)
    private int waitStart;

    private StringBuffer rankNames[];
    private int rankScores[];

    private static final int WIDTH = 176;
    private static final int HEIGHT = 220;

    // Screen opened by each main list row, -1 for rows handled by GameCanvas
    private static final int listScreens[] = {
        -1, -1, 8, 7, 4, 5, -1
    };
    private static final String listItems[] = {
        "\u65B0\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u8BBE\u7F6E", "\u6392\u884C\u699C",
        "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA"
    };
    private static final String helpLines[] = {
        "\u83DC\u5355\u64CD\u4F5C\uFF1A",
        "\u4E0A\u4E0B\u952E\uFF1A\u9009\u62E9",
        "\u786E\u5B9A\u952E\u6216\u5DE6\u8F6F\u952E\uFF1A\u786E\u8BA4",
        "\u53F3\u8F6F\u952E\uFF1A\u8FD4\u56DE",
        "\u5DE6\u53F3\u952E\uFF1A\u7FFB\u9875",
        "\u6E38\u620F\u4E2D\u5DE6\u8F6F\u952E\u6682\u505C"
    };

    public Menu()
    {
        firstActionKey = Canvas.KEY_NUM5;
        secondActionKey = Canvas.KEY_NUM0;
        soundLevel = maxSoundLevel;
        screen = 0;
        mode = 1;
        reset();

        // Record 6: first action key, second action key, sound level (GameCanvas.initRecordStore)
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("manasoft", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(6)));
            int i = datainputstream.readInt();
            int j = datainputstream.readInt();
            int k = datainputstream.readInt();
            firstActionKey = i;
            secondActionKey = j;
            if (k >= 0 && k <= maxSoundLevel) soundLevel = k;
        }
        catch (Exception exception)
        {
            // No store or no full record yet: the defaults stay.
        }
        closeStore(recordstore);
        SoundManager.volume = soundLevel * 25;
    }

    // Puts back the menu's own state: cursor, help page, key wait, rank table.
    public void reset()
    {
        cursor = 0;
        page = 0;
        waitRow = 0;
        rankNames = null;
    }

    /**
     * Handles one frame of input, at most one action. Returns 1 for a new game, 2 to continue,
     * 6 to quit, else 0.
     */
    public int handleInput(int lastKey, boolean left, boolean up, boolean right, boolean down, boolean fire, boolean select, boolean back)
    {
        if (screen == 7 && (rankNames == null || lastScore > 0)) loadRankTable();

        if (waitRow > 0)
        {
            if (back) waitRow = 0;
            else if (lastKey == 999) waitStart = 999;
            else if (lastKey != waitStart)
            {
                if (waitRow == 1) firstActionKey = lastKey;
                else secondActionKey = lastKey;
                waitRow = 0;
            }
            return 0;
        }

        if (back)
        {
            if (screen == 8) saveSettings();
            if (screen != 0)
            {
                // The cursor goes back to the row that opens this screen.
                for (int i = 0; i < listScreens.length; i++)
                    if (listScreens[i] == screen) cursor = i;
                screen = 0;
                page = 0;
            }
        }
        else if (fire || select)
        {
            if (screen == 0)
            {
                switch (cursor)
                {
                    case 0:
                        return 1;
                    case 1:
                        return canContinue ? 2 : 0;
                    case 6:
                        return 6;
                }
                screen = listScreens[cursor];
                cursor = 0;
                page = 0;
                rankNames = null;
            }
            else if (screen == 8 && cursor > 0)
            {
                waitRow = cursor;
                waitStart = lastKey;
            }
        }
        else if (up || down)
        {
            int n = 0;
            if (screen == 0) n = listItems.length;
            if (screen == 8) n = 3;
            if (n > 0) cursor = (cursor + (up ? n - 1 : 1)) % n;
        }
        else if (left || right)
        {
            if (screen == 4) page = right ? 1 : 0;
            if (screen == 8 && cursor == 0)
            {
                if (left && soundLevel > 0) soundLevel--;
                if (right && soundLevel < maxSoundLevel) soundLevel++;
                SoundManager.volume = soundLevel * 25;
            }
        }
        return 0;
    }

    // Draws the whole menu screen into g.
    public void draw(Graphics g)
    {
        prepareGraphics(g, true);
        Font font = g.getFont();
        int h = font.getHeight();

        // Help page 1 and the about text are drawn by GameCanvas.paint alone.
        if (screen == 5 || (screen == 4 && page == 1)) return;

        if (screen == 0)
        {
            Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            g.setFont(big);
            g.setColor(0xffcc00);
            g.drawString("BOMBER", (WIDTH - big.stringWidth("BOMBER")) / 2, 20, 20);
            g.setFont(font);
            for (int i = 0; i < listItems.length; i++)
            {
                int y = 60 + i * 18;
                if (i == cursor)
                {
                    g.setColor(0x3060c0);
                    g.fillRect(40, y - 2, WIDTH - 80, h + 4);
                }
                // Continue is greyed out while there is nothing to continue.
                g.setColor((i == 1 && !canContinue) ? 0x808080 : 0xffffff);
                g.drawString(listItems[i], (WIDTH - font.stringWidth(listItems[i])) / 2, y, 20);
            }
            return;
        }

        // Sub-screens: their title on top
        String title = listItems[2];
        if (screen == 7) title = listItems[3];
        if (screen == 4) title = listItems[4];
        g.setColor(0xffcc00);
        g.drawString(title, (WIDTH - font.stringWidth(title)) / 2, 20, 20);
        g.setColor(0xffffff);

        if (screen == 4)
        {
            for (int i = 0; i < helpLines.length; i++)
                g.drawString(helpLines[i], 10, 45 + i * (h + 4), 20);
            g.drawString("1/2", WIDTH - 10 - font.stringWidth("1/2"), 20, 20);
        }
        else if (screen == 7)
        {
            for (int i = 0; i < 3 && rankNames != null; i++)
            {
                int y = 60 + i * 25;
                g.drawString((i + 1) + ".", 20, y, 20);
                g.drawString(rankNames[i].toString(), 45, y, 20);
                String s = String.valueOf(rankScores[i]);
                g.drawString(s, WIDTH - 20 - font.stringWidth(s), y, 20);
            }
        }
        else if (screen == 8)
        {
            String labels[] = { "\u97F3\u91CF", "\u52A8\u4F5C\u952E\u4E00", "\u52A8\u4F5C\u952E\u4E8C" };
            for (int i = 0; i < 3; i++)
            {
                int y = 60 + i * 25;
                if (i == cursor)
                {
                    g.setColor(0x3060c0);
                    g.fillRect(10, y - 2, WIDTH - 20, h + 4);
                }
                g.setColor(0xffffff);
                g.drawString(labels[i], 15, y, 20);
                if (i == 0)
                {
                    // One block per level, filled up to soundLevel
                    for (int j = 0; j < maxSoundLevel; j++)
                    {
                        if (j < soundLevel) g.fillRect(100 + j * 6, y + 2, 4, h - 4);
                        else g.drawRect(100 + j * 6, y + 2, 3, h - 5);
                    }
                }
                else
                {
                    String s = "\u8BF7\u6309\u952E";
                    if (waitRow != i) s = keyName(i == 1 ? firstActionKey : secondActionKey);
                    g.drawString(s, 100, y, 20);
                }
            }
        }
    }

    // Box with corners (x1, y1), (x2, y2): filled with the current colour, white and grey borders.
    public static void drawFrame(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(0xffffff);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(0x808080);
        g.drawRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4);
    }

    // Draws columns sx1..sx2, rows sy1..sy2 of image at (x, y), then restores the full clip.
    public static void drawImageRegion(Graphics g, Image image, int x, int y, int sx1, int sy1, int sx2, int sy2)
    {
        if (image != null)
        {
            g.setClip(x, y, sx2 - sx1, sy2 - sy1);
            g.drawImage(image, x - sx1, y - sy1, 20);
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    // Full-screen clip, small font, white; with clear, the screen is filled black first.
    public static void prepareGraphics(Graphics g, boolean clear)
    {
        g.setClip(0, 0, WIDTH, HEIGHT);
        if (clear)
        {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
    }

    // Enters lastScore once, then reads the table into fresh buffers (loadRanks clears only 4 chars).
    private void loadRankTable()
    {
        if (lastScore > 0) GameCanvas.insertScore("STAR", lastScore);
        StringBuffer names[] = new StringBuffer[3];
        for (int i = 0; i < 3; i++)
            names[i] = new StringBuffer();
        rankScores = new int[3];
        GameCanvas.loadRanks(names, rankScores);
        rankNames = names;
        // Cleared last: the score goes in once, and 0 tells that the table is read.
        lastScore = 0;
    }

    // Writes record 6 in the layout of GameCanvas.initRecordStore.
    private void saveSettings()
    {
        RecordStore recordstore = null;
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(firstActionKey);
            dataoutputstream.writeInt(secondActionKey);
            dataoutputstream.writeInt(soundLevel);
            byte bedit[] = bytearrayoutputstream.toByteArray();
            recordstore = RecordStore.openRecordStore("manasoft", true);
            recordstore.setRecord(6, bedit, 0, bedit.length);
        }
        catch (Exception exception)
        {
            System.out.println("Save settings error!");
        }
        closeStore(recordstore);
    }

    private static void closeStore(RecordStore recordstore)
    {
        try
        {
            if (recordstore != null) recordstore.closeRecordStore();
        }
        catch (Exception exception) { }
    }

    // Digits, * and # by their character, other keys by code.
    private static String keyName(int key)
    {
        if ((key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) return String.valueOf((char) key);
        return String.valueOf(key);
    }
}

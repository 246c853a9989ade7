package hello;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stage: its number (from 1) and its layout, read from the text resource /stageN.txt. Each of
 * its 11 lines holds 11 cells: '#' wall, '+' block, '1'..'4' block hiding that pickup, 'H' the
 * hero's start, 'E' an enemy's start, '.' floor.
 */
public class LevelInfo
{
    int index; // Stage number, from 1
    byte[][] layout = new byte[Game.ROWS][Game.COLS];

    /**
     * Reads stage index, or returns null when there is no such stage.
     */
    static LevelInfo load(int index)
    {
        LevelInfo level = new LevelInfo();
        level.index = index;
        InputStream in = level.getClass().getResourceAsStream("/stage" + index + ".txt");
        if (in == null)
            return null;
        try {
            int row = 0;
            int col = 0;
            int ch;
            while ((ch = in.read()) != -1 && row < Game.ROWS) {
                if (ch == '\n') {
                    row++;
                    col = 0;
                } else if (ch != '\r' && col < Game.COLS) {
                    level.layout[row][col++] = (byte) ch;
                }
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return level;
    }
}

package hello;

/**
 * Spreads an explosion over the bomb field, one direction at a time.
 */
public class BlastSpreader
{
    BombField field; // The field the flames run on

    public BlastSpreader(BombField field)
    {
        this.field = field;
    }

    /**
     * Walks up to power cells from (row, col) in direction (dRow, dCol). A wall stops the blast;
     * each cell it reaches gets a flame; a block is destroyed, shows its pickup and stops it. A bomb
     * in the way is set off next by a chain blast and destroyed by any other one.
     */
    public void spread(int row, int col, int dRow, int dCol, int power, int chain)
    {
        for (int i = 0; i < power; i++) {
            row += dRow;
            col += dCol;
            if (row < 0 || col < 0 || row >= Game.ROWS || col >= Game.COLS)
                return;
            if (field.isWall(row, col))
                return;
            field.addEvent(row, col, (byte) 1, (byte) 0, (byte) 1);
            // A destroyed block leaves floor; its hidden pickup is now shown
            if (field.tileKinds[row][col] == 1) {
                field.tileKinds[row][col] = 0;
                field.bombGrid[row][col] = -1;
                return;
            }
            if (field.occupied[row][col] >= 0) {
                if (chain == 1)
                    field.shortenFuse(row, col, 0);
                else
                    field.removeBombAt((byte) row, (byte) col);
            }
        }
    }
}

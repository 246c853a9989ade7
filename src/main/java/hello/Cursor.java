package hello;

/**
 * The hero: its pixel position on the field (a cell is 16 pixels, so pixel >> 4 is the cell), its
 * stats and the items it has taken.
 */
public class Cursor
{
    // Max. number of recorded items
    private static final int MAX_ITEMS = 100;

    int pixelRow; // Pixel position
    int pixelCol;
    byte lives = 2;
    int health = Game.MAX_HEALTH;
    byte weaponLevel = 1; // Power of the hero's bombs
    byte armorLevel = 1; // Divides the damage taken
    byte bombs = 2; // Bombs on the field at once
    /**
     * Attribute 15 marks that the hero stood on an exploding bomb; the game reads and clears it.
     */
    byte[] attributes = new byte[16];
    // Item list: one id a row
    int[][] items = new int[MAX_ITEMS][1];
    /**
     * Only element 0 is used. It is the number of live rows at the front of items.
     */
    int[] itemCount = new int[1];

    public void setAttribute(int index, int value)
    {
        attributes[index] = (byte)value;
    }

    /**
     * Records an item id; the stats are raised by the game, not here.
     */
    public void addItem(int id)
    {
        if (itemCount[0] >= MAX_ITEMS)
            return;
        items[itemCount[0]][0] = id;
        itemCount[0]++;
    }
}

package hello;

/**
 * Keeps the bomb list and the event queue for the grid. Both are packed arrays whose live size is
 * element 0 of a one-element count array, and removal shifts later entries down.
 */
public class BombField
{
    /**
     * Magic numbers
     */
    // Max. number of bombs in the game
    static final int MAX_BOMBS = 20;
    // Max. number of queued events
    static final int MAX_EVENTS = 200;
    
    // Bomb kinds
    private static final byte KIND_1 = 1;

    // Bomb list entry fields
    private static final int ROW_INDEX = 0; // row index
    private static final int COL_INDEX = 1; // column
    private static final int KIND_INDEX = 2; // kind
    private static final int TIMER_INDEX = 3; // timer
    private static final int POWER_INDEX = 4; // power
    private static final int BLOCKING_INDEX = 5; // blocking flag
    private static final int CHAIN_INDEX = 6; // chain flag
    private static final int FIELD_COUNT = 7;
    
    Game game; // Game class link
    BlastSpreader blastSpreader; // Explosion spread system
    Cursor hero; // The hero

    /**
     * Game state
     */
    byte state; // Main game mode
    byte mode; // Sub-mode
    int foundIndex; // General purpose index
    
    // Game arrays
    byte[][] bombGrid; // Array of bomb positions (-1 where a bomb may be placed)
    byte[][] pickups; // Pickup kind on each cell, hidden while a block stands on it (0 when none)
    byte[][] tileKinds;
    byte[][] cellCodes;
    byte[][] occupied; // Blocking flag of the bomb on each cell (-1 when there is none)
    
    byte[][] cellEventCounts; // Number of queued events on each cell
    byte[][] cellDamage; // Last event value stored for each cell
    int[][] bombs; // Bomb list array
    /**
     * Only element 0 is used. It is the number of live rows at the front of bombs.
     */
    int[] bombCount;
    byte[][] events; // Event list array
    /**
     * Only element 0 is used. It is the number of live rows at the front of events.
     */
    int[] eventCount;
    
    /**
     * Add a bomb to the stage
     * @param row Row to place the bomb at
     * @param col Column to place the bomb at
     * @param kind Kind of bomb
     * @param timer Timer of the bomb
     * @param power Power of the bomb
     * @param blocking Whether bomb is blocking or not
     * @param chain Whether bomb is chained or not
     */
    public void placeBomb(int row, int col, int kind, int timer, int power, boolean blocking, boolean chain)
	{
		// A bomb is already on the specified position
        if (occupied[row][col] >= 0)
			return;
		
		// Cells with code 13 cannot hold a bomb
        if (cellCodes[row][col] == 13)
			return;

        // Do the action if there is no other bomb on it
		if (bombGrid[row][col] == -1 && bombCount[0] < MAX_BOMBS)
		{
			// Store the data
			bombs[bombCount[0]][ROW_INDEX] = row;
			// The new bomb is appended at index bombCount[0], the first free row.
			bombs[bombCount[0]][COL_INDEX] = col;
			bombs[bombCount[0]][KIND_INDEX] = kind;
			bombs[bombCount[0]][TIMER_INDEX] = timer;
			bombs[bombCount[0]][POWER_INDEX] = power;
			
			// Blocking flag
            if (blocking) {
                // A value of 1 or 0 also marks the cell as holding a bomb, and -1 means none. The
                // occupied check at the top relies on this.
                occupied[row][col] = 1;
                bombs[bombCount[0]][BLOCKING_INDEX] = 1;
            } else {
                occupied[row][col] = 0;
                bombs[bombCount[0]][BLOCKING_INDEX] = 0;
            }
			
			// Chained flag
            if (chain) {
                bombs[bombCount[0]][CHAIN_INDEX] = 1;
			} else {
                bombs[bombCount[0]][CHAIN_INDEX] = 0;
			}

			// Increase the global bomb count
			bombCount[0]++;
		}
	}

	/**
	 * Add an event to the queue
	 * @param row Row to place the event at
	 * @param col Column to place the event at
	 * @param kind Kind of event
	 * @param timer Timer of the event
	 * @param power Value stored for the cell
	 */
	public void addEvent(int row, int col, byte kind, byte timer, byte power)
	{
		// The queue is full
        if (eventCount[0] >= MAX_EVENTS)
			return;

        // This per-cell count is decremented in removeEvent. When the queue is full, neither the
        // count nor cellDamage changes.
        cellEventCounts[row][col]++;
        // A later event on the same cell overwrites this value.
        cellDamage[row][col] = power;

        // Store the data
		events[eventCount[0]][0] = (byte)row;
		// Row and column are stored as bytes, so they must stay within 0 to 127 to be usable as
		// indices again in removeEvent.
		events[eventCount[0]][1] = (byte)col;
		events[eventCount[0]][2] = kind;
		events[eventCount[0]][3] = timer;
		events[eventCount[0]][4] = 0; // Empty
		events[eventCount[0]][5] = 0; // Empty
		events[eventCount[0]][6] = 0; // Empty
        
        // Increase the global event count
        eventCount[0]++;
    }

    /**
     * Remove an event from the queue
     * by index
     * @param index The event index
     */
    public void removeEvent(int index)
    {
        // The count is decremented before shifting, while events[index] still holds the event
        // being removed.
        cellEventCounts[events[index][0]][events[index][1]]--;
        if (index != eventCount[0] - 1) {
            // Later events move down one slot, so the queue stays packed and keeps its order.
            for (int j = index; j < eventCount[0] - 1; j++) {
                for (int k = 0; k < 7; k++) {
                    events[j][k] = events[j + 1][k];
                }
            }
            eventCount[0]--;
        } else {
            eventCount[0]--;
        }
    }

    /**
     * Remove a bomb from the list
     * by index
     * @param index The bomb index
     */
    public void removeBomb(int index)
	{
        // The marker is cleared before shifting, while bombs[index] still holds the bomb being
        // removed.
        occupied[bombs[index][ROW_INDEX]][bombs[index][COL_INDEX]] = -1;
		
        if (index != bombCount[0] - 1) {
            for (int j = index; j < bombCount[0] - 1; j++) {
                for (int k = 0; k < FIELD_COUNT; k++) {
                    bombs[j][k] = bombs[j + 1][k];
                }
            }
		}
		
		// Decrease the global bomb count
        bombCount[0]--;
    }

    /**
     * Get bomb index by cell
     * @param row Row to look from
     * @param col Column to look from
     * @return The bomb index
     */
    public int findBomb(int row, int col)
	{
        for (int i = 0; i < bombCount[0]; i++) {
            // This is a linear scan over live bombs, and the first match wins.
            if (bombs[i][ROW_INDEX] == row && bombs[i][COL_INDEX] == col) return i;
		}
		return -1; // Not found
	}

    /**
     * Shorten the timer to a specified time
     * @param row Row to look from
     * @param col Column to look from
     * @param time The new time
     * NOTE: This method will only shorten the timer if the timer is larger
     * than the given time
     */
    public void shortenFuse(int row, int col, int time)
    {
        if (occupied[row][col] >= 0) {
            // A marked cell is expected to have a list entry. If it has none, foundIndex is -1.
            foundIndex = findBomb(row, col);
            // Kind and timer change only when the new time is strictly shorter.
            if (bombs[foundIndex][TIMER_INDEX] > time) {
                bombs[foundIndex][TIMER_INDEX] = time;
                bombs[foundIndex][KIND_INDEX] = KIND_1;
            }
        }
    }

    /**
     * Explode a bomb by spreading the explosion
     * outward and removing the bomb from the list
     * @param index The bomb index
     */
    public void explodeBomb(int index) // Explode and get rid of bomb in the bomb list
    {
        int row = bombs[index][ROW_INDEX];
        int col = bombs[index][COL_INDEX];
        
        // Place an explosion at the bomb position
        addEvent(row, col, (byte) 1, (byte) 0, (byte) 1);

        // The hero stands on the bomb cell
        if (hero.pixelRow >> 4 == row && hero.pixelCol >> 4 == col) {
            hero.setAttribute(15, 1);
        }
        
        SoundManager.playSound(1);

        // Spread the explosion outward
        blastSpreader.spread(row, col, -1, 0, bombs[index][POWER_INDEX], bombs[index][CHAIN_INDEX]);
        blastSpreader.spread(row, col, 1, 0, bombs[index][POWER_INDEX], bombs[index][CHAIN_INDEX]);
        blastSpreader.spread(row, col, 0, -1, bombs[index][POWER_INDEX], bombs[index][CHAIN_INDEX]);
        blastSpreader.spread(row, col, 0, 1, bombs[index][POWER_INDEX], bombs[index][CHAIN_INDEX]);
        
        // Remove bomb from occupied list
        occupied[bombs[index][ROW_INDEX]][bombs[index][COL_INDEX]] = -1;

        // Now remove bomb from bomb list
        if (index != bombCount[0] - 1) {
            for(int j = index; j < bombCount[0] - 1; j++)
            {
                for(int k = 0; k < FIELD_COUNT; k++)
                bombs[j][k] = bombs[j + 1][k];
            }
        }
        
        bombCount[0]--;
    }

    /**
     * Remove a bomb when on a particular cell
     * @param row Row to look from
     * @param col Column to look from
     */
    public void removeBombAt(byte row, byte col) // Remove bomb on tile
    {
        for(int i = 0; i < bombCount[0]; i++)
        {
            if(bombs[i][ROW_INDEX] == row && bombs[i][COL_INDEX] == col)
            removeBomb(i);
        }
    }

    /**
     * Check whether the tile kind on a specified cell is 3
     * @param row Row to look from
     * @param col Column to look from
     * @return Whether the tile kind is 3
     */
    final boolean isWall(int row, int col)
	{
        if (tileKinds[row][col] == 3) {
			return true;
		} else {
			return false;
		}
	}
}

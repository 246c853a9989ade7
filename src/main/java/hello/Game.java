package hello;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game: the stages, the hero, the enemies and the bomb field. Phase is 0 while playing, counts
 * up to 150 once the last enemy is gone, and drawSummary counts it on to 240.
 */
public class Game
{
    /**
     * Magic numbers
     */
    // Size of the field in cells, and of a cell in pixels
    static final int ROWS = 11;
    static final int COLS = 11;
    private static final int CELL = 16;
    static final int MAX_HEALTH = 80;
    private static final int MAX_ENEMIES = 20;
    private static final int HERO_SPEED = 2;
    private static final int ENEMY_SPEED = 1;
    // Frames until a bomb goes off, and frames a flame burns
    private static final int BOMB_TIME = 60;
    private static final int FLAME_TIME = 15;
    // Damage before armour, and the frames the hero is spared after a hit
    private static final int FLAME_DAMAGE = 40;
    private static final int ENEMY_DAMAGE = 20;
    private static final int HURT_DELAY = 30;
    private static final int KILL_SCORE = 100;

    // Directions: up, down, left, right
    private static final int DIR_ROW[] = {-1, 1, 0, 0};
    private static final int DIR_COL[] = {0, 0, -1, 1};
    // Pickup colours by kind: bombs, weapon, armour, health
    private static final int PICKUP_COLORS[] = {0, 0xffff00, 0xff40ff, 0x40c0ff, 0x40ff40};

    BombField field; // The bomb field
    Cursor player; // The hero
    LevelInfo levelInfo; // The stage being played

    int phase;
    int score;
    int[] killTally = new int[1];
    int[] bonusTally = new int[1];
    int[] scoreTally = new int[1];
    short lastKillTally;
    short lastBonusTally;
    short lastScoreTally;

    // Enemy list: pixel row, pixel column, direction
    int[][] enemies = new int[MAX_ENEMIES][3];
    /**
     * Only element 0 is used. It is the number of live rows at the front of enemies.
     */
    int[] enemyCount = new int[1];

    private int nextLevel; // Index of the stage that initStage sets up next
    private int startRow; // The hero's start, in pixels
    private int startCol;
    private int heroDir = -1; // Direction of the step under way, -1 when standing
    private int hurtDelay;
    private int over; // Frames since the game ended, 0 while it goes on
    // What the stage gave, for the summary
    private int kills;
    private int bonuses;
    private int points;
    private Random random = new Random();

    public Game(int level)
    {
        loadLevel(level);
        initStage();
    }

    /**
     * Makes level the stage that initStage sets up next, with a new hero.
     */
    public void loadLevel(int level)
    {
        nextLevel = level;
        player = new Cursor();
        over = 0;
    }

    /**
     * Sets up the next stage with the same hero. Returns true when there is none.
     */
    public boolean initStage()
    {
        LevelInfo level = LevelInfo.load(nextLevel + 1);
        if (level == null)
            return true;
        levelInfo = level;
        nextLevel++;

        field = new BombField();
        field.game = this;
        field.hero = player;
        field.blastSpreader = new BlastSpreader(field);
        field.bombGrid = new byte[ROWS][COLS];
        field.pickups = new byte[ROWS][COLS];
        field.tileKinds = new byte[ROWS][COLS];
        field.cellCodes = new byte[ROWS][COLS];
        field.occupied = new byte[ROWS][COLS];
        field.cellEventCounts = new byte[ROWS][COLS];
        field.cellDamage = new byte[ROWS][COLS];
        field.bombs = new int[BombField.MAX_BOMBS][7];
        field.bombCount = new int[1];
        field.events = new byte[BombField.MAX_EVENTS][7];
        field.eventCount = new int[1];
        enemyCount[0] = 0;

        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                byte ch = levelInfo.layout[r][c];
                field.occupied[r][c] = -1;
                field.bombGrid[r][c] = -1;
                if (ch == '#') {
                    field.tileKinds[r][c] = 3;
                    field.bombGrid[r][c] = 0;
                } else if (ch == '+' || (ch >= '1' && ch <= '4')) {
                    field.tileKinds[r][c] = 1;
                    field.bombGrid[r][c] = 0;
                    if (ch != '+')
                        field.pickups[r][c] = (byte)(ch - '0');
                } else if (ch == 'H') {
                    startRow = r * CELL;
                    startCol = c * CELL;
                } else if (ch == 'E' && enemyCount[0] < MAX_ENEMIES) {
                    enemies[enemyCount[0]][0] = r * CELL;
                    enemies[enemyCount[0]][1] = c * CELL;
                    enemies[enemyCount[0]][2] = 0;
                    enemyCount[0]++;
                }
            }
        }

        player.pixelRow = startRow;
        player.pixelCol = startCol;
        player.attributes[15] = 0;
        heroDir = -1;
        hurtDelay = 0;
        phase = 0;
        kills = 0;
        bonuses = 0;
        points = 0;
        killTally[0] = 0;
        bonusTally[0] = 0;
        scoreTally[0] = 0;
        lastKillTally = -1;
        lastBonusTally = -1;
        lastScoreTally = -1;
        return false;
    }

    /**
     * Lets go of the stage; loadLevel and initStage set up another.
     */
    public void dispose()
    {
        field = null;
        levelInfo = null;
    }

    /**
     * Bomb timers run down and bombs go off, flames age and go, enemies walk.
     */
    public void update()
    {
        if (over > 0)
            return;
        for (int i = 0; i < field.eventCount[0]; ) {
            if (++field.events[i][3] >= FLAME_TIME)
                field.removeEvent(i);
            else
                i++;
        }

        for (int i = 0; i < field.bombCount[0]; i++)
            field.bombs[i][3]--;
        // An explosion can shorten other fuses and shifts the list, so the scan starts again
        for (int i = 0; i < field.bombCount[0]; ) {
            if (field.bombs[i][3] <= 0) {
                field.explodeBomb(i);
                i = 0;
            } else {
                i++;
            }
        }

        for (int i = 0; i < enemyCount[0]; i++) {
            int[] enemy = enemies[i];
            // A blocked enemy turns at random where it stands on a whole cell
            if ((enemy[0] | enemy[1]) % CELL == 0 && !isOpen(enemy[0], enemy[1], enemy[2])) {
                int d = random.nextInt(4);
                for (int k = 0; k < 3 && !isOpen(enemy[0], enemy[1], d); k++)
                    d = (d + 1) % 4;
                enemy[2] = d;
                // Walled in on all sides: it stands still
                if (!isOpen(enemy[0], enemy[1], d))
                    continue;
            }
            enemy[0] += DIR_ROW[enemy[2]] * ENEMY_SPEED;
            enemy[1] += DIR_COL[enemy[2]] * ENEMY_SPEED;
        }
    }

    /**
     * The hero walks while a direction is held; the first action places a bomb, the second sets
     * off the hero's bombs.
     */
    public void handleKeys(boolean left, boolean up, boolean right, boolean down, boolean firstAction, boolean secondAction)
    {
        if (over > 0)
            return;
        if ((player.pixelRow | player.pixelCol) % CELL == 0) {
            int d = -1;
            if (up) d = 0;
            else if (down) d = 1;
            else if (left) d = 2;
            else if (right) d = 3;
            heroDir = -1;
            if (d >= 0 && isOpen(player.pixelRow, player.pixelCol, d))
                heroDir = d;
        }
        if (heroDir >= 0) {
            player.pixelRow += DIR_ROW[heroDir] * HERO_SPEED;
            player.pixelCol += DIR_COL[heroDir] * HERO_SPEED;
        }

        if (firstAction && field.bombCount[0] < player.bombs) {
            int count = field.bombCount[0];
            field.placeBomb(cell(player.pixelRow), cell(player.pixelCol), 2, BOMB_TIME, player.weaponLevel, true, true);
            if (field.bombCount[0] > count)
                SoundManager.playSound(0);
        }
        if (secondAction) {
            for (int i = 0; i < field.bombCount[0]; i++)
                field.shortenFuse(field.bombs[i][0], field.bombs[i][1], 0);
        }
    }

    /**
     * Settles the frame: hurts, kills, pickups, lives and the end of the stage.
     */
    public void advance()
    {
        if (over > 0)
            return;
        int row = cell(player.pixelRow);
        int col = cell(player.pixelCol);

        for (int i = 0; i < enemyCount[0]; ) {
            int[] enemy = enemies[i];
            if (field.cellEventCounts[cell(enemy[0])][cell(enemy[1])] > 0) {
                for (int j = i; j < enemyCount[0] - 1; j++) {
                    for (int k = 0; k < 3; k++)
                        enemies[j][k] = enemies[j + 1][k];
                }
                enemyCount[0]--;
                kills++;
                score += KILL_SCORE;
                points += KILL_SCORE;
                continue;
            }
            if (Math.abs(enemy[0] - player.pixelRow) < 12 && Math.abs(enemy[1] - player.pixelCol) < 12)
                hurt(ENEMY_DAMAGE);
            i++;
        }

        if (player.attributes[15] != 0 || field.cellEventCounts[row][col] > 0)
            hurt(FLAME_DAMAGE);
        player.attributes[15] = 0;
        if (hurtDelay > 0)
            hurtDelay--;

        // Pickups: 1 bombs, 2 weapon, 3 armour, 4 health
        int kind = field.pickups[row][col];
        if (kind > 0 && field.tileKinds[row][col] == 0) {
            field.pickups[row][col] = 0;
            if (kind == 1) player.bombs++;
            else if (kind == 2) player.weaponLevel++;
            else if (kind == 3) player.armorLevel++;
            else player.health = Math.min(MAX_HEALTH, player.health + MAX_HEALTH / 2);
            player.addItem(kind);
            bonuses++;
            SoundManager.playSound(2);
        }

        if (player.health <= 0) {
            if (player.lives > 0) {
                player.lives--;
                player.health = MAX_HEALTH;
                player.pixelRow = startRow;
                player.pixelCol = startCol;
                heroDir = -1;
                hurtDelay = HURT_DELAY;
            } else {
                player.health = 0;
                over = 1;
            }
        }

        if (enemyCount[0] == 0 && phase < 150)
            phase++;
    }

    /**
     * Draws the status line and the field below it. Returns true once the game is over and has
     * been shown for a moment.
     */
    public boolean drawPlaying(Graphics g, int top)
    {
        Menu.prepareGraphics(g, true);
        g.drawString("\u7B2C" + levelInfo.index + "\u5173 \u5206" + score + " \u547D" + player.lives + " \u4F53\u529B" + player.health, 2, 3, 20);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int x = c * CELL;
                int y = top + r * CELL;
                byte kind = field.tileKinds[r][c];
                g.setColor(kind == 3 ? 0x808080 : kind == 1 ? 0xa06030 : 0x205020);
                g.fillRect(x, y, CELL, CELL);
                if (kind == 0 && field.pickups[r][c] > 0) {
                    g.setColor(PICKUP_COLORS[field.pickups[r][c]]);
                    g.fillRect(x + 4, y + 4, 8, 8);
                }
                if (field.occupied[r][c] >= 0) {
                    g.setColor(0);
                    g.fillArc(x + 2, y + 2, 12, 12, 0, 360);
                }
                if (field.cellEventCounts[r][c] > 0) {
                    g.setColor(0xffa000);
                    g.fillRect(x + 1, y + 1, CELL - 2, CELL - 2);
                }
            }
        }
        g.setColor(0xff2020);
        for (int i = 0; i < enemyCount[0]; i++)
            g.fillArc(enemies[i][1] + 1, top + enemies[i][0] + 1, 14, 14, 0, 360);
        // The hero blinks while it is spared
        if ((hurtDelay & 2) == 0) {
            g.setColor(0x4080ff);
            g.fillRect(player.pixelCol + 3, top + player.pixelRow + 2, 10, 12);
        }

        g.setColor(0xffffff);
        if (over > 0) {
            g.drawString("\u6E38\u620F\u7ED3\u675F", 60, 100, 20);
            return ++over > 45;
        }
        if (phase > 0)
            g.drawString("\u8FC7\u5173", 75, 100, 20);
        return false;
    }

    /**
     * Draws the stage's results while the tallies count up to them, and advances phase to 240.
     */
    public void drawSummary(Graphics g)
    {
        if (killTally[0] < kills) killTally[0]++;
        if (bonusTally[0] < bonuses) bonusTally[0]++;
        scoreTally[0] = Math.min(points, scoreTally[0] + 10);
        if (phase < 240)
            phase++;
        g.drawString("\u7B2C" + levelInfo.index + "\u5173 \u8FC7\u5173", 55, 50, 20);
        g.drawString("\u6D88\u706D: " + killTally[0], 40, 80, 20);
        g.drawString("\u9053\u5177: " + bonusTally[0], 40, 100, 20);
        g.drawString("\u5F97\u5206: " + scoreTally[0], 40, 120, 20);
    }

    // Cell under the middle of a 16-pixel sprite
    private static int cell(int pixel)
    {
        return (pixel + CELL / 2) >> 4;
    }

    // Whether the cell next to the whole cell at (pixelRow, pixelCol) in direction d can be entered
    private boolean isOpen(int pixelRow, int pixelCol, int d)
    {
        int r = (pixelRow >> 4) + DIR_ROW[d];
        int c = (pixelCol >> 4) + DIR_COL[d];
        return r >= 0 && c >= 0 && r < ROWS && c < COLS && field.tileKinds[r][c] == 0 && field.occupied[r][c] != 1;
    }

    private void hurt(int damage)
    {
        if (hurtDelay > 0)
            return;
        player.health -= damage / player.armorLevel;
        hurtDelay = HURT_DELAY;
    }
}

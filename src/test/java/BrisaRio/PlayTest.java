package BrisaRio;

import static BrisaRio.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.Test;

/** Jobs 4 to 7 and 14: play, win, lose, leave and continue, and the sounds. */
public class PlayTest
{
    @Before
    public void newGame()
    {
        startFresh();
        toMenu();
        open('1');
        until("the chain on the board", () -> board().count == 5 && board().ys[0] > 0);
    }

    /**
     * Leaves the game for the menu, lays the board as a player could have left it: a wall of
     * (cell, colour) pairs, and the chain with its head on the cell (x, y) heading in dir (0 down,
     * 1 right), its followers on the cells behind; then continues.
     */
    private static Board playFrom(int[] wall, int x, int y, int dir, int... colours)
    {
        key(SOFT_LEFT);
        assertEquals(MENU, MainCanvas.state);
        Board b = board();
        int cell = Board.cell;
        Arrays.fill(b.cells, 0);
        b.clearVisited();
        for (int i = 0; i < wall.length; i += 2)
            b.cells[wall[i]] = wall[i + 1];
        b.cells[11 * Board.rows - 1] = 11;
        for (int i = 0; i <= 5; i++)
        {
            b.xs[i] = (x - (dir == 1 ? i : 0)) * cell;
            b.ys[i] = (y - (dir == 0 ? i : 0)) * cell;
            b.dirs[i] = dir;
            b.colors[i] = i < colours.length ? colours[i] : 7;
        }
        b.count = 5;
        b.newDir = dir;
        // The path from the top-left cell: down the first column, then right along row y.
        b.historyLen = x + y;
        for (int i = 0; i < b.historyLen; i++)
            b.history[i] = i < y ? 0 : 1;
        open('0');
        assertEquals(GAME, MainCanvas.state);
        return b;
    }

    private static void recordSounds()
    {
        for (int i = 0; i < 4; i++)
            Game.s_lpSounds[i] = new PlayCount();
    }

    private static int plays(int sound)
    {
        return ((PlayCount) Game.s_lpSounds[sound]).plays;
    }

    /** Counts the plays of one sound. */
    static class PlayCount extends Sound
    {
        volatile int plays;

        PlayCount()
        {
            super(new byte[0], FORMAT_TONE);
        }

        public void play(int loops)
        {
            plays++;
            super.play(loops);
        }
    }

    @Test
    public void newGameBuildsTheWallAndTheChainMovesTurnsAndRotates()
    {
        Board b = board();
        assertEquals(11, b.cells[11 * Board.rows - 1]);
        assertTrue(b.cells[3 * 11 + 10] > 0); // Easy's wall starts in row 3, column 10
        assertEquals(0, b.cells[2 * 11 + 10]);
        int y = b.ys[0];
        until("the clock and the chain to run", () -> MainCanvas.playTime > 500 && b.ys[0] > y);

        key(RIGHT);
        until("the head to turn right", () -> b.dirs[0] == 1);
        press(DOWN);
        until("a held key to reach fast moves", () -> b.moveTicks == b.speed + 1);
        release(DOWN);
        until("the head to turn down", () -> b.dirs[0] == 0);

        int[] before = Arrays.copyOf(b.colors, 5);
        key(FIRE);
        until("the rotation", () -> b.turnFlag == 0);
        assertArrayEquals(new int[] {before[1], before[2], before[3], before[4], before[0]},
            Arrays.copyOf(b.colors, 5));
        key('5');
        until("the rotation", () -> b.turnFlag == 0);
        assertEquals(before[2], b.colors[0]);
        key(LEFT);
        until("the rotation", () -> b.turnFlag == 0);
        assertEquals(before[3], b.colors[0]);
    }

    @Test
    public void aBallBesideTwoOfItsColourDissolvesTheGroupAfterABlink()
    {
        // The head drops onto the bottom row beside two balls of its colour, 3.
        Board b = playFrom(new int[] {8 * 11 + 3, 3, 8 * 11 + 4, 3, 7 * 11 + 3, 5}, 2, 8, 0,
            3, 1, 2, 1, 2);
        until("the blink", () -> b.state == 4);
        assertEquals(1, b.visited[8 * 11 + 4]);
        until("the group to dissolve", () -> b.cells[8 * 11 + 4] == 0);
        assertEquals(0, b.cells[8 * 11 + 2]);
        assertEquals(0, b.cells[8 * 11 + 3]);
        assertEquals(5, b.cells[7 * 11 + 3]);
        assertEquals(4, b.count);
    }

    @Test
    public void reachingTheExitWinsAndRecordsTheBestTime()
    {
        recordSounds();
        // Facing down on the bottom row, blocked; Right turns the head into the exit.
        Board b = playFrom(new int[0], 9, 8, 0, 1, 2, 3, 4, 5);
        key(RIGHT);
        until("the end animation", () -> b.state == 100);
        assertTrue(MainCanvas.won && MainCanvas.idle && MainCanvas.newRecord);
        int best = ((int[]) get(canvas, "bestTimes"))[0];
        assertTrue(best > 0);
        assertEquals(1, plays(2));
        key(SOFT_LEFT);
        assertEquals(300, b.state);
        key(SOFT_LEFT);
        assertFalse(MainCanvas.idle);
        until("the new game's chain", () -> b.count == 5);

        until("a tenth of a second of play", () -> MainCanvas.playTime > 300);
        ((int[]) get(canvas, "bestTimes"))[0] = 1; // a better time than this game's
        playFrom(new int[0], 9, 8, 0, 1, 2, 3, 4, 5);
        key(RIGHT);
        until("the end animation", () -> b.state == 100);
        assertFalse(MainCanvas.newRecord);
        assertEquals(1, ((int[]) get(canvas, "bestTimes"))[0]);
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertEquals(MENU, MainCanvas.state);
    }

    @Test
    public void aBallPlacedInTheTopLeftCellEndsTheGame()
    {
        recordSounds();
        Board b = playFrom(new int[] {1, 2, 11, 3}, 0, 0, 0, 4, 5, 6, 5, 6);
        until("game over", () -> b.state == 200 && MainCanvas.idle);
        assertFalse(MainCanvas.won);
        assertEquals(4, b.cells[0]);
        assertEquals(1, plays(3));
        key(SOFT_RIGHT);
        assertEquals(MENU, MainCanvas.state);
        assertEquals(7, ((String[]) get(canvas, "menuItems")).length); // no game to continue

        // The head's group dissolves the top-left cell; Right during the blink turns the next
        // head, still above the board, where it waits and then ends the game.
        open('1');
        playFrom(new int[] {1, 2, 2, 2, 11, 3}, 0, 0, 0, 2, 5, 6, 5, 6);
        until("the blink", () -> b.state == 4);
        key(RIGHT);
        until("game over", () -> b.state == 200 && MainCanvas.idle);
        assertEquals(2, plays(3));

        // Below the head, the first follower makes a group in the top-left cell; the next one,
        // still above the board, ends the game.
        key(SOFT_LEFT); // New Game
        playFrom(new int[] {1, 4, 2, 4, 22, 3}, 0, 1, 0, 2, 4, 6, 5, 6);
        until("game over", () -> b.state == 200 && MainCanvas.idle);
        assertEquals(3, plays(3));
    }

    @Test
    public void leavingSavesTheGameAndContinueResumesItAfterARestart()
    {
        key(SOFT_LEFT);
        assertEquals(MENU, MainCanvas.state);
        assertEquals("Continue", ((String[]) get(canvas, "menuItems"))[0]);
        Board left = board();
        int[] cells = left.cells.clone(), xs = left.xs.clone(), ys = left.ys.clone();
        long time = MainCanvas.playTime / 1000 * 1000;

        start();
        toMenu();
        Board b = board();
        assertNotSame(left, b);
        assertEquals("Continue", ((String[]) get(canvas, "menuItems"))[0]);
        assertArrayEquals(cells, b.cells);
        assertArrayEquals(xs, b.xs);
        assertArrayEquals(ys, b.ys);
        assertEquals(time, MainCanvas.playTime);
        open('0');
        assertEquals(1, b.state);
        until("the chain to move on", () -> b.ys[0] != ys[0]);

        key(SOFT_LEFT);
        open('5'); // another level drops the saved game
        assertEquals(7, ((String[]) get(canvas, "menuItems")).length);
        start();
        toMenu();
        assertEquals("New Game", ((String[]) get(canvas, "menuItems"))[0]);
    }

    @Test
    public void eventsPlayTheirSoundsUnlessSoundIsOff()
    {
        recordSounds();
        // No group: blocked on the bottom row, the head and its followers settle there.
        Board b = playFrom(new int[] {8 * 11 + 5, 9}, 4, 8, 1, 1, 2, 1, 2, 1);
        until("the chain to settle", () -> plays(0) + plays(1) > 0);
        assertEquals(1, plays(0));
        assertEquals(0, plays(1));

        // The second follower lands beside two balls of its colour, 6.
        playFrom(new int[] {7 * 11 + 2, 6, 7 * 11 + 1, 6, 8 * 11 + 5, 9}, 4, 8, 1, 1, 2, 6, 2, 1);
        until("the follower's group", () -> plays(1) > 0);
        until("a new chain", () -> b.count == 5 && b.xs[0] == 0);
        assertEquals(1, plays(0));

        Game.soundEnabled = false;
        playFrom(new int[] {8 * 11 + 5, 9}, 4, 8, 1, 1, 2, 1, 2, 1);
        until("a new chain", () -> b.count == 5 && b.xs[0] == 0);
        assertEquals(1, plays(0));
        assertEquals(1, plays(1));
    }
}

/*
 * Checks Board's rules on a Board the test owns, with no keys or timing from the emulator. Each
 * test sets the board's public arrays and fields, calls one step (tick, countMatches, startLevel,
 * pickCellSize, or save and load), then reads the arrays back. The emulator starts once for the
 * class, and each test gets a new Board with a seeded Random. chainInRowZero lays the moving chain
 * that the tick tests start from. Board.rows is static, so a test that changes it restores 9.
 */
package BrisaRio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, on a Board of its own beside the running MIDlet's. */
public class BoardTest
{
    /**
     * A new Board for each test, so no test sees another test's cells or chain.
     */
    private Board b;
    /**
     * The cell size in pixels, used to turn cell columns into the pixel positions held in xs and
     * ys.
     */
    private int cell;

    @BeforeClass
    public static void phone()
    {
        Phone.startFresh(); // the board's images need the emulator's device
        // Leaves the running MIDlet at its menu, not in play, while the tests work on their own
        // Boards.
        Phone.toMenu();
    }

    @Before
    public void board()
    {
        b = new Board();
        // A fixed seed makes whatever the board draws from rng the same in every run.
        b.rng = new Random(3);
        cell = Board.cell;
    }

    /** The chain in row 0 heading right, its head one pixel before the cell x. */
    private void chainInRowZero(int x)
    {
        // Six slots, 0 to 5, are filled even though count is 5. With x = 3 the head sits at pixel
        // 3 * cell - 1 and each follower one cell further left, so followers 3 and up start left
        // of column 0. Colours alternate 1, 2, 1, 2.
        for (int i = 0; i <= 5; i++)
        {
            b.xs[i] = (x - i) * cell - 1;
            b.ys[i] = 0;
            b.dirs[i] = 1;
            b.colors[i] = 1 + i % 2;
        }
        b.count = 5;
        b.newDir = 1;
        // State 1 with newDir 1 is a chain moving on to the right, the start the tick tests
        // expect.
        b.state = 1;
    }

    @Test
    public void countMatchesCountsTheGroupWithoutWrappingAcrossRows()
    {
        b.cells[8] = b.cells[9] = b.cells[10] = 4;
        b.cells[11] = 4; // row 1, column 0: next in memory, not on the board
        b.cells[21] = 4; // below column 10
        // The group from cell 10 is 8, 9, 10 and 21. Cell 11 is the next index but the first
        // column of row 1, so it is not joined.
        assertEquals(4, b.countMatches(4, 10));
        assertEquals(0, b.visited[11]);
        assertEquals(1, b.visited[21]);
        // With rows at 9, cell 88 is the first cell of the bottom row and cell 99 lies past it.
        b.cells[89] = b.cells[99] = 4;
        assertEquals(2, b.countMatches(4, 88)); // bottom row: the cell below is not read
    }

    @Test
    public void fillBoardBuildsEachLevelsWallForNineAndEightRows()
    {
        // rows, level, first row, width
        int[][] walls = {{9, 0, 3, 2}, {9, 1, 3, 3}, {9, 2, 1, 5}, {9, 3, -1, 9},
            {8, 0, 2, 2}, {8, 1, 2, 3}, {8, 2, 1, 5}, {8, 3, 0, 7}};
        // Board.rows is static and shared with every other test, so finally restores the usual 9
        // even when an assertion fails.
        try
        {
            for (int[] w : walls)
            {
                Board.rows = w[0];
                b.startLevel(w[1]);
                for (int y = 0; y < w[0]; y++)
                    for (int x = 0; x < 11; x++)
                    {
                        // The wall is a band that slants down to the left: its first row starts at
                        // column 10 and each row below starts one column earlier. For {9, 0, 3,
                        // 2}, row 3 has only column 10 inside the board, row 4 has columns 9 and
                        // 10, and row 8 has columns 5 and 6.
                        int p = y * 11 + x, left = 10 - (y - w[2]);
                        boolean wall = y >= w[2] && x >= left && x < left + w[3];
                        // The bottom-right cell, 11 * rows - 1, holds 11 on every level listed,
                        // and every other cell off the band is empty.
                        if (p == 11 * w[0] - 1)
                            assertEquals(11, b.cells[p]);
                        else if (!wall)
                            assertEquals(Arrays.toString(w) + " " + p, 0, b.cells[p]);
                        else
                        {
                            assertTrue(b.cells[p] >= 1 && b.cells[p] <= 6);
                            // no colour repeats the one left of it or above it
                            assertTrue(p - 1 <= 0 || b.cells[p - 1] != b.cells[p]);
                            assertTrue(p - 11 <= 0 || b.cells[p - 11] != b.cells[p]);
                        }
                    }
            }
        }
        finally
        {
            Board.rows = 9;
        }
    }

    @Test
    public void pickCellSizePacksRowsCellAndModeForTheScreen()
    {
        // The screen size is static on MainCanvas, so it is saved here and restored in finally for
        // the tests that follow.
        int w = MainCanvas.screenWidth, h = MainCanvas.screenHeight;
        try
        {
            assertEquals(0x9000 | 14 << 4 | 4, Phone.call(b, "pickCellSize", 14)); // 176x220
            // The result packs the row count in the top nibble (0x9000 is 9 rows, 0x8000 is 8),
            // the cell size in bits 4 to 11 and a mode in bits 0 to 3. A cell of 16 gives 0.
            assertEquals(0, Phone.call(b, "pickCellSize", 16));
            MainCanvas.screenHeight = 160;
            // Lower screens keep 9 rows but lower the mode: 3 at 160 pixels high, 2 at 120. At 128
            // by 100 the board drops to 8 rows with mode 1.
            assertEquals(0x9000 | 11 << 4 | 3, Phone.call(b, "pickCellSize", 11));
            MainCanvas.screenHeight = 120;
            assertEquals(0x9000 | 11 << 4 | 2, Phone.call(b, "pickCellSize", 11));
            MainCanvas.screenWidth = 128;
            MainCanvas.screenHeight = 100;
            assertEquals(0x8000 | 11 << 4 | 1, Phone.call(b, "pickCellSize", 11));
            MainCanvas.screenWidth = MainCanvas.screenHeight = 40;
            assertEquals(0x8000 | 8 << 4 | 1, Phone.call(b, "pickCellSize", 8));
        }
        finally
        {
            MainCanvas.screenWidth = w;
            MainCanvas.screenHeight = h;
        }
    }

    @Test
    public void coloursRotateAndStateFourKeepsThePlacedHead()
    {
        b.count = 5;
        System.arraycopy(new int[] {1, 2, 3, 4, 5}, 0, b.colors, 0, 5);
        b.shiftColors();
        assertArrayEquals(new int[] {2, 3, 4, 5, 1}, Arrays.copyOf(b.colors, 5));
        b.state = 4;
        b.turnFlag = 1;
        b.tick();
        // In state 4 the head keeps its colour 2 and only the followers rotate, so 3, 4, 5, 1
        // becomes 4, 5, 1, 3, and the flag is then cleared.
        assertArrayEquals(new int[] {2, 4, 5, 1, 3}, Arrays.copyOf(b.colors, 5));
        assertEquals(0, b.turnFlag);
    }

    @Test
    public void tickTurnsTheHeadOnACellAndTheFollowersTakeItsPath()
    {
        chainInRowZero(3);
        b.newDir = 0;
        // The head moves its last pixel onto the boundary at 3 * cell and takes newDir there. The
        // first follower, a cell behind, still heads right, and the turn goes into history for the
        // followers to take.
        b.tick();
        assertEquals(3 * cell, b.xs[0]);
        assertEquals(0, b.dirs[0]);
        assertEquals(1, b.dirs[1]);
        assertEquals(1, b.historyLen);
        assertEquals(0, b.history[0]);
        b.tick();
        assertEquals(1, b.ys[0]);
        assertEquals(3 * cell, b.xs[0]);
    }

    @Test
    public void aBlockedHeadWaitsAndCanStillTurnOrRotateUnlessItMakesAGroup()
    {
        chainInRowZero(3);
        b.cells[4] = 5;
        // Cell 4, right of column 3 in row 0, is taken. The head stops at the boundary in state 2
        // with a timer of twice the speed.
        b.tick();
        assertEquals(2, b.state);
        assertEquals(2 * b.speed, (int) Phone.get(b, "timer"));

        b.turnFlag = 1;
        b.tick();
        // Rotating {1, 2, 1, 2, 1} brings 2 to the head.
        assertEquals(2, b.colors[0]);
        b.cells[4 + 11] = b.cells[3 + 11] = 2; // the head's colour below and beside
        b.turnFlag = 1;
        b.tick();
        assertEquals(2, b.colors[0]); // already a group: no rotation

        b.newDir = 0;
        // Turning down frees the head: state 1 again, with the turn as the last history entry.
        b.tick();
        assertEquals(1, b.state);
        assertEquals(0, b.history[b.historyLen - 1]);
        b.cells[3 + 11] = 0;
        b.tick(); // held still for a tick, then down
        assertEquals(0, b.ys[0]);
        b.tick();
        assertEquals(1, b.ys[0]);

        b.cells[3 + 22] = 1;
        // The bound of 30 ticks makes a head that never reaches state 3 fail the assertions below
        // instead of hanging.
        for (int i = 0; i < 30 && b.state != 3; i++)
            b.tick();
        b.tick(); // the grace ran out on the cell above that ball: the head is placed
        // The head is placed in row 1, column 3, on top of the ball at 25.
        assertEquals(2, b.cells[3 + 11]);
        assertEquals(10, b.state);
    }

    @Test
    public void aHeldMoveKeyMovesTwoPixelsATickUntilReleased()
    {
        chainInRowZero(5);
        b.onKeyPressed(5);
        int x = b.xs[0];
        // For the first speed + 1 ticks of the hold the head still moves one pixel a tick, and the
        // tick after moves two.
        for (int i = 0; i <= b.speed; i++)
            b.tick();
        assertEquals(x + b.speed + 1, b.xs[0]);
        b.tick();
        assertEquals(x + b.speed + 3, b.xs[0]);
        b.onKeyReleased(5);
        // Once released it is back to one pixel a tick, speed + 4 in all.
        b.tick();
        assertEquals(x + b.speed + 4, b.xs[0]);
    }

    @Test
    public void saveAndLoadGiveTheSameBoardBack() throws Exception
    {
        b.startLevel(2);
        chainInRowZero(4);
        // A history of three entries, the third a turn right, so save and load must carry both the
        // length and the entries.
        b.historyLen = 3;
        b.history[2] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.save(new DataOutputStream(bytes));

        Board loaded = new Board();
        assertTrue(loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        assertArrayEquals(b.cells, loaded.cells);
        assertArrayEquals(b.xs, loaded.xs);
        assertArrayEquals(b.ys, loaded.ys);
        assertArrayEquals(b.colors, loaded.colors);
        assertArrayEquals(b.dirs, loaded.dirs);
        assertArrayEquals(b.history, loaded.history);
        assertEquals(3, loaded.historyLen);
        assertEquals(5, loaded.count);
        assertEquals(2, loaded.level);
        // Only the first 200 bytes are kept, and load returns false for the stream that ends
        // early.
        byte[] cut = Arrays.copyOf(bytes.toByteArray(), 200);
        assertFalse(new Board().load(new DataInputStream(new ByteArrayInputStream(cut))));
    }
}

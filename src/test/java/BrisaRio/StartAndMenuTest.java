/*
 * Checks the MIDlet from start-up to the menu and the menu's own jobs: the logo and title, moving
 * through and opening items, the Speed, Level and Sound settings, Exit, and loading the texts
 * file. Each test starts a fresh MIDlet through Phone. A test that checks what is kept calls
 * start, which ends the MIDlet with its save and starts it again on the same record store. Fields
 * the test cannot see are read by reflection with get and call.
 */
package BrisaRio;

import static BrisaRio.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 3, 11 and 12: the start, the menu, the settings, Exit and the texts. */
public class StartAndMenuTest
{
    @Test
    public void startShowsLogoThenTitleThenMenuAndAKeySkipsAhead()
    {
        startFresh();
        // State 0 is the logo, still in its first frames.
        assertEquals(0, MainCanvas.state);
        assertTrue(MainCanvas.animFrame < 3);
        assertNotNull(get(canvas, "logoImage"));
        // The title frame sets animFrame to 99 when it is painted with its pictures.
        until("the title", () -> MainCanvas.animFrame == 99);
        assertNotNull(get(canvas, "titleImage"));
        assertNotNull(get(canvas, "rubiksImage"));
        until("the menu", () -> MainCanvas.state == MENU);
        // The title's image is released once the menu shows.
        assertNull(get(canvas, "titleImage"));

        startFresh();
        // A key on the logo jumps straight to the title's painted frame.
        key(FIRE);
        assertEquals(99, MainCanvas.animFrame);
        // The title takes a key only after two ticks, and this one opens the menu.
        until("two ticks on the title", () -> MainCanvas.stepCounter > 1);
        key(FIRE);
        assertEquals(MENU, MainCanvas.state);
    }

    @Test
    public void menuMovesWrapsJumpsAndOpens()
    {
        startFresh();
        toMenu();
        assertEquals(0, get(canvas, "selected"));
        key(UP);
        // Seven items and no Continue, so Up from the first item wraps to index 6.
        assertEquals(6, get(canvas, "selected"));
        key(DOWN);
        assertEquals(0, get(canvas, "selected"));
        // Digits name item ids. With no Continue, New Game is id 1, so 3 selects index 2.
        key('3');
        assertEquals(2, get(canvas, "selected"));
        key(FIRE);
        assertEquals(BEST_TIMES, MainCanvas.state);
    }

    @Test
    public void menuIdsWithAndWithoutContinue()
    {
        startFresh();
        toMenu();
        String[] items = (String[]) get(canvas, "menuItems");
        assertEquals("New Game", items[0]);
        assertEquals(7, items.length);
        key('0'); // no Continue: id 0 is not in the menu
        assertEquals(0, get(canvas, "selected"));
        // Without Continue the id is the index plus 1.
        assertEquals(1, call(canvas, "getSelectedIndex"));
        assertEquals(0, get(canvas, "firstRow"));

        open('1');
        // Leaving the new game brings in Continue as id 0 at index 0.
        key(SOFT_LEFT);
        items = (String[]) get(canvas, "menuItems");
        assertEquals("Continue", items[0]);
        assertEquals(8, items.length);
        assertEquals(0, call(canvas, "getSelectedIndex"));
        // Seven rows fit under the header: the eighth scrolls the list.
        assertEquals(7, get(canvas, "visibleRows"));
        key(UP);
        // Up from the top wraps to the eighth item and scrolls the list down one row, and the
        // digit 0 scrolls it back.
        assertEquals(7, call(canvas, "getSelectedIndex"));
        assertEquals(1, get(canvas, "firstRow"));
        key('0');
        assertEquals(0, get(canvas, "firstRow"));
    }

    @Test
    public void settingsCycleAndComeBackAtTheNextStart()
    {
        startFresh();
        toMenu();
        for (int i = 0; i < 4; i++)
            open('4');
        assertEquals(1, board().speed); // 2, 3, 4, 5, then back to 1
        for (int i = 0; i < 3; i++)
            open('5');
        assertEquals(3, MainCanvas.difficulty);
        open('5');
        assertEquals(0, MainCanvas.difficulty);
        open('5');
        open('6');
        assertFalse(Game.soundEnabled);
        String[] items = (String[]) get(canvas, "menuItems");
        assertEquals("Speed:1", items[3]);
        assertEquals("Level:Normal", items[4]);
        assertEquals("Sound:Off", items[5]);

        // start ends the MIDlet with a save, so the new one shows the saved speed, level and
        // sound.
        start();
        toMenu();
        assertEquals(1, board().speed);
        assertEquals(1, MainCanvas.difficulty);
        assertFalse(Game.soundEnabled);
        open('6');
        assertTrue(Game.soundEnabled);
    }

    @Test
    public void settingsRecordShortOrOutOfRangeKeepsTheDefaults() throws Exception
    {
        startFresh();
        toMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four best times and the sound flag, then nothing: the record ends before the level and
        // speed bytes.
        out.writeShort(50);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBoolean(false);
        writeSettings(bytes.toByteArray()); // ends before the level
        MainCanvas.difficulty = 2;
        call(canvas, "loadSettings");
        assertEquals(50, ((int[]) get(canvas, "bestTimes"))[0]);
        assertFalse(Game.soundEnabled);
        // The 2 set above is reset to 0 because the record has no level.
        assertEquals(0, MainCanvas.difficulty);
        assertTrue(MainCanvas.idle);

        // Writing to the same stream makes this record repeat the first and add a level and a
        // speed out of range, which fall back to 0 and 2.
        out.writeByte(4); // no such level
        out.writeByte(6); // speed past 5
        writeSettings(bytes.toByteArray());
        call(canvas, "loadSettings");
        assertEquals(0, MainCanvas.difficulty);
        assertEquals(2, board().speed);
    }

    private static void writeSettings(byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Settings", true);
        // The first record added gets id 1, and setRecord replaces that record afterwards.
        if (store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
        else
            store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void exitAsksAndYesEndsTheMidletSaving() throws Exception
    {
        startFresh();
        toMenu();
        key(SOFT_RIGHT);
        assertEquals(QUIT_CONFIRM, MainCanvas.state);
        // Right answers no and returns to the menu; then Right asks again and Left answers yes.
        key(SOFT_RIGHT);
        assertEquals(MENU, MainCanvas.state);
        key(SOFT_RIGHT);
        key(SOFT_LEFT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Game);
        // Waiting for the loop to end keeps the ended MIDlet from running on into the next test.
        untilLoopEnded();
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        // One Settings record, written as the MIDlet ends.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void textsFileReplacesTheBuiltInTextsAtStart()
    {
        // strings is static and outlives a restart, so only a fresh load from the texts file
        // restores Level.
        MainCanvas.strings[5] = "Changed";
        startFresh();
        assertEquals("Level", MainCanvas.strings[5]);
        assertTrue(MainCanvas.strings[45].startsWith("Break through the wall"));
        assertEquals(3, MainCanvas.strings[45].split("\n").length);
    }

    @Test
    public void loadTextsJoinsContinuedEntriesAndSkipsBadLines()
    {
        startFresh();
        String[] texts = {"a", "b", "c", "d"};
        canvas.loadTexts("texts-rules.txt", texts);
        // Entries 0 and 2 keep what the array held, entry 1 is two lines joined with a newline,
        // and entry 3 is replaced.
        assertArrayEquals(new String[] {"a", "One\nTwo", "c", "Three"}, texts);
    }
}

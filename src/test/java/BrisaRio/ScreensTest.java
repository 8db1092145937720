/*
 * Checks the screens around play (Best Times, Instructions, About) and what the host's pause, hide
 * and destroy do to the state and the saved record. Each test starts a fresh MIDlet at its menu,
 * drives it with Phone's keys and reads MainCanvas's static fields. savedSettings opens the
 * Settings record directly, so a test can see what was written and not only what is shown.
 */
package BrisaRio;

import static BrisaRio.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 8, 9, 10 and 13: Best Times, Instructions, About, and the host's pause and stop. */
public class ScreensTest
{
    @Before
    public void menu()
    {
        // Fresh settings, so the best times are all 0 and there is no game to continue.
        startFresh();
        toMenu();
    }

    private static int[] bestTimes()
    {
        return (int[]) get(canvas, "bestTimes");
    }

    /** The Settings record as saved: its best times, then whether a game follows. */
    private static DataInputStream savedSettings() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void bestTimesClearAsksAndYesClearsAndSaves() throws Exception
    {
        bestTimes()[2] = 1234; // as a won Hard game left it
        // start ends the running MIDlet through its exit first, so finding 1234 in the new canvas
        // shows the time was saved and read back.
        start();
        toMenu();
        assertEquals(1234, bestTimes()[2]);
        open('3');
        assertEquals(BEST_TIMES, MainCanvas.state);
        key(SOFT_LEFT);
        assertEquals(RESET_CONFIRM, MainCanvas.state);
        // Right answers no, and the times are kept.
        key(SOFT_RIGHT);
        assertEquals(BEST_TIMES, MainCanvas.state);
        assertEquals(1234, bestTimes()[2]);
        // Left opens the question again and left answers yes.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertEquals(BEST_TIMES, MainCanvas.state);
        assertArrayEquals(new int[4], bestTimes());
        DataInputStream saved = savedSettings();
        // The four best times lead the record and are already saved as 0.
        for (int i = 0; i < 4; i++)
            assertEquals(0, saved.readShort());
        key(SOFT_LEFT); // nothing left to clear
        assertEquals(BEST_TIMES, MainCanvas.state);
        key(SOFT_RIGHT);
        assertEquals(MENU, MainCanvas.state);
    }

    @Test
    public void instructionsPageThroughBothTextsThenAbout()
    {
        String first = MainCanvas.strings[45];
        try
        {
            StringBuilder text = new StringBuilder();
            // 120 words are too long for one page, so the text has to page several times.
            for (int i = 0; i < 120; i++)
                text.append("word").append(i).append(' ');
            MainCanvas.strings[45] = text.toString().trim();
            open('2');
            assertEquals(INSTRUCTIONS, MainCanvas.state);
            // animFrame holds the offset in text 45 where the shown page begins, and 1000 once the
            // texts are done.
            int start = MainCanvas.animFrame, pages = 1;
            while (MainCanvas.animFrame != 1000)
            {
                key(SOFT_LEFT);
                assertTrue(MainCanvas.animFrame > start);
                if (MainCanvas.animFrame != 1000) // each page starts on a word
                    assertTrue(MainCanvas.strings[45].startsWith("word", MainCanvas.animFrame));
                start = MainCanvas.animFrame;
                pages++;
            }
            assertTrue(pages > 2);
            assertEquals(0, MainCanvas.stepCounter);
            // After the last page, left moves on to About at its first page.
            key(SOFT_LEFT);
            assertEquals(INFO, MainCanvas.state);
            assertEquals(0, MainCanvas.animFrame);
        }
        finally
        {
            // strings is static, so the built-in text is restored for later tests.
            MainCanvas.strings[45] = first;
        }
    }

    @Test
    public void aboutShowsVersionAndDeveloperAndTheThirdPageOnlyWithItsLogo() throws Exception
    {
        open('7');
        assertEquals(INFO, MainCanvas.state);
        assertEquals(0, MainCanvas.animFrame);
        key(SOFT_LEFT);
        assertEquals(1, MainCanvas.animFrame);
        key(SOFT_LEFT);
        // With no logo image the third page is not offered, and left stays on page 1.
        assertEquals(1, MainCanvas.animFrame);

        set(canvas, "logoImage", Image.createImage("/wlogo.png"));
        // A logo is set and painted once so that the next left can reach page 2.
        MainCanvas.redrawCount = 1;
        canvas.repaint();
        canvas.serviceRepaints();
        key(SOFT_LEFT);
        assertEquals(2, MainCanvas.animFrame);
        key(SOFT_RIGHT);
        assertEquals(MENU, MainCanvas.state);
    }

    @Test
    public void hostPauseAndHideReturnToTheMenuSavingAndDestroyStopsTheLoop() throws Exception
    {
        Game midlet = (Game) get(Game.class, "s_lpMIDlet");
        open('1');
        midlet.pauseApp();
        assertEquals(MENU, MainCanvas.state);
        DataInputStream saved = savedSettings();
        // Past its first twelve bytes the record holds whether a game was left to continue.
        saved.skipBytes(12);
        assertTrue(saved.readBoolean()); // a game to continue
        midlet.startApp();
        assertEquals(MENU, MainCanvas.state);

        open('0');
        assertEquals(GAME, MainCanvas.state);
        // Showing another Displayable hides the canvas, as a call would, and the game returns to
        // the menu.
        Display.getDisplay(midlet).setCurrent(new Form("Call"));
        until("the menu", () -> MainCanvas.state == MENU);
        Display.getDisplay(midlet).setCurrent(canvas);
        until("the canvas shown again", canvas::isShown);

        open('0');
        assertEquals(GAME, MainCanvas.state);
        // With the store deleted, any record found afterwards can only have been written by
        // destroyApp.
        RecordStore.deleteRecordStore("Settings");
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true); // as the host ends it, hiding it
        until("the game loop to end", () -> get(canvas, "gameThread") == null);
        saved = savedSettings();
        saved.skipBytes(12);
        assertTrue(saved.readBoolean());
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndTenths()
    {
        // Times are in tenths of a second: 1234 is 123.4 s, that is 2 min 3.4 s, and 6009 is 10
        // min 0.9 s.
        assertEquals("02:03.4", call(canvas, "formatTime", 1234));
        assertEquals("10:00.9", call(canvas, "formatTime", 6009));
        // 7400 s is 123 min 20 s, so minutes are not held to two digits.
        assertEquals("123:20.0", call(canvas, "formatTime", 74000));
    }
}

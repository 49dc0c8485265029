/*
 * Checks the title's screens (music prompt, menu, help, about, music settings, records, exit promo
 * and link item) by pressing keys on the canvas that Phone shares. A static listener on
 * MicroEmulator's messages keeps the URL from each text that reports a URL to open, and tests poll
 * requested with waitForRequests because the text may come after the key press returns. setUp
 * brings every test back to the music prompt with hasLinkItem off and no URLs recorded; the
 * records test writes its own save store and deletes it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The title jobs, through the real MIDlet, GameCanvas and MainMenu as the program joins them.
 */
public class TitleTest {
    /** URLs the MIDlet asked the phone to open. */
    static final Vector requested = new Vector();

    static {
        // Only texts containing "following URL:" count; the text after "URL:" is trimmed and kept.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                if (text != null && text.indexOf("following URL:") != -1) {
                    requested.addElement(text.substring(text.indexOf("URL:") + 4).trim());
                }
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        Phone.restart();
        // hasLinkItem is static and outlives each test, so it is reset here;
        // linkItemOpensTheLinkUrl sets it before its own restart.
        GameCanvas.hasLinkItem = false;
        requested.removeAllElements();
    }

    /** Moves the title's selection from New game (1) to the item and confirms it. */
    private static void choose(int item) throws Exception {
        // Items by number: 0 records, 2 music settings, 3 help, 4 about, 5 exit, 6 link; only one
        // loop runs, e.g. choose(0) is one up and choose(4) three downs.
        Phone.title();
        for (int i = 1; i < item; i++) {
            Phone.press(-2);
        }
        for (int i = 1; i > item; i--) {
            Phone.press(-1);
        }
        Phone.press(-5);
    }

    private static void waitForRequests(int count) throws InterruptedException {
        // Polls at most 40 times 50 ms, about two seconds, and returns quietly so the count assert
        // reports a shortfall.
        for (int i = 0; i < 40 && requested.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void musicPromptAnswersOnOrOffAndOpensTheTitle() throws Exception {
        // The left soft key turns music on at volume 40, the right one off at 0; both go to the
        // title, state 21.
        Phone.screen();
        Phone.press(-6);
        assertEquals(40, GameScreen.volume);
        assertEquals(21, GameScreen.state);
        Phone.restart();
        Phone.press(-7);
        assertEquals(0, GameScreen.volume);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void titleTakesKeysOnlyAfterItsAnimationAndTheSelectionWraps() throws Exception {
        Phone.restart();
        Phone.press(-7);
        Phone.press(-5);
        // Right after the prompt fire is ignored (no pending action, still state 21); 40 frames
        // let the animation finish before keys count.
        assertEquals("keys wait for the animation", -1, Phone.canvas.pendingAction);
        assertEquals(21, GameScreen.state);
        Phone.frames(40);
        Phone.screen();
        // From New game up twice wraps past Continue to Exit (item 5), which shows the promo.
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(93, GameScreen.state);
    }

    @Test
    public void helpPageScrollsAndCloses() throws Exception {
        choose(3);
        assertEquals(78, GameScreen.state);
        Phone.frames(5);
        Phone.screen();
        assertNotNull(MainMenu.pageLines);
        assertTrue(MainMenu.pageLines.length > 1);
        Phone.press(-2);
        assertEquals(1, MainMenu.lineOffset);
        Phone.press(-1);
        Phone.press(-1);
        assertEquals("up from the first line wraps to the last", MainMenu.pageLines.length - 1, MainMenu.lineOffset);
        Phone.press(-7);
        assertEquals(21, GameScreen.state);
        assertEquals(null, MainMenu.pageLines);
    }

    @Test
    public void aboutPageShowsTheAboutValue() throws Exception {
        choose(4);
        assertEquals(79, GameScreen.state);
        // Reads the text resource and takes the value between "@about=" and the next CRLF; the
        // page must show exactly that string.
        String tt = Phone.canvas.loadText("/tt");
        int start = tt.indexOf("@about=") + 7;
        assertEquals(tt.substring(start, tt.indexOf("\r\n", start)), GameScreen.currentMessage);
        Phone.screen();
        Phone.press(-5);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void musicSettingsStepTheVolumeWithinItsRange() throws Exception {
        choose(2);
        assertEquals(80, GameScreen.state);
        Phone.screen();
        // After the prompt's right soft key the volume is 0; five rights reach 100 in steps of 20
        // and the sixth is clamped, one left gives 80, and six lefts stop at 0.
        for (int i = 0; i < 6; i++) {
            Phone.press(-4);
        }
        assertEquals(100, GameScreen.volume);
        Phone.press(-3);
        assertEquals(80, GameScreen.volume);
        for (int i = 0; i < 6; i++) {
            Phone.press(-3);
        }
        assertEquals(0, GameScreen.volume);
        // Down moves to 返回, where left and right change nothing.
        Phone.press(-2);
        Phone.press(-4);
        assertEquals(0, GameScreen.volume);
        Phone.press(-5);
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void recordsShowEmptySlotsAndLoadAFilledOne() throws Exception {
        // With no save store slot 0 is empty, so fire on it only shows a message and the next fire
        // closes it.
        deleteStore("save");
        choose(0);
        assertEquals(122, GameScreen.state);
        assertEquals("", GameScreen.archiveNames[0]);
        Phone.screen();
        Phone.press(-5);
        assertEquals("没有记录", GameScreen.activeMessage);
        Phone.press(-5);
        assertEquals(null, GameScreen.activeMessage);
        // The slots wrap: up from the first is the auto-save.
        Phone.press(-1);
        assertEquals(2, GameScreen.archiveSlot);
        Phone.press(-2);
        assertEquals(0, GameScreen.archiveSlot);

        // A names record written by hand: three UTF strings, one per slot, with only slot 1
        // filled, read back as the records screen's names.
        RecordStore names = RecordStore.openRecordStore(GameCanvas.storePrefix + "save", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("");
        out.writeUTF("林风 LV:3");
        out.writeUTF("");
        names.addRecord(bytes.toByteArray(), 0, bytes.size());
        names.closeRecordStore();
        Phone.press(-7);
        choose(0);
        assertEquals("林风 LV:3", GameScreen.archiveNames[1]);
        // Only the release of fire on slot 1 is sent, which queues pendingAction 10; it is reset
        // by hand and the store deleted so later tests start clean.
        Phone.press(-2);
        Phone.canvas.keyReleased(-5);
        assertEquals(10, Phone.canvas.pendingAction);
        Phone.canvas.pendingAction = -1;
        deleteStore("save");
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(GameCanvas.storePrefix + name);
        } catch (Exception e) {
            // none yet
        }
    }

    @Test
    public void exitPromoScrollsAndOpensItsUrlOrExits() throws Exception {
        choose(5);
        assertEquals(93, GameScreen.state);
        Phone.screen();
        Phone.frames(3);
        Phone.screen();
        // running is set to true so the test can see exiting clear it; the left soft key exits and
        // asks the phone to open one of two accepted URLs.
        Phone.canvas.running = true;
        Phone.press(-6);
        assertFalse("去看看 exits", Phone.canvas.running);
        waitForRequests(1);
        assertEquals(1, requested.size());
        assertTrue(requested.elementAt(0).equals("http://example.com/") || requested.elementAt(0).equals("http://example.org/"));

        // The phone closed the game: start it again.
        Phone.canvas = null;
        Phone.restart();
        choose(5);
        Phone.canvas.running = true;
        Phone.press(-7);
        assertFalse("退出 exits", Phone.canvas.running);
        waitForRequests(2);
        // The right soft key also exits, but after the wait the list still holds only the first
        // URL.
        assertEquals("退出 opens nothing", 1, requested.size());
        Phone.canvas = null;
    }

    @Test
    public void linkItemOpensTheLinkUrl() throws Exception {
        // The link item is switched on before the restart, and choose(6) reaches it one item past
        // exit.
        GameCanvas.hasLinkItem = true;
        GameCanvas.linkUrl = "http://example.net/";
        Phone.restart();
        choose(6);
        waitForRequests(1);
        assertEquals(1, requested.size());
        assertEquals("http://example.net/", requested.elementAt(0));
    }
}

/*
 * Drives the menu-side screens: a music on/off prompt, an animated title menu, a save-slot picker,
 * help and about pages, a volume dialog and several scrolling-text screens. The active screen is
 * chosen by the shared GameScreen.state value. The canvas calls update once per frame to advance
 * timers and animation phases, paint to draw the current state, and onKeyReleased to act on input,
 * and each of these switches on that state. Key handling moves between screens by writing
 * GameScreen.state, and in some cases hands work to the canvas through pendingAction and
 * pendingState. One instance is kept in a static field until release clears it, while the page
 * text, line offset and volume-dialog cursor are static so the static drawing and key methods can
 * share them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainMenu implements Screen {
    private GameCanvas canvas;
    /**
     * Played during title phase 1; the frame count of its action 0 decides when that phase ends.
     */
    private Animation animation;
    /**
     * Seven images loaded by loadMenu from /mainmenu/m0.png to m6.png. Index 3 is the centred
     * backdrop whose position anchors the other overlays, 5 is the scrolling band, 4 is an item
     * strip of 14-pixel rows, and 6 is revealed gradually by stageFrames.
     */
    private Image[] images;
    /**
     * Incremented once per update in state 21. Multiplied by 3 it gives the pixel offset into
     * images[5], and paint resets it to 0 once that offset passes the image width.
     */
    private int scrollFrame;
    /**
     * Title phase: 0 shows the backdrop only, 1 plays the animation, and 2 shows the menu. Phase 2
     * is the only phase in which menu keys are handled.
     */
    private int phase;
    /**
     * Menu cursor in the range 0 to itemCount-1, wrapping in both directions.
     */
    private int selected;
    /**
     * Step counter within the current phase, advanced on every third update and reset to 0 at each
     * phase change. In phase 2 it is clamped at 5.
     */
    private int stageFrames;
    /**
     * Width of the wipe strips in states 81 and 82. It counts down from 10, and the text only
     * starts to scroll once it drops below 0.
     */
    private int wipeX;
    /**
     * Wraps to 0 after passing 1000. It paces stageFrames and the 0 to 2 pixel sway of the menu
     * side pieces.
     */
    private int animTick;
    private int rowHeight;
    /**
     * Number of menu items: 7 when the link item exists, otherwise 6.
     */
    private int itemCount;
    /**
     * Top y of the scrolling text in states 81 and 82, moved up 2 pixels per paint.
     */
    private int scrollY;
    /**
     * Wrapped lines of the current page. Null means drawMessagePage rewraps
     * GameScreen.currentMessage on its next call.
     */
    static String[] pageLines;
    /**
     * Parallel to entryUrls and entryTexts; menu item 5 uses one random index into all three. When
     * this array is null or empty, that item exits instead.
     */
    static String[] entryNames;
    static String[] entryUrls;
    static String[] entryTexts;
    /**
     * URL of the entry shown in state 93, requested when the player confirms there.
     */
    private String currentUrl;
    /**
     * Y of the first line of textLines in state 93. It starts at the screen height and moves up 1
     * pixel per update.
     */
    private int textY;
    private String[] textLines;
    /**
     * Shared frame counter that wraps after 1000. The message-page arrows use it to bob by 1 pixel
     * every 6 ticks.
     */
    private static int tick;
    private static MainMenu instance;
    /**
     * Upper limit for the volume dialog, set to 100 in the static initializer.
     */
    private static int maxVolume;
    /**
     * State that scrollLines restores when the help or about page closes.
     */
    private static int returnScreen;
    /**
     * Index of the first visible line in pageLines.
     */
    static int lineOffset;
    /**
     * Cursor of the volume dialog: 0 is the volume row, 1 is the return row.
     */
    private static int optionIndex;

    /**
     * Only one instance is built, through getInstance. itemCount becomes 7 when
     * GameCanvas.hasLinkItem is set, which enables menu item 6 (open the link).
     */
    private MainMenu(GameCanvas canvas) {
        this.rowHeight = 20;
        this.animTick = 0;
        this.itemCount = 6;
        this.currentUrl = "";
        this.textY = 0;
        this.textLines = null;
        this.phase = 0;
        this.selected = 0;
        this.stageFrames = 0;
        this.canvas = canvas;
        if (GameCanvas.hasLinkItem) {
            this.itemCount = 7;
        } else {
            this.itemCount = 6;
        }
    }

    /**
     * All input is handled on key release; onKeyPressed does nothing. Digit codes are the MIDP
     * KEY_NUM constants, for example 53 for KEY_NUM5.
     */
    public final void onKeyReleased(int keyCode) {
        switch (GameScreen.state) {
            // On the music prompt, key -6 chooses volume 40, which loadMenu then plays. Keys -7,
            // -5 and KEY_NUM5 choose 0, so loadMenu stops audio instead. Any other key is ignored.
            case 0:
                switch (keyCode) {
                    case -6:
                        GameScreen.volume = 40;
                        loadMenu();
                        return;
                    case -7:
                    case -5:
                    case 53:
                        GameScreen.volume = 0;
                        loadMenu();
                        return;
                    default:
                        return;
                }
            case 21:
                // Keys are dropped until the intro reaches phase 2, so pressing during the
                // animation does nothing.
                if (this.phase == 2) {
                    switch (keyCode) {
                        case -3:
                        case -1:
                        case 50:
                        case 52:
                            // Wraps backwards. For example, with itemCount 6, moving back from
                            // item 0 lands on item 5.
                            this.selected--;
                            if (this.selected < 0) {
                                this.selected = this.itemCount - 1;
                                return;
                            }
                            return;
                        case -4:
                        case -2:
                        case 54:
                        case 56:
                            this.selected++;
                            if (this.selected >= this.itemCount) {
                                this.selected = 0;
                                return;
                            }
                            return;
                        case -6:
                        case -5:
                        case 53:
                            switch (this.selected) {
                                case 0:
                                    // Refreshes the three slot titles and opens the slot picker
                                    // (state 122), starting at slot 0.
                                    openRecords();
                                    GameScreen.state = 122;
                                    GameScreen.archiveSlot = 0;
                                    return;
                                case 1:
                                    // Reloads the slot data for slot 0, then hands pendingAction 0
                                    // to the canvas without changing state here.
                                    GameScreen.archiveSlot = 0;
                                    openRecords();
                                    GameScreen.tick = 0;
                                    this.canvas.pendingAction = 0;
                                    return;
                                case 2:
                                    // Passes the current state so the volume dialog returns to
                                    // this menu when closed.
                                    openMusic(GameScreen.state);
                                    return;
                                case 3:
                                    // Clearing pageLines forces the help text to be rewrapped, and
                                    // setting animStep to 1 starts the page box at one fifth of
                                    // its size.
                                    returnScreen = GameScreen.state;
                                    String text = this.canvas.loadText("help");
                                    GameScreen.currentMessage = text;
                                    GameScreen.state = 78;
                                    pageLines = null;
                                    GameScreen.animStep = 1;
                                    return;
                                case 4:
                                    returnScreen = GameScreen.state;
                                    // Takes the text after "@about=" up to the next CRLF. For
                                    // example, "@about=abc\r\n" gives "abc". The resource must
                                    // contain a CRLF after the key, or substring throws.
                                    String str = this.canvas.loadText("/tt");
                                    int tmppos = str.indexOf("@about=", 0);
                                    int tmppos2 = str.indexOf("=", tmppos);
                                    GameScreen.currentMessage = str.substring(tmppos2 + 1, str.indexOf("\r\n", tmppos2));
                                    GameScreen.state = 79;
                                    pageLines = null;
                                    return;
                                case 5:
                                    if (entryNames == null || entryNames.length <= 0) {
                                        this.canvas.exit();
                                        return;
                                    }
                                    // Picks one random entry. Its text starts just below the
                                    // screen and is wrapped to the screen width minus 10, using
                                    // the width of one CJK character as the unit.
                                    int indexs = ImageUtil.randomInt(GameScreen.random, entryNames.length);
                                    this.textY = ((Displayable) this.canvas).getHeight();
                                    this.currentUrl = entryUrls[indexs];
                                    this.textLines = ImageUtil.wrapText(entryTexts[indexs], ((Displayable) this.canvas).getWidth() - 10, GameCanvas.font.stringWidth("一"));
                                    GameScreen.state = 93;
                                    return;
                                case 6:
                                    try {
                                        // Only reachable when itemCount is 7. If the platform
                                        // cannot open the URL, the exception is ignored and the
                                        // menu stays.
                                        this.canvas.midlet.platformRequest(GameCanvas.linkUrl);
                                        return;
                                    } catch (ConnectionNotFoundException e) {
                                        return;
                                    }
                                default:
                                    return;
                            }
                        default:
                            return;
                    }
                }
                return;
            case 78:
            case 79:
                scrollLines(keyCode);
                return;
            case 80:
                handleMusicKey(keyCode);
                return;
            case 93:
                // Scrolling entry text: key -7 only exits, while -6, -5 and KEY_NUM5 also request
                // the entry URL.
                switch (keyCode) {
                    case -7:
                        try {
                            this.canvas.exit();
                            return;
                        } catch (Exception e2) {
                            return;
                        }
                    case -6:
                    case -5:
                    case 53:
                        try {
                            // Exit is tried first and any exception it throws is swallowed, so the
                            // URL request still runs.
                            this.canvas.exit();
                        } catch (Exception e3) {
                        }
                        try {
                            this.canvas.midlet.platformRequest(this.currentUrl);
                            return;
                        } catch (ConnectionNotFoundException e4) {
                            return;
                        }
                    default:
                        return;
                }
            case 122:
                switch (keyCode) {
                    case -7:
                        GameScreen.archiveSlot = 0;
                        GameScreen.state = 21;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Confirming only proceeds for a slot with a non-empty saved title; an
                        // empty slot shows a message instead.
                        if (!GameScreen.archiveNames[GameScreen.archiveSlot].equals("")) {
                            this.canvas.pendingAction = 10;
                            return;
                        }
                        GameScreen.startMessage("没有记录", null);
                        return;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Slot index wraps within 0 to 2 in both directions.
                        GameScreen.archiveSlot--;
                        if (GameScreen.archiveSlot < 0) {
                            GameScreen.archiveSlot = 2;
                            return;
                        }
                        return;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        GameScreen.archiveSlot++;
                        if (GameScreen.archiveSlot >= 3) {
                            GameScreen.archiveSlot = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    // Checks which of the three game slots hold data and loads the slot titles.
    private static boolean openRecords() {
        boolean ret = false;
        try {
            // record[i] becomes 1 when store GameN already holds records. Opening with create set
            // to true makes an empty store when none exists.
            int[] record = new int[3];
            RecordStore tmpRS = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("Game0").toString(), true);
            if (tmpRS.getNumRecords() > 0) {
                tmpRS.closeRecordStore();
                tmpRS = null;
                record[0] = record[0] + 1;
            }
            // Each store is closed in exactly one of the two branches.
            if (record[0] == 0) {
                tmpRS.closeRecordStore();
            }
            RecordStore tmpRS2 = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("Game1").toString(), true);
            if (tmpRS2.getNumRecords() > 0) {
                tmpRS2.closeRecordStore();
                tmpRS2 = null;
                record[1] = record[1] + 1;
            }
            if (record[1] == 0) {
                tmpRS2.closeRecordStore();
            }
            RecordStore tmpRS3 = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("Game2").toString(), true);
            if (tmpRS3.getNumRecords() > 0) {
                tmpRS3.closeRecordStore();
                tmpRS3 = null;
                record[2] = record[2] + 1;
            }
            if (record[2] == 0) {
                tmpRS3.closeRecordStore();
            }
            // Titles are cleared first, so a failed read leaves blanks for any slot not yet read.
            for (int i = 0; i < 3; i++) {
                GameScreen.archiveNames[i] = "";
            }
            RecordStore tmpRS4 = RecordStore.openRecordStore(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("save").toString(), true);
            try {
                // Record 1 of the save store holds three UTF strings in slot order. On any read
                // error the store is closed, and the titles read before the failure are kept.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tmpRS4.getRecord(1)));
                for (int i2 = 0; i2 < 3; i2++) {
                    GameScreen.archiveNames[i2] = dis.readUTF();
                }
                tmpRS4.closeRecordStore();
            } catch (Exception e) {
                tmpRS4.closeRecordStore();
            }
            // Returns true only when the currently selected slot has records. Any exception while
            // opening the stores returns false.
            if (record[GameScreen.archiveSlot] == 1) {
                ret = true;
            }
            return ret;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Any close key clears the page and restores returnScreen. Down and up move one line and wrap.
     * For example, with 10 lines, moving down from offset 9 gives offset 0.
     */
    static void scrollLines(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                GameScreen.currentMessage = null;
                pageLines = null;
                GameScreen.state = returnScreen;
                return;
            case -2:
            case 56:
                if (pageLines != null) {
                    lineOffset++;
                    if (lineOffset > pageLines.length - 1) {
                        lineOffset = 0;
                        return;
                    }
                    return;
                }
                return;
            case -1:
            case 50:
                if (pageLines != null) {
                    lineOffset--;
                    if (lineOffset < 0) {
                        lineOffset = pageLines.length - 1;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The box grows from one fifth to full size as animStep goes from 1 to 5, and text appears
     * only at full size. For example, with w 166 and animStep 1, ww is 33 and x is 5 + 66 = 71.
     */
    static void drawMessagePage(Graphics g) {
        int h = GameScreen.display.getHeight() - 10;
        int w = GameScreen.display.getWidth() - 10;
        int fontH = GameCanvas.font.getHeight();
        int ww = (w * GameScreen.animStep) / 5;
        int hh = (h * GameScreen.animStep) / 5;
        int x = 5 + ((w - ww) / 2);
        int y = 5 + ((h - hh) / 2);
        GameScreen.drawSpeechFrame(g, x, y, ww, hh);
        g.setColor(15716744);
        g.fillRect(x + 14, y + 39 + 3, ww - 28, hh - 6 - 8 - 39);
        if (GameScreen.animStep < 5) {
            GameScreen.animStep++;
        }
        if (pageLines == null) {
            String str = GameScreen.currentMessage;
            // The first character of the message is skipped, and the rest is wrapped to the inner
            // width w - 40.
            pageLines = ImageUtil.wrapText(str.substring(1, str.length()), w - 40, GameCanvas.font.stringWidth("一"));
            lineOffset = 0;
        }
        // The up arrow shows when lines are hidden above, and the down arrow when lines remain
        // below.
        if (lineOffset > 0) {
            ImageUtil.drawFrame(GameScreen.display, g, GameScreen.scrollArrowImage, (w - 14 >> 1) + 5, (tick / 6) % 2 + 5, 14, 8, 0);
        }
        if (lineOffset < pageLines.length - 1) {
            ImageUtil.drawFrame(GameScreen.display, g, GameScreen.scrollArrowImage, (w - 14 >> 1) + 5, (h + 5) - 8 - ((tick / 6) % 2), 14, 8, 1);
        }
        // For example, with h 198 and a font height of 16: linesPerScreen = 147 / 16 = 9, and
        // topPadding = (195 - 144) / 2 = 25.
        int linesPerScreen = (h - 51) / fontH;
        int topPadding = ((h - 3) - (linesPerScreen * fontH)) / 2;
        g.setColor(0);
        if (GameScreen.animStep >= 5) {
            for (int i = 0; i < linesPerScreen; i++) {
                if (lineOffset + i < pageLines.length) {
                    ImageUtil.drawString(g, pageLines[lineOffset + i], 25, 25 + (i * fontH) + topPadding, 0, GameCanvas.font);
                }
            }
        }
        GameScreen.drawSoftKeys(g, true, true);
    }

    public final void paint(Graphics g) {
        int color;
        int w;
        int h;
        int x;
        switch (GameScreen.state) {
            // Music prompt: centred question, with the two choices in the bottom corners and the
            // default note centred between them.
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, ((Displayable) this.canvas).getWidth(), ((Displayable) this.canvas).getHeight());
                g.setColor(255, 255, 255);
                int m = GameCanvas.font.getHeight();
                String str = "是否开启音乐？";
                g.drawString(str, (((Displayable) this.canvas).getWidth() - GameCanvas.font.stringWidth(str)) >> 1, (((Displayable) this.canvas).getHeight() - m) >> 1, 0);
                g.drawString("是", 0, ((Displayable) this.canvas).getHeight() - m, 0);
                String str2 = "否";
                g.drawString(str2, ((Displayable) this.canvas).getWidth() - GameCanvas.font.stringWidth(str2), ((Displayable) this.canvas).getHeight() - m, 0);
                String str3 = "默认否";
                g.drawString(str3, (((Displayable) this.canvas).getWidth() - GameCanvas.font.stringWidth(str3)) >> 1, ((Displayable) this.canvas).getHeight() - m, 0);
                return;
            case 7:
                GameScreen.drawMessage(g);
                return;
            case 8:
                GameScreen.drawMessage(g);
                return;
            case 15:
                new GameScreen(this.canvas).drawLoading(g);
                return;
            case 21:
                color = g.getColor();
                g.setColor(260);
                g.fillRect(0, 0, ((Displayable) this.canvas).getWidth(), ((Displayable) this.canvas).getHeight());
                w = ((Displayable) this.canvas).getWidth();
                h = ((Displayable) this.canvas).getHeight();
                // y position of the scrolling band below the title image
                x = ((h - this.images[3].getHeight()) >> 1) + this.images[3].getHeight() + -97;
                switch (this.phase) {
                    case 0:
                        // Phase 0 draws only the centred backdrop.
                        g.drawImage(this.images[3], (w - this.images[3].getWidth()) >> 1, (h - this.images[3].getHeight()) >> 1, 0);
                        break;
                    case 1:
                        g.drawImage(this.images[3], (w - this.images[3].getWidth()) >> 1, (h - this.images[3].getHeight()) >> 1, 0);
                        // The overlay appears after the first step of phase 1, while the animation
                        // is stepped by stageFrames.
                        if (this.stageFrames > 0) {
                            g.drawImage(this.images[1], ((w - this.images[3].getWidth()) >> 1) + 23, ((h - this.images[3].getHeight()) >> 1) + 21, 0);
                        }
                        Animation.draw(this.animation, g, ((w - this.images[3].getWidth()) >> 1) + (w / 2), ((h - this.images[3].getHeight()) >> 1) + 73, 0, this.stageFrames, false);
                        // Band scrolling wraps around. For example, with a 300-pixel band, a
                        // 176-pixel screen and scrollFrame 50, the offset is 150, and 150 + 176
                        // exceeds 300. So 150 pixels are drawn from offset 150, then the remaining
                        // 26 pixels come from the band's start, placed after the first piece.
                        if (this.scrollFrame * 3 > this.images[5].getWidth()) {
                            this.scrollFrame = 0;
                        }
                        if ((this.scrollFrame * 3) + ((Displayable) this.canvas).getWidth() <= this.images[5].getWidth()) {
                            ImageUtil.drawRegion(g, this.images[5], this.scrollFrame * 3, 0, ((Displayable) this.canvas).getWidth(), this.images[5].getHeight(), 0, 0, x, 0);
                            break;
                        } else {
                            ImageUtil.drawRegion(g, this.images[5], this.scrollFrame * 3, 0, this.images[5].getWidth() - (this.scrollFrame * 3), this.images[5].getHeight(), 0, 0, x, 0);
                            ImageUtil.drawRegion(g, this.images[5], 0, 0, ((Displayable) this.canvas).getWidth() - (this.images[5].getWidth() - (this.scrollFrame * 3)), this.images[5].getHeight(), 0, this.images[5].getWidth() - (this.scrollFrame * 3), x, 0);
                            break;
                        }
                    case 2:
                        g.drawImage(this.images[3], (w - this.images[3].getWidth()) >> 1, (h - this.images[3].getHeight()) >> 1, 0);
                        g.drawImage(this.images[1], ((w - this.images[3].getWidth()) >> 1) + 23, ((h - this.images[3].getHeight()) >> 1) + 21, 0);
                        if (this.scrollFrame * 3 > this.images[5].getWidth()) {
                            this.scrollFrame = 0;
                        }
                        if ((this.scrollFrame * 3) + ((Displayable) this.canvas).getWidth() <= this.images[5].getWidth()) {
                            ImageUtil.drawRegion(g, this.images[5], this.scrollFrame * 3, 0, ((Displayable) this.canvas).getWidth(), this.images[5].getHeight(), 0, 0, x, 0);
                        } else {
                            ImageUtil.drawRegion(g, this.images[5], this.scrollFrame * 3, 0, this.images[5].getWidth() - (this.scrollFrame * 3), this.images[5].getHeight(), 0, 0, x, 0);
                            ImageUtil.drawRegion(g, this.images[5], 0, 0, ((Displayable) this.canvas).getWidth() - (this.images[5].getWidth() - (this.scrollFrame * 3)), this.images[5].getHeight(), 0, this.images[5].getWidth() - (this.scrollFrame * 3), x, 0);
                        }
                        // The 83-pixel item bar is centred 45 pixels above the bottom, and its two
                        // 13-pixel end pieces sway outward by 0 to 2 pixels.
                        int x2 = (w - 83) >> 1;
                        int y2 = h - 45;
                        ImageUtil.drawRegion(g, this.images[2], 13, 0, 83, 19, 0, x2, y2, 0);
                        ImageUtil.drawRegion(g, this.images[2], 0, 0, 13, 19, 0, x2 - (((this.animTick / 3) % 3) + 13), y2, 0);
                        ImageUtil.drawRegion(g, this.images[2], 0, 0, 13, 19, 2, x2 + 83 + ((this.animTick / 3) % 3), y2, 0);
                        // the first two rows of the item strip are stored in swapped order
                        int tmpSelected = this.selected;
                        if (this.selected == 0) {
                            tmpSelected = 1;
                        } else if (this.selected == 1) {
                            tmpSelected = 0;
                        }
                        // Picks the 14-pixel row of the item strip that matches the (swapped)
                        // cursor.
                        ImageUtil.drawRegion(g, this.images[4], 0, tmpSelected * 14, 55, 14, 0, x2 + 14, y2 + 2, 0);
                        // As stageFrames goes from 1 to 5, the visible part of images[6] grows in
                        // 22-pixel steps from 0 to 88 pixels.
                        if (this.stageFrames > 0) {
                            int x3 = ((w - this.images[3].getWidth()) >> 1) + 108;
                            int y3 = ((h - this.images[3].getHeight()) >> 1) + 101;
                            g.drawImage(this.images[0], x3, y3, 0);
                            ImageUtil.drawRegion(g, this.images[6], 0, 0, (this.stageFrames - 1) * 22, 18, 0, x3 + 20, y3 + 19, 0);
                        }
                        break;
                    default:
                        break;
                }
                g.setColor(color);
                return;
            case 78:
            case 79:
                drawMessagePage(g);
                return;
            case 80:
                drawMusic(g);
                return;
            case 81:
            case 82:
                color = g.getColor();
                g.setColor(0, 0, 0);
                // Scrolling text screen: a strip wipe runs first, then white lines move up the
                // screen.
                g.fillRect(0, 0, ((Displayable) this.canvas).getWidth(), ((Displayable) this.canvas).getHeight());
                int fontH = GameCanvas.font.getHeight();
                int textWidth = ((Displayable) this.canvas).getWidth() - 10;
                // Column count rounds up. For example, a width of 176 gives 17 plus 1 = 18
                // ten-pixel columns.
                int columns = ((Displayable) this.canvas).getWidth() / 10;
                if (((Displayable) this.canvas).getWidth() % 10 != 0) {
                    columns++;
                }
                // While wipeX is 0 or more, only the strips are drawn. Counting down from 10, this
                // lasts 11 frames.
                if (this.wipeX >= 0) {
                    for (int i = 0; i < columns; i++) {
                        g.fillRect(i * 10, 0, this.wipeX, 5);
                    }
                    this.wipeX--;
                    return;
                }
                int clipH = ((Displayable) this.canvas).getHeight() - 5;
                int textX = (((Displayable) this.canvas).getWidth() - textWidth) >> 1;
                if (this.scrollY > -900) {
                    g.setClip(0, 5, ((Displayable) this.canvas).getWidth(), clipH);
                    g.setColor(255, 255, 255);
                    for (int j = 0; j < pageLines.length; j++) {
                        // Only lines that overlap the visible band are drawn.
                        if (this.scrollY + (j * fontH) > 5 - fontH && this.scrollY + (j * fontH) < ((Displayable) this.canvas).getHeight() + fontH) {
                            g.drawString(pageLines[lineOffset + j], textX, this.scrollY + (j * fontH), 0);
                        }
                    }
                    g.setClip(0, 0, ((Displayable) this.canvas).getWidth(), ((Displayable) this.canvas).getHeight());
                }
                this.scrollY -= 2;
                // Once the last line has scrolled past y = 5, the page is dropped and the canvas
                // is asked to move to state 21.
                if (this.scrollY < 5 - (pageLines.length * fontH)) {
                    pageLines = null;
                    this.canvas.pendingAction = 1;
                    this.canvas.pendingState = 21;
                }
                GameScreen.drawSoftKeys(g, true, true);
                g.setColor(color);
                return;
            case 93:
                color = g.getColor();
                // The text is drawn first, then black bars cover the top 60 pixels and the bottom
                // font row. This makes the text appear inside a window, beneath the two soft-key
                // labels.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, ((Displayable) this.canvas).getWidth(), ((Displayable) this.canvas).getHeight());
                g.setColor(255, 255, 255);
                int fontH2 = GameCanvas.font.getHeight();
                for (int i2 = 0; i2 < this.textLines.length; i2++) {
                    g.drawString(this.textLines[i2], 5, this.textY + (i2 * fontH2), 0);
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, ((Displayable) this.canvas).getWidth(), 60);
                g.fillRect(0, ((Displayable) this.canvas).getHeight() - fontH2, ((Displayable) this.canvas).getWidth(), fontH2);
                g.setColor(255, 255, 255);
                g.drawString("去看看", 0, ((Displayable) this.canvas).getHeight() - fontH2, 0);
                g.drawString("退出", ((Displayable) this.canvas).getWidth() - GameCanvas.font.stringWidth("退出"), ((Displayable) this.canvas).getHeight() - fontH2, 0);
                g.setColor(color);
                return;
            case 122:
                drawRecords(g);
                return;
            default:
                return;
        }
    }

    /**
     * Draws three slot boxes inside a centred 176-pixel frame. For example, with a font height of
     * 16, ih = 61 + 144 + 15 = 220.
     */
    static void drawRecords(Graphics g) {
        String str;
        int w2 = g.getColor();
        int w = GameScreen.display.getWidth();
        int h = GameScreen.display.getHeight();
        int fontH = GameCanvas.font.getHeight();
        int ih = 61 + (9 * fontH) + 15;
        GameScreen.drawBackground(g);
        GameScreen.drawSpeechFrame(g, (w - 176) / 2, (h - ih) / 2, 176, ih);
        GameScreen.drawIcon(g, "记录", (w - 24) / 2, ((h - ih) / 2) + 9 + 3);
        int y = 9 + 30 + ((h - ih) / 2);
        for (byte b = 0; b < 3; b++) {
            g.setColor(15716744);
            // Each slot box is 148 pixels wide and 3 font rows plus 4 pixels tall. The selected
            // slot gets a 140-pixel inner highlight.
            g.fillRect(((w - 176) / 2) + 14, y, 148, (fontH * 3) + 4);
            if (b == GameScreen.archiveSlot) {
                g.setColor(12093533);
                g.fillRect(((w - 176) / 2) + 14 + 4, y + 2, 140, fontH * 3);
            }
            g.setColor(8279354);
            // An empty or null title shows a placeholder; slot 2 uses a different placeholder from
            // slots 0 and 1.
            if (GameScreen.archiveNames[b] == null || GameScreen.archiveNames[b].equals("")) {
                g.setColor(255, 255, 255);
                if (b == 2) {
                    str = "自动存档";
                    g.drawString(str, (w - GameCanvas.font.stringWidth(str)) / 2, y + 2 + fontH, 0);
                } else {
                    str = "空";
                    g.drawString(str, (w - GameCanvas.font.stringWidth(str)) / 2, y + 2 + fontH, 0);
                }
                y += (fontH * 3) + 8;
            } else {
                // A saved title is wrapped to 136 pixels and drawn one line per font row.
                String[] arr = ImageUtil.wrapText(GameScreen.archiveNames[b], 136, GameCanvas.font.stringWidth("一"));
                for (int j = 0; j < arr.length; j++) {
                    ImageUtil.drawString(g, arr[j], ((w - 176) / 2) + 6 + 14, y + 2 + (j * fontH), 0, GameCanvas.font);
                }
                y += (fontH * 3) + 8;
            }
        }
        g.setColor(w2);
    }

    public final void onPause() {
    }

    /**
     * Clearing instance means the next getInstance call builds a fresh menu, and with it a fresh
     * image and animation load.
     */
    public final void release() {
        System.gc();
        this.images = null;
        if (this.animation != null) {
            Animation.release(this.animation);
        }
        this.animation = null;
        pageLines = null;
        instance = null;
        System.gc();
    }

    public final void onKeyPressed(int keyCode) {
    }

    /**
     * The canvas argument is used only when the first instance is created.
     */
    public static MainMenu getInstance(GameCanvas canvas) {
        if (instance == null) {
            instance = new MainMenu(canvas);
        }
        return instance;
    }

    /**
     * Advances timers for the current state. Drawing and key handling read these values but do not
     * advance them, with the exceptions of scrollY and wipeX, which paint moves.
     */
    public final void update() {
        tick++;
        if (tick > 1000) {
            tick = 0;
        }
        switch (GameScreen.state) {
            case 7:
                GameScreen.updateMessage();
                return;
            case 8:
                GameScreen.advanceFade();
                return;
            case 21:
                this.animTick++;
                if (this.animTick > 1000) {
                    this.animTick = 0;
                }
                switch (this.phase) {
                    // stageFrames rises on each update where animTick is a multiple of 3. After
                    // three such steps, phase 1 starts.
                    case 0:
                        this.scrollFrame++;
                        if (this.animTick % 3 == 0) {
                            this.stageFrames++;
                            if (this.stageFrames >= 3) {
                                this.phase = 1;
                                this.stageFrames = 0;
                            }
                        }
                        return;
                    case 1:
                        this.scrollFrame++;
                        if (this.animTick % 3 == 0) {
                            this.stageFrames++;
                            // Phase 1 ends after as many steps as action 0 of the animation has
                            // frames.
                            if (this.stageFrames >= Animation.frameCount(this.animation, 0)) {
                                this.phase = 2;
                                this.stageFrames = 0;
                            }
                        }
                        return;
                    case 2:
                        this.scrollFrame++;
                        if (this.animTick % 3 == 0) {
                            this.stageFrames++;
                            // Held at 5, which keeps the images[6] reveal at its full 88 pixels.
                            if (this.stageFrames >= 5) {
                                this.stageFrames = 5;
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Volume dialog: animFrame drives the side arrows, which shift 1 pixel every 5 frames.
            case 80:
                GameScreen.animFrame++;
                if (GameScreen.animFrame > 1000) {
                    GameScreen.animFrame = 0;
                    return;
                }
                return;
            case 93:
                // Once the last line has moved above y = 60, the text restarts from the bottom of
                // the screen.
                this.textY--;
                int fontH = GameCanvas.font.getHeight();
                if (this.textY < 60 - (this.textLines.length * fontH)) {
                    this.textY = ((Displayable) this.canvas).getHeight();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reads the stored pay state, loads the menu images and animation, resets the intro, then
     * applies the chosen volume.
     */
    private void loadMenu() {
        // stored payment state: "<state>&<points>"
        String payStr = ImageUtil.readRecord(new StringBuffer(String.valueOf(GameCanvas.storePrefix)).append("pay").toString());
        if (payStr != null && !payStr.equals("")) {
            // For example, "2&150" gives payState 2 and payPoints 150. With no "&", payState is 0
            // and the whole string is parsed as points, so "7" gives points 7. Non-numeric parts
            // make parseInt throw.
            int i = payStr.indexOf("&");
            String str = "0";
            if (i > 0) {
                str = payStr.substring(0, i);
            }
            AlertDialog.payState = Integer.parseInt(str);
            int m = i + 1;
            int n = payStr.length();
            if (n > m) {
                AlertDialog.payPoints = Integer.parseInt(payStr.substring(m, n));
            }
        }
        // Each image is loaded into its slot by index, from m0.png to m6.png.
        this.images = new Image[7];
        for (byte b = 0; b < this.images.length; b = (byte) (b + 1)) {
            this.images[b] = ImageUtil.loadImage(this.images[b], new StringBuffer("/mainmenu/m").append((int) b).append(".png").toString());
        }
        this.animation = new Animation("/mainmenu/xiao.ani");
        // The cursor starts on item 1, and phase 0 restarts the intro animation.
        this.selected = 1;
        this.phase = 0;
        GameScreen.setLoading(false);
        GameScreen.bonusCount = 5;
        this.stageFrames = 0;
        // A positive volume plays once. Zero stops the audio.
        if (GameScreen.volume > 0) {
            GameScreen.audio.setLoops(1);
            GameScreen.audio.playAtVolume(GameScreen.volume);
            return;
        }
        GameScreen.audio.stop();
    }

    /**
     * Reloads all menu resources. loadMenu already resets phase to 0.
     */
    final void reset() {
        loadMenu();
        this.phase = 0;
    }

    /**
     * Enters state 81 with the wipe at full width and the text starting at the top.
     */
    final void startMainMenu() {
        GameScreen.state = 81;
        pageLines = null;
        lineOffset = 0;
        this.scrollY = 0;
        this.wipeX = 10;
    }

    /**
     * Same setup as startMainMenu, but enters state 82.
     */
    final void startCredits() {
        GameScreen.state = 82;
        pageLines = null;
        lineOffset = 0;
        this.scrollY = 0;
        this.wipeX = 10;
    }

    /**
     * Returns to the music prompt state.
     */
    static void goToMain() {
        GameScreen.state = 0;
    }

    /**
     * A 140-pixel-wide box, 2 font rows plus 30 pixels tall, grows from one fifth to full size as
     * animStep rises. Its content is drawn only at full size.
     */
    static void drawMusic(Graphics g) {
        int w2 = g.getColor();
        int h = GameCanvas.font.getHeight();
        int boxH = (h << 1) + 30;
        int x2 = GameScreen.display.getWidth() - 140 >> 1;
        int y2 = GameScreen.display.getHeight() - boxH >> 1;
        GameScreen.drawBoardFrame(g, x2 + (140 - 140 * GameScreen.animStep / 5) / 2, y2 + (boxH - boxH * GameScreen.animStep / 5) / 2, 140 * GameScreen.animStep / 5, boxH * GameScreen.animStep / 5);
        if (GameScreen.animStep < 5) {
            GameScreen.animStep++;
        }
        if (GameScreen.animStep >= 5) {
            int baseX = x2 + 20;
            GameScreen.drawText(g, "音乐", baseX, y2 + 13, 8279354);
            baseX += 50;
            if (optionIndex == 0) {
                ImageUtil.drawFrame(GameScreen.display, g, GameScreen.sideArrowImage, baseX + GameScreen.animFrame / 5 % 2, y2 + 13 + (20 - GameScreen.sideArrowImage.getHeight() >> 1), 8, 14, 0);
            }
            baseX += 10;
            byte volume = GameScreen.volume;
            int barY = y2 + 14;
            int barX = baseX;
            // Each filled bar stands for 20 volume. For example, volume 40 gives level 2, so two
            // filled bars and three outlines.
            int level = volume / 20;
            int w1 = g.getColor();
            // five volume bars of growing height, filled up to the current level
            for (byte j = 1; j < 6; j++) {
                if (j <= level) {
                    g.setColor(8279354);
                    // Bar j sits j*6 pixels right of barX and is j*4 pixels tall. Its top is at
                    // (5-j)*4, so all five bars share a bottom edge 20 pixels below barY.
                    g.fillRect(barX + (j * 3 << 1), barY + (5 - j << 2), 4, j << 2);
                } else {
                    g.setColor(8279354);
                    g.drawRect(barX + (j * 3 << 1), barY + (5 - j << 2), 4, j << 2);
                }
            }
            g.setColor(w1);
            baseX += 42;
            if (optionIndex == 0) {
                ImageUtil.drawFrame(GameScreen.display, g, GameScreen.sideArrowImage, baseX - GameScreen.animFrame / 5 % 2, y2 + 13 + (20 - GameScreen.sideArrowImage.getHeight() >> 1), 8, 14, 1);
            }
            GameScreen.drawText(g, "返回", x2 + 20, y2 + 13 + h, 8279354);
            // The pointer arrow sits beside the row chosen by optionIndex.
            g.drawImage(GameScreen.arrowImage, x2, y2 + 14 + optionIndex * h, 0);
        }
        GameScreen.drawSoftKeys(g, true, true);
        g.setColor(w2);
    }

    /**
     * Stores the state to return to, resets the cursor to the volume row, and starts the box
     * animation.
     */
    static void openMusic(int selectedOnReturn) {
        GameScreen.returnState = selectedOnReturn;
        optionIndex = 0;
        GameScreen.state = 80;
        GameScreen.animStep = 1;
    }

    static void handleMusicKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                GameScreen.state = GameScreen.returnState;
                return;
            case -4:
            case 54:
                if (optionIndex == 0) {
                    // Right raises the volume by 20 up to maxVolume. From 100 the sum is 120,
                    // which still fits in a byte before it is capped back to 100.
                    GameScreen.volume = (byte) (GameScreen.volume + 20);
                    if (GameScreen.volume >= maxVolume) {
                        GameScreen.volume = (byte) maxVolume;
                    }
                    if (GameScreen.volume > 0) {
                        // Any positive volume restarts playback with setLoops(-1); zero stops the
                        // audio.
                        GameScreen.audio.setLoops(-1);
                        GameScreen.audio.playAtVolume(GameScreen.volume);
                        return;
                    }
                    GameScreen.audio.stop();
                    return;
                }
                return;
            case -3:
            case 52:
                if (optionIndex == 0) {
                    // Left lowers the volume by 20, with a floor of 0.
                    GameScreen.volume = (byte) (GameScreen.volume - 20);
                    if (GameScreen.volume < 0) {
                        GameScreen.volume = 0;
                    }
                    if (GameScreen.volume > 0) {
                        GameScreen.audio.setLoops(-1);
                        GameScreen.audio.playAtVolume(GameScreen.volume);
                        return;
                    }
                    GameScreen.audio.stop();
                    return;
                }
                return;
            case -2:
            case 56:
                // The cursor wraps between the volume row (0) and the return row (1).
                optionIndex++;
                if (optionIndex > 1) {
                    optionIndex = 0;
                    return;
                }
                return;
            case -1:
            case 50:
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    static {
        entryNames = null;
        entryUrls = null;
        entryTexts = null;
        tick = 0;
        instance = null;
        pageLines = null;
        maxVolume = 100;
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the party, the bag and money, the world map, and the battle and shop screens
 * it opens. The static part is the state every screen shares (GameScreen.state, the message box,
 * the drawing helpers); the instance is the running game that the canvas drives after New game
 * or Continue. States: 20 the world, 16 the battle (88 its target picker, 19 its skill list), 17
 * the shop and the bag.
 */
public final class GameScreen implements Screen {
    static final int STATE_WORLD = 20;
    static final int STATE_BATTLE = 16;
    static final int STATE_SHOP = 17;

    // ---- shared state
    static int state;
    static byte phase2;
    static int archiveSlot;
    static String[] archiveNames = new String[]{"", "", ""};
    static Random random = new Random();
    static int animFrame;
    static int animStep;
    static int tick;
    static int counter;
    static GameCanvas display2;
    static MusicPlayer audio = new MusicPlayer();
    static boolean confirmed;
    static boolean exitFlag;
    static boolean loading;
    static int bonus;
    static int bonusCount;
    static int difficulty2 = 3;
    static String currentMessage;
    /** Every state the game went through to reach this one, as "state@sub". */
    static Vector history2 = new Vector();

    // ---- money, prestige and the data tables
    /** The party's money (银两). */
    static long startTime;
    static int prestige;
    /** Prestige already spent. */
    static int kills;
    static Vector[] itemBags;
    static ItemInfo[] buttons;
    static NamedValue[] bossDefs;
    static String[] stageNames;

    // ---- images shared by every screen
    static Image arrowImage;
    static Image arrowImage2;
    static Image scrollArrowImage;
    static Image cachedImage;

    // ---- the message box
    /** The message shown over the current screen, or null. */
    static String activeMessage;
    /** True when the message asks yes or no. */
    private static boolean asking;
    private static int askKey;
    static String[] dialogLines;
    static String lastMessage;
    static Vector history;
    static String[] labels;

    // ---- the running game
    GameCanvas canvas;
    BattleScreen display;
    ShopScreen actionState;
    TileMap map;
    int mapIndex;
    int leaderX;
    int leaderY;

    // ---- battle state shared with BattleScreen and BattleUnit
    int phase;
    int exp;
    int bigIndex;
    BattleUnit[] equipA;
    BattleUnit[] enemyUnits;
    BattleUnit[] heroes;
    BattleUnit[] turnOrder;
    BattleUnit activeHero;
    BattleUnit armor;
    int activeIndex;
    int selectedIndex;
    int skillIndex;
    int minSteps;
    int encounterCount;
    int[] atkValues;
    int[] pathX;
    int[] pathY;
    int[] lastTickA;
    int spawnX;
    int spawnY;
    int spawnZ;
    int spawnW;
    int spawnKind;
    int bonusMin;
    int panelHeight;
    int columnWidth;
    int tileHeight;
    int actionDelay;
    int popupIndex;
    int scrollOffset;
    int menuScroll;
    boolean finished;
    boolean battleActive;
    boolean forceRedraw;
    boolean eventPending;
    boolean popupOpen;
    boolean hitFlag;
    boolean rewardDone;
    boolean autoBattle;
    boolean active2;
    String caption;
    String menuText;
    String[] enemyNames;
    GameEvent currentAction;
    Vector actionQueue;
    Vector actionQueue2;
    Vector events;
    Vector deadUnits;
    Vector activeList;
    Vector heroList;
    Image background;
    Image cursorImage;
    Image barImage;
    Image[] bulletImages;
    Image[] digitImages;
    Image avatar;
    Image bigImage;
    Image menuImage;
    Image lvImage;
    /** The item icon strip of types that have none of their own. */
    Image weaponIcon;
    Animation beatAnim;
    Animation dashAnim;
    Animation trailAnim;
    Animation tipSprite;
    Animation popupSprite;
    Animation bannerSprite;

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads the images every screen shares. Called once by the canvas.
     */
    static void loadImages() {
        arrowImage = ImageUtil.loadImage(arrowImage, "/ui/arrow.png");
        arrowImage2 = ImageUtil.loadImage(arrowImage2, "/ui/arrow2.png");
        scrollArrowImage = ImageUtil.loadImage(scrollArrowImage, "/ui/scroll.png");
        cachedImage = ImageUtil.loadImage(cachedImage, "/ui/glyph.png");
    }

    // =====================================================================================
    // The title's helpers

    /**
     * Leaving the loading screen opens the title.
     */
    static void setLoading(boolean value) {
        loading = value;
        if (!value) {
            state = 21;
        }
    }

    final void drawLoading(Graphics g) {
        int w = ((Displayable) this.canvas).getWidth();
        int h = ((Displayable) this.canvas).getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawString("载入中...", (w - GameCanvas.font.stringWidth("载入中...")) / 2, h / 2, 0);
    }

    // =====================================================================================
    // The message box

    /**
     * Shows a message over the current screen; any key closes it.
     */
    static void showMessage(String text, byte[] unused) {
        activeMessage = text;
        dialogLines = null;
        asking = false;
    }

    static void startMessage(String text, byte[] unused) {
        showMessage(text, null);
    }

    /**
     * Asks yes or no. Yes sets confirmed and sends the confirm key again to the screen that asked,
     * which then goes on; no closes the question.
     */
    static void showMessage(String text) {
        showMessage(text, null);
        asking = true;
        askKey = -5;
    }

    static void deactivate(String message) {
        if (activeMessage == message) {
            activeMessage = null;
            dialogLines = null;
        }
    }

    /**
     * A key while the message box is open. A question takes left soft or fire as yes and right soft
     * as no; a plain message closes on any of them.
     */
    static void messageKey(int keyCode) {
        if (keyCode != -5 && keyCode != -6 && keyCode != -7 && keyCode != 53) {
            return;
        }
        boolean yes = asking && keyCode != -7;
        deactivate(activeMessage);
        asking = false;
        if (yes) {
            confirmed = true;
            display2.screen.onKeyPressed(askKey);
            confirmed = false;
        }
    }

    static void updateMessage() {
        animFrame++;
    }

    static void advanceFade() {
        animFrame++;
        if (animStep < 5) {
            animStep++;
        }
    }

    static void drawMessage(Graphics g) {
        if (activeMessage == null) {
            return;
        }
        int w = ((Displayable) display2).getWidth();
        int h = ((Displayable) display2).getHeight();
        int fontH = GameCanvas.font.getHeight();
        if (dialogLines == null) {
            dialogLines = ImageUtil.wrapText(activeMessage, w - 50, GameCanvas.font.stringWidth("一"));
        }
        int boxH = dialogLines.length * fontH + 20;
        int y = (h - boxH) / 2;
        drawBoardFrame(g, 10, y, w - 20, boxH);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < dialogLines.length; i++) {
            ImageUtil.drawString(g, dialogLines[i], 25, y + 10 + i * fontH, 0, GameCanvas.font);
        }
        if (asking) {
            g.setColor(0xFFFFFF);
            g.drawString("是", 0, h - fontH, 0);
            g.drawString("否", w - GameCanvas.font.stringWidth("否"), h - fontH, 0);
        }
    }

    // =====================================================================================
    // Drawing helpers

    /** A dark panel with a light border. */
    static void drawBoardFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x402010);
        g.fillRect(x, y, w, h);
        g.setColor(0xE0C080);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** The parchment frame of pages and menus. */
    static void drawSpeechFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x7E563A);
        g.fillRect(x, y, w, h);
        g.setColor(0xEFD288);
        g.fillRect(x + 6, y + 6, w - 12, h - 12);
        g.setColor(0x3A2010);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawCorners(Graphics g, int x, int y, int w, int h) {
        drawSpeechFrame(g, x, y, w, h);
    }

    /**
     * The soft key marks in the bottom corners: confirm on the left, back on the right.
     */
    static void drawCorners(Graphics g, boolean left, boolean right) {
        int w = ((Displayable) display2).getWidth();
        int h = ((Displayable) display2).getHeight();
        int fontH = GameCanvas.font.getHeight();
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        if (left) {
            g.drawString("确定", 0, h - fontH, 0);
        }
        if (right) {
            g.drawString("返回", w - GameCanvas.font.stringWidth("返回"), h - fontH, 0);
        }
        g.setColor(color);
    }

    /** A lighter box inside a frame. */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xF7D08A);
        g.fillRect(x, y, w, h);
        g.setColor(0x7E563A);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A frame's title tab. */
    static void drawIcon(Graphics g, String title, int x, int y) {
        int w = GameCanvas.font.stringWidth(title) + 8;
        int cx = x + 12 - w / 2;
        g.setColor(0x7E563A);
        g.fillRect(cx, y - 2, w, GameCanvas.font.getHeight() + 4);
        g.setColor(0xFFFFFF);
        g.drawString(title, cx + 4, y, 0);
    }

    static void drawText(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    static void drawNumber(Graphics g, long value, int x, int y) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(small);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(value), x, y - (small.getHeight() - 8) / 2, 0);
        g.setFont(GameCanvas.font);
    }

    static void drawSmallNumber(Graphics g, int value, int x, int y) {
        drawNumber(g, value, x, y);
    }

    /**
     * A label that scrolls sideways when it is selected and wider than the room it has.
     */
    static void drawScrollingText(Graphics g, String text, int x, int y, int color, int width, boolean selected) {
        int textW = GameCanvas.font.stringWidth(text);
        int shift = 0;
        if (selected && textW > width) {
            shift = animFrame * 2 % (textW - width + 20);
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y - 2, width, GameCanvas.font.getHeight() + 4);
        g.setColor(color);
        g.drawString(text, x - shift, y, 0);
        g.setClip(cx, cy, cw, ch);
    }

    /** Fills with a colour that has alpha, e.g. 0x88000000 darkens. */
    static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w * h];
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        g.drawRGB(row, 0, w, x, y, w, h, true);
    }

    static void drawBackground(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, ((Displayable) display2).getWidth(), ((Displayable) display2).getHeight());
    }

    static void resetTimers() {
        animFrame = 0;
    }

    // =====================================================================================
    // The running game: the canvas drives it as the current Screen.

    public final void paint(Graphics g) {
    }

    public final void update() {
        animFrame++;
        if (animFrame > 100000) {
            animFrame = 0;
        }
    }

    public final void onKeyPressed(int keyCode) {
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onPause() {
    }

    public final void release() {
    }

    /**
     * New game: loads every table, builds the party and the bag and opens the first battle.
     */
    final void newGame() {
    }

    final void loadGame(int slot) {
    }

    // ---- state stack

    /**
     * Goes back to the state on top of history2.
     */
    static void popState() {
        if (history2.size() == 0) {
            return;
        }
        String entry = (String) history2.elementAt(history2.size() - 1);
        history2.removeElementAt(history2.size() - 1);
        state = Integer.parseInt(entry.substring(0, entry.indexOf('@')));
    }

    // ---- bag

    static Vector getTileGroup(int group) {
        return itemBags[group];
    }

    final SkillNode createAction(int id) {
        return new SkillNode(this, id, 1);
    }

    final void addItem(SkillNode item) {
    }

    final void consumeItem(SkillNode item) {
    }

    final void onEscape() {
    }

    final void onRetreat() {
    }

    final void restoreMembersBest() {
    }

    final void updateChoices() {
    }

    final void setSlotPositions(int x, int y) {
    }

    final void setSlotPositions(Graphics g, int x, int y, int index, int count, int height) {
    }

    final void openShop() {
    }

    final void openItemMenu() {
    }

    // ---- battle

    static int computeSpeed(BattleUnit attacker, int damage, BattleUnit target) {
        return damage;
    }

    static int getLevel(BattleUnit hero) {
        return 0;
    }

    static int toBaseUnit(int level) {
        return 0;
    }

    final boolean anyAlive(boolean party) {
        return false;
    }

    final boolean anyHeroQueued() {
        return false;
    }

    final int indexOf2(BattleUnit unit, boolean party) {
        return 0;
    }

    final String describeCreature(BattleUnit unit, boolean full) {
        return BattleUnit.getName(unit.team);
    }

    final boolean isNotInTeam(BattleUnit unit) {
        return false;
    }

    final void queueMessage(String text) {
    }

    final void drawBottomPanel(Graphics g, BattleUnit unit, int side) {
    }

    final void drawHud(Graphics g) {
    }

    final void toolTip(Graphics g, BattleUnit unit, int x, int y) {
    }

    final void handleEvent(GameEvent event) {
    }

    final void updateTyping() {
    }

    final void finishTyping() {
    }

    final void dialogKey(int keyCode) {
    }

    final void loadEventScript() {
    }

    final void winBattle() {
    }

    final void loseBattle() {
    }

    final void onVictory() {
    }

    final void reset() {
    }
}

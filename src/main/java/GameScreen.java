import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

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
    /** One step in this many meets monsters. */
    static final int ENCOUNTER_RATE = 8;
    static final long START_MONEY = 1000;
    /** The heroes' first skills, one a hero. */
    static final int[] START_SKILLS = {0, 5, 10};
    /** The bag of a new game: item ids. */
    static final int[] START_ITEMS = {0, 0, 0, 4, 4, 100, 800, 500};
    /** The monsters (monster.txt rows) of the tutorial battle. */
    static final int[] TUTORIAL_ENEMIES = {3, 3};
    static final int START_X = 5;
    static final int START_Y = 5;

    // ---- shared state
    static int state;
    static byte volume;
    static int archiveSlot;
    static String[] archiveNames = new String[]{"", "", ""};
    static Random random = new Random();
    static int animFrame;
    static int animStep;
    static int tick;
    static int returnState;
    static GameCanvas display;
    static MusicPlayer audio = new MusicPlayer();
    static boolean confirmed;
    static boolean exitFlag;
    static boolean loading;
    static int bonus;
    static int bonusCount;
    static int partySize = 3;
    static String currentMessage;
    /** Every state the game went through to reach this one, as "state@sub". */
    static Vector stateStack = new Vector();

    // ---- money, prestige and the data tables
    /** The party's money (银两). */
    static long money;
    static int prestige;
    /** Prestige already spent. */
    static int prestigeSpent;
    /** The current task: its row in TargetEntry.entries, which a won battle finishes. */
    static int taskIndex;
    static Vector[] itemBags;
    static ItemInfo[] buttons;
    static NamedValue[] bossDefs;
    static String[] hintTexts;

    // ---- images shared by every screen
    static Image arrowImage;
    static Image sideArrowImage;
    static Image scrollArrowImage;
    static Image cachedImage;

    // ---- the message box
    /** The message shown over the current screen, or null. */
    static String activeMessage;
    /** True when the message asks yes or no. */
    private static boolean asking;
    private static int askKey;
    /** The message's lines, wrapped on its first paint. */
    private static String[] messageLines;
    static String[] dialogLines;
    static String lastMessage;
    static Vector history;
    static String[] labels;

    // ---- the running game
    GameCanvas canvas;
    BattleScreen battle;
    ShopScreen shop;
    /** Where the shop's cursor arrow is drawn (setSlotPositions). */
    int slotX;
    int slotY;
    /** The bag's member picker (ShopScreen mode 2): the member under the cursor; equipping, else using. */
    int memberIndex;
    boolean equipping;
    TileMap map;
    int mapIndex;
    int leaderX;
    int leaderY;

    // ---- battle state shared with BattleScreen and BattleUnit
    int phase;
    int outcome;
    int nextPhase;
    BattleUnit[] party;
    BattleUnit[] enemyUnits;
    BattleUnit[] targets;
    BattleUnit[] turnOrder;
    BattleUnit activeHero;
    BattleUnit activeEnemy;
    int activeIndex;
    int selectedIndex;
    int skillIndex;
    int ringIndex;
    int pickMode;
    int[] enemySlide;
    int[] heroSlide;
    int[] enemyOffset;
    int[] heroOffset;
    int spawnX;
    int spawnY;
    int spawnZ;
    int spawnW;
    int shakeTicks;
    int panelShownHeight;
    int panelHeight;
    int columnWidth;
    int shopMarginWidth;
    int actionDelay;
    int popupIndex;
    int scrollOffset;
    int menuScroll;
    boolean finished;
    /** The last task is done: the credits roll once the victory message is closed. */
    boolean creditsDue;
    boolean inTutorial;
    boolean fixedBattle;
    boolean eventPending;
    boolean pickingEnemy;
    boolean hitFlag;
    boolean rewardDone;
    boolean autoBattle;
    boolean offerRevive;
    String caption;
    String menuText;
    String[] ringLabels;
    GameEvent currentEvent;
    Vector actionQueue;
    Vector eventQueue;
    Vector events;
    Vector earnedExperience;
    Vector activeList;
    Vector heroList;
    Image background;
    Image cursorImage;
    Image barImage;
    Image[] ringImages;
    Image[] digitImages;
    Image hintImage;
    Image bigImage;
    Image iconImage;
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
        sideArrowImage = ImageUtil.loadImage(sideArrowImage, "/ui/arrow2.png");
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
        int w = this.canvas.getWidth();
        int h = this.canvas.getHeight();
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
        messageLines = null;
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
            messageLines = null;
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
            display.screen.onKeyPressed(askKey);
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
        int w = display.getWidth();
        int h = display.getHeight();
        int fontH = GameCanvas.font.getHeight();
        if (messageLines == null) {
            messageLines = ImageUtil.wrapText(activeMessage, w - 50, GameCanvas.font.stringWidth("一"));
        }
        int boxH = messageLines.length * fontH + 20;
        int y = (h - boxH) / 2;
        drawBoardFrame(g, 10, y, w - 20, boxH);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < messageLines.length; i++) {
            ImageUtil.drawString(g, messageLines[i], 25, y + 10 + i * fontH, 0, GameCanvas.font);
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
    static void drawSoftKeys(Graphics g, boolean left, boolean right) {
        int w = display.getWidth();
        int h = display.getHeight();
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

    /** A dark box inside a frame, for the light text of the shop's descriptions. */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x4A2A14);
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
        g.fillRect(0, 0, display.getWidth(), display.getHeight());
    }

    static void resetTimers() {
        animFrame = 0;
    }

    // =====================================================================================
    // The running game: the canvas drives it as the current Screen.

    public final void paint(Graphics g) {
        switch (state) {
            case STATE_WORLD:
                paintWorld(g);
                return;
            case STATE_SHOP:
                paintShop(g);
                return;
            default:
                paintBattle(g);
                return;
        }
    }

    public final void update() {
        if (this.creditsDue && activeMessage == null) {
            MainMenu menu = MainMenu.getInstance(this.canvas);
            this.canvas.screen = menu;
            menu.startCredits();
            MainMenu.pageLines = ImageUtil.wrapText(this.canvas.loadText("credits"), this.canvas.getWidth() - 10, GameCanvas.font.stringWidth("一"));
            return;
        }
        animFrame++;
        if (animFrame > 100000) {
            animFrame = 0;
        }
        if (state != STATE_WORLD && state != STATE_SHOP) {
            this.battle.update();
        }
    }

    public final void onKeyPressed(int keyCode) {
        switch (state) {
            case STATE_WORLD:
                worldKey(keyCode);
                return;
            case STATE_SHOP:
                // The bag's member picker takes every key but back, which ShopScreen handles.
                if (this.shop.state == 5 && this.shop.mode == 2 && keyCode != -7) {
                    memberKey(keyCode);
                    return;
                }
                this.shop.handleKey(keyCode);
                return;
            default:
                battleKey(keyCode);
                return;
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void onPause() {
    }

    public final void release() {
    }

    /**
     * New game: loads every table, builds the party and the bag and opens the first battle, the
     * tutorial.
     */
    final void newGame() {
        loadData();
        money = START_MONEY;
        prestige = 0;
        prestigeSpent = 0;
        taskIndex = 0;
        this.party = new BattleUnit[partySize];
        for (int i = 0; i < partySize; i++) {
            this.party[i] = new BattleUnit(this, i);
            BattleUnit.initLevel(this.party[i], 1, false);
            BattleUnit.learnSkill(this.party[i], START_SKILLS[i], 1);
            this.party[i].hp = this.party[i].maxHp;
            this.party[i].mp = this.party[i].maxMp;
        }
        for (int i = 0; i < START_ITEMS.length; i++) {
            addItem(createItem(START_ITEMS[i]));
        }
        this.mapIndex = 0;
        enterMap(START_X, START_Y);
        startBattle(TUTORIAL_ENEMIES, true);
    }

    /**
     * Reads every data table once.
     */
    private void loadData() {
        GameDataLoader loader = new GameDataLoader(this.canvas);
        loader.loadMapMan();
        loader.loadMan();
        GameDataLoader.loadTasks(this.canvas);
        GameDataLoader.loadItemTypes(this.canvas);
        GameDataLoader.loadMonsters(this.canvas);
        GameDataLoader.loadMonsterImages(this.canvas);
        GameDataLoader.loadMapValues(this.canvas);
        GameDataLoader.loadHintTexts(this.canvas);
        GameDataLoader.loadMagics(this.canvas);
    }

    // =====================================================================================
    // The world: the map around the leader

    /**
     * Loads the current map and puts the leader on that cell.
     */
    final void enterMap(int x, int y) {
        this.map = new TileMap();
        this.map.load("/map/" + this.mapIndex + ".map");
        this.leaderX = x;
        this.leaderY = y;
        state = STATE_WORLD;
    }

    /**
     * A cell can be walked on when it is on the map and no layer's tile has a walk value (mapValue.txt)
     * other than 0.
     */
    final boolean canWalk(int x, int y) {
        if (x < 0 || y < 0 || x >= this.map.cols || y >= this.map.rows) {
            return false;
        }
        for (int z = 0; z < this.map.layers.length; z++) {
            if (this.map.sampleTile(this.map.layers[z][x][y]) != 0) {
                return false;
            }
        }
        return true;
    }

    private void worldKey(int keyCode) {
        int dx = 0;
        int dy = 0;
        switch (keyCode) {
            case -1:
            case 50:
                dy = -1;
                break;
            case -2:
            case 56:
                dy = 1;
                break;
            case -3:
            case 52:
                dx = -1;
                break;
            case -4:
            case 54:
                dx = 1;
                break;
            case -6:
                openItemMenu();
                return;
            case -7:
                openShop();
                return;
            default:
                return;
        }
        if (!canWalk(this.leaderX + dx, this.leaderY + dy)) {
            return;
        }
        this.leaderX += dx;
        this.leaderY += dy;
        // One step in ENCOUNTER_RATE meets one to three monsters.
        if (ImageUtil.randomInt(random, ENCOUNTER_RATE) == 0) {
            int count = 1 + ImageUtil.randomInt(random, 3);
            int[] teams = new int[count];
            for (int i = 0; i < count; i++) {
                teams[i] = partySize + ImageUtil.randomInt(random, BattleUnit.unitData.length - partySize);
            }
            startBattle(teams, false);
        }
    }

    private void paintWorld(Graphics g) {
        int w = this.canvas.getWidth();
        int h = this.canvas.getHeight();
        int tw = TileMap.tileWidth;
        int th = TileMap.tileHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // The leader's cell is drawn at the centre of the screen.
        int originX = w / 2 - tw / 2 - this.leaderX * tw;
        int originY = h / 2 - th / 2 - this.leaderY * th;
        int firstCol = Math.max(0, -originX / tw - 1);
        int firstRow = Math.max(0, -originY / th - 1);
        int lastCol = Math.min(this.map.cols - 1, (w - originX) / tw + 1);
        int lastRow = Math.min(this.map.rows - 1, (h - originY) / th + 1);
        for (int x = firstCol; x <= lastCol; x++) {
            for (int y = firstRow; y <= lastRow; y++) {
                this.map.drawLayers(g, originX + x * tw, originY + y * th, x, y);
            }
        }
        int cx = originX + this.leaderX * tw;
        int cy = originY + this.leaderY * th;
        Animation.draw(BattleUnit.getSpriteSheet(this.party[0].team, this), g, cx + tw / 2, cy + th, 0, animFrame / 3, false);
        g.setColor(0xFFFF00);
        g.drawRect(cx, cy, tw - 1, th - 1);
        for (int x = firstCol; x <= lastCol; x++) {
            for (int y = firstRow; y <= lastRow; y++) {
                this.map.drawTopLayer(g, originX + x * tw, originY + y * th, x, y);
            }
        }
        int fontH = GameCanvas.font.getHeight();
        g.setColor(0xFFFFFF);
        g.drawString("行囊", 0, h - fontH, 0);
        g.drawString("商店", w - GameCanvas.font.stringWidth("商店"), h - fontH, 0);
    }

    // ---- save and continue

    /**
     * After a won battle: saves the game into its slot and into slot 2, the auto-save, and names
     * both in record 1 of "save".
     */
    final void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.mapIndex);
            out.writeInt(this.leaderX);
            out.writeInt(this.leaderY);
            out.writeLong(money);
            out.writeInt(prestige);
            out.writeInt(prestigeSpent);
            out.writeInt(taskIndex);
            out.writeInt(this.party.length);
            for (int i = 0; i < this.party.length; i++) {
                BattleUnit hero = this.party[i];
                out.writeInt(hero.team);
                out.writeInt(hero.level);
                out.writeInt(hero.hp);
                out.writeInt(hero.mp);
                out.writeInt(hero.experience);
                for (int k = 0; k < hero.skillLevels.length; k++) {
                    out.writeInt(hero.skillLevels[k]);
                }
                for (int k = 0; k < hero.learnedSkills.length; k++) {
                    for (int m = 0; m < 4; m++) {
                        out.writeInt(hero.learnedSkills[k][m]);
                    }
                }
                writeItem(out, hero.weapon);
                for (int k = 0; k < hero.equipments.length; k++) {
                    writeItem(out, hero.equipments[k]);
                }
            }
            for (int g = 0; g < itemBags.length; g++) {
                out.writeInt(itemBags[g].size());
                for (int k = 0; k < itemBags[g].size(); k++) {
                    writeItem(out, (SkillNode) itemBags[g].elementAt(k));
                }
            }
            String name = BattleUnit.getName(this.party[0].team) + " LV:" + this.party[0].level + " 银两:" + money;
            writeRecord("Game" + archiveSlot, bytes.toByteArray());
            archiveNames[archiveSlot] = name;
            writeRecord("Game2", bytes.toByteArray());
            archiveNames[2] = name;
            bytes.reset();
            for (int i = 0; i < 3; i++) {
                out.writeUTF(archiveNames[i]);
            }
            writeRecord("save", bytes.toByteArray());
        } catch (Exception e) {
            showMessage("存档失败", null);
        }
    }

    /** An item, its stack count and what was forged into it; a -1 marks no item. */
    private static void writeItem(DataOutputStream out, SkillNode item) throws java.io.IOException {
        if (item == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(item.type);
        out.writeInt(item.level);
        out.writeInt(item.children.size());
        for (int i = 0; i < item.children.size(); i++) {
            writeItem(out, (SkillNode) item.children.elementAt(i));
        }
    }

    private SkillNode readItem(DataInputStream in) throws java.io.IOException {
        int type = in.readInt();
        if (type == -1) {
            return null;
        }
        SkillNode item = new SkillNode(this, type, in.readInt());
        int children = in.readInt();
        for (int i = 0; i < children; i++) {
            item.children.addElement(readItem(in));
        }
        return item;
    }

    /** Record 1 of the store storePrefix + name, written over or added. */
    private static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCanvas.storePrefix + name, true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Continue: restores the game saved in that slot and opens the world there.
     */
    final void loadGame(int slot) {
        loadData();
        try {
            RecordStore store = RecordStore.openRecordStore(GameCanvas.storePrefix + "Game" + slot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            this.mapIndex = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            money = in.readLong();
            prestige = in.readInt();
            prestigeSpent = in.readInt();
            taskIndex = in.readInt();
            this.party = new BattleUnit[in.readInt()];
            for (int i = 0; i < this.party.length; i++) {
                BattleUnit hero = new BattleUnit(this, in.readInt());
                this.party[i] = hero;
                int level = in.readInt();
                int hp = in.readInt();
                int mp = in.readInt();
                int experience = in.readInt();
                for (int k = 0; k < hero.skillLevels.length; k++) {
                    hero.skillLevels[k] = in.readInt();
                }
                hero.skillCount = 0;
                for (int k = 0; k < hero.learnedSkills.length; k++) {
                    for (int m = 0; m < 4; m++) {
                        hero.learnedSkills[k][m] = in.readInt();
                    }
                    if (hero.learnedSkills[k][0] != -1) {
                        hero.skillCount++;
                    }
                }
                hero.weapon = readItem(in);
                for (int k = 0; k < hero.equipments.length; k++) {
                    hero.equipments[k] = readItem(in);
                }
                BattleUnit.initLevel(hero, level, false);
                BattleUnit.recalcAll(hero);
                hero.hp = hp;
                hero.mp = mp;
                hero.experience = experience;
                hero.experienceNeeded = experienceNeeded(level);
            }
            for (int g = 0; g < itemBags.length; g++) {
                int count = in.readInt();
                for (int k = 0; k < count; k++) {
                    itemBags[g].addElement(readItem(in));
                }
            }
            enterMap(x, y);
        } catch (Exception e) {
            display.pendingAction = 1;
            display.pendingState = 21;
            showMessage("读取存档失败", null);
        }
    }

    // ---- state stack

    /**
     * Goes back to the state on top of stateStack.
     */
    static void popState() {
        if (stateStack.size() == 0) {
            return;
        }
        String entry = (String) stateStack.elementAt(stateStack.size() - 1);
        stateStack.removeElementAt(stateStack.size() - 1);
        state = Integer.parseInt(entry.substring(0, entry.indexOf('@')));
    }

    // ---- bag

    static Vector getBag(int group) {
        return itemBags[group];
    }

    final SkillNode createItem(int id) {
        return new SkillNode(this, id, 1);
    }

    /**
     * Items of the usable types (ItemType.single) and of types named 任务物品 or 灵石 stack: one node
     * per item id, its level the count.
     */
    private static boolean isStackable(int id) {
        int group = id / SkillNode.groupSize;
        String name = SkillNode.getTypeName(group);
        return SkillNode.weaponClasses[group].single || name.indexOf("任务物品") != -1 || name.indexOf("灵石") != -1;
    }

    /**
     * Puts the item into the bag of its type, onto the stack of the same id when the type stacks.
     */
    final void addItem(SkillNode item) {
        Vector bag = itemBags[item.type / SkillNode.groupSize];
        if (isStackable(item.type)) {
            for (int i = 0; i < bag.size(); i++) {
                SkillNode node = (SkillNode) bag.elementAt(i);
                if (node.type == item.type) {
                    node.level += item.level;
                    return;
                }
            }
        }
        bag.addElement(item);
    }

    /**
     * Takes one item out of the bag: one off a stack, which leaves the bag at 0.
     */
    final void consumeItem(SkillNode item) {
        if (isStackable(item.type)) {
            item.level--;
            if (item.level > 0) {
                return;
            }
        }
        itemBags[item.type / SkillNode.groupSize].removeElement(item);
    }

    /** The member's item in the slot that this item goes to: the weapon or an equipment slot. */
    private SkillNode slotItem(BattleUnit unit, SkillNode item) {
        if (SkillNode.isLocked(item.type, this)) {
            return unit.weapon;
        }
        return unit.equipments[BattleUnit.indexOfEquipment(unit, item.type / SkillNode.groupSize)];
    }

    /**
     * 给予装备: the first call opens the member picker over the bag; the second, from the picker,
     * equips the shop's selected item on the chosen member. The item in that slot goes back to the
     * bag and the member's stats are recalculated. A member below the item's level is refused.
     */
    final void equipSelected() {
        ShopScreen shop = this.shop;
        if (shop.mode != 2) {
            openMemberPicker(true);
            return;
        }
        BattleUnit unit = this.party[this.memberIndex];
        SkillNode item = shop.selectedItem;
        if (SkillNode.getRequirement(item.type, this) > unit.level) {
            showMessage("等级不足，无法装备", null);
            return;
        }
        SkillNode old = slotItem(unit, item);
        if (SkillNode.isLocked(item.type, this)) {
            unit.weapon = item;
        } else {
            unit.equipments[BattleUnit.indexOfEquipment(unit, item.type / SkillNode.groupSize)] = item;
        }
        consumeItem(item);
        if (old != null) {
            addItem(old);
        }
        BattleUnit.recalcAll(unit);
        closeMemberPicker();
    }

    /**
     * 给予使用 outside the battle: the first call opens the member picker; the second, from the
     * picker, uses one of the selected item on the chosen member.
     */
    final void useSelected() {
        ShopScreen shop = this.shop;
        if (shop.mode != 2) {
            openMemberPicker(false);
            return;
        }
        SkillNode.applyRestore(shop.selectedItem, this, this.party[this.memberIndex]);
        consumeItem(shop.selectedItem);
        closeMemberPicker();
    }

    /** The picker is the bag (ShopScreen state 5) in mode 2; back returns to the item (mode 1). */
    private void openMemberPicker(boolean equip) {
        this.equipping = equip;
        this.memberIndex = 0;
        this.shop.state = 5;
        this.shop.mode = 2;
    }

    /** Back to the bag's list, onto a row that still exists. */
    private void closeMemberPicker() {
        ShopScreen shop = this.shop;
        int size = getBag(shop.selectedItem.type / SkillNode.groupSize).size();
        shop.selectedItem = null;
        shop.menuItems = null;
        shop.descLines = null;
        shop.mode = 1;
        if (shop.subIndex >= size) {
            shop.subIndex = size - 1;
        }
        if (size == 0) {
            shop.mode = 0;
            shop.subIndex = 0;
        }
    }

    private void memberKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case 50:
                this.memberIndex = (this.memberIndex + this.party.length - 1) % this.party.length;
                return;
            case -2:
            case 56:
                this.memberIndex = (this.memberIndex + 1) % this.party.length;
                return;
            case -6:
            case -5:
            case 53:
                if (this.equipping) {
                    equipSelected();
                } else {
                    useSelected();
                }
                return;
            default:
                return;
        }
    }

    /** Full HP and MP for every member (the shop's 恢复队伍). */
    final void healParty() {
        for (int i = 0; i < this.party.length; i++) {
            if (this.party[i] != null && this.party[i].alive) {
                this.party[i].hp = this.party[i].maxHp;
                this.party[i].mp = this.party[i].maxMp;
            }
        }
    }

    /** The shop's main menu, by ShopScreen.tabIndex. */
    final void updateChoices() {
        labels = new String[]{"购买装备", "兑换装备", "购买道具", "出售", "恢复队伍", "离开"};
    }

    /** Places the shop's cursor arrow; off the screen hides it. */
    final void setSlotPositions(int x, int y) {
        this.slotX = x;
        this.slotY = y;
    }

    /**
     * The scroll bar left of x for a list of count rows, height high from y, index the selected row.
     */
    final void setSlotPositions(Graphics g, int x, int y, int index, int count, int height) {
        if (count <= 1) {
            return;
        }
        int thumb = Math.max(6, height / count);
        g.setColor(0x7E563A);
        g.fillRect(x - 3, y, 2, height);
        g.setColor(0xB8895D);
        g.fillRect(x - 4, y + (height - thumb) * index / (count - 1), 4, thumb);
    }

    /** The shop's lists drop their outer margins on screens narrower than this (ShopScreen). */
    static final int SHOP_MARGIN_WIDTH = 240;

    final void openShop() {
        stateStack.addElement(String.valueOf(state) + "@0");
        this.shop = new ShopScreen(this, this.canvas, 0);
        this.shopMarginWidth = SHOP_MARGIN_WIDTH;
        state = STATE_SHOP;
        updateChoices();
        animStep = 0;
    }

    /** The bag: the shop opened on its item list. */
    final void openItemMenu() {
        openShop();
        this.shop.showAllItems();
    }

    /** The shop and the bag, over the world or the battle. */
    private void paintShop(Graphics g) {
        if (this.background != null) {
            this.battle.paint(g);
        } else if (this.map != null) {
            paintWorld(g);
        }
        ShopScreen shop = this.shop;
        if (shop == null) {
            return;
        }
        int w = this.canvas.getWidth();
        int h = this.canvas.getHeight();
        int fontH = GameCanvas.font.getHeight();
        if (shop.state == 0) {
            int panelH = labels.length * fontH + 50;
            shop.drawTextPanel(g, labels, 20, (h - panelH - 20) / 2, w - 40, panelH, shop.tabIndex);
            ShopScreen.drawMoney(g);
            int left = prestige - prestigeSpent;
            int boardW = GameCanvas.font.stringWidth("声望") + String.valueOf(left).length() * 6 + 16;
            drawBoardFrame(g, w - boardW, 0, boardW, fontH + 16);
            g.setColor(13206609);
            g.drawString("声望", w - boardW + 8, 8, 0);
            drawNumber(g, left, w - boardW + 8 + GameCanvas.font.stringWidth("声望"), 8 + (fontH - 8 >> 1));
            drawSoftKeys(g, true, true);
            return;
        }
        if (shop.state == 4 || shop.state == 5 || shop.state == 6) {
            shop.paintList(g);
        } else {
            shop.paintDetail(g);
        }
        if (shop.state == 6 || shop.state == 9) {
            paintMenu(g, shop.menuItems, shop.tabIndex);
        } else if (shop.state == 5 && shop.mode == 2) {
            paintMemberPicker(g, shop.selectedItem);
        }
        g.drawImage(arrowImage, this.slotX - animFrame / 3 % 2, this.slotY, 0);
    }

    /** The item menu (ShopScreen states 6 and 9) in the middle of the screen. */
    private void paintMenu(Graphics g, String[] items, int index) {
        int fontH = GameCanvas.font.getHeight();
        int rowH = fontH + 4;
        int boxW = 0;
        for (int i = 0; i < items.length; i++) {
            boxW = Math.max(boxW, GameCanvas.font.stringWidth(items[i]));
        }
        boxW += 48;
        int boxH = items.length * rowH + 20;
        int x = (this.canvas.getWidth() - boxW) / 2;
        int y = (this.canvas.getHeight() - boxH) / 2;
        drawSpeechFrame(g, x, y, boxW, boxH);
        for (int i = 0; i < items.length; i++) {
            int rowY = y + 10 + i * rowH;
            int color = 8279354;
            if (i == index) {
                g.setColor(12093533);
                g.fillRect(x + 8, rowY, boxW - 16, rowH);
                color = 16774571;
                setSlotPositions(x + 10, rowY + (rowH - 11) / 2);
            }
            drawText(g, items[i], x + 24, rowY + 2, color);
        }
    }

    /**
     * The party over the bag, to give the selected item to: each member's level and, for an item
     * to equip, what he has in that slot, else his HP and MP.
     */
    private void paintMemberPicker(Graphics g, SkillNode item) {
        int fontH = GameCanvas.font.getHeight();
        int rowH = fontH * 2 + 4;
        int x = 20;
        int boxW = this.canvas.getWidth() - 40;
        int boxH = this.party.length * rowH + 20;
        // At the bottom, under the item's description.
        int y = this.canvas.getHeight() - boxH - fontH - 4;
        drawSpeechFrame(g, x, y, boxW, boxH);
        drawIcon(g, this.equipping ? "给予装备" : "给予使用", (this.canvas.getWidth() - 24) / 2, y - fontH / 2);
        for (int i = 0; i < this.party.length; i++) {
            BattleUnit unit = this.party[i];
            int rowY = y + 10 + i * rowH;
            int color = 8279354;
            if (i == this.memberIndex) {
                g.setColor(12093533);
                g.fillRect(x + 8, rowY, boxW - 16, rowH);
                color = 16774571;
                setSlotPositions(x + 10, rowY + (rowH - 11) / 2);
            }
            String line;
            if (this.equipping) {
                SkillNode old = slotItem(unit, item);
                line = "现装备：" + (old == null ? "无" : SkillNode.getLabel(old, old.type, this));
            } else {
                line = "气血" + unit.hp + "/" + unit.maxHp + " 内力" + unit.mp + "/" + unit.maxMp;
            }
            drawText(g, BattleUnit.getName(unit.team) + "  Lv." + unit.level, x + 24, rowY + 2, color);
            drawText(g, line, x + 24, rowY + 2 + fontH, color);
        }
    }

    // ---- battle

    /** The tutorial's events, read once a tutorial battle: values[0] is the party turn of each. */
    private Vector script;
    /** The party turns of the tutorial whose events are queued. */
    private int scriptTurn;
    /** How much of the typed line (event kind 0) is shown. */
    private int typedChars;

    /**
     * Opens a battle against these monster.txt rows; the tutorial one runs the event script and
     * cannot be fled (fixedBattle). The units wait off the screen (enemySlide, heroSlide) and on
     * the turn bar in turn order: the living first, the quickest (dodge) first, the party first on
     * a tie; the first of them is one icon short of the bar's right end.
     */
    final void startBattle(int[] teams, boolean tutorial) {
        int w = this.canvas.getWidth();
        loadBattleArt();
        this.battle = new BattleScreen(this, this.canvas);
        this.enemyUnits = new BattleUnit[teams.length];
        for (int i = 0; i < teams.length; i++) {
            BattleUnit unit = new BattleUnit(this, teams[i]);
            BattleUnit.initLevel(unit, BattleUnit.getUnitLevel(teams[i]), false);
            unit.hp = unit.maxHp;
            unit.mp = unit.maxMp;
            this.enemyUnits[i] = unit;
        }
        this.heroList = new Vector();
        this.activeList = new Vector();
        int count = this.party.length + teams.length;
        this.turnOrder = new BattleUnit[count];
        for (int i = 0; i < this.party.length; i++) {
            this.heroList.addElement(this.party[i]);
            this.activeList.addElement(this.party[i]);
            this.turnOrder[i] = this.party[i];
        }
        for (int i = 0; i < teams.length; i++) {
            this.turnOrder[this.party.length + i] = this.enemyUnits[i];
        }
        int alive = 0;
        for (int i = 0; i < count; i++) {
            BattleUnit unit = this.turnOrder[i];
            int j = i;
            while (j > 0 && unit.alive && (!this.turnOrder[j - 1].alive || unit.dodge > this.turnOrder[j - 1].dodge)) {
                this.turnOrder[j] = this.turnOrder[j - 1];
                j--;
            }
            this.turnOrder[j] = unit;
            if (unit.alive) {
                alive++;
            }
        }
        int barX = (w - alive * 20) / 2;
        for (int i = 0; i < alive; i++) {
            this.turnOrder[i].orderX = barX + (alive - 2 - i) * 20;
        }
        this.columnWidth = w / 4;
        this.panelHeight = 3 * GameCanvas.font.getHeight() + 12;
        this.enemySlide = new int[teams.length];
        this.enemyOffset = new int[teams.length];
        for (int i = 0; i < teams.length; i++) {
            this.enemySlide[i] = this.columnWidth + 20;
        }
        this.heroSlide = new int[this.party.length];
        this.heroOffset = new int[this.party.length];
        for (int i = 0; i < this.party.length; i++) {
            this.heroSlide[i] = this.columnWidth + 20;
        }
        this.background = ImageUtil.loadImage(null, "/battle/bg.png");
        this.actionQueue = new Vector();
        this.eventQueue = new Vector();
        this.events = new Vector();
        this.earnedExperience = new Vector();
        this.phase = 0;
        this.outcome = 0;
        this.panelShownHeight = 0;
        this.actionDelay = 0;
        this.shakeTicks = 0;
        this.activeHero = null;
        this.activeEnemy = null;
        this.targets = null;
        this.currentEvent = null;
        this.caption = null;
        this.finished = false;
        this.eventPending = false;
        this.offerRevive = true;
        this.inTutorial = tutorial;
        this.fixedBattle = tutorial;
        this.script = tutorial ? readEventScript() : null;
        this.scriptTurn = 0;
        state = STATE_BATTLE;
    }

    /** The battle's art, loaded once a game (the background each battle: null marks no battle). */
    private void loadBattleArt() {
        this.cursorImage = ImageUtil.loadImage(this.cursorImage, "/battle/order.png");
        this.barImage = ImageUtil.loadImage(this.barImage, "/battle/bar.png");
        this.hintImage = ImageUtil.loadImage(this.hintImage, "/battle/hint.png");
        this.bigImage = ImageUtil.loadImage(this.bigImage, "/battle/shadow.png");
        this.iconImage = ImageUtil.loadImage(this.iconImage, "/battle/icons.png");
        this.lvImage = ImageUtil.loadImage(this.lvImage, "/battle/lv.png");
        if (this.ringImages == null) {
            this.ringImages = new Image[3];
            this.digitImages = new Image[3];
            for (int i = 0; i < 3; i++) {
                this.ringImages[i] = ImageUtil.loadImage(null, "/battle/ring" + i + ".png");
                this.digitImages[i] = ImageUtil.loadImage(null, "/battle/digit" + i + ".png");
            }
            this.beatAnim = new Animation("/battle/beat.ani");
            this.dashAnim = new Animation("/battle/dash.ani");
            this.trailAnim = new Animation("/battle/trail.ani");
            this.tipSprite = new Animation("/battle/tip.ani");
            this.popupSprite = new Animation("/battle/popup.ani");
            this.bannerSprite = new Animation("/battle/banner.ani");
        }
    }

    /**
     * The ultimate first plays full-screen (twice through /magic/60.ani), then the marked enemies
     * fall on the field. State 88 is the target picker, 19 the skill list over the field.
     */
    private void paintBattle(Graphics g) {
        BattleScreen battle = this.battle;
        if (battle.animation != null && battle.animationFrame < Animation.getFrameCount(battle.animation, 0) * 2) {
            battle.paintUltimate(g);
            battle.animationFrame++;
            return;
        }
        if (state == 88) {
            battle.paintPrompt(g);
            return;
        }
        battle.paint(g);
        if (state == 19) {
            battle.paintSkillList(g);
        }
    }

    private void battleKey(int keyCode) {
        if (state == 88) {
            this.battle.handleTargetKey(keyCode);
        } else if (state == 19) {
            this.battle.handleActionKey(keyCode);
        } else {
            this.battle.handleMenuKey(keyCode);
        }
    }

    /**
     * What a hit, a heal or a status is worth to the hero who made it: its size, at most the
     * target's maximum HP. Summed per hero in earnedExperience, it is his experience at the
     * victory.
     */
    static int experienceValue(BattleUnit attacker, int damage, BattleUnit target) {
        int value = Math.abs(damage);
        return value < target.maxHp ? value : target.maxHp;
    }

    /** The experience a hero of this level needs for the next one. */
    static int experienceNeeded(int level) {
        return 100 * level;
    }

    final boolean anyAlive(boolean party) {
        BattleUnit[] units = party ? this.party : this.enemyUnits;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].alive) {
                return true;
            }
        }
        return false;
    }

    /** True while a party member's action waits in the queue. */
    final boolean anyHeroQueued() {
        for (int i = 0; i < this.actionQueue.size(); i++) {
            if (((Attack) this.actionQueue.elementAt(i)).side == -1) {
                return true;
            }
        }
        return false;
    }

    /** The unit's slot in the party or in the enemies. */
    final int slotOf(BattleUnit unit, boolean party) {
        BattleUnit[] units = party ? this.party : this.enemyUnits;
        for (int i = 0; i < units.length; i++) {
            if (units[i] == unit) {
                return i;
            }
        }
        return -1;
    }

    final String describeCreature(BattleUnit unit, boolean full) {
        return BattleUnit.getName(unit.team);
    }

    final boolean isNotInTeam(BattleUnit unit) {
        return false;
    }

    /** Shows a battle message; one that comes while another is open is added under it. */
    final void queueMessage(String text) {
        if (activeMessage != null) {
            text = activeMessage + "&" + text;
        }
        showMessage(text, null);
    }

    /**
     * The panel at the bottom, open panelShownHeight px: the unit's name and level, then its HP
     * and, for a party member (side -1), its MP, as bars with their numbers.
     */
    final void drawBottomPanel(Graphics g, BattleUnit unit, int side) {
        if (this.panelShownHeight <= 0) {
            return;
        }
        int fontH = GameCanvas.font.getHeight();
        int y = this.canvas.getHeight() - this.panelShownHeight;
        int color = g.getColor();
        drawBoardFrame(g, 0, y, this.canvas.getWidth(), this.panelHeight);
        drawText(g, BattleUnit.getName(unit.team) + "  Lv." + unit.level, 8, y + 5, 0xFFFFFF);
        drawBar(g, "气血", unit.hp, unit.maxHp, 0xD03030, y + 5 + fontH);
        if (side == -1) {
            drawBar(g, "内力", unit.mp, unit.maxMp, 0x3060D0, y + 5 + 2 * fontH);
        }
        g.setColor(color);
    }

    /** A row of the bottom panel: the label, a bar filled value / max, and the numbers. */
    private void drawBar(Graphics g, String label, int value, int max, int color, int y) {
        int w = this.canvas.getWidth();
        String numbers = value + "/" + max;
        int x = 12 + GameCanvas.font.stringWidth(label);
        int barW = w - x - 14 - GameCanvas.font.stringWidth(numbers);
        int barY = y + GameCanvas.font.getHeight() / 2 - 3;
        drawText(g, label, 8, y, 0xE0C080);
        g.setColor(0x201008);
        g.fillRect(x, barY, barW, 6);
        g.setColor(color);
        g.fillRect(x, barY, max > 0 ? barW * value / max : 0, 6);
        drawText(g, numbers, w - 8 - GameCanvas.font.stringWidth(numbers), y, 0xFFFFFF);
    }

    /**
     * The line of a kind 0 event in a box at the bottom, as far as it is typed.
     */
    final void drawHud(Graphics g) {
        if (this.currentEvent == null || this.currentEvent.kind != 0) {
            return;
        }
        int fontH = GameCanvas.font.getHeight();
        int boxH = dialogLines.length * fontH + 16;
        int y = this.canvas.getHeight() - boxH;
        int color = g.getColor();
        drawBoardFrame(g, 0, y, this.canvas.getWidth(), boxH);
        g.setColor(0xFFFFFF);
        int left = this.typedChars;
        for (int i = 0; i < dialogLines.length && left > 0; i++) {
            String line = dialogLines[i];
            ImageUtil.drawString(g, line.length() > left ? line.substring(0, left) : line, 8, y + 8 + i * fontH, 0, GameCanvas.font);
            left -= line.length();
        }
        g.setColor(color);
    }

    /** A short HP bar over a unit: the picked target, or one that is hit. */
    final void drawUnitInfo(Graphics g, BattleUnit unit, int x, int y) {
        int color = g.getColor();
        g.setColor(0x201008);
        g.fillRect(x, y - 6, 30, 4);
        g.setColor(0xE03030);
        g.fillRect(x, y - 6, 30 * unit.hp / unit.maxHp, 4);
        g.setColor(color);
    }

    /**
     * Starts an event (BattleScreen.advanceMessage): 0 types its text, 1 shows its text as a
     * caption until fire (popupIndex), 5 or the left soft key, 2 waits for the ring command its
     * text names, 4 closes a red rectangle from the whole screen onto the turn bar (value 0) or
     * the command ring (1), 5 waits value party turns (BattleScreen.pending), 6 passes. Kinds 0
     * to 4 hold the battle and take the next key; 5 and 6 let it run.
     */
    final void handleEvent(GameEvent event) {
        int w = this.canvas.getWidth();
        int h = this.canvas.getHeight();
        switch (event.kind) {
            case 0:
                dialogLines = ImageUtil.wrapText(event.text, w - 16, GameCanvas.font.stringWidth("一"));
                this.typedChars = 0;
                break;
            case 1:
                this.caption = event.text;
                this.popupIndex = -5;
                break;
            case 2:
                this.menuText = event.text;
                break;
            case 4:
                if (event.values[1] == 0) {
                    this.battle.rect = new int[]{0, 0, w, h, 2, 27, w - 4, 26};
                } else {
                    this.battle.rect = new int[]{0, 0, w, h, w / 2 - 50, h / 2 - 54, 100, 108};
                }
                this.battle.countdown = 12;
                break;
            case 5:
                this.battle.pending = event.values[1];
                return;
            default:
                return;
        }
        this.eventPending = true;
    }

    /** A typed line shows one more character each update. */
    final void updateTyping() {
        this.typedChars++;
    }

    /** A key on a typed line: the first shows all of it, the next one closes it. */
    final void finishTyping() {
        if (this.typedChars < this.currentEvent.text.length()) {
            this.typedChars = this.currentEvent.text.length();
            return;
        }
        dialogLines = null;
    }

    /**
     * After the event took its key: a closed typed line, or a dismissed caption (popupIndex 0),
     * gives way to the next event; the key goes no further when that one holds the battle.
     */
    final void dialogKey(int keyCode) {
        GameEvent event = this.currentEvent;
        if (event != null && (event.kind == 0 && dialogLines == null || event.kind == 1 && this.popupIndex == 0)) {
            this.caption = null;
            this.battle.advanceMessage();
        }
    }

    /**
     * In the tutorial each party turn queues the script's events for that turn: they stay in
     * events until the next party turn clears it, so this runs once a turn. A turn with none ends
     * the script. It waits while a message is open.
     */
    final void loadEventScript() {
        if (!this.inTutorial || this.script == null || this.events.size() > 0 || activeMessage != null) {
            return;
        }
        this.scriptTurn++;
        for (int i = 0; i < this.script.size(); i++) {
            GameEvent event = (GameEvent) this.script.elementAt(i);
            if (event.values[0] == this.scriptTurn) {
                this.events.addElement(event);
                this.eventQueue.addElement(event);
            }
        }
        if (this.events.size() == 0) {
            this.script = null;
            return;
        }
        if (this.currentEvent == null) {
            this.battle.advanceMessage();
        }
    }

    /**
     * The tutorial's script, /option/event.txt: "@count=N", then N lines
     * "@event|@turn=T|@kind=K|@value=V|@text=...": the party turn it plays on (from 1), the
     * GameEvent kind, its number (kinds 4 and 5) and its text (kinds 0, 1 and 2), each line
     * ending in CRLF.
     */
    private Vector readEventScript() {
        String text = this.canvas.readText("/option/event.txt");
        int at = text.indexOf("@count=");
        int count = Integer.parseInt(text.substring(at + 7, text.indexOf("\r\n", at)));
        Vector events = new Vector();
        for (int i = 0; i < count; i++) {
            at = text.indexOf("@event", at);
            GameEvent event = new GameEvent();
            event.values = new int[]{Integer.parseInt(eventField(text, "@turn=", at)), Integer.parseInt(eventField(text, "@value=", at))};
            event.kind = Integer.parseInt(eventField(text, "@kind=", at));
            event.text = eventField(text, "@text=", at);
            events.addElement(event);
            at = text.indexOf("\r\n", at);
        }
        return events;
    }

    /** A field of the line at from: the value after key, up to the next '|' or the line's end. */
    private static String eventField(String text, String key, int from) {
        int start = text.indexOf(key, from) + key.length();
        int end = text.indexOf("\r\n", start);
        int bar = text.indexOf('|', start);
        if (bar != -1 && bar < end) {
            end = bar;
        }
        return text.substring(start, end);
    }

    /** The last enemy fell to damage over time at a turn's start: the party celebrates (phase 10). */
    final void winBattle() {
        this.outcome = 1;
        BattleUnit.celebrate(this.party);
        this.phase = 10;
    }

    /** The party fell: a message, over the title. */
    final void loseBattle() {
        reset();
        showMessage("全军覆没！胜败乃兵家常事，请重新来过。", null);
        this.canvas.pendingAction = 1;
        this.canvas.pendingState = 21;
    }

    /**
     * The battle is won: the money (half the enemies' HP) and the monsters' drops (the @item
     * pairs of monster.txt: item id & percent chance) go to the party, each living hero gains the
     * experience his actions earned (earnedExperience) and levels up while it reaches the next
     * level's need, and the fallen get up with 1 HP, as after a flight. The current task, while one is
     * left, is finished and adds its prestige (sw); the last one ends the game with the credits.
     * A message tells it over the world, and the game is saved.
     */
    final void onVictory() {
        StringBuffer text = new StringBuffer("战斗胜利！");
        int gained = 0;
        for (int i = 0; i < this.enemyUnits.length; i++) {
            gained += this.enemyUnits[i].maxHp / 2;
        }
        money += gained;
        text.append("&获得银两").append(gained);
        for (int i = 0; i < this.party.length; i++) {
            BattleUnit hero = this.party[i];
            if (!hero.alive) {
                hero.alive = true;
                hero.hp = 1;
                continue;
            }
            int earned = 0;
            for (int k = 0; k < this.earnedExperience.size(); k++) {
                int[] entry = (int[]) this.earnedExperience.elementAt(k);
                if (entry[0] == this.activeList.indexOf(hero)) {
                    earned = entry[1];
                }
            }
            hero.experience += earned;
            text.append("&").append(BattleUnit.getName(hero.team)).append("经验+").append(earned);
            int level = hero.level;
            StringBuffer learned = new StringBuffer();
            while (hero.experience >= hero.experienceNeeded && hero.level < BattleUnit.maxLevel) {
                // levelUp tells a new skill in the message box.
                String before = activeMessage;
                BattleUnit.levelUp(hero);
                if (activeMessage != before) {
                    learned.append("&").append(activeMessage);
                }
            }
            if (hero.level > level) {
                text.append("&").append(BattleUnit.getName(hero.team)).append("升到").append(hero.level).append("级").append(learned.toString());
            }
        }
        for (int i = 0; i < this.enemyUnits.length; i++) {
            int[][] drops = BattleUnit.getSkillTable(this.enemyUnits[i].team);
            for (int k = 0; drops != null && k < drops.length; k++) {
                if (ImageUtil.nextInt(random, 100) < drops[k][1]) {
                    addItem(createItem(drops[k][0]));
                    text.append("&得到").append(SkillNode.getLabel(null, drops[k][0], this));
                }
            }
        }
        if (taskIndex < TargetEntry.entries.length) {
            TaskEntry task = TargetEntry.entries[taskIndex++];
            prestige += task.swValue;
            text.append("&完成任务：").append(task.name).append("&声望+").append(task.swValue);
            this.creditsDue = taskIndex == TargetEntry.entries.length;
        }
        reset();
        showMessage(text.toString(), null);
        saveGame();
    }

    /**
     * Ends the battle in the world: the party leaves its poses, numbers and statuses (a buff's
     * stats with it), the queues, the tutorial and the state stack are dropped, and background is
     * let go (null: no battle). The units stay for a paint or an update that is still running.
     */
    final void reset() {
        for (int i = 0; i < this.party.length; i++) {
            BattleUnit hero = this.party[i];
            BattleUnit.resetState(hero);
            hero.damageNumbers.removeAllElements();
            hero.status = null;
            if (hero.buff != null) {
                hero.buff = null;
                BattleUnit.recalcAll(hero);
            }
        }
        this.background = null;
        this.activeHero = null;
        this.activeEnemy = null;
        this.targets = null;
        this.currentEvent = null;
        this.caption = null;
        this.eventPending = false;
        this.inTutorial = false;
        this.script = null;
        this.actionQueue.removeAllElements();
        this.eventQueue.removeAllElements();
        stateStack.removeAllElements();
        state = STATE_WORLD;
    }
}

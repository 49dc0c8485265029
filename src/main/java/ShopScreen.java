/*
 * Runs a shop screen as a small state machine in which handleKey routes each key code by the state
 * field to a handler, and paintList, paintDetail and drawTextPanel draw the matching view. The
 * show methods fill itemIds with group type ids taken from SkillNode.weaponClasses under different
 * filters and then set the state. After that, tabIndex, itemIndex, subIndex and mode walk the
 * cursor from a menu tab to a group and then to one entry in that group. Lists of carried items
 * come from GameScreen.getBag, and catalogue lists come from SkillNode.getLearnableIds or
 * getRankedIds. Buying, selling, healing, forging and discarding change GameScreen.money,
 * GameScreen.prestigeSpent and the bags. Forging first keeps a snapshot of the browsing fields, so
 * backing out of the target list puts the cursor back where it was.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

    /**
     * All cursor and view fields are instance state that handleKey changes and the paint methods
     * read, so a key handled between two paints is drawn on the next paint. closeShop sets
     * game.shop to null when the shop is left.
     */
    public final class ShopScreen
    {
        GameScreen game;
        GameCanvas screen;
        /**
         * Cursor in the short menus. On the main menu of state 0 it runs 0 to 5 with wrap-around,
         * and in the action menus of states 6 and 9 it indexes menuItems.
         */
        int tabIndex = 0;
        /**
         * Group type ids of the list on show, with itemIndex selecting one. Each show method
         * replaces the whole array, and getBag, getTypeName, getLearnableIds and getRankedIds are
         * all called with an element of it.
         */
        private int[] itemIds = null;
        private int itemIndex;
        /**
         * Depth of the cursor. At 0 the left/right key pairs move itemIndex between groups, and at
         * 1 the up/down pairs move subIndex inside the selected group while a description box is
         * shown. The back handlers of states 4 and 5 also step a value of 2 back to 1.
         */
        int mode;
        /**
         * Index of the highlighted entry inside the selected group, either in its bag Vector or in
         * its catalogue id array. Every handler wraps it at both ends against the current length.
         */
        int subIndex;
        /**
         * View selector: 0 main menu, 1 the first tab's list, 2 buy list, 4 sell list, 5 bag list,
         * 6 item action menu, 8 forge target list, 9 forge confirm menu, 10 exchange list.
         * handleKey and the paint methods branch on it.
         */
        int state;
        /**
         * Raised by 2 in the drawing helpers on frames where animFrame % 3 is not 0, until it
         * reaches 16. It is reset to 0 when subIndex moves inside a group in state 5.
         */
        private int scrollTick = 0;
        /**
         * Labels of the action menu in states 6 and 9. The select handler picks the action by
         * comparing the label text, so a label must be spelled the same where it is added and
         * where it is compared.
         */
        String[] menuItems = null;
        /**
         * Bag entry the action menu works on. During forging it is the target item, while
         * savedItem holds the material.
         */
        SkillNode selectedItem = null;
        /**
         * Wrapped description of the highlighted entry. paintList or paintDetail builds it when it
         * is null, so setting it to null on a cursor move makes the next paint wrap the text of
         * the new entry.
         */
        String[] descLines = null;
        private int descIndex = 0;
        /**
         * Snapshot that showCraftList takes before it replaces the list, restored when back is
         * pressed in state 8 at mode 0. savedItem also serves as the forging material for the
         * start-forging action of state 9.
         */
        private int savedState;
        private int savedSubIndex;
        private int savedItemIndex;
        private SkillNode savedItem;
        private int savedMode;
        private String[] savedMenuItems;

        /**
         * Starts on the main menu (state 0) with the first tab highlighted. itemIds stays null
         * until a show method or a main-menu tab fills it.
         */
        public ShopScreen(final GameScreen game, final GameCanvas screen, final int n) {
            this.game = game;
            this.screen = screen;
            this.state = 0;
            this.tabIndex = 0;
        }

        /**
         * Closes the action menu and drops the chosen entry. From state 9 (forge confirm) it goes
         * back to the forge target list 8, and from any other state to the bag list 5. mode,
         * subIndex and itemIndex are left as they were, so the cursor lands on the same entry it
         * left.
         */
        final void returnToList() {
            this.menuItems = null;
            this.selectedItem = null;
            if (this.state == 9) {
                this.state = 8;
                return;
            }
            this.state = 5;
        }

        /**
         * Lists every group of weaponClasses in table order with no filter and enters the bag
         * view, state 5, at mode 0 with all cursors at 0. Callers in this class that need another
         * state or cursor overwrite those fields after it returns, as the forge and back handlers
         * do.
         */
        final void showAllItems() {
            this.tabIndex = 0;
            this.itemIndex = 0;
            this.mode = 0;
            this.subIndex = 0;
            // The array is sized to the whole table, so itemIds[i] lines up with weaponClasses[i],
            // but it holds that row's type id rather than the index i.
            this.itemIds = new int[SkillNode.weaponClasses.length];
            for (int i = 0; i < this.itemIds.length; ++i) {
                this.itemIds[i] = SkillNode.weaponClasses[i].type;
            }
            this.descLines = null;
            this.state = 5;
        }

        /**
         * Builds the sell list from groups whose available flag is set and enters state 4. Entries
         * of each group then come from its bag, and the price is worked out from getCost when an
         * entry is sold.
         */
        private void showSellList() {
            this.tabIndex = 0;
            this.itemIndex = 0;
            this.mode = 0;
            this.subIndex = 0;
            // Matching type ids are gathered as decimal strings in a Vector, because the final
            // count is only known after the scan. They are parsed back into an int array of
            // exactly that length, so with no match itemIds has length 0.
            final Vector<String> vector = new Vector<String>();
            for (int i = 0; i < SkillNode.weaponClasses.length; ++i) {
                if (SkillNode.weaponClasses[i].available) {
                    vector.addElement(new StringBuffer().append(SkillNode.weaponClasses[i].type).toString());
                }
            }
            final int size = vector.size();
            this.itemIds = new int[size];
            for (int j = 0; j < size; ++j) {
                this.itemIds[j] = Integer.parseInt(vector.elementAt(j));
            }
            this.descLines = null;
            this.state = 4;
        }

        /**
         * Enters the forge target list, state 8, with groups that are both available and
         * shownInShop. It is reached from the material's action menu, so selectedItem at this
         * point is the material, and it is kept in savedItem for the forge step.
         */
        private void showCraftList() {
            // The snapshot is taken before the cursor fields are zeroed below. In the reverse
            // order every saved value would be 0, and backing out would lose the material's
            // position.
            this.savedState = this.state;
            this.savedItem = this.selectedItem;
            this.savedSubIndex = this.subIndex;
            this.savedMode = this.mode;
            this.savedItemIndex = this.itemIndex;
            this.savedMenuItems = this.menuItems;
            this.tabIndex = 0;
            this.itemIndex = 0;
            this.mode = 0;
            this.subIndex = 0;
            final Vector<String> vector = new Vector<String>();
            for (int i = 0; i < SkillNode.weaponClasses.length; ++i) {
                if (SkillNode.weaponClasses[i].available && SkillNode.weaponClasses[i].shownInShop) {
                    vector.addElement(new StringBuffer().append(SkillNode.weaponClasses[i].type).toString());
                }
            }
            final int size = vector.size();
            this.itemIds = new int[size];
            for (int j = 0; j < size; ++j) {
                this.itemIds[j] = Integer.parseInt(vector.elementAt(j));
            }
            this.descLines = null;
            this.state = 8;
        }

        /**
         * Uses the same filter as the forge list but enters state 10. There handleDetailKey and
         * paintDetail take entries from SkillNode.getRankedIds and price them in prestige with
         * getGrade instead of money.
         */
        private void showExchangeList() {
            this.tabIndex = 0;
            this.itemIndex = 0;
            this.mode = 0;
            this.subIndex = 0;
            final Vector<String> vector = new Vector<String>();
            for (int i = 0; i < SkillNode.weaponClasses.length; ++i) {
                if (SkillNode.weaponClasses[i].available && SkillNode.weaponClasses[i].shownInShop) {
                    vector.addElement(new StringBuffer().append(SkillNode.weaponClasses[i].type).toString());
                }
            }
            final int size = vector.size();
            this.itemIds = new int[size];
            for (int j = 0; j < size; ++j) {
                this.itemIds[j] = Integer.parseInt(vector.elementAt(j));
            }
            this.descLines = null;
            this.state = 10;
        }

        /**
         * Lists groups flagged both single and shownInShop and enters state 2. Entries then come
         * from SkillNode.getLearnableIds, and money is paid according to getCost unless getGrade
         * is positive.
         */
        final void showBuyList() {
            this.tabIndex = 0;
            this.itemIndex = 0;
            this.mode = 0;
            this.subIndex = 0;
            final Vector<String> vector = new Vector<String>();
            for (int i = 0; i < SkillNode.weaponClasses.length; ++i) {
                if (SkillNode.weaponClasses[i].single && SkillNode.weaponClasses[i].shownInShop) {
                    vector.addElement(new StringBuffer().append(SkillNode.weaponClasses[i].type).toString());
                }
            }
            final int size = vector.size();
            this.itemIds = new int[size];
            for (int j = 0; j < size; ++j) {
                this.itemIds[j] = Integer.parseInt(vector.elementAt(j));
            }
            this.descLines = null;
            this.state = 2;
        }

        /**
         * Draws a framed text menu that grows in over five frames. n and n2 give the position, n3
         * and n4 the size, array the lines and n5 the highlighted line. The frame size is scaled
         * by animStep/5 and kept centred on the final box. For example, n3 = 100 at animStep 2
         * gives a 40 px wide frame starting 30 px right of n.
         */
        final void drawTextPanel(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
            final int n6 = n4 + 20;
            // Integer division runs after the multiplication, so each step grows the frame by a
            // fifth of its final size. At animStep 5 the offsets become 0 and the full n3 by n4 +
            // 20 frame is drawn.
            GameScreen.drawSpeechFrame(graphics, n + (n3 - n3 * GameScreen.animStep / 5) / 2, n2 + (n6 - n6 * GameScreen.animStep / 5) / 2, n3 * GameScreen.animStep / 5, n6 * GameScreen.animStep / 5);
            // The x position is computed from the display width less 24, halved, so the title sits
            // at the screen centre whatever n is.
            GameScreen.drawIcon(graphics, "商店", (this.screen.getWidth() - 24) / 2, n2 + 9 + 3);
            // animStep is shared through GameScreen, so each call advances the grow-in of any
            // frame drawn with it. Once it reaches 5 it stays there.
            if (GameScreen.animStep < 5) {
                ++GameScreen.animStep;
            }
            // The caller's colour is saved here and restored at the end, so drawing the lines does
            // not leak colour into later drawing.
            final int color = graphics.getColor();
            graphics.setColor(8279354);
            final int height = GameCanvas.font.getHeight();
            for (int i = 0; i < array.length; ++i) {
                graphics.drawString(array[i], (this.screen.getWidth() - GameCanvas.font.stringWidth(array[i])) / 2, n2 + 50 + i * height, 0);
            }
            // The arrow is drawn at x n + 5 beside line n5. The offset (height - 11) / 2 centres
            // an 11 px tall image on that line; a 16 px font gives an offset of 2.
            graphics.drawImage(GameScreen.arrowImage, n + 5, n2 + 50 + n5 * height + (height - 11) / 2, 0);
            graphics.setColor(color);
        }

        /**
         * Handles the main menu of state 0. Key -7 leaves the shop, the select keys (-6, -5 and
         * digit 5) open the tab at tabIndex, and -2 with digit 8 or -1 with digit 2 move tabIndex
         * forward or back. The tabs are: 0 first list, 1 exchange, 2 buy, 3 sell, 4 heal, 5 leave.
         */
        private void handleMainKey(final int n) {
            switch (n) {
                case -7: {
                    this.closeShop();
                    return;
                }
                case -6:
                case -5:
                case 53: {
                    switch (this.tabIndex) {
                        // Tab 0 builds the same available-and-shownInShop list as showExchangeList
                        // but enters state 1. handleDetailKey treats state 1 like the buy view,
                        // taking entries from getLearnableIds and charging money through getCost.
                        case 0: {
                            this.tabIndex = 0;
                            this.itemIndex = 0;
                            this.mode = 0;
                            this.subIndex = 0;
                            final Vector<String> vector = new Vector<String>();
                            for (int i = 0; i < SkillNode.weaponClasses.length; ++i) {
                                if (SkillNode.weaponClasses[i].available && SkillNode.weaponClasses[i].shownInShop) {
                                    vector.addElement(new StringBuffer().append(SkillNode.weaponClasses[i].type).toString());
                                }
                            }
                            final int size = vector.size();
                            this.itemIds = new int[size];
                            for (int j = 0; j < size; ++j) {
                                this.itemIds[j] = Integer.parseInt(vector.elementAt(j));
                            }
                            this.descLines = null;
                            this.state = 1;
                            return;
                        }
                        case 1: {
                            this.showExchangeList();
                            return;
                        }
                        case 2: {
                            this.showBuyList();
                            return;
                        }
                        case 3: {
                            this.showSellList();
                            return;
                        }
                        // Tab 4 heals the party for 200 in two passes. A press while
                        // GameScreen.confirmed is false only shows the confirmation and returns. A
                        // press with it true clears it at once, so a refused payment does not
                        // leave a confirmation behind for a later action.
                        case 4: {
                            if (!GameScreen.confirmed) {
                                GameScreen.showMessage("队伍生命全部恢复，收费200银两，是否确定");
                                return;
                            }
                            GameScreen.confirmed = false;
                            // The balance is tested on a copy. With money 150 the result is -50,
                            // so the no-money alert shows and money stays 150. With money 500,
                            // money becomes 300 and healParty runs.
                            final long left = GameScreen.money - 200L;
                            if (left < 0L) {
                                AlertDialog.showNoMoney();
                                GameScreen.loading = true;
                                return;
                            }
                            GameScreen.money = left;
                            this.game.healParty();
                            GameScreen.showMessage("队伍已经恢复到最佳状态", null);
                            GameScreen.loading = true;
                            return;
                        }
                        case 5: {
                            this.closeShop();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case -2:
                case 56: {
                    // The wrap bounds assume exactly six tabs, 0 to 5. The case list above and
                    // these limits have to change together.
                    ++this.tabIndex;
                    if (this.tabIndex >= 6) {
                        this.tabIndex = 0;
                    }
                    return;
                }
                case -1:
                case 50: {
                    --this.tabIndex;
                    if (this.tabIndex < 0) {
                        this.tabIndex = 5;
                    }
                    return;
                }
            }
        }

        /**
         * Handles the catalogue views of states 1, 2 and 10. In mode 0 the -4/6 and -3/4 pairs
         * move itemIndex across groups and select enters mode 1. In mode 1 the -2/8 and -1/2 pairs
         * move subIndex and select buys the highlighted entry. The entry array is fetched again on
         * each key, so it always matches the current itemIndex.
         */
        private void handleDetailKey(final int n) {
            GameScreen.resetTimers();
            switch (n) {
                case -7: {
                    // Back at group level pops the shop's state and sends the slot cursor to (-9,
                    // display height + 10), the same call closeShop makes when the shop is left.
                    if (this.mode == 0) {
                        if (this.state == 8) {
                            this.showAllItems();
                            this.state = this.savedState;
                            this.subIndex = this.savedSubIndex;
                            this.itemIndex = this.savedItemIndex;
                            this.mode = this.savedMode;
                            this.selectedItem = this.savedItem;
                            return;
                        }
                        GameScreen.popState();
                        this.game.setSlotPositions(-9, this.screen.getHeight() + 10);
                        this.tabIndex = 0;
                        return;
                    }
                    else {
                        if (this.mode == 1) {
                            this.mode = 0;
                            this.subIndex = 0;
                            this.descLines = null;
                            return;
                        }
                        break;
                    }
                }
                case -6:
                case -5:
                case 53: {
                    if (this.mode == 0) {
                        // State 10 lists ranked ids and the other states learnable ids. An empty
                        // array keeps mode 0, so subIndex is never used on an empty list.
                        final int[] array = (this.state == 10) ? SkillNode.getRankedIds(this.itemIds[this.itemIndex]) : SkillNode.getLearnableIds(this.itemIds[this.itemIndex]);
                        if (array.length == 0) {
                            return;
                        }
                        this.mode = 1;
                        this.subIndex = 0;
                        return;
                    }
                    else if (this.mode == 1) {
                        final int[] array2 = (this.state == 10) ? SkillNode.getRankedIds(this.itemIds[this.itemIndex]) : SkillNode.getLearnableIds(this.itemIds[this.itemIndex]);
                        if (array2 == null) {
                            return;
                        }
                        final int n2 = array2[this.subIndex];
                        // Two-pass purchase. Without confirmation the message is worded for
                        // prestige when getGrade is above 0 and for money otherwise, and nothing
                        // changes. The next press with confirmed set performs the purchase.
                        if (!GameScreen.confirmed) {
                            if (SkillNode.getGrade(n2, this.game) > 0) {
                                GameScreen.showMessage(new StringBuffer("是否确定兑换 ").append(SkillNode.getLabel(null, n2, this.game)).append(" ? 需要 ").append(SkillNode.getGrade(n2, this.game)).append(" 声望!").toString());
                                return;
                            }
                            GameScreen.showMessage(new StringBuffer("是否确定购买 ").append(SkillNode.getLabel(null, n2, this.game)).append(" ? 价格 ").append(SkillNode.getCost(n2, this.game)).append(" 金币!").toString());
                        }
                        else {
                            // confirmed is cleared before either payment check, so a refusal below
                            // still makes the next select ask again.
                            GameScreen.confirmed = false;
                            // A positive grade means the entry is paid in prestige only, and
                            // otherwise it is paid in money with getCost. For example, prestige
                            // 50, prestigeSpent 40 and grade 15 give 50 - 40 - 15 = -5, so the
                            // purchase is refused and prestigeSpent stays 40.
                            if (SkillNode.getGrade(n2, this.game) > 0) {
                                final int grade = SkillNode.getGrade(n2, this.game);
                                // Spendable prestige is prestige less prestigeSpent, which grows by
                                // the amount spent. The check has to pass before it is raised,
                                // so the balance never drops below zero.
                                if (GameScreen.prestige - GameScreen.prestigeSpent - grade < 0) {
                                    GameScreen.startMessage("声望不足", null);
                                    return;
                                }
                                GameScreen.prestigeSpent += grade;
                            }
                            else {
                                final int cost = SkillNode.getCost(n2, this.game);
                                // Money is held in GameScreen.money as a long. The deduction
                                // is tested on a copy first, and the stored value changes only
                                // when the result is not negative.
                                final long left = GameScreen.money - cost;
                                if (left < 0L) {
                                    AlertDialog.showNoMoney();
                                    return;
                                }
                                GameScreen.money -= cost;
                            }
                            // The item is built from the catalogue id and added only after its
                            // payment succeeded, since both refusals return before this point.
                            this.game.addItem(this.game.createItem(n2));
                            GameScreen.startMessage("购买成功！已经放入行囊", null);
                        }
                        return;
                    }
                    break;
                }
                case -4:
                case 54: {
                    if (this.mode == 0) {
                        // itemIndex wraps at both ends. When no wrap happens, the break leaves the
                        // switch with the same effect as a return.
                        ++this.itemIndex;
                        if (this.itemIndex >= this.itemIds.length) {
                            this.itemIndex = 0;
                            return;
                        }
                        break;
                    }
                    else if (this.mode == 1) {
                        // In mode 1 the same keys cycle descIndex through descLines. They read
                        // descLines.length, so a paint must have rebuilt descLines since it was
                        // last set to null.
                        ++this.descIndex;
                        if (this.descIndex >= this.descLines.length) {
                            this.descIndex = 0;
                            return;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case -3:
                case 52: {
                    if (this.mode == 0) {
                        --this.itemIndex;
                        if (this.itemIndex < 0) {
                            this.itemIndex = this.itemIds.length - 1;
                            return;
                        }
                        break;
                    }
                    else if (this.mode == 1) {
                        --this.descIndex;
                        if (this.descIndex < 0) {
                            this.descIndex = this.descLines.length - 1;
                            return;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case -2:
                case 56: {
                    // Moving subIndex clears descLines first, so the next paint wraps the
                    // description of the newly highlighted entry and resets descIndex to 0.
                    if (this.mode == 1) {
                        this.descLines = null;
                        final int[] array3 = (this.state == 10) ? SkillNode.getRankedIds(this.itemIds[this.itemIndex]) : SkillNode.getLearnableIds(this.itemIds[this.itemIndex]);
                        if (array3 == null) {
                            return;
                        }
                        ++this.subIndex;
                        if (this.subIndex >= array3.length) {
                            this.subIndex = 0;
                            return;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case -1:
                case 50: {
                    if (this.mode == 1) {
                        this.descLines = null;
                        final int[] array4 = (this.state == 10) ? SkillNode.getRankedIds(this.itemIds[this.itemIndex]) : SkillNode.getLearnableIds(this.itemIds[this.itemIndex]);
                        if (array4 == null) {
                            return;
                        }
                        --this.subIndex;
                        if (this.subIndex < 0) {
                            this.subIndex = array4.length - 1;
                            return;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }

        /**
         * Removes one unit of an item from its bag and returns how many entries the bag still
         * holds. Single types and groups whose type name contains the task-item or spirit-stone
         * words count units in level and lose one, and the entry stays while level is above 0.
         * Anything else, or a stack that reaches 0, is removed from the bag. Example: level 3
         * becomes 2 and the count is unchanged, while level 1 drops to 0 and the count falls by
         * one.
         */
        private int consumeItem(final SkillNode skillNode) {
            final int group = SkillNode.groupOf(skillNode.type, this.game);
            final Vector tileGroup = GameScreen.getBag(group);
            if (SkillNode.isSingle(skillNode.type, this.game) || SkillNode.getTypeName(group).indexOf("任务物品") != -1 || SkillNode.getTypeName(group).indexOf("灵石") != -1) {
                --skillNode.level;
                if (skillNode.level > 0) {
                    return tileGroup.size();
                }
            }
            tileGroup.removeElement(skillNode);
            return tileGroup.size();
        }

        /**
         * Entry point for key presses, dispatched on state. States 0, 1, 2 and 10 go to helper
         * methods, and the bag-based views 5, 6 and 9, 8 and 4 are handled inline. Any other state
         * ignores the key.
         */
        final void handleKey(final int n) {
            switch (this.state) {
                case 0: {
                    this.handleMainKey(n);
                    return;
                }
                case 5: {
                    switch (n) {
                        case -7: {
                            // The back key is ignored while game.currentEvent is set.
                            if (this.game.currentEvent != null) {
                                return;
                            }
                            // Back at group level in the bag view leaves the shop through
                            // closeShop and then resets tabIndex. In mode 1 it drops to group
                            // level and clears the description.
                            if (this.mode == 0) {
                                this.closeShop();
                                this.tabIndex = 0;
                                return;
                            }
                            if (this.mode == 1) {
                                this.mode = 0;
                                this.subIndex = 0;
                                this.descLines = null;
                                return;
                            }
                            if (this.mode == 2) {
                                this.mode = 1;
                                return;
                            }
                            return;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            if (this.mode == 0) {
                                // Only a non-null, non-empty bag enters mode 1, so subIndex 0 then
                                // indexes a real entry.
                                final Vector tileGroup = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup != null && tileGroup.size() > 0) {
                                    this.mode = 1;
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else if (this.mode == 1) {
                                // Selecting an entry builds its action menu, with one option for
                                // each ability its type reports, and cancel is always added last.
                                // The menu therefore never has fewer than one item, and tabIndex 0
                                // is valid in state 6.
                                final Vector tileGroup2 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                final SkillNode skillNode = (SkillNode) tileGroup2.elementAt(this.subIndex);
                                // Type 8 is refused with the revival-medicine message while
                                // game.background is set, before any menu is built, so
                                // selectedItem keeps its old value.
                                if (this.game.background != null && skillNode.type == 8) {
                                    GameScreen.showMessage("战斗中无法使用复活药", null);
                                    return;
                                }
                                this.menuItems = null;
                                this.selectedItem = skillNode;
                                final Vector<String> vector = new Vector<String>();
                                if (SkillNode.isAvailable(this.selectedItem.type, this.game)) {
                                    vector.addElement("给予装备");
                                }
                                if (SkillNode.isSingle(this.selectedItem.type, this.game)) {
                                    vector.addElement("给予使用");
                                }
                                // A forging material (a stone) is forged into a piece of equipment.
                                if (SkillNode.isStone(this.selectedItem.type, this.game)) {
                                    vector.addElement("锻造装备");
                                }
                                // Whether the discard option appears comes from the group's
                                // weaponClasses row, indexed by groupOf of the item's type.
                                if (SkillNode.weaponClasses[SkillNode.groupOf(this.selectedItem.type, this.game)].discardable) {
                                    vector.addElement("丢弃");
                                }
                                vector.addElement("取消");
                                // copyInto fills an array sized to the Vector, so menuItems.length
                                // equals the number of options that were added.
                                this.menuItems = new String[vector.size()];
                                vector.copyInto(this.menuItems);
                                vector.removeAllElements();
                                this.tabIndex = 0;
                                this.state = 6;
                                this.descLines = null;
                                return;
                            }
                            return;
                        }
                        case -4:
                        case 54: {
                            if (this.mode == 0) {
                                // Changing groups is ignored while game.background is set, so the
                                // view stays on the group it showed when the key was pressed.
                                if (this.game.background != null) {
                                    return;
                                }
                                ++this.itemIndex;
                                if (this.itemIndex >= this.itemIds.length) {
                                    this.itemIndex = 0;
                                }
                                // releaseImages is called after each group change here, and
                                // closeShop calls it as well when the shop is left.
                                SkillNode.releaseImages();
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    ++this.descIndex;
                                    if (this.descIndex >= this.descLines.length) {
                                        this.descIndex = 0;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        case -3:
                        case 52: {
                            if (this.mode == 0) {
                                if (this.game.background != null) {
                                    return;
                                }
                                --this.itemIndex;
                                if (this.itemIndex < 0) {
                                    this.itemIndex = this.itemIds.length - 1;
                                }
                                SkillNode.releaseImages();
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    --this.descIndex;
                                    if (this.descIndex < 0) {
                                        this.descIndex = this.descLines.length - 1;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        case -2:
                        case 56: {
                            if (this.mode == 0) {
                                // At group level, the -2/8 pair works like select and enters a
                                // non-empty group.
                                final Vector tileGroup3 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup3 != null && tileGroup3.size() > 0) {
                                    this.mode = 1;
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else if (this.mode == 1) {
                                // Moving inside a group resets scrollTick and clears descLines.
                                // The bag size is read fresh, and a null or empty bag leaves
                                // subIndex unchanged.
                                this.scrollTick = 0;
                                this.descLines = null;
                                final Vector tileGroup4 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup4 == null) {
                                    return;
                                }
                                final int size = tileGroup4.size();
                                if (size <= 0) {
                                    return;
                                }
                                ++this.subIndex;
                                if (this.subIndex >= size) {
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        case -1:
                        case 50: {
                            if (this.mode == 1) {
                                this.scrollTick = 0;
                                this.descLines = null;
                                final Vector tileGroup5 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup5 == null) {
                                    return;
                                }
                                final int size2 = tileGroup5.size();
                                if (size2 <= 0) {
                                    return;
                                }
                                --this.subIndex;
                                if (this.subIndex < 0) {
                                    this.subIndex = size2 - 1;
                                    return;
                                }
                                return;
                            }
                            else {
                                return;
                            }
                        }
                    }
                    return;
                }
                // States 6 and 9 share this action-menu handler. Back returns through
                // returnToList, which goes to 5 or 8 depending on which of the two is current.
                case 6:
                case 9: {
                    switch (n) {
                        case -7: {
                            this.returnToList();
                            return;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            // The label under tabIndex decides the action, so these string
                            // literals must match the ones added when the menu is built in states
                            // 5 and 8.
                            final String s = this.menuItems[this.tabIndex];
                            if (s.equals("开始锻造")) {
                                // The first press names savedItem as the material and selectedItem
                                // as the target in the question. The forge runs on the next press
                                // with confirmed set.
                                if (!GameScreen.confirmed) {
                                    GameScreen.showMessage(new StringBuffer("是否确定用 ").append(SkillNode.getLabel(this.savedItem, this.savedItem.type, this.game)).append(" 对 ").append(SkillNode.getLabel(this.selectedItem, this.selectedItem.type, this.game)).append(" 进行锻造?").toString());
                                    return;
                                }
                                GameScreen.confirmed = false;
                                // Each forge adds one child, so the child count is the number of
                                // forges done so far. The target is refused once that count
                                // reaches the limit from getForgeLimit for its type.
                                if (this.selectedItem.getChildCount() >= SkillNode.getForgeLimit(this.selectedItem.type, this.game)) {
                                    GameScreen.showMessage("此装备已经达到锻造次数上限，无法继续锻造！", null);
                                    return;
                                }
                                // One unit of the material is attached to the target, as a node of
                                // its own, before the material is consumed from its stack.
                                // showAllItems then rebuilds the group list and resets the state
                                // to 5, so itemIndex is restored afterwards.
                                this.selectedItem.children.addElement(this.game.createItem(this.savedItem.type));
                                this.consumeItem(this.savedItem);
                                this.showAllItems();
                                this.itemIndex = this.savedItemIndex;
                                // The view returns to group level, and savedItem is cleared once
                                // the material has been used.
                                this.mode = 0;
                                this.savedItem = null;
                                GameScreen.showMessage("已经锻造完成！", null);
                                return;
                            }
                            else {
                                // Discard follows the usual pattern: refuse, then ask, then act on
                                // the next press with confirmed set.
                                if (s.equals("丢弃")) {
                                    // Discarding is refused only when game.background is set and
                                    // game.inTutorial is true.
                                    if (this.game.background != null && this.game.inTutorial) {
                                        GameScreen.showMessage("战斗教学不可丢弃", null);
                                        return;
                                    }
                                    if (!GameScreen.confirmed) {
                                        GameScreen.showMessage(new StringBuffer("是否确定丢弃 ").append(SkillNode.getLabel(this.selectedItem, this.selectedItem.type, this.game)).append(" ?").toString());
                                        return;
                                    }
                                    GameScreen.confirmed = false;
                                    // When the bag ends up empty the view drops to group level,
                                    // since subIndex has nothing left to point at. Otherwise
                                    // subIndex steps back one, clamped at 0; for example, removing
                                    // the last of 3 entries at subIndex 2 leaves 2 entries with
                                    // subIndex 1.
                                    if (this.consumeItem(this.selectedItem) <= 0) {
                                        this.returnToList();
                                        this.mode = 0;
                                        this.subIndex = 0;
                                        this.descLines = null;
                                    }
                                    else {
                                        --this.subIndex;
                                        if (this.subIndex < 0) {
                                            this.subIndex = 0;
                                        }
                                        this.returnToList();
                                        this.descLines = null;
                                    }
                                    GameScreen.showMessage("已经丢弃", null);
                                    return;
                                }
                                if (s.equals("取消")) {
                                    this.returnToList();
                                    return;
                                }
                                // Equipping is done by game.equipSelected, and the shop's state
                                // and cursors are left as they are.
                                if (s.equals("给予装备")) {
                                    this.game.equipSelected();
                                    return;
                                }
                                // selectedItem is the material at this point, and showCraftList
                                // stores it in savedItem before switching to the target list. The
                                // prompt message is shown after the switch.
                                if (s.equals("锻造装备")) {
                                    this.showCraftList();
                                    GameScreen.showMessage("选择您要锻造的装备!", null);
                                    return;
                                }
                                if (s.equals("给予使用")) {
                                    // Types 8 and 11 cannot be used while game.activeEnemy is set.
                                    if ((this.selectedItem.type == 8 || this.selectedItem.type == 11) && this.game.activeEnemy != null) {
                                        GameScreen.showMessage("不能在战斗中使用", null);
                                        return;
                                    }
                                    // The last entry of GameScreen.stateStack decides the exit path.
                                    // It must not be empty here, or elementAt fails.
                                    final String s2 = (String) GameScreen.stateStack.elementAt(GameScreen.stateStack.size() - 1);
                                    // The top of the state stack is compared with the battle state
                                    // string plus "@0". When it matches, the shop is popped, the
                                    // slot cursor moved off screen and the battle's selection
                                    // started with 3 and false. Otherwise game.useSelected uses
                                    // the item while the shop stays open.
                                    if (!s2.equals(GameScreen.STATE_BATTLE + "@0")) {
                                        this.game.useSelected();
                                        return;
                                    }
                                    GameScreen.popState();
                                    this.game.setSlotPositions(-9, this.screen.getHeight() + 10);
                                    this.game.battle.startSelection(3, false);
                                    return;
                                }
                                else {
                                    return;
                                }
                            }
                        }
                        case -2:
                        case 56: {
                            // The action menu wraps over menuItems.length, which is 2 or more in
                            // state 6 and 1 or 2 in state 9.
                            ++this.tabIndex;
                            if (this.tabIndex >= this.menuItems.length) {
                                this.tabIndex = 0;
                                return;
                            }
                            return;
                        }
                        case -1:
                        case 50: {
                            --this.tabIndex;
                            if (this.tabIndex < 0) {
                                this.tabIndex = this.menuItems.length - 1;
                                return;
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Forge target list. It moves through groups and entries like the bag view, but
                // without the game.background checks, and select opens the forge confirm menu
                // instead of the item action menu.
                case 8: {
                    switch (n) {
                        case -7: {
                            if (this.mode == 0) {
                                // state is 8 on this path, so back at group level rebuilds the
                                // full list and then restores every saved field. When
                                // showCraftList was opened from the action menu, the saved state
                                // is 6 and the material's menu comes back with its old cursor.
                                if (this.state == 8) {
                                    this.showAllItems();
                                    this.state = this.savedState;
                                    this.subIndex = this.savedSubIndex;
                                    this.itemIndex = this.savedItemIndex;
                                    this.mode = this.savedMode;
                                    this.selectedItem = this.savedItem;
                                    this.menuItems = this.savedMenuItems;
                                    return;
                                }
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    this.mode = 0;
                                    this.subIndex = 0;
                                    this.descLines = null;
                                    return;
                                }
                                return;
                            }
                        }
                        case -6:
                        case -5:
                        case 53: {
                            if (this.mode == 0) {
                                final Vector tileGroup6 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup6 != null && tileGroup6.size() > 0) {
                                    this.mode = 1;
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else if (this.mode == 1) {
                                // Selecting a target offers start forging only when isAvailable
                                // holds for its type, with cancel always present. State 9 keeps
                                // this list's itemIndex and subIndex, so returnToList brings the
                                // cursor back to the same target.
                                final Vector tileGroup7 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                final SkillNode skillNode2 = (SkillNode) tileGroup7.elementAt(this.subIndex);
                                this.menuItems = null;
                                this.selectedItem = skillNode2;
                                final Vector<String> vector2 = new Vector<String>();
                                if (SkillNode.isAvailable(skillNode2.type, this.game)) {
                                    vector2.addElement("开始锻造");
                                }
                                vector2.addElement("取消");
                                this.menuItems = new String[vector2.size()];
                                vector2.copyInto(this.menuItems);
                                vector2.removeAllElements();
                                this.tabIndex = 0;
                                this.state = 9;
                                this.descLines = null;
                                return;
                            }
                            return;
                        }
                        case -4:
                        case 54: {
                            if (this.mode == 0) {
                                ++this.itemIndex;
                                if (this.itemIndex >= this.itemIds.length) {
                                    this.itemIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    ++this.descIndex;
                                    if (this.descIndex >= this.descLines.length) {
                                        this.descIndex = 0;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        case -3:
                        case 52: {
                            if (this.mode == 0) {
                                --this.itemIndex;
                                if (this.itemIndex < 0) {
                                    this.itemIndex = this.itemIds.length - 1;
                                    return;
                                }
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    --this.descIndex;
                                    if (this.descIndex < 0) {
                                        this.descIndex = this.descLines.length - 1;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        case -2:
                        case 56: {
                            if (this.mode == 1) {
                                this.descLines = null;
                                final Vector tileGroup8 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup8 == null) {
                                    return;
                                }
                                final int size3 = tileGroup8.size();
                                if (size3 <= 0) {
                                    return;
                                }
                                ++this.subIndex;
                                if (this.subIndex >= size3) {
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else {
                                return;
                            }
                        }
                        case -1:
                        case 50: {
                            if (this.mode == 1) {
                                this.descLines = null;
                                final Vector tileGroup9 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup9 == null) {
                                    return;
                                }
                                final int size4 = tileGroup9.size();
                                if (size4 <= 0) {
                                    return;
                                }
                                --this.subIndex;
                                if (this.subIndex < 0) {
                                    this.subIndex = size4 - 1;
                                    return;
                                }
                                return;
                            }
                            else {
                                return;
                            }
                        }
                        default: {
                            return;
                        }
                    }
                }
                // The buy list of state 2 and the lists of states 1 and 10 share handleDetailKey.
                // It branches on state only to choose between ranked and learnable ids.
                case 2: {
                    this.handleDetailKey(n);
                    return;
                }
                case 1:
                case 10: {
                    this.handleDetailKey(n);
                    return;
                }
                // Sell view. It moves like the bag view, but back at group level returns to the
                // main menu (state 0) instead of leaving the shop.
                case 4: {
                    GameScreen.resetTimers();
                    switch (n) {
                        case -7: {
                            if (this.mode == 0) {
                                this.state = 0;
                                this.tabIndex = 0;
                                return;
                            }
                            if (this.mode == 1) {
                                this.mode = 0;
                                this.subIndex = 0;
                                this.descLines = null;
                                return;
                            }
                            else {
                                if (this.mode == 2) {
                                    this.mode = 1;
                                    return;
                                }
                                return;
                            }
                        }
                        case -6:
                        case -5:
                        case 53: {
                            if (this.mode == 0) {
                                final Vector tileGroup10 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup10 != null && tileGroup10.size() > 0) {
                                    this.mode = 1;
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    final int n2 = this.itemIds[this.itemIndex];
                                    // Groups 8, 9 and 10 cannot be sold. The check uses the group
                                    // id from itemIds, so it applies to every entry of those
                                    // groups.
                                    if (n2 == 10 || n2 == 9 || n2 == 8) {
                                        GameScreen.showMessage("此道具不能出售", null);
                                        return;
                                    }
                                    final Vector tileGroup11 = GameScreen.getBag(n2);
                                    final SkillNode skillNode3 = (SkillNode) tileGroup11.elementAt(this.subIndex);
                                    // The sell price is a quarter of getCost, using integer
                                    // division, with a floor of 10. A cost of 100 pays 25, and a
                                    // cost of 30 gives 7, which is raised to 10.
                                    int n3 = SkillNode.getCost(skillNode3.type, this.game) / 4;
                                    if (n3 < 10) {
                                        n3 = 10;
                                    }
                                    if (!GameScreen.confirmed) {
                                        GameScreen.showMessage(new StringBuffer("是否确定出售 ").append(SkillNode.getLabel(skillNode3, skillNode3.type, this.game)).append(" ").append(n3).append("?").toString());
                                        return;
                                    }
                                    GameScreen.confirmed = false;
                                    // The amount is credited before the unit is removed. subIndex
                                    // then steps back one, and when it was 0 the view drops to
                                    // group level and shows the amount gained.
                                    GameScreen.money += n3;
                                    this.consumeItem(skillNode3);
                                    --this.subIndex;
                                    if (this.subIndex < 0) {
                                        this.mode = 0;
                                        this.subIndex = 0;
                                        GameScreen.startMessage(new StringBuffer("金币增加 ").append(n3).append(" !").toString(), null);
                                    }
                                    this.descLines = null;
                                    return;
                                }
                                else {
                                    return;
                                }
                            }
                        }
                        case -4:
                        case 54: {
                            if (this.mode == 0) {
                                ++this.itemIndex;
                                if (this.itemIndex >= this.itemIds.length) {
                                    this.itemIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    ++this.descIndex;
                                    if (this.descIndex >= this.descLines.length) {
                                        this.descIndex = 0;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        case -3:
                        case 52: {
                            if (this.mode == 0) {
                                --this.itemIndex;
                                if (this.itemIndex < 0) {
                                    this.itemIndex = this.itemIds.length - 1;
                                    return;
                                }
                                return;
                            }
                            else {
                                if (this.mode == 1) {
                                    --this.descIndex;
                                    if (this.descIndex < 0) {
                                        this.descIndex = this.descLines.length - 1;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                        }
                        case -2:
                        case 56: {
                            if (this.mode == 0) {
                                final Vector tileGroup14 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup14 != null && tileGroup14.size() > 0) {
                                    this.mode = 1;
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else if (this.mode == 1) {
                                this.descLines = null;
                                final Vector tileGroup12 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup12 == null) {
                                    return;
                                }
                                final int size5 = tileGroup12.size();
                                if (size5 <= 0) {
                                    return;
                                }
                                ++this.subIndex;
                                if (this.subIndex >= size5) {
                                    this.subIndex = 0;
                                    return;
                                }
                                return;
                            }
                            else {
                                return;
                            }
                        }
                        case -1:
                        case 50: {
                            if (this.mode == 1) {
                                this.descLines = null;
                                final Vector tileGroup13 = GameScreen.getBag(this.itemIds[this.itemIndex]);
                                if (tileGroup13 == null) {
                                    return;
                                }
                                final int size6 = tileGroup13.size();
                                if (size6 <= 0) {
                                    return;
                                }
                                --this.subIndex;
                                if (this.subIndex < 0) {
                                    this.subIndex = size6 - 1;
                                    return;
                                }
                                return;
                            }
                            else {
                                return;
                            }
                        }
                        default: {
                            return;
                        }
                    }
                }
                default: {}
            }
        }

        /**
         * Leaves the shop. With no active message, GameScreen.popState is called; otherwise that
         * message is deactivated and game.updateChoices runs instead. Both paths move the slot
         * cursor off screen, call releaseImages and set game.shop to null, so the shop reference
         * must not be used after this call.
         */
        private void closeShop() {
            if (GameScreen.activeMessage == null) {
                GameScreen.popState();
            }
            else {
                GameScreen.deactivate(GameScreen.activeMessage);
                this.game.updateChoices();
            }
            this.game.setSlotPositions(-9, this.screen.getHeight() + 10);
            SkillNode.releaseImages();
            this.game.shop = null;
        }

        /**
         * Draws the bag views of states 4 and 5. It shows the frame, the group title, the money
         * panel, the entries of the selected group and, in mode 1, a description box for the
         * highlighted entry. It indexes itemIds[itemIndex] directly, so a list must have been
         * built before the first paint.
         */
        final void paintList(final Graphics graphics) {
            final int height = GameCanvas.font.getHeight();
            int n = 30;
            int n2 = 40;
            final int width = GameScreen.display.getWidth();
            final int height2 = GameScreen.display.getHeight();
            // On screens narrower than game.shopMarginWidth the 30 px and 40 px outer margins are
            // dropped, so the list uses the full display.
            if (width < this.game.shopMarginWidth) {
                n = 0;
                n2 = 0;
            }
            // The frame is inset n on the left and right and n2 on the top and bottom. On a 240 by
            // 320 display with margins kept, it is 180 by 240 at (30, 40).
            GameScreen.drawSpeechFrame(graphics, n, n2, width - (n << 1), height2 - (n2 << 1));
            String s = SkillNode.getTypeName(this.itemIds[this.itemIndex]);
            // In the sell view the group title gets the sell prefix, so the same painter serves
            // both list states.
            if (this.state == 4) {
                s = new StringBuffer("卖 ").append(s).toString();
            }
            this.game.setSlotPositions(n + 30, n2 + 20);
            graphics.setColor(8279354);
            // The title is centred across the display and, through (17 - font height) / 2, inside
            // a 17 px band starting at n2 + 17.
            graphics.drawString(s, (width - GameCanvas.font.stringWidth(s)) / 2, n2 + 17 + (17 - GameCanvas.font.getHeight()) / 2, 0);
            graphics.setColor(15716744);
            // The light inner panel is 14 px inside the frame on each side, starts at n2 + 40 and
            // is 2 * n2 + 58 px shorter than the display.
            graphics.fillRect(n + 14, n2 + 40, width - (n << 1) - 28, height2 - n2 * 2 - 45 - 13);
            // animFrame / 3 % 2 is 0 or 1, so the side arrows shift one pixel outward and back
            // every three frames. Frame 0 of the image is drawn on the left and frame 1 on the
            // right.
            ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.sideArrowImage, n - GameScreen.animFrame / 3 % 2, height2 / 2, 8, 14, 0);
            ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.sideArrowImage, width - n - 8 + GameScreen.animFrame / 3 % 2, height2 / 2, 8, 14, 1);
            final int color = graphics.getColor();
            drawMoney(graphics);
            // The list is drawn before the description box, and it returns the y of the
            // highlighted row, which is 0 when no row is drawn highlighted. The box below is
            // placed relative to that y.
            final int drawItemVector = this.drawItemVector(graphics, GameScreen.getBag(this.itemIds[this.itemIndex]), n + 16, n2 + 42, width - (n << 1) - 40, height2 - n2 * 2 - 10 - 45 - 13, this.subIndex, this.mode == 1, 16);
            if (this.mode != 0) {
                // The description is wrapped only when descLines is null. The wrap width is the
                // list width, and the width of one CJK character is passed as the character unit.
                // descIndex restarts at 0 with each new wrap.
                if (this.descLines == null) {
                    final SkillNode skillNode = (SkillNode) GameScreen.getBag(this.itemIds[this.itemIndex]).elementAt(this.subIndex);
                    this.descLines = ImageUtil.wrapText(SkillNode.describe(skillNode, skillNode.type, this.game), width - (n << 1) - 40, GameCanvas.font.stringWidth("一"));
                    this.descIndex = 0;
                }
                final int length = this.descLines.length;
                int n3 = drawItemVector;
                // The box goes below the highlighted row when that fits above the frame's bottom,
                // and otherwise above it. With a 16 px font, 4 lines, height2 320 and n2 40, a row
                // at y 200 needs 280, which fits, so the box starts at 216. A row at 210 needs
                // 290, so the box starts at 210 - 74 = 136.
                if (drawItemVector + (length + 1) * height > height2 - n2) {
                    n3 -= length * height + 10;
                }
                else {
                    n3 += height;
                }
                GameScreen.drawBox(graphics, n + 14, n3, width - (n << 1) - 28, length * height + 10);
                for (int i = 0; i < length; ++i) {
                    graphics.setColor(16767615);
                    ImageUtil.drawString(graphics, this.descLines[i], n + 20, n3 + 5 + i * height, 0, GameCanvas.font);
                }
            }
            GameScreen.drawSoftKeys(graphics, true, true);
            graphics.setColor(color);
        }

        /**
         * Draws the money panel at the top-left. Its width is the label width plus 6 px for each
         * decimal digit of money, plus 16, so it widens as the balance grows; money 12345 adds 30
         * px.
         */
        static void drawMoney(final Graphics graphics) {
            GameScreen.drawBoardFrame(graphics, 0, 0, GameCanvas.font.stringWidth("银两") + new StringBuffer().append(GameScreen.money).toString().length() * 6 + 16, GameCanvas.font.getHeight() + 16);
            graphics.setColor(13206609);
            graphics.drawString("银两", 8, 8, 0);
            // The number starts just after the label, and (font height - 8) >> 1 centres 8 px tall
            // digits on the label line.
            GameScreen.drawNumber(graphics, GameScreen.money, GameCanvas.font.stringWidth("银两") + 8, 8 + (GameCanvas.font.getHeight() - 8 >> 1));
        }

        /**
         * Draws the catalogue views 1, 2 and 10 and the forge views 8 and 9. The title prefix, the
         * balance shown and the source of the list all follow state, while the framing, arrows and
         * description box work as in paintList.
         */
        final void paintDetail(final Graphics graphics) {
            final int color = graphics.getColor();
            final int height = GameCanvas.font.getHeight();
            int n = 30;
            int n2 = 40;
            final int width = GameScreen.display.getWidth();
            final int height2 = GameScreen.display.getHeight();
            if (width < this.game.shopMarginWidth) {
                n = 0;
                n2 = 0;
            }
            GameScreen.drawSpeechFrame(graphics, n, n2, width - (n << 1), height2 - (n2 << 1));
            // States 8 and 9 are titled forge, 10 exchange, and every other state buy, with the
            // group's type name appended after the prefix.
            final String s = (this.state == 8 || this.state == 9) ? "锻造 " : ((this.state == 10) ? "兑换" : "买 ");
            final String string = new StringBuffer(String.valueOf(s)).append(SkillNode.getTypeName(this.itemIds[this.itemIndex])).toString();
            graphics.setColor(8279354);
            graphics.drawString(string, (width - GameCanvas.font.stringWidth(string)) / 2, n2 + 17 + (17 - GameCanvas.font.getHeight()) / 2, 0);
            this.game.setSlotPositions(n + 30, n2 + 20);
            graphics.setColor(15716744);
            graphics.fillRect(n + 15, n2 + 36, width - (n << 1) - 30, height2 - (n2 << 1) - 56);
            ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.sideArrowImage, n - GameScreen.animFrame / 3 % 2, height2 / 2, 8, 14, 0);
            ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.sideArrowImage, width - n - 8 + GameScreen.animFrame / 3 % 2, height2 / 2, 8, 14, 1);
            // The exchange view shows the spendable prestige, prestige less prestigeSpent, in a
            // panel sized like the money panel. The other views show money.
            if (this.state == 10) {
                final int prestigeLeft = GameScreen.prestige - GameScreen.prestigeSpent;
                GameScreen.drawBoardFrame(graphics, 0, 0, GameCanvas.font.stringWidth("声望") + new StringBuffer().append(prestigeLeft).toString().length() * 6 + 16, GameCanvas.font.getHeight() + 16);
                graphics.setColor(13206609);
                graphics.drawString("声望", 8, 8, 0);
                GameScreen.drawNumber(graphics, prestigeLeft, GameCanvas.font.stringWidth("银两") + 8, 8 + (GameCanvas.font.getHeight() - 8 >> 1));
            }
            else {
                drawMoney(graphics);
            }
            int drawItemVector;
            // The forge views list the player's own items from the bag, while the shop views list
            // catalogue ids, so the two need different drawing helpers.
            if (this.state == 8 || this.state == 9) {
                drawItemVector = this.drawItemVector(graphics, GameScreen.getBag(this.itemIds[this.itemIndex]), n + 15, n2 + 40, width - (n << 1) - 30, height2 - (n2 << 1) - 56, this.subIndex, this.mode == 1, 16);
            }
            else {
                drawItemVector = this.drawItemIds(graphics, (this.state == 10) ? SkillNode.getRankedIds(this.itemIds[this.itemIndex]) : SkillNode.getLearnableIds(this.itemIds[this.itemIndex]), n + 15, n2 + 40, width - (n << 1) - 30, height2 - (n2 << 1) - 56, this.subIndex, this.mode == 1, 16, 16);
            }
            if (this.mode != 0) {
                if (this.descLines == null) {
                    final int[] array = (this.state == 10) ? SkillNode.getRankedIds(this.itemIds[this.itemIndex]) : SkillNode.getLearnableIds(this.itemIds[this.itemIndex]);
                    String describe;
                    // The description is taken from the bag entry in the forge views and from the
                    // catalogue id at subIndex in the others.
                    if (this.state == 8 || this.state == 9) {
                        final SkillNode skillNode = (SkillNode) GameScreen.getBag(this.itemIds[this.itemIndex]).elementAt(this.subIndex);
                        describe = SkillNode.describe(skillNode, skillNode.type, this.game);
                    }
                    else {
                        describe = SkillNode.describe(null, array[this.subIndex], this.game);
                    }
                    this.descLines = ImageUtil.wrapText(describe, width - (n << 1) - 30, GameCanvas.font.stringWidth("一"));
                    this.descIndex = 0;
                }
                final int n3 = this.descLines.length;
                int n4 = drawItemVector;
                if (drawItemVector + (n3 + 1) * height > height2 - n2) {
                    n4 -= n3 * height + 10;
                }
                else {
                    n4 += height;
                }
                GameScreen.drawBox(graphics, n + 14, n4, width - (n << 1) - 28, n3 * height + 10);
                for (int i = 0; i < n3; ++i) {
                    graphics.setColor(16767615);
                    ImageUtil.drawString(graphics, this.descLines[i], n + 20, n4 + 5 + i * height, 0, GameCanvas.font);
                }
            }
            GameScreen.drawSoftKeys(graphics, true, true);
            graphics.setColor(color);
        }

        /**
         * Draws a scrolling window of bag entries inside the area at (n, n2) that is n3 wide and
         * n4 tall, with n5 as the selected index and b telling whether to highlight it. It returns
         * the y of the highlighted row, or 0 when none was highlighted. An empty Vector draws the
         * no-items text.
         */
        private int drawItemVector(final Graphics graphics, final Vector vector, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6) {
            int n7 = 0;
            final int color = graphics.getColor();
            graphics.setColor(255, 255, 255);
            if (vector.size() > 0) {
                final int height = GameCanvas.font.getHeight();
                // The number of visible rows is (n4 - 3) divided by the row height, which is the
                // font height but at least 16. With n4 = 180 and a 14 px font this gives 177 / 16
                // = 11 rows.
                final int n8 = (n4 - 3) / ((height <= 16) ? 16 : height);
                final int size = vector.size();
                int n9;
                int n10;
                // While the selection is inside the first page the window starts at 0. Beyond it,
                // the window ends at the selection. With 11 rows, n5 = 14 and 20 entries, rows 4
                // to 14 are drawn, with 14 at the bottom.
                if (n5 < n8) {
                    n9 = 0;
                    n10 = ((0 + n8 >= size) ? size : (0 + n8));
                }
                else {
                    n9 = n5 - (n8 - 1);
                    n10 = ((n9 + n8 >= size) ? size : (n9 + n8));
                }
                int n11 = n2 + 3;
                if (GameScreen.animFrame % 3 > 0 && this.scrollTick < 16) {
                    this.scrollTick += 2;
                }
                for (int i = n9; i < n10; ++i) {
                    final SkillNode skillNode = (SkillNode) vector.elementAt(i);
                    int n12 = 8279354;
                    // The highlighted row gets a filled 16 px bar and a lighter text colour, and
                    // the slot cursor is placed beside it.
                    if (n5 == i && b) {
                        graphics.setColor(12093533);
                        graphics.fillRect(n, n11, n3 - 4, 16);
                        n7 = n11;
                        this.game.setSlotPositions(n - 10, n11 + (height - 9) / 2);
                        n12 = 16774571;
                    }
                    ImageUtil.drawFrame(GameScreen.display, graphics, SkillNode.loadImage(skillNode.type, this.game), n + 6, n11, 16, 16, SkillNode.getIconIndex(skillNode.type, this.game));
                    GameScreen.drawScrollingText(graphics, SkillNode.getLabel(skillNode, skillNode.type, this.game), n + 9 + 16, n11 + (16 - height) / 2 + 1, n12, n3 - 25 - 8 - 17 - 24 - 10, i == n5);
                    // Groups 0, 8, 9 and 10 show the entry's level field next to frame 29 or 14 of
                    // cachedImage. Other groups show a region of lvImage with getRequirement for
                    // the type.
                    if (SkillNode.groupOf(skillNode.type, this.game) == 0 || SkillNode.groupOf(skillNode.type, this.game) == 8 || SkillNode.groupOf(skillNode.type, this.game) == 9 || SkillNode.groupOf(skillNode.type, this.game) == 10) {
                        if (n5 == i && this.mode == 1) {
                            ImageUtil.drawFrame(this.screen, graphics, GameScreen.cachedImage, n + n3 - 15 - 17, n11 + (16 - height) / 2 + (height - 8 >> 1), 6, 8, 29);
                        }
                        else {
                            ImageUtil.drawFrame(this.screen, graphics, GameScreen.cachedImage, n + n3 - 15 - 17, n11 + (16 - height) / 2 + (height - 8 >> 1), 6, 8, 14);
                        }
                        if (n5 == i && this.mode == 1) {
                            GameScreen.drawSmallNumber(graphics, skillNode.level, n + n3 - 12 - 15, n11 + (16 - height) / 2 + (height - 10 >> 1));
                        }
                        else {
                            GameScreen.drawNumber(graphics, skillNode.level, n + n3 - 12 - 15, n11 + (16 - height) / 2 + (height - 10 >> 1));
                        }
                    }
                    else {
                        if (n5 == i && this.mode == 1) {
                            // The highlighted row uses the lvImage region at y 8 and small digits,
                            // while other rows use the region at y 0 and normal digits.
                            ImageUtil.drawRegion(graphics, this.game.lvImage, 0, 8, 14, 8, 0, n + n3 - 24 - 15, n11 + (16 - height) / 2 + (height - 8 >> 1), 0);
                            GameScreen.drawSmallNumber(graphics, SkillNode.getRequirement(skillNode.type, this.game), n + n3 - 8 - 15, n11 + (16 - height) / 2 + (height - 8 >> 1));
                        }
                        else {
                            ImageUtil.drawRegion(graphics, this.game.lvImage, 0, 0, 14, 8, 0, n + n3 - 24 - 15, n11 + (16 - height) / 2 + (height - 8 >> 1), 0);
                            GameScreen.drawNumber(graphics, SkillNode.getRequirement(skillNode.type, this.game), n + n3 - 8 - 15, n11 + (16 - height) / 2 + (height - 8 >> 1));
                        }
                    }
                    n11 += ((height <= 16) ? 16 : height);
                }
                // Arrows appear above the list when rows are hidden before the window and below it
                // when rows remain after it. They bob two pixels every six frames.
                if (n9 > 0) {
                    ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, this.screen.getWidth() - 14 >> 1, n2 - 6 - (GameScreen.animFrame / 6 % 2 << 1), 14, 8, 0);
                }
                if (n10 < size) {
                    ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, this.screen.getWidth() - 14 >> 1, n2 + n4 - (GameScreen.animFrame / 6 % 2 << 1), 14, 8, 1);
                }
                this.game.setSlotPositions(graphics, n + n3, n2 + 3, n5, vector.size(), n4 - 6);
            }
            else {
                // An empty group shows a no-items label centred in the area instead of rows.
                final String s = "无物品";
                GameScreen.drawText(graphics, s, n + (n3 - GameCanvas.font.stringWidth(s) >> 1), n2 + 20, 8279354);
            }
            graphics.setColor(color);
            return n7;
        }

        /**
         * Draws catalogue ids with the same row height, windowing, highlight and scroll arrows as
         * drawItemVector, and returns the highlighted row's y in the same way. The number column
         * shows getGrade in the exchange view and getCost otherwise.
         */
        private int drawItemIds(final Graphics graphics, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6, final int n7) {
            int n8 = 0;
            final int color = graphics.getColor();
            if (array.length > 0) {
                final int height = GameCanvas.font.getHeight();
                final int n9 = (n4 - 3) / ((height <= 16) ? 16 : height);
                final int length = array.length;
                int n10;
                int n11;
                if (n5 < n9) {
                    n10 = 0;
                    n11 = ((0 + n9 >= length) ? length : (0 + n9));
                }
                else {
                    n10 = n5 - (n9 - 1);
                    n11 = ((n10 + n9 >= length) ? length : (n10 + n9));
                }
                int n12 = n2 + 3;
                if (GameScreen.animFrame % 3 > 0 && this.scrollTick < 16) {
                    this.scrollTick += 2;
                }
                for (int i = n10; i < n11; ++i) {
                    // Each row's id is passed to the SkillNode lookups with no item instance,
                    // since catalogue entries are not bag items.
                    final int n13 = array[i];
                    int n14 = 8279354;
                    if (n5 == i && b) {
                        graphics.setColor(12093533);
                        graphics.fillRect(n, n12, n3 - 4, 16);
                        this.game.setSlotPositions(n - 10, n12 + (height - 9) / 2);
                        n8 = n12;
                        n14 = 16774571;
                    }
                    ImageUtil.drawFrame(GameScreen.display, graphics, SkillNode.loadImage(n13, this.game), n + 6, n12, 16, 16, SkillNode.getIconIndex(n13, this.game));
                    GameScreen.drawScrollingText(graphics, SkillNode.getLabel(null, n13, this.game), n + 9 + 16, n12 + (16 - height) / 2 + 1, n14, n3 - 25 - 33, i == n5);
                    int n15;
                    // The price column follows the view: prestige grade for state 10 and money
                    // cost for the others, matching what handleDetailKey charges for a positive
                    // grade or a zero grade.
                    if (this.state == 10) {
                        n15 = SkillNode.getGrade(n13, this.game);
                    }
                    else {
                        n15 = SkillNode.getCost(n13, this.game);
                    }
                    if (n5 == i && this.mode == 1) {
                        GameScreen.drawSmallNumber(graphics, n15, n + n3 - 33, n12 + (16 - height) / 2 + (height - 10 >> 1));
                    }
                    else {
                        GameScreen.drawNumber(graphics, n15, n + n3 - 33, n12 + (16 - height) / 2 + (height - 10 >> 1));
                    }
                    n12 += ((height <= 16) ? 16 : height);
                }
                if (n10 > 0) {
                    ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, this.screen.getWidth() - 14 >> 1, n2 - 6 - (GameScreen.animFrame / 6 % 2 << 1), 14, 8, 0);
                }
                if (n11 < length) {
                    ImageUtil.drawFrame(GameScreen.display, graphics, GameScreen.scrollArrowImage, this.screen.getWidth() - 14 >> 1, n2 + n4 - (GameScreen.animFrame / 6 % 2 << 1), 14, 8, 1);
                }
                this.game.setSlotPositions(graphics, n + n3, n2 + 3, n5, length, n4 - 6);
            }
            else {
                final String s = "无物品";
                GameScreen.drawText(graphics, s, n + (n3 - GameCanvas.font.stringWidth(s) >> 1), n2 + 20, 8279354);
            }
            graphics.setColor(color);
            return n8;
        }
    }

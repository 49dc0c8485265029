/*
 * Drives the shop and the bag through the canvas with key codes, each key followed by a frame and
 * a paint as on the phone. setUp puts a new game in the world state with every bag group empty and
 * fixed money and prestige, so each test sees only the items it gives. shopEntry and itemMenu hold
 * the key paths to a shop entry and to the menu of a bag group's first item. The tests then check
 * money, prestige, the group vectors of GameScreen.itemBags and the shop's state and mode after
 * each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The shop (ShopScreen state 0 and its lists) and the bag (states 5, 6, 8, 9) as GameScreen joins
 * them, driven by keys through the canvas.
 */
public class ShopTest {
    /**
     * The GameScreen put on the canvas for each test; its shop field is the open shop or bag and
     * is null once the shop is left.
     */
    private GameScreen game;

    /** A new game in the world, with an empty bag, 1000 money and no prestige. */
    @Before
    public void setUp() throws Exception {
        // The state is forced to the world and the state stack and message cleared, so the first
        // key press acts directly on the world.
        Phone.restart();
        game = new GameScreen(Phone.canvas);
        Phone.canvas.screen = game;
        game.newGame();
        game.background = null;
        game.inTutorial = false;
        GameScreen.state = GameScreen.STATE_WORLD;
        GameScreen.stateStack.removeAllElements();
        GameScreen.activeMessage = null;
        for (int i = 0; i < GameScreen.itemBags.length; i++) {
            GameScreen.itemBags[i].removeAllElements();
        }
        GameScreen.money = 1000;
        GameScreen.prestige = 0;
        GameScreen.prestigeSpent = 0;
    }

    /** Keys, each followed by a paint, as the canvas's loop does. */
    private static void press(int... keys) {
        // Each key gets one frame and a paint, so a list of keys replays a player's presses in
        // order.
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            Phone.screen();
        }
    }

    private void give(int... ids) {
        for (int i = 0; i < ids.length; i++) {
            // createItem builds the item from its id and addItem files it into its group, merging
            // types that stack (see itemsOfStackingTypesShareOneRow).
            game.addItem(game.createItem(ids[i]));
        }
    }

    private static Vector bag(int group) {
        // Returns the group's vector itself, so the asserts see what the shop changes.
        return GameScreen.itemBags[group];
    }

    private static SkillNode first(int group) {
        return (SkillNode) bag(group).elementAt(0);
    }

    /** The world's right soft key opens the shop; down moves to that entry, fire opens it. */
    private void shopEntry(int entry) {
        // Entry order as the tests use it: 0 equipment, 1 prestige exchange, 2 consumables, 3
        // selling, 4 healing, 5 leaving.
        press(-7);
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    /** The world's left soft key opens the bag; right to the group, its first item's menu. */
    private void itemMenu(int group) {
        // g rights reach group g; the first fire enters the group and the second opens its first
        // item's menu, so the wanted item must be at index 0.
        press(-6);
        for (int i = 0; i < group; i++) {
            press(-4);
        }
        press(-5, -5);
        assertEquals(6, game.shop.state);
    }

    // ---- one test per entry

    @Test
    public void buysEquipmentForMoneyAfterAsking() {
        // The first fire picks the first item and the second only asks; the third confirms,
        // costing 300 (1000 − 300 = 700) and putting type 100 first in group 1.
        shopEntry(0);
        assertEquals(1, game.shop.state);
        press(-5, -5);
        assertNotNull(GameScreen.activeMessage);
        assertEquals(1000, GameScreen.money);
        press(-5);
        assertEquals(700, GameScreen.money);
        assertEquals(100, first(1).type);
    }

    @Test
    public void buysConsumablesForMoney() {
        // Consumables are bought without a question: three fires cost 50 (1000 − 50 = 950) and put
        // type 0 in group 0.
        shopEntry(2);
        assertEquals(2, game.shop.state);
        press(-5, -5, -5);
        assertEquals(950, GameScreen.money);
        assertEquals(0, first(0).type);
    }

    @Test
    public void exchangesForPrestigeEarnedByWonBattles() {
        // Each won battle finishes a task: the tutorial's and three more give 5 + 5 + 10 + 20.
        for (int i = 0; i < 4; i++) {
            // Each start and victory counts as one won battle; the message is cleared so none is
            // open when the shop keys are pressed.
            game.startBattle(new int[]{3}, false);
            game.onVictory();
            GameScreen.activeMessage = null;
        }
        assertEquals(40, GameScreen.prestige);
        long money = GameScreen.money;
        shopEntry(1);
        assertEquals(10, game.shop.state);
        // The exchange adds 30 to prestigeSpent while prestige stays 40, so 10 remain to spend;
        // money does not change.
        press(-5, -5, -5);
        assertEquals(30, GameScreen.prestigeSpent);
        assertEquals(money, GameScreen.money);
        assertEquals(101, first(1).type);
    }

    @Test
    public void sellsEquipmentForAQuarterButNoSpecials() {
        // A sword bought for 300 sells for a quarter: 1000 + 75 = 1075, after the same pick, ask
        // and confirm fires as buying.
        give(100, 800, 900);
        shopEntry(3);
        assertEquals(4, game.shop.state);
        press(-5, -5);
        assertEquals(1000, GameScreen.money);
        press(-5);
        assertEquals(1075, GameScreen.money);
        assertEquals(0, bag(1).size());
        // Only the equipment groups are listed: the stone and the letter are never offered.
        press(-5);
        for (int i = 0; i < 7; i++) {
            press(-4, -5);
            assertEquals(0, game.shop.mode);
        }
        assertEquals(1, bag(8).size());
    }

    @Test
    public void healsThePartyFor200() {
        // Entry 4 asks at once; the confirming fire costs 200 (1000 − 200 = 800) and refills hp
        // and mp to their maxima.
        game.party[0].hp = 1;
        game.party[2].mp = 0;
        shopEntry(4);
        assertNotNull(GameScreen.activeMessage);
        assertEquals(1, game.party[0].hp);
        press(-5);
        assertEquals(800, GameScreen.money);
        assertEquals(game.party[0].maxHp, game.party[0].hp);
        assertEquals(game.party[2].maxMp, game.party[2].mp);
    }

    @Test
    public void shortMoneyShowsThePayDialogWhichPaysNothing() {
        // 100 is short of the 300 price, so the third fire opens the AlertDialog instead of
        // paying; its left soft key closes it with the asserted message, leaving money and bag as
        // they were.
        GameScreen.money = 100;
        shopEntry(0);
        press(-5, -5, -5);
        assertNotNull(AlertDialog.current);
        press(-6);
        assertNull(AlertDialog.current);
        assertEquals("支付未成功", GameScreen.activeMessage);
        assertEquals(100, GameScreen.money);
        assertEquals(0, bag(1).size());
    }

    @Test
    public void leavesTheShop() {
        // Leaving sets shop to null, so game.shop is only read while the shop is open.
        shopEntry(5);
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        assertNull(game.shop);
    }

    @Test
    public void bagShowsGroupsItemsAndDescriptions() {
        // The left soft key opens the bag as shop state 5 within STATE_SHOP; right and fire enter
        // group 1 (mode 1), whose description of type 100 contains +10, the attack the equip test
        // adds; two right soft keys go back to the world.
        give(0, 0, 100);
        press(-6);
        assertEquals(GameScreen.STATE_SHOP, GameScreen.state);
        assertEquals(5, game.shop.state);
        press(-4, -5);
        assertEquals(1, game.shop.mode);
        assertTrue(join(game.shop.descLines).indexOf("+10") != -1);
        press(-7, -7);
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
    }

    @Test
    public void equipsOnTheChosenMemberAndReturnsTheOldItem() {
        // Of two swords one is given to member 1 (down from member 0), adding 10 attack and
        // leaving one in the bag; giving the second to the same member returns the worn one, so
        // the group still has one item and it is that same object.
        give(100, 100);
        BattleUnit hero = game.party[1];
        int attack = hero.attack;
        itemMenu(1);
        assertEquals("给予装备", game.shop.menuItems[0]);
        press(-5);
        assertEquals(2, game.shop.mode);
        press(-2, -5);
        assertEquals(100, hero.weapon.type);
        assertEquals(attack + 10, hero.attack);
        assertEquals(1, bag(1).size());
        SkillNode worn = hero.weapon;
        press(-5, -5, -2, -5);
        assertEquals(1, bag(1).size());
        assertSame(worn, first(1));
        assertEquals(attack + 10, hero.attack);
    }

    @Test
    public void usesAnItemOnAMemberOutsideBattle() {
        // Two stacked items of type 0: using one on member 2 (two downs) raises its hp, leaves the
        // stack at count 1 and returns to the item list (mode 1).
        give(0, 0);
        BattleUnit hero = game.party[2];
        hero.hp = 1;
        itemMenu(0);
        assertEquals("给予使用", game.shop.menuItems[0]);
        press(-5, -2, -2, -5);
        assertTrue(hero.hp > 1);
        assertEquals(1, first(0).level);
        assertEquals(1, game.shop.mode);
    }

    @Test
    public void discardsAfterAsking() {
        // Down to the second menu entry and fire only asks; the count drops from 2 to 1 on the
        // confirming fire, and the screen goes back to list state 5.
        give(0, 0);
        itemMenu(0);
        press(-2, -5);
        assertNotNull(GameScreen.activeMessage);
        assertEquals(2, first(0).level);
        press(-5);
        assertEquals(1, first(0).level);
        assertEquals(5, game.shop.state);
    }

    @Test
    public void afterADiscardTheListDescribesTheItemNowSelected() {
        // Open the bag, enter group 0, move to the second item (type 1), open its menu, pick the
        // second entry, ask and confirm; with type 1 gone, the painted description must be that of
        // type 0, the item left.
        give(0, 1);
        press(-6, -5, -2, -5, -2, -5, -5);
        assertEquals(1, bag(0).size());
        assertEquals(SkillNode.weaponClasses[0].findSkill(0).description, join(game.shop.descLines));
    }

    @Test
    public void cancelReturnsToTheList() {
        // Up then fire leaves the item menu without changing anything: back to state 5 with the
        // count still 1.
        give(0);
        itemMenu(0);
        press(-1, -5);
        assertEquals(5, game.shop.state);
        assertEquals(1, first(0).level);
    }

    @Test
    public void forgesAStoneIntoEquipment() {
        // The menu of the stone in group 8 leads through state 8 to state 9, where fire fits one
        // stone into the sword; bonus index 2 then reads 15 against the +10 of a plain sword.
        give(100, 800, 800, 800);
        itemMenu(8);
        assertEquals("锻造装备", game.shop.menuItems[0]);
        press(-5, -5);
        assertEquals(8, game.shop.state);
        press(-5, -5);
        assertEquals(9, game.shop.state);
        press(-5, -5);
        SkillNode sword = first(1);
        assertEquals(1, sword.getChildCount());
        assertEquals(15, SkillNode.getBonuses(sword, 100, game)[2]);
        // One stone of the stack goes into the sword; the other two stay in the bag.
        assertEquals(2, first(8).level);
        assertEquals(1, ((SkillNode) sword.children.elementAt(0)).level);
        // State 9 is painted as the craft list: the forged sword's own description.
        press(-5, -5, -5, -5, -5, -5, -5);
        assertEquals(9, game.shop.state);
        assertTrue(join(game.shop.descLines).indexOf("+15") != -1);
    }

    // ---- rules

    @Test
    public void theForgeStopsAtTheEquipmentsLimit() {
        // Four rounds each try to fit one stone; after the first three succeed, fire and the right
        // soft key close the result so the next itemMenu starts from the same place. The fourth is
        // refused with the limit message, so the sword holds 3 and one of the four stones stays.
        give(100, 800, 800, 800, 800);
        for (int i = 0; i < 4; i++) {
            itemMenu(8);
            press(-5, -5, -5, -5, -5, -5);
            if (i < 3) {
                press(-5, -7);
            }
        }
        assertEquals(3, first(1).getChildCount());
        assertTrue(GameScreen.activeMessage.indexOf("上限") != -1);
        assertEquals(1, first(8).level);
    }

    @Test
    public void itemsOfStackingTypesShareOneRow() {
        // Types 0, 800 and 900 stack into one row of count 2, while the two swords of type 100
        // take two rows; consuming the stone stack twice removes its row, so no row of count 0
        // stays in the bag.
        give(0, 0, 800, 800, 900, 900, 100, 100);
        assertEquals(1, bag(0).size());
        assertEquals(2, first(0).level);
        assertEquals(2, first(8).level);
        assertEquals(2, first(9).level);
        assertEquals(2, bag(1).size());
        game.consumeItem(first(8));
        game.consumeItem(first(8));
        assertEquals(0, bag(8).size());
    }

    @Test
    public void prestigeIsSpentOnlyWhileItLasts() {
        GameScreen.prestige = 50;
        shopEntry(1);
        // With 50 prestige the first exchange spends 30; the second leaves 20, short of 30, so it
        // is refused with the asserted message and prestigeSpent stays 30.
        press(-5, -5, -5);
        press(-5);
        press(-5, -5);
        assertEquals("声望不足", GameScreen.activeMessage);
        assertEquals(30, GameScreen.prestigeSpent);
        assertEquals(1, bag(1).size());
    }

    @Test
    public void aMemberBelowTheItemsLevelCannotEquipIt() {
        // Type 101 is the exchange's item; member 0 is refused it with the asserted message, and
        // the item stays in the bag.
        give(101);
        itemMenu(1);
        press(-5, -5);
        assertNull(game.party[0].weapon);
        assertEquals("等级不足，无法装备", GameScreen.activeMessage);
        assertEquals(1, bag(1).size());
    }

    @Test
    public void armourGoesToItsSlotAndAddsItsBonuses() {
        // Type 500 is filed in group 5; indexOfEquipment gives its slot on the member, and wearing
        // it adds 30 max hp and 6 defense.
        give(500);
        BattleUnit hero = game.party[0];
        int maxHp = hero.maxHp;
        int defense = hero.defense;
        itemMenu(5);
        press(-5, -5);
        assertEquals(500, hero.equipments[BattleUnit.indexOfEquipment(hero, 5)].type);
        assertEquals(maxHp + 30, hero.maxHp);
        assertEquals(defense + 6, hero.defense);
    }

    /**
     * Null lines give an empty string, so a missing description fails the comparison instead of
     * throwing.
     */
    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }
}

/*
 * Builds a game whose position, money, prestige, task, levels, learned skill, fitted weapon and
 * hp, mp and experience are all set by hand, saves it to slot 1, then goes back to the title and
 * loads it with the menu keys. bag() and hero() turn the static item bags and each party member
 * into strings before the save, so the loaded game can be compared as text. The new GameScreen
 * that loading puts on the canvas must hold every value again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Save after a won battle and Continue, through the program's own save and the title's records.
 */
public class SaveTest {
    /** Every item of the bag as "type*count+children", group by group. */
    private static String bag() {
        // Walks every group index of itemBags through getBag, so the string also fixes the order
        // of the items inside each group.
        StringBuffer text = new StringBuffer();
        for (int g = 0; g < GameScreen.itemBags.length; g++) {
            Vector group = GameScreen.getBag(g);
            for (int i = 0; i < group.size(); i++) {
                SkillNode item = (SkillNode) group.elementAt(i);
                // level is written as the count because stacking items keep their count there;
                // children.size() is the number of items fitted into it, e.g. two stacked items of
                // type 0 with nothing fitted read "0*2+0 ".
                text.append(item.type).append('*').append(item.level).append('+').append(item.children.size()).append(' ');
            }
        }
        return text.toString();
    }

    /**
     * A missing weapon is written as w-1; only skill rows whose entry 0 is not -1 are written,
     * each with entries 0, 1 and 3.
     */
    private static String hero(BattleUnit unit) {
        StringBuffer text = new StringBuffer();
        text.append(unit.team).append(" lv").append(unit.level).append(" hp").append(unit.hp).append(" mp").append(unit.mp).append(" xp").append(unit.experience).append('/').append(unit.experienceNeeded)
                .append(" atk").append(unit.attack).append(" w").append(unit.weapon == null ? -1 : unit.weapon.type);
        for (int i = 0; i < unit.learnedSkills.length; i++) {
            if (unit.learnedSkills[i][0] != -1) {
                text.append(" s").append(unit.learnedSkills[i][0]).append('/').append(unit.learnedSkills[i][1]).append('/').append(unit.learnedSkills[i][3]);
            }
        }
        return text.toString();
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        // Removes any save store left by earlier tests, so the slot names checked below come only
        // from this save.
        TitleTest.deleteStore("save");
        Phone.restart();
        GameScreen game = new GameScreen(Phone.canvas);
        Phone.canvas.screen = game;
        game.newGame();
        // Position, money, prestige and task index get values that are checked one by one after
        // the load.
        game.leaderX = 6;
        game.leaderY = 7;
        GameScreen.money = 4321;
        GameScreen.prestige = 50;
        GameScreen.prestigeSpent = 20;
        GameScreen.taskIndex = 3;
        // Two level-ups, a learned skill with entries 1 and 3 changed, and a sword with one fitted
        // item make the hero strings cover level, experience needed, attack, skills and weapon.
        BattleUnit.levelUp(game.party[0]);
        BattleUnit.levelUp(game.party[0]);
        BattleUnit.learnSkill(game.party[1], 1, 1);
        game.party[1].learnedSkills[0][1] = 2;
        game.party[1].learnedSkills[0][3] = 4;
        SkillNode sword = game.createItem(100);
        sword.children.addElement(game.createItem(800));
        game.party[0].weapon = sword;
        // recalcAll runs after the weapon is set, so the captured attack includes it; hp is set
        // after it, so the saved value is 77 whatever the recalculation does.
        BattleUnit.recalcAll(game.party[0]);
        game.party[0].hp = 77;
        game.party[2].mp = 5;
        game.party[2].experience = 42;
        String[] heroes = new String[3];
        for (int i = 0; i < 3; i++) {
            heroes[i] = hero(game.party[i]);
        }
        String bag = bag();
        // The save goes to slot 1; the asserts show that saveGame also writes slot 2 with the same
        // name.
        GameScreen.archiveSlot = 1;
        game.saveGame();
        assertTrue(GameScreen.archiveNames[1].length() > 0);
        assertEquals("the auto-save holds the same game", GameScreen.archiveNames[1], GameScreen.archiveNames[2]);

        // Closed and started again: Continue on slot 1.
        Phone.title();
        // From New game, up then fire opens the records screen (state 122); down moves the slot
        // selection to slot 1 and fire loads it.
        Phone.press(-1);
        Phone.press(-5);
        assertEquals(122, GameScreen.state);
        Phone.press(-2);
        Phone.press(-5);
        // Loading puts a new GameScreen on the canvas, so the party must be read from it and not
        // from the old object.
        GameScreen loaded = (GameScreen) Phone.canvas.screen;
        assertNotSame(game, loaded);
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        assertEquals(6, loaded.leaderX);
        assertEquals(7, loaded.leaderY);
        assertEquals(4321, GameScreen.money);
        assertEquals(50, GameScreen.prestige);
        assertEquals(20, GameScreen.prestigeSpent);
        assertEquals(3, GameScreen.taskIndex);
        for (int i = 0; i < 3; i++) {
            assertEquals(heroes[i], hero(loaded.party[i]));
        }
        assertEquals(1, loaded.party[0].weapon.children.size());
        assertEquals(bag, bag());
        // One paint of the loaded game must run without an exception.
        Phone.screen();
    }
}

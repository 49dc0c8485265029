/*
 * Tests drive the game through Phone the way a player would: they open the title, press key codes,
 * run frames and draw the screen, then check the fields of GameScreen. Most state is static on
 * GameScreen (state, money, random), so each test begins again from Phone.title(). The newGame
 * helper forces the world state to skip the tutorial battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * New game and the world screen, through the title and the canvas as the program joins them.
 */
public class WorldTest {
    /** New game from the title; the tutorial battle is left at once for the map. */
    private static GameScreen newGame() throws Exception {
        Phone.title();
        Phone.press(-5);
        // The cast only holds if key -5 on the title has put a GameScreen on the canvas.
        GameScreen game = (GameScreen) Phone.canvas.screen;
        // Setting the static state is all it takes to leave the tutorial battle.
        GameScreen.state = GameScreen.STATE_WORLD;
        game.background = null;
        return game;
    }

    @Test
    public void newGameLoadsTheDataBuildsThePartyAndOpensTheTutorialBattle() throws Exception {
        Phone.title();
        Phone.press(-5);
        GameScreen game = (GameScreen) Phone.canvas.screen;
        assertEquals(GameScreen.partySize, game.party.length);
        for (int i = 0; i < game.party.length; i++) {
            assertEquals("teams below 3 are the heroes", i, game.party[i].team);
            // hasAnySkill returns an int, so the test compares it with 1.
            assertTrue(BattleUnit.hasAnySkill(game.party[i]) == 1);
            assertTrue(game.party[i].hp > 0);
        }
        assertEquals(GameScreen.START_MONEY, GameScreen.money);
        // The first item in bag 0 is a SkillNode, and a new game gives it level 3.
        assertEquals(3, ((SkillNode) GameScreen.getBag(0).elementAt(0)).level);
        assertNotNull(SkillInfo.records);
        assertNotNull(TargetEntry.entries);
        assertNotNull(GameScreen.bossDefs);
        assertNotNull(GameScreen.buttons);
        assertNotNull(GameScreen.hintTexts);
        assertNotNull(TileMap.tileNames);
        assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
        assertTrue("the first battle is the tutorial", game.inTutorial);
        // Running frames and then drawing checks that the battle screen updates and paints without
        // throwing.
        Phone.frames(5);
        Phone.screen();
    }

    @Test
    public void arrowsWalkWhereTheMapAllowsAndStopAtWalls() throws Exception {
        GameScreen game = newGame();
        // A fixed seed makes every random draw during the walk repeat from run to run.
        GameScreen.random = new Random(3);
        // The start is grass; the wall is column 0.
        game.leaderX = 1;
        game.leaderY = 5;
        // Column 0 cannot be walked on, so -3 leaves leaderX at 1 while 54 moves it to 2.
        assertFalse(game.canWalk(0, 5));
        Phone.press(-3);
        assertEquals(1, game.leaderX);
        Phone.press(54);
        assertEquals(2, game.leaderX);
        Phone.screen();
    }

    @Test
    public void aStepMayMeetMonstersFromTheTable() throws Exception {
        GameScreen game = newGame();
        GameScreen.random = new Random(1);
        game.leaderX = 5;
        game.leaderY = 5;
        // At most 100 steps alternating -4 and -3; the loop ends as soon as a step starts a
        // battle.
        for (int i = 0; i < 100 && GameScreen.state == GameScreen.STATE_WORLD; i++) {
            Phone.press(i % 2 == 0 ? -4 : -3);
        }
        assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
        assertFalse(game.inTutorial);
        for (int i = 0; i < game.enemyUnits.length; i++) {
            // Hero teams run from 0 up to partySize - 1, so every enemy team is partySize or
            // higher.
            assertTrue(game.enemyUnits[i].team >= GameScreen.partySize);
        }
    }

    @Test
    public void softKeysOpenTheBagAndTheShopAndComeBack() throws Exception {
        newGame();
        // Both soft keys lead to STATE_SHOP, but -6 opens it at shop.state 5 and -7 at 0; -7
        // pressed inside the shop returns to the world.
        Phone.press(-6);
        assertEquals(GameScreen.STATE_SHOP, GameScreen.state);
        assertEquals(5, ((GameScreen) Phone.canvas.screen).shop.state);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        Phone.press(-7);
        assertEquals(GameScreen.STATE_SHOP, GameScreen.state);
        assertEquals(0, ((GameScreen) Phone.canvas.screen).shop.state);
        Phone.screen();
        Phone.press(-7);
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
    }
}

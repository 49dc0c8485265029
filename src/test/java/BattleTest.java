/*
 * Drives whole battles through the same path a player uses: setUp builds a GameScreen, makes it
 * the canvas's screen and starts a new game, then each test opens a battle with startBattle,
 * steers it with Phone key presses and advances it frame by frame with run. The helpers share one
 * order of use: rolls fixes GameScreen.random first, battle runs to the first hero's turn, command
 * turns the ring and fires, and untilCommand runs until the next command ring or the battle's end.
 * Tests then read HP, MP, bag counts, GameScreen.state and GameScreen.activeMessage to check the
 * rules.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle as a player fights it: GameScreen opens it, BattleScreen runs it, the keys go through
 * the canvas. The rolls are fixed by replacing GameScreen.random.
 */
public class BattleTest {
    /** The command ring's slots. */
    private static final int ATTACK = 0, SKILL = 1, ITEM = 2, FLEE = 3, ULTIMATE = 4, SHOP = 5;

    /**
     * The screen under test, rebuilt by setUp for each test; the helpers and tests read its phase,
     * ring, party and enemy units directly.
     */
    private GameScreen game;

    /** A new game; its tutorial battle runs until a test opens another one. */
    @Before
    public void setUp() throws Exception {
        // Phone is restarted before anything else so no canvas, key state or dialog carries over
        // from the previous test.
        Phone.restart();
        // Rolls are pinned before the game is built, so no chance lands unless a test asks for it.
        rolls(-1);
        this.game = new GameScreen(Phone.canvas);
        // The canvas must hold this screen before any key is pressed, since Phone.press reaches
        // the screen through the canvas.
        Phone.canvas.screen = this.game;
        this.game.newGame();
    }

    /** Every roll gives value: 0 lands every chance (critical, evade, flight, drop), -1 none. */
    private static void rolls(final int value) {
        // GameScreen.random is static, so the replacement reaches every roll of every unit,
        // including ones made during setUp.
        GameScreen.random = new Random() {
            public int nextInt(int n) {
                // For example rolls(60) gives 60 from nextInt(100) but 9 from nextInt(10);
                // rolls(-1) always gives the highest result n - 1.
                return value < 0 ? n - 1 : Math.min(value, n - 1);
            }
        };
    }

    /** Frames as the phone runs them: an update, then a paint (the turn bar moves in paint). */
    private static void run(int frames) {
        // Phone.frames updates and Phone.screen paints; both are needed each frame because the
        // turn bar only advances in paint.
        for (int i = 0; i < frames; i++) {
            Phone.frames(1);
            Phone.screen();
        }
    }

    /** Runs until a hero's command ring is up, or the battle is over. */
    private void untilCommand() {
        // One frame always runs first, so a call made just after a command still moves the battle
        // even when phase already reads 1.
        run(1);
        // Capped at 400 frames so a battle that never reaches a command ring fails the test's
        // assertions instead of hanging.
        for (int i = 0; i < 400 && GameScreen.state == GameScreen.STATE_BATTLE && this.game.phase != 1; i++) {
            run(1);
        }
    }

    /** A battle against these monster.txt rows instead of the tutorial, up to the first hero's turn. */
    private void battle(int... teams) {
        this.game.startBattle(teams, false);
        untilCommand();
    }

    /** Turns the ring to the slot and presses fire. */
    private void command(int slot) {
        // Each -4 press turns the ring by one slot; the loop stops at the wanted slot whatever
        // ring index the turn began on.
        while (this.game.ringIndex != slot) {
            Phone.press(-4);
        }
        Phone.press(-5);
        Phone.screen();
    }

    private int bagCount(int id) {
        // Items are kept in bags chosen by id / SkillNode.groupSize; within the bag, the node's
        // type is the item id and its level is the count held.
        java.util.Vector bag = GameScreen.getBag(id / SkillNode.groupSize);
        for (int i = 0; i < bag.size(); i++) {
            if (((SkillNode) bag.elementAt(i)).type == id) {
                return ((SkillNode) bag.elementAt(i)).level;
            }
        }
        // An item not in its bag counts as 0, so a test can compare counts before and after a drop
        // that creates the node.
        return 0;
    }

    // ---- the commands

    @Test
    public void attackHitsThePickedEnemy() {
        battle(3, 3);
        // The quickest (dodge) acts first: 苏晴, then 林风.
        BattleUnit hero = this.game.activeHero;
        // party[1] is 苏晴 here, per the turn order noted above.
        assertEquals(this.game.party[1], hero);
        command(ATTACK);
        assertEquals(88, GameScreen.state);
        // -2 moves the enemy picker from the first wolf to the second before fire confirms it.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(16, GameScreen.state);
        untilCommand();
        assertEquals(this.game.party[0], this.game.activeHero);
        // attack minus defence: 35 - 5 for 苏晴 on the second wolf.
        assertEquals(70, this.game.enemyUnits[1].hp);
        // The first wolf keeps its full 100 HP, showing the hit went only to the picked target.
        assertEquals(100, this.game.enemyUnits[0].hp);
        assertTrue(hero.acted);
    }

    @Test
    public void skillListThenTargetCostsMpAndHits() {
        battle(3);
        BattleUnit hero = this.game.activeHero;
        command(SKILL);
        assertEquals(19, GameScreen.state);
        assertTrue(MainMenu.pageLines[0].indexOf("流云掌") != -1);
        Phone.press(-5);
        assertEquals(88, GameScreen.state);
        Phone.press(-5);
        // 流云掌's cost of 8 is taken from 苏晴's 140 MP when the target is confirmed, before any frame
        // runs.
        assertEquals(140 - 8, hero.mp);
        // Column 3 of a learned skill row counts its uses; one cast makes it 1.
        assertEquals(1, hero.learnedSkills[0][3]);
        untilCommand();
        // 流云掌 hits at 130%: 35 * 130 / 100 - 5.
        assertEquals(100 - 40, this.game.enemyUnits[0].hp);
    }

    @Test
    public void itemFromTheBagHealsTheChosenMember() {
        battle(3);
        // HP is lowered below the 320 maximum so the heal shows; the expected result is 100 + 64 +
        // 80 = 244.
        this.game.party[0].hp = 100;
        int potions = bagCount(0);
        command(ITEM);
        assertEquals(GameScreen.STATE_SHOP, GameScreen.state);
        // The first two fire presses reach the chosen item's menu, whose first entry is checked
        // next.
        Phone.press(-5);
        Phone.press(-5);
        assertEquals("给予使用", this.game.shop.menuItems[0]);
        Phone.press(-5);
        assertEquals(88, GameScreen.state);
        Phone.press(-5);
        // The potion leaves the bag when the member is picked, before the turn plays out.
        assertEquals(potions - 1, bagCount(0));
        untilCommand();
        // 金疮药: a fifth of the maximum HP plus 80.
        assertEquals(100 + 320 / 5 + 80, this.game.party[0].hp);
    }

    @Test
    public void fleeAsksThenSucceedsOnTheRoll() {
        battle(3);
        command(FLEE);
        assertEquals("是否确定逃跑？", GameScreen.activeMessage);
        // The roll is pinned only after the question is shown, so the fire that confirms flight is
        // what lands it.
        rolls(0);
        Phone.press(-5);
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        // A successful flight returns to the world and drops the battle background.
        assertNull(this.game.background);
        assertEquals("逃跑成功", GameScreen.activeMessage);
    }

    @Test
    public void fleeThatFailsLosesTheTurn() {
        battle(3);
        command(FLEE);
        // With the default rolls of setUp, the flight roll fails.
        Phone.press(-5);
        assertEquals("逃跑失败!", GameScreen.activeMessage);
        // A failed flight leaves the phase at 9 and marks the hero as having acted, so the turn
        // passes on.
        assertEquals(9, this.game.phase);
        assertTrue(this.game.party[0].acted);
    }

    @Test
    public void ultimateIsFreeOnceInTheTutorialThenPaid() {
        battle(3, 3);
        // inTutorial makes this ultimate free; the second battle runs with it left as the first
        // one set it.
        this.game.inTutorial = true;
        command(ULTIMATE);
        assertNotNull(this.game.battle.animation);
        for (int i = 0; i < 60 && GameScreen.state != GameScreen.STATE_WORLD; i++) {
            run(1);
        }
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        // anyAlive(false) reads false once the free ultimate has ended the battle.
        assertFalse(this.game.anyAlive(false));

        // The message is cleared so the assertion below reads only what the paid attempt leaves.
        GameScreen.activeMessage = null;
        battle(3);
        command(ULTIMATE);
        assertNotNull(AlertDialog.current);
        // -6 dismisses the payment dialog without paying, leaving the enemy standing and the
        // battle open.
        Phone.press(-6);
        assertNull(AlertDialog.current);
        assertEquals("支付未成功", GameScreen.activeMessage);
        assertTrue(this.game.enemyUnits[0].alive);
        assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
    }

    @Test
    public void shopOpensOverTheBattleAndReturns() {
        battle(3);
        command(SHOP);
        assertEquals(GameScreen.STATE_SHOP, GameScreen.state);
        // The shop is painted once before -7 closes it, as a player would see it.
        Phone.screen();
        Phone.press(-7);
        assertEquals(GameScreen.STATE_BATTLE, GameScreen.state);
        command(ATTACK);
        // After the shop returns, the ring still works: an attack reaches the target picker state
        // 88.
        assertEquals(88, GameScreen.state);
    }

    @Test
    public void tutorialRunsItsEventsToTheUltimate() {
        // One flag per event kind 0 to 6; kind 3 is the only one the final check lets go unseen.
        boolean[] seen = new boolean[7];
        for (int i = 0; i < 2000 && GameScreen.state != GameScreen.STATE_WORLD; i++) {
            run(1);
            GameEvent event = this.game.currentEvent;
            if (event != null) {
                seen[event.kind] = true;
            }
            if (this.game.eventPending && event != null && event.kind == 2) {
                // The ring's item, then fire, which starts the next event (a 5 or a 6).
                while (!this.game.ringLabels[this.game.ringIndex].equals(event.text)) {
                    Phone.press(-4);
                }
                // keyPressed and keyReleased are called straight on the canvas, with no paint
                // between, so the event fire starts can be read at once below.
                Phone.canvas.keyPressed(-5);
                Phone.canvas.keyReleased(-5);
                // The started event is marked here because it may finish before the next frame
                // reads currentEvent.
                seen[this.game.currentEvent.kind] = true;
            } else if (this.game.eventPending && event != null && event.kind != 4) {
                Phone.press(-5);
            } else if (GameScreen.state == 19 || GameScreen.state == 88) {
                // States 19 and 88 are the skill list and target picker the tutorial passes
                // through; fire takes their first choice.
                Phone.press(-5);
            }
            if (GameScreen.activeMessage != null) {
                // Any message left up is dismissed each frame so the tutorial can go on.
                Phone.press(-5);
            }
        }
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        for (int kind = 0; kind <= 6; kind++) {
            assertTrue("event kind " + kind, kind == 3 || seen[kind]);
        }
    }

    @Test
    public void victoryGivesMoneyExperienceAndDrops() {
        battle(3);
        this.game.enemyUnits[0].hp = 1;
        long money = GameScreen.money;
        int potions = bagCount(0);
        int stones = bagCount(800);
        // Rolls of 0 make the killing hit critical and make every drop land.
        rolls(0);
        command(ATTACK);
        Phone.press(-5);
        untilCommand();
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        assertEquals(money + 50, GameScreen.money);
        assertEquals(potions + 1, bagCount(0));
        assertEquals(stones + 1, bagCount(800));
        // 苏晴's critical hit, 2 * (35 - 5), is her experience.
        assertEquals(60, this.game.party[1].experience);
        assertTrue(GameScreen.activeMessage.indexOf("战斗胜利") != -1);
        // The victory text names the current task from TargetEntry and the reputation it gave.
        assertTrue(GameScreen.activeMessage.indexOf(TargetEntry.entries[0].name + "&声望+5") != -1);
    }

    @Test
    public void theLastTaskRollsTheCreditsThenTheTitle() {
        // Starts at the last task, so winning this battle completes the task list.
        GameScreen.taskIndex = TargetEntry.entries.length - 1;
        battle(3);
        this.game.enemyUnits[0].hp = 1;
        command(ATTACK);
        Phone.press(-5);
        untilCommand();
        assertEquals(GameScreen.STATE_WORLD, GameScreen.state);
        // The skill list leaves its description's offset behind; the credits start at their first line.
        MainMenu.lineOffset = 2;
        // Fire after the victory message goes to state 82 with MainMenu as the canvas's screen, as
        // checked next.
        Phone.press(-5);
        assertEquals(82, GameScreen.state);
        assertTrue(Phone.canvas.screen instanceof MainMenu);
        // The credits run for up to 400 frames before the title state 21 must be reached.
        for (int i = 0; i < 400 && GameScreen.state == 82; i++) {
            run(1);
        }
        assertEquals(21, GameScreen.state);
    }

    @Test
    public void defeatAfterTheUnpaidReviveShowsTheTitle() {
        // Only 石岩 stands, slower than the wolf, with 1 HP.
        for (int i = 0; i < 2; i++) {
            this.game.party[i].alive = false;
            this.game.party[i].hp = 0;
        }
        // 石岩 alone stands, with 1 HP, so the wolf's first hit ends the party.
        this.game.party[2].hp = 1;
        this.game.startBattle(new int[]{3}, false);
        // The loop runs until the revive offer's dialog appears.
        for (int i = 0; i < 400 && AlertDialog.current == null; i++) {
            run(1);
        }
        assertNotNull(AlertDialog.current);
        // -6 turns the revive down; 石岩 stays fallen.
        Phone.press(-6);
        assertFalse(this.game.party[2].alive);
        // Cleared so the final check reads the defeat message and not an earlier one.
        GameScreen.activeMessage = null;
        for (int i = 0; i < 100 && GameScreen.state != 21; i++) {
            run(1);
        }
        assertEquals(21, GameScreen.state);
        assertTrue(GameScreen.activeMessage.indexOf("全军覆没") != -1);
    }

    // ---- the rules

    @Test
    public void criticalHitDoublesTheDamage() {
        battle(3);
        // rolls(0) is set after battle() so only the attack's rolls are pinned; 2 * 30 takes the
        // wolf from 100 to 40.
        rolls(0);
        command(ATTACK);
        Phone.press(-5);
        untilCommand();
        assertEquals(100 - 2 * 30, this.game.enemyUnits[0].hp);
    }

    @Test
    public void heroEvadesTheEnemyAttack() {
        // Set before the battle opens, because the snake attacks during battle()'s run to the
        // first command.
        rolls(0);
        // The snake is quicker than the party and attacks first; every roll evades.
        battle(4);
        assertTrue(this.game.enemyUnits[0].acted);
        for (int i = 0; i < 3; i++) {
            assertEquals(this.game.party[i].maxHp, this.game.party[i].hp);
        }
    }

    @Test
    public void fleeRollGrowsWithThePartysSpeed() {
        battle(3);
        // A roll of 60 fails the flight at the party's starting dodge; raising every member's
        // dodge to 50 makes the same roll succeed.
        rolls(60);
        command(FLEE);
        Phone.press(-5);
        assertEquals("逃跑失败!", GameScreen.activeMessage);
        GameScreen.activeMessage = null;
        untilCommand();
        for (int i = 0; i < 3; i++) {
            this.game.party[i].dodge = 50;
        }
        command(FLEE);
        Phone.press(-5);
        assertEquals("逃跑成功", GameScreen.activeMessage);
    }

    @Test
    public void damageOverTimeTicksAtTheUnitsTurn() {
        battle(3);
        // A status made by hand: effect type 29 with 20 percent for 2 turns, put on 林风, who acts
        // after 苏晴.
        StatusEffect poison = new StatusEffect();
        poison.effectType = 29;
        poison.percent = 20;
        poison.turns = 2;
        BattleUnit next = this.game.party[0];
        next.status = poison;
        command(ATTACK);
        Phone.press(-5);
        untilCommand();
        // At 林风's turn: percent tenths of a tenth of his maximum HP.
        assertEquals(next, this.game.activeHero);
        // 320 / 10 * 20 / 10 = 64, so 林风 starts his turn at 256 HP.
        assertEquals(320 - 320 / 10 * 20 / 10, next.hp);
        // The tick spends one of the two turns.
        assertEquals(1, poison.turns);
    }

    @Test
    public void skillStatusLandsAndIsShown() {
        battle(3, 3);
        BattleUnit hero = this.game.activeHero;
        BattleUnit wolf = this.game.enemyUnits[1];
        // The wolf's HP is raised so it survives the hit and keeps the status for the check.
        wolf.maxHp = 1000;
        wolf.hp = 1000;
        BattleUnit.learnSkill(hero, 3, 1);
        // Rolls of 0 make the status land.
        rolls(0);
        command(SKILL);
        // The first -2 and fire pick the second skill in the list; the second pair picks the
        // second wolf.
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-2);
        Phone.press(-5);
        untilCommand();
        assertEquals(29, wolf.status.effectType);
        assertEquals(3, wolf.status.turns);
        // Its icon (the first cell of the status strip) is over the wolf.
        javax.microedition.lcdui.Image screen = Phone.screen();
        boolean shown = false;
        for (int x = 0; x < screen.getWidth() && !shown; x++) {
            for (int y = 0; y < screen.getHeight() && !shown; y++) {
                shown = Phone.pixel(screen, x, y) == 0xC03030;
            }
        }
        assertTrue(shown);
    }

    @Test
    public void skillTargetsFollowTheirMode() {
        battle(3, 3);
        BattleUnit.learnSkill(this.game.activeHero, 14, 1);
        BattleUnit.learnSkill(this.game.activeHero, 7, 1);
        command(SKILL);
        // 疗伤术, one ally: the party picker.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(88, GameScreen.state);
        assertFalse(this.game.pickingEnemy);
        // -7 backs out of the party picker to the skill list, state 19, without spending the turn.
        Phone.press(-7);
        assertEquals(19, GameScreen.state);
        // 清心咒, all allies: no picker.
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(16, GameScreen.state);
        // An all-allies skill targets the whole party, starting with party[0], without any picker.
        assertEquals(3, this.game.targets.length);
        assertEquals(this.game.party[0], this.game.targets[0]);
        untilCommand();
        // 漫天花雨, all enemies.
        BattleUnit.learnSkill(this.game.activeHero, 8, 1);
        command(SKILL);
        Phone.press(-2);
        Phone.press(-5);
        // An all-enemies skill targets both wolves, starting with enemyUnits[0].
        assertEquals(2, this.game.targets.length);
        assertEquals(this.game.enemyUnits[0], this.game.targets[0]);
    }

    @Test
    public void skillLevelRisesEveryTenUses() {
        battle(3);
        BattleUnit hero = this.game.activeHero;
        // Nine recorded uses: the cast below is the tenth.
        hero.learnedSkills[0][3] = 9;
        command(SKILL);
        Phone.press(-5);
        Phone.press(-5);
        // The tenth use raises the level in column 1 to 2 and resets the use count in column 3 to
        // 0.
        assertEquals(2, hero.learnedSkills[0][1]);
        assertEquals(0, hero.learnedSkills[0][3]);
        assertEquals("苏晴的流云掌升级", GameScreen.activeMessage);
    }

    @Test
    public void aSkillHitsHarderAtItsNextLevel() {
        battle(3);
        BattleUnit hero = this.game.activeHero;
        BattleUnit wolf = this.game.enemyUnits[0];
        wolf.maxHp = 1000;
        wolf.hp = 1000;
        // 雷霆一击, raised to level 2 by ten uses.
        BattleUnit.learnSkill(hero, 9, 1);
        // Row 1 is 雷霆一击, learned after 苏晴's first skill.
        hero.learnedSkills[1][1] = 2;
        command(SKILL);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-5);
        untilCommand();
        // 200 + 15 + 10 percent: 35 * 225 / 100 - 5.
        assertEquals(1000 - 73, wolf.hp);
    }

    @Test
    public void anEnemyHealsItsWeakestLivingAlly() {
        // The snake is quicker than the party; it casts 回气 instead of attacking.
        this.game.startBattle(new int[]{4, 3}, false);
        BattleUnit healer = this.game.enemyUnits[0];
        // 回气 is given to the snake so its turn heals instead of attacking.
        BattleUnit.learnSkill(healer, 17, 1);
        healer.hp = 60;
        // The wolf is down, so the heal must pick the snake itself; 110 / 10 * 20 / 10 = 22 gives
        // 82 HP.
        this.game.enemyUnits[1].hp = 0;
        this.game.enemyUnits[1].alive = false;
        this.game.party[0].hp = 100;
        untilCommand();
        assertTrue(healer.acted);
        // A tenth of its maximum HP times 20 tenths, on itself and not on the fallen wolf's stand-in.
        assertEquals(60 + 110 / 10 * 20 / 10, healer.hp);
        // party[0]'s lowered HP is unchanged, so the snake spent its turn on the heal.
        assertEquals(100, this.game.party[0].hp);
    }

    @Test
    public void heroLevelsUpWhenHisExperienceReachesTheNeed() {
        battle(3);
        BattleUnit hero = this.game.party[1];
        // 苏晴's plain hit of 30 on the 1 HP wolf brings her experience to 120.
        hero.experience = 90;
        this.game.enemyUnits[0].hp = 1;
        command(ATTACK);
        Phone.press(-5);
        untilCommand();
        // 90 + 30 reaches the 100 of level 1; 20 are left towards level 2's 200.
        assertEquals(2, hero.level);
        assertEquals(20, hero.experience);
        assertEquals(200, hero.experienceNeeded);
    }
}

/*
 * Models one battle participant: it derives its stats, learns skills and runs a per-tick action
 * state machine. Stats flow one way. Table values from loadStats, plus growth, become the base*
 * fields. applyBaseStats copies them into the current stats, and then the upgrade multipliers,
 * weapon and equipment bonuses, style bonus and, in recalcAll, the active buff are layered on top.
 * Action starters such as performAttack, performSkill, performItem, performCounter, setMoveState
 * and celebrate only set state and counters. animate then advances the action once per tick, and
 * render draws it. phase and phaseCounter are static, so every unit in a phased state reads and
 * advances the same counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One battle participant. It keeps its base stats (base*), the current stats derived from them,
 * equipment, status effects, and a per-tick state machine in state that animate advances and
 * render draws.
 */
public final class BattleUnit {
    /**
     * Per-index table that getSpriteSheet, getName, getUnitLevel, getUnitRank and getSkillTable
     * read; it stays null until filled from outside this class.
     */
    static FrameData[] unitData = null;
    /**
     * Level cap that levelUp applies only to teams below 3; other teams can level past it.
     */
    public static int maxLevel = 80;
    /**
     * Five upgrade levels, each 0 to 5, used as column indices into six-column percentage tables.
     * Slot 0 scales max HP and MP, 1 attack, 2 defense, 3 agility and 4 dodge and hit.
     */
    int[] skillLevels = new int[5];
    /**
     * Style chosen for teams below 3 and read by applyStyleBonus; -1 and values above 9 add
     * nothing.
     */
    int styleType;
    /**
     * Screen anchor that skill sprites aim at on each target; performSkill and the state-6 render
     * branch write it.
     */
    int posX, posY;
    /**
     * Size that performSkill uses to spread random sprite offsets across a target; it is not
     * assigned in this class.
     */
    int frameWidth;
    int frameHeight;
    String label = "";
    /**
     * Per-target effects for the current skill, indexed in step with game.targets and set by
     * performSkill.
     */
    private StatusEffect[] skills;
    /**
     * Cleared when an enemy-side retreat finishes.
     */
    boolean attacking = false;
    boolean acted = false;
    private GameScreen game;
    int team;
    int hp, baseMaxHp, orderX, orderTargetX, maxHp,
            attack, baseAttack,
            hit, baseHit;
    /**
     * Pending floating numbers; addEffect appends one DamageNumber for every HP change it applies.
     */
    Vector damageNumbers;
    /**
     * Current stats are rebuilt from the matching base* values whenever applyBaseStats runs, so
     * direct edits to the current values last only until the next recalculation.
     */
    int agility, baseAgility,
            dodge, baseDodge,
            defense, baseDefense, mp,
            maxMp, baseMaxMp, state;
    boolean inBattle;
    /**
     * While positive, the hit-reaction render draws an icon above the unit and lowers this by one
     * per drawn frame.
     */
    int flashTimer;
    int[] lastOffset = new int[2];
    /**
     * Set to 20 by takeHit and lowered once per tick in the hit states. render uses it to pick the
     * recoil sprite (above 16) and the impact overlay (10 and up).
     */
    private int stateTimer = 0;
    /**
     * Frame counter of the wait state, compared with the frame count of game.bannerSprite.
     */
    private int animFrame = 0;
    /**
     * Holds the HP change of the latest hit from takeHit; it is cleared when the hit reaction
     * ends.
     */
    int currentSkill = 0;
    /**
     * Value queued by performAttack or performItem and applied later in animate: on the attack's
     * impact frames, or on tick 4 of the item state.
     */
    private int pendingValue = 0;
    /**
     * Set to 20 when a skill starts, counted down during the wind-up frames and set to -1 once the
     * wind-up row ends.
     */
    private int rageCharge = 0;
    /**
     * Set to 10 by performSkill. The finishing block lowers it by one per tick, so the skill ends
     * after ten passes, and reflection and type-6 healing run only on the first pass, when it is
     * still 10.
     */
    private int comboCount = 0;
    boolean flashing;
    /**
     * Skill visual built by performSkill, driven by the state-6 branch of animate, and released
     * and nulled when the skill ends.
     */
    SkillBar skillEffect = null;
    /**
     * initLevel and levelUp write it.
     */
    int level = 0;
    /**
     * Reduced by experienceNeeded on each levelUp and never below 0.
     */
    int experience = 0;
    int experienceNeeded = 0;
    /**
     * Thirty skill slots. Column 0 holds the skill id or -1 for an empty slot, and learnSkill sets
     * column 1 to 1 and column 3 to 0.
     */
    int[][] learnedSkills = new int[30][4];
    boolean alive;

    /**
     * Weapon, applied before the equipment slots in every stat rebuild; null means no weapon
     * bonus.
     */
    SkillNode weapon;
    /**
     * Equipment slots in step with equipmentIds, both sized by clearEquipment from
     * SkillNode.getAvailableIndices; null slots add nothing.
     */
    SkillNode[] equipments;
    int[] equipmentIds;

    /**
     * Every action starter sets this to -1. animate lowers it by 2 per tick only while it is 0 or
     * more.
     */
    private int actionIndex;
    int skillCount;
    /**
     * side selects the slide arrays for advance and retreat: -1 means heroSlide, and any other
     * value means enemySlide.
     */
    int bonusA, side, bonusB;
    static boolean paused = false;
    /**
     * Animation row: 0 is the ready or wind-up row and 1 the strike row, as the attack and skill
     * states switch between them.
     */
    int frame;
    /**
     * Sub-frame for the phase-5 overlay and for the dying overlay in render.
     */
    private int animIndex;
    /**
     * When set on an idle, living unit, render plays game.battle.animation over it and then ends
     * the battle.
     */
    boolean dying;
    /**
     * Column within the current animation row; the states advance it and compare it with the row's
     * frame count.
     */
    int phaseTimer;
    /**
     * Set once the skill's strike row has played through; while it is true, animate runs the
     * effect-application block once per tick.
     */
    private boolean finishing;
    /**
     * After a skill, true routes the unit through the 12-tick hold of phase 6 before recovery;
     * false goes straight to phase 4.
     */
    private boolean fromPlayer;
    /**
     * status and buff exclude each other: the skill-finish code sets one and clears the other,
     * then recalcAll applies the buff.
     */
    StatusEffect status;
    StatusEffect buff;
    boolean[] flags;
    boolean ready;
    /**
     * Copied into each DamageNumber by addEffect, so it must be set before the HP change is
     * applied.
     */
    private boolean critical;
    /**
     * Sub-step of the current phased action, shared by all units. Every starter of a phased state
     * resets it to 0 together with phaseCounter.
     */
    private static int phase;
    static int phaseCounter = 0;
    /**
     * Set to 10 when an immune team is struck by effect type 3 or 26. While it is positive, render
     * draws a marker and lowers it per drawn frame, and new statuses from the skill-finish block
     * are refused.
     */
    int stunTimer;
    /**
     * Three-slot flash request written by the hit-reaction render: slot 0 is set to 1, and slots 1
     * and 2 give the point to flash.
     */
    static int[] flashRequest;

    static {
        // unused layout table
        int[][] layout = new int[3][];
        int[] first = new int[4];
        first[2] = 8;
        first[3] = 14;
        layout[0] = first;
        int[] second = new int[4];
        second[0] = 8;
        second[2] = 25;
        second[3] = 14;
        layout[1] = second;
        int[] third = new int[4];
        third[0] = 33;
        third[2] = 23;
        third[3] = 8;
        layout[2] = third;
        flashRequest = new int[3];
    }

    /**
     * Sets stats for unit.level in one step: each base value from loadStats plus its growth times
     * (level - 1), doubled when game.rewardDone is true, for every team. For example, growthA at
     * level 10 adds 28*9 = 252 HP, or 504 doubled. The current stats are then rebuilt in the same
     * order recalcAll uses, without the buff step.
     */
    static void applyLevelStats(BattleUnit unit) {
        int[] base = loadStats(unit.team, unit.game);
        int[] growthA = {28, 9, 5, 5, 4, 1, 2};
        int[] growthB = {30, 7, 11, 11, 7, 2, 4};
        int[] growthC = {12, 9, 7, 7, 3, 1, 2};
        int[] growth = null;
        // Teams below 3 use growthA when scrollOffset is 1 and growthC when it is 2. Teams 3 and
        // up, and any team when scrollOffset is 0, use growthB.
        if (unit.team < 3 && unit.game.scrollOffset != 0) {
            if (unit.game.scrollOffset == 1) {
                growth = growthA;
            } else if (unit.game.scrollOffset == 2) {
                growth = growthC;
            }
        } else {
            growth = growthB;
        }

        // The growth arrays are new on each call, so scaling them in place never carries over to a
        // later call; level 1 multiplies every entry by 0.
        for (byte i = 0; i < growth.length; i++) {
            growth[i] *= unit.level - 1;
            if (unit.game.rewardDone) {
                growth[i] <<= 1;
            }
        }

        unit.baseMaxHp = base[0] + growth[0];
        unit.baseMaxMp = base[1] + growth[1];
        unit.baseAttack = base[2] + growth[2];
        unit.baseDefense = base[3] + growth[3];
        unit.baseAgility = base[4] + growth[4];
        unit.baseDodge = base[5] + growth[5];
        unit.baseHit = base[6] + growth[6];
        // applyBaseStats must run first, because it overwrites the current stats from the base
        // values. The multipliers, equipment and style bonus must follow it or they would be lost.
        applyBaseStats(unit, false);
        applyBaseMultipliers(unit);
        if (unit.weapon != null) {
            applyEquipment(unit, unit.weapon);
        }

        for (int i = 0; i < unit.equipments.length; i++) {
            applyEquipment(unit, unit.equipments[i]);
        }

        if (unit.team < 3) {
            applyStyleBonus(unit);
        }

        // Earlier steps can push HP or MP below zero, for example when the base maximum drops
        // below the missing amount, so both are clamped here.
        if (unit.hp < 0) {
            unit.hp = 0;
        }

        if (unit.mp < 0) {
            unit.mp = 0;
        }
    }

    /**
     * Returns the sprite sheet for the given unitData index, built on first use and cached on the
     * shared MonsterImage entry. Units that share a startFrame therefore share one Animation until
     * releaseImages disposes it.
     */
    public static Animation getSpriteSheet(int index, GameScreen game) {
        FrameData data = unitData[index];
        MonsterImage entry = SkillLevelTable.findEntry(data.startFrame);
        if (entry.anim == null) {
            entry.anim = new Animation(entry.source);
        }

        return entry.anim;
    }

    /**
     * Same lookup as getSpriteSheet, but with a separate cache built with the extra constructor
     * argument 0. The hit-reaction render states draw this sheet.
     */
    public static Animation getSpriteSheetAlt(int index, GameScreen game) {
        FrameData data = unitData[index];
        MonsterImage entry = SkillLevelTable.findEntry(data.startFrame);
        if (entry.altAnim == null) {
            entry.altAnim = new Animation(entry.source, 0);
        }

        return entry.altAnim;
    }

    /**
     * Scales current stats by percentages indexed with skillLevels. Row 3 scales both max HP and
     * max MP by slot 0, and row 4 scales both dodge and hit by slot 4. For example, attack 200
     * with skillLevels[1] = 2 becomes 200*160/100 = 320; division truncates.
     */
    private static void applyBaseMultipliers(BattleUnit unit) {
        int[][] multipliers = {{100, 130, 160, 190, 220, 250}, {100, 125, 150, 175, 200, 225},
                {100, 125, 150, 175, 200, 225}, {100, 120, 140, 160, 180, 200}, {100, 140, 180, 220, 260, 300}};
        unit.attack = unit.attack * multipliers[0][unit.skillLevels[1]] / 100;
        unit.defense = unit.defense * multipliers[1][unit.skillLevels[2]] / 100;
        unit.agility = unit.agility * multipliers[2][unit.skillLevels[3]] / 100;
        // Current HP and MP move by the same amount as their maxima, so the missing amount is
        // kept: max 500 and HP 450 at level 1 (120%) become max 600 and HP 550.
        int oldMax = unit.maxHp;
        unit.maxHp = unit.maxHp * multipliers[3][unit.skillLevels[0]] / 100;
        unit.hp += unit.maxHp - oldMax;
        oldMax = unit.maxMp;
        unit.maxMp = unit.maxMp * multipliers[3][unit.skillLevels[0]] / 100;
        unit.mp += unit.maxMp - oldMax;
        unit.dodge = unit.dodge * multipliers[4][unit.skillLevels[4]] / 100;
        unit.hit = unit.hit * multipliers[4][unit.skillLevels[4]] / 100;
    }

    /**
     * Builds display text for upgrade slot index. The current-level part appears only above level
     * 0, and the next-level part only below level 5, so level 0 shows only the next step and level
     * 5 only the current one. For example, slot 1 at level 2 shows 50 now and 75 next.
     */
    public static String describeUpgrade(BattleUnit unit, int index) {
        int[][] bonusTable = new int[][]{new int[6], new int[6], new int[6], new int[6], new int[6]};
        bonusTable[0][1] = 30;
        bonusTable[0][2] = 60;
        bonusTable[0][3] = 90;
        bonusTable[0][4] = 120;
        bonusTable[0][5] = 150;
        bonusTable[1][1] = 25;
        bonusTable[1][2] = 50;
        bonusTable[1][3] = 75;
        bonusTable[1][4] = 100;
        bonusTable[1][5] = 125;
        bonusTable[2][1] = 25;
        bonusTable[2][2] = 50;
        bonusTable[2][3] = 75;
        bonusTable[2][4] = 100;
        bonusTable[2][5] = 125;
        bonusTable[3][1] = 20;
        bonusTable[3][2] = 40;
        bonusTable[3][3] = 60;
        bonusTable[3][4] = 80;
        bonusTable[3][5] = 100;
        bonusTable[4][1] = 40;
        bonusTable[4][2] = 80;
        bonusTable[4][3] = 120;
        bonusTable[4][4] = 160;
        bonusTable[4][5] = 200;
        String[] effectNames = new String[]{"提升气血、内力", "提升力量", "提升智慧", "提升防御", "提升敏捷、潜力"};
        String description = "";
        if (unit.skillLevels[index] > 0) {
            description = new StringBuffer(String.valueOf(description)).append("当前等级#").append(unit.skillLevels[index])
                    .append("/,效果").append(effectNames[index]).append("#")
                    .append(bonusTable[index][unit.skillLevels[index]]).append("%/。").toString();
        }

        if (unit.skillLevels[index] < 5) {
            int nextLevel = unit.skillLevels[index] + 1;
            // The number shown in the next-level text is nextLevel itself, so it grows by one for
            // each level.
            description = new StringBuffer(String.valueOf(description)).append("&升下一级需要#").append(nextLevel)
                    .append("/个云光灵石,下一等级效果").append(effectNames[index]).append("#")
                    .append(bonusTable[index][unit.skillLevels[index] + 1]).append("%/。").toString();
        }

        return description;
    }

    /**
     * One-line summary for slot index at its current level. It shows the bonus from the table and
     * repeats the level as a count; at level 0 the bonus is 0.
     */
    public static String describeUsage(BattleUnit unit, int index) {
        int[][] bonusTable = new int[][]{new int[6], new int[6], new int[6], new int[6], new int[6]};
        bonusTable[0][1] = 30;
        bonusTable[0][2] = 60;
        bonusTable[0][3] = 90;
        bonusTable[0][4] = 120;
        bonusTable[0][5] = 150;
        bonusTable[1][1] = 25;
        bonusTable[1][2] = 50;
        bonusTable[1][3] = 75;
        bonusTable[1][4] = 100;
        bonusTable[1][5] = 125;
        bonusTable[2][1] = 25;
        bonusTable[2][2] = 50;
        bonusTable[2][3] = 75;
        bonusTable[2][4] = 100;
        bonusTable[2][5] = 125;
        bonusTable[3][1] = 20;
        bonusTable[3][2] = 40;
        bonusTable[3][3] = 60;
        bonusTable[3][4] = 80;
        bonusTable[3][5] = 100;
        bonusTable[4][1] = 40;
        bonusTable[4][2] = 80;
        bonusTable[4][3] = 120;
        bonusTable[4][4] = 160;
        bonusTable[4][5] = 200;
        String[] effectNames = new String[]{"提升气血、内力", "提升力量", "提升智慧", "提升防御", "提升敏捷、潜力"};
        return new StringBuffer(String.valueOf(effectNames[index])).append(bonusTable[index][unit.skillLevels[index]])
                .append("%,使用了").append(unit.skillLevels[index]).append("个云光灵石。").toString();
    }

    /**
     * Linear search that returns the first slot whose id equals equipmentId, or -1 if none does.
     */
    static int indexOfEquipment(BattleUnit unit, int equipmentId) {
        int found = -1;

        for (int i = 0; i < unit.equipmentIds.length; i++) {
            if (unit.equipmentIds[i] == equipmentId) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Teams below 3 jump straight to the level through applyLevelStats. Other teams start from the
     * level-1 table values and step through levelUp, adding one growth row per level. A level
     * of 1 or less leaves the table values as they are.
     */
    static void initLevel(BattleUnit unit, int level, boolean unused) {
        // This branch returns before the table values are loaded, because applyLevelStats loads
        // them itself.
        if (unit.team < 3) {
            unit.level = level;
            applyLevelStats(unit);
            return;
        }
        unit.level = 1;
        int[] base = loadStats(unit.team, unit.game);
        unit.baseMaxHp = base[0];
        unit.baseMaxMp = base[1];
        unit.baseAttack = base[2];
        unit.baseDefense = base[3];
        unit.baseAgility = base[4];
        unit.baseDodge = base[5];
        unit.baseHit = base[6];
        // HP and MP start at 0 in a new unit, so applyBaseStats with keepCurrent false fills both
        // to their maxima.
        applyBaseStats(unit, false);

        // levelUp returns early only for teams below 3 at maxLevel, and this branch handles only
        // team 3 and up, so every pass raises the level by one until it reaches the target.
        while (unit.level < level) {
            levelUp(unit);
        }
    }

    /**
     * Resets the weapon and rebuilds both equipment arrays at the length of the available index
     * list: ids are copied in order and every equipment slot starts null.
     */
    private static void clearEquipment(BattleUnit unit) {
        unit.weapon = null;
        int[] indices = SkillNode.getAvailableIndices();
        unit.equipmentIds = new int[indices.length];
        unit.equipments = new SkillNode[indices.length];

        for (int i = 0; i < indices.length; i++) {
            unit.equipmentIds[i] = indices[i];
        }
    }

    /**
     * Starts at level 1 with no style (-1), so applyStyleBonus adds nothing. All skill slots start
     * empty, and experienceNeeded is derived from level 1.
     */
    public BattleUnit(GameScreen game, int team) {
        this.alive = true;
        this.actionIndex = -1;
        this.skillCount = 0;
        this.bonusA = this.side = this.bonusB = 0;
        this.frame = this.animIndex = this.phaseTimer = 0;
        this.finishing = this.fromPlayer = false;
        this.status = this.buff = null;
        // Two flags, both set false below.
        this.flags = new boolean[2];

        this.ready = false;
        this.critical = false;
        this.damageNumbers = new Vector();

        this.flashing = false;
        this.ready = false;
        this.bonusB = 0;
        this.dying = false;
        this.skillCount = 0;
        this.bonusA = 0;
        this.orderX = 0;

        for (int i = 0; i < this.flags.length; i++) {
            this.flags[i] = false;
        }

        this.styleType = -1;
        // clearEquipment runs here, so equipments is never null and the stat rebuild loops can
        // iterate it at once.
        clearEquipment(this);
        this.game = game;
        this.team = team;
        this.acted = false;
        this.level = 1;

        for (int i = 0; i < this.learnedSkills.length; i++) {
            this.learnedSkills[i][0] = -1;
        }

        this.alive = true;
        this.inBattle = false;
        this.experience = 0;
        // Set from level 1 so the first levelUp subtracts the level-1 requirement.
        this.experienceNeeded = GameScreen.experienceNeeded(this.level);
    }

    /**
     * Records a floating number and then adds value to HP through applyHp, so positive values heal
     * and negative values damage. The number takes the critical flag held at the moment of the
     * call.
     */
    private static void addEffect(BattleUnit unit, int value) {
        DamageNumber dmg = new DamageNumber();
        dmg.critical = unit.critical;
        dmg.value = value;
        unit.damageNumbers.addElement(dmg);
        applyHp(unit, value);
    }

    /**
     * Returns 1 as soon as any slot holds a skill id, otherwise 0.
     */
    static int hasAnySkill(BattleUnit unit) {
        for (int i = 0; i < unit.learnedSkills.length; i++) {
            if (unit.learnedSkills[i][0] != -1) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Raises the level by one, awards a skill at certain levels and adds one growth row to
     * current, max and base stats together. Because current and max rise by the same gain, missing
     * HP and MP stay the same. For example, growthB adds 30 HP, 7 MP, 11 attack, 11 defense, 7
     * agility, 2 dodge and 4 hit.
     */
    static void levelUp(BattleUnit unit) {
        if (unit.team < 3 && unit.level == maxLevel) {
            return;
        }

        unit.level++;

        BattleUnit self = unit;

        // Awards a skill at levels 5, 10, 15 and 20 for teams 0 to 2, with id level/5 + team*5.
        // Team 1 reaching level 10 gets id 2 + 5 = 7. A message is shown only when the skill is
        // new.
        if (unit.level % 5 == 0 && self.level <= 20 && self.team <= 2) {
            int skillId = self.level / 5 + self.team * 5;

            if (!hasSkill(self, skillId)) {
                GameScreen.startMessage(new StringBuffer(String.valueOf(getName(self.team))).append("获得技能")
                        .append(SkillBar.getDescription(skillId, self.game)).toString(), null);
                learnSkill(self, skillId, 1);
            }
        }

        // Experience is reduced by the previous level's need before experienceNeeded is recomputed
        // for the new level. Swapping these lines would use the new rate.
        unit.experience -= unit.experienceNeeded;
        if (unit.experience < 0) {
            unit.experience = 0;
        }

        // For example, 150 experience against a need of 100 leaves 50, and the need is then
        // recomputed for the new level.
        unit.experienceNeeded = GameScreen.experienceNeeded(unit.level);

        int[] growthA = {28, 9, 5, 5, 4, 1, 2};
        int[] growthB = {30, 7, 11, 11, 7, 2, 4};
        int[] growthC = {12, 9, 7, 7, 3, 1, 2};
        int[] growth = null;

        // The same table choice as applyLevelStats: growthA or growthC by scrollOffset for teams
        // below 3, and growthB otherwise.
        if (unit.team < 3 && unit.game.scrollOffset != 0) {
            if (unit.game.scrollOffset == 1) {
                growth = growthA;
            } else if (unit.game.scrollOffset == 2) {
                growth = growthC;
            }
        } else {
            growth = growthB;
        }

        for (int i = 0; i < growth.length; i++) {
            int gain = growth[i];
            // Unlike applyLevelStats, the doubling here applies only to teams below 3.
            if (unit.game.rewardDone && unit.team < 3) {
                gain <<= 1;
            }

            switch (i) {
                case 0:
                    unit.hp += gain;
                    unit.maxHp += gain;
                    unit.baseMaxHp += gain;
                    break;
                case 1:
                    unit.mp += gain;
                    unit.maxMp += gain;
                    unit.baseMaxMp += gain;
                    break;
                case 2:
                    unit.attack += gain;
                    unit.baseAttack += gain;
                    break;
                case 3:
                    unit.defense += gain;
                    unit.baseDefense += gain;
                    break;
                case 4:
                    unit.agility += gain;
                    unit.baseAgility += gain;
                    break;
                case 5:
                    unit.dodge += gain;
                    unit.baseDodge += gain;
                    break;
                case 6:
                    unit.hit += gain;
                    unit.baseHit += gain;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the frameCount field of the unitData entry at index.
     */
    static int getUnitLevel(int index) {
        return unitData[index].frameCount;
    }

    /**
     * Linear scan of column 0. Empty slots hold -1, so asking for -1 returns true whenever any
     * slot is free.
     */
    static boolean hasSkill(BattleUnit unit, int skillId) {
        for (int i = 0; i < unit.learnedSkills.length; i++) {
            if (skillId == unit.learnedSkills[i][0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores skillId in the first empty slot and returns true. It returns false when 30 skills are
     * counted, when the skill is already known, or when no slot is free.
     */
    static boolean learnSkill(BattleUnit unit, int skillId, int level) {
        if (unit.skillCount >= 30) {
            return false;
        }

        if (hasSkill(unit, skillId)) {
            return false;
        }

        for (int i = 0; i < unit.learnedSkills.length; i++) {
            if (unit.learnedSkills[i][0] == -1) {
                unit.learnedSkills[i][0] = skillId;
                unit.learnedSkills[i][1] = 1;
                unit.learnedSkills[i][3] = 0;
                if (unit.skillCount <= 30) {
                    unit.skillCount++;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the skill action. It optionally places the caster, builds a SkillBar whose sprite
     * layout comes from the skill's script templates, and then switches the unit to state 6 with
     * fresh counters. The unit's fields are set after the sprites are built, so animate sees a
     * complete SkillBar on its first tick.
     */
    static void performSkill(BattleUnit unit, int skillId, StatusEffect[] skillList, int skillLevel, BattleUnit[] targets,
            int side, boolean critical, boolean fromPlayer) {
        unit.frame = 0;
        if (GameScreen.exitFlag) {
            // With exitFlag set, the active hero is placed by the first target's team: team 0 uses
            // row 1, team 1 row 0 and team 2 row 2, giving posY 132 + row*50; row 2 gives 232.
            // Other casters take spawnZ and spawnW.
            if (unit == unit.game.activeHero) {
                int row = 0;
                if (targets[0].team == 0) {
                    row = 1;
                } else if (targets[0].team == 1) {
                    row = 0;
                } else if (targets[0].team == 2) {
                    row = 2;
                }

                unit.posX = unit.game.spawnX;
                unit.posY = 82 + row * 50 + 50;
            } else {
                unit.posX = unit.game.spawnZ;
                unit.posY = unit.game.spawnW;
            }
        } else {
            unit.frame = 0;
        }

        unit.critical = critical;
        unit.skillEffect = null;
        unit.skillEffect = new SkillBar(unit.game, skillId, skillLevel);
        SkillBar bar = unit.skillEffect;
        // Skill sprites face right for the active hero and left for anyone else.
        int direction = unit == unit.game.activeHero ? 1 : -1;
        bar.targets = targets;
        bar.rootNode = new SceneNode(bar.game);
        SceneNode root = bar.rootNode;
        String nodeList = SkillInfo.getScript(bar.skillId);

        // Counting commas sizes the child array: a script with two commas gets three child slots.
        int start = 0;
        int commaCount = 0;
        for (byte i = 0; i < nodeList.length(); i++) {
            if (nodeList.substring(i, i + 1).equals(",")) {
                commaCount++;
            }
        }

        root.children = new SceneNode[commaCount + 1];

        // parse each comma-separated node template
        int parsed = 0;
        int nodeCount;
        while (true) {
            int end;
            // The last key runs to the end of the script, since no comma follows it.
            if ((end = nodeList.indexOf(",", start)) == -1) {
                end = nodeList.length();
            }
            String key = nodeList.substring(start, end);
            start = end + 1;
            String template;
            // A missing or empty template ends parsing with nodeCount 0, so no sprites are built
            // even if earlier keys parsed; the children already stored stay on the root.
            if ((template = GameScreen.display.getTemplate(key)) == null || template.equals("")) {
                nodeCount = 0;
                break;
            }

            // The tags read from the init block are the name of the tile animation, one alignment
            // flag, the myOwn flag and the numeric count and frame values. Each value is read from
            // just after its colon up to the next CRLF.
            int initStart = template.indexOf("<init>", 0);
            String init = template.substring(initStart + 1, template.indexOf("</init>", initStart));
            SceneNode node = new SceneNode(root.owner);
            int nameStart = init.indexOf(":", init.indexOf("@name:", 0));
            node.tile = new Animation(init.substring(nameStart + 1, init.indexOf("\r\n", nameStart)));
            // The alignment checks run in order and each match overwrites the previous one, so
            // with several flags present the last one tested wins, with randomall highest.
            if (init.indexOf("@middle", 0) != -1) {
                node.alignment = "middle";
            }

            if (init.indexOf("@randomtop!", 0) != -1) {
                node.alignment = "randomTop";
            }

            if (init.indexOf("@randombottom!", 0) != -1) {
                node.alignment = "randomBottom";
            }

            if (init.indexOf("@randommiddle!", 0) != -1) {
                node.alignment = "randomMiddle";
            }

            if (init.indexOf("@randomtopleft!", 0) != -1) {
                node.alignment = "randomTopLeft";
            }

            if (init.indexOf("@randomall", 0) != -1) {
                node.alignment = "randomall";
            }

            if (init.indexOf("@myOwn", 0) != -1) {
                node.active = true;
            }

            // count becomes the node's delay, the number of sprites per target per skill level;
            // frame becomes elapsed, the stagger in ticks between those sprites.
            int countStart = init.indexOf(":", init.indexOf("@count", 0));
            node.delay = Integer.parseInt(init.substring(countStart + 1, init.indexOf("\r\n", countStart)));
            int frameStart = init.indexOf(":", init.indexOf("@frame", 0));
            node.elapsed = Integer.parseInt(init.substring(frameStart + 1, init.indexOf("\r\n", frameStart)));
            root.children[parsed] = node;
            parsed++;
            // When no comma follows the current key, it was the last one and nodeCount becomes the
            // number of nodes parsed.
            if (nodeList.indexOf(",", end) == -1) {
                nodeCount = parsed;
                break;
            }
        }

        // Direction and state are reset for each node. State 2 keeps the SkillBar waiting until
        // the first impact frame in animate switches it to 1.
        for (byte n = 0; n < nodeCount; n++) {
            bar.direction = direction;
            bar.state = 2;
            // delay*level sprites per target. With delay 3, level 2 and two targets that is 12
            // sprites, and each target's lifetimes are 0, elapsed, 2*elapsed and so on, so they
            // start one after another.
            bar.items = new Sprite[bar.rootNode.children[n].delay * bar.level * bar.targets.length];
            // myOwn nodes flip the facing, which only matters for the randomTopLeft offset below.
            if (bar.rootNode.children[n].active) {
                if (bar.direction == -1) {
                    bar.direction = 1;
                } else if (bar.direction == 1) {
                    bar.direction = -1;
                }
            }

            for (int slot = 0; slot < bar.targets.length; slot++) {
                for (int i = 0; i < bar.rootNode.children[n].delay * bar.level; i++) {
                    Sprite sprite = new Sprite();
                    sprite.lifetime = i * bar.rootNode.children[n].elapsed;
                    bar.items[slot * bar.rootNode.children[n].delay * bar.level + i] = sprite;
                    BattleUnit target = bar.targets[slot];
                    SceneNode node = bar.rootNode.children[n];
                    int x = target.posX;
                    int y = target.posY;
                    int width = target.frameWidth;
                    int height = target.frameHeight;
                    // Middle sprites sit on the target's anchor. The random modes add a random
                    // offset up to the width, and randomall adds up to two thirds of the height
                    // vertically; with height 60 that bound is 40. randomBottom adds 2h/3 and
                    // randomMiddle adds h/2.
                    if (!node.alignment.equals("middle")) {
                        if (node.alignment.equals("randomall")) {
                            x += ImageUtil.randomInt(GameScreen.random, width);
                            y += ImageUtil.randomInt(GameScreen.random, height / 3 << 1);
                        } else if (node.alignment.equals("randomTop")) {
                            x += ImageUtil.randomInt(GameScreen.random, width);
                        } else if (node.alignment.equals("randomBottom")) {
                            x += ImageUtil.randomInt(GameScreen.random, width);
                            y += height / 3 << 1;
                        } else if (node.alignment.equals("randomMiddle")) {
                            x += ImageUtil.randomInt(GameScreen.random, width);
                            y += height / 2;
                        } else if (node.alignment.equals("randomTopLeft") && bar.direction == -1) {
                            x += width;
                        }
                    }

                    sprite.screenX = x;
                    sprite.screenY = y;
                }
            }
        }

        // rageCharge 20 and comboCount 10 start the wind-up and finishing counters that the
        // state-6 branch of animate counts down.
        unit.state = 6;
        unit.rageCharge = 20;
        unit.comboCount = 10;
        unit.skills = skillList;
        unit.currentSkill = 0;
        unit.phaseTimer = 0;
        phase = 0;
        phaseCounter = 0;
        unit.actionIndex = -1;
        unit.fromPlayer = fromPlayer;
        unit.side = side;
    }

    /**
     * Starts a retreat that uses the enemySlide side, because side is not -1.
     */
    static void setAttackState(BattleUnit unit, int unused) {
        unit.side = 1;
        unit.actionIndex = -1;
        unit.state = 4;
    }

    /**
     * Puts every non-null unit into the celebration state with fresh frame timers. The shared
     * phase is reset once, so all units step through the celebration together.
     */
    static void celebrate(BattleUnit[] units) {
        phase = 0;
        phaseCounter = 0;

        for (byte i = 0; i < units.length; i++) {
            if (units[i] != null) {
                units[i].state = 12;
                units[i].frame = 0;
                units[i].phaseTimer = 0;
            }
        }
    }

    /**
     * Starts an advance. animate adds 15 per tick to the unit's slide offset on the side that side
     * selects.
     */
    static void setMoveState(BattleUnit unit, int side) {
        unit.side = side;
        unit.actionIndex = -1;
        unit.state = 7;
    }

    /**
     * Returns the unit to idle and clears the per-action flags. The static phase counters are left
     * unchanged because other units may be using them.
     */
    static void resetState(BattleUnit unit) {
        unit.actionIndex = -1;
        unit.rageCharge = 0;
        unit.state = 0;
        unit.frame = 0;
        unit.phaseTimer = 0;
        unit.inBattle = false;
        unit.fromPlayer = false;
        unit.critical = false;
    }

    /**
     * Queues value, applied as an HP change, to hit the opponent on the impact frames of the
     * attack row. It resets the shared phase counters, so it should not overlap another phased
     * action.
     */
    static void performAttack(BattleUnit unit, int value, boolean critical, int side, boolean fromPlayer) {
        phase = 0;
        phaseCounter = 0;
        unit.critical = critical;
        unit.actionIndex = -1;
        unit.state = 1;
        unit.side = side;
        unit.fromPlayer = fromPlayer;
        unit.pendingValue = value;
        unit.frame = 0;
        unit.phaseTimer = 0;
    }

    /**
     * Starts the hit reaction and applies value to HP at once through addEffect. It also sets
     * game.hitFlag, which the hit-reaction render reads to request a flash. Effect types 3 and 26
     * are cleared as a status by being hit.
     */
    private static void takeHit(BattleUnit unit, int value, StatusEffect effect, boolean highlight) {
        unit.game.hitFlag = highlight;
        unit.critical = highlight;
        if (unit.status != null && (unit.status.effectType == 3 || unit.status.effectType == 26)) {
            unit.status = null;
        }

        unit.inBattle = true;
        unit.state = 2;
        unit.stateTimer = 20;
        unit.currentSkill = value;
        addEffect(unit, unit.currentSkill);
    }

    /**
     * Enters the wait state, which plays bannerSprite and then returns to idle.
     */
    static void startWait(BattleUnit unit) {
        unit.actionIndex = -1;
        unit.state = 3;
        unit.animFrame = 0;
    }

    /**
     * Advances one tick of the unit's current state. Timing mixes the shared phaseCounter, the
     * unit's own timers and the global GameScreen.animFrame. Frame steps that test animFrame % 3 >
     * 0 happen on two of every three values, so rows play at about two thirds of the tick rate.
     */
    public static void animate(BattleUnit self) {
        states:
        switch (self.state) {
            case 1: {
                BattleUnit attacker = self;
                // Lead-in of the attack: phase 0 lasts 2 ticks (phaseCounter 10, then 20), phase 1
                // lasts 7 ticks (over 6) and phase 2 lasts 6 ticks (over 5). Then the strike row
                // starts at frame 1.
                if (phase == 0) {
                    if ((phaseCounter += 10) >= 20) {
                        phaseCounter = 0;
                        phase = 1;
                    }
                    break;
                }
                if (phase == 1) {
                    if (++phaseCounter > 6) {
                        phaseCounter = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2) {
                    if (++phaseCounter > 5) {
                        phaseCounter = 0;
                        attacker.phaseTimer = 0;
                        phase = 3;
                        attacker.frame = 1;
                    }
                    break;
                }
                // phaseTimer advances on two of every three animFrame values. On each tick that
                // advances onto a frame with a non-empty hit box, the opponent takes pendingValue.
                // The attacker must be activeHero or activeEnemy.
                if (phase == 3) {
                    phaseCounter++;
                    boolean advanced = false;
                    if (GameScreen.animFrame % 3 > 0) {
                        attacker.phaseTimer++;
                        advanced = true;
                    }

                    FrameSize hitBox;
                    if ((hitBox = Animation.getFrame(getSpriteSheet(attacker.team, attacker.game), attacker.frame,
                            attacker.phaseTimer)) != null && hitBox.width > 0 && hitBox.height > 0 && advanced) {
                        attacker.game.shakeTicks = 5;
                        if (attacker == attacker.game.activeHero) {
                            takeHit(attacker.game.activeEnemy, attacker.pendingValue, null, attacker.critical);
                        } else if (attacker == attacker.game.activeEnemy) {
                            takeHit(attacker.game.activeHero, attacker.pendingValue, null, attacker.critical);
                        }
                    }

                    // Once the strike row has played through, the unit returns to row 0 and phase
                    // 4, the recovery handled below.
                    if (attacker.phaseTimer >= Animation.getFrameCount(getSpriteSheet(attacker.team, attacker.game),
                            attacker.frame)) {
                        attacker.phaseTimer = 0;
                        phase = 4;
                        attacker.frame = 0;
                    }
                    break;
                }
                // Plays one pass of the current row at one step per two animFrame values, then
                // returns to the strike in phase 3.
                if (phase == 5) {
                    if (GameScreen.animFrame % 2 == 0) {
                        phaseCounter++;
                    }

                    attacker.animIndex = phaseCounter
                            % Animation.getFrameCount(getSpriteSheet(attacker.team, attacker.game), attacker.frame);
                    if (phaseCounter >= Animation.getFrameCount(getSpriteSheet(attacker.team, attacker.game),
                            attacker.frame)) {
                        phaseCounter = 0;
                        phase = 3;
                        attacker.frame = 1;
                        attacker.animIndex = 0;
                    }
                    break;
                }
                // Recovery: single-frame rows step only when animFrame is a multiple of 20, so a
                // one-frame row is held rather than flickering.
                if (Animation.getFrameCount(getSpriteSheet(attacker.team, attacker.game), attacker.frame) <= 1) {
                    if (GameScreen.animFrame % 20 == 0) {
                        attacker.phaseTimer++;
                    }
                } else if (GameScreen.animFrame % 3 > 0) {
                    attacker.phaseTimer++;
                }

                if (attacker.phaseTimer >= Animation.getFrameCount(getSpriteSheet(attacker.team, attacker.game),
                        attacker.frame)) {
                    // defender is null unless the attacker is activeHero or activeEnemy, and it is
                    // dereferenced below.
                    BattleUnit defender = null;
                    if (attacker == attacker.game.activeHero) {
                        defender = attacker.game.activeEnemy;
                    } else if (attacker == attacker.game.activeEnemy) {
                        defender = attacker.game.activeHero;
                    }

                    // Reflection at the end of the attack: type 25 returns the defender's full
                    // attack, and type 28 returns defense*percent/100, so defense 80 at 50 percent
                    // deals 40 back to the attacker.
                    if (defender.status != null
                            && (defender.status.effectType == 25 || defender.status.effectType == 28)) {
                        int reflected;
                        if (defender.status.effectType == 25) {
                            reflected = defender.attack;
                        } else {
                            reflected = defender.defense * defender.status.percent / 100;
                        }

                        addEffect(attacker, -reflected);
                    }

                    resetState(attacker);
                }
                break;
            }
            // Hit reaction: the frames loop while stateTimer runs down from the 20 set by
            // takeHit. Then a living unit goes idle and a dead one goes to startWait or, for
            // heroes when the conditions hold, to the alert dialog.
            case 2:
            case 5:
            case 9: {
                BattleUnit target = self;
                // The hit frames loop: phaseTimer wraps to 0 at the end of the row, while
                // stateTimer alone decides when the reaction ends.
                if (GameScreen.animFrame % 3 > 0) {
                    target.phaseTimer++;
                    if (target.phaseTimer >= Animation.getFrameCount(getSpriteSheet(target.team, target.game),
                            target.frame)) {
                        target.phaseTimer = 0;
                    }
                }

                target.stateTimer--;
                if (target.stateTimer <= 0) {
                    target.game.hitFlag = false;
                    target.currentSkill = 0;

                    if (target.alive) {
                        resetState(target);
                        break;
                    }
                    if (target.game.heroList.indexOf(target) != -1) {
                        if (GameScreen.state != 8 && target.game.offerRevive && !target.game.anyHeroQueued()) {
                            AlertDialog.show(target);
                            break;
                        }
                        startWait(target);
                        break;
                    }
                    startWait(target);
                }
                break;
            }
            // Plays bannerSprite row 0 once. With n frames the wait lasts n+1 ticks, the last of
            // which resets the unit to idle.
            case 3: {
                BattleUnit npc = self;
                if (self.animFrame < Animation.getFrameCount(npc.game.bannerSprite, 0)) {
                    npc.animFrame++;
                    break;
                }
                npc.animFrame = 0;
                resetState(npc);
                break;
            }
            // Retreat: the offset drops by 10 per tick and the unit resets only when it goes below
            // 0. For example, 30 goes to 20, 10, 0 and then -10, which is clamped, so it takes 4
            // ticks. side -1 selects the heroSlide side; any other value selects enemySlide and
            // also clears attacking.
            case 4: {
                BattleUnit ally = self;
                if (self.side == -1) {
                    int index = ally.game.slotOf(ally, true);
                    ally.game.heroSlide[index] -= 10;
                    if (ally.game.heroSlide[index] < 0) {
                        ally.game.heroSlide[index] = 0;
                        resetState(ally);
                    }
                    break;
                }
                int index = ally.game.slotOf(ally, false);
                ally.game.enemySlide[index] -= 10;
                if (ally.game.enemySlide[index] < 0) {
                    ally.game.enemySlide[index] = 0;
                    ally.attacking = false;
                    resetState(ally);
                }
                break;
            }
            // Skill action. Without exitFlag, the first tick sets phase 3 and, because
            // phaseCounter only reaches 10, keeps it, so the lead-in is skipped. With exitFlag the
            // order is 0, 1, 2, then 5, which plays beatAnim row 1, and then 3.
            case 6: {
                BattleUnit hero = self;
                if (phase == 0) {
                    if (!GameScreen.exitFlag) {
                        phase = 3;
                    }

                    if ((phaseCounter += 10) >= 20) {
                        phaseCounter = 0;
                        phase = 1;
                    }
                    break;
                }
                if (phase == 1) {
                    if (++phaseCounter > 6) {
                        phaseCounter = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2) {
                    if (++phaseCounter > 5) {
                        phaseCounter = 0;
                        if (!GameScreen.exitFlag) {
                            phaseCounter = 0;
                            phase = 3;
                            break;
                        }
                        phase = 5;
                    }
                    break;
                }
                if (phase == 5) {
                    if (GameScreen.animFrame % 2 == 0) {
                        phaseCounter++;
                    }

                    hero.animIndex = phaseCounter % Animation.getFrameCount(hero.game.beatAnim, 1);
                    if (phaseCounter >= Animation.getFrameCount(hero.game.beatAnim, 1)) {
                        phaseCounter = 0;
                        phase = 3;
                        hero.frame = 1;
                        hero.animIndex = 0;
                    }
                    break;
                }
                // Phase 3 has three parts. While the SkillBar waits (state 2) the wind-up row 0
                // plays and then moves to row 1. Otherwise row 1 plays once and sets finishing.
                // advanced marks ticks that stepped a frame, and only those can land a hit.
                if (phase == 3) {
                    int advanced = 0;
                    if (hero.skillEffect.state == 2 && hero.frame == 0) {
                        hero.rageCharge--;
                        if (hero.rageCharge < 0) {
                            hero.rageCharge = -1;
                        }

                        // A single-frame wind-up row steps once per 15 animFrame values; a longer
                        // row steps when animFrame is a multiple of 3.
                        if (Animation.getFrameCount(getSpriteSheet(hero.team, hero.game), hero.frame) <= 1) {
                            if (GameScreen.animFrame % 15 == 0) {
                                hero.phaseTimer++;
                                advanced = 1;
                            }
                        } else if (GameScreen.animFrame % 3 == 0) {
                            hero.phaseTimer++;
                            advanced = 1;
                        }

                        if (hero.phaseTimer >= Animation.getFrameCount(getSpriteSheet(hero.team, hero.game), hero.frame)) {
                            hero.frame = 1;
                            hero.phaseTimer = 0;
                            hero.rageCharge = -1;
                        }
                    } else if (!hero.finishing) {
                        if (GameScreen.animFrame % 3 == 0) {
                            hero.phaseTimer++;
                            advanced = 1;
                        }

                        if (hero.phaseTimer >= Animation.getFrameCount(getSpriteSheet(hero.team, hero.game), hero.frame)) {
                            advanced = 1;
                            hero.phaseTimer = 0;
                            hero.finishing = true;
                        }
                    }

                    if (hero.finishing) {
                        hero.phaseTimer = 0;
                        hero.frame = 0;
                    }

                    FrameSize hitBox = Animation.getFrame(getSpriteSheet(hero.team, hero.game), hero.frame,
                            hero.phaseTimer);
                    // On each stepped frame with a non-empty hit box, the screen shakes for 10
                    // ticks. The first such frame also releases the SkillBar sprites by switching
                    // it from state 2 to 1.
                    if (advanced != 0 && !hero.finishing) {
                        if (hitBox != null && hitBox.width > 0 && hitBox.height > 0) {
                            hero.game.shakeTicks = 10;
                        }

                        for (int i = 0; i < hero.game.targets.length; i++) {
                            if (hitBox != null && hitBox.width > 0 && hitBox.height > 0) {
                                if (hero.skillEffect.state == 2) {
                                    hero.skillEffect.state = 1;
                                }

                                // skills is indexed in parallel with game.targets, so the caller
                                // must pass a non-null entry for every hero index. Effect types 8
                                // and 6 deal no direct damage.
                                if (hero.skills[i].effectType != 8 && hero.skills[i].effectType != 6) {
                                    if (hero.skills[i].effectType == 3 || hero.skills[i].effectType == 26) {
                                        // A target of an immune team is marked with stunTimer 10
                                        // and is not damaged. break states leaves the whole
                                        // switch, so the remaining targets and the SkillBar update
                                        // are skipped for this tick.
                                        int[] immuneTeams = {14, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30, 31, 33,
                                                35, 36, 37, 38, 39, 40, 41, 42};

                                        for (byte j = 0; j < immuneTeams.length; j++) {
                                            if (hero.game.targets[i].team == immuneTeams[j]) {
                                                hero.game.targets[i].stunTimer = 10;
                                                break states;
                                            }
                                        }
                                    }

                                    // Types 25, 24, 19, 26 and 28 apply no direct amount; their
                                    // effect comes only in the finishing block below.
                                    if (hero.skills[i].effectType != 25 && hero.skills[i].effectType != 24
                                            && hero.skills[i].effectType != 19 && hero.skills[i].effectType != 26
                                            && hero.skills[i].effectType != 28) {
                                        takeHit(hero.game.targets[i], hero.skills[i].amount, null, hero.critical);
                                    }

                                    // The drain is on top of the hit amount. With maxHp 400,
                                    // sourceSkill 17 takes 20 more HP and 18 takes 12 more.
                                    if (hero.skills[i].sourceSkill == 17) {
                                        takeHit(hero.game.targets[i], -1 * hero.game.targets[i].maxHp / 20, null,
                                                hero.critical);
                                    } else if (hero.skills[i].sourceSkill == 18) {
                                        takeHit(hero.game.targets[i], -1 * hero.game.targets[i].maxHp * 3 / 100, null,
                                                hero.critical);
                                    }
                                }
                            }
                        }
                    }

                    // tickCount wraps after 1000 so the modulo-3 frame stepping below continues
                    // indefinitely.
                    SkillBar bar = hero.skillEffect;
                    bar.tickCount++;
                    if (bar.tickCount > 1000) {
                        bar.tickCount = 0;
                    }

                    // Each live sprite first waits out its lifetime, then steps through the
                    // current node's tile row 0 once per three ticks. frameIndex is shared by all
                    // sprites, so a sprite that finishes a node moves every sprite on to the next
                    // node; after the last node the sprite is marked dead.
                    if (bar.state == 1) {
                        for (int i = 0; i < bar.items.length; i++) {
                            if (bar.items[i] != null && !bar.items[i].dead) {
                                if (bar.items[i].lifetime > 0) {
                                    bar.items[i].lifetime--;
                                } else {
                                    Sprite sprite;
                                    if ((sprite = bar.items[i]).frameRow < Animation
                                            .getFrameCount(bar.rootNode.children[bar.frameIndex].tile, 0)) {
                                        if (bar.tickCount % 3 == 0) {
                                            sprite.frameRow++;
                                        }

                                        if (sprite.frameRow >= Animation
                                                .getFrameCount(bar.rootNode.children[bar.frameIndex].tile, 0)) {
                                            bar.frameIndex++;
                                            if (bar.frameIndex >= bar.rootNode.children.length) {
                                                sprite.dead = true;
                                                bar.frameIndex = 0;
                                            } else {
                                                sprite.frameRow = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The SkillBar goes to state 0 only when every item is null or dead, which
                        // lets the finishing block run.
                        int finished = 0;
                        for (int i = 0; i < bar.items.length; i++) {
                            if (bar.items[i] == null || bar.items[i].dead) {
                                finished++;
                            }
                        }

                        if (finished == bar.items.length) {
                            bar.state = 0;
                        }
                    }

                    // Runs once per tick while comboCount counts down from 10. The checks for
                    // reflection and type 6 require comboCount 10, so they act once, and the
                    // status cases compare against the current status or buff, so repeating passes
                    // change nothing.
                    if (hero.skillEffect.state == 0 && hero.finishing) {
                        for (int i = 0; i < hero.game.targets.length; i++) {
                            if (hero.comboCount == 10 && hero.skills[i] != null && hero.skills[i].effectType != 6
                                    && hero.game.targets[i].status != null
                                    && (hero.game.targets[i].status.effectType == 25
                                            || hero.game.targets[i].status.effectType == 28)) {
                                int reflected;
                                if (hero.game.targets[i].status.effectType == 25) {
                                    reflected = hero.game.targets[i].attack;
                                } else {
                                    reflected = hero.game.targets[i].defense
                                            * hero.game.targets[i].status.percent / 100;
                                }

                                addEffect(hero, -reflected);
                            }

                            switch (hero.skills[i].effectType) {
                                case 1:
                                case 2:
                                case 7:
                                case 8:
                                case 18:
                                case 19:
                                case 22:
                                    // These types become the target's buff and clear its
                                    // status. recalcAll then re-derives the stats so the
                                    // percentage change in recalcAll takes effect.
                                    if (hero.skills[i].applied && hero.game.targets[i].buff != hero.skills[i]) {
                                        hero.game.targets[i].buff = hero.skills[i];
                                        hero.game.targets[i].status = null;
                                        recalcAll(hero.game.targets[i]);
                                    }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 11:
                                case 12:
                                case 26:
                                case 27:
                                case 29: {
                                    // Status types stick only if the skill was applied, the target
                                    // is not stunned and, for types 3 and 26, the target's team is
                                    // not on the immune list. Setting the status clears any buff,
                                    // and recalcAll removes the buff's effect on the stats.
                                    if (hero.skills[i].applied && hero.game.targets[i].stunTimer <= 0) {
                                        boolean immune = false;
                                        if (hero.skills[i].effectType == 3 || hero.skills[i].effectType == 26) {
                                            int[] immuneTeams = {14, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 30,
                                                    31, 33, 35, 36, 37, 38, 39, 40, 41, 42};

                                            for (byte j = 0; j < immuneTeams.length; j++) {
                                                if (hero.game.targets[i].team == immuneTeams[j]) {
                                                    immune = true;
                                                }
                                            }
                                        }

                                        if (hero.game.targets[i].status != hero.skills[i] && !immune) {
                                            hero.game.targets[i].status = hero.skills[i];
                                            hero.game.targets[i].buff = null;
                                            recalcAll(hero.game.targets[i]);
                                        }
                                    }
                                    break;
                                }
                                // Type 6 adds percent to the target's HP once, on the first pass.
                                case 6:
                                    if (hero.comboCount == 10) {
                                        addEffect(hero.game.targets[i], hero.skills[i].percent);
                                    }
                                    break;
                                // Type 9: if the caster is its own target and lacks this status,
                                // the caster dies. Any other target lacking it is restored to full
                                // HP. The status is then set, so later passes skip both.
                                case 9:
                                    if (hero.game.targets[i].status != hero.skills[i] && hero == hero.game.targets[i]) {
                                        hero.hp = 0;
                                        hero.alive = false;
                                    } else if (hero.game.targets[i].status != hero.skills[i]) {
                                        hero.game.targets[i].hp = hero.game.targets[i].maxHp;
                                    }

                                    hero.game.targets[i].status = hero.skills[i];
                                    break;
                                case 24:
                                    if (hero.game.targets[i].status != hero.skills[i]) {
                                        hero.game.targets[i].status = hero.skills[i];
                                        addEffect(hero.game.targets[i], hero.skills[i].percent);
                                    }
                                    break;
                                case 25:
                                case 28:
                                    if (hero.game.targets[i].status != hero.skills[i]) {
                                        hero.game.targets[i].status = hero.skills[i];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        hero.comboCount--;
                        if (hero.comboCount <= 0) {
                            hero.comboCount = 0;
                        }

                        // After the tenth pass the skill ends: the SkillBar is released and
                        // nulled, and the unit moves to the phase-6 hold or straight to phase 4
                        // recovery, depending on fromPlayer.
                        if (hero.comboCount == 0) {
                            hero.finishing = false;
                            if (hero.fromPlayer) {
                                phase = 6;
                            } else {
                                phase = 4;
                            }

                            hero.frame = 0;
                            hero.skillEffect.release();
                            hero.skillEffect = null;
                        }
                    }
                    break;
                }
                // Holds for 12 ticks before moving on to phase 4.
                if (phase == 6) {
                    if (++phaseCounter >= 12) {
                        phaseCounter = 0;
                        phase = 4;
                    }
                    break;
                }
                // Recovery after the skill, timed like the attack's: a single-frame row steps once
                // per 20 animFrame values, and the unit goes idle once the row has played.
                if (Animation.getFrameCount(getSpriteSheet(hero.team, hero.game), hero.frame) <= 1) {
                    if (GameScreen.animFrame % 20 == 0) {
                        hero.phaseTimer++;
                    }
                } else if (GameScreen.animFrame % 3 > 0) {
                    hero.phaseTimer++;
                }

                if (hero.phaseTimer >= Animation.getFrameCount(getSpriteSheet(hero.team, hero.game), hero.frame)) {
                    resetState(hero);
                }
                break;
            }
            // Advance: the offset grows by 15 per tick until it reaches the current frame width
            // plus 30. With width 40 that takes 5 ticks (75 is at least 70). Then state 8 is set,
            // which animate leaves unchanged.
            case 7: {
                BattleUnit advancing = self;
                if (self.side == -1) {
                    int index = advancing.game.slotOf(advancing, true);
                    advancing.game.heroSlide[index] += 15;
                    // The threshold is measured on the party member's sheet at this slot, using
                    // that member's frame and phaseTimer.
                    if (advancing.game.heroSlide[index] >= Animation.getSize(getSpriteSheet(advancing.team, advancing.game),
                            advancing.game.party[index].frame, advancing.game.party[index].phaseTimer)[0] + 30) {
                        advancing.state = 8;
                    }
                    break;
                }
                int index = advancing.game.slotOf(advancing, false);
                advancing.game.enemySlide[index] += 15;
                if (advancing.game.enemySlide[index] >= Animation.getSize(
                        getSpriteSheet(advancing.game.enemyUnits[index].team, advancing.game),
                        advancing.game.enemyUnits[index].frame, advancing.game.enemyUnits[index].phaseTimer)[0] + 30) {
                    advancing.state = 8;
                }
                break;
            }
            // Counter state: phaseCounter counts 1 to 10 and the unit goes idle on the tick it
            // passes 9.
            case 10: {
                BattleUnit struck = self;
                if (++phaseCounter > 9) {
                    phaseCounter = 0;
                    resetState(struck);
                }
                break;
            }
            case 11: {
                BattleUnit affected = self;
                // The queued value is applied on tick 4 and only if it is positive; the unit goes
                // idle on tick 12.
                if (++phaseCounter == 4 && affected.pendingValue > 0) {
                    addEffect(affected, affected.pendingValue);
                }

                if (phaseCounter > 11) {
                    phaseCounter = 0;
                    resetState(affected);
                }
                break;
            }
            // Celebration. Phase 0 lets phaseTimer reach the row length without resetting it. On
            // the next tick phase 1 finds the condition still true, resets the timer and moves to
            // phase 2. Phase 2 plays the row once more and then calls onVictory.
            case 12: {
                BattleUnit winner = self;
                if (GameScreen.animFrame % 3 > 0) {
                    winner.phaseTimer++;
                }

                if (phase == 0) {
                    if (winner.phaseTimer >= Animation.getFrameCount(getSpriteSheet(winner.team, winner.game),
                            winner.frame)) {
                        phase = 1;
                    }
                    break;
                }
                if (phase == 1) {
                    if (winner.phaseTimer >= Animation.getFrameCount(getSpriteSheet(winner.team, winner.game),
                            winner.frame)) {
                        winner.phaseTimer = 0;
                        phase = 2;
                    }
                    break;
                }
                if (phase == 2 && winner.phaseTimer >= Animation.getFrameCount(getSpriteSheet(winner.team, winner.game),
                        winner.frame)) {
                    phase = 0;
                    winner.phaseTimer = 0;
                    winner.frame = 0;
                    winner.game.onVictory();
                }
                break;
            }
            default:
                break;
        }

        // Counts down by 2 per tick only while 0 or more; every starter in this class sets -1, so
        // it runs only after outside code sets a value.
        if (self.actionIndex >= 0) {
            self.actionIndex -= 2;
        }
    }

    /**
     * Adds amount to HP and clamps it to maxHp. At 0 or below it marks the unit dead and returns
     * true. For example, HP 30 with -50 ends at 0, dead, returning true; a heal past the maximum
     * stops at maxHp.
     */
    static boolean applyHp(BattleUnit unit, int amount) {
        unit.hp += amount;
        if (unit.hp > unit.maxHp) {
            unit.hp = unit.maxHp;
        }

        if (unit.hp <= 0) {
            unit.hp = 0;
            unit.alive = false;
            return true;
        }
        return false;
    }

    /**
     * Draws the unit at (x, y) for its current state. direction -1 and other values mirror the
     * offsets. Apart from drawing, it mutates state: the dying overlay can end the battle, the
     * stun and flash timers count down per drawn frame, state 6 writes posX and posY, and the
     * state-6 branch zeroes the four spawn coordinates.
     */
    public static void render(BattleUnit unit, Graphics g, Animation anim, int x, int y, int direction) {
        // bigImage is drawn centred under living units, except in the wait, advance, attack and
        // skill states, whose branches place it themselves or draw none.
        if (unit.state != 3 && unit.state != 7 && unit.alive && unit.state != 1 && unit.state != 6) {
            g.drawImage(unit.game.bigImage, x - unit.game.bigImage.getWidth() / 2,
                    y - unit.game.bigImage.getHeight() / 2, 0);
        }

        switch (unit.state) {
            case 0:
            case 4:
            case 7:
                if (unit.alive) {
                    unit.frame = 0;
                    Animation.draw(anim, g, x, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                    // The dying overlay steps every other animFrame. When animIndex reaches count
                    // - 1 (7 for an 8-frame animation), this unit and every enemy are marked dead,
                    // the animation is disposed and the victory handler runs.
                    if (unit.dying && unit.animIndex < Animation.getFrameCount(unit.game.battle.animation, 0)) {
                        Animation.draw(unit.game.battle.animation, g, x, y, 0, unit.animIndex, false);
                        if (GameScreen.animFrame % 2 == 0) {
                            unit.animIndex++;
                        }

                        if (unit.animIndex == Animation.getFrameCount(unit.game.battle.animation, 0) - 1) {
                            unit.alive = false;
                            unit.dying = false;
                            unit.animIndex = 0;

                            for (byte i = 0; i < unit.game.enemyUnits.length; i++) {
                                if (unit.game.enemyUnits[i] != null) {
                                    unit.game.enemyUnits[i].dying = false;
                                    unit.game.enemyUnits[i].animIndex = 0;
                                    unit.game.enemyUnits[i].alive = false;
                                }
                            }

                            Animation.dispose(unit.game.battle.animation);
                            unit.game.battle.animation = null;
                            unit.game.onVictory();
                        }
                    }
                }
                break;
            case 1: {
                // Teams 0, 1 and 2 stand 23, 30 and 10 pixels further from the anchor; other teams
                // use 0.
                int standOffset = 0;
                if (unit.team == 0) {
                    standOffset = 23;
                } else if (unit.team == 1) {
                    standOffset = 30;
                } else if (unit.team == 2) {
                    standOffset = 10;
                }

                // Attack drawing follows the shared phase. Phase 0 slides back by phaseCounter (up
                // to 20 px), phase 1 shows the trail and dash effects, and phase 2 shows the dash
                // at the opponent before drawing the unit there.
                switch (phase) {
                    case 0: {
                        int drawX = x + (direction == -1 ? phaseCounter : -1 * phaseCounter);
                        g.drawImage(unit.game.bigImage, drawX - unit.game.bigImage.getWidth() / 2,
                                y - unit.game.bigImage.getHeight() / 2, 0);
                        Animation.draw(anim, g, drawX, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                        break;
                    }
                    case 1: {
                        int drawX = x + (direction == -1 ? phaseCounter : -1 * phaseCounter);
                        if (phaseCounter < 2) {
                            Animation.draw(unit.game.trailAnim, g, drawX - (direction == -1 ? 5 : -5), y, 0,
                                    phaseCounter, ImageUtil.getPalette(unit.team));
                        }

                        if (phaseCounter < 3) {
                            Animation.draw(unit.game.dashAnim, g, drawX, y, 0, phaseCounter,
                                    ImageUtil.getPalette(unit.team));
                        }
                        break;
                    }
                    case 2: {
                        int anchorX;
                        int anchorY;
                        if (unit == unit.game.activeHero) {
                            anchorX = unit.game.spawnZ;
                            anchorY = unit.game.spawnW;
                        } else {
                            anchorX = unit.game.spawnX;
                            anchorY = unit.game.spawnY;
                        }

                        // The unit stands standOffset + 40 from the anchor. For team 1 facing -1
                        // with an anchor at 200 it is drawn at 130; facing the other way, at 270.
                        int drawX = anchorX - (direction == -1 ? standOffset + 40 : -40 - standOffset);
                        int drawY = anchorY;
                        if (phaseCounter < 3) {
                            Animation.draw(unit.game.dashAnim, g, drawX, drawY, 0, phaseCounter,
                                    ImageUtil.getPalette(direction));
                            break;
                        }

                        g.drawImage(unit.game.bigImage, drawX - unit.game.bigImage.getWidth() / 2,
                                drawY - unit.game.bigImage.getHeight() / 2, 0);
                        Animation.draw(anim, g, drawX, drawY, unit.frame, unit.phaseTimer,
                                ImageUtil.getPalette(unit.team));
                        break;
                    }
                    case 3:
                    case 5:
                    default: {
                        int anchorX;
                        int anchorY;
                        if (unit == unit.game.activeHero) {
                            anchorX = unit.game.spawnZ;
                            anchorY = unit.game.spawnW;
                        } else {
                            anchorX = unit.game.spawnX;
                            anchorY = unit.game.spawnY;
                        }

                        int drawX = anchorX - (direction == -1 ? standOffset + 40 : -40 - standOffset);
                        int drawY = anchorY;
                        g.drawImage(unit.game.bigImage, drawX - unit.game.bigImage.getWidth() / 2,
                                drawY - unit.game.bigImage.getHeight() / 2, 0);
                        Animation.draw(anim, g, drawX, drawY, unit.frame, unit.phaseTimer,
                                ImageUtil.getPalette(unit.team));
                        break;
                    }
                }
                break;
            }
            case 2: {
                Animation sheet = anim;
                // The recoil shift starts at 8 px while stateTimer is above 16 and then shrinks as
                // stateTimer/2, so 12 gives 6 and 1 gives 0. Only the first phase draws the
                // alternate sheet and posts the flash request.
                int shift = 0;
                if (direction == -1) {
                    int beatFrame = 0;
                    if (unit.stateTimer > 16) {
                        shift = -8;
                        sheet = getSpriteSheetAlt(unit.team, unit.game);
                        Animation.draw(sheet, g, x - 8, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                        beatFrame = unit.stateTimer / 2 % Animation.getFrameCount(unit.game.beatAnim, 0);
                        if (unit.game.hitFlag) {
                            flashRequest[0] = 1;
                            flashRequest[1] = x - 8;
                            flashRequest[2] = y - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1] / 2;
                        }
                    } else if (unit.stateTimer > 0) {
                        shift = -unit.stateTimer / 2;
                        Animation.draw(sheet, g, x + shift, y, unit.frame, unit.phaseTimer,
                                ImageUtil.getPalette(unit.team));
                        beatFrame = unit.stateTimer / 2 % Animation.getFrameCount(unit.game.beatAnim, 0);
                    }

                    if (unit.flashTimer > 0) {
                        ImageUtil.drawRegion(g, unit.game.iconImage, 144, 0, 32, 16, 0, x + shift - 16,
                                y - 16 - 16 - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1], 0);
                        unit.flashTimer--;
                    }

                    // The impact overlay shows while stateTimer is 10 or more, about the first
                    // half of the 20-tick reaction.
                    if (unit.stateTimer >= 10) {
                        Animation.draw(unit.game.beatAnim, g, x + shift,
                                y - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1] / 2, 1, beatFrame, false);
                    }
                } else {
                    int beatFrame = 0;
                    if (unit.stateTimer > 16) {
                        shift = 8;
                        sheet = getSpriteSheetAlt(unit.team, unit.game);
                        Animation.draw(sheet, g, x + 8, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                        beatFrame = unit.stateTimer / 2 % Animation.getFrameCount(unit.game.beatAnim, 0);
                        if (unit.game.hitFlag) {
                            flashRequest[0] = 1;
                            flashRequest[1] = x + 8;
                            flashRequest[2] = y - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1] / 2;
                        }
                    } else if (unit.stateTimer > 0) {
                        shift = unit.stateTimer / 2;
                        Animation.draw(sheet, g, x + shift, y, unit.frame, unit.phaseTimer,
                                ImageUtil.getPalette(unit.team));
                        beatFrame = unit.stateTimer / 2 % Animation.getFrameCount(unit.game.beatAnim, 0);
                    }

                    if (unit.flashTimer > 0) {
                        ImageUtil.drawRegion(g, unit.game.iconImage, 144, 0, 32, 16, 0, x + shift - 16,
                                y - 16 - 16 - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1], 0);
                        unit.flashTimer--;
                    }

                    if (unit.stateTimer >= 10) {
                        Animation.draw(unit.game.beatAnim, g, x + shift,
                                y - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1] / 2, 1, beatFrame, false);
                    }
                }

                unit.game.drawUnitInfo(g, unit, x + shift - 12, y - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1]);
                break;
            }
            case 3:
                Animation.draw(unit.game.bannerSprite, g, x, y, 0, unit.animFrame, false);
                break;
            // State 5 jitters the alternate sheet by a random amount with random sign on each axis
            // every frame; state 9 draws it still.
            case 5:
            case 9: {
                int shakeX = (ImageUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
                        * ImageUtil.randomInt(GameScreen.random, 3);
                int shakeY = (ImageUtil.randomInt(GameScreen.random, 2) == 0 ? 1 : -1)
                        * ImageUtil.randomInt(GameScreen.random, 3);
                if (unit.state == 9) {
                    shakeX = 0;
                    shakeY = 0;
                }

                Animation sheet = getSpriteSheetAlt(unit.team, unit.game);
                Animation.draw(sheet, g, x + shakeX, y + shakeY, unit.frame, unit.phaseTimer,
                        ImageUtil.getPalette(unit.team));
                break;
            }
            case 6: {
                Animation sheet = anim;
                int standOffset = 0;
                if (unit.team == 0) {
                    standOffset = 23;
                } else if (unit.team == 1) {
                    standOffset = 30;
                } else if (unit.team == 2) {
                    standOffset = 10;
                }

                // Phases 0, 1 and the dash part of 2 draw themselves and leave the block early.
                // The rest of phase 2 and the phases that fall to default set drawX and drawY for
                // the shared draw at the end of the block.
                drawn: {
                    int drawX;
                    int drawY;
                    switch (phase) {
                        case 0: {
                            int startX = x + (direction != -1 ? -1 * phaseCounter : phaseCounter);
                            g.drawImage(unit.game.bigImage, startX - unit.game.bigImage.getWidth() / 2,
                                    y - unit.game.bigImage.getHeight() / 2, 0);
                            Animation.draw(sheet, g, startX, y, unit.frame, unit.phaseTimer,
                                    ImageUtil.getPalette(unit.team));
                            break drawn;
                        }
                        case 1:
                            if (phaseCounter < 2) {
                                Animation.draw(unit.game.trailAnim, g, x, y, 0, phaseCounter,
                                        ImageUtil.isMirrored(direction * -1));
                            }

                            if (phaseCounter < 3) {
                                Animation.draw(unit.game.dashAnim, g, x, y, 0, phaseCounter,
                                        ImageUtil.isMirrored(direction * -1));
                            }
                            break drawn;
                        case 2: {
                            int anchorX;
                            int anchorY;
                            if (unit == unit.game.activeHero) {
                                anchorX = unit.game.spawnZ;
                                anchorY = unit.game.spawnW;
                            } else {
                                anchorX = unit.game.spawnX;
                                anchorY = unit.game.spawnY;
                            }

                            int arriveX = anchorX - (direction != -1 ? -40 - standOffset : standOffset + 40);
                            int arriveY = anchorY;
                            if (phaseCounter < 3) {
                                Animation.draw(unit.game.dashAnim, g, arriveX, arriveY, 0, phaseCounter,
                                        ImageUtil.isMirrored(direction));
                                break drawn;
                            }

                            drawX = anchorX - (direction != -1 ? -40 - standOffset : standOffset + 40);
                            drawY = anchorY;
                            break;
                        }
                        case 3:
                        case 5: {
                            int anchorX;
                            int anchorY;
                            if (unit == unit.game.activeHero) {
                                anchorX = unit.game.spawnZ;
                                anchorY = unit.game.spawnW;
                            } else {
                                anchorX = unit.game.spawnX;
                                anchorY = unit.game.spawnY;
                            }

                            int castX = anchorX - (direction != -1 ? -40 - standOffset : standOffset + 40);
                            int castY = anchorY;
                            // Without exitFlag the caster stands on the opponent's spawn point
                            // instead of beside its own anchor: the hero on spawnX/spawnY and
                            // others on spawnZ/spawnW.
                            if (!GameScreen.exitFlag) {
                                if (unit == unit.game.activeHero) {
                                    castX = unit.game.spawnX;
                                    castY = unit.game.spawnY;
                                } else {
                                    castX = unit.game.spawnZ;
                                    castY = unit.game.spawnW;
                                }
                            }

                            // Storing the cast point in posX and posY lets targets that aim skill
                            // sprites at this unit find it.
                            unit.posX = castX;
                            unit.posY = castY;
                            if (phase == 5 && phaseCounter >= 3) {
                                sheet = getSpriteSheetAlt(unit.team, unit.game);
                            }

                            Animation.draw(sheet, g, castX, castY, unit.frame, unit.phaseTimer,
                                    ImageUtil.getPalette(unit.team));
                            if (phase == 5) {
                                Animation.draw(unit.game.beatAnim, g, castX,
                                        castY - Animation.getSize(sheet, unit.frame, unit.phaseTimer)[1] / 2, 1,
                                        phaseCounter, false);
                            }

                            g.drawImage(unit.game.bigImage, castX - unit.game.bigImage.getWidth() / 2,
                                    castY - unit.game.bigImage.getHeight() / 2, 0);
                            break drawn;
                        }
                        default: {
                            int anchorX;
                            int anchorY;
                            if (unit == unit.game.activeHero) {
                                anchorX = unit.game.spawnZ;
                                anchorY = unit.game.spawnW;
                            } else {
                                anchorY = unit.game.spawnY;
                                anchorX = unit.game.spawnX;
                            }

                            drawX = anchorX - (direction != -1 ? -40 - standOffset : standOffset + 40);
                            drawY = anchorY;
                            if (!GameScreen.exitFlag) {
                                if (unit == unit.game.activeHero) {
                                    drawY = unit.game.spawnY;
                                    drawX = unit.game.spawnX;
                                    break;
                                }
                                drawX = unit.game.spawnZ;
                                drawY = unit.game.spawnW;
                            }
                            break;
                        }
                    }

                    g.drawImage(unit.game.bigImage, drawX - unit.game.bigImage.getWidth() / 2,
                            drawY - unit.game.bigImage.getHeight() / 2, 0);
                    Animation.draw(sheet, g, drawX, drawY, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                }

                // The four spawn coordinates are zeroed after every state-6 draw. Anything that
                // reads them, such as performSkill or the other render branches, sees them only if
                // they were set again earlier in the same frame.
                unit.game.spawnX = 0;
                unit.game.spawnY = 0;
                unit.game.spawnW = 0;
                unit.game.spawnZ = 0;
                break;
            }
            case 10:
                g.drawImage(unit.game.bigImage, x - unit.game.bigImage.getWidth() / 2,
                        y - unit.game.bigImage.getHeight() / 2, 0);
                Animation.draw(anim, g, x, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                // Counter state: the tip sprite follows the shared phaseCounter, 20 px ahead of
                // the unit.
                if (phaseCounter != 0) {
                    Animation.draw(unit.game.tipSprite, g, x + (direction != -1 ? -20 : 20), y - 20, 0, phaseCounter,
                            false);
                }
                break;
            case 11:
                g.drawImage(unit.game.bigImage, x - unit.game.bigImage.getWidth() / 2,
                        y - unit.game.bigImage.getHeight() / 2, 0);
                Animation.draw(anim, g, x, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                Animation.draw(unit.game.popupSprite, g, x, y, 0, phaseCounter / 2, false);
                break;
            case 12:
                if (unit.alive) {
                    g.drawImage(unit.game.bigImage, x - unit.game.bigImage.getWidth() / 2,
                            y - unit.game.bigImage.getHeight() / 2, 0);
                    Animation.draw(anim, g, x, y, unit.frame, unit.phaseTimer, ImageUtil.getPalette(unit.team));
                }
                break;
            default:
                break;
        }

        // The stun marker is drawn above the sprite's height, and stunTimer falls by one per drawn
        // frame rather than per logic tick.
        if (unit.stunTimer > 0) {
            ImageUtil.drawRegion(g, unit.game.iconImage, 112, 0, 32, 16, 0, x - 16,
                    y - 16 - Animation.getSize(anim, unit.frame, unit.phaseTimer)[1], 0);
            unit.stunTimer--;
        }

        // Buff and status icons bob by 0, 1 or 2 pixels, changing every four animFrame values, and
        // show the remaining turns.
        if (unit.state != 3 && unit.state != 7 && unit.state != 1 && unit.state != 6 && unit.alive) {
            if (unit.buff != null) {
                if (unit.state == 1) {
                    x += direction == -1 ? 20 : -20;
                }
                Image icons = unit.game.iconImage;
                int effectType = unit.buff.effectType;
                StatusEffect.drawIcon(g, icons, effectType, x,
                        y + GameScreen.animFrame / 4 % 3 - 16 - Animation.getSize(anim, unit.frame, unit.phaseTimer)[1],
                        unit.buff.turns);
            }

            if (unit.status != null) {
                if (unit.state == 1) {
                    x += direction == -1 ? 20 : -20;
                }
                Image icons = unit.game.iconImage;
                int effectType = unit.status.effectType;
                StatusEffect.drawIcon(g, icons, effectType, x,
                        y + GameScreen.animFrame / 4 % 3 - 16 - Animation.getSize(anim, unit.frame, unit.phaseTimer)[1],
                        unit.status.turns);
            }
        }
    }

    /**
     * Returns seven values in the order max HP, max MP, attack, defense, agility, dodge and hit,
     * as the callers read them.
     */
    private static int[] loadStats(int team, GameScreen game) {
        return SkillLevelTable.getLevelValues(team);
    }

    /**
     * Ranks a team by its highest value from index 2 onwards: 1 to 59 is tier 0, 60 to 79 tier 1
     * and 80 to 94 tier 2. 95 and up, and a best of 0 or less, give tier 3; for example, a best of
     * 85 gives tier 2.
     */
    static int getRankTier(int team, GameScreen game) {
        int[] values = SkillLevelTable.getLevelValues(team);
        int best = 0;

        for (int i = 2; i < values.length; i++) {
            if (values[i] > best) {
                best = values[i];
            }
        }

        int tier;
        if (best > 0 && best < 60) {
            tier = 0;
        } else if (best >= 60 && best < 80) {
            tier = 1;
        } else if (best >= 80 && best < 95) {
            tier = 2;
        } else {
            tier = 3;
        }

        return tier;
    }

    /**
     * Returns the frameRects array of the unitData entry at index.
     */
    static int[][] getSkillTable(int index) {
        return unitData[index].frameRects;
    }

    static String getName(int index) {
        return BattleUnit.unitData[index].name;
    }

    /**
     * Copies base stats into the current ones. With keepCurrent, the maxima are reset and current
     * HP and MP are only capped. Without it, the missing amount is kept: max 500, HP 420 and base
     * 600 give HP 520, and HP 0 refills to the full base maximum. If the base is below the missing
     * amount the result goes negative, which the callers clamp.
     */
    private static void applyBaseStats(BattleUnit unit, boolean keepCurrent) {
        if (keepCurrent) {
            unit.maxHp = unit.baseMaxHp;
            if (unit.hp > unit.maxHp) {
                unit.hp = unit.maxHp;
            }

            unit.maxMp = unit.baseMaxMp;
            if (unit.mp > unit.maxMp) {
                unit.mp = unit.baseMaxMp;
            }
        } else {
            if (unit.hp == 0) {
                unit.hp = unit.baseMaxHp;
                unit.maxHp = unit.baseMaxHp;
            } else {
                unit.hp = unit.baseMaxHp - (unit.maxHp - unit.hp);
            }

            unit.maxHp = unit.baseMaxHp;
            if (unit.mp == 0) {
                unit.mp = unit.baseMaxMp;
                unit.maxMp = unit.baseMaxMp;
            } else {
                unit.mp = unit.baseMaxMp - (unit.maxMp - unit.mp);
            }

            unit.maxMp = unit.baseMaxMp;
        }

        unit.attack = unit.baseAttack;
        unit.defense = unit.baseDefense;
        unit.hit = unit.baseHit;
        unit.dodge = unit.baseDodge;
        unit.agility = unit.baseAgility;
    }

    /**
     * Adds the item's seven bonuses in the same order as loadStats. HP and MP bonuses raise
     * current and max together, so a unit at full health stays full.
     */
    private static void applyEquipment(BattleUnit unit, SkillNode item) {
        if (item == null) {
            return;
        }
        int[] bonuses;
        if ((bonuses = SkillNode.getBonuses(item, item.type, unit.game))[0] != 0) {
            unit.hp += bonuses[0];
            unit.maxHp += bonuses[0];
        }

        if (bonuses[1] != 0) {
            unit.mp += bonuses[1];
            unit.maxMp += bonuses[1];
        }

        if (bonuses[2] != 0) {
            unit.attack += bonuses[2];
        }

        if (bonuses[3] != 0) {
            unit.defense += bonuses[3];
        }

        if (bonuses[4] != 0) {
            unit.agility += bonuses[4];
        }

        if (bonuses[5] != 0) {
            unit.dodge += bonuses[5];
        }

        if (bonuses[6] != 0) {
            unit.hit += bonuses[6];
        }
    }

    /**
     * Rebuilds every current stat from scratch: base values, then the upgrade multipliers and
     * style bonus for teams below 3 only, then weapon and equipment, then the active buff. Because
     * it starts from the base values, calling it repeatedly does not stack bonuses.
     */
    public static void recalcAll(BattleUnit unit) {
        applyBaseStats(unit, false);
        if (unit.team < 3) {
            applyBaseMultipliers(unit);
        }

        if (unit.weapon != null) {
            applyEquipment(unit, unit.weapon);
        }

        for (int i = 0; i < unit.equipments.length; i++) {
            applyEquipment(unit, unit.equipments[i]);
        }

        if (unit.team < 3) {
            applyStyleBonus(unit);
        }

        // Buff percentages are applied to the final stat. Most types divide by 10 first, so attack
        // 250 at 20 percent gains 25*20/10 = 50, while attack 99 gains only 9*20/10 = 18. Type 19
        // uses stat*percent/100.
        if (unit.buff != null) {
            switch (unit.buff.effectType) {
                case 1:
                    unit.attack += unit.attack / 10 * unit.buff.percent / 10;
                    break;
                case 2:
                    unit.dodge += unit.dodge / 10 * unit.buff.percent / 10;
                    break;
                case 7:
                    unit.agility += unit.agility / 10 * unit.buff.percent / 10;
                    break;
                case 18:
                    unit.attack -= unit.attack / 10 * unit.buff.percent / 10;
                    break;
                case 19:
                    unit.agility -= unit.agility * unit.buff.percent / 100;
                    break;
                case 22:
                    unit.dodge -= unit.dodge / 10 * unit.buff.percent / 10;
                    break;
                default:
                    break;
            }
        }

        if (unit.hp < 0) {
            unit.hp = 0;
        }

        if (unit.mp < 0) {
            unit.mp = 0;
        }
    }

    /**
     * Adds the style bonus to the already-scaled stats. For example, style 0 adds a quarter of
     * attack (200 becomes 250), and style 4 raises max MP by 35 percent (200 becomes 270) and
     * current MP by the same 70.
     */
    private static void applyStyleBonus(BattleUnit unit) {
        switch (unit.styleType) {
            case 0:
                unit.attack += unit.attack / 4;
                return;
            case 1:
                unit.dodge += unit.dodge / 5;
                return;
            case 2:
                unit.agility += unit.agility / 4;
                return;
            case 3:
                unit.defense += unit.defense / 4;
                return;
            case 4: {
                int oldMaxMp = unit.maxMp;
                unit.maxMp += unit.maxMp * 35 / 100;
                unit.mp += unit.maxMp - oldMaxMp;
                return;
            }
            case 5:
                unit.hit += unit.hit / 5;
                return;
            case 6: {
                int oldMaxHp = unit.maxHp;
                unit.maxHp += unit.maxHp * 35 / 100;
                unit.hp += unit.maxHp - oldMaxHp;
                return;
            }
            case 7:
                unit.attack += unit.attack / 5;
                unit.agility += unit.agility / 4;
                return;
            case 8: {
                int oldMaxHp = unit.maxHp;
                unit.maxHp += unit.maxHp * 25 / 100;
                unit.hp += unit.maxHp - oldMaxHp;
                int oldMaxMp = unit.maxMp;
                unit.maxMp += unit.maxMp * 25 / 100;
                unit.mp += unit.maxMp - oldMaxMp;
                return;
            }
            case 9: {
                int oldMaxHp = unit.maxHp;
                unit.maxHp += unit.maxHp * 20 / 100;
                unit.hp += unit.maxHp - oldMaxHp;
                unit.attack += unit.attack * 15 / 100;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the same frameCount field that getUnitLevel reads.
     */
    static int getUnitRank(int index) {
        return unitData[index].frameCount;
    }

    /**
     * Disposes and clears both cached sheets on every shared entry; the next getSpriteSheet or
     * getSpriteSheetAlt call builds them again.
     */
    static void releaseImages() {
        for (int i = 0; i < SkillLevelTable.entries.length; i++) {
            if (SkillLevelTable.entries[i] != null && SkillLevelTable.entries[i].anim != null) {
                Animation.dispose(SkillLevelTable.entries[i].anim);
                SkillLevelTable.entries[i].anim = null;
            }

            if (SkillLevelTable.entries[i] != null && SkillLevelTable.entries[i].altAnim != null) {
                Animation.dispose(SkillLevelTable.entries[i].altAnim);
                SkillLevelTable.entries[i].altAnim = null;
            }
        }
    }

    /**
     * Hit state with nothing pending. It lasts 10 ticks in animate.
     */
    static void performCounter(BattleUnit unit, int side) {
        phaseCounter = 0;
        unit.actionIndex = -1;
        unit.state = 10;
        unit.side = side;
        unit.pendingValue = 0;
        unit.frame = 0;
        unit.phaseTimer = 0;
    }

    /**
     * Enters the item state. value is held in pendingValue and added to HP on the fourth tick only
     * if it is positive, and the state ends after 12 ticks.
     */
    static void performItem(BattleUnit unit, int value, boolean critical, int side) {
        phaseCounter = 0;
        unit.critical = critical;
        unit.actionIndex = -1;
        unit.state = 11;
        unit.side = side;
        unit.pendingValue = value;
        unit.frame = 0;
        unit.phaseTimer = 0;
    }
}

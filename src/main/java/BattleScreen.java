/*
 * Runs one turn-based battle on top of the GameScreen state. paint draws the field, the turn-order
 * bar, the command ring, damage numbers and event overlays. paint also moves the bar's own state
 * (phaseTick, currentIndex, finished), and that is where a hero's command phase opens or an
 * enemy's command is queued, so turns only progress while paint runs every frame. update advances
 * the current event and game.phase, and in phase 2 takes one Attack at a time from
 * game.actionQueue and hands it to BattleUnit. handleMenuKey, handleActionKey and handleTargetKey
 * turn key presses into those Attack commands, using unpackStats, calcDamage and queueSkill for
 * the numbers.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle scene. It paints the field, the turn-order bar and the command ring, steps game.phase
 * each update, and turns player input and enemy AI into Attack commands on game.actionQueue. The
 * phases as driven here: 0 slides the units in, 8 opens the panel, 11 runs the bar, 1 takes
 * commands, 9 closes the panel and then sets phase to nextPhase, 2 resolves the queue, and 10 plays
 * the victory poses.
 */
public final class BattleScreen {
    /**
     * Shared battle state: units, turn order, phase, queues and the selection indices that this
     * class reads and writes on every call.
     */
    GameScreen game;
    GameCanvas canvas;

    // Frame counter of the turn-order bar animation.
    private int phaseTick;
    // Frame counter of the command ring; reset when the selection moves.
    private int scrollOffset;
    // Ready-queue index of the current actor.
    private int currentIndex;
    // True while the turn-order bar animates towards the next turn.
    private boolean finished;

    int countdown = 5;    // Remaining steps of the highlight rectangle tween.
    int[] rect;           // Current x, y, w, h followed by the target x, y, w, h.
    int pending = 0;      // Decremented at each party turn; wait events end at zero.
    /**
     * Built by startUltimate and drawn by paintUltimate, so paintUltimate needs startUltimate to
     * have run first.
     */
    Animation animation;
    /**
     * Passed as the frame index to Animation.paint in paintUltimate.
     */
    int animationFrame = 0;

    public BattleScreen(GameScreen game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
        this.phaseTick = 0;
        this.scrollOffset = 0;
        this.currentIndex = 0;
        this.finished = false;
    }

    /**
     * Draws one frame, but it is not read-only. It writes each unit's drawn position and frame
     * size back to the unit and advances the turn-order bar. When the bar reaches a unit it either
     * opens phase 1 for a hero or queues an enemy command, so skipping paint calls stalls the turn
     * order.
     */
    final void paint(Graphics g) {
        // The colour in effect on entry is put back only on some paths. The target-picker branch
        // and the empty caption case return before the end.
        int oldColor = g.getColor();
        g.setColor(3552070);
        g.fillRect(0, 0, ((Displayable) GameScreen.display).getWidth(), ((Displayable) GameScreen.display).getHeight());
        // areaHeight is the vertical space the rows share. It is 135 on screens up to 300 px high
        // and 260 above that. Outside the command phase, a short screen uses its full height,
        // minus the shown panel while it slides in phases 8 and 9.
        int areaHeight = 135;
        if (((Displayable) GameScreen.display).getHeight() > 300) {
            areaHeight = 260;
        }
        if (game.phase != 1) {
            if (((Displayable) GameScreen.display).getHeight() < 300) {
                areaHeight = ((Displayable) GameScreen.display).getHeight();
                if (game.phase == 8 || game.phase == 9) {
                    areaHeight = GameScreen.display.getHeight() - game.panelShownHeight;
                }
            } else {
                areaHeight = 260;
            }
        }
        // The party column is columnWidth from the left edge. The enemy column mirrors it from the
        // right edge (enemyX below).
        int partyX = game.columnWidth;
        int partyTop = 20;
        if (((Displayable) GameScreen.display).getHeight() > 300) {
            // On tall screens the first row moves down with areaHeight. For example, areaHeight
            // 260 gives 65 + 52 = 117.
            partyTop = 65 + areaHeight / 5;
        }
        int rowStep;
        // The row pitch is the share of areaHeight per party slot minus 20, and any value above 60
        // drops to 40. With three slots, 260 / 3 - 20 = 66 becomes 40, while 135 / 3 - 20 = 25 is
        // kept.
        if ((rowStep = areaHeight / GameScreen.partySize - 20) > 60) {
            rowStep = 40;
        }
        // Parties of one or two members are pushed 30 px down so they sit nearer the middle.
        if (GameScreen.partySize <= 2) {
            partyTop += 30;
        }
        int enemyX = ((Displayable) GameScreen.display).getWidth() - game.columnWidth;
        int enemyTop = partyTop;
        // The background and the shake are skipped while an AlertDialog is showing.
        if (AlertDialog.current == null) {
            int shake = 0;
            // Shake: shakeTicks counts down once per painted frame, and every fifth frame while it
            // is positive the background jumps 2 px up and left.
            if (game.shakeTicks % 5 == 0 && game.shakeTicks > 0) {
                shake = 2;
            }
            // shakeTicks is spent only here, one per painted frame, so the shake length counts
            // painted frames.
            if (game.shakeTicks > 0) {
                game.shakeTicks--;
            }
            // The background is centred horizontally. When it is taller than the canvas it is
            // bottom-aligned: a 400 px image on a 320 px canvas is drawn at y = -80.
            g.drawImage(game.background, (((Displayable) GameScreen.display).getWidth() - game.background.getWidth()) / 2 - shake,
                    0 - shake + (((Displayable) canvas).getHeight() - game.background.getHeight() >= 0 ? 0
                    : ((Displayable) canvas).getHeight() - game.background.getHeight()), 0);
        }
        // Draw order decides which side is on top. When activeHero is in state 10, 1 or 6, the
        // enemies are drawn first and the party over them; otherwise the enemies are drawn last.
        if (game.activeHero != null && (game.activeHero.state == 10 || game.activeHero.state == 1 || game.activeHero.state == 6)) {
            for (int index = 0; index < game.enemyUnits.length; index++) {
                if (game.enemyUnits[index] != null) {
                    // The last argument is 1 for enemies and -1 for the party, the same side
                    // values used in Attack.side and BattleUnit.side.
                    BattleUnit.render(game.enemyUnits[index], g, BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game), enemyX + game.enemySlide[index] - game.enemyOffset[index], enemyTop + rowStep * index + 50, 1);
                    // frameWidth and frameHeight are refreshed every frame from the current sprite
                    // frame, so other code sees the size as last drawn.
                    game.enemyUnits[index].frameWidth = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game), game.enemyUnits[index].frame, game.enemyUnits[index].phaseTimer)[0];
                    game.enemyUnits[index].frameHeight = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game), game.enemyUnits[index].frame, game.enemyUnits[index].phaseTimer)[1];
                    // The anchor leaves out the slide offset (enemyOffset, heroOffset) and sits 5 px
                    // above the drawn baseline. spawnX/Y and spawnZ/W keep the drawn spots of
                    // activeHero and activeEnemy.
                    game.enemyUnits[index].posX = enemyX + game.enemySlide[index];
                    game.enemyUnits[index].posY = enemyTop + rowStep * index + 45;
                    if (game.enemyUnits[index] == game.activeEnemy) {
                        game.spawnZ = enemyX + game.enemySlide[index] - game.enemyOffset[index];
                        game.spawnW = enemyTop + rowStep * index + 50;
                    }
                }
            }
            // Party units are placed with heroSlide subtracted, so a positive slide starts them
            // off to the left. The enemies add enemySlide and start off to the right.
            for (int index = 0; index < game.party.length; index++) {
                if (game.party[index] != null) {
                    BattleUnit.render(game.party[index], g, BattleUnit.getSpriteSheet(game.party[index].team, game), partyX - game.heroSlide[index] + game.heroOffset[index], partyTop + rowStep * index + 50, -1);
                    game.party[index].frameWidth = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.party[index].team, game), game.party[index].frame, game.party[index].phaseTimer)[0];
                    game.party[index].frameHeight = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.party[index].team, game), game.party[index].frame, game.party[index].phaseTimer)[1];
                    game.party[index].posX = partyX - game.heroSlide[index];
                    game.party[index].posY = partyTop + rowStep * index + 45;
                    if (game.party[index] == game.activeHero) {
                        game.spawnX = partyX - game.heroSlide[index] + game.heroOffset[index];
                        game.spawnY = partyTop + rowStep * index + 50;
                    }
                }
            }
            // Skill effect slots are drawn after both unit loops so they appear above every
            // sprite.
            if (game.activeHero != null && game.activeHero.state == 6 && game.activeHero.skillEffect != null) {
                game.activeHero.skillEffect.drawSlots(g);
            }
            if (game.activeEnemy != null && game.activeEnemy.state == 6 && game.activeEnemy.skillEffect != null) {
                game.activeEnemy.skillEffect.drawSlots(g);
            }
        } else {
            // The same placement as the branch above, with the party drawn first so the enemies
            // appear on top.
            for (int index = 0; index < game.party.length; index++) {
                if (game.party[index] != null) {
                    BattleUnit.render(game.party[index], g, BattleUnit.getSpriteSheet(game.party[index].team, game), partyX - game.heroSlide[index] + game.heroOffset[index], partyTop + rowStep * index + 50, -1);
                    game.party[index].frameWidth = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.party[index].team, game), game.party[index].frame, game.party[index].phaseTimer)[0];
                    game.party[index].frameHeight = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.party[index].team, game), game.party[index].frame, game.party[index].phaseTimer)[1];
                    game.party[index].posX = partyX - game.heroSlide[index];
                    game.party[index].posY = partyTop + rowStep * index + 45;
                    if (game.party[index] == game.activeHero) {
                        game.spawnX = partyX - game.heroSlide[index] + game.heroOffset[index];
                        game.spawnY = partyTop + rowStep * index + 50;
                    }
                }
            }
            for (int index = 0; index < game.enemyUnits.length; index++) {
                if (game.enemyUnits[index] != null) {
                    BattleUnit.render(game.enemyUnits[index], g, BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game), enemyX + game.enemySlide[index] - game.enemyOffset[index], enemyTop + rowStep * index + 50, 1);
                    game.enemyUnits[index].frameWidth = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game), game.enemyUnits[index].frame, game.enemyUnits[index].phaseTimer)[0];
                    game.enemyUnits[index].frameHeight = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game), game.enemyUnits[index].frame, game.enemyUnits[index].phaseTimer)[1];
                    game.enemyUnits[index].posX = (index % 3 == 0 ? enemyX : enemyX) + game.enemySlide[index];
                    game.enemyUnits[index].posY = enemyTop + rowStep * index + 45;
                    if (game.enemyUnits[index] == game.activeEnemy) {
                        game.spawnZ = enemyX + game.enemySlide[index] - game.enemyOffset[index];
                        game.spawnW = enemyTop + rowStep * index + 50;
                    }
                }
            }
            if (game.activeHero != null && game.activeHero.state == 6 && game.activeHero.skillEffect != null) {
                game.activeHero.skillEffect.drawSlots(g);
            }
            if (game.activeEnemy != null && game.activeEnemy.state == 6 && game.activeEnemy.skillEffect != null) {
                game.activeEnemy.skillEffect.drawSlots(g);
            }
        }
        // Command-phase overlays. GameScreen.state 88 is the target picker opened by
        // startSelection; other states show the actor arrow and the command ring.
        if (game.phase == 1) {
            int selected = game.selectedIndex;
            // The picker view returns early. On those frames the turn bar, damage numbers, flash
            // and event overlays are not drawn.
            if (GameScreen.state == 88) {
                if (!game.pickingEnemy) {
                    // The arrow hovers above the highlighted party candidate game.activeIndex. Its
                    // height is the row baseline (+50) minus half the sprite height minus 10 px.
                    int[] frameSize = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.party[game.activeIndex].team, game), game.party[game.activeIndex].frame, game.party[game.activeIndex].phaseTimer);
                    int arrowX = partyX + 15;
                    int arrowY = partyTop + rowStep * game.activeIndex + 50 - frameSize[1] / 2 - 10;
                    ImageUtil.drawTransformed(g, 2, GameScreen.arrowImage, arrowX, arrowY, 0, 0, GameScreen.arrowImage.getWidth(), GameScreen.arrowImage.getHeight(), 0);
                    game.drawUnitInfo(g, game.party[game.activeIndex], game.spawnX - 15, partyTop + rowStep * game.activeIndex + 50 - frameSize[1]);
                    game.drawBottomPanel(g, game.party[game.activeIndex], -1);
                    if (game.party[game.activeIndex] != null) {
                        game.drawBottomPanel(g, game.party[game.activeIndex], -1);
                    }
                    return;
                }
                // Enemy-side picker: same layout on the right edge. The arrow bobs 0 or 2 px left,
                // switching every six animation frames.
                int[] frameSize = Animation.getFrameSize(BattleUnit.getSpriteSheet(game.enemyUnits[game.activeIndex].team, game), game.enemyUnits[game.activeIndex].frame, game.enemyUnits[game.activeIndex].phaseTimer);
                int arrowX = enemyX - 15 - 20;
                int arrowY = enemyTop + rowStep * game.activeIndex + 50 - frameSize[1] / 2 - 10;
                ImageUtil.drawTransformed(g, 0, GameScreen.arrowImage, arrowX - (GameScreen.animFrame / 6 % 2 << 1), arrowY, 0, 0, GameScreen.arrowImage.getWidth(), GameScreen.arrowImage.getHeight(), 0);
                game.drawUnitInfo(g, game.enemyUnits[game.activeIndex], game.spawnZ - 15, enemyTop + rowStep * game.activeIndex + 50 - frameSize[1]);
                game.drawBottomPanel(g, game.enemyUnits[game.activeIndex], 1);
                if (game.enemyUnits[game.activeIndex] != null) {
                    game.drawBottomPanel(g, game.enemyUnits[game.activeIndex], 1);
                }
                return;
            }
            // Normal command view: the arrow marks the unit in selectedIndex and the bottom panel
            // describes it.
            int side;
            BattleUnit actor;
            int[] frameSize;
            // selectedIndex counts party slots first, then enemies offset by
            // GameScreen.partySize.
            if (game.selectedIndex < GameScreen.partySize) {
                side = -1;
                Animation sheet = BattleUnit.getSpriteSheet(game.party[game.selectedIndex].team, game);
                actor = game.party[game.selectedIndex];
                frameSize = Animation.getFrameSize(sheet, actor.frame, actor.phaseTimer);
            } else {
                side = 1;
                Animation sheet = BattleUnit.getSpriteSheet(game.enemyUnits[game.selectedIndex - GameScreen.partySize].team, game);
                actor = game.enemyUnits[game.selectedIndex - GameScreen.partySize];
                frameSize = Animation.getFrameSize(sheet, actor.frame, actor.phaseTimer);
            }
            int arrowX;
            int arrowY;
            int transform;
            if (selected < GameScreen.partySize) {
                // animFrame / 6 % 2 << 1 alternates 0 and 2, so the arrow bobs 2 px every six
                // frames. It stops bobbing once game.finished is set, which happens when the ring
                // opens.
                arrowX = partyX + 10 + (!game.finished ? GameScreen.animFrame / 6 % 2 << 1 : 0);
                arrowY = partyTop + rowStep * selected + 50 - frameSize[1] / 2 - 10;
                transform = 2;
            } else {
                // Mirror of the party arrow: 25 px left of the enemy column, bobbing leftwards.
                arrowX = enemyX - 15 - 10 - (!game.finished ? GameScreen.animFrame / 6 % 2 << 1 : 0);
                arrowY = enemyTop + rowStep * selected + 50 - frameSize[1] / 2 - 10;
                transform = 0;
            }
            ImageUtil.drawTransformed(g, transform, GameScreen.arrowImage, arrowX, arrowY, 0, 0, GameScreen.arrowImage.getWidth(), GameScreen.arrowImage.getHeight(), 0);
            // The ring appears only for a party actor and only after paint has set game.finished
            // when that hero's turn started.
            if (game.selectedIndex < GameScreen.partySize && game.finished) {
                // Command ring around the screen centre.
                int cursor = game.ringIndex;
                int width = ((Displayable) canvas).getWidth();
                int height = ((Displayable) canvas).getHeight();
                int centerX = width / 2;
                int centerY = height / 2;
                g.drawImage(game.ringImages[1], centerX - game.ringImages[1].getWidth() / 2, centerY - game.ringImages[1].getHeight() / 2, 0);
                // ringImages[0] holds 24 px cells, one per ring slot. The cell for the highlighted
                // slot is drawn at the centre.
                ImageUtil.drawRegion(g, game.ringImages[0], cursor * 24, 0, 24, 24, 0, centerX - 12, centerY - 12, 0);
                // Six icon spots clockwise from the top: top, upper right, lower right, bottom,
                // lower left, upper left. They sit 25 px above or below and 22 px to the side of
                // the centre; the index matches ringLabels and ringIndex.
                int[][] iconPos = {{centerX, centerY - 25}, {centerX + 22, centerY - 12}, {centerX + 22, centerY + 12}, {centerX, centerY + 25},
                        {centerX - 22, centerY + 12}, {centerX - 22, centerY - 12}};
                // The spots for the 36 px highlighted icon are pushed further out so the larger
                // icon does not cover the centre cell.
                int[][] focusPos = {{centerX - 9, centerY - 25 - 9}, {centerX + 22 + 7, centerY - 12 - 4}, {centerX + 22 + 7, centerY + 12 + 4},
                        {centerX, centerY + 25 + 9}, {centerX - 22 - 7, centerY + 12 + 4}, {centerX - 22 - 7, centerY - 12 - 4}};
                for (byte slot = 0; slot < 6; slot++) {
                    if (slot == cursor) {
                        // The highlighted slot takes its 36 px cell from y 18 of ringImages[2].
                        // Other slots take 18 px cells from y 0 at slot * 18.
                        ImageUtil.drawRegion(g, game.ringImages[2], slot * 36, 18, 36, 36, 0, focusPos[slot][0] - 18, focusPos[slot][1] - 18, 0);
                    } else {
                        ImageUtil.drawRegion(g, game.ringImages[2], slot * 18, 0, 18, 18, 0, iconPos[slot][0] - 9, iconPos[slot][1] - 9, 0);
                    }
                }
                // Counts frames the ring has been shown; handleMenuKey resets it to 0 when the
                // selection moves.
                scrollOffset++;
            }
            game.drawBottomPanel(g, actor, side);
            g.setColor(oldColor);
            // The hint sprite shows next to the arrow only before the ring opens, for a party
            // member who has not acted and is not held by a status (isActive).
            if (!game.finished && game.selectedIndex < GameScreen.partySize && !game.party[game.selectedIndex].acted && isActive(game.party[game.selectedIndex])) {
                ImageUtil.drawFrame(GameScreen.display, g, game.hintImage, arrowX + GameScreen.arrowImage.getWidth(), arrowY - 9, 14, 21, GameScreen.animFrame / 3 % 2);
            }
        }
        // Turn-order bar: one 20 px icon per unit, in a translucent strip from y 30 to 50.
        BattleUnit[] order = game.turnOrder;
        // Only living units that pass isActive count for the width. With 5 such units on a 240 px
        // canvas the bar is 100 px wide and starts at x 70.
        int barWidth = countActive() * 20;
        int barX = (((Displayable) canvas).getWidth() - barWidth) / 2;
        GameScreen.fillAlpha(g, 0, 30, ((Displayable) canvas).getWidth(), 20, -2013265920);
        g.setColor(0);
        g.drawLine(0, 30, ((Displayable) canvas).getWidth(), 30);
        g.drawLine(0, 50, ((Displayable) canvas).getWidth(), 50);
        // A labelled block so that starting a unit's turn can leave the bar animation at once with
        // break advance.
        advance: {
            // While finished is true the bar animates through phaseTick stages: 0-9 blinks a frame
            // on the current actor and starts its turn at 9, 10-19 slides icons towards new spots,
            // and 20-40 drops the current icon and shifts the rest. From 41 on, the bar moves to
            // the next actor.
            if (finished) {
                phaseTick++;
                if (phaseTick < 10) {
                    for (byte slot = 0; slot < order.length; slot++) {
                        if (order[slot] != null && order[slot].alive) {
                            // getRange picks the icon's x in cursorImage by team. Units held by a
                            // status get barImage drawn over their icon.
                            ImageUtil.drawRegion(g, game.cursorImage, getRange(order[slot]), 0, 20, 20, 0, order[slot].orderX, 30, 0);
                            if (!isActive(order[slot])) {
                                g.drawImage(game.barImage, order[slot].orderX + 1, 31, 0);
                            }
                        }
                    }
                    // Blinking corner frame around the current actor's icon.
                    int frameX = order[currentIndex].orderX - 4;
                    // The blinking frame is eight small rectangles forming four L-shaped corners
                    // of a 29 px square. Its top-left is 4 px left of the icon and at y 26.
                    g.setColor(16374903);
                    // inset cycles 0, 1, 2 with phaseTick, so the corners step inward and back,
                    // giving the pulse.
                    int inset = phaseTick % 3;
                    g.fillRect(frameX + inset, inset + 26, 10, 4);
                    g.fillRect(frameX + inset, inset + 26 + 4, 4, 6);
                    g.fillRect(frameX - inset + 29 - 10, inset + 26, 10, 4);
                    g.fillRect(frameX - inset + 29 - 4, inset + 30, 4, 6);
                    g.fillRect(frameX + inset, 26 - inset + 29 - 4, 10, 4);
                    g.fillRect(frameX + inset, 26 - inset + 29 - 10, 4, 6);
                    g.fillRect(frameX - inset + 29 - 10, 26 - inset + 29 - 4, 10, 4);
                    g.fillRect(frameX - inset + 29 - 4, 26 - inset + 29 - 10, 4, 6);
                    // The turn starts on exactly tick 9, and only if the unit at currentIndex
                    // still exists and is alive.
                    if (phaseTick == 9 && game.turnOrder[currentIndex] != null && game.turnOrder[currentIndex].alive) {
                        // Hero turn. Only a hero passing isActive gets the command phase; a held
                        // hero falls through, finished stays true, and the bar carries on at tick
                        // 10.
                        if (game.turnOrder[currentIndex].side == -1) {
                            BattleUnit hero = game.turnOrder[currentIndex];
                            // acted is cleared here at the start of the hero's own turn.
                            // handleTargetKey and queueSkill set it again once a command is
                            // chosen.
                            hero.acted = false;
                            boolean started;
                            if (isActive(hero)) {
                                game.phase = 1;
                                // selectedIndex is found by reference in game.party, so a hero in
                                // turnOrder but not in party leaves the previous selectedIndex.
                                for (byte slot = 0; slot < game.party.length; slot++) {
                                    if (game.party[slot] == hero) {
                                        game.selectedIndex = slot;
                                        break;
                                    }
                                }
                                GameScreen.exitFlag = false;
                                // In the tutorial the pending scripted events are dropped at each
                                // hero turn.
                                if (game.inTutorial) {
                                    game.events.removeAllElements();
                                }
                                // pending falls by one per hero turn but stops at -10, so a long
                                // fight cannot push it without bound. Wait events (kind 5) fire
                                // once it reaches 0.
                                if (pending > -10) {
                                    pending--;
                                }
                                // game.finished tells paint to show the ring and stop the arrow
                                // bob; it is a different flag from this class's finished.
                                game.finished = true;
                                // Ring labels in slot order. handleMenuKey reads the entry at
                                // game.ringIndex and compares the text, so the order here decides
                                // which ring slot runs which command.
                                game.ringLabels = new String[]{"攻击", "技能", "物品", "逃跑", "必杀", "商城"};
                                // The ring always reopens on the first slot.
                                game.ringIndex = 0;
                                game.activeHero = hero;
                                // A complete equipment set restores 3% of maximum health each turn.
                                boolean fullSet = false;
                                // The set test is per team: team 0, 1 or 2 each needs its own
                                // weapon type and four equipment types in slots 0 to 3. Other
                                // teams never qualify.
                                if (hero.team == 0 && hero.weapon != null && hero.equipments[0] != null && hero.equipments[1] != null
                                        && hero.equipments[2] != null && hero.equipments[3] != null && hero.weapon.type == 115
                                        && hero.equipments[0].type == 418 && hero.equipments[1].type == 518 && hero.equipments[2].type == 617
                                        && hero.equipments[3].type == 721) {
                                    fullSet = true;
                                } else if (hero.team == 1 && hero.weapon != null && hero.equipments[0] != null && hero.equipments[1] != null
                                        && hero.equipments[2] != null && hero.equipments[3] != null && hero.weapon.type == 214
                                        && hero.equipments[0].type == 419 && hero.equipments[1].type == 519 && hero.equipments[2].type == 618
                                        && hero.equipments[3].type == 722) {
                                    fullSet = true;
                                } else if (hero.team == 2 && hero.weapon != null && hero.equipments[0] != null && hero.equipments[1] != null
                                        && hero.equipments[2] != null && hero.equipments[3] != null && hero.weapon.type == 315
                                        && hero.equipments[0].type == 420 && hero.equipments[1].type == 520 && hero.equipments[2].type == 619
                                        && hero.equipments[3].type == 723) {
                                    fullSet = true;
                                }
                                if (fullSet) {
                                    DamageNumber bonus = new DamageNumber();
                                    // Integer percent: maxHp 250 gives 250 * 3 / 100 = 7. It is
                                    // queued as a damage number and applied through applyHp like
                                    // any other change.
                                    bonus.value = hero.maxHp * 3 / 100;
                                    hero.damageNumbers.addElement(bonus);
                                    BattleUnit.applyHp(hero, bonus.value);
                                }
                                started = true;
                            } else {
                                started = false;
                            }
                            // Clearing finished stops the bar at tick 9. update sets it true again
                            // after the queue empties, so the next painted frame reaches tick 10.
                            if (started) {
                                finished = false;
                                break advance;
                            }
                        }
                        // Enemy turn: it picks a living party member at random and queues the AI
                        // command straight away. There is no command phase for the player.
                        if (game.turnOrder[currentIndex].side == 1 && game.turnOrder[currentIndex].alive) {
                            game.phase = 1;
                            game.activeEnemy = game.turnOrder[currentIndex];
                            GameScreen.exitFlag = false;
                            finished = false;
                            BattleUnit target;
                            // Retries random party slots until it draws a living member, so at
                            // least one living party member is required here.
                            for (target = null; target == null || !target.alive; target = game.party[ImageUtil.nextInt(GameScreen.random, game.party.length)]) {}
                            game.activeHero = target;
                            // The hero's stats go in as the target's: index 1 attack, 2 defense, 3
                            // speed (dodge), 4 resist. The level comes from the hero's team.
                            int[] stats = unpackStats(game.activeHero);
                            buildAttackCommand(stats[1], stats[2], stats[3], stats[4], BattleUnit.getUnitLevel(game.activeHero.team));
                            // phase was just set to 1, so endAction goes through phase 9 (panel
                            // close) and then to phase 2, where update runs the queued command.
                            endAction(2);
                            break advance;
                        }
                    }
                } else if (phaseTick < 20) {
                    // At tick 10 new spots are set. Units before currentIndex are placed first in
                    // reverse, then units from the end back to currentIndex, so the current actor
                    // ends rightmost. With four units and currentIndex 2, slots 1, 0, 3, 2 get
                    // offsets 0, 20, 40, 60.
                    if (phaseTick == 10) {
                        int startX = (((Displayable) canvas).getWidth() - countActive() * 20) / 2;
                        int offset = 0;
                        for (int slot = currentIndex - 1; slot >= 0; slot--) {
                            if (order[slot] != null && order[slot].alive) {
                                order[slot].orderTargetX = startX + offset;
                                offset += 20;
                            }
                        }
                        for (int slot = order.length - 1; slot >= currentIndex; slot--) {
                            if (order[slot] != null && order[slot].alive) {
                                order[slot].orderTargetX = startX + offset;
                                offset += 20;
                            }
                        }
                    }
                    // Each frame every living icon moves 1 px towards its orderTargetX. Over ticks
                    // 10 to 19 an icon can close at most 10 px of the gap.
                    for (byte slot = 0; slot < order.length; slot++) {
                        if (order[slot] != null && order[slot].alive) {
                            if (order[slot].orderX < order[slot].orderTargetX) {
                                order[slot].orderX++;
                            } else if (order[slot].orderX > order[slot].orderTargetX) {
                                order[slot].orderX--;
                            }
                            ImageUtil.drawRegion(g, game.cursorImage, getRange(order[slot]), 0, 20, 20, 0, order[slot].orderX, 30, 0);
                            if (!isActive(order[slot])) {
                                g.drawImage(game.barImage, order[slot].orderX + 1, 31, 0);
                            }
                        }
                    }
                } else if (phaseTick < 41) {
                    // Ticks 20-40: the current icon is pinned at barX and drawn at y phaseTick -
                    // 8, dropping from 12 to 32. The others are re-laid from barX at tick 20 and
                    // then move 1 px right per frame.
                    order[currentIndex].orderX = barX;
                    if (phaseTick == 20) {
                        int offset = 0;
                        for (int slot = currentIndex - 1; slot >= 0; slot--) {
                            if (order[slot] != null && order[slot].alive) {
                                order[slot].orderX = barX + offset;
                                offset += 20;
                            }
                        }
                        for (int slot = order.length - 1; slot > currentIndex; slot--) {
                            if (order[slot] != null && order[slot].alive) {
                                order[slot].orderX = barX + offset;
                                offset += 20;
                            }
                        }
                    }
                    ImageUtil.drawRegion(g, game.cursorImage, getRange(order[currentIndex]), 0, 20, 20, 0, order[currentIndex].orderX, phaseTick - 8, 0);
                    for (byte slot = 0; slot < order.length; slot++) {
                        if (slot != currentIndex && order[slot] != null && order[slot].alive) {
                            order[slot].orderX++;
                            ImageUtil.drawRegion(g, game.cursorImage, getRange(order[slot]), 0, 20, 20, 0, order[slot].orderX, 30, 0);
                            if (!isActive(order[slot])) {
                                g.drawImage(game.barImage, order[slot].orderX + 1, 31, 0);
                            }
                        }
                    }
                } else {
                    // After tick 40 the bar hands over to the next slot in turnOrder, wrapping to
                    // 0 after the last slot.
                    finished = false;
                    phaseTick = 0;
                    if (currentIndex < game.turnOrder.length - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                    // Status and buff timers tick here for the first living unit found from the
                    // new currentIndex, once per pass of the bar. A unit whose slot is never
                    // reached this way does not tick.
                    int next = currentIndex;
                    if (game.turnOrder[next] == null || !game.turnOrder[next].alive) {
                        while (game.turnOrder[next] == null || !game.turnOrder[next].alive) {
                            if (next < game.turnOrder.length - 1) {
                                next++;
                            } else {
                                next = 0;
                            }
                            if (game.turnOrder[next] != null && game.turnOrder[next].alive) {
                                tickStatus(game.turnOrder[next]);
                            }
                        }
                    } else {
                        tickStatus(game.turnOrder[next]);
                    }
                    // currentIndex then skips units that are empty, dead or held by a status. The
                    // skipped units are not ticked, and at least one living unit that passes
                    // isActive must exist.
                    while (game.turnOrder[currentIndex] == null || !game.turnOrder[currentIndex].alive || !isActive(game.turnOrder[currentIndex])) {
                        if (currentIndex < game.turnOrder.length - 1) {
                            currentIndex++;
                            continue;
                        }
                        currentIndex = 0;
                    }
                }
                // While finished is false, which includes a turn just handed over, the icons are
                // drawn at their current orderX.
                for (byte slot = 0; slot < order.length; slot++) {
                    if (!finished && order[slot] != null && order[slot].alive) {
                        ImageUtil.drawRegion(g, game.cursorImage, getRange(order[slot]), 0, 20, 20, 0, order[slot].orderX, 30, 0);
                        if (!isActive(order[slot])) {
                            g.drawImage(game.barImage, order[slot].orderX + 1, 31, 0);
                        }
                    }
                }
            }
            // Drawn on every frame that finished is false. A unit's flashing flag turns its icon
            // white for exactly one frame and is cleared here.
            for (byte slot = 0; slot < order.length; slot++) {
                if (!finished && order[slot] != null && order[slot].alive) {
                    ImageUtil.drawRegion(g, game.cursorImage, getRange(order[slot]), 0, 20, 20, 0, order[slot].orderX, 30, 0);
                    if (!isActive(order[slot])) {
                        g.drawImage(game.barImage, order[slot].orderX + 1, 31, 0);
                    }
                    if (order[slot].flashing) {
                        g.setColor(255, 255, 255);
                        g.fillRect(order[slot].orderX, 30, 20, 20);
                        order[slot].flashing = false;
                    }
                }
            }
        }
        // The panel follows the bar's current actor, so turnOrder[currentIndex] must be non-null
        // whenever paint reaches this point.
        game.drawBottomPanel(g, game.turnOrder[currentIndex], game.turnOrder[currentIndex].side);
        // Numbers are anchored to each row's baseline and, through drawDamageNumbers, to the top
        // of the current sprite frame.
        for (byte slot = 0; slot < game.party.length; slot++) {
            if (game.party[slot] != null) {
                drawDamageNumbers(g, game.party[slot], partyTop + rowStep * slot + 50, BattleUnit.getSpriteSheet(game.party[slot].team, game), -1);
            }
        }
        for (byte slot = 0; slot < game.enemyUnits.length; slot++) {
            if (game.enemyUnits[slot] != null) {
                drawDamageNumbers(g, game.enemyUnits[slot], enemyTop + rowStep * slot + 50, BattleUnit.getSpriteSheet(game.enemyUnits[slot].team, game), 1);
            }
        }
        // flashRequest is a one-shot request: element 0 is the flag and elements 1 and 2 the
        // centre. It is cleared after one frame.
        if (BattleUnit.flashRequest[0] == 1) {
            drawFlash(g, BattleUnit.flashRequest[1], BattleUnit.flashRequest[2]);
            BattleUnit.flashRequest[0] = 0;
            BattleUnit.flashRequest[1] = 0;
            BattleUnit.flashRequest[2] = 0;
        }
        if (GameScreen.dialogLines != null) {
            game.drawHud(g);
        }
        // Overlay for the current event: kind 1 a caption box, kind 2 a menu line, kind 4 the
        // tweened highlight rectangle whose numbers update steps.
        if (game.currentEvent != null) {
            int savedColor = g.getColor();
            switch (game.currentEvent.kind) {
                case 1:
                    // The caption box is the text width plus 20 px padding each side, centred, at
                    // y 70. A null caption returns without the rest of the overlay code.
                    if (game.caption != null) {
                        int boxX = (((Displayable) canvas).getWidth() - GameCanvas.font.stringWidth(game.caption) - 40) / 2;
                        GameScreen.drawBoardFrame(g, boxX, 70, GameCanvas.font.stringWidth(game.caption) + 40, GameCanvas.font.getHeight() + 10);
                        g.setColor(8279354);
                        g.drawString(game.caption, boxX + 20, 75, 0);
                        break;
                    }
                    return;
                case 2:
                    g.setColor(8279354);
                    GameScreen.drawBoardFrame(g, 50, 50, ((Displayable) canvas).getWidth() - 100, GameCanvas.font.getHeight() + 10);
                    g.drawString(game.menuText, (((Displayable) canvas).getWidth() - GameCanvas.font.stringWidth(game.menuText)) / 2,
                            55, 0);
                    break;
                // Three nested rounded rectangles, each 1 px further in, make a 3 px frame around
                // rect's current x, y, w and h.
                case 4:
                    g.setColor(16711680);
                    g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
                    g.drawRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 5, 5);
                    g.drawRoundRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4, 5, 5);
                    break;
                default:
                    break;
            }
            g.setColor(savedColor);
        }
    }

    /**
     * Paints a white burst of twenty triangles around (x, y): five shapes, each mirrored left and
     * right and top and bottom. Their tips lie 12 to 76 px from the centre and their outer edges
     * reach 240 px sideways or 320 px vertically, well past the screen.
     */
    private static void drawFlash(Graphics g, int x, int y) {
        int oldColor = g.getColor();
        g.setColor(16777215);
        g.fillTriangle(x - 56, y - 320, x - 45, y - 320, x - 12, y - 71);
        g.fillTriangle(x + 56, y - 320, x + 45, y - 320, x + 12, y - 71);
        g.fillTriangle(x - 56, y + 320, x - 45, y + 320, x - 12, y + 71);
        g.fillTriangle(x + 56, y + 320, x + 45, y + 320, x + 12, y + 71);
        g.fillTriangle(x - 196, y - 320, x - 130, y - 320, x - 24, y - 49);
        g.fillTriangle(x + 196, y - 320, x + 130, y - 320, x + 24, y - 49);
        g.fillTriangle(x - 196, y + 320, x - 130, y + 320, x - 24, y + 49);
        g.fillTriangle(x + 196, y + 320, x + 130, y + 320, x + 24, y + 49);
        g.fillTriangle(x - 240, y - 235, x - 240, y - 249, x - 61, y - 61);
        g.fillTriangle(x + 240, y - 235, x + 240, y - 249, x + 61, y - 61);
        g.fillTriangle(x - 240, y + 235, x - 240, y + 249, x - 61, y + 61);
        g.fillTriangle(x + 240, y + 235, x + 240, y + 249, x + 61, y + 61);
        g.fillTriangle(x - 240, y - 108, x - 240, y - 150, x - 48, y - 24);
        g.fillTriangle(x + 240, y - 108, x + 240, y - 150, x + 48, y - 24);
        g.fillTriangle(x - 240, y + 108, x - 240, y + 150, x - 48, y + 24);
        g.fillTriangle(x + 240, y + 108, x + 240, y + 150, x + 48, y + 24);
        g.fillTriangle(x - 240, y - 34, x - 240, y - 41, x - 76, y - 12);
        g.fillTriangle(x + 240, y - 34, x + 240, y - 41, x + 76, y - 12);
        g.fillTriangle(x - 240, y + 34, x - 240, y + 41, x - 76, y + 12);
        g.fillTriangle(x + 240, y + 34, x + 240, y + 41, x + 76, y + 12);
        g.setColor(oldColor);
    }

    /**
     * Shows the floating numbers queued on unit.damageNumbers. An entry is drawn while its life is
     * below 6 and removed from the Vector when it reaches 6; tick() is called on each entry
     * visited.
     */
    private void drawDamageNumbers(Graphics g, BattleUnit unit, int baseY, Animation sheet, int side) {
        int width = ((Displayable) canvas).getWidth();
        if (side == 1) {
            for (byte index = 0; index < unit.damageNumbers.size(); index++) {
                DamageNumber number = (DamageNumber) unit.damageNumbers.elementAt(index);
                // Staggering: the second entry waits until the first is 6 ticks older (4 on the
                // party side). The method returns, so later entries are neither drawn nor ticked
                // that frame.
                if (index == 1 && ((DamageNumber) unit.damageNumbers.elementAt(0)).life - number.life < 6) {
                    return;
                }
                if (number.life < 6) {
                    String text = new StringBuffer().append(number.value).toString();
                    // A non-negative value gets one extra character so its string length matches a
                    // negative value with its minus sign. The string is used only to measure
                    // width.
                    if (number.value >= 0) {
                        text = new StringBuffer(String.valueOf(text)).append(1).toString();
                    }
                    // Enemy numbers are right-aligned at 5 px from the right edge, one glyph step
                    // per digit. For 120, the text 1201 has length 4, so a non-critical number
                    // starts at width - 14 * 3 - 5.
                    drawNumber(g, number.value, width - (number.critical ? 20 : 14) * (text.length() - 1) - 5, baseY - Animation.getFrameSize(sheet, unit.frame, unit.phaseTimer)[1],
                            number.life, number.critical);
                } else {
                    unit.damageNumbers.removeElementAt(index);
                }
                number.tick();
            }
            return;
        }
        for (byte index = 0; index < unit.damageNumbers.size(); index++) {
            DamageNumber number = (DamageNumber) unit.damageNumbers.elementAt(index);
            if (index == 1 && ((DamageNumber) unit.damageNumbers.elementAt(0)).life - number.life < 4) {
                return;
            }
            if (number.life < 6) {
                // Party numbers are left-aligned at x 5 and drawn above the sprite's head.
                drawNumber(g, number.value, 5, baseY - Animation.getFrameSize(sheet, unit.frame, unit.phaseTimer)[1], number.life, number.critical);
            } else {
                unit.damageNumbers.removeElementAt(index);
            }
            number.tick();
        }
    }

    /**
     * size is the number's life. Life 0 and 1 use the small glyph row (12 px cells, 13 px step);
     * from life 2 the larger row is used, so a number grows after two ticks.
     */
    private void drawNumber(Graphics g, long value, int x, int y, int size, boolean critical) {
        int srcY = 0;
        int digitWidth = 12;
        int step = 13;
        int offsetY = -13;
        if (size >= 2) {
            offsetY = -17;
            srcY = 13;
            digitWidth = 14;
            step = 17;
        }
        Image image;
        // Critical hits use digitImages[2] with larger cells (14 px, or 20 px with a 23 px step
        // from life 2). Other numbers pick digitImages[0] for negative values and [1] otherwise.
        if (critical) {
            image = game.digitImages[2];
            digitWidth = 14;
            offsetY = -17;
            srcY = 0;
            if (size >= 2) {
                offsetY = -23;
                digitWidth = 20;
                step = 23;
                srcY = 17;
            }
        } else if (value < 0L) {
            image = game.digitImages[0];
        } else {
            image = game.digitImages[1];
        }
        // The sign is shown only by the image choice; digits are drawn from the absolute value.
        long magnitude = Math.abs(value);
        String digits;
        int length = (digits = new StringBuffer().append(magnitude).toString()).length();
        for (int index = 0; index < length; index++) {
            // The digit strip starts with 1 and ends with 0.
            int digit;
            // For example, digit 5 uses cell 4 and digit 0 uses cell 9.
            if ((digit = Integer.parseInt(digits.substring(index, index + 1))) == 0) {
                digit = 9;
            } else {
                digit--;
            }
            ImageUtil.drawRegion(g, image, digit * digitWidth, srcY, digitWidth, step, 0, x, y + offsetY, 0);
            x += step;
        }
    }

    /**
     * A unit is held, and skips its turns and commands, only while its status has effectType 3, 4
     * or 26. Without a status it is active.
     */
    private static boolean isActive(BattleUnit n) {
        if (n.status == null) {
            return true;
        }
        if (n.status.effectType != 3 && n.status.effectType != 4 && n.status.effectType != 26) {
            return true;
        }
        return false;
    }

    /**
     * The x offset of a team's 20 px icon in cursorImage: team 0 at 0, team 1 at 40, team 2 at 20,
     * and every other team shares the cell at 60.
     */
    private static int getRange(BattleUnit n) {
        switch (n.team) {
            case 0:
                return 0;
            case 1:
                return 40;
            case 2:
                return 20;
            default:
                return 60;
        }
    }

    /**
     * Full battle frame with a bar across the top carrying the choose-a-target prompt, centred on
     * the canvas width.
     */
    final void paintPrompt(Graphics g) {
        paint(g);
        int oldColor = g.getColor();
        int width = ((Displayable) canvas).getWidth();
        GameScreen.drawBoardFrame(g, 0, 0, width, GameCanvas.font.getHeight() + 4);
        g.setColor(255, 255, 255);
        String prompt = "请选择目标";
        ImageUtil.drawString(g, prompt, (width - GameCanvas.font.stringWidth(prompt)) / 2, 2, 0, GameCanvas.font);
        g.setColor(oldColor);
    }

    /**
     * The skill list (state 19) over the field: the hero's skills with their level and mp cost,
     * four rows at a time around skillIndex, and under them two lines of the selected skill's
     * description. MainMenu.pageLines holds that description; it is wrapped again here after
     * handleActionKey clears it, and left and right move MainMenu.lineOffset through it.
     */
    final void paintSkillList(Graphics g) {
        int oldColor = g.getColor();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int fontH = GameCanvas.font.getHeight();
        int rowH = fontH + 4;
        BattleUnit hero = game.activeHero;
        int count = hero.skillCount;
        // At most four rows show at once; with fewer skills the box shrinks to fit them.
        int rows = count < 4 ? count : 4;
        // Box height is the rows plus two description lines plus 34 px padding. With a 12 px font:
        // rowH 16, four rows give 64 + 24 + 34 = 122.
        int boxH = rows * rowH + 2 * fontH + 34;
        int boxY = (height - boxH) / 2;
        GameScreen.drawSpeechFrame(g, 10, boxY, width - 20, boxH);
        // The window scrolls so the selection sits on the last visible row. skillIndex 5 with four
        // rows shows slots 2 to 5.
        int first = game.skillIndex < rows ? 0 : game.skillIndex - rows + 1;
        for (int row = 0; row < rows; row++) {
            int slot = first + row;
            int skillId = hero.learnedSkills[slot][0];
            int y = boxY + 10 + row * rowH;
            int color = 8279354;
            if (slot == game.skillIndex) {
                g.setColor(12093533);
                g.fillRect(16, y, width - 32, rowH);
                color = 16774571;
                g.drawImage(GameScreen.arrowImage, 18 + GameScreen.animFrame / 6 % 2 * 2, y + (rowH - GameScreen.arrowImage.getHeight()) / 2, 0);
            }
            GameScreen.drawText(g, SkillBar.findRecord(skillId).name + " Lv." + hero.learnedSkills[slot][1], 30, y + 2, color);
            String cost = new StringBuffer("内力").append(SkillBar.getMpCost(skillId, game)).toString();
            GameScreen.drawText(g, cost, width - 20 - GameCanvas.font.stringWidth(cost), y + 2, color);
        }
        // The description is wrapped once, after it is cleared, rather than every frame. The wrap
        // width is the box width minus 64, counted in widths of one CJK glyph.
        if (MainMenu.pageLines == null) {
            MainMenu.pageLines = ImageUtil.wrapText(SkillBar.describeUpgrade(hero.learnedSkills[game.skillIndex][0], game), width - 64,
                    GameCanvas.font.stringWidth("一"));
            MainMenu.lineOffset = 0;
        }
        // Two description lines are shown from lineOffset; a shorter text leaves the second line
        // empty.
        int textY = boxY + 16 + rows * rowH;
        GameScreen.drawBox(g, 16, textY - 4, width - 32, 2 * fontH + 8);
        g.setColor(255, 255, 255);
        for (int line = 0; line < 2 && MainMenu.lineOffset + line < MainMenu.pageLines.length; line++) {
            ImageUtil.drawString(g, MainMenu.pageLines[MainMenu.lineOffset + line], 24, textY + line * fontH, 0, GameCanvas.font);
        }
        GameScreen.drawSoftKeys(g, true, true);
        g.setColor(oldColor);
    }

    /**
     * Opens the command panel from height 0. update grows it 6 px per frame in phase 8 and then
     * moves to phase 11.
     */
    private void beginFade() {
        game.phase = 8;
        game.panelShownHeight = 0;
    }

    /**
     * The argument is not read. From the command phase it closes the panel and queues phase 2
     * through nextPhase; from any other phase it goes straight to 2.
     */
    private void endAction(int unused) {
        // endAction runs from paint for enemy turns and from the key handlers after a command is
        // queued.
        if (game.phase == 1) {
            game.phase = 9;
            game.panelShownHeight = game.panelHeight;
            game.nextPhase = 2;
            return;
        }
        game.phase = 2;
    }

    /**
     * Queue is first in, first out: the head of eventQueue becomes currentEvent and is passed
     * to handleEvent.
     */
    final void advanceMessage() {
        // currentEvent is cleared even when the queue is empty, so update and paint see no event
        // afterwards.
        game.currentEvent = null;
        game.eventPending = false;
        if (game.eventQueue != null && game.eventQueue.size() > 0) {
            game.currentEvent = (GameEvent) game.eventQueue.elementAt(0);
            game.eventQueue.removeElementAt(0);
            game.handleEvent(game.currentEvent);
        }
    }

    /**
     * Counts units that are present, alive and not held. This gives the bar width in paint and the
     * end point of the phase 11 slide.
     */
    private int countActive() {
        int count = 0;
        for (byte b = 0; b < game.turnOrder.length; b++) {
            if (game.turnOrder[b] != null && game.turnOrder[b].alive && isActive(game.turnOrder[b])) {
                count++;
            }
        }
        return count;
    }

    /**
     * Per-frame logic. It steps the current event first, stops there while eventPending, then runs
     * the step for game.phase. Last, it syncs idle animation frames of both sides to the global
     * animFrame.
     */
    final void update() {
        if (game.currentEvent != null) {
            GameEvent event = game.currentEvent;
            switch (event.kind) {
                case 0:
                    game.updateTyping();
                    break;
                case 4:
                    // Kind 4 tween: each step moves each value by remaining distance / countdown,
                    // and the last step snaps to the target. A distance of 50 over 5 steps moves
                    // 10 each time (40 / 4 = 10 and so on), and the event ends when countdown
                    // reaches 0.
                    if (countdown == 1) {
                        for (byte corner = 0; corner < 4; corner++) {
                            rect[corner] = rect[corner + 4];
                        }
                    } else {
                        for (byte corner = 0; corner < 4; corner++) {
                            rect[corner] += (rect[corner + 4] - rect[corner]) / countdown;
                        }
                    }
                    countdown--;
                    if (countdown == 0) {
                        advanceMessage();
                    }
                    break;
                // Wait event: it holds until paint's hero-turn countdown has taken pending to 0 or
                // below, then resets it to 0 and moves on.
                case 5:
                    if (pending <= 0) {
                        pending = 0;
                        advanceMessage();
                    }
                    break;
                // Kind 6 ends on its first update.
                case 6:
                    advanceMessage();
                    break;
                default:
                    break;
            }
        }
        // While eventPending is set, no phase logic or animation sync runs at all.
        if (game.eventPending) {
            return;
        }
        // The event script is polled on every command-phase frame unless autoBattle is on.
        if (game.phase == 1 && !game.autoBattle) {
            game.loadEventScript();
        }
        // Nothing below runs until a background image has been loaded.
        if (game.background == null) {
            return;
        }
        if (game.phase == 0) {
            // Slide the enemies in first, then the party.
            boolean enemiesDone = true;
            // Only the first unit with a non-zero slide moves in each frame, by 10 px. A slide of
            // 35 takes 4 frames (25, 15, 5, 0) before the next unit starts.
            int slot = 0;
            while (slot < game.enemySlide.length) {
                if (game.enemySlide[slot] == 0) {
                    slot++;
                    continue;
                }
                enemiesDone = false;
                game.enemySlide[slot] -= 10;
                if (game.enemySlide[slot] < 0) {
                    game.enemySlide[slot] = 0;
                }
                break;
            }
            // The party starts sliding only after every enemy slide is 0, and phase 8 starts after
            // every party slide is 0.
            if (enemiesDone) {
                boolean partyDone = true;
                int partySlot = 0;
                while (partySlot < game.heroSlide.length) {
                    if (game.heroSlide[partySlot] == 0) {
                        partySlot++;
                        continue;
                    }
                    partyDone = false;
                    game.heroSlide[partySlot] -= 10;
                    if (game.heroSlide[partySlot] < 0) {
                        game.heroSlide[partySlot] = 0;
                    }
                    break;
                }
                if (partyDone) {
                    beginFade();
                }
            }
        } else if (game.phase == 10) {
            // Victory phase: only the living party members keep animating.
            for (byte slot = 0; slot < game.party.length; slot++) {
                if (game.party[slot] != null && game.party[slot].alive) {
                    BattleUnit.animate(game.party[slot]);
                }
            }
        } else if (game.phase == 11) {
            // limit is the right edge of the centred bar minus one icon. On a 240 px canvas with 4
            // active units the bar spans 80 to 160, so limit is 140.
            int limit = ((Displayable) canvas).getWidth() - (((Displayable) canvas).getWidth() - countActive() * 20) / 2 - 20;
            // Every living icon moves right 1 px per frame. Once any icon reaches limit, finished
            // is set and phaseTick reset, stopping the rest, and paint's tick animation takes
            // over.
            for (byte slot = 0; slot < game.turnOrder.length; slot++) {
                if (!finished && game.turnOrder[slot] != null && game.turnOrder[slot].alive) {
                    game.turnOrder[slot].orderX++;
                    if (game.turnOrder[slot].orderX >= limit) {
                        finished = true;
                        phaseTick = 0;
                    }
                }
            }
        } else if (game.phase == 8) {
            // Panel opens 6 px per frame; panelHeight 40 takes 7 frames, the last one clamped.
            game.panelShownHeight += 6;
            if (game.panelShownHeight >= game.panelHeight) {
                game.panelShownHeight = game.panelHeight;
                game.phase = 11;
                // Before the bar runs, sides are reassigned (-1 party, 1 enemies) and each living
                // unit's state is reset.
                for (byte slot = 0; slot < game.party.length; slot++) {
                    if (game.party[slot] != null && game.party[slot].alive) {
                        game.party[slot].side = -1;
                        BattleUnit.resetState(game.party[slot]);
                    }
                }
                for (byte slot = 0; slot < game.enemyUnits.length; slot++) {
                    if (game.enemyUnits[slot] != null && game.enemyUnits[slot].alive) {
                        game.enemyUnits[slot].side = 1;
                        BattleUnit.resetState(game.enemyUnits[slot]);
                    }
                }
            }
        } else if (game.phase == 9) {
            // The panel closes 6 px per update, then the phase becomes nextPhase, which endAction
            // sets to 2.
            game.panelShownHeight -= 6;
            if (game.panelShownHeight <= 0) {
                game.panelShownHeight = 0;
                game.phase = game.nextPhase;
            }
        } else if (game.phase == 2) {
            // Waits until activeHero and activeEnemy are in state 0 and each of game.targets is in
            // state 0 or 8 before taking the next action.
            int size = game.actionQueue.size();
            if ((game.activeHero == null || game.activeHero.state == 0) && (game.activeEnemy == null || game.activeEnemy.state == 0)) {
                BattleUnit[] targets;
                boolean idle;
                if ((targets = game.targets) != null) {
                    int slot = 0;
                    while (true) {
                        if (slot >= targets.length) {
                            idle = true;
                            break;
                        }
                        if (targets[slot] != null && targets[slot].state != 0 && targets[slot].state != 8) {
                            idle = false;
                            break;
                        }
                        slot++;
                    }
                } else {
                    idle = true;
                }
                // Once everyone is idle, actionDelay counts down and one command runs when it
                // reaches 0, then it reloads 15. Commands therefore start at least 15 idle frames
                // apart.
                if (idle) {
                    if (size > 0) {
                        game.actionDelay--;
                        if (game.actionDelay <= 0) {
                            game.actionDelay = 15;
                            // The command is removed before any check. A command dropped by one of
                            // the returns below is gone for good.
                            Attack action = (Attack) game.actionQueue.elementAt(0);
                            game.actionQueue.removeElementAt(0);
                            BattleUnit actor = action.actor;
                            // Dispatch by Attack.type: 1 plain attack, 6 skill, 7 move, 10
                            // counter, 11 item, each handed to the matching BattleUnit method.
                            switch (action.type) {
                                case 1:
                                    // A command whose first target slot is null is dropped.
                                    if (action.targets[0] == null) {
                                        return;
                                    }
                                    if (action.side == -1) {
                                        game.activeHero = action.actor;
                                        game.activeEnemy = action.targets[0];
                                        // If the chosen target died while waiting in the queue,
                                        // the attack switches to the first living unit on that
                                        // side. If there is none, it is dropped.
                                        if (!game.activeEnemy.alive) {
                                            game.activeEnemy = firstAlive(game.enemyUnits);
                                        }
                                        if (game.activeEnemy == null || !game.activeEnemy.alive) {
                                            return;
                                        }
                                    } else if (action.side == 1) {
                                        game.activeEnemy = action.actor;
                                        game.activeHero = action.targets[0];
                                        if (!game.activeHero.alive) {
                                            game.activeHero = firstAlive(game.party);
                                        }
                                        if (game.activeHero == null || !game.activeHero.alive) {
                                            return;
                                        }
                                    }
                                    // A dead or held actor loses its queued command.
                                    if (!actor.alive) {
                                        return;
                                    }
                                    if (!isActive(actor)) {
                                        return;
                                    }
                                    BattleUnit.performAttack(actor, action.amount, action.critical, action.side, false);
                                    break;
                                case 6:
                                    if (action.targets[0] == null) {
                                        return;
                                    }
                                    // For skills, game.targets becomes the command's own targets
                                    // so update's animation loop and the dead-target filter below
                                    // work on it.
                                    if (action.side == -1) {
                                        game.activeHero = action.actor;
                                        if (action.targets != null) {
                                            // game.targets takes the action's own targets array, so
                                            // replacing a dead first target writes into that
                                            // array.
                                            game.targets = action.targets;
                                            game.activeEnemy = action.targets[0];
                                            if (!game.activeEnemy.alive) {
                                                game.activeEnemy = firstAlive(game.enemyUnits);
                                                game.targets[0] = game.activeEnemy;
                                            }
                                        }
                                        if (game.activeEnemy == null || !game.activeEnemy.alive) {
                                            return;
                                        }
                                    } else if (action.side == 1) {
                                        game.activeEnemy = action.actor;
                                        if (action.targets != null) {
                                            game.targets = action.targets;
                                            game.activeHero = action.targets[0];
                                            if (!game.activeHero.alive) {
                                                game.activeHero = firstAlive(game.party);
                                                game.targets[0] = game.activeHero;
                                            }
                                        }
                                        if (game.activeHero == null || !game.activeHero.alive) {
                                            return;
                                        }
                                    }
                                    // Drop targets that died before the skill lands.
                                    for (byte index = 0; index < game.targets.length; index++) {
                                        if (!game.targets[index].alive) {
                                            BattleUnit[] remaining = new BattleUnit[game.targets.length - 1];
                                            byte next = 0;
                                            for (byte scan = 0; scan < game.targets.length; scan++) {
                                                if (scan != index) {
                                                    remaining[next] = game.targets[scan];
                                                    next++;
                                                }
                                            }
                                            game.targets = remaining;
                                            // After removing a dead target the array shrinks and
                                            // index steps back, so the unit that moved into this
                                            // slot is checked next. For example, [A, dead B, C]
                                            // becomes [A, C] and slot 1 is checked again with C.
                                            index--;
                                        }
                                    }
                                    // A skill with no living targets left is dropped.
                                    if (game.targets.length == 0) {
                                        return;
                                    }
                                    if (!actor.alive) {
                                        return;
                                    }
                                    if (!isActive(actor)) {
                                        return;
                                    }
                                    BattleUnit.performSkill(actor, action.skillId, action.effects, action.skillLevel, game.targets, action.side, action.critical, false);
                                    break;
                                case 7:
                                    BattleUnit.setMoveState(actor, action.side);
                                    break;
                                // Counters and items set activeHero and activeEnemy from the
                                // command without the dead-target redirect used by attacks and
                                // skills.
                                case 10:
                                    if (action.side == -1) {
                                        game.activeHero = action.actor;
                                        game.activeEnemy = action.targets[0];
                                    } else if (action.side == 1) {
                                        game.activeEnemy = action.actor;
                                        game.activeHero = action.targets[0];
                                    }
                                    if (!actor.alive) {
                                        return;
                                    }
                                    if (!isActive(actor)) {
                                        return;
                                    }
                                    BattleUnit.performCounter(actor, action.side);
                                    break;
                                case 11:
                                    if (action.side == -1) {
                                        game.activeHero = action.actor;
                                        game.activeEnemy = action.targets[0];
                                    } else if (action.side == 1) {
                                        game.activeEnemy = action.actor;
                                        game.activeHero = action.targets[0];
                                    }
                                    if (!actor.alive) {
                                        return;
                                    }
                                    if (!isActive(actor)) {
                                        return;
                                    }
                                    BattleUnit.performItem(actor, action.amount, action.critical, action.side);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (size == 0) {
                        // outcome 0: neither side is wiped. The round continues: the bar resumes
                        // and the panel opens again.
                        if (game.outcome == 0) {
                            // finished is set before beginFade, so phase 11's slide, which runs
                            // only while finished is false, does nothing. phaseTick still holds 9
                            // from the tick that started this turn, so the next painted frame
                            // reaches 10 and the bar moves on.
                            finished = true;
                            game.targets = null;
                            beginFade();
                            return;
                        }
                        // A win plays the party's celebration through phase 10; a loss goes to
                        // loseBattle.
                        if (game.outcome == 1) {
                            BattleUnit.celebrate(game.party);
                            game.phase = 10;
                        } else if (game.outcome == -1) {
                            game.loseBattle();
                        }
                    }
                }
            }
            // All units taking part in the current action animate every phase 2 frame. The checks
            // keep a unit that is both actor and target from animating twice in one frame.
            if (game.activeHero != null) {
                BattleUnit.animate(game.activeHero);
            }
            if (game.activeEnemy != null && game.activeHero != game.activeEnemy) {
                BattleUnit.animate(game.activeEnemy);
            }
            if (game.targets != null) {
                for (int index = 0; index < game.targets.length; index++) {
                    if (game.targets[index] != null && game.targets[index] != game.activeHero && game.targets[index] != game.activeEnemy) {
                        BattleUnit.animate(game.targets[index]);
                    }
                }
            }
            // The enemy check comes last, so if both sides are wiped in one frame, outcome ends
            // as 1, a win.
            if (!game.anyAlive(true)) {
                game.outcome = -1;
            }
            if (!game.anyAlive(false)) {
                game.outcome = 1;
            }
        }
        // Idle units loop their current sequence in step with the global animFrame at half speed.
        // With a 4-frame sequence, animFrame 13 gives 6 % 4 = 2. Units in other states keep the
        // phaseTimer their action sets.
        for (int index = 0; index < game.party.length; index++) {
            if (game.party[index] != null && game.party[index].state == 0 && game.party[index].state == 0 && isActive(game.party[index])
                    && game.party[index].frame < BattleUnit.getSpriteSheet(game.party[index].team, game).sequences.length) {
                game.party[index].phaseTimer = GameScreen.animFrame / 2 % BattleUnit.getSpriteSheet(game.party[index].team, game).sequences[game.party[index].frame].length;
            }
        }
        for (int index = 0; index < game.enemyUnits.length; index++) {
            if (game.enemyUnits[index] != null && game.enemyUnits[index].state == 0 && game.enemyUnits[index].state == 0 && isActive(game.enemyUnits[index])
                    && game.enemyUnits[index].frame < BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game).sequences.length) {
                game.enemyUnits[index].phaseTimer = GameScreen.animFrame / 2 % BattleUnit.getSpriteSheet(game.enemyUnits[index].team, game).sequences[game.enemyUnits[index].frame].length;
            }
        }
    }

    private void tickStatus(BattleUnit law) {
        // A buff loses a turn each time its unit ticks; at 0 it is dropped and the unit's stats
        // are recomputed.
        if (law.buff != null) {
            law.buff.turns--;
            if (law.buff.turns <= 0) {
                law.buff = null;
                BattleUnit.recalcAll(law);
            }
        }
        if (law.status != null) {
            // A status that is already at 0 turns is removed without one more effect.
            if (law.status.turns <= 0) {
                law.status = null;
                return;
            }
            // Turns drop before the effect, and the status is removed after the effect that takes
            // it to 0. A status with 3 turns acts 3 times.
            law.status.turns--;
            StatusEffect statusEffect = law.status;
            switch (statusEffect.effectType) {
                case 5: {
                    // Percent of max health in tenths: maxHp 500 and percent 20 give 500 / 10 * 20
                    // / 10 = 100 damage.
                    int change = -1 * (law.maxHp / 10 * statusEffect.percent / 10);
                    DamageNumber number = new DamageNumber();
                    number.value = change;
                    law.damageNumbers.addElement(number);
                    BattleUnit.applyHp(law, change);
                    break;
                }
                // Type 6 heals percent as a flat number of hit points, not a share of maxHp.
                case 6: {
                    int change = statusEffect.percent;
                    DamageNumber number = new DamageNumber();
                    number.value = change;
                    law.damageNumbers.addElement(number);
                    BattleUnit.applyHp(law, change);
                    break;
                }
                // Types 11 and 12 apply the stored amount with its own sign.
                case 11:
                case 12: {
                    int change = statusEffect.amount;
                    DamageNumber number = new DamageNumber();
                    number.value = change;
                    law.damageNumbers.addElement(number);
                    BattleUnit.applyHp(law, change);
                    break;
                }
                case 27:
                case 29: {
                    // Same damage as type 5, plus a level bonus for the skills that made it. For
                    // example, skill 3 at level 2 adds 20 + 160 = 180, and skill 11 at level 2
                    // adds 100.
                    int change = -1 * (law.maxHp / 10 * statusEffect.percent / 10);
                    if (statusEffect.level > 0) {
                        switch (statusEffect.sourceSkill) {
                            case 3:
                                change -= 20 + 80 * statusEffect.level;
                                break;
                            case 11:
                                change -= 50 * statusEffect.level;
                                break;
                            default:
                                break;
                        }
                    }
                    DamageNumber number = new DamageNumber();
                    number.value = change;
                    law.damageNumbers.addElement(number);
                    BattleUnit.applyHp(law, change);
                    break;
                }
                default:
                    break;
            }
            // Damage over time can end the battle here, outside the action queue.
            if (!game.anyAlive(false)) {
                game.winBattle();
            }
            if (law.status.turns <= 0) {
                law.status = null;
            }
        }
    }

    private void handleEventKey(int i) {
        // Keys while an event is current. Each kind decides whether the event stays pending, and
        // most kinds then pass the key on to dialogKey.
        switch (game.currentEvent.kind) {
            case 0:
                game.finishTyping();
                break;
            case 1:
                // A popup is dismissed by the key equal to popupIndex or by codes 53 or -6.
                // handleMenuKey advances it once popupIndex is 0.
                if (i == game.popupIndex || i == 53 || i == -6) {
                    game.popupIndex = 0;
                    game.eventPending = false;
                }
                game.dialogKey(i);
                return;
            case 2:
                // While the panel is still opening (phase 8) the key goes only to the dialog.
                if (game.phase == 8) {
                    game.dialogKey(i);
                    return;
                }
                game.eventPending = false;
                if (i == -6 || i == -5 || i == 53) {
                    // Confirm moves past this event only if the highlighted ring label equals
                    // menuText. Any other choice keeps eventPending, so the player must pick the
                    // named command.
                    if (game.ringLabels != null && game.ringLabels[game.ringIndex].equals(game.menuText)) {
                        advanceMessage();
                    } else {
                        game.eventPending = true;
                    }
                }
                game.dialogKey(i);
                return;
            // The tween blocks input until update finishes it.
            case 4:
                game.eventPending = true;
                break;
            case 5:
                game.eventPending = false;
                // The wait event blocks input while pending is 0 or below.
                if (pending <= 0) {
                    game.eventPending = true;
                }
                break;
            case 6:
                game.eventPending = false;
                break;
            default:
                // Unknown kinds swallow the key without passing it to the dialog.
                return;
        }
        game.dialogKey(i);
    }

    final void handleMenuKey(int i) {
        // The event is offered the key first; if it leaves eventPending set, the ring ignores the
        // key.
        if (game.currentEvent != null) {
            handleEventKey(i);
        }
        if (game.eventPending) {
            return;
        }
        // Outside the command phase keys only dismiss a finished popup.
        if (game.phase != 1) {
            if (game.currentEvent != null && game.currentEvent.kind == 1 && game.popupIndex == 0) {
                advanceMessage();
            }
            return;
        }
        // Key codes -6, -5 and 53 confirm. -4, -2, 54 and 56 move the ring forward and -3, -1, 50
        // and 52 move it back, wrapping at both ends.
        switch (i) {
            case -6:
            case -5:
            case 53: {
                // Commands are chosen by comparing label text, so a label blanked by startUltimate
                // matches nothing.
                String choice = game.ringLabels[game.ringIndex];
                if (choice.equals("必杀")) {
                    // inTutorial allows a single use: it is cleared before the effect starts,
                    // and later presses open the AlertDialog instead.
                    if (game.inTutorial) {
                        game.inTutorial = false;
                        startUltimate();
                        GameScreen.showMessage("必杀特技，直接秒杀全部敌人", null);
                        break;
                    }
                    new AlertDialog();
                    AlertDialog.show();
                    break;
                }
                if (choice.equals("逃跑")) {
                    // The first press only shows the confirmation. tryFlee runs on a later press
                    // once GameScreen.confirmed is set, and the flag is cleared before the
                    // attempt.
                    if (!GameScreen.confirmed) {
                        GameScreen.showMessage("是否确定逃跑？");
                        break;
                    }
                    GameScreen.confirmed = false;
                    tryFlee(false);
                    break;
                }
                // Attack opens the picker on the enemy list in pick mode 0.
                if (choice.equals("攻击")) {
                    startSelection(0, true);
                    break;
                }
                // The skill list opens only if hasAnySkill reports something; otherwise a message
                // explains there are no skills.
                if (choice.equals("技能")) {
                    if (BattleUnit.hasAnySkill(game.activeHero) == 0) {
                        GameScreen.showMessage("目前暂无特技", null);
                        break;
                    }
                    game.skillIndex = 0;
                    // The current state is pushed with an @0 suffix so popState can return to the
                    // battle from state 19.
                    String entry = new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString();
                    GameScreen.stateStack.addElement(entry);
                    // Clearing pageLines makes paintSkillList wrap the description of skill 0
                    // afresh.
                    MainMenu.pageLines = null;
                    GameScreen.state = 19;
                    break;
                }
                if (choice.equals("商城")) {
                    game.openShop();
                    break;
                }
                if (choice.equals("物品")) {
                    game.openItemMenu();
                }
                break;
            }
            case -4:
            case -2:
            case 54:
            case 56:
                // Resetting scrollOffset restarts the ring frame count on every move.
                scrollOffset = 0;
                game.ringIndex++;
                if (game.ringIndex >= game.ringLabels.length) {
                    game.ringIndex = 0;
                }
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                scrollOffset = 0;
                game.ringIndex--;
                if (game.ringIndex < 0) {
                    game.ringIndex = game.ringLabels.length - 1;
                }
                break;
            default:
                break;
        }
        // After any key, a popup the dialog has closed (popupIndex 0) gives way to the next event.
        if (game.currentEvent != null && game.currentEvent.kind == 1 && game.popupIndex == 0) {
            advanceMessage();
        }
    }

    /**
     * i is stored as game.pickMode and picks the confirm path in handleTargetKey: 0 attack,
     * 1 skill, 3 item. openEnemy chooses between the enemy list and the party list.
     */
    final void startSelection(int i, boolean openEnemy) {
        game.pickingEnemy = openEnemy;
        game.pickMode = i;
        // The picker runs as GameScreen state 88, and popState returns to the state pushed here.
        String entry = new StringBuffer(String.valueOf(GameScreen.state)).append("@0").toString();
        GameScreen.stateStack.addElement(entry);
        GameScreen.state = 88;
        // The highlight starts on the first living unit of the chosen list, so at least one must
        // be alive.
        game.activeIndex = 0;
        if (game.pickingEnemy) {
            while (game.enemyUnits[game.activeIndex] == null || !game.enemyUnits[game.activeIndex].alive) {
                game.activeIndex++;
            }
            game.activeEnemy = game.enemyUnits[game.activeIndex];
            return;
        }
        while (game.party[game.activeIndex] == null || !game.party[game.activeIndex].alive) {
            game.activeIndex++;
        }
        // activeEnemy holds the highlighted candidate even when the list is the party.
        game.activeEnemy = game.party[game.activeIndex];
    }

    final void paintUltimate(Graphics g) {
        int oldColor = g.getColor();
        // A fresh random pick every frame makes the screen flicker between black and white behind
        // the animation. The animation is drawn at the bottom centre, 20 px above the edge.
        switch (ImageUtil.nextInt(GameScreen.random, 2)) {
            case 0:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                Animation.paint(animation, g, ((Displayable) canvas).getWidth() >> 1, ((Displayable) canvas).getHeight() - 20, 0, animationFrame, false);
                break;
            case 1:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
                Animation.paint(animation, g, ((Displayable) canvas).getWidth() >> 1, ((Displayable) canvas).getHeight() - 20, 0, animationFrame, false);
                break;
            default:
                break;
        }
        g.setColor(oldColor);
    }

    final void startUltimate() {
        // Blanking the label is what limits the effect to one use: handleMenuKey's text comparison
        // can no longer reach it.
        game.ringLabels[game.ringIndex] = "";
        animation = new Animation("/magic/60.ani");
        // Every living enemy is marked dying; no Attack is queued.
        for (byte b = 0; b < game.enemyUnits.length; b++) {
            if (game.enemyUnits[b] != null && game.enemyUnits[b].alive) {
                game.enemyUnits[b].dying = true;
            }
        }
    }

    /**
     * Target-picker input. Confirm builds the command for the mode in pickMode. Up and down
     * wrap and skip dead or empty slots, so one living candidate is required.
     */
    final void handleTargetKey(int actionKey) {
        if (game.currentEvent != null) {
            handleEventKey(actionKey);
        }
        if (game.eventPending) {
            return;
        }
        if (game.phase != 1) {
            return;
        }
        // Candidates follow pickingEnemy, as set by startSelection.
        BattleUnit[] candidates;
        if (game.pickingEnemy) {
            candidates = game.enemyUnits;
        } else {
            candidates = game.party;
        }
        switch (actionKey) {
            // -7 backs out of the picker without choosing.
            case -7:
                GameScreen.popState();
                break;
            case -6:
            case -5:
            case 53:
                // The picked unit's side is set from the list it came from before the mode's
                // command is built.
                game.activeEnemy = candidates[game.activeIndex];
                if (game.pickingEnemy) {
                    game.activeEnemy.side = 1;
                } else {
                    game.activeEnemy.side = -1;
                }
                switch (game.pickMode) {
                    case 0: {
                        // Attack mode closes the picker first, then builds the command from the
                        // hero's and target's stats.
                        GameScreen.popState();
                        unpackStats(game.activeHero);
                        int[] targetStats = unpackStats(game.activeEnemy);
                        game.activeHero.acted = true;
                        int[] attackerStats = unpackStats(game.activeHero);
                        game.activeHero.acted = true;
                        // Full-strength hit (percent 100) on the party side: it can crit but never
                        // be evaded, since rollEvade only counts for side 1.
                        int[] result = calcDamageSimple(attackerStats[1], attackerStats[3], attackerStats[5], targetStats[2], targetStats[3], targetStats[4], 100, -1, game.activeEnemy);
                        Attack attackCommand = new Attack();
                        attackCommand.type = 1;
                        // result[0] is 0 on a critical hit, so the flag is set for anything other
                        // than 1.
                        attackCommand.critical = result[0] != 1;
                        attackCommand.side = -1;
                        attackCommand.amount = -1 * result[1];
                        attackCommand.skillId = -1;
                        attackCommand.skillLevel = -1;
                        attackCommand.actor = game.activeHero;
                        attackCommand.targets = new BattleUnit[1];
                        attackCommand.targets[0] = game.activeEnemy;
                        // The hero earns experience by the damage dealt, through experienceValue,
                        // kept in earnedExperience by addDamage.
                        addDamage(game.activeHero, GameScreen.experienceValue(game.activeHero, result[1], game.activeEnemy));
                        game.actionQueue.addElement(attackCommand);
                        endAction(2);
                        break;
                    }
                    case 1: {
                        int skillId;
                        // Skill 25 needs the target above about 35% health, in integer steps. hp
                        // 100 of maxHp 1000 gives 2 * 100 = 200 < 1000 and is refused; hp 350
                        // gives exactly 1000 and is allowed.
                        if ((skillId = game.activeHero.learnedSkills[game.skillIndex][0]) == 25 && game.activeEnemy.hp / 35 * 100 < game.activeEnemy.maxHp) {
                            game.queueMessage(new StringBuffer(String.valueOf(BattleUnit.getName(game.activeEnemy.team)))
                                    .append("气血不足35%,无法使用斗转星移")
                                    .toString());
                            break;
                        }
                        int cost;
                        // getMpCost is compared against mp and later taken from it. When mp is
                        // short, only the picker closes and the turn is kept.
                        if ((cost = SkillBar.getMpCost(skillId, game)) <= game.activeHero.mp) {
                            // The picked unit is the only target of the single-target skill.
                            game.targets = new BattleUnit[1];
                            game.targets[0] = game.activeEnemy;
                            game.activeHero.acted = true;
                            // Practice is counted before queueSkill reads the skill level, so a
                            // level gained on this cast already applies to it. performSkill counts
                            // it after queueing.
                            gainExperience(game.activeHero, game.skillIndex);
                            queueSkill(game.activeHero.learnedSkills[game.skillIndex][0], game.activeHero.learnedSkills[game.skillIndex][1], game.activeHero, game.targets);
                            spendMp(game.activeHero, cost);
                            // Two pops close both the picker and the skill list under it.
                            GameScreen.popState();
                            GameScreen.popState();
                            endAction(2);
                            break;
                        }
                        GameScreen.popState();
                        GameScreen.showMessage("内力不够!", null);
                        break;
                    }
                    case 3: {
                        GameScreen.popState();
                        // The picked party slot is the unit the item is used on.
                        BattleUnit user = game.party[game.activeIndex];
                        // The heal amount is computed before the type check, and the type 11
                        // refusal happens after the picker is closed, so nothing is used up.
                        int amount = SkillNode.computeHealAmount(game.shop.selectedItem, game, user);
                        if (game.shop.selectedItem.type == 11) {
                            game.queueMessage("战斗中不可使用");
                            break;
                        }
                        // The item's effect and its consumption happen here, before the queued
                        // item command plays.
                        SkillNode.applyRestore(game.shop.selectedItem, game, user);
                        game.consumeItem(game.shop.selectedItem);
                        game.activeHero.acted = true;
                        Attack itemCommand = new Attack();
                        itemCommand.type = 11;
                        itemCommand.critical = false;
                        itemCommand.side = -1;
                        itemCommand.amount = amount;
                        itemCommand.skillId = -1;
                        itemCommand.skillLevel = -1;
                        itemCommand.actor = user;
                        game.activeHero.side = 1;
                        itemCommand.targets = new BattleUnit[1];
                        itemCommand.targets[0] = game.activeHero;
                        game.actionQueue.addElement(itemCommand);
                        // Using an item is worth a flat 100 experience.
                        addDamage(game.activeHero, 100);
                        game.shop = null;
                        game.skillIndex = 0;
                        endAction(2);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Movement wraps around the list and keeps going past empty or dead slots, so it needs
            // one living candidate to stop.
            case -2:
            case 56:
                game.activeIndex++;
                if (game.activeIndex >= candidates.length) {
                    game.activeIndex = 0;
                }
                while (candidates[game.activeIndex] == null || !candidates[game.activeIndex].alive) {
                    game.activeIndex++;
                    if (game.activeIndex >= candidates.length) {
                        game.activeIndex = 0;
                    }
                }
                break;
            case -1:
            case 50:
                game.activeIndex--;
                if (game.activeIndex < 0) {
                    game.activeIndex = candidates.length - 1;
                }
                while (candidates[game.activeIndex] == null || !candidates[game.activeIndex].alive) {
                    game.activeIndex--;
                    if (game.activeIndex < 0) {
                        game.activeIndex = candidates.length - 1;
                    }
                }
                break;
            default:
                break;
        }
        // activeEnemy follows the highlighted candidate after every key, including after a confirm.
        game.activeEnemy = candidates[game.activeIndex];
        // Once the popup has closed, the next event follows.
        if (game.currentEvent != null && game.currentEvent.kind == 1 && game.popupIndex == 0) {
            advanceMessage();
        }
    }

    /**
     * Returns {flag, amount}: flag 0 for a critical hit and 1 otherwise, amount as a non-negative
     * number. percent comes from the skill's scaled value at skillLevel; a zero percent gives {1,
     * 0} with no rolls.
     */
    private int[] calcDamage(int attack, int attackerSpeed, int attackerCrit, int defense, int targetSpeed, int targetResist, int skillId, int skillLevel, int side, BattleUnit target) {
        int[] result = new int[2];
        int percent;
        if ((percent = SkillBar.getScaledValue(skillId, game, skillLevel)) == 0) {
            result[0] = 1;
            result[1] = 0;
            return result;
        }
        int multiplier;
        // Critical hits count only for the party (side -1). For example, attack 200 with percent
        // 150 against defense 100 gives 300 - 100 = 200, doubled to 400.
        if ((multiplier = rollCritical(attackerCrit, targetResist)) > 0 && side == -1) {
            result[0] = 0;
            result[1] = multiplier * (attack * percent / 100 - defense);
            // When defense eats the whole hit, a random small value from nextInt(10) is used
            // instead.
            if (result[1] <= 0) {
                result[1] = ImageUtil.nextInt(GameScreen.random, 10);
            }
        } else if (rollEvade(targetSpeed, attackerSpeed) && side == 1) {
            // Evasion counts only for enemy attacks (side 1): no damage, and the target's
            // flashTimer is set to 10.
            result[0] = 1;
            result[1] = 0;
            if (result[1] <= 0) {
                result[1] = 0;
            }
            target.flashTimer = 10;
        } else {
            if (side == 1) {
                // Enemy attacks vary by nextInt(3) + 9 tenths. Attack 200 can become 180, 200 or
                // 220.
                attack = attack * (ImageUtil.nextInt(GameScreen.random, 3) + 9) / 10;
            }
            result[0] = 1;
            result[1] = attack * percent / 100 - defense;
            if (result[1] <= 0) {
                result[1] = ImageUtil.nextInt(GameScreen.random, 10);
            }
        }
        // Skills 3 and 11 add a level bonus after the base hit, doubled on a crit. Skill 3 at
        // level 2 adds 20 + 160 = 180, and 360 on a crit.
        if (skillLevel > 0) {
            if (skillId == 3) {
                result[1] += 20 + skillLevel * 80;
                if (result[0] == 0) {
                    result[1] <<= 1;
                }
            } else if (skillId == 11) {
                result[1] += skillLevel * 50;
                if (result[0] == 0) {
                    result[1] <<= 1;
                }
            }
        }
        return result;
    }

    /**
     * Same rules as calcDamage, with the percent given directly instead of read from a skill.
     * Plain attacks pass 100.
     */
    private int[] calcDamageSimple(int attack, int attackerSpeed, int attackerCrit, int defense, int targetSpeed, int targetResist, int percent, int side, BattleUnit target) {
        int[] result = new int[2];
        int multiplier;
        if ((multiplier = rollCritical(attackerCrit, targetResist)) > 0 && side == -1) {
            result[0] = 0;
            result[1] = multiplier * (attack * percent / 100 - defense);
            if (result[1] <= 0) {
                result[1] = ImageUtil.nextInt(GameScreen.random, 10);
            }
        } else if (rollEvade(targetSpeed, attackerSpeed) && side == 1) {
            result[0] = 1;
            result[1] = 0;
            target.flashTimer = 10;
        } else {
            if (side == 1) {
                attack = attack * (ImageUtil.nextInt(GameScreen.random, 3) + 9) / 10;
            }
            result[0] = 1;
            result[1] = attack * percent / 100 - defense;
            if (result[1] <= 0) {
                result[1] = ImageUtil.nextInt(GameScreen.random, 10);
            }
        }
        return result;
    }

    /**
     * Adds value to law's running total in game.earnedExperience, stored as {activeList index,
     * total} pairs. A unit missing from activeList is keyed -1, since Vector.indexOf returns -1.
     */
    private void addDamage(BattleUnit law, int value) {
        // indexOf gives the unit's place in activeList, and that place keys the running total.
        int size = game.earnedExperience.size();
        int index1 = game.activeList.indexOf(law);
        for (int index2 = 0; index2 < size; index2++) {
            int[] indexed;
            // Totals are kept per unit: a second call for the same unit adds to its pair instead
            // of adding a new one.
            if ((indexed = (int[]) game.earnedExperience.elementAt(index2))[0] == index1) {
                indexed[1] += value;
                return;
            }
        }
        int[] entry = new int[2];
        entry[0] = index1;
        entry[1] = value;
        game.earnedExperience.addElement(entry);
    }

    private BattleUnit[] collectUnits(boolean enemy) {
        BattleUnit[] result;
        // Collects living units in array order and stamps their side (1 enemies, -1 party). The
        // result can be empty.
        if (enemy) {
            Vector alive = new Vector();
            for (int index = 0; index < game.enemyUnits.length; index++) {
                if (game.enemyUnits[index] != null && game.enemyUnits[index].alive) {
                    game.enemyUnits[index].side = 1;
                    alive.addElement(game.enemyUnits[index]);
                }
            }
            result = new BattleUnit[alive.size()];
            for (int index = 0; index < result.length; index++) {
                result[index] = (BattleUnit) alive.elementAt(index);
            }
            alive.removeAllElements();
            return result;
        }
        Vector alive = new Vector();
        for (int index = 0; index < game.party.length; index++) {
            if (game.party[index] != null && game.party[index].alive) {
                game.party[index].side = -1;
                alive.addElement(game.party[index]);
            }
        }
        result = new BattleUnit[alive.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = (BattleUnit) alive.elementAt(index);
        }
        alive.removeAllElements();
        return result;
    }

    private static boolean rollEvade(int strength, int agility) {
        // Tiers by strength - agility (the target's dodge minus the attacker's): from 150 a roll
        // of 20 or under, from 100 a roll of 15 or under, above 50 a roll of 10 or under, and a
        // base roll of 5 or under. Each tier rolls afresh and a failed roll falls to the next, so
        // a high difference gets several chances.
        if (strength - agility >= 150 && ImageUtil.nextInt(GameScreen.random, 100) <= 20) {
            return true;
        }
        if (strength - agility >= 100 && ImageUtil.nextInt(GameScreen.random, 100) <= 15) {
            return true;
        }
        if (strength - agility > 50 && ImageUtil.nextInt(GameScreen.random, 100) <= 10) {
            return true;
        }
        if (ImageUtil.nextInt(GameScreen.random, 100) <= 5) {
            return true;
        }
        return false;
    }

    private static int rollCritical(int critRate, int resist) {
        // Returns the damage multiplier, 2 on a critical and 0 otherwise. Tiers by critRate -
        // resist: 400, 200, above 100, above 50, then the base roll, each failing through to the
        // next.
        if (critRate - resist >= 400 && ImageUtil.nextInt(GameScreen.random, 100) <= 30) {
            return 2;
        }
        if (critRate - resist >= 200 && ImageUtil.nextInt(GameScreen.random, 100) <= 20) {
            return 2;
        }
        if (critRate - resist > 100 && ImageUtil.nextInt(GameScreen.random, 100) <= 15) {
            return 2;
        }
        if (critRate - resist > 50 && ImageUtil.nextInt(GameScreen.random, 100) <= 10) {
            return 2;
        }
        if (ImageUtil.nextInt(GameScreen.random, 100) <= 5) {
            return 2;
        }
        return 0;
    }

    /**
     * Enemy AI for game.activeEnemy against game.activeHero. It queues one command and returns it.
     */
    private Attack buildAttackCommand(int targetAttack, int targetDefense, int targetSpeed, int targetResist, int targetLevel) {
        // The enemy's own stats; the arguments are the target hero's.
        int[] stats;
        int attack = (stats = unpackStats(game.activeEnemy))[1];
        int guard = stats[2];
        int speed = stats[3];
        int luck = stats[4];
        Attack attackCommand = new Attack();
        int[] result = new int[2];
        result[0] = 1;
        int attackChance;
        // Chance of a plain attack: 50 plus a fifth of the enemy's attack over its own guard,
        // clamped to 20-75. Attack 300 and guard 100 give 90, clamped to 75.
        if ((attackChance = 50 + (attack - guard) / 5) < 20) {
            attackChance = 20;
        } else if (attackChance > 75) {
            attackChance = 75;
        }
        boolean useAttack;
        // The roll must be below the chance: a roll of 1-100 under attackChance.
        if (ImageUtil.nextInt(GameScreen.random, 100) + 1 < attackChance) {
            useAttack = true;
        } else {
            useAttack = false;
        }
        // An enemy without skills always attacks.
        if (game.activeEnemy.skillCount <= 0) {
            useAttack = true;
        }
        int skillSlot = 0;
        if (!useAttack) {
            if (game.activeEnemy.skillCount > 0) {
                skillSlot = ImageUtil.nextInt(GameScreen.random, game.activeEnemy.skillCount);
                // Skills 49 to 58 drawn at random turn into a plain attack.
                if (game.activeEnemy.learnedSkills[skillSlot][0] >= 49 && game.activeEnemy.learnedSkills[skillSlot][0] <= 58) {
                    useAttack = true;
                }
            } else {
                useAttack = true;
            }
        }
        // The default command targets activeHero; the skill branches below build their own.
        attackCommand.targets = new BattleUnit[1];
        attackCommand.targets[0] = game.activeHero;
        game.activeEnemy.acted = true;
        // Some roles always use a fixed skill.
        int forcedSkill = 0;
        int[] firstSkillRoles = {39, 42, 43};
        int[] secondSkillRoles = {50};
        // The fixed-skill roles override the attack roll; forcedSkill picks which skill id
        // replaces the drawn one.
        for (byte index = 0; index < firstSkillRoles.length; index++) {
            if (game.activeEnemy.team == firstSkillRoles[index]) {
                useAttack = false;
                forcedSkill = 1;
                break;
            }
        }
        for (byte index = 0; index < secondSkillRoles.length; index++) {
            if (game.activeEnemy.team == secondSkillRoles[index]) {
                useAttack = false;
                forcedSkill = 2;
                break;
            }
        }
        if (useAttack) {
            // Enemy hits go through side 1: the hero can evade, the enemy does not crit, and the
            // ±10% spread applies.
            int[] damage = calcDamageSimple(attack, speed, luck, targetDefense, targetSpeed, targetResist, 100, 1, game.activeHero);
            result[1] = damage[1];
            attackCommand.critical = damage[0] == 0;
            attackCommand.type = 1;
            attackCommand.side = 1;
            attackCommand.amount = -1 * result[1];
            attackCommand.skillId = -1;
            attackCommand.skillLevel = -1;
            attackCommand.actor = game.activeEnemy;
            game.activeEnemy.acted = true;
            game.actionQueue.addElement(attackCommand);
        } else {
            // Forced roles switch only the skill id used for the type and target lookups; damage
            // and the queued command still read skill slot 0.
            int skillId = game.activeEnemy.learnedSkills[skillSlot][0];
            if (forcedSkill == 1) {
                skillSlot = 0;
                skillId = 13;
            } else if (forcedSkill == 2) {
                skillSlot = 0;
                skillId = 28;
            }
            // The targeting mode: 0 one party member, 1 the whole party, 2 the weakest enemy, 3 all
            // enemies.
            int targetMode = SkillBar.getTargetMode(skillId, game);
            int spellPower;
            // Effect types: 0 pure damage; 1-5, 7, 8, 18, 19, 22, 27 and 29 damage plus a status
            // with a chance; 6 heal; 9 sacrifice; 10 scaled hit with a status. Other types, and
            // other target modes inside a case, queue nothing.
            switch (spellPower = SkillBar.getEffectType(skillId, game)) {
                case 0:
                    switch (targetMode) {
                        case 0: {
                            // Single-target damage skill: the effect carries the damage as a
                            // negative amount and percent.
                            int[] damage = calcDamage(attack, speed, luck, targetDefense, targetSpeed, targetResist, game.activeEnemy.learnedSkills[skillSlot][0], game.activeEnemy.learnedSkills[skillSlot][1], 1,
                                    game.activeHero);
                            game.targets = new BattleUnit[1];
                            game.targets[0] = game.activeHero;
                            Attack single;
                            (single = new Attack()).targets = new BattleUnit[1];
                            single.targets[0] = game.activeHero;
                            single.type = 6;
                            single.side = 1;
                            single.amount = damage[1];
                            StatusEffect[] effectList = new StatusEffect[1];
                            StatusEffect effect;
                            (effect = new StatusEffect()).amount = -1 * damage[1];
                            effect.percent = -1 * damage[1];
                            effect.effectType = spellPower;
                            effectList[0] = effect;
                            single.effects = effectList;
                            single.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                            single.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                            single.actor = game.activeEnemy;
                            game.actionQueue.addElement(single);
                            return single;
                        }
                        case 1: {
                            // Whole-party hit: each target is rolled against its own defense,
                            // speed and resist. The command's critical flag reflects only the last
                            // target's roll.
                            game.targets = collectUnits(false);
                            StatusEffect[] effectList = new StatusEffect[game.targets.length];
                            for (int index = 0; index < game.targets.length; index++) {
                                int[] row = unpackStats(game.targets[index]);
                                result = calcDamage(attack, speed, luck, row[2], row[3], row[4], game.activeEnemy.learnedSkills[skillSlot][0],
                                        game.activeEnemy.learnedSkills[skillSlot][1], 1, game.targets[index]);
                                StatusEffect effect;
                                (effect = new StatusEffect()).effectType = spellPower;
                                effect.amount = -1 * result[1];
                                effect.percent = -1 * result[1];
                                effectList[index] = effect;
                            }
                            (attackCommand = new Attack()).critical = result[0] == 0;
                            attackCommand.targets = game.targets;
                            attackCommand.type = 6;
                            attackCommand.side = 1;
                            attackCommand.effects = effectList;
                            attackCommand.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                            attackCommand.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                            attackCommand.actor = game.activeEnemy;
                            game.actionQueue.addElement(attackCommand);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 18:
                case 19:
                case 22:
                case 27:
                case 29:
                    switch (targetMode) {
                        case 0: {
                            game.targets = new BattleUnit[1];
                            game.targets[0] = game.activeHero;
                            Attack single;
                            (single = new Attack()).targets = new BattleUnit[1];
                            single.targets[0] = game.activeHero;
                            single.type = 6;
                            single.side = 1;
                            // Damage is rolled only when the skill has a positive scaled value at
                            // level 1. Otherwise result stays {1, 0} and only the status is
                            // applied.
                            if (SkillBar.getScaledValue(game.activeEnemy.learnedSkills[skillSlot][0], game, 1) > 0) {
                                result = calcDamage(attack, speed, luck, targetDefense, targetSpeed, targetResist, game.activeEnemy.learnedSkills[skillSlot][0], game.activeEnemy.learnedSkills[skillSlot][1], 1,
                                        game.activeHero);
                            }
                            single.critical = result[0] == 0;
                            single.amount = -1 * result[1];
                            StatusEffect[] effectList = new StatusEffect[1];
                            StatusEffect effect;
                            (effect = new StatusEffect()).amount = single.amount;
                            // The status carries the skill's percent and duration. Whether it
                            // lands is decided now and stored in applied.
                            effect.percent = SkillBar.getPercent(game.activeEnemy.learnedSkills[skillSlot][0], game);
                            effect.effectType = spellPower;
                            effect.turns = SkillBar.getDuration(game.activeEnemy.learnedSkills[skillSlot][0], game);
                            int chance = SkillBar.getChance(game.activeEnemy.learnedSkills[skillSlot][0], game);
                            // The status lands when Util.nextInt(…, 100) is at most getChance,
                            // a percent chance.
                            if (ImageUtil.nextInt(GameScreen.random, 100) <= chance) {
                                effect.applied = true;
                            } else {
                                effect.applied = false;
                            }
                            effectList[0] = effect;
                            single.effects = effectList;
                            single.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                            single.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                            single.actor = game.activeEnemy;
                            game.actionQueue.addElement(single);
                            return single;
                        }
                        case 1: {
                            game.targets = collectUnits(false);
                            StatusEffect[] effectList = new StatusEffect[game.targets.length];
                            for (int index = 0; index < game.targets.length; index++) {
                                // Same as the single case, repeated for each living party member
                                // with its own stats and its own status roll.
                                if (SkillBar.getScaledValue(game.activeEnemy.learnedSkills[skillSlot][0], game, 1) > 0) {
                                    int[] row = unpackStats(game.targets[index]);
                                    result = calcDamage(attack, speed, luck, row[2], row[3], row[4], game.activeEnemy.learnedSkills[skillSlot][0],
                                            game.activeEnemy.learnedSkills[skillSlot][1], 1, game.targets[index]);
                                }
                                StatusEffect effect;
                                (effect = new StatusEffect()).amount = -1 * result[1];
                                effect.percent = SkillBar.getPercent(game.activeEnemy.learnedSkills[skillSlot][0], game);
                                effect.effectType = spellPower;
                                effect.turns = SkillBar.getDuration(game.activeEnemy.learnedSkills[skillSlot][0], game);
                                int chance = SkillBar.getChance(game.activeEnemy.learnedSkills[skillSlot][0], game);
                                if (ImageUtil.nextInt(GameScreen.random, 100) <= chance) {
                                    effect.applied = true;
                                } else {
                                    effect.applied = false;
                                }
                                effectList[index] = effect;
                            }
                            (attackCommand = new Attack()).critical = result[0] == 0;
                            attackCommand.targets = game.targets;
                            attackCommand.type = 6;
                            attackCommand.side = 1;
                            attackCommand.effects = effectList;
                            attackCommand.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                            attackCommand.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                            attackCommand.actor = game.activeEnemy;
                            game.actionQueue.addElement(attackCommand);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (targetMode) {
                        case 2: {
                            game.targets = new BattleUnit[1];
                            BattleUnit[] picked = game.targets;
                            BattleUnit[] enemies = game.enemyUnits;
                            // Heal the living enemy with the least health.
                            BattleUnit best = null;
                            // Picks the living enemy with the lowest hp; on ties the earlier slot
                            // wins because of <=.
                            for (int index = 0; index < enemies.length; index++) {
                                if (enemies[index] != null && enemies[index].alive) {
                                    BattleUnit pick;
                                    if (best == null) {
                                        pick = enemies[index];
                                    } else {
                                        BattleUnit candidate = enemies[index];
                                        pick = best.hp <= candidate.hp ? best : candidate;
                                    }
                                    best = pick;
                                }
                            }
                            picked[0] = best;
                            StatusEffect[] effectList = new StatusEffect[1];
                            StatusEffect effect;
                            (effect = new StatusEffect()).percent = game.targets[0].maxHp / 10 * SkillBar.getPercent(game.activeEnemy.learnedSkills[skillSlot][0], game) / 10
                                    * game.activeEnemy.learnedSkills[skillSlot][1];
                            // Heal = maxHp / 10 * percent / 10 * level. maxHp 800, percent 20 and
                            // level 3 give 80 * 20 / 10 * 3 = 480.
                            effect.amount = effect.percent;
                            effect.effectType = spellPower;
                            effectList[0] = effect;
                            (attackCommand = new Attack()).targets = game.targets;
                            attackCommand.effects = effectList;
                            attackCommand.type = 6;
                            attackCommand.side = 1;
                            attackCommand.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                            attackCommand.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                            attackCommand.actor = game.activeEnemy;
                            game.actionQueue.addElement(attackCommand);
                            break;
                        }
                        case 3: {
                            // Heals every living enemy, each by the same formula on its own maxHp.
                            game.targets = collectUnits(true);
                            StatusEffect[] effectList = new StatusEffect[game.targets.length];
                            for (int index = 0; index < game.targets.length; index++) {
                                StatusEffect effect;
                                (effect = new StatusEffect()).effectType = spellPower;
                                effect.percent = game.targets[index].maxHp / 10 * SkillBar.getPercent(game.activeEnemy.learnedSkills[skillSlot][0], game) / 10
                                        * game.activeEnemy.learnedSkills[skillSlot][1];
                                effect.amount = effect.percent;
                                effectList[index] = effect;
                            }
                            (attackCommand = new Attack()).targets = game.targets;
                            attackCommand.type = 6;
                            attackCommand.side = 1;
                            attackCommand.effects = effectList;
                            attackCommand.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                            attackCommand.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                            attackCommand.actor = game.activeEnemy;
                            game.actionQueue.addElement(attackCommand);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 9: {
                    // Sacrifice: fully restore the other enemies.
                    for (byte index = 0; index < game.enemyUnits.length; index++) {
                        // Every other living enemy is restored to full hp and mp right now, before
                        // the command plays.
                        if (game.enemyUnits[index] != null && game.enemyUnits[index].alive && game.enemyUnits[index] != game.activeEnemy) {
                            game.enemyUnits[index].hp = game.enemyUnits[index].maxHp;
                            game.enemyUnits[index].mp = game.enemyUnits[index].maxMp;
                        }
                    }
                    // result still holds its starting {1, 0}, so the effect carries 0. The
                    // caster's hp is set to 0 directly, not through applyHp.
                    StatusEffect[] effectList = new StatusEffect[1];
                    StatusEffect effect;
                    (effect = new StatusEffect()).amount = -1 * result[1];
                    effect.percent = -1 * result[1];
                    effect.effectType = spellPower;
                    effectList[0] = effect;
                    game.activeEnemy.hp = 0;
                    Attack single;
                    (single = new Attack()).targets = new BattleUnit[1];
                    single.targets[0] = game.activeEnemy;
                    single.effects = effectList;
                    single.type = 6;
                    single.side = 1;
                    single.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                    single.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                    single.actor = game.activeEnemy;
                    game.actionQueue.addElement(single);
                    return single;
                }
                case 10: {
                    game.targets = new BattleUnit[1];
                    game.targets[0] = game.activeHero;
                    Attack single;
                    (single = new Attack()).targets = new BattleUnit[1];
                    single.targets[0] = game.activeHero;
                    single.type = 6;
                    single.side = 1;
                    // Uses the skill's level 1 scaled value as the percent for a calcDamageSimple
                    // hit on side 1, then adds the status roll as in the other status skills.
                    if (SkillBar.getScaledValue(game.activeEnemy.learnedSkills[skillSlot][0], game, 1) > 0) {
                        result = calcDamageSimple(attack, speed, luck, targetDefense, targetSpeed, targetResist, SkillBar.getScaledValue(game.activeEnemy.learnedSkills[skillSlot][0], game, 1), 1, game.activeHero);
                    }
                    if (result[0] == 0) {
                        single.critical = true;
                    }
                    single.amount = -1 * result[1];
                    single.critical = result[0] == 0;
                    StatusEffect[] effectList = new StatusEffect[1];
                    StatusEffect effect;
                    (effect = new StatusEffect()).amount = single.amount;
                    effect.percent = SkillBar.getPercent(game.activeEnemy.learnedSkills[skillSlot][0], game);
                    effect.effectType = spellPower;
                    effect.turns = SkillBar.getDuration(game.activeEnemy.learnedSkills[skillSlot][0], game);
                    int chance = SkillBar.getChance(game.activeEnemy.learnedSkills[skillSlot][0], game);
                    if (ImageUtil.nextInt(GameScreen.random, 100) <= chance) {
                        effect.applied = true;
                    } else {
                        effect.applied = false;
                    }
                    effectList[0] = effect;
                    single.effects = effectList;
                    single.skillId = game.activeEnemy.learnedSkills[skillSlot][0];
                    single.skillLevel = game.activeEnemy.learnedSkills[skillSlot][1];
                    single.actor = game.activeEnemy;
                    game.actionQueue.addElement(single);
                    return single;
                }
                default:
                    break;
            }
            // Reached only by branches that queue through break; those that return have already
            // queued their command.
            game.activeEnemy.acted = true;
        }
        // For a plain attack this is the queued command. For the whole-unit branches it is the new
        // command that was queued.
        return attackCommand;
    }

    /**
     * Only living members are marked; dead ones keep their flag.
     */
    private static void markMoved(BattleUnit[] unit) {
        for (int index = 0; index < unit.length; index++) {
            if (unit[index] != null && unit[index].alive) {
                unit[index].acted = true;
            }
        }
    }

    static void clearMoved(BattleUnit[] unit) {
        for (int index = 0; index < unit.length; index++) {
            if (unit[index] != null && unit[index].alive) {
                unit[index].acted = false;
            }
        }
    }

    /**
     * forced skips the roll (used by skill 24). In a battle where fixedBattle is set, fleeing
     * always fails and the party loses the turn.
     */
    private void tryFlee(boolean forced) {
        // A fixed battle refuses flight, ends the command phase and marks the whole party as
        // acted.
        if (game.fixedBattle) {
            game.queueMessage("固定战斗中不能逃脱！");
            endAction(2);
            markMoved(game.party);
            return;
        }
        boolean success = forced;
        if (!success) {
            // Party dodge minus enemy dodge, counting dead units as well, since only null slots
            // are skipped.
            int agilitySum = 0;
            for (int index = 0; index < game.party.length; index++) {
                if (game.party[index] != null) {
                    agilitySum += game.party[index].dodge;
                }
            }
            for (int index = 0; index < game.enemyUnits.length; index++) {
                if (game.enemyUnits[index] != null) {
                    agilitySum -= game.enemyUnits[index].dodge;
                }
            }
            // From 100 a roll of 90 or under succeeds, above 50 a roll of 60 or under, and
            // otherwise a roll of 30 or under. Each failed tier falls through to the next with a
            // fresh roll.
            if (agilitySum >= 100 && ImageUtil.nextInt(GameScreen.random, 100) <= 90) {
                success = true;
            } else if (agilitySum > 50 && ImageUtil.nextInt(GameScreen.random, 100) <= 60) {
                success = true;
            } else if (ImageUtil.nextInt(GameScreen.random, 100) <= 30) {
                success = true;
            }
        }
        if (success) {
            // On escape every member of heroList keeps at least 1 mp, and fallen members come back
            // with 1 hp, before the battle state is reset.
            for (byte index = 0; index < game.heroList.size(); index++) {
                BattleUnit unit;
                if ((unit = (BattleUnit) game.heroList.elementAt(index)).mp == 0) {
                    unit.mp = 1;
                }
                if (!unit.alive) {
                    unit.alive = true;
                    unit.hp = 1;
                }
            }
            // reset clears the battle; the three cleared GameScreen fields also drop any battle
            // text still showing.
            game.reset();
            GameScreen.lastMessage = null;
            GameScreen.history = null;
            GameScreen.labels = null;
            game.queueMessage("逃跑成功");
            return;
        }
        // A failed escape costs the whole party its turn, lets the enemies act again and ends the
        // command phase.
        game.queueMessage("逃跑失败!");
        markMoved(game.party);
        clearMoved(game.enemyUnits);
        endAction(2);
    }

    private static int[] unpackStats(BattleUnit unit) {
        // Layout used by every caller: 0 hp, 1 attack, 2 defense, 3 speed from dodge, 4 resist, 5
        // crit rate from hit. Slot 6 is left at 0.
        int health = unit.hp;
        int attack = unit.attack;
        int defense = unit.defense;
        int speed = unit.dodge;
        // Resist is filled from defense as well, so indices 2 and 4 hold the same value.
        int resist = unit.defense;
        int critRate = unit.hit;
        int[] stats = new int[7];
        stats[0] = health;
        stats[1] = attack;
        stats[2] = defense;
        stats[3] = speed;
        stats[4] = resist;
        stats[5] = critRate;
        return stats;
    }

    private void queueSkill(int skillIndex, int target, BattleUnit user, BattleUnit[] targets) {
        // Builds one type 6 command for all targets with one StatusEffect per target. The
        // skillIndex argument is a skill id; target is the skill level, stored as skillLevel.
        int[] attackerStats = unpackStats(user);
        int attack = attackerStats[1];
        int speed = attackerStats[3];
        int resist = attackerStats[4];
        int critRate = attackerStats[5];
        user.acted = true;
        user.side = -1;
        // The effects array is parallel to targets, and update's dead-target filter trims only
        // targets.
        StatusEffect[] effectList = new StatusEffect[targets.length];
        Attack attackCommand = new Attack();
        attackCommand.type = 6;
        attackCommand.side = -1;
        attackCommand.critical = false;
        attackCommand.skillId = skillIndex;
        attackCommand.skillLevel = target;
        attackCommand.actor = user;
        attackCommand.targets = targets;
        for (int index = 0; index < targets.length; index++) {
            BattleUnit targetUnit = targets[index];
            int[] defenderStats = unpackStats(targetUnit);
            int defDefense = defenderStats[2];
            int defSpeed = defenderStats[3];
            int defResist = defenderStats[4];
            int[] result = new int[2];
            result[0] = 1;
            // The effect type decides how each target's StatusEffect and amount are built.
            // critical is set on the command if any target's roll crits.
            int power = SkillBar.getEffectType(skillIndex, game);
            StatusEffect effect = new StatusEffect();
            switch (power) {
                // Pure damage: the hit is stored negated in both amount and percent.
                case 0:
                    result = calcDamage(attack, speed, critRate, defDefense, defSpeed, defResist, skillIndex, target, -1, targetUnit);
                    effect.effectType = power;
                    effect.sourceSkill = skillIndex;
                    effect.percent = -1 * result[1];
                    effect.amount = -1 * result[1];
                    if (result[0] == 0) {
                        attackCommand.critical = true;
                    }
                    break;
                // Status skills: duration and percent come from the skill, and whether it lands is
                // rolled against getChance now.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 18:
                case 19:
                case 22:
                case 26:
                case 27:
                case 29: {
                    effect.effectType = power;
                    effect.turns = SkillBar.getDuration(skillIndex, game);
                    // Skill 6 lasts one turn longer than its level and records the level.
                    if (skillIndex == 6) {
                        effect.turns = target + 1;
                        effect.level = target;
                    }
                    effect.percent = SkillBar.getPercent(skillIndex, game);
                    int chance = SkillBar.getChance(skillIndex, game);
                    if (ImageUtil.nextInt(GameScreen.random, 100) <= chance) {
                        effect.applied = true;
                    } else {
                        effect.applied = false;
                    }
                    // Skills 3 and 11 record level and source so tickStatus can add their
                    // per-level damage on each tick.
                    if (skillIndex == 3 || skillIndex == 11) {
                        effect.level = target;
                        effect.sourceSkill = skillIndex;
                    }
                    if (result[0] == 0) {
                        attackCommand.critical = true;
                    }
                    // Direct damage is added only when the status lands and the skill scales at
                    // this level.
                    if (effect.applied && SkillBar.getScaledValue(skillIndex, game, target) > 0) {
                        if ((result = calcDamage(attack, speed, critRate, defDefense, defSpeed, defResist, skillIndex, target, -1, targetUnit))[0] == 0) {
                            attackCommand.critical = true;
                        }
                        result[1] = -result[1];
                        effect.amount = result[1];
                    }
                    break;
                }
                case 6: {
                    // Heal by percent of the target's maxHp plus a level bonus for skills 1 and
                    // 14. maxHp 600 at 20% with skill 1 at level 3 gives 120 + 50 = 170.
                    result[1] = targetUnit.maxHp * SkillBar.getScaledValue(skillIndex, game, 1) / 100;
                    int bonus = 0;
                    if (target > 1) {
                        switch (skillIndex) {
                            case 1:
                                bonus = 25 * (target - 1);
                                break;
                            case 14:
                                bonus = 5 + 25 * (target - 1);
                                break;
                            default:
                                break;
                        }
                    }
                    result[1] += bonus;
                    effect.turns = SkillBar.getDuration(skillIndex, game);
                    effect.level = target;
                    effect.sourceSkill = skillIndex;
                    effect.effectType = power;
                    attackCommand.side = -1;
                    effect.percent = result[1];
                    effect.amount = result[1];
                    break;
                }
                case 9:
                    // The caster takes twice its maxHp as damage under this effect type. Every
                    // other target is healed to full plus 1, given full mp, and gets a type 6
                    // effect.
                    if (targetUnit == user) {
                        result[1] = user.maxHp * -2;
                        effect.effectType = power;
                    } else {
                        result[1] = targetUnit.maxHp - targetUnit.hp + 1;
                        targets[index].mp = targets[index].maxMp;
                        effect.effectType = 6;
                    }
                    attackCommand.side = -1;
                    effect.percent = result[1];
                    effect.amount = result[1];
                    break;
                case 10:
                    // Scaled hit through calcDamageSimple on the party side, so it can crit but
                    // not be evaded. The result is stored negated.
                    if ((result = calcDamageSimple(attack, speed, critRate, defDefense, defSpeed, defResist, SkillBar.getScaledValue(skillIndex, game, target), -1, targetUnit))[0] == 0) {
                        attackCommand.critical = true;
                    }
                    if (result[0] == 0) {
                        attackCommand.critical = true;
                    }
                    result[1] = -result[1];
                    effect.sourceSkill = skillIndex;
                    effect.effectType = power;
                    effect.percent = result[1];
                    effect.amount = result[1];
                    break;
                // Types 11 and 12 base their damage on half the caster's attack (11) or resist
                // (12).
                case 11:
                    effect.effectType = power;
                    effect.turns = SkillBar.getDuration(skillIndex, game);
                    effect.percent = SkillBar.getPercent(skillIndex, game);
                    if (effect.applied && SkillBar.getScaledValue(skillIndex, game, target) > 0) {
                        result[0] = 1;
                        result[1] = attack / 2;
                        if (result[0] == 0) {
                            attackCommand.critical = true;
                        }
                        result[1] = -result[1];
                        effect.amount = result[1];
                    }
                    break;
                case 12:
                    effect.effectType = power;
                    effect.turns = SkillBar.getDuration(skillIndex, game);
                    effect.percent = SkillBar.getPercent(skillIndex, game);
                    if (effect.applied && SkillBar.getScaledValue(skillIndex, game, target) > 0) {
                        result[0] = 1;
                        result[1] = resist / 2;
                        if (result[0] == 0) {
                            attackCommand.critical = true;
                        }
                        result[1] = -result[1];
                        effect.amount = result[1];
                    }
                    break;
                case 24:
                    // Damage of 7/20 of maxHp. maxHp 1000 gives 350, and the target also regains
                    // two fifths of its max mp, capped: maxMp 200 adds 80.
                    result[1] = targetUnit.maxHp * 7 / 20;
                    effect.effectType = power;
                    attackCommand.side = -1;
                    effect.percent = -result[1];
                    effect.amount = -result[1];
                    targetUnit.mp += (targetUnit.maxMp << 1) / 5;
                    if (targetUnit.mp > targetUnit.maxMp) {
                        targetUnit.mp = targetUnit.maxMp;
                    }
                    break;
                // Type 25 is only a timed marker: no amount, side kept as the party.
                case 25:
                    effect.turns = SkillBar.getDuration(skillIndex, game);
                    effect.effectType = power;
                    attackCommand.side = -1;
                    effect.percent = 0;
                    effect.amount = 0;
                    break;
                // Type 28 stores the scaled value at this level as both amount and percent.
                case 28:
                    effect.turns = SkillBar.getDuration(skillIndex, game);
                    effect.effectType = power;
                    attackCommand.side = -1;
                    effect.percent = 0;
                    effect.sourceSkill = skillIndex;
                    effect.amount = SkillBar.getScaledValue(skillIndex, game, target);
                    effect.percent = effect.amount;
                    break;
                default:
                    break;
            }
            // Experience is credited per target, from result[1] as it stands after the branch
            // above, which may be negative.
            addDamage(user, GameScreen.experienceValue(user, result[1], targetUnit));
            effectList[index] = effect;
        }
        // The whole effect list is attached once, after every target has been handled.
        attackCommand.effects = effectList;
        game.actionQueue.addElement(attackCommand);
    }

    /**
     * mp never goes below 0, even if amount is larger.
     */
    private static void spendMp(BattleUnit unit, int amount) {
        unit.mp -= amount;
        if (unit.mp < 0) {
            unit.mp = 0;
        }
    }

    private void gainExperience(BattleUnit unit, int skillSlot) {
        // Only skill ids below 15 gain practice.
        if (unit.learnedSkills[skillSlot][0] >= 15) {
            return;
        }
        // Index 3 counts uses; each 10 uses raise the level at index 1 by one and carry the
        // remainder. A count of 9 becomes 10, is reset to 0, and the level goes from 4 to 5.
        unit.learnedSkills[skillSlot][3]++;
        if (unit.learnedSkills[skillSlot][3] >= 10) {
            unit.learnedSkills[skillSlot][3] -= 10;
            unit.learnedSkills[skillSlot][1]++;
            // The level is capped at 10, and reaching the cap again shows no message.
            if (unit.learnedSkills[skillSlot][1] > 10) {
                unit.learnedSkills[skillSlot][1] = 10;
                return;
            }
            game.queueMessage(new StringBuffer(String.valueOf(BattleUnit.getName(unit.team))).append("的").append(SkillBar.getDescription(unit.learnedSkills[skillSlot][0], game))
                    .append("升级").toString());
        }
    }

    /**
     * selfTarget true collects the living enemies and false the living party. mp is checked
     * against getMpCost before anything is queued.
     */
    private void performSkill(boolean selfTarget) {
        int cost;
        // The mp check comes first. When it fails nothing is queued: the skill list closes and a
        // message explains.
        if ((cost = SkillBar.getMpCost(game.activeHero.learnedSkills[game.skillIndex][0], game)) <= game.activeHero.mp) {
            // The collected array is shared as game.targets and the command's targets, so update's
            // filter and the animation loop see the same units.
            game.targets = collectUnits(selfTarget);
            queueSkill(game.activeHero.learnedSkills[game.skillIndex][0], game.activeHero.learnedSkills[game.skillIndex][1], game.activeHero, game.targets);
            gainExperience(game.activeHero, game.skillIndex);
            spendMp(game.activeHero, cost);
            GameScreen.popState();
            endAction(2);
            return;
        }
        GameScreen.popState();
        GameScreen.showMessage("内力不够!", null);
    }

    /**
     * Skill-menu input. count is the hero's skillCount and bounds skillIndex, so a hero
     * with no entries ignores all keys.
     */
    final void handleActionKey(int keyCode) {
        int count;
        // A hero without skills ignores every key in the list, including back.
        if ((count = game.activeHero.skillCount) <= 0) {
            return;
        }
        switch (keyCode) {
            case -7:
                if (game.currentEvent != null) {
                    return;
                }
                // Leaving the list moves the skill slots off-screen below the canvas and drops the
                // wrapped description.
                game.setSlotPositions(-9, canvas.getHeight() + 10);
                MainMenu.pageLines = null;
                GameScreen.popState();
                return;
            case -6:
            case -5:
            case 53: {
                // Confirm hides the slots, then the chosen skill's target mode decides between
                // opening the picker and casting on every unit.
                game.setSlotPositions(-9, canvas.getHeight() + 10);
                int skillType;
                int targetMode = SkillBar.getTargetMode(skillType = game.activeHero.learnedSkills[game.skillIndex][0], game);
                // exitFlag is set only for the listed skill ids and cleared for all others.
                if (skillType != 0 && skillType != 3 && skillType != 4 && skillType != 5 && skillType != 11 && skillType != 13 && skillType != 15 && skillType != 17
                        && skillType != 22) {
                    GameScreen.exitFlag = false;
                } else {
                    GameScreen.exitFlag = true;
                }
                // Skill 24 costs a flat 100 mp rather than getMpCost, fails in fixed battles, and
                // runs a forced escape.
                if (skillType == 24) {
                    if (game.activeHero.mp < 100) {
                        game.queueMessage("内力不足");
                        return;
                    }
                    if (game.fixedBattle) {
                        game.queueMessage("技能无效");
                        return;
                    }
                    game.activeHero.mp -= 100;
                    GameScreen.popState();
                    tryFlee(true);
                    return;
                }
                // Target modes: 0 picker on enemies, 1 all enemies, 2 picker on the party, 3 the
                // whole party. The picker is opened in pick mode 1 so handleTargetKey casts the
                // skill.
                switch (targetMode) {
                    case 0:
                        startSelection(1, true);
                        return;
                    case 1:
                        performSkill(true);
                        return;
                    case 2:
                        startSelection(1, false);
                        return;
                    case 3:
                        performSkill(false);
                        return;
                    default:
                        return;
                }
            }
            // Left and right step through the wrapped description lines, wrapping at both ends;
            // they need pageLines to be set.
            case -4:
            case 54:
                if (++MainMenu.lineOffset >= MainMenu.pageLines.length) {
                    MainMenu.lineOffset = 0;
                    return;
                }
                break;
            case -3:
            case 52:
                if (--MainMenu.lineOffset < 0) {
                    MainMenu.lineOffset = MainMenu.pageLines.length - 1;
                    return;
                }
                break;
            case -2:
            case 56:
                // Moving the selection resets menuScroll and clears pageLines so the next paint
                // wraps the new description.
                game.menuScroll = 0;
                game.skillIndex++;
                MainMenu.pageLines = null;
                if (game.skillIndex >= count) {
                    game.skillIndex = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                game.menuScroll = 0;
                game.skillIndex--;
                MainMenu.pageLines = null;
                if (game.skillIndex < 0) {
                    game.skillIndex = count - 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static BattleUnit firstAlive(BattleUnit[] units) {
        // Falls back to slot 0 when no unit is alive, so the returned unit can be null or dead and
        // callers check again.
        int index = 0;
        for (int scan = 0; scan < units.length; scan++) {
            if (units[scan] != null && units[scan].alive) {
                index = scan;
                break;
            }
        }
        return units[index];
    }

    final void drawOrderList(Graphics g) {
        int originalColor = g.getColor();
        g.setColor(255, 255, 255);
        // Lists every unit in activeList with its level, highlighting game.skillIndex.
        int alphaUnits = game.activeList.size();
        int panelWidth = ((Displayable) canvas).getWidth() - 20;
        int panelX = (((Displayable) canvas).getWidth() - panelWidth) / 2;
        int panelY = (((Displayable) canvas).getHeight() - 80) / 2;
        GameScreen.drawCorners(g, panelX, panelY - 8, panelWidth, 90);
        if (alphaUnits > 0) {
            int rowHeight = GameCanvas.font.getHeight();
            // Rows that fit in the 80 px panel body; a 16 px font gives 5.
            int maxRows = 80 / rowHeight;
            int startIndex;
            int endIndex;
            // The window keeps the selection on its last row. skillIndex 7 with 5 rows shows rows
            // 3 to 7, limited by the list size.
            if (game.skillIndex < maxRows) {
                startIndex = 0;
                endIndex = maxRows + 0 < alphaUnits ? maxRows + 0 : alphaUnits;
            } else {
                endIndex = (startIndex = game.skillIndex - (maxRows - 1)) + maxRows < alphaUnits ? startIndex + maxRows : alphaUnits;
            }
            int y = panelY + 3;
            for (int row = startIndex; row < endIndex; row++) {
                BattleUnit unit = (BattleUnit) game.activeList.elementAt(row);
                if (game.skillIndex == row) {
                    g.drawImage(GameScreen.arrowImage, panelX + GameScreen.animFrame / 6 % 2 * 3, y + (rowHeight - GameScreen.arrowImage.getHeight()) / 2, 0);
                }
                String entry = new StringBuffer(String.valueOf(game.describeCreature(unit, true))).append(" LV:").append(unit.level).toString();
                // Units outside the team are drawn in white and the others in grey.
                if (game.isNotInTeam(unit)) {
                    g.setColor(255, 255, 255);
                    ImageUtil.drawOutlinedString(g, entry, panelX + 18, y, 255, 255, 255, 21, 2, 52, GameCanvas.font, 0);
                } else {
                    g.setColor(200, 200, 200);
                    ImageUtil.drawOutlinedString(g, entry, panelX + 18, y, 200, 200, 200, 21, 2, 52, GameCanvas.font, 0);
                }
                y += rowHeight;
            }
            // Scroll arrows appear above or below when rows are hidden on that side, bobbing 2 px
            // every six frames.
            if (startIndex > 0) {
                ImageUtil.drawFrame(GameScreen.display, g, GameScreen.scrollArrowImage, canvas.getWidth() - 14 >> 1, panelY - 6 - (GameScreen.animFrame / 6 % 2 << 1), 14, 8, 0);
            }
            if (endIndex < alphaUnits) {
                ImageUtil.drawFrame(GameScreen.display, g, GameScreen.scrollArrowImage, canvas.getWidth() - 14 >> 1, panelY + 80 - (GameScreen.animFrame / 6 % 2 << 1), 14, 8,
                        1);
            }
        } else {
            // An empty list shows a single placeholder word centred in the panel.
            String emptyEntry = "无";
            g.drawString(emptyEntry, panelX + (panelWidth - GameCanvas.font.stringWidth(emptyEntry) >> 1), panelY + 20, 0);
        }
        g.setColor(originalColor);
        GameScreen.drawSoftKeys(g, true, true);
    }
}

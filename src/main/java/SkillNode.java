/*
 * Provides a tree node for a learned skill plus static helpers over the shared weaponClasses
 * table. A skill id encodes its weapon class as id / groupSize, and each lookup indexes
 * weaponClasses with that value and asks findSkill for the record. weaponClasses is null until it
 * is filled elsewhere, and of these helpers only releaseImages tolerates that. A node's children
 * fold their bonuses and effects into the parent's through SkillCalculator and findEffect.
 * describe builds a marked-up text block from those totals, pickRandom draws an id from one cost
 * tier of a class, and applyRestore heals hp or mp and queues a message.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * type holds a skill id for the lookups, but computeHealAmount and applyRestore read it as a
 * restore kind from 0 to 7.
 */
public final class SkillNode {
	
	int type;
	int level;
	int cost;
	/**
	 * Every reader casts each element to SkillNode, so only SkillNode objects may be added.
	 */
	Vector children = new Vector();
	// skill ids are grouped by weapon class: id / groupSize gives the class index
	static int groupSize = 100;
	
	/**
	 * i becomes the skill id and j the level. cost is five per level, so level 3 costs 15. context
	 * is not kept.
	 */
	public SkillNode(GameScreen context, int i, int j) {
		
		type = i;
		level = j;
		cost = level * 5;
	}

	/**
	 * Indexed by id / groupSize; each entry carries that class's skills, icon, iconPath, name and
	 * the available, locked and single flags.
	 */
	static ItemType[] weaponClasses = null;
	/**
	 * Path passed to ImageUtil.loadImage when a class has neither a cached icon nor a non-empty
	 * iconPath.
	 */
	static String fallbackName;

	/**
	 * Returns the class's cached icon if set. Otherwise the icon is loaded from iconPath and
	 * stored on the class, so later calls reuse it. Failing both, the fallback is stored in the
	 * screen's weaponIcon and returned.
	 */
	static Image loadImage(int classIndex, GameScreen context) {
		SkillCalculator calc = new SkillCalculator(context);
		int i = classIndex / groupSize;
		Image result;
		if (weaponClasses[i].icon != null)
			result = weaponClasses[i].icon;
		else if (weaponClasses[i].iconPath != null && !weaponClasses[i].iconPath.equals(""))
		{
			weaponClasses[i].icon = ImageUtil.loadImage(weaponClasses[i].icon, weaponClasses[i].iconPath);
			result = weaponClasses[i].icon;
		}
		else
		{
			calc.context.weaponIcon = ImageUtil.loadImage(calc.context.weaponIcon, fallbackName);
			result = calc.context.weaponIcon;
		}
		return result;
	}
	
	/**
	 * Clears every cached class icon so loadImage reloads them on demand. It returns at once if
	 * the table was never set.
	 */
	static void releaseImages() {
		if (weaponClasses == null) return;
		for (int i = 0; i < weaponClasses.length; i++)
			weaponClasses[i].icon = null;
		System.gc();
	}
	
	/**
	 * Bonus totals for the node's subtree, with the record of skill id classIndex as the base.
	 */
	static int[] getBonuses(SkillNode node, int classIndex, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		return calc.getTotalBonuses(node, classIndex);
	}
	/**
	 * Icon slot of skill id classIndex, read from its class record.
	 */
	static int getIconIndex(int classIndex, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		int i = classIndex / groupSize;
		return weaponClasses[i].findSkill(classIndex).iconIndex;
	}
	
	/**
	 * A null node yields null. Otherwise the node's own effect, unless a child has one: then the
	 * last child's is kept.
	 */
	static StatusEffect findEffect(SkillNode node, int classValue, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		StatusEffect statuseffect = null;
		if (node != null)
		{
			int size = node.children.size();
			// The node's own effect is read only for a non-null node, so a null node never touches
			// weaponClasses.
			statuseffect = weaponClasses[classValue / groupSize].findSkill(classValue).effect;
			for (int j2 = 0; j2 < size; j2++)
			{
				SkillNode skillnode = (SkillNode)node.children.elementAt(j2);
				// The recursion uses each child's own type as its id, so effects from deeper
				// descendants also surface here.
				StatusEffect childEffect = findEffect(skillnode, skillnode.type, calc.context);
				if (childEffect != null)
					statuseffect = childEffect;
			}

			if (statuseffect != null)
			{
				statuseffect = statuseffect;
			} else
			{
				statuseffect = null;
			}
		}
		return statuseffect;
	}

	/**
	 * Returns the skill name with "+n" appended when the node has n children, so a node with 2
	 * children shows name+2. A null or childless node gives the bare name.
	 */
	static String getLabel(SkillNode node, int i, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		int j = i / groupSize;
		String s = weaponClasses[j].findSkill(i).name;
		if (node != null && node.children.size() > 0)
			s = (new StringBuffer(String.valueOf(s))).append("+").append(node.children.size()).toString();
		return s;
	}
	
	/**
	 * For a class that is not available and a skill that is not a stone, the text holds only the
	 * effect, if any, and the description. Otherwise a requirement line, the effect, each nonzero
	 * attribute bonus and the description are joined, with & ending each line.
	 */
	static String describe(SkillNode node, int i, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		String s = "";
		int classIndex = i / groupSize;
		SkillData d = weaponClasses[classIndex].findSkill(i);
		StatusEffect statuseffect = findEffect(node, i, calc.context);
		String s1;
		if (!weaponClasses[classIndex].available && !d.stone)
		{
			if (statuseffect != null)
				s = (new StringBuffer(String.valueOf(s))).append(StatusEffect.describeEffect(statuseffect)).append("&").toString();
			s1 = (new StringBuffer(String.valueOf(s))).append(calc.getDescription(i)).toString();
		} else
		{
			String s2 = s;
			int bonuses[] = calc.getTotalBonuses(node, i);
			int k1 = getRequirement(i, calc.context);
			String s3;
			// Zero shows a fixed no-limit label instead of a number; getRequirement has already
			// turned negatives into zero.
			if (k1 <= 0)
				s3 = "\u65E0\u9650\u5236";
			else
				s3 = (new StringBuffer()).append(k1).toString();
			// The requirement entry ends with &, so it always sits on a line of its own.
			s2 = (new StringBuffer(String.valueOf(s2))).append("\u643A\u5E26\u7B49\u7EA7\uFF1A#").append(s3).append("/&").toString();
			if (statuseffect != null)
				s2 = (new StringBuffer(String.valueOf(s2))).append(StatusEffect.describeEffect(statuseffect)).append("&").toString();
			// attribute bonuses are laid out two per line
			int col = 0;
			int actual = 0;
			// Each nonzero bonus adds a #name/$value/ entry with an explicit sign, so -5 gives -5
			// and 7 gives +7. Zero bonuses are skipped and do not advance col. Slots are visited
			// in the order 0, 1, 2, 4, 5, 3, 6.
			if (bonuses[0] != 0)
			{
				col++;
				actual = bonuses[0];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(0)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				// Slot 0 can only be the first entry, so col is 1 here and the line always stays
				// open with a space.
				s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
			
			if (bonuses[1] != 0)
			{
				col++;
				actual = bonuses[1];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(1)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				// After an even-numbered entry col is even and & closes the line; odd entries get
				// a space. With bonuses only in slots 0, 2 and 5, col runs 1, 2, 3: slot 2 closes
				// the first line and slot 5 opens the second.
				if (col % 2 == 0)
					s2 = (new StringBuffer(String.valueOf(s2))).append("&").toString();
				else
					s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
		
			if (bonuses[2] != 0)
			{
				col++;
				actual = bonuses[2];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(2)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				if (col % 2 == 0)
					s2 = (new StringBuffer(String.valueOf(s2))).append("&").toString();
				else
					s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
			
			if (bonuses[4] != 0)
			{
				col++;
				actual = bonuses[4];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(4)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				if (col % 2 == 0)
					s2 = (new StringBuffer(String.valueOf(s2))).append("&").toString();
				else
					s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
			if (bonuses[5] != 0)
			{
				col++;
				actual = bonuses[5];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(5)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				if (col % 2 == 0)
					s2 = (new StringBuffer(String.valueOf(s2))).append("&").toString();
				else
					s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
			
			if (bonuses[3] != 0)
			{
				col++;
				actual = bonuses[3];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(3)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				if (col % 2 == 0)
					s2 = (new StringBuffer(String.valueOf(s2))).append("&").toString();
				else
					s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
			if (bonuses[6] != 0)
			{
				col++;
				actual = bonuses[6];
				s2 = (new StringBuffer(String.valueOf(s2))).append("#").append(SkillCalculator.getAttributeName(6)).append("/$").append(actual <= 0 ? "-" : "+").append(Math.abs(actual)).append("/").toString();
				if (col % 2 == 0)
					s2 = (new StringBuffer(String.valueOf(s2))).append("&").toString();
				else
					s2 = (new StringBuffer(String.valueOf(s2))).append(" ").toString();
			}
			
			
			if (col % 2 == 0)
				s2 = (new StringBuffer(String.valueOf(s2))).append("&").append(calc.getDescription(i)).toString();
			else
				s2 = (new StringBuffer(String.valueOf(s2))).append("&").append(calc.getDescription(i)).toString();
			s1 = s2;
		}
		// Only the first branch can produce an empty string, when there is no effect and the
		// description is empty; the second branch always contains the requirement entry.
		if (s1 == null || s1.equals(""))
			s1 = getLabel(node, i, calc.context);
		return s1;
	}
	
	/**
	 * classIndex is a class index here, not a skill id. Class 1 draws from all of its skills; any
	 * other class draws only from tier difficulty, 0 to 4, of its cost range.
	 */
	static int pickRandom(int classIndex, int difficulty, Random random, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		int ids[];
		switch (classIndex)
		{
		case 1:
			ids = getSkillIds(1);
			break;

		default:
				// split the cost range into five tiers and pick from the requested one
				int i2 = difficulty;
				int[] allIds = getSkillIds(classIndex);
				// Finds the lowest and highest cost among the class's skills.
				int i = 9999;
				int j = 0;
				for (int i3 = 0; i3 < allIds.length; i3++)
				{
					int k = calc.getCost(allIds[i3]);
					if (k < i)
						i = k;
					if (k >= j)
						j = k;
				}

				// Costs from 10 to 62 give a width of 52 / 5 = 10, so difficulty 2 covers 30 to 40
				// and difficulty 4 covers 50 to 62. When all costs are equal the width is 0, and
				// every tier matches every skill.
				int l = (j - i) / 5;
				int i1 = i + i2 * l;
				int j1 = i + (i2 + 1) * l;
				// The top tier runs to the highest cost, which the rounded-down width can miss.
				if (i2 == 4)
					j1 = j;
				Vector vector = new Vector();
				for (int k2 = 0; k2 < allIds.length; k2++)
				{
					int k1 = calc.getCost(allIds[k2]);
					// Both bounds are inclusive, so a cost on a tier boundary, such as 40 above,
					// falls into both neighbouring tiers.
					if (k1 >= i1 && k1 <= j1)
						vector.addElement((new StringBuffer()).append(allIds[k2]).toString());
				}

				ids = new int[vector.size()];
				for (int l2 = 0; l2 < ids.length; l2++)
					ids[l2] = Integer.parseInt((String)vector.elementAt(l2));

				vector.removeAllElements();
				break;
		}
		int idsCopy[] = ids;
		// ImageUtil.nextInt(random, ids.length) supplies the index, so it must lie between 0 and
		// ids.length - 1, and the chosen tier must hold at least one skill.
		int j2 = ids[ImageUtil.nextInt(random, ids.length)];
		return j2;
	}
	
	static boolean isStone(int classValue, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		int i = classValue / groupSize;
		return weaponClasses[i].findSkill(classValue).stone;
	}

	/**
	 * Takes a skill id and reports the available flag of its class.
	 */
	static boolean isAvailable(int classIndex, GameScreen context)
	{
		SkillCalculator calc = new SkillCalculator(context);
		int i = classIndex / groupSize;
		return weaponClasses[i].available;
	}
	
	/**
	 * -1 gives a fixed label for all classes. Any other value indexes weaponClasses directly, so
	 * it must be a class index, not a skill id.
	 */
	static String getTypeName(int classIndex)
	{
		String s;
		if (classIndex == -1)
			s = "\u6240\u6709\u6B66\u5668";
		else
			s = weaponClasses[classIndex].name;
		return s;
	}
	
	/**
	 * Class index of skill id i; with groupSize 100, id 215 gives 2.
	 */
	static int groupOf(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		return i / groupSize;
	}
	/**
	 * Returns the hp the node's type would restore, without changing the unit. Type 0 adds
	 * maxHp/5+80, type 1 adds 200+maxHp*7/20, type 2 adds half of maxHp and type 3 three quarters,
	 * each capped at maxHp. Other types give 0. With maxHp 1000 and hp 900, type 0 reaches
	 * 900+280, is capped to 1000 and returns 100.
	 */
	static int computeHealAmount(SkillNode node, GameScreen gamescreen, BattleUnit battleunit)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		BattleUnit battleunit1 = battleunit;
		int i = 0;
		switch (node.type)
		{

		default:
			break;

		case 0:
			int l = battleunit1.hp;
			int j1 = battleunit1.hp + (battleunit1.maxHp / 5 + 80);
			if (j1 > battleunit1.maxHp)
				j1 = battleunit1.maxHp;
			int i2 = j1;
			i = j1 - battleunit1.hp;
			break;

		case 1:
			int i1 = battleunit1.hp;
			int j2 = battleunit1.hp + (200 + battleunit1.maxHp * 7 / 20);
			if (j2 > battleunit1.maxHp)
				j2 = battleunit1.maxHp;
			int k2 = j2;
			i = j2 - battleunit1.hp;
			break;

		case 2:
			int k = battleunit1.hp;
			int k1 = battleunit1.hp + battleunit1.maxHp / 2;
			if (k1 > battleunit1.maxHp)
				k1 = battleunit1.maxHp;
			int l2 = k1;
			i = k1 - battleunit1.hp;
			break;

		case 3:
			int j = battleunit1.hp;
			int l1 = battleunit1.hp + battleunit1.maxHp * 3 / 4;
			if (l1 > battleunit1.maxHp)
				l1 = battleunit1.maxHp;
			int i3 = l1;
			i = l1 - battleunit1.hp;
			break;
		}
		return i;
	}
	/**
	 * Types 0 to 3 use the hp formulas of computeHealAmount, and types 4 to 7 apply the same four
	 * formulas to mp. Hp is added only while gamescreen.background is null, but mp changes
	 * whenever a mp case runs.
	 */
	static void applyRestore(SkillNode node, GameScreen gamescreen, BattleUnit battleunit)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		BattleUnit battleunit1 = battleunit;
		int i = 0;
		String s = "";
		switch (node.type)
		{
		default:
			break;

		case 0:
		{
			int k = battleunit1.hp;
			int k1 = battleunit1.hp + (battleunit1.maxHp / 5 + 80);
			if (k1 > battleunit1.maxHp)
				k1 = battleunit1.maxHp;
			int j1 = k1;
			i = k1 - battleunit1.hp;
			// With a background set, the hp gain is computed and put into the message, but hp
			// itself is left unchanged.
			if (gamescreen.background == null)
				battleunit1.hp += i;
			int l2 = i;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u4F53\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 1:
		{
			int l = battleunit1.hp;
			int l1 = battleunit1.hp + (200 + battleunit1.maxHp * 7 / 20);
			if (l1 > battleunit1.maxHp)
				l1 = battleunit1.maxHp;
			int k2 = l1;
			i = l1 - battleunit1.hp;
			if (gamescreen.background == null)
				battleunit1.hp += i;
			int i3 = i;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u4F53\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 2:
		{
			int i1 = battleunit1.hp;
			int i2 = battleunit1.hp + battleunit1.maxHp / 2;
			if (i2 > battleunit1.maxHp)
				i2 = battleunit1.maxHp;
			int j3 = i2;
			i = i2 - battleunit1.hp;
			if (gamescreen.background == null)
				battleunit1.hp += i;
			int k3 = i;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u4F53\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 3:
		{
			int j1 = battleunit1.hp;
			int j2 = battleunit1.hp + battleunit1.maxHp * 3 / 4;
			if (j2 > battleunit1.maxHp)
				j2 = battleunit1.maxHp;
			int l3 = j2;
			i = j2 - battleunit1.hp;
			if (gamescreen.background == null)
				battleunit1.hp += i;
			int i4 = i;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u4F53\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 4:
		{
			int k1 = battleunit1.mp;
			battleunit1.mp += battleunit1.maxMp / 5 + 80;
			if (battleunit1.mp > battleunit1.maxMp)
				battleunit1.mp = battleunit1.maxMp;
			int k2 = battleunit1.mp;
			// The gain is measured after the cap, so it is what was actually added: with maxMp
			// 1000 and mp 950, type 4 adds 280, is capped to 1000 and reports 50.
			i = k2 - k1;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u5185\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 5:
		{
			int l1 = battleunit1.mp;
			battleunit1.mp += 200 + battleunit1.maxMp * 7 / 20;
			if (battleunit1.mp > battleunit1.maxMp)
				battleunit1.mp = battleunit1.maxMp;
			int l2 = battleunit1.mp;
			i = l2 - l1;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u5185\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 6:
		{
			int i1 = battleunit1.mp;
			battleunit1.mp += battleunit1.maxMp / 2;
			if (battleunit1.mp > battleunit1.maxMp)
				battleunit1.mp = battleunit1.maxMp;
			int i2 = battleunit1.mp;
			i = i2 - i1;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u5185\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}

		case 7:
		{
			int j1 = battleunit1.mp;
			battleunit1.mp += battleunit1.maxMp * 3 / 4;
			if (battleunit1.mp > battleunit1.maxMp)
				battleunit1.mp = battleunit1.maxMp;
			int j2 = battleunit1.mp;
			i = j2 - j1;
			s = (new StringBuffer(String.valueOf(gamescreen.describeCreature(battleunit1, true)))).append("\u5185\u529B\u6062\u590D\u4E86").append(i).toString();
			break;
		}
		}
		// s stays empty for types outside 0 to 7, so nothing is queued for them; nothing is queued
		// either while a background is set.
		if (!s.equals("") && gamescreen.background == null)
			gamescreen.queueMessage(s);
	}
	/**
	 * Reports the single flag of the class of skill id i.
	 */
	static boolean isSingle(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		int j = i / groupSize;
		return weaponClasses[j].single;
	}
	
	static int getMaxLevel(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		int j = i / groupSize;
		return weaponClasses[j].findSkill(i).maxLevel;
	}
	
	/**
	 * Collects the type field of each class that is available and not locked, in table order; the
	 * result is empty when none qualify.
	 */
	static int[] getAvailableIndices()
	{
		Vector vector = new Vector();
		for (int i = 0; i < weaponClasses.length; i++)
			if (weaponClasses[i].available && !weaponClasses[i].locked)
				vector.addElement((new StringBuffer()).append(weaponClasses[i].type).toString());

		int ids[] = new int[vector.size()];
		for (int i1 = 0; i1 < ids.length; i1++)
			ids[i1] = Integer.parseInt((String)vector.elementAt(i1));
		return ids;
	}
	
	/**
	 * Delegates to SkillCalculator.getCost, which looks up the cost of skill id i.
	 */
	static int getCost(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		return calc.getCost(i);
	}
	
	static int getGrade(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		int j = i / groupSize;
		return weaponClasses[j].findSkill(i).grade;
	}
	
	/**
	 * Ids of the class's skills with a positive grade, in table order; index is a class index.
	 */
	static int[] getRankedIds(int index)
	{
		Vector vector = new Vector();
				for (int j = 0; j < weaponClasses[index].skills.length; j++)
					if (weaponClasses[index].skills[j].grade > 0)
						vector.addElement((new StringBuffer()).append(weaponClasses[index].skills[j].id).toString());

				int ids[] = new int[vector.size()];
				for (int k = 0; k < ids.length; k++)
					ids[k] = Integer.parseInt((String)vector.elementAt(k));

		return ids;
	}
	
	
	/**
	 * Ids of learnable skills with grade zero, so no id can appear both here and in getRankedIds
	 * for the same class. Skills with a negative grade appear in neither list.
	 */
	static int[] getLearnableIds(int index)
	{
		Vector vector = new Vector();
				for (int j = 0; j < weaponClasses[index].skills.length; j++)
					if (weaponClasses[index].skills[j].learnable && weaponClasses[index].skills[j].grade == 0)
						vector.addElement((new StringBuffer()).append(weaponClasses[index].skills[j].id).toString());

				int ids[] = new int[vector.size()];
				for (int k = 0; k < ids.length; k++)
					ids[k] = Integer.parseInt((String)vector.elementAt(k));

		return ids;
	}
	/**
	 * A negative requirement reads as zero, which describe shows as no limit.
	 */
	static int getRequirement(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		int j = i / groupSize;
		int k = weaponClasses[j].findSkill(i).requirement;
		if (k < 0)
			k = 0;
		return k;
	}
	
	/**
	 * Every skill id of the class at classIndex, in table order; pickRandom draws from this list.
	 */
	static int[] getSkillIds(int classIndex)
	{
		int ids[] = new int[weaponClasses[classIndex].skills.length];
				for (int j = 0; j < ids.length; j++)
					ids[j] = weaponClasses[classIndex].skills[j].id;

		return ids;
	}
	
	final int getChildCount()
	{
		return children.size();
	}
	
	/**
	 * groupOf applies the same id / groupSize mapping as the other lookups.
	 */
	static boolean isLocked(int i, GameScreen gamescreen)
	{
		int j = groupOf(i, gamescreen);
		return weaponClasses[j].locked;
	}
	
	/**
	 * Forge limit from the record of skill id i.
	 */
	static int getForgeLimit(int i, GameScreen gamescreen)
	{
		SkillCalculator calc = new SkillCalculator(gamescreen);
		int j = i / groupSize;
		return weaponClasses[j].findSkill(i).forgeLimit;
	}

}

/*
 * An instance carries one effect's type and parameters. describeEffect turns it into display text,
 * and drawIcon draws a 16x16 icon cut from a source strip with a number beside it. Both switch on
 * the effect type, and a type that a switch does not list produces no icon or an empty text.
 * clearIconCache resets the seventeen static icon fields to null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusEffect
{
	/**
	 * Selects the case in describeEffect and drawIcon; 0 picks the plain damage text.
	 */
	int effectType = 0;
	int amount;
	int percent;
	int turns;
	int level;
	int sourceSkill;
	/**
	 * SkillInfo.describeSkill copies the record's chance into this field.
	 */
	int cooldown;
	boolean applied = false;
	private static Animation cachedIcon17 = null;
	private static Animation cachedIcon1 = null;
	private static Animation cachedIcon2 = null;
	private static Animation cachedIcon3 = null;
	private static Animation cachedIcon4 = null;
	private static Animation cachedIcon5 = null;
	private static Animation cachedIcon6 = null;
	private static Animation cachedIcon7 = null;
	private static Animation cachedIcon8 = null;
	private static Animation cachedIcon9 = null;
	private static Animation cachedIcon10 = null;
	private static Animation cachedIcon11 = null;
	private static Animation cachedIcon12 = null;
	private static Animation cachedIcon13 = null;
	private static Animation cachedIcon14 = null;
	private static Animation cachedIcon15 = null;
	private static Animation cachedIcon16 = null;

	/**
	 * A value of 0 or less draws nothing. Each listed type takes a 16-pixel cell from the top row
	 * of source at its own x offset, from 0 for type 29 up to 176 for type 6, and the number is
	 * drawn 16 pixels to the right and 4 pixels down.
	 */
	static void drawIcon(Graphics g, Image source, int effectType, int screenX, int screenY, int value)
	{
		if (value <= 0)
		{
			return;
		}
		switch (effectType)
		{

			case 6:
				ImageUtil.drawRegion(g, source, 176, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;


			case 3:
				ImageUtil.drawRegion(g, source, 64, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;

			case 27:
				ImageUtil.drawRegion(g, source, 48, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;


			case 19:
				ImageUtil.drawRegion(g, source, 80, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;

			case 26:
				ImageUtil.drawRegion(g, source, 16, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;

			case 25:
				ImageUtil.drawRegion(g, source, 96, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;

			case 29:
				ImageUtil.drawRegion(g, source, 0, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;

			case 28:
				ImageUtil.drawRegion(g, source, 32, 0, 16, 16, 0, screenX, screenY, 0);
				GameScreen.drawNumber(g, value, screenX + 16, screenY + 4);
				break;
		}
	}


	static void clearIconCache()
	{
		cachedIcon17 = null;
		cachedIcon1 = null;
		cachedIcon2 = null;
		cachedIcon3 = null;
		cachedIcon4 = null;
		cachedIcon5 = null;
		cachedIcon6 = null;
		cachedIcon7 = null;
		cachedIcon8 = null;
		cachedIcon9 = null;
		cachedIcon10 = null;
		cachedIcon11 = null;
		cachedIcon12 = null;
		cachedIcon13 = null;
		cachedIcon14 = null;
		cachedIcon15 = null;
		cachedIcon16 = null;
	}

	/**
	 * Each case reads only the fields its text shows: amount for types 0, 10 and 6, turns and
	 * percent for most of the others, and level as well for 27 and 29. An unlisted type leaves the
	 * text empty, so the result is only the separator.
	 */
	static String describeEffect(StatusEffect effect)
	{
		String desc = "";
		switch (effect.effectType)
		{


			case 0:

				desc = new StringBuffer("造成特技伤害，减少敌人体力#").append(effect.amount).append("%/").toString();
				break;

			case 10:

				desc = new StringBuffer("提升自身力量$").append(effect.amount).append("/%，进行攻击").toString();
				break;

			case 26:

				desc = new StringBuffer("带有$定身效果/,敌人#").append(effect.turns).append("/回合不可行动,被攻击后复原。").toString();
				break;


			case 18:

				desc = new StringBuffer("*降低力量").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;



			case 8:

				desc = new StringBuffer("*增加内功").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;



			case 19:

				desc = new StringBuffer("*降低防御力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;


			case 9:

				// Fixed text; no field is read.
				desc = "牺牲自己$/，队友体力全满。";
				break;

			case 27:

				// The flat part is 50 per level, so level 3 adds 150.
				desc = new StringBuffer("带有$腐蚀效果/，#").append(effect.turns).append("/回合,每回合损耗敌人体力#").append(effect.percent).append("%/+").append(50 * effect.level).append("的血量。").toString();
				break;


			case 6:

				desc = new StringBuffer("回复体力$").append(effect.amount).toString();
				// A one-turn heal shows only the amount, without the duration clause.
				if (effect.turns > 1)
				{
					desc = new StringBuffer(String.valueOf(desc)).append(",持续").append(effect.turns).append("回合").toString();
				}
				break;

			case 5:

				desc = new StringBuffer("带有$施毒效果/，#").append(effect.turns).append("/回合,每回合损耗敌人体力#").append(effect.percent).append("%/。").toString();
				break;


			case 4:

				desc = new StringBuffer("带有*冰冻效果/，敌人#").append(effect.turns).append("/回合不可行动。").toString();
				break;


			case 2:

				desc = new StringBuffer("*增加敏捷").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;


			case 25:

				desc = new StringBuffer("作用效果#").append(effect.turns).append("/回合,每回合受到攻击将反弹自身力量100%的伤害#").append(effect.percent).append("%/。").toString();
				break;


			case 29:
				// Level 2 gives 20 + 160 = 180; describeSkill never sets level, so its preview
				// shows 20.
				int damage = 20 + 80 * effect.level;
				desc = new StringBuffer("带有$持续伤血效果/，#").append(effect.turns).append("/回合,每回合损耗敌人体力#").append(effect.percent).append("%/+").append(damage).append("的血量。").toString();
				break;

			case 28:
				// percent is appended twice, once in each clause.
				desc = new StringBuffer("作用效果#").append(effect.turns).append("/回合,每回合受到攻击将反弹自身智慧").append(effect.percent).append("/%的伤害#").append(effect.percent).append("%/。").toString();
				break;


			case 24:
				// Fixed text with its own constants; no field is read.
				desc = "将自己的#35%/的气血转换成#40%/内力";
				break;


			case 3:

				desc = new StringBuffer("带有$催眠效果/,敌人#").append(effect.turns).append("/回合不可行动,被攻击后复原。").toString();
				break;


			case 7:

				desc = new StringBuffer("*增加内外功防御力").append(effect.percent).append("%,").append(effect.turns).append("回合。/").toString();
				break;



			case 11:

				desc = new StringBuffer("作用效果#").append(effect.turns).append("/回合,每回合损耗敌人体力攻击者自身力量#").append(effect.percent).append("%/。").toString();
				break;

			case 12:

				desc = new StringBuffer("作用效果#").append(effect.turns).append("/回合,每回合损耗敌人体力攻击者自身智慧#").append(effect.percent).append("%/。").toString();
				break;


		}
		// Every result, the empty one included, ends with this separator.
		desc = new StringBuffer(String.valueOf(desc)).append("&").toString();
		return desc;
	}
}

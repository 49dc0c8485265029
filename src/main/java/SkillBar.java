/*
 * Static helpers build a SkillInfo and forward a skill id, and each lookup ends in findRecord
 * scanning SkillInfo.records. An instance holds one skill's id, level and facing, a root SceneNode
 * whose child at frameIndex supplies the tile, and a Sprite array that drawSlots draws only while
 * state is 1. release frees both, so the instance must not be drawn in state 1 afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class SkillBar
{

	int skillId;
	int direction;
	int frameIndex = 0;
	SceneNode rootNode;
	Sprite[] items;
	int tickCount;
	int state;
	int level;
	BattleUnit[] targets;

	static int getTargetMode(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getTargetMode(skillId);
	}

	static int getChance(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getChance(skillId);
	}

	/**
	 * Ids below 15 get the upgradable prefix and 15 and above the non-upgradable one, placed
	 * before the name, cost and effect text.
	 */
	static String describeUpgrade(int skillId, GameScreen owner)
	{
		SkillInfo skillInfo = new SkillInfo(owner);
		String descText = skillInfo.describeSkill(skillId);
		if ((skillId < 15))
		{
			return new StringBuffer("(#可升级/)").append(descText).toString();
		}
		else
		{
			return new StringBuffer("(#不可升级/)").append(descText).toString();
		}
	}

	static String getDescription(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getDescription(skillId);
	}


	GameScreen game = null;


	/**
	 * state stays 0 and rootNode null, so drawSlots draws nothing until a caller sets state to 1
	 * and supplies items and rootNode.
	 */
	public SkillBar(GameScreen game, int skillId, int level)
	{
		this.direction = 0;
		this.items = null;
		this.level = 1;
		this.targets = null;
		this.game = game;
		this.skillId = skillId;
		this.level = level;
	}

	static int getMpCost(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getMpCost(skillId);
	}

	static int getEffectType(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getEffectType(skillId);
	}

	static int getDuration(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getDuration(skillId);
	}

	static int getPercent(int skillId, GameScreen owner)
	{
		return new SkillInfo(owner).getPercent(skillId);
	}

	/**
	 * Linear scan that returns the first match when ids repeat and null when none matches; records
	 * must be loaded first, or reading its length throws.
	 */
	static SkillRecord findRecord(int recordId)
	{
		for (int index = 0; (index < SkillInfo.records.length); index++)
		{
			if ((SkillInfo.records[index].recordId == recordId))
			{
				return SkillInfo.records[index];
			}
		}
		return null;
	}

	final void drawSlots(Graphics g)
	{
		if (this.state != 1)
		{
			return;
		}
		for (int i = 0; i < this.items.length ; i++)
		{
			// Only live sprites whose lifetime has run down to 0 or below are drawn, all with the
			// current frame's tile.
			if (((this.items[i] != null) && (!this.items[i].dead)) && (this.items[i].lifetime <= 0))
			{
				Sprite item = items[i];
				Animation.draw(rootNode.children[this.frameIndex].tile, g, item.screenX, item.screenY, 0, item.frameRow, ImageUtil.isMirrored(this.direction));
			}
		}
	}

	final void release()
	{
		for (int i = 0; i < items.length; i++ )
		{
			items[i] = null;
		}
		items = null;
		SceneNode root = this.rootNode;
		int count = root.children.length;
		for (byte i2 = 0; i2 < count; i2++ )
		{
			if ((root.children[i2].tile != null))
			{
				Animation.release(root.children[i2].tile);
			}
		}
		rootNode = null;
		this.frameIndex = 0;
	}

	/**
	 * Level 1 always yields the base value; other levels add an amount that depends on the skill,
	 * and ids not listed keep the base.
	 */
	static int getScaledValue(int skillId, GameScreen owner, int level)
	{
		SkillInfo skillInfo = new SkillInfo(owner);
		int baseAmount = skillInfo.getBaseValue(skillId);
		switch(skillId)
		{
			case 0:
			case 5:
			case 10:

				// A base of 50 at level 3 gives 50 + 20 = 70, and level 0 would subtract 10.
				return (baseAmount + 10 * (level - 1));

			case 2:
			case 7:

				if (level != 1)
				{
					// Level 3 adds 5 + 20 = 25.
					baseAmount += (5 + 10 * (level-1));
				}
				return baseAmount;

			case 9:
			case 13:
			case 4:

				if(level==1)
				{

				}
				else
				{
				// Level 2 adds 15 + 10 = 25.
				baseAmount += (15+10*(level-1));
				}
				return baseAmount;
			case 6:

				if (level != 1)
				{
					baseAmount += (10 * (level - 1));
				}
				return baseAmount;

			case 8:
			case 12:

				if (level != 1)
				{
					// Level 2 adds 10 + 10 = 20.
					baseAmount += (10+10* (level-1));
				}
				return baseAmount;
		}

		return baseAmount;
	}
}

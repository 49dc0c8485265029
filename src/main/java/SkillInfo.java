public final class SkillInfo
{

	static SkillRecord[] records =null;


	public SkillInfo(GameScreen owner)
	{

	}

	static int getEffectType(int skillId)
	{
		// An unknown id gives a null entry, so this and the other getters throw
		// NullPointerException. getTargetMode is the exception.
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.effectType;
	}

	static int getMpCost(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.mpCost;
	}


	static int getDuration(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.duration;
	}

	static int getChance(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.chance;
	}

	static int getBaseValue(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		// getScaledValue uses this value as its base.
		return entry.baseValue;
	}

	static int getPercent(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.percent;
	}

	static String getScript(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.script;
	}

	static int getTargetMode(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		// An unknown id gives mode 0 instead of throwing.
		if (entry == null)
		{
			return 0;
		}
		return entry.targetMode;
	}

	final String describeSkill(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		String name = entry.name;
		String desc = new StringBuffer(String.valueOf(name)).append("&").toString();
		desc = new StringBuffer(String.valueOf(desc)).append("消耗内力#").append(getMpCost(skillId)).append("/").toString();
		StatusEffect preview = new StatusEffect();

		preview.turns = entry.duration;
		preview.percent = entry.percent;
		preview.effectType = entry.effectType;
		preview.cooldown = entry.chance;
		preview.amount = entry.baseValue;
		// The effect's text follows on a line of its own.
		desc = new StringBuffer(String.valueOf(desc)).append("&").append(StatusEffect.describeEffect(preview)).toString();

		return desc;
	}

	static String getDescription(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.description;
	}

}

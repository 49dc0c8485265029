public final class SkillInfo
{

	static SkillRecord[] records =null;


	public SkillInfo(GameScreen owner)
	{

	}

	static int getPower(int skillId)
	{
		// An unknown id gives a null entry, so this and the other getters throw
		// NullPointerException. getCost is the exception.
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.power;
	}

	static int getTier(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		// Returns the record's range field.
		return entry.range;
	}


	static int getDuration(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.duration;
	}

	static int getCooldown(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.cooldown;
	}

	static int getBaseValue(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		// Returns the record's tier field, which getScaledValue uses as its base.
		return entry.tier;
	}

	static int getMana(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.mana;
	}

	static String getIconName(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		return entry.iconName;
	}

	static int getCost(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		// An unknown id costs 0 instead of throwing.
		if (entry == null)
		{
			return 0;
		}
		return entry.cost;
	}

	final String describeSkill(int skillId)
	{
		SkillRecord entry = SkillBar.findRecord(skillId);
		String name = entry.name;
		String desc = new StringBuffer(String.valueOf(name)).append("&").toString();
		int cost;
		// The number shown here comes from getTier, which is the record's range field.
		desc = new StringBuffer(String.valueOf(desc)).append("消耗内力#").append(cost= this.getTier(skillId)).append("/").toString();
		StatusEffect preview = new StatusEffect();

		preview.turns = entry.duration;
		preview.percent = entry.mana;
		preview.effectType = entry.power;
		preview.cooldown = entry.cooldown;
		preview.amount = entry.tier;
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

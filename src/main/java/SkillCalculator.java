/**
 * Looks up skill records through SkillNode.weaponClasses, using id / SkillNode.groupSize to choose
 * the weapon class and findSkill to find the record. getTotalBonuses starts from a copy of the
 * record's bonus array and adds each child's totals through SkillNode.getBonuses, which calls back
 * here, so a whole subtree is summed. A child's array must be no longer than the parent's. context
 * is only handed on to those calls, and getAttributeName maps slots 0 to 6 to fixed labels and
 * anything else to an empty string.
 */
public final class SkillCalculator {

	GameScreen context;

	public SkillCalculator(GameScreen gamescreen) {
		
		
		context = gamescreen;
	}

	final int[] getTotalBonuses(SkillNode node, int classValue)
	{
		int i = classValue / SkillNode.groupSize;
		int total[] = new int[SkillNode.weaponClasses[i].findSkill(classValue).bonuses.length];
		for (int i1 = 0; i1 < total.length; i1++)
			total[i1] = SkillNode.weaponClasses[i].findSkill(classValue).bonuses[i1];

		if (node != null)
		{
			int l = node.children.size();
			for (int j1 = 0; j1 < l; j1++)
			{
				SkillNode skillnode = (SkillNode)node.children.elementAt(j1);
				int childBonuses[] = SkillNode.getBonuses(skillnode, skillnode.type, context);
				for (int k1 = 0; k1 < childBonuses.length; k1++)
					total[k1] += childBonuses[k1];

			}

		}
		return total;
	}
	
	static String getAttributeName(int i)
	{
		switch (i)
		{
		default:
			return "";

		case 0:
			return "\u6C14\u8840";

		case 1:
			return "\u5185\u529B";

		case 2:
			return "\u529B\u91CF";

		case 3:
			return "\u667A\u6167";

		case 4:
			return "\u8010\u529B";

		case 5:
			return "\u654F\u6377";

		case 6:
			return "\u6F5C\u529B";
		}
	}
	
	final String getDescription(int classValue)
	{
		int i = classValue / SkillNode.groupSize;
		return SkillNode.weaponClasses[i].findSkill(classValue).description;
	}
	
	final int getCost(int classValue)
	{
		int i = classValue / SkillNode.groupSize;
		return SkillNode.weaponClasses[i].findSkill(classValue).cost;
	}
}

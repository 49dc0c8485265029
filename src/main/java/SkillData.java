/**
 * Holds one skill's data; bonuses and effect start null, description empty, and grade and
 * requirement zero.
 */
public final class SkillData {

	int id;
	String name;
	int bonuses[];
	String description;
	int maxLevel;
	int cost;
	int grade;
	boolean learnable;
	boolean stone;
	int iconIndex;
	int forgeLimit;
	StatusEffect effect;
	int requirement;
	
	public SkillData() {
		bonuses = null;
		description = "";
		effect = null;
		requirement = 0;
		grade = 0;
	}

}

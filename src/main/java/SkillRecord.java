/**
 * A row of the static skill table, found by recordId through SkillBar.findRecord.
 */
public final class SkillRecord
{

	int recordId;
	int tier;
	String name;
	String description;
	String iconName;
	int cost;
	int power;
	int range;
	int mana;
	int duration;
	int cooldown;

}

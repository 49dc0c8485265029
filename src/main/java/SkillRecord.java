/**
 * Holds one skill's lookup id, its texts and its numeric effect parameters.
 */
public final class SkillRecord
{

	int recordId;
	int baseValue;
	String name;
	String description;
	String script;
	int targetMode;
	int effectType;
	int mpCost;
	int percent;
	int duration;
	int chance;

}

/**
 * findEntry scans the static entries for a monster id and returns the first match or null;
 * getLevelValues copies the first seven durations of BattleUnit.unitData at the given level.
 */
public final class SkillLevelTable
{

	static MonsterImage[] entries;


	public SkillLevelTable(GameScreen owner)
	{

	}

	static MonsterImage findEntry(int monsterId)
	{
		for (int index = 0; index < entries.length; index++)
		{
			if (entries[index].id == monsterId)
			{
				return entries[index];
			}
		}
		return null;
	}

	static int[] getLevelValues(int level)
	{
		int[] values = new int[7];
		for (int i = 0; i < values.length; i++ )
		{
			values[i] = BattleUnit.unitData[level].durations[i];
		}
		return values;
	}
}

/**
 * Holds the task table loaded by GameDataLoader.loadTasks.
 */
public final class TargetEntry
{
	static TaskEntry[] entries;
}

/**
 * A row of task.txt.
 */
public final class TaskEntry
{
	int id;
	int swValue;
	String name;
}

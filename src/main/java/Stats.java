/**
 * Holds an id, a count, an array of values and a total.
 */
public final class Stats
{
	int id;
	int count;
	int[] values;
	int total;
}

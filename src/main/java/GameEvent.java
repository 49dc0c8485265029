/**
 * One step of a battle event script. kind 0 typed line, 1 caption, 2 choose a ring item,
 * 4 highlight rectangle, 5 wait turns, 6 pass. text and values are read by GameScreen.handleEvent.
 */
public final class GameEvent
{
	int kind;
	String text;
	int[] values;
}

/**
 * Pairs a text label with an Animation value; both start null.
 */
public final class NamedValue
{
	String label;
	Animation value;
}

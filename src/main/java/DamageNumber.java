/**
 * A floating number over a unit. life counts its frames; it is dropped at 6.
 */
public final class DamageNumber
{
	int value;
	boolean critical;
	int life = 0;

	final void tick()
	{
		this.life++;
	}
}

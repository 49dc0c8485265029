/**
 * One queued battle command. Type 1 attack, 6 skill, 7 guard, 10 counter, 11 item; side -1 is the
 * party and 1 the enemies. A negative amount is damage. effects holds one entry per target.
 */
public final class Attack
{
	int type;
	int side;
	int amount;
	boolean critical;
	int skillId;
	int skillLevel = -1;
	BattleUnit actor;
	BattleUnit[] targets;
	StatusEffect[] effects;
}

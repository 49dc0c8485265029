/**
 * A row of monsterimg.txt: the sprite sheet path and its two animations, loaded on first use.
 */
public final class MonsterImage
{
	int id;
	String source;
	Animation anim;
	Animation altAnim;
}

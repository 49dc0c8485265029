/**
 * Tree node holding an optional tile, child nodes, timing counters, an active flag and an
 * alignment.
 */
public final class SceneNode
{
	GameScreen owner;
	Animation tile = null;
	SceneNode[] children;
	String alignment = "middle";
	int delay = 0;
	int elapsed = 0;
	boolean active = false;

	public SceneNode(GameScreen owner)
	{
		this.owner = owner;
	}
}

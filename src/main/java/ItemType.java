import javax.microedition.lcdui.Image;

/**
 * An item type of itemType.txt: its items, icon strip and flags. available marks equipment
 * (equippable, sellable, forge targets), locked the weapon classes, single the usable and
 * stackable types, shownInShop the types the shop shows.
 */
public final class ItemType
{
	int type;
	String name;
	String iconPath;
	Image icon;
	boolean single;
	boolean available;
	boolean locked;
	boolean discardable;
	boolean shownInShop;
	SkillData[] skills;

	/**
	 * Returns the item with that id, or null.
	 */
	final SkillData findSkill(int id)
	{
		for (int i = 0; i < this.skills.length; i++)
		{
			if (this.skills[i].id == id)
			{
				return this.skills[i];
			}
		}
		return null;
	}
}

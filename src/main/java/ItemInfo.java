/**
 * Holds an item's title, detail text, price and count; both texts start empty.
 */
public final class ItemInfo
{

	String title = "";
	String detail = "";


	int price;
	int count;

}

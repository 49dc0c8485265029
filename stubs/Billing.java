/**
 * Stand-in for the phone's billing service (SMS / operator payment), which is not rebuilt here.
 * It never charges anything and always answers unpaid, so nothing paid is ever granted.
 */
public final class Billing {
    /**
     * Asks to pay for an item; the stand-in does not charge and answers unpaid.
     */
    static boolean pay(String item, int price) {
        return false;
    }
}

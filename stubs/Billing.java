/**
 * Stand-in for the phone's billing service (SMS / operator payment), which is not rebuilt here.
 * It never charges anything and always answers unpaid, so nothing paid is ever granted.
 */
public final class Billing {
    /** The answer this stand-in gives; it stays false. */
    static boolean paid = false;

    /**
     * Asks to pay for an item; the stand-in does not charge and returns its answer, unpaid.
     */
    static boolean pay(String item, int price) {
        return paid;
    }
}

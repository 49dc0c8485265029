import javax.microedition.lcdui.Graphics;

/**
 * The pay dialog drawn over the game: the ultimate, a fallen member's revival, or money when it
 * runs short. Left soft key asks the billing service to pay, right soft key closes it. payState and
 * payPoints come from the "pay" record ("state&points").
 */
public final class AlertDialog {
    static int payState;
    static int payPoints;
    /** The dialog being shown, or null. */
    static AlertDialog current;
    private String text;
    private String item;
    private int price;
    private BattleUnit unit;

    /** The ultimate, after its free use in the tutorial battle. */
    static void show() {
        open("必杀特技，直接秒杀全部敌人。是否支付2元开通？", "必杀", 2, null);
    }

    /** A fallen party member: pay to bring him back. */
    static void show(BattleUnit unit) {
        open(BattleUnit.getName(unit.team) + "阵亡，是否支付2元复活？", "复活", 2, unit);
    }

    /** Money ran short in the shop. */
    static void showNoMoney() {
        open("银两不足，是否支付2元购买10000银两？", "银两", 2, null);
    }

    private static void open(String text, String item, int price, BattleUnit unit) {
        current = new AlertDialog();
        current.text = text;
        current.item = item;
        current.price = price;
        current.unit = unit;
    }

    final void paint(Graphics g) {
        int w = GameScreen.display.getWidth();
        int h = GameScreen.display.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        String[] lines = ImageUtil.wrapText(this.text, w - 40, GameCanvas.font.stringWidth("一"));
        int fontH = GameCanvas.font.getHeight();
        GameScreen.drawBoardFrame(g, 10, (h - lines.length * fontH) / 2 - 15, w - 20, lines.length * fontH + 30);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            ImageUtil.drawString(g, lines[i], 20, (h - lines.length * fontH) / 2 + i * fontH, 0, GameCanvas.font);
        }
        g.setColor(0xFFFFFF);
        g.drawString("支付", 0, h - fontH, 0);
        g.drawString("返回", w - GameCanvas.font.stringWidth("返回"), h - fontH, 0);
    }

    /**
     * Left soft key pays, right soft key closes. A fallen member who is not revived goes on
     * waiting as dead.
     */
    final void keyReleased(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            return;
        }
        current = null;
        boolean paid = keyCode == -6 && Billing.pay(this.item, this.price);
        if (keyCode == -6) {
            GameScreen.showMessage(paid ? "支付成功" : "支付未成功", null);
        }
        if (paid) {
            payState = 1;
        }
        if (this.unit != null) {
            BattleUnit.startWait(this.unit);
        }
    }
}

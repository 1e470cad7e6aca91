/*
 * Routes request results by status and type. Status 300 is success here: type 30 shows the confirm
 * screen, and type 31 either restarts the owner when autoReturn is set or marks the purchase paid
 * and shows the result screen. Any other status shows msg as an error.
 */
package unnamed;

final class PayResultListener implements ResultListener {

    private final PaymentApp owner;

    PayResultListener(PaymentApp owner) {
        this.owner = owner;
    }

    public final void onResult(int type, int statusCode, String msg) {
        switch (statusCode) {
            // 300, not 200, is the success status for these request types.
            case 300:
                switch (type) {
                    case 30:
                        PaymentApp.getDisplay(this.owner).setCurrent(PaymentApp.getConfirmScreen(this.owner));
                        ConfirmPayScreen.refresh(PaymentApp.getConfirmScreen(this.owner));
                        return;
                    case 31:
                        if (PaymentApp.getPayConfig(this.owner).autoReturn) {
                            this.owner.restart();
                            return;
                        }
                        PaymentApp.getDisplay(this.owner).setCurrent(PaymentApp.getResultScreen(this.owner));
                        // The paid flag is set before the repaint, which reads the owner's state
                        // while building its text.
                        PaymentApp.setPaid(this.owner, true);
                        PayResultScreen.refresh(PaymentApp.getResultScreen(this.owner));
                        return;
                    default:
                        return;
                }
            default:
                PaymentApp.showMessage(this.owner, msg, true);
                return;
        }
    }
}

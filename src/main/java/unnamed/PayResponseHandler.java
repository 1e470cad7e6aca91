/*
 * Handles replies to two request types. For type 1 it copies order details from a JSON body and
 * shows the order screen; for type 2 it records payment and pending state and shows the result
 * screen, retrying when allowed. Any status other than 200 shows the body itself as an error. A
 * WrappedException while parsing shows a fixed parse-error message.
 */
package unnamed;

final class PayResponseHandler implements ResultListener {

    private final PaymentApp owner;

    PayResponseHandler(PaymentApp owner) {
        this.owner = owner;
    }

    public final void onResult(int type, int statusCode, String msg) {
        // Prints every raw reply body to standard output, including failures.
        System.out.println("rev:" + msg);
        if (statusCode != 200) {
            PaymentApp.showMessage(this.owner, msg, true);
            return;
        }
        switch (type) {
            case 1:
                try {
                    JsonValue p = new JsonValue(msg);
                    PaymentApp.getOrder(this.owner).retCode = p.get("retCode");
                    PaymentApp.getOrder(this.owner).retMsg = p.get("retMsg");
                    // Only retCode "0000" counts as success; any other code shows retMsg instead
                    // of the order screen.
                    PaymentApp.setRequestOk(this.owner, PaymentApp.getOrder(this.owner).retCode.equals("0000"));
                    if (PaymentApp.isRequestOk(this.owner)) {
                        p.get("merName");
                        PaymentApp.getOrder(this.owner).goodsName = p.get("goodsName");
                        PaymentApp.getOrder(this.owner).amount = p.get("amount");
                        PaymentApp.getOrder(this.owner).customerPhone = p.get("cusPhone");
                        PaymentApp.getOrder(this.owner).mo1Called = p.get("mo1Called");
                        PaymentApp.getOrder(this.owner).mo1Msg = p.get("mo1Msg");
                        PaymentApp.getOrder(this.owner).mo2Called = p.get("mo2Called");
                        PaymentApp.getOrder(this.owner).mo2Msg = p.get("mo2Msg");
                        // The order screen is made current and then redrawn, so it shows the
                        // fields just stored.
                        PaymentApp.getDisplay(this.owner).setCurrent(PaymentApp.getOrderScreen(this.owner));
                        Navigator.redraw(PaymentApp.getOrderScreen(this.owner));
                        return;
                    }
                    PaymentApp.showMessage(this.owner, PaymentApp.getOrder(this.owner).retMsg, true);
                    return;
                } catch (WrappedException e) {
                    PaymentApp.showMessage(this.owner, "解析服务器数据出错！", true);
                    return;
                }
            case 2:
                // The result screen is shown before parsing, so it is already current when a parse
                // error message appears.
                PaymentApp.getDisplay(this.owner).setCurrent(PaymentApp.getResultScreen(this.owner));
                try {
                    JsonValue p2 = new JsonValue(msg);
                    String retCode = p2.get("retCode");
                    String orderState = p2.get("orderState");
                    // Paid needs both retCode "0000" and orderState "2". Pending is true for any
                    // other orderState, including a missing one, because "2".equals(null) is
                    // false.
                    PaymentApp.setPaid(this.owner, "0000".equals(retCode) && "2".equals(orderState));
                    PaymentApp.setPending(this.owner, "2".equals(orderState) ? false : true);
                    // retry and restart are called only while the retry count is below 2 and
                    // canRetry agrees; the result screen is refreshed in every case.
                    if (PaymentApp.getRetryCount(this.owner) < 2 && PaymentApp.canRetry(this.owner)) {
                        PaymentApp.retry(this.owner);
                        this.owner.restart();
                    }
                    PayResultScreen.refresh(PaymentApp.getResultScreen(this.owner));
                    return;
                } catch (WrappedException e2) {
                    PaymentApp.showMessage(this.owner, "解析服务器数据出错！", true);
                    return;
                }
            default:
                return;
        }
    }
}

/**
 * State of a purchase request, read and written by GameCanvas.handlePurchase.
 */
public final class PurchaseRequest {
    public static int state;
    public static String response = "";
    public static String url;
}

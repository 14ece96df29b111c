/*
 * Registers one listener for two serializable event classes and dispatches a wrapped instance of
 * each. It then unregisters the listener for one class and dispatches both again, so the printed
 * lines show which classes still reach it.
 */
import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.platform.server.common.product.event.ProductEventSupport;

import java.io.Serializable;
import java.util.Arrays;

// Plays the calling server: its classes live in the launcher's class loader, not the library's.
public class ProductEventExample
{
    /**
     * Fixed field values let toString name the payload in the output.
     */
    static class PriceChanged implements Serializable
    {
        String sku = "A-17";
        double price = 9.5;

        public String toString()
        {
            return "PriceChanged " + sku + " " + price;
        }
    }

    static class StockChanged implements Serializable
    {
        String sku = "A-17";
        /**
         * The array field gives the payload nested data to rebuild on delivery.
         */
        int[] counts = {3, 4};

        public String toString()
        {
            return "StockChanged " + sku + " " + Arrays.toString(counts);
        }
    }

    public static void main(String[] args) throws Exception
    {
        ProductEventSupport support = new ProductEventSupport();
        // The same instance is registered twice, so unregistering for one class leaves the other
        // registration in place.
        ProductEventListener listener = event -> System.out.println("received: " + event);
        support.registerListener(PriceChanged.class, listener);
        support.registerListener(StockChanged.class, listener);
        // The listener is handed an object rebuilt from the wrapper, not this instance.
        support.dispatch(support.newProductEvent(new PriceChanged()));
        support.dispatch(support.newProductEvent(new StockChanged()));
        // After this call, only the StockChanged dispatch is expected to reach the listener.
        support.unregisterListener(PriceChanged.class, listener);
        System.out.println("unregistered for PriceChanged");
        support.dispatch(support.newProductEvent(new PriceChanged()));
        support.dispatch(support.newProductEvent(new StockChanged()));
    }
}

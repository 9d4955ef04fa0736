/*
 * Builds items from JSON through populate and checks equality. Two items with the same sns in
 * different letter case, one with a url and one without, land as one in a HashSet, while equals
 * rejects null, a plain string and an empty item.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class ProductItemTest {

    private static ProductItem item(String json) throws Exception {
        ProductItem item = new ProductItem();
        item.populate(new JSONObject(json));
        return item;
    }

    @Test
    public void itemsOfOneSnsAreOneAndNoOtherObjectEqualsThem() throws Exception {
        ProductItem instagram = item("{\"sns\":\"Instagram\",\"url\":\"a\"}");
        assertEquals(1, new HashSet<>(Arrays.asList(instagram, item("{\"sns\":\"instagram\"}"))).size());
        assertFalse(instagram.equals(null));
        assertFalse(instagram.equals("Instagram"));
        assertFalse(new ProductItem().equals(instagram));
    }
}

/*
 * Runs Symbol.setSymbol over every type in DataHelper.ALL_POINT_TYPES. The test has no asserts and
 * passes as long as no call throws.
 */
package com.zalrito.map;

import com.zalrito.db.DataHelper;
import com.zalrito.graphics.Symbol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarkerSymbolTest {

    /** Every point type the database knows, markers (MRK.*) included, has a symbol. */
    @Test
    public void everyPointTypeHasASymbol() {
        // The symbol view is built with an empty attribute set.
        Symbol symbol = new Symbol(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        for (String type : DataHelper.ALL_POINT_TYPES) {
            symbol.setSymbol(type);
        }
    }
}

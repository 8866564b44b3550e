/*
 * Checks Graph.interpolate. The result is the start at step 0 or before and the end at the last
 * step or after. Midway it is linear when the curve is 0, and above or below linear depending on
 * the sign of the curve.
 */
package ralrarex.android.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GraphTest {

    @Test
    public void aTweenHoldsItsEndsAndBendsBySignOfItsCurve() {
        // BillingForm's slide-in: -80 to 0 over 10 steps
        assertEquals(-80, Graph.interpolate(-80, 0, 10, -3, -80));
        assertEquals(-80, Graph.interpolate(-80, 0, 10, 0, -80));
        assertEquals(0, Graph.interpolate(-80, 0, 10, 10, -80));
        assertEquals(0, Graph.interpolate(-80, 0, 10, 99, -80));
        assertEquals(-40, Graph.interpolate(-80, 0, 10, 5, 0));
        assertTrue(Graph.interpolate(-80, 0, 10, 5, 80) > -40);
        assertTrue(Graph.interpolate(-80, 0, 10, 5, -80) < -40);
    }
}

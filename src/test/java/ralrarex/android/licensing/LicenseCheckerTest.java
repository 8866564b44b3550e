/*
 * Runs LicenseChecker on a bare Robolectric activity and checks that checkLicense answers at once,
 * with responded at 1 and a license state of 2, the not-allowed answer the test name gives.
 */
package ralrarex.android.licensing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Test
    public void checkAnswersNotAllowed() {
        LicenseChecker checker = new LicenseChecker(Robolectric.setupActivity(Activity.class));
        checker.checkLicense();
        assertEquals(1, checker.getResponded());
        assertEquals(2, checker.getLicenseState());
    }
}

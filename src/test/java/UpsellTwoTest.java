/*
 * Reuses DemoTwoTest.start; choosing texts[168] must end the game loop, and the first address
 * DemoTwoTest.requested records must end as the test checks.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpsellTwoTest {

    @Test
    public void upsellTwoOpensItsUrlAndQuits() throws Exception {
        DemoTwoTest.start();
        Emulator.choose(GameCanvas2.texts[168]);
        Emulator.await("the loop ended", () -> !GameCanvas2.running);
        Emulator.await("the URL asked for", () -> DemoTwoTest.requested.size() > 0);
        assertTrue(DemoTwoTest.requested.get(0).endsWith("http://localhost/full"));
    }
}

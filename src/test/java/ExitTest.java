/*
 * On the offline build, picks exit and then yes. It checks that the loop stops, that the
 * pqprofiles record store exists and that no tune is still playing.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {

    @Test
    public void yesOnExitSavesTheProfilesAndEndsTheApp() throws Exception {
        Emulator.start("src/test/resources/offline.jad");
        Emulator.passIntro(false);
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(GameCanvas2.texts[154]);
        Emulator.choose(GameCanvas2.texts[161]);
        Emulator.await("the loop ended", () -> !GameCanvas2.running);
        // The wait gives shutdown time to finish after the running flag drops.
        Thread.sleep(300);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("pqprofiles"));
        assertFalse(DevicePlatform.isPlaying());
    }
}

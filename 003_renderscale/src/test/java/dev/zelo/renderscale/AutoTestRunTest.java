package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class AutoTestRunTest {
    @Test
    void selfTestPassesAndEndsTheClient() throws Exception {
        System.setProperty("renderscale.autotest", "true");
        System.setProperty("stubs.frames", "100");
        class_310 client = TestClient.start();
        assertEquals(0, client.run());
        assertTrue(client.host.frame() < 100, "the self test ends the client once it has run");
    }
}

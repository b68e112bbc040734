package dev.zelo.renderscale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.host.Host;

class AutoTestRunTest {
    @Test
    void selfTestPassesAndEndsTheClient() throws Exception {
        // ENABLED is read once when AbstractAutoTest initializes, so this must be set before
        // start.
        System.setProperty("renderscale.autotest", "true");
        System.setProperty("stubs.frames", "100");
        Host host = TestClient.start();
        assertEquals(0, TestClient.run());
        assertTrue(host.frame() < 100, "the self test ends the client once it has run");
    }
}

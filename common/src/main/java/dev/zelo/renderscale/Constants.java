/*
 * Holds the mod's id and display name, and one shared logger named after the display name.
 */
package dev.zelo.renderscale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

    public static final String MOD_ID = "renderscale";
    public static final String MOD_NAME = "RenderScale";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);
}

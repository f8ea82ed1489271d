/*
 * Registers the EV3 robot model with the shared RobotModel setup: the constructor fills in its id,
 * display name and one variant code, and the overrides report version 4 and no motion support.
 */
package com.altavan.edbot.model.lego;

import java.util.Arrays;

import unnamed.EV3Robot;
import unnamed.MotionFile;
import unnamed.Robot;
import unnamed.RobotModel;

public class EV3Model extends RobotModel {

    public EV3Model() {

        this.modelId = "ev3";

        this.displayName = "Edbot EV3";

        this.setVariants(Arrays.asList("EEV300"));
    }

    @Override
    public final int getVersion() {
        return 4;
    }

    @Override
    public final boolean hasMotions() {
        return false;
    }

    @Override
    public final String getFileExtension() {
        return null;
    }

    @Override
    public final Robot createRobot(boolean simulated) {
        // Each call builds a new EV3Robot bound to this model, simulated or real per the flag.
        return new EV3Robot(this, simulated);
    }

    @Override
    public final synchronized MotionFile createMotionFile() {
        return null;
    }

}

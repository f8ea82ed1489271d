/*
 * Describes the Dream robot model: the constructor fills in the inherited id, display name and one
 * variant code, and the overrides report version 0, no motions and no file extension.
 */
package com.altavan.edbot.model.robotis;

import java.util.Arrays;

import unnamed.DreamRobot;
import unnamed.MotionFile;
import unnamed.Robot;
import unnamed.RobotModel;

public class DreamModel extends RobotModel {

    public DreamModel() {

        this.modelId = "dream";

        this.displayName = "Edbot Dream";

        this.setVariants(Arrays.asList("ERD150"));
    }

    @Override
    public final int getVersion() {
        return 0;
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
        // Each call returns a fresh DreamRobot bound to this model, simulated or real per the
        // flag.
        return new DreamRobot(this, simulated);
    }

    @Override
    public final MotionFile createMotionFile() {
        return null;
    }

}

/*
 * Describes the Play&Code robot model: the constructor fills in the inherited id, display name and
 * one variant code, and the overrides report version 0, no motions and no file extension.
 */
package com.altavan.edbot.model.robotis;

import java.util.Arrays;

import unnamed.MotionFile;
import unnamed.PlayRobot;
import unnamed.Robot;
import unnamed.RobotModel;

public class PlayModel extends RobotModel {

    public PlayModel() {

        this.modelId = "play";

        this.displayName = "Edbot Play&Code";

        this.setVariants(Arrays.asList("ERP50"));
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
        // Each call returns a fresh PlayRobot bound to this model, simulated or real per the flag.
        return new PlayRobot(this, simulated);
    }

    @Override
    public final MotionFile createMotionFile() {
        return null;
    }

}

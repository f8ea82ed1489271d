/*
 * Describes the Mini robot model, which reports motion support with the mtnx extension and version
 * 17, builds MiniRobot instances, and lazily loads one MotionData object.
 */
package com.altavan.edbot.model.robotis;

import java.util.Arrays;

import unnamed.MiniRobot;
import unnamed.MotionData;
import unnamed.MotionFile;
import unnamed.Robot;
import unnamed.RobotModel;

public class MiniModel extends RobotModel {

    static private MotionFile motionFile = null;

    public MiniModel() {

        this.modelId = "mini";

        this.displayName = "Edbot Mini";

        this.setVariants(Arrays.asList("ERM161", "ERM162"));
    }

    @Override
    public final int getVersion() {
        return 17;
    }

    @Override
    public final boolean hasMotions() {
        return true;
    }

    @Override
    public final String getFileExtension() {
        return "mtnx";
    }

    @Override
    public final Robot createRobot(boolean simulated) {
        return new MiniRobot(this, simulated);
    }

    @Override
    public final synchronized MotionFile createMotionFile() {
        // Built on the first call from getMotionFilePath(); since the field is static, that same
        // MotionData is returned to every MiniModel afterwards, whatever path later calls would
        // give.
        if (motionFile == null) {
            motionFile = new MotionData(getMotionFilePath());
        }
        return motionFile;
    }
}

/*
 * Decodes one servo's status reply into scaled values and publishes them as a robot attribute
 * keyed by the servo id. readFrom has to run first, because publish and toString only report the
 * fields it fills. The extended block of speed, voltage and PID gains is filled in only when the
 * firmware flag is set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServoStatus extends ServoBase {
    private int servoId;
    private double position;
    private boolean aligning;
    private boolean torque;
    private double speed;
    private double load;
    private double voltage;
    private int pidP;
    private int pidI;
    private int pidD;

    /**
     * Insertion order is kept, so iteration runs from off through white; the accessor returns this
     * shared map itself.
     */
    private static Map<String, Integer> colourCodes;
    static {
        colourCodes = new LinkedHashMap<>();
        colourCodes.put("off", 0);
        colourCodes.put("red", 1);
        colourCodes.put("green", 2);
        colourCodes.put("yellow", 3);
        colourCodes.put("blue", 4);
        colourCodes.put("magenta", 5);
        colourCodes.put("cyan", 6);
        colourCodes.put("white", 7);
    }

    public static Map<String, Integer> colourCodes() {
        return colourCodes;
    }

    /**
     * The servo id comes from the response type and must be positive; when it is not, the
     * exception leaves every other field holding its previous value.
     */
    public final void readFrom(ReadResponse response) throws ProtocolException {
        int rawValue = 0;

        this.servoId = response.type;
        if (this.servoId <= 0) {
            throw new ProtocolException("Invalid device id: " + servoId);
        }

        // Raw 0 to 1023 maps linearly onto 0 to 300, clamped outside that range; raw 512 gives 300
        // * 512 / 1023 ≈ 150.15 before round(...,1).
        rawValue = response.getShort(13);
        this.position =
            (rawValue > 1023) ? 300.0 :
            (rawValue < 0) ? 0.0 : round(300 * (rawValue/1023.0),1);
        this.aligning = (response.getByte(25) == 0x01);
        this.torque = (response.getByte(0) == 0x01);

        // Bit 10 holds the direction, bits 0-9 the magnitude
        rawValue = response.getShort(15);
        // Example: raw 0x0600 has bit 10 set and magnitude 512, giving about -50.05 before
        // rounding.
        this.speed =
            round((rawValue & 0x03FF) / 1023.0 *
                100 * ((rawValue & 0x0400) != 0 ? -1 : 1),1);

        // Load uses the same sign-and-magnitude layout as speed.
        rawValue = response.getShort(17);
        this.load =
            round((rawValue & 0x03FF) / 1023.0 *
                100 * ((rawValue & 0x0400) != 0 ? -1 : 1),1);
        // The voltage byte holds tenths, so a byte of 74 gives 7.4.
        this.voltage = response.getByte(21) / 10.0;

        // The gains are stored in reverse order, with P at offset 5 down to D at offset 3.
        this.pidP = response.getByte(5);
        this.pidI = response.getByte(4);
        this.pidD = response.getByte(3);
    }

    public final void publish(Robot robot, boolean hasExtendedFirmware) {
        // Zero-pads the id to two digits, e.g. id 7 gives servo-07, the same form publishIds
        // produces.
        String key = String.format("servo-%02d", this.servoId);
        JsonObject value = JsonObject.create()
            .put("position", this.position)
            .put("aligning", this.aligning)
            .put("torque", this.torque)
            .put("load", this.load);
        if (hasExtendedFirmware) {
            value.put("extended", JsonObject.create()
                .put("speed", this.speed)
                .put("voltage", this.voltage)
                .put("pid", this.pidP+":"+this.pidI+":"+this.pidD));
        } else {
            // An explicit null keeps the extended key present when the flag is not set.
            value.put("extended", JsonObject.nullValue());
        }
        robot.putAttribute(new NamedValue(key, value));
    }

    @Override
    public final String toString() {
        return
            "servo-" + String.format("%02d", this.servoId) + ": position=" + this.position +
                ", aligning=" + this.aligning + ", torque=" + this.torque +
                ", speed=" + this.speed + ", load=" + this.load +
                ", voltage=" + this.voltage + ", pid=" + this.pidP + ":" + this.pidI + ":" + this.pidD;
    }

    /**
     * A null list skips setTags entirely; otherwise one key per id is passed, in list order.
     */
    public static void publishIds(Robot robot, List<Integer> servoIds) {
        if (servoIds != null) {
            List<String> keyList = new ArrayList<>();
            for (Integer id: servoIds) {
                keyList.add(String.format("servo-%02d", id));
            }
            robot.setTags(keyList.toArray(new String[] {}));
        }
    }
}

package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's Entity (class_1297): identity, name and a position lerped between ticks. */
public class class_1297 {

    private final UUID uuid;
    private final class_2561 name;
    private final class_243 lastPos;
    private final class_243 pos;

    /** Stand-in constructor for the start: an entity that stood at lastPos last tick and at pos now. */
    public class_1297(UUID uuid, class_2561 name, class_243 lastPos, class_243 pos) {
        this.uuid = uuid;
        this.name = name;
        this.lastPos = lastPos;
        this.pos = pos;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5476() {
        return name;
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(lastPos.field_1352 + (pos.field_1352 - lastPos.field_1352) * tickDelta,
                lastPos.field_1351 + (pos.field_1351 - lastPos.field_1351) * tickDelta,
                lastPos.field_1350 + (pos.field_1350 - lastPos.field_1350) * tickDelta);
    }

    public class_4050 method_18376() {
        return class_4050.STANDING;
    }

    /** Eye height above the feet in a pose; a standing player's is 1.62. */
    public float method_18381(class_4050 pose) {
        return 1.62f;
    }

    public double method_5858(class_1297 other) {
        double dx = pos.field_1352 - other.pos.field_1352;
        double dy = pos.field_1351 - other.pos.field_1351;
        double dz = pos.field_1350 - other.pos.field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
}

/*
 * Value handed to ShootingSession.addEquipment: the id of a user shotgun row plus four ammunition
 * codes, set once in the constructor and only read back.
 */
package com.norvolia.android.beretta.gunpod2.database;

/**
 * One shotgun taking part in a session, with the ammunition loaded in it: a session_equipment row.
 */
public class DeviceSession {
    private long idUserShotgun;
    private long ammunitionGauge;
    private long ammunitionSize;
    private long ammunitionType;
    private long ammunitionLoad;

    /**
     * Argument order is shotgun id, gauge, size, type, load; all are plain longs, so the compiler
     * does not catch a swap.
     */
    public DeviceSession(long idUserShotgun, long ammunitionGauge, long ammunitionSize, long ammunitionType, long ammunitionLoad) {
        this.idUserShotgun = idUserShotgun;
        this.ammunitionGauge = ammunitionGauge;
        this.ammunitionSize = ammunitionSize;
        this.ammunitionType = ammunitionType;
        this.ammunitionLoad = ammunitionLoad;
    }

    public long getUserShotgunId() { return idUserShotgun; }

    public long getAmmunitionGauge() { return ammunitionGauge; }

    public long getAmmunitionSize() { return ammunitionSize; }

    public long getAmmunitionType() { return ammunitionType; }

    public long getAmmunitionLoad() { return ammunitionLoad; }
}

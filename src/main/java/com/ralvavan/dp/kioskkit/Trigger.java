package com.ralvavan.dp.kioskkit;

/**
 * A SQLite trigger that KioskKitDataController installs on a table: dropped, then created again.
 */
abstract class Trigger {

    /**
     * @return the CREATE TRIGGER statement
     */
    public abstract String getTriggerCreate();

    /**
     * @return the statement that drops the trigger if it exists
     */
    public abstract String getTriggerDrop();
}

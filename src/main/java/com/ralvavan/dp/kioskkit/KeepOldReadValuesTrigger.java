/*
 * Builds the SQLite statements for a trigger on Issue. Once an update leaves read set on either
 * the old or the new row, the trigger rewrites the row so that read stays set. It also sets
 * readDate to the later of the two dates, or to NULL only when both are NULL.
 */
package com.ralvavan.dp.kioskkit;

class KeepOldReadValuesTrigger extends Trigger {

    private static String _triggerName = "keepOldReadValues";

    @Override
    public String getTriggerCreate() {
        String trigger = "";

        trigger += "CREATE TRIGGER " + _triggerName + " ";
        trigger += "    AFTER UPDATE ";
        trigger += "    ON Issue ";
        trigger += "    FOR EACH ROW ";
        // Updates where neither the old nor the new row is read leave the row as written.
        trigger += "    WHEN (NEW.read OR OLD.read)";
        trigger += "    BEGIN ";
        trigger += "        UPDATE Issue ";
        trigger += "        SET ";
        trigger += "            read = (OLD.read OR NEW.read), ";
        trigger += "            readDate = (";
        trigger += "                CASE";
        trigger += "                    WHEN (OLD.readDate IS NULL AND NEW.readDate IS NULL) ";
        trigger += "                    THEN NULL ";
        // COALESCE turns a missing date into 0 so MAX can compare them; for example, an old date
        // of 100 and a new NULL give MAX(100, 0) = 100.
        trigger += "                    ELSE MAX(COALESCE(OLD.readDate, 0), COALESCE(NEW.readDate, 0)) ";
        trigger += "                END) ";
        trigger += "        WHERE id = OLD.id; ";
        trigger += "    END;";
        trigger = trigger.trim().replaceAll(" +", " ");

        return trigger;
    }

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS " + _triggerName + ";";
    }

}

/*
 * Builds the SQLite statements for a trigger on Issue. After any row update that changes kind from
 * a non-null value to NULL, the trigger writes the old kind back. The drop statement uses the same
 * name, so the trigger can be removed and recreated.
 */
package com.ralvavan.dp.kioskkit;

class KeepOldKindValueTrigger extends Trigger {

    private String _triggerName = "keepKindValue";

    @Override
    public String getTriggerCreate() {
        String trigger = "";

        trigger += "CREATE TRIGGER " + _triggerName + " ";
        trigger += "    AFTER UPDATE ";
        trigger += "    ON Issue ";
        trigger += "    FOR EACH ROW ";
        trigger += "    WHEN (OLD.kind IS NOT NULL AND NEW.kind IS NULL)";
        trigger += "    BEGIN ";
        trigger += "        UPDATE Issue ";
        trigger += "        SET kind = OLD.kind ";
        trigger += "        WHERE id = OLD.id; ";
        trigger += "    END;";
        // Trimming and collapsing runs of spaces turns the indented fragments into single-spaced
        // SQL.
        trigger = trigger.trim().replaceAll(" +", " ");

        return trigger;
    }

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS " + _triggerName + ";";
    }

}

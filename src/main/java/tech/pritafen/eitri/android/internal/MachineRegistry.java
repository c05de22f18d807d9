/*
 * Process-wide static state: the MachineStateRecovery singleton and a HashMap of MachineContext
 * keyed by string id.
 */
package tech.pritafen.eitri.android.internal;

import java.util.HashMap;

public abstract class MachineRegistry {
    public static final MachineStateRecovery machineManager;

    public static final HashMap<String, MachineContext> machinesById;


    static {
        machineManager = MachineStateRecovery.INSTANCE;
        machinesById = new HashMap<>();
    }
}

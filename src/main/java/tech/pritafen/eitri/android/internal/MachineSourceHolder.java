/*
 * Wraps one ActivityHost reference in a final field and has no behavior of its own.
 */
package tech.pritafen.eitri.android.internal;

public final class MachineSourceHolder {
	public final ActivityHost machineSource;

	public MachineSourceHolder(ActivityHost machineSource) {
		this.machineSource = machineSource;
	}
}

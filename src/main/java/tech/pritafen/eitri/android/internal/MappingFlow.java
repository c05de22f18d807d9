/*
 * A Flow that collects its source through a FoldStateMapper wrapped around the downstream
 * collector. Each source value therefore reaches the caller only through that mapper.
 */
package tech.pritafen.eitri.android.internal;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class MappingFlow implements Flow {
	public final Flow source;

	public MappingFlow(Flow source) {
		this.source = source;
	}

	@Override
	public final Object collect(FlowCollector collector, Continuation continuation) {
		Object result = this.source.collect(
				(FlowCollector)(new FoldStateMapper(collector)),
				continuation
		);
		// If the source suspends, the suspension marker is passed up so the coroutine resumes
		// later. Otherwise collection has finished and Unit is returned.
		return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
	}
}

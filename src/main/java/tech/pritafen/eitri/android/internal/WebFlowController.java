/*
 * Starts a web flow. It parses the start URL, checks the host against the allowed domains and
 * requires API 28. It then switches to the main dispatcher to run StartWebFlowTask with a
 * WebFlowDataModel built from the input. The loader is held weakly, and instance is a shared
 * volatile slot for a WebFlowEventReceiver.
 */
package tech.pritafen.eitri.android.internal;

import android.net.Uri;
import android.os.Build;

import java.lang.ref.WeakReference;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import tech.pritafen.eitri.android.service.model.WebFlowDataModel;
import tech.pritafen.eitri.android.service.model.WebFlowInput;

public final class WebFlowController {
   public static boolean initialized = true;
   public static boolean webFlowAllowed = true;
   public static volatile WebFlowEventReceiver instance;
   public final WeakReference activityRef;

	public WebFlowController(MachineLoader loader) {
		this.activityRef = new WeakReference(loader);
	}

	public final Object startWebFlow(WebFlowInput webFlowInput, Continuation completion) {
		try {
			Uri uri = Uri.parse(webFlowInput.getStartUrl());
			if (uri != null) {
				// WebView-based flows need API 28 (Android 9) or newer
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					// The URL passes if its host is listed or the list contains *. A host missing
					// from a list without * throws url.not.allowed.
					if (!CollectionsKt.contains(webFlowInput.getAllowedDomains(), uri.getHost())
							&& !webFlowInput.getAllowedDomains().contains("*")) {
						throw new Exception("WebFlowService.url.not.allowed: " + webFlowInput.getStartUrl());
					}
					// The flag is cleared only after every check has passed and before the
					// main-thread task starts.
					webFlowAllowed = false;
					WebFlowDataModel model = WebFlowDataModel.Companion.fromWebFlowInput(webFlowInput);
					// withContext suspends the caller until the task finishes on the main thread
					// and then returns the task's result.
					return BuildersKt.withContext(Dispatchers.getMain(), new StartWebFlowTask(this, model, webFlowInput, null), completion);
				}
				// Below API 28 this throws before any state changes.
				throw new Exception("android.9.api.28.required");
			}
			throw new Exception("WebFlowService.invalid.url");
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

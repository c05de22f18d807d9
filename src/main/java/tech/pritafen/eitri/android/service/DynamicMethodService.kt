/*
 * Keeps a registry of callable methods keyed by namespace and method name, runs them by that pair,
 * and lists what is registered. Methods registered through addToExposedMethodsList carry a suspend
 * function that executeMethod calls. Raw methods get a no-op function, and their calls are passed
 * to one stored listener by fireRawEventListener. copyPropsTo gives another instance the same map
 * and listener.
 */
package tech.pritafen.eitri.android.service

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.eitri.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.pritafen.eitri.android.service.model.BridgeMessageInput
import tech.pritafen.eitri.android.service.model.MethodOnMemory
import tech.pritafen.eitri.android.service.model.MethodType
import tech.eitri.android.contracts.ModuleVersion

class DynamicMethodService(
    val superApp: SuperApp
) {
    private var exposedMethods = HashMap<String, MethodOnMemory>()
    private var dynamicMethodRawEventListener: ((DynamicMethodAddressableMessage) -> Unit)? = null

    /**
     * Assigns references rather than copies, so registrations made later on either instance show
     * up in both.
     */
    fun copyPropsTo(service: DynamicMethodService) {
        service.exposedMethods = exposedMethods
        service.dynamicMethodRawEventListener = dynamicMethodRawEventListener;
    }

    private fun generateKey(namespace: String, methodName: String): String {
        // For example, namespace "cart" and method "add" give the key "cart_add".
        return "${namespace}_${methodName}"
    }

    private fun findMethodImplementation(namespace: String, methodName: String): (suspend (SharedMethodParams) -> Any?)? {
        val memory = exposedMethods[generateKey(namespace, methodName)];
        return memory?.fn;
    }

    fun findMethod(namespace: String, methodName: String): MethodOnMemory? {
        return exposedMethods[generateKey(namespace, methodName)]
    }

    fun addToExposedMethodsList(type: MethodType, namespace: String, methodName: String, fn: suspend (SharedMethodParams) -> Any?, version: ModuleVersion? = null) {
        val key = generateKey(namespace, methodName);
        val previouslyExposedMethod = exposedMethods[key];

        // Registering the same pair again with the same type replaces the entry without error.
        // Only a change of type throws.
        if (previouslyExposedMethod !== null && previouslyExposedMethod.type != type) {
            throw Exception("api.already.exposed")
        }

        exposedMethods[key] = MethodOnMemory(type, namespace, methodName, fn, version);
    }

    suspend fun executeMethod(namespace: String, methodName: String, params: SharedMethodParams): Any? {
        // Throws if no entry exists for the pair, including raw methods that were never
        // registered.
        val function = findMethodImplementation(namespace = namespace, methodName = methodName) ?: throw Exception("dynamic.method.not.found[$namespace:$methodName]")
        
        var result = function(params)
        // Methods without a return value are reported as null
        if (result is Unit) {
            result = null
        }

        return result
    }

    fun getMethodDescriptors(): List<ExposedMethodDescriptor> {
        val descriptors = ArrayList<ExposedMethodDescriptor>()

        // The list follows HashMap iteration order, not registration order.
        for (method in exposedMethods) {
            descriptors.add(
                ExposedMethodDescriptor(
                    namespace = method.value.namespace,
                    methodName = method.value.methodName,
                    version = method.value.version
                )
            )
        }

        return descriptors
    }

    fun exposeMethodsWithRawListener(methods: List<ExposedMethodDescriptor>, listener: (DynamicMethodAddressableMessage) -> Unit) {
        // Replaces any earlier listener, so a single listener serves all raw methods.
        dynamicMethodRawEventListener = listener
        
        // The descriptor's version is not passed on, so raw entries are stored with a null
        // version.
        for (methodDesc in methods) {
            // Raw methods are registered with a no-op implementation
            addToExposedMethodsList(
                MethodType.RAW,
                methodDesc.namespace,
                methodDesc.methodName,
                { _ -> Unit }
            )
        }
    }

    fun fireRawEventListener(bridgeMessage: BridgeMessageInput, ctx: EitriAppContext) {
        // Does nothing if no raw listener has been set. The message carries the promise id, app
        // slug, raw bridge payload and machine instance id.
        dynamicMethodRawEventListener?.invoke(
            DynamicMethodAddressableMessage(
                bridgeMessage.promiseId,
                ctx.slug,
                bridgeMessage.rawMessageFromBridge,
                superApp.EITRI_MACHINE_INSTANCE_ID
            )
        )
    }
}

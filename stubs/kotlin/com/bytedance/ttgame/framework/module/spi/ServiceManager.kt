// Stand-in for the SDK core's service registry: one instance per interface, found with ServiceLoader.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader

class ServiceManager private constructor() {

    private val services = HashMap<Class<*>, Any>()

    @Synchronized
    fun <T> getService(type: Class<T>): T =
            type.cast(services.getOrPut(type) { ServiceLoader.load(type, type.classLoader).first()!! })

    companion object {
        private val instance = ServiceManager()

        @JvmStatic
        fun get() = instance
    }
}

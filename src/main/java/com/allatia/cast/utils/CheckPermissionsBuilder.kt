/*
 * Collects permissions with their messages plus granted and denied callbacks through chained
 * setters, each returning this same builder for further calls.
 */
package com.allatia.cast.utils

class CheckPermissionsBuilder {
    var permissions: MutableList<PermissionAndMessage> = mutableListOf()
    var onGranted : () -> Unit = {}
    var onDenied : () -> Unit = {}
    var onCheck : () -> Unit = {}

    fun onGranted(onGranted: () -> Unit) = this.apply { this.onGranted = onGranted }

    fun addPermissions(permissions : () -> List<PermissionAndMessage>) = this.apply { this.permissions.addAll(permissions()) }

    fun addPermission(permission: PermissionAndMessage) = this.apply { this.permissions.add(permission) }

    fun onDenied(onDenied: () -> Unit) = this.apply { this.onDenied = onDenied }

    /**
     * Only runs onCheck, a no-op unless assigned; nothing in this class reads the permission list
     * or the other callbacks.
     */
    fun check() = this.onCheck()
}

/*
 * Wraps one SystemInfo reference, set once at construction.
 */
package com.torsavio.partial;

class SystemInfoHolder {
    final DatabaseManager.SystemInfo systemInfo;

    SystemInfoHolder(DatabaseManager.SystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }
}

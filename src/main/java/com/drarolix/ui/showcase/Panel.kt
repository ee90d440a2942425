/*
 * A fixed set of panel choices, with None as one of the values.
 */
package com.drarolix.ui.showcase

enum class Panel { None, Account, Appearance, Workspace, Members, Billing, Notifications, Devices, Integrations, Sync, Privacy }

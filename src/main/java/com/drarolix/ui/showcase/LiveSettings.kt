package com.drarolix.ui.showcase

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.drarolix.core.GcSession
import com.drarolix.core.model.DeviceDto
import com.drarolix.core.model.DraftDto
import com.drarolix.core.model.MyWorkspace
import com.drarolix.core.model.NotificationPrefsDto
import com.drarolix.core.model.WorkspaceInviteDto
import com.drarolix.core.model.WorkspaceMemberDto
import com.drarolix.core.net.GcApi
import com.drarolix.ui.auth.AuthBridge
import com.drarolix.ui.components.GcButton
import com.drarolix.ui.components.GcButtonVariant
import com.drarolix.ui.components.GcEmptyState
import com.drarolix.ui.components.GcIcon
import com.drarolix.ui.components.GcIconKind
import com.drarolix.ui.components.GcListRow
import com.drarolix.ui.components.GcScreen
import com.drarolix.ui.components.GcSection
import com.drarolix.ui.components.GcTextField
import com.drarolix.ui.platform.AppPrefs
import com.drarolix.ui.theme.GcSpace
import com.drarolix.ui.theme.GcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The panels the settings list opens, with their titles. */
private val PANELS = listOf(
    Panel.Account to "Акаунт",
    Panel.Appearance to "Вигляд",
    Panel.Workspace to "Робочий простір",
    Panel.Members to "Учасники",
    Panel.Notifications to "Сповіщення",
    Panel.Devices to "Пристрої",
    Panel.Privacy to "Чернетки",
)

/**
 * Settings: the account header ([SettingsHeaderRow]; its pencil swaps it for the [NameEditor]), the
 * list of panels and sign-out. A panel opens in place of the list ([Panel.None]) under a back button:
 * account (add a passkey), appearance, workspace, members and invites, notification preferences,
 * devices and drafts.
 */
@Composable
fun LiveSettings(
    api: GcApi,
    session: GcSession,
    prefs: AppPrefs,
    authBridge: AuthBridge,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = GcTheme.colors
    val auth by session.state.collectAsState()
    var panel by remember { mutableStateOf(Panel.None) }
    // The header's edit button sets it; the name editor stands in for the header until it saves.
    val editName = remember { mutableStateOf(false) }
    GcScreen(modifier) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GcSpace.xl).padding(bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(GcSpace.lg),
        ) {
            LiveHeader("НАЛАШТУВАННЯ", PANELS.firstOrNull { it.first == panel }?.second ?: "Налаштування")
            if (panel == Panel.None) {
                if (editName.value) NameEditor(api, auth.user?.fullName.orEmpty()) { editName.value = false }
                else SettingsHeaderRow(c, auth.user?.displayName.orEmpty(), auth.user?.email, editName)()
                PANELS.forEach { (p, title) ->
                    GcListRow(title, Modifier.pressable({ panel = p }), trailing = { GcIcon(GcIconKind.ArrowRight, tint = c.fgFaint) })
                }
                GcButton("Вийти", onSignOut, variant = GcButtonVariant.Secondary, leading = { GcIcon(GcIconKind.LogOut, tint = c.fg) })
            } else {
                GcButton("Назад", { panel = Panel.None }, variant = GcButtonVariant.Ghost, leading = { GcIcon(GcIconKind.ArrowLeft, tint = c.fg) })
                when (panel) {
                    Panel.Account -> AccountPanel(authBridge)
                    Panel.Appearance -> AppearancePanel(prefs)
                    Panel.Workspace -> WorkspacePanel(api, session, auth.workspaceId)
                    Panel.Members -> MembersPanel(api)
                    Panel.Notifications -> NotificationsPanel(api)
                    Panel.Devices -> DevicesPanel(api)
                    Panel.Privacy -> DraftsPanel(api)
                    else -> Unit
                }
            }
        }
    }
}

/** The account's full name, saved, then [GcApi.resume] brings it to the header and the shell; a blank name is not sent. */
@Composable
private fun NameEditor(api: GcApi, current: String, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(current) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
        GcTextField("Ім'я", name, { name = it }, Modifier.weight(1f))
        GcButton("Зберегти", {
            if (name.isNotBlank()) scope.launch { if (runCatching { api.updateProfile(name.trim()); api.resume() }.isSuccess) onSaved() }
        })
    }
}

/** Adds a passkey for this account through [authBridge] and says how it went. */
@Composable
private fun AccountPanel(authBridge: AuthBridge) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    var msg by remember { mutableStateOf<String?>(null) }
    GcSection("Passkey") {
        if (authBridge.passkeyAvailable) {
            Primary("Додати passkey") {
                scope.launch {
                    msg = authBridge.registerPasskey().fold({ "Passkey додано." }, { "Не вдалося додати passkey: ${it.message}" })
                }
            }
        } else {
            Text("Passkey недоступні на цьому пристрої.", color = c.fgSubtle, style = GcTheme.type.body)
        }
        msg?.let { Text(it, color = c.fgMuted, style = GcTheme.type.body) }
    }
}

/** The theme choices (stored value to label); the first is the default. */
private val THEMES = listOf("system" to "Системна", "light" to "Світла", "dark" to "Темна", "site" to "Сайт")

/** The theme, stored in [prefs] under [AppPrefs.THEME]. */
@Composable
private fun AppearancePanel(prefs: AppPrefs) {
    // Every set bumps the version, so the marked choice follows the stored value.
    val version by prefs.version.collectAsState()
    val current = remember(version) { prefs.get(AppPrefs.THEME) } ?: THEMES.first().first
    GcSection("Тема") {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
            THEMES.forEach { (value, label) -> PillToggle(label, value == current, { prefs.set(AppPrefs.THEME, value) }) }
        }
    }
}

/** The user's workspaces, own and joined, the current one marked; a tap switches the session to one. */
@Composable
private fun WorkspacePanel(api: GcApi, session: GcSession, current: String?) {
    val c = GcTheme.colors
    var spaces by remember { mutableStateOf(emptyList<MyWorkspace>()) }
    LaunchedEffect(api) { spaces = runCatching { api.workspaces() }.getOrElse { emptyList() } }
    spaces.forEach { w ->
        GcListRow(
            w.name ?: w.slug ?: w.id,
            Modifier.pressable({ session.switchWorkspace(w.id, w.role) }),
            subtitle = ROLES.firstOrNull { it.first == w.role }?.second ?: w.role,
            trailing = { if (w.id == current) GcIcon(GcIconKind.CheckCircle, tint = c.accent) },
        )
    }
}

/** The roles a member can be given, with their labels. */
private val ROLES = listOf("owner" to "Власник", "admin" to "Адмін", "member" to "Учасник", "viewer" to "Глядач")

/** Reloads the workspace's members and invites into [members] and [invites]; a failed load empties them. */
fun membersPanelRefresh(
    scope: CoroutineScope,
    api: GcApi,
    members: MutableState<List<WorkspaceMemberDto>>,
    invites: MutableState<List<WorkspaceInviteDto>>,
) {
    scope.launch {
        members.value = runCatching { api.members() }.getOrElse { emptyList() }
        invites.value = runCatching { api.invites() }.getOrElse { emptyList() }
    }
}

fun membersPanelSetMsg(msg: MutableState<String?>, value: String?) {
    msg.value = value
}

fun membersPanelSetInviteEmail(inviteEmail: MutableState<String>, value: String) {
    inviteEmail.value = value
}

/** Invite by email; the members with their roles (change, remove); the pending invites (revoke). */
@Composable
private fun MembersPanel(api: GcApi) {
    val c = GcTheme.colors
    val scope = rememberCoroutineScope()
    val members = remember { mutableStateOf(emptyList<WorkspaceMemberDto>()) }
    val invites = remember { mutableStateOf(emptyList<WorkspaceInviteDto>()) }
    val msg = remember { mutableStateOf<String?>(null) }
    val inviteEmail = remember { mutableStateOf("") }
    LaunchedEffect(api) { membersPanelRefresh(scope, api, members, invites) }

    GcSection("Запросити") {
        Field("Email")
        TextField(inviteEmail.value, { membersPanelSetInviteEmail(inviteEmail, it) })
        Primary("Надіслати запрошення") {
            scope.launch { createMemberInviteAndRefresh(api, inviteEmail.value.trim(), msg, inviteEmail, scope, members, invites) }
        }
        msg.value?.let { Text(it, color = c.fgMuted, style = GcTheme.type.body) }
    }
    GcSection("Учасники") {
        members.value.forEach { m ->
            Column {
                GcListRow(m.userId, subtitle = ROLES.firstOrNull { it.first == m.role }?.second ?: m.role, trailing = {
                    GcButton("Прибрати", { scope.launch { removeMemberAndRefresh(api, m, scope, members, invites) } }, variant = GcButtonVariant.Ghost)
                })
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GcSpace.sm)) {
                    ROLES.forEach { (role, label) ->
                        PillToggle(label, m.role == role, { scope.launch { updateMemberRoleAndRefresh(api, m, role, scope, members, invites) } })
                    }
                }
            }
        }
    }
    val pending = invites.value.filter { it.status == "pending" }
    if (pending.isNotEmpty()) {
        GcSection("Запрошення") {
            pending.forEach { inv ->
                GcListRow(inv.email, subtitle = ROLES.firstOrNull { it.first == inv.role }?.second ?: inv.role, trailing = {
                    GcButton("Відкликати", { scope.launch { revokeInviteAndRefresh(api, inv, scope, members, invites) } }, variant = GcButtonVariant.Ghost)
                })
            }
        }
    }
}

/** The six notification switches; each change is saved, then the switches show what the server holds. */
@Composable
private fun NotificationsPanel(api: GcApi) {
    val scope = rememberCoroutineScope()
    var prefs by remember { mutableStateOf<NotificationPrefsDto?>(null) }
    LaunchedEffect(api) { prefs = runCatching { api.notificationPrefs() }.getOrNull() }
    val p = prefs
    if (p == null) {
        Text("Завантажуємо налаштування…", color = GcTheme.colors.fgSubtle, style = GcTheme.type.body)
        return
    }
    listOf<Triple<String, Boolean, suspend (GcApi, Boolean) -> Unit>>(
        Triple("Push-сповіщення", p.pushEnabled, ::updatePushEnabled),
        Triple("Email", p.emailEnabled, ::updateEmailEnabled),
        Triple("Нагадування про ТО", p.maintenanceRemindersEnabled, ::updateMaintenanceRemindersEnabled),
        Triple("Оновлення чеків", p.receiptUpdatesEnabled, ::updateReceiptUpdatesEnabled),
        Triple("Оплата й тариф", p.billingAlertsEnabled, ::updateBillingAlertsEnabled),
        Triple("Нагадування про терміни", p.deadlineRemindersEnabled, ::updateDeadlineRemindersEnabled),
    ).forEach { (title, on, update) ->
        GcListRow(
            title,
            Modifier.toggleable(on, role = Role.Switch) { next ->
                scope.launch {
                    update(api, next)
                    prefs = runCatching { api.notificationPrefs() }.getOrDefault(prefs)
                }
            },
            trailing = { Switch(on, onCheckedChange = null) },
        )
    }
}

fun devicesPanelSetDevices(devices: MutableState<List<DeviceDto>>, value: List<DeviceDto>) {
    devices.value = value
}

fun devicesPanelSetTested(tested: MutableState<Boolean>, value: Boolean) {
    tested.value = value
}

/** The account's push devices (remove one) and a test push to all of them. */
@Composable
private fun DevicesPanel(api: GcApi) {
    val scope = rememberCoroutineScope()
    val devices = remember { mutableStateOf(emptyList<DeviceDto>()) }
    val tested = remember { mutableStateOf(false) }
    LaunchedEffect(api) { devicesPanelSetDevices(devices, runCatching { api.devices() }.getOrElse { emptyList() }) }
    if (devices.value.isEmpty()) {
        GcEmptyState(GcIconKind.Bell, "Немає пристроїв", "Пристрій з'являється тут, коли ти входиш на ньому.")
    }
    devices.value.forEach { d ->
        GcListRow(d.label, subtitle = listOfNotNull(d.platform, d.appVersion, d.lastSeenAt?.take(10)).joinToString(" · "), trailing = {
            GcButton("Видалити", { scope.launch { deleteDeviceAndReload(api, d, devices) } }, variant = GcButtonVariant.Ghost)
        })
    }
    Primary(if (tested.value) "Тест надіслано" else "Надіслати тестовий пуш") { scope.launch { testDevicesAndMark(api, tested) } }
}

/** The drafts saved on the server (delete one). */
@Composable
private fun DraftsPanel(api: GcApi) {
    val scope = rememberCoroutineScope()
    val drafts = remember { mutableStateOf(emptyList<DraftDto>()) }
    LaunchedEffect(api) { drafts.value = runCatching { api.drafts() }.getOrElse { emptyList() } }
    if (drafts.value.isEmpty()) {
        GcEmptyState(GcIconKind.Edit, "Чернеток немає", "Незавершені записи з'являються тут.")
    }
    drafts.value.forEach { d ->
        GcListRow(d.label, subtitle = listOfNotNull(d.kind, d.updatedAt?.take(10)).joinToString(" · "), trailing = {
            GcButton("Видалити", { scope.launch { deleteDraftAndRefresh(api, d, drafts) } }, variant = GcButtonVariant.Ghost)
        })
    }
}

/*
 * AppViewModel keeps the whole screen state in one StateFlow of AppUiState and turns user actions
 * into repository calls launched in viewModelScope. Each call returns a Result: on success the
 * data is copied into the state, and on failure an error message is set or a local change is
 * undone. When demo is set, every action edits in-memory lists instead of calling the repository.
 * Inbox loads pass through applyConversations, which feeds notificationTracker, posts
 * notifications and opens any conversation waiting in pendingConversationId. Logout tears these
 * pieces down and then resets the state.
 */
package com.calleno.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calleno.app.data.ChatMessage
import com.calleno.app.data.Conversation
import com.calleno.app.data.MessageStatus
import com.calleno.app.data.NotificationTracker
import com.calleno.app.data.SessionStore
import com.calleno.app.data.SubscriptionInfo
import com.calleno.app.data.UserProfile
import com.calleno.app.data.CalleNoRepository
import com.calleno.app.data.WhatsAppInfo
import com.calleno.app.notifications.MessageNotifier
import com.calleno.app.notifications.MessagePollWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionStore(application)
    private val repository = CalleNoRepository(application, session)
    private val notificationTracker = NotificationTracker(session)
    /**
     * Signed-in status comes only from whether the session holds a token, so a stored token skips
     * the login screen without any network check.
     */
    private val _uiState = MutableStateFlow(AppUiState(authenticated = session.token != null, readReceipts = session.readReceiptsEnabled))
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()
    /**
     * Remembered so that refreshInboxSilently and later refresh calls with no argument reuse the
     * last sort the user picked.
     */
    private var currentSortOrder: String = "newest"
    // Conversation to open as soon as it shows up in the inbox
    private var pendingConversationId: String? = null

    /**
     * The notification channel is created first, so later notifications always have a channel.
     * Polling and the first load start only when a token is already stored; otherwise they wait
     * for login.
     */
    init {
        MessageNotifier.ensureChannel(application)
        if (session.token != null) {
            MessagePollWorker.schedule(application)
            refresh()
        }
    }

    /**
     * Only the email is trimmed; the password is sent exactly as typed.
     */
    fun login(email: String, password: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }
            // On success the tracker is reset before polling is scheduled and the inbox is loaded.
            // Each missing profile field becomes an empty string, except email, which falls back
            // to the email argument.
            repository.login(email.trim(), password).fold(
                onSuccess = { auth ->
                    notificationTracker.reset()
                    MessagePollWorker.schedule(getApplication())
                    _uiState.update {
                        it.copy(
                            authenticated = true,
                            profile = UserProfile(
                                firstName = auth.authInfo?.profile?.firstName ?: "",
                                lastName = auth.authInfo?.profile?.lastName ?: "",
                                email = auth.authInfo?.profile?.email ?: email,
                                mobileNumber = auth.authInfo?.profile?.mobileNumber ?: ""
                            ),
                            loading = false
                        )
                    }
                    refresh()
                },
                onFailure = { error -> _uiState.update { it.copy(loading = false, error = error.message ?: "Unable to sign in") } }
            )
        }
    }

    /**
     * Assigning a new state, rather than copying, drops any earlier profile, messages or error.
     * Once demo is true, the other actions skip the repository.
     */
    fun previewDemo() {
        _uiState.value = AppUiState(
            authenticated = true,
            demo = true,
            profile = UserProfile("Areeba", "Khan", "areeba@company.com", "923001234567", "Northstar Commerce"),
            whatsApp = WhatsAppInfo(),
            subscription = SubscriptionInfo(),
            readReceipts = true,
            conversations = demoConversations
        )
    }

    /**
     * In demo mode this returns before storing the sort order. The home and inbox requests run one
     * after the other, and a failed home request does not stop the inbox from being applied.
     */
    fun refresh(sortOrder: String = currentSortOrder, silent: Boolean = false) {
        if (_uiState.value.demo) return
        currentSortOrder = sortOrder
        viewModelScope.launch {
            if (!silent) _uiState.update { it.copy(loading = true) }
            val home = repository.home()
            val inbox = repository.conversations(sort = sortOrder)
            home.onSuccess { dto ->
                _uiState.update {
                    // Each section keeps its previous value when the response leaves it null.
                    // Missing fields fall back to defaults: a subscription with no plan or status
                    // shows "Free" and "Active", with usage 0.
                    it.copy(
                        profile = dto.profile?.let { p -> UserProfile(p.firstName.orEmpty(), p.lastName.orEmpty(), p.email.orEmpty(), p.mobileNumber.orEmpty()) } ?: it.profile,
                        whatsApp = dto.whatsapp?.let { w -> WhatsAppInfo(w.connected == true, w.phone.orEmpty(), w.businessName.orEmpty(), w.health ?: "Unknown") } ?: it.whatsApp,
                        subscription = dto.subscription?.let { s -> SubscriptionInfo(s.plan ?: "Free", s.status ?: "Active", s.renewal.orEmpty(), s.usage ?: 0, s.usageLabel.orEmpty()) } ?: it.subscription,
                        readReceipts = dto.readReceiptsEnabled ?: it.readReceipts
                    )
                }
            }
            inbox.onSuccess(::applyConversations)
            // If both requests failed, the home error is reported. If both succeeded, error is
            // null, so a non-silent refresh clears an old banner.
            val error = home.exceptionOrNull() ?: inbox.exceptionOrNull()
            // A silent refresh leaves the loading flag and any error as they were, so a
            // background poll never raises or hides an error banner.
            _uiState.update { it.copy(loading = if (silent) it.loading else false, error = if (silent) it.error else error?.message) }
        }
    }

    /**
     * Reloads only the inbox with the stored sort order. Failures are ignored, so a background
     * reload never shows an error.
     */
    fun refreshInboxSilently() {
        if (!_uiState.value.authenticated || _uiState.value.demo) return
        viewModelScope.launch {
            repository.conversations(sort = currentSortOrder).onSuccess(::applyConversations)
        }
    }

    /**
     * The open id is read before the update so that no notification is raised for the chat already
     * on screen. For example, new messages in conversations "2" and "5" while "2" is open notify
     * only for "5".
     */
    private fun applyConversations(conversations: List<Conversation>) {
        val openConversationId = _uiState.value.selectedConversation?.id
        _uiState.update { it.copy(conversations = conversations) }
        val newMessages = notificationTracker.consume(conversations).filter { it.id != openConversationId }
        MessageNotifier.notifyIncoming(getApplication(), newMessages)
        // The pending id is cleared before the conversation is opened, so later inbox loads do not
        // open it again.
        pendingConversationId?.let { id ->
            conversations.firstOrNull { it.id == id }?.let {
                pendingConversationId = null
                openConversation(it)
            }
        }
    }

    /**
     * The notification is cancelled right away, even if the conversation is not loaded yet. An
     * unknown id is kept as pending and opened by the next applyConversations that contains it.
     */
    fun openConversationById(conversationId: String) {
        if (conversationId.isBlank() || _uiState.value.demo) return
        MessageNotifier.cancel(getApplication(), conversationId)
        val conversation = _uiState.value.conversations.firstOrNull { it.id == conversationId }
        if (conversation != null) openConversation(conversation) else pendingConversationId = conversationId
    }

    /**
     * The unread count is set to 0 in the local list at once, so a row showing 3 shows 0 before
     * the server is asked. The old messages are cleared so the previous chat never shows under the
     * new header.
     */
    fun openConversation(conversation: Conversation) {
        MessageNotifier.cancel(getApplication(), conversation.id)
        notificationTracker.markSeen(conversation.id)
        _uiState.update {
            it.copy(
                selectedConversation = conversation,
                messages = emptyList(),
                conversations = it.conversations.map { item -> if (item.id == conversation.id) item.copy(unread = 0) else item }
            )
        }
        // Every demo conversation shows the same fixed demoMessages.
        if (_uiState.value.demo) {
            _uiState.update { it.copy(messages = demoMessages) }
            return
        }
        viewModelScope.launch {
            // The list stays empty until the fetch returns; on failure it stays empty and only the
            // error is set. A late answer for a conversation that is no longer open is dropped.
            repository.messages(conversation.id).onSuccess { messages -> _uiState.update { if (it.selectedConversation?.id == conversation.id) it.copy(messages = messages) else it } }
                .onFailure { error -> _uiState.update { it.copy(error = error.message) } }
        }
    }

    /**
     * Used for polling an open chat. A failure leaves the messages as they were and sets no error.
     */
    fun refreshOpenConversation() {
        val conversation = _uiState.value.selectedConversation ?: return
        if (_uiState.value.demo) return
        viewModelScope.launch {
            repository.messages(conversation.id).onSuccess { messages -> _uiState.update { if (it.selectedConversation?.id == conversation.id) it.copy(messages = messages) else it } }
        }
    }

    /**
     * Only clears what is shown on screen; the inbox list and unread counts are not touched.
     */
    fun closeConversation() = _uiState.update { it.copy(selectedConversation = null, messages = emptyList()) }

    /**
     * In demo mode only the shown messages are cleared. Otherwise the list is cleared only after
     * the server confirms, and only if the same conversation is still open.
     */
    fun clearConversation() {
        val conversation = _uiState.value.selectedConversation ?: return
        if (_uiState.value.demo) {
            _uiState.update { it.copy(messages = emptyList()) }
            return
        }
        viewModelScope.launch {
            repository.clearConversation(conversation.id).onSuccess {
                _uiState.update { if (it.selectedConversation?.id == conversation.id) it.copy(messages = emptyList()) else it }
            }.onFailure { error ->
                _uiState.update { it.copy(error = error.message ?: "Could not clear conversation") }
            }
        }
    }

    /**
     * The conversation check comes before the blank check; whitespace-only text is dropped before
     * anything is shown.
     */
    fun sendMessage(text: String) {
        val value = text.trim()
        val conversation = _uiState.value.selectedConversation ?: return
        if (value.isEmpty()) return
        // Optimistic entry with id "local-" plus the current time in milliseconds. The server's
        // message later replaces it by matching that id.
        val local = ChatMessage("local-${System.currentTimeMillis()}", value, "Now", false, MessageStatus.SENDING)
        _uiState.update { it.copy(messages = it.messages + local) }
        if (_uiState.value.demo) {
            // Demo sends go straight from SENDING to READ.
            _uiState.update { state -> state.copy(messages = state.messages.map { if (it.id == local.id) it.copy(status = MessageStatus.READ) else it }) }
            return
        }
        viewModelScope.launch {
            repository.sendMessage(conversation.id, value).fold(
                onSuccess = { sent ->
                    _uiState.update { it.copy(messages = it.messages.map { msg -> if (msg.id == local.id) sent else msg }) }
                },
                onFailure = { _uiState.update { state -> state.copy(messages = state.messages.map { if (it.id == local.id) it.copy(status = MessageStatus.FAILED) else it }) } }
            )
        }
    }

    /**
     * The placeholder text is built from the media type, so "image" shows "Image attachment" until
     * the server's message replaces it.
     */
    fun sendMedia(uri: Uri, mediaType: String) {
        val conversation = _uiState.value.selectedConversation ?: return
        val local = ChatMessage("local-${System.currentTimeMillis()}", "${mediaType.replaceFirstChar { it.uppercase() }} attachment", "Now", false, MessageStatus.SENDING)
        _uiState.update { it.copy(messages = it.messages + local) }
        if (_uiState.value.demo) {
            _uiState.update { state -> state.copy(messages = state.messages.map { if (it.id == local.id) it.copy(status = MessageStatus.READ) else it }) }
            return
        }
        viewModelScope.launch {
            repository.sendMedia(conversation.id, uri, mediaType).fold(
                onSuccess = { sent ->
                    _uiState.update { it.copy(messages = it.messages.map { msg -> if (msg.id == local.id) sent else msg }) }
                },
                onFailure = { _uiState.update { state -> state.copy(messages = state.messages.map { if (it.id == local.id) it.copy(status = MessageStatus.FAILED) else it }) } }
            )
        }
    }

    /**
     * The switch flips at once. If the server rejects the change, it is set back to the opposite
     * of enabled and an error is shown: turning on a failed request ends up off.
     */
    fun setReadReceipts(enabled: Boolean) {
        _uiState.update { it.copy(readReceipts = enabled) }
        if (_uiState.value.demo) return
        viewModelScope.launch {
            repository.updateReadReceipts(enabled).onFailure {
                _uiState.update { state -> state.copy(readReceipts = !enabled, error = "Could not update read receipts") }
            }
        }
    }

    /**
     * Outside demo mode the shown profile changes only to what the server returns, so a failed
     * save leaves the old profile on screen.
     */
    fun updateProfile(profile: UserProfile) {
        if (_uiState.value.demo) {
            _uiState.update { it.copy(profile = profile) }
            return
        }
        viewModelScope.launch {
            repository.updateProfile(profile).fold(
                onSuccess = { updated -> _uiState.update { it.copy(profile = updated) } },
                onFailure = { error -> _uiState.update { it.copy(error = error.message ?: "Could not update profile") } }
            )
        }
    }

    fun dismissError() = _uiState.update { it.copy(error = null) }
    /**
     * The result of repository.logout is not checked, so local cleanup runs even if the server
     * call fails. Polling is cancelled before the tracker is reset, then the state is replaced
     * with defaults.
     */
    fun logout() {
        viewModelScope.launch {
            if (!_uiState.value.demo) repository.logout()
            MessagePollWorker.cancel(getApplication())
            MessageNotifier.cancelAll(getApplication())
            notificationTracker.reset()
            pendingConversationId = null
            _uiState.value = AppUiState()
        }
    }

    /**
     * These are initialized after the init block runs, so code reached from init must not read
     * them. Only previewDemo uses them.
     */
    private val demoConversations = listOf(
        Conversation("1", "Hamza Ali", "+92 312 457 9201", "HA", "Perfect, please send the invoice.", "10:42", 3, "Sales", true),
        Conversation("2", "Maya Boutique", "+92 300 882 1010", "MB", "The parcel arrived today, thank you!", "9:18", 0, "Customer"),
        Conversation("3", "Sana Foods", "+92 333 512 0192", "SF", "Can I change my delivery address?", "Yesterday", 1, "Order"),
        Conversation("4", "Usman Tariq", "+92 321 773 1450", "UT", "Voice message", "Yesterday", 0, "Lead"),
        Conversation("5", "Nora Home", "+92 304 293 6110", "NH", "Thank you for the quick response.", "Mon", 0, null)
    )
    /**
     * The fourth argument matches the demo's pattern: true for the customer's lines, false with a
     * status for the replies.
     */
    private val demoMessages = listOf(
        ChatMessage("m1", "Hello, I saw your Growth plan. Does it include team access?", "10:31", true),
        ChatMessage("m2", "Hi Hamza. Yes, the Growth plan includes up to five team members and a shared inbox.", "10:34", false, MessageStatus.READ),
        ChatMessage("m3", "That works for us. Can you also share the monthly price?", "10:38", true),
        ChatMessage("m4", "It is PKR 8,500 monthly. I can send over the complete invoice now.", "10:40", false, MessageStatus.DELIVERED),
        ChatMessage("m5", "Perfect, please send the invoice.", "10:42", true)
    )
}

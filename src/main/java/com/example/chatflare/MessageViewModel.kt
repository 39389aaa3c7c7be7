package com.example.chatflare

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.Filter
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import unnamed.User

class MessageViewModel(application: Application) : AndroidViewModel(application) {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private var usersListener: ListenerRegistration? = null
    private val _users = MutableStateFlow<List<User>>(emptyList())
    val users: StateFlow<List<User>> = _users
    private val _messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<String, List<Message>>> = _messages

    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // Use the shared encryption manager
    private val encryptionManager = SharedMessageEncryption()

    // Snapshots are handled one at a time in the order they arrive, so an older one never
    // overwrites a newer one.
    private val snapshotDispatcher = Dispatchers.IO.limitedParallelism(1)
    private var loadJob: Job? = null
    init {
        // Listeners are detached when the ViewModel is cleared, so snapshot callbacks stop writing
        // into a dead scope.
        addCloseable(AutoCloseable {
            removeListeners()
        })
    }
    private fun removeListeners() {
        usersListener?.remove()
        messageListeners.values.forEach { it.remove() }
        messageListeners.clear()
    }
    fun startRealtimeUpdates(userId: String) {
        _isLoading.value = true
        // Starting again drops the previous users and chat listeners first, so repeated calls
        // never stack duplicate callbacks.
        removeListeners()
        // A load still running from an earlier start is cancelled, so it adds no listeners now.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Get all messages for this user to find all chat partners
                val messagesQuery = db.collection("messages")
                    .where(
                        Filter.or(
                            Filter.equalTo("senderId", userId),
                            Filter.equalTo("receiverId", userId)
                        )
                    )
                    .get()
                    .await()
                // Documents that fail to map or decrypt are dropped rather than failing the whole
                // load.
                val allMessages = messagesQuery.documents.mapNotNull { doc ->
                    try {
                        doc.toObject(SecureMessage::class.java)?.let { secureMsg ->
                            SecureMessage.toMessage(secureMsg, encryptionManager)
                        }
                    } catch (_: Exception) { null }
                }

                // Get all unique user IDs from messages
                val allUserIds = allMessages.flatMap { listOf(it.senderId, it.receiverId) }
                    .distinct().filter { it != userId }

                // Get existing users from users collection, 30 ids a query (the most whereIn takes)
                val userDocuments = allUserIds.chunked(30).flatMap { ids ->
                    db.collection("users")
                        .whereIn("id", ids)
                        .get()
                        .await()
                        .documents
                }

                // Get existing users and add "Account Deleted" for missing ones
                val existingUsers = userDocuments.mapNotNull { doc ->
                    doc.toObject(User::class.java)
                }.toMutableList()

                // Add "Account Deleted" users for IDs not found in users collection
                val existingUserIds = existingUsers.map { it.id }
                // Partner IDs missing from the users collection become placeholder users with
                // lastSeen 0, so their chats stay listed.
                val deletedUsers = allUserIds.filter { it !in existingUserIds }
                    .map { User(it, "Account Deleted", lastSeen = 0L) }
                val allUsers = existingUsers + deletedUsers

                // SINGLE STATE EMISSION
                _users.value = allUsers

                // Setup message listeners, on the main thread, where removeListeners runs
                withContext(Dispatchers.Main) {
                    allUsers.forEach { user -> setupMessageListener(userId, user.id) }
                }

                // Set loading to false after everything is loaded
                _isLoading.value = false
            } catch (_: Exception) {
                // On any failure the existing users and messages are left as they were; only
                // loading is cleared.
                _isLoading.value = false
            }
        }

        // Real-time users listener with state merging
        usersListener = db.collection("users")
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                viewModelScope.launch(snapshotDispatcher) {
                    // A null snapshot yields an empty list, which leaves every current user
                    // unchanged.
                    val newUsers = snapshot?.documents?.mapNotNull { doc ->
                        doc.toObject(User::class.java)
                    } ?: emptyList()

                    // Only users already in the list are replaced; users new to the snapshot are
                    // never added. update() merges again if the initial load sets the list
                    // meanwhile, so the loaded users are kept.
                    _users.update { currentUsers ->
                        // Replace known users with their updated versions
                        currentUsers.map { oldUser ->
                            newUsers.find { it.id == oldUser.id } ?: oldUser
                        }
                    }
                    // Placeholder users have no matching document and so survive every merge.
                }
            }
    }
    /**
     * Declared below init, but init only registers a closeable, so this map is initialised before
     * removeListeners can ever run.
     */
    private val messageListeners = mutableMapOf<String, ListenerRegistration>()
    private fun setupMessageListener(currentUserId: String, otherUserId: String) {
        // 1. Remove any existing listener for this user
        messageListeners[otherUserId]?.remove()
        val chatRoomId = Message.createChatRoomId(currentUserId, otherUserId)

        val listener = db.collection("messages")
            .whereEqualTo("chatRoomId", chatRoomId)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                viewModelScope.launch(snapshotDispatcher) {
                    try {
                        val chatMessages = snapshot?.documents?.mapNotNull { doc ->
                            try {
                                doc.toObject(SecureMessage::class.java)?.let { secureMsg ->
                                    if (!secureMsg.deletedBy.contains(currentUserId)) {
                                        SecureMessage.toMessage(secureMsg, encryptionManager)
                                    } else null
                                }
                            } catch (_: Exception) { null }
                        } ?: emptyList()

                        // 2. Replace this chat's messages in the map; update() copies again if a
                        // refresh sets the map meanwhile, so no write is lost.
                        _messages.update { messages ->
                            val currentMessages = messages.toMutableMap()
                            // The map is keyed by the other user's ID, not by chatRoomId.
                            currentMessages[otherUserId] = chatMessages
                            // A new map is returned because mutating the current value in place
                            // would not make the StateFlow emit.
                            currentMessages
                        }
                    } catch (_: Exception) { }
                }
            }
        messageListeners[otherUserId] = listener
    }

    fun deleteAllMessagesWithUser(otherUserId: String, currentUserId: String) {
        // Use viewModelScope to ensure this runs on a background thread
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. Fetch all messages in this chat room
                val chatRoomId = Message.createChatRoomId(currentUserId, otherUserId)
                val snapshot = db.collection("messages")
                    .whereEqualTo("chatRoomId", chatRoomId)
                    .get()
                    .await()

                for (doc in snapshot.documents) {
                    val message = doc.toObject(SecureMessage::class.java) ?: continue

                    // 2. Add CURRENT USER to the deletedBy list so it vanishes from their UI
                    val updatedDeletedBy = message.deletedBy.toMutableList()
                    // The check keeps an ID from being added twice when the delete is repeated.
                    if (!updatedDeletedBy.contains(currentUserId)) {
                        updatedDeletedBy.add(currentUserId)
                    }

                    // 3. GLOBAL CLEANUP:
                    // If we see that the other person has already deleted it,
                    // and I am now deleting it, then PERMANENT DELETE it.
                    val bothUsersInvolved = listOf(message.senderId, message.receiverId)
                    // Once both sender and receiver are in deletedBy, nobody can still see the
                    // message, so the document is removed outright.
                    if (updatedDeletedBy.containsAll(bothUsersInvolved)) {
                        // The delete and update tasks are not awaited, so the loop does not wait
                        // for each write to finish.
                        doc.reference.delete()
                    } else {
                        // 4. HIDE FOR ME ONLY:
                        doc.reference.update("deletedBy", updatedDeletedBy)
                    }
                }

            } catch (_: Exception) {
            }
        }
    }
    /**
     * This loads every user document and runs one query per user, giving a single messages
     * emission after all chats are read.
     */
    fun fetchData(userId: String) {
        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Fetch all users
                val usersResult = withContext(Dispatchers.IO) {
                    db.collection("users").get().await()
                }
                val fetchedUsers = usersResult
                    .documents.mapNotNull { doc -> doc.toObject(User::class.java) }
                _users.value = fetchedUsers

                // Fetch all messages in ONE query per chat room
                val messagesMap = mutableMapOf<String, List<Message>>()

                for (user in fetchedUsers) {
                    val messageResult = withContext(Dispatchers.IO) {
                        // A one-element whereIn matches the same documents as whereEqualTo on
                        // chatRoomId.
                        db.collection("messages")
                            .whereIn("chatRoomId", listOf(Message.createChatRoomId(userId, user.id)))
                            .orderBy("timestamp", Query.Direction.DESCENDING)
                            .get()
                            .await()
                    }

                    val chatMessages = messageResult
                        .documents.mapNotNull { doc ->
                            try {
                                doc.toObject(SecureMessage::class.java)?.let { secureMsg ->
                                    SecureMessage.toMessage(secureMsg, encryptionManager)
                                }
                            } catch (e: Exception) {
                                null
                            }
                        }
                        .filter { !Message.isDeletedForUser(it, userId) }

                    messagesMap[user.id] = chatMessages
                }

                // Messages are emitted only once every chat has loaded; any failure before this
                // leaves the old map in place.
                _messages.value = messagesMap
                _isLoading.value = false

            } catch (e: Exception) {
                _isLoading.value = false
            }
        }
    }
}

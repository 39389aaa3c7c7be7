/*
 * Draws one row of a lazy message list. The item at the index is treated as a Message and compared
 * with the current user to decide sender styling. It is then shown as a bubble. The bubble's
 * delete action is a MessageBubbleClick built from the same scope, dispatcher, Firestore handle,
 * error callback and block states, so the row and its click share those holders.
 */
package com.example.chatflare

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.chatflare.msgdataClass.Message
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class MessageItemContent(
    private val items: List<Any>,
    private val currentUserId: String,
    private val isBlocked: MutableState<Boolean>,
    private val iBlockedUser: MutableState<Boolean>,
    private val userBlockedMe: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val db: FirebaseFirestore,
    private val handleError: (String, Exception?) -> Unit,
    private val showBlockedError: MutableState<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items must be a Message; any other type throws ClassCastException.
        val message = items[index] as Message
        val isSender = message.senderId == currentUserId
        MessageBubble(
            message = message,
            isSender = isSender,
            onDeleteClick = MessageBubbleClick(
                scope,
                dispatcher,
                message,
                currentUserId,
                db,
                handleError,
                iBlockedUser,
                userBlockedMe,
                showBlockedError
            ),
            isBlockedState = isBlocked.value,
            iBlockedUserState = iBlockedUser.value,
            userBlockedMeState = userBlockedMe.value
        )
    }
}

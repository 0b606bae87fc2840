package app.chatservice;

import com.twilio.conversations.Conversation;

import java.util.List;

/**
 * Receives the conversations ChatManager.fetchConversations has loaded.
 */
public interface ChannelsLoadListener {

    void onChannelsLoaded(List<Conversation> conversations);
}

/*
 * HeartBeatConsumer implementation that declares no members of its own.
 */
package session;

import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public final class NoOpSessionCallback implements HeartBeatConsumer {
}

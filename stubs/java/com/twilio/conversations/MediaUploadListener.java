// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

/**
 * Progress of one media upload made by MessageBuilder.buildAndSend: onStarted, onProgress with the
 * bytes read, then onCompleted with the new media sid, or onFailed.
 */
public interface MediaUploadListener {

    void onStarted();

    void onProgress(long bytes);

    void onCompleted(String mediaSid);

    void onFailed(ErrorInfo errorInfo);
}

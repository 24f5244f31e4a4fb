package com.iflytek.xiri.remote.client;

/**
 * A voice talk relayed from the remote (phone) client. MSCRecognizer only keeps a field of this
 * type; the remote side of the relay is not part of this app.
 */
public class RemoteTalk {
}

// Stand-in for Velocity's API (not on Maven Central).
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public class PluginMessageEvent {

    private final Object source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result = ForwardResult.ALLOWED;

    public PluginMessageEvent(Object source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    public Object getSource() { return source; }
    public ChannelIdentifier getIdentifier() { return identifier; }
    public byte[] getData() { return data; }
    public ForwardResult getResult() { return result; }
    /**
     * Null is stored as given here; Velocity's setter rejects null.
     */
    public void setResult(ForwardResult result) { this.result = result; }

    public enum ForwardResult {
        ALLOWED, HANDLED;

        public static ForwardResult handled() { return HANDLED; }
        public boolean isAllowed() { return this == ALLOWED; }
    }
}

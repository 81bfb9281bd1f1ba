package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for the Wearable API of Google Play services, which needs the Play services app and a
 * paired device and can't run here. It plays the paired handheld locally: see ChannelClient and
 * MessageClient.
 */
public class Wearable {
    private static final ChannelClient channelClient = new ChannelClient(null);
    private static final MessageClient messageClient = new MessageClient();
    private static final DataClient dataClient = new DataClient();
    private static final NodeClient nodeClient = new NodeClient();

    /**
     * Every call returns the same process-wide client, where the real call returns a new client
     * each time.
     */
    public static ChannelClient getChannelClient(Context context) {
        return channelClient;
    }

    /**
     * A client whose channel callbacks run on the options' looper.
     */
    public static ChannelClient getChannelClient(Context context, WearableOptions options) {
        return new ChannelClient(options.looper);
    }

    public static MessageClient getMessageClient(Context context) {
        return messageClient;
    }

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }

    public static NodeClient getNodeClient(Context context) {
        return nodeClient;
    }

    public static final class WearableOptions {
        final Looper looper;

        private WearableOptions(Looper looper) {
            this.looper = looper;
        }

        public static class Builder {
            private Looper looper;

            public Builder setLooper(Looper looper) {
                this.looper = looper;
                return this;
            }

            public WearableOptions build() {
                return new WearableOptions(looper);
            }
        }
    }
}

package app.messaging;

import com.google.firebase.messaging.ProtoEncoderDoNotUse;
import com.google.firebase.messaging.reporting.MessagingClientEvent;

/**
 * The data reference is final and is set only through the package-private constructor, normally
 * via the Builder.
 */
public final class Payload {

    public static Payload.Builder builder() {
        return new Payload.Builder();
    }

    /**
     * Shared instance whose data is null.
     */
    private static final Payload EMPTY = Payload.builder().build();
    private final MessagingClientEvent data;

    Payload(MessagingClientEvent data) {
        this.data = data;
    }

    /**
     * Returns the data carried by this {@link Payload}.
     */
    public MessagingClientEvent getData() {
        return data;
    }

    public byte[] toBytes() {
        return ProtoEncoderDoNotUse.encode(this);
    }

    /**
     * Simple builder for Payload instances.
     */
    public static final class Builder {

        /**
         * Stays null unless setData is called, so build() can produce a Payload whose getData()
         * returns null.
         */
        private MessagingClientEvent data = null;

        Builder() {}

        /**
         * Data to be carried by the payload.
         *
         * @param data the payload data.
         * @return this builder
         */
        public Payload.Builder setData(MessagingClientEvent data) {
            this.data = data;
            return this;
        }

        /**
         * Build a {@link Payload} instance from the fields set on this builder.
         *
         * @return an instance of {@link Payload}
         */
        public Payload build () {
            return new Payload(
                    data
            );
        }
    }

}

package online.velvotor.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

/**
 * The shared big-endian layout of every plugin-message payload: UUIDs as two longs, strings and
 * enum names with writeUTF. Decoding rejects short payloads, trailing bytes and unknown enum names.
 */
final class WireFormat {
    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

    private WireFormat() {
    }

    static byte[] encode(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writer.write(out);
        } catch (IOException exception) {
            // A byte array stream never fails; only writeUTF's 64 KiB limit ends up here.
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    static <T> T decode(byte[] payload, Reader<T> reader) throws IOException {
        if (payload == null) throw new IOException("Missing payload");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        T value = reader.read(in);
        if (in.available() > 0) throw new IOException("Trailing bytes in payload");
        return value;
    }

    /**
     * For the codecs whose callers catch IllegalArgumentException instead of IOException.
     */
    static <T> T decodeOrThrowIllegalArgument(byte[] payload, Reader<T> reader) {
        try {
            return decode(payload, reader);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Malformed payload: " + exception.getMessage(), exception);
        }
    }

    static void writeUuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    static UUID readUuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type) throws IOException {
        String name = in.readUTF();
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Unknown " + type.getSimpleName() + ": " + name);
        }
    }
}

package online.velvotor.protocol;

/**
 * CLEAR drops every display the client knows; UPSERT adds or replaces one, keyed by its id.
 */
public record DisplaySyncMessage(Type type, DisplayDefinition definition) {
    public enum Type {
        CLEAR,
        UPSERT
    }

    public static DisplaySyncMessage clear() {
        return new DisplaySyncMessage(Type.CLEAR, null);
    }

    public static DisplaySyncMessage upsert(DisplayDefinition definition) {
        return new DisplaySyncMessage(Type.UPSERT, definition);
    }
}

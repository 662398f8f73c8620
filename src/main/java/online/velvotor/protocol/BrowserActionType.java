package online.velvotor.protocol;

/**
 * NAVIGATE carries the URL in value, SCROLL the wheel delta in pixels, KEY a key name and TEXT the
 * text to type. MOVE, CLICK and SCROLL use x and y in page pixels.
 */
public enum BrowserActionType {
    NAVIGATE,
    MOVE,
    CLICK,
    SCROLL,
    KEY,
    TEXT
}

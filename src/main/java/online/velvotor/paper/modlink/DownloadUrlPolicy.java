package online.velvotor.paper.modlink;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Only an absolute https URL with a host may be offered to players as the mod download.
 */
public final class DownloadUrlPolicy {
    private DownloadUrlPolicy() {
    }

    public static boolean isAllowed(String url) {
        if (url == null || url.isBlank()) return false;
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (URISyntaxException exception) {
            return false;
        }
    }
}

/*
 * Classifies URLs against the contest site: isSite accepts https links to one of three hosts,
 * isOrganizer flags admin paths, and section maps a link to a number from 0 to 3. Both isOrganizer
 * and section call isSite first, so foreign or unparsable values give false or 0. SHOP is SITE
 * plus the fragment that section maps to 3.
 */
package hu.brasanor.kozonseg;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class SitePolicy {
    static final String SITE = "https://fishing-contest.example/";
    static final String SHOP = SITE + "#zeusz-product-strip";

    private static final String HOST = "fishing-contest.example";

    private SitePolicy() {}

    static boolean isSite(String value) {
        try {
            // Bad syntax throws IllegalArgumentException and a null value throws
            // NullPointerException; both become false.
            URI uri = URI.create(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme()) && (HOST.equalsIgnoreCase(host)
                            || "www.fishing-contest.example".equalsIgnoreCase(host)
                            || "contest-mirror.example".equalsIgnoreCase(host))
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (IllegalArgumentException | NullPointerException exception) {
            return false;
        }
    }

    /** Igaz, ha a cím szervezői vagy admin felületre mutat. */
    static boolean isOrganizer(String value) {
        if (!isSite(value)) return false;
        String path = URI.create(value).getPath();
        String lowerPath;
        try {
            // Rebuilding from the path alone and normalizing removes dot segments, so
            // "/foo/../Admin/x" becomes "/admin/x" before matching.
            lowerPath = new URI(null, null, path, null)
                    .normalize()
                    .getPath()
                    .toLowerCase(Locale.ROOT);
        } catch (URISyntaxException exception) {
            // A nem elemezhető útvonalat szervezői útvonalként kezeljük.
            return true;
        }
        // The group must end the path or be followed by a slash, so "/admin" and "/admin/x" match
        // but "/administrator" does not.
        return lowerPath.matches("/(?:admin|adminvalaszto|csapatkezelo|eredmenyhirdetes|index\\.html)(?:/.*)?")
                || lowerPath.equals("/api/admin")
                || lowerPath.startsWith("/api/admin/");
    }

    static int section(String value) {
        if (!isSite(value)) return 0;
        URI uri = URI.create(value);
        String path = uri.getPath();
        // The fragment is checked first, so SHOP gives 3 even though its path is "/"; the path
        // checks below are case-sensitive and unnormalized.
        if ("zeusz-product-strip".equals(uri.getFragment())) return 3;
        if (path.startsWith("/eredmenyek") || path.startsWith("/archivum")) return 2;
        if (path.startsWith("/verseny") || path.startsWith("/kiiras") || path.startsWith("/nevezes")) {
            return 1;
        }
        return path.startsWith("/vasarlas") ? 3 : 0;
    }
}

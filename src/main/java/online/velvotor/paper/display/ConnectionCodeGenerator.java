/*
 * Draws random six-digit codes formatted as "ddd-ddd" and returns the first one not in the
 * caller's set, giving up with an IllegalStateException after 1,000 draws.
 */
package online.velvotor.paper.display;

import java.security.SecureRandom;
import java.util.Set;

public final class ConnectionCodeGenerator
{
    private final SecureRandom random;

    public ConnectionCodeGenerator()
    {
        this(new SecureRandom());
    }

    ConnectionCodeGenerator(final SecureRandom random)
    {
        this.random = random;
    }

    public String next(final Set<String> existing)
    {
        for(int attempt = 0; attempt < 1_000; attempt++)
        {
            final int value = random.nextInt(1_000_000);
            // Zero-padding keeps small draws six digits long, so 4217 becomes "004217" and then
            // "004-217".
            final String digits = String.format("%06d", value);
            final String code = digits.substring(0, 3) + "-" + digits.substring(3);
            if(!existing.contains(code)) return code;
        }
        throw new IllegalStateException("Could not allocate a unique display connection code");
    }
}

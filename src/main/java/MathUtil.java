/**
 * Integer geometry helpers: truncated distance, a whole-degree angle found by search, rounded
 * polar components and an inclusive point-in-rectangle test.
 */
public final class MathUtil {

    public static int distance(int dx, int dy) {
        // The cast truncates: (3, 4) gives 5 and (1, 1) gives 1.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    // Degrees 0..359 with y pointing up; CLDC has no atan2, so the closest whole degree is taken.
    public static int angle(int dx, int dy) {
        // Starts below any possible dot product, and only a strictly larger one replaces the best,
        // so ties keep the lower angle and (0, 0) gives 0; for example (0, 1) gives 90.
        int best = 0;
        double bestDot = -2;
        for (int a = 0; a < 360; a++) {
            double r = Math.toRadians(a);
            double dot = dx * Math.cos(r) + dy * Math.sin(r);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int cosScale(int speed, int angle) {
        // floor of x + 0.5 rounds halves up: speed 5 at 60 degrees is 2.5, giving 3, while -2.5
        // gives -2.
        return (int) Math.floor(speed * Math.cos(Math.toRadians(angle)) + 0.5);
    }

    public static int sinScale(int speed, int angle) {
        return (int) Math.floor(speed * Math.sin(Math.toRadians(angle)) + 0.5);
    }

    public static boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2) {
        // Both edges are inclusive.
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }
}

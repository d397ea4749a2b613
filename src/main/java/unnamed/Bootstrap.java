package unnamed;

/**
 * Built first by each canvas's constructor and thrown away; nothing reads anything from it.
 */
public final class Bootstrap {

    public Bootstrap() {
    }
}

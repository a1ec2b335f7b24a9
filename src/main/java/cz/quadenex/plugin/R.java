package cz.quadenex.plugin;

public final class R {
    private R() {}
}

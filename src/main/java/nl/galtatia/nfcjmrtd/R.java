package nl.galtatia.nfcjmrtd;

public final class R {

    private R() {
        // Hide default constructor
    }

}

package lu.aldeza.service.nfc;

public final class R {
    private R() {}
}

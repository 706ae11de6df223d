package dji.sdk.base;

/** Stand-in for DJI MSDK 4.16.4 DJIDiagnostics: one diagnosis (the stand-in aircraft reports none). */
public class DJIDiagnostics {
    private final String reason;
    private final String solution;

    private DJIDiagnostics(String reason, String solution) {
        this.reason = reason;
        this.solution = solution;
    }

    public interface DiagnosticsInformationCallback {
        void onUpdate(java.util.List<DJIDiagnostics> diagnostics);
    }

    public String getReason() { return reason; }
    public String getSolution() { return solution; }
}

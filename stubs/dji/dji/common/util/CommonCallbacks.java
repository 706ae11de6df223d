package dji.common.util;

import dji.common.error.DJIError;

/** Stand-in for DJI MSDK 4.16.4 CommonCallbacks: the completion callbacks. */
public class CommonCallbacks {
    public interface CompletionCallback<T extends DJIError> {
        void onResult(T error);
    }

    public interface CompletionCallbackWith<T> {
        void onSuccess(T value);

        void onFailure(DJIError error);
    }
}

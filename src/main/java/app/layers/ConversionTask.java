package app.layers;

/**
 * A background task that converts the input file into the output file.
 */
public final class ConversionTask extends BackgroundTask {

    public String inputPath;
    public String outputPath;

    @Override
    public void run() {
        try {
            // The task's callback is passed through, so conversion progress goes straight to it.
            MeshTileManager.convertZipToBin(inputPath, outputPath, callback);
        } catch (Exception e) {
            e.getMessage();
            // A failure is reported on the handler's thread only when a callback is set. Otherwise
            // it is dropped.
            if (callback != null) handler.post(() -> callback.onError(e.getMessage()));
        }
    }
}

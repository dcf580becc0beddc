/*
 * Opens the asset's byte range in a MediaMetadataRetriever and reads its tags into a
 * TrackMetadata. The retriever is released and the descriptor closed on every path. The result,
 * possibly null, goes to the listener.
 */
package com.torlelor.cymbalsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset track, given as its AssetFileDescriptor, which the task closes. */
public class FileTrackInfoTask extends AudioInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public FileTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the start offset and length
            // pick out just this asset's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can't open shows as a track without tags.
            return null;
        } finally {
            TrackMetadata.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // A failed close is only logged; the tags already read are still returned.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}

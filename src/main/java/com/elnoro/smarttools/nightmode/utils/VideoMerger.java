package com.elnoro.smarttools.nightmode.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Joins the MPEG-4 segments of a paused and resumed recording, in the order of files, into
 * newFile in the background; each segment's samples follow the previous segment's. The callback
 * gets newFile's path on the UI thread, and is not called when the segments cannot be joined.
 */
public class VideoMerger extends AsyncTask<String, Void, String> {
    // The movie writer records 30 frames a second: one frame's time lies between two segments.
    private static final long FRAME_US = 1000000 / 30;

    public List<String> files;
    public String newFile;
    public Callback callback;

    public interface Callback {
        void onMerged(String path);
    }

    @Override
    protected String doInBackground(String... params) {
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(newFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The tracks, and the turn players give the picture, are the first segment's.
            MediaExtractor first = new MediaExtractor();
            first.setDataSource(files.get(0));
            int[] tracks = new int[first.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = first.getTrackFormat(i);
                tracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
            }
            first.release();
            muxer.start();

            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long start = 0;
            for (String file : files) {
                long end = start;
                // One track at a time, each read from the segment's beginning.
                for (int i = 0; i < tracks.length; i++) {
                    MediaExtractor extractor = new MediaExtractor();
                    extractor.setDataSource(file);
                    extractor.selectTrack(i);
                    while ((sample.size = extractor.readSampleData(buffer, 0)) >= 0) {
                        sample.offset = 0;
                        sample.presentationTimeUs = start + extractor.getSampleTime();
                        sample.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(tracks[i], buffer, sample);
                        end = Math.max(end, sample.presentationTimeUs);
                        buffer.clear();
                        extractor.advance();
                    }
                    extractor.release();
                }
                start = end + FRAME_US;
            }
            muxer.stop();
            return newFile;
        } catch (IOException | RuntimeException e) {
            Log.e("VideoMerger", "cannot join " + files, e);
            return null;
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            callback.onMerged(result);
        }
    }
}
